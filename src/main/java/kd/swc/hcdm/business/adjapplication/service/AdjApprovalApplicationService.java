package kd.swc.hcdm.business.adjapplication.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.swc.hcdm.common.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmPasswordType;
import kd.swc.hcdm.business.adjapplication.interfaces.dto.VerifyCodeDto;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableForCandidateParam;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableWithAdjFileParam;
import kd.swc.hcdm.business.validator.bean.ValidateResult;

/**
 * The application service of adjustment approval: matching salary standards for adjustment files and candidates,
 * the person information of files, the field configurations of bills, and the confirmation of adjustments by the
 * persons concerned (confirmation persons, sending, online and offline confirmation, attachments, documents, and the
 * login of confirmation persons with verification codes and passwords).
 * <p>
 * Obtained through {@code DomainFactory.getInstance(AdjApprovalApplicationService.class)}; the work is done by
 * {@link AdjApprovalApplicationServiceImpl}.
 */
public interface AdjApprovalApplicationService {

    // ------------------------------------------------------------------ salary standard matching

    /**
     * The salary standard matched for each adjustment file and salary item on its date: file id to item id to
     * result (an unmatched item has a result that says why).
     */
    Map<Long, Map<Long, SalaryStdMatchResultNew>> batchMatchStdTable(List<MatchStdTableWithAdjFileParam> matchParams);

    /**
     * The salary standard matched for each candidate and salary item: candidate id to item id to result.
     */
    Map<Long, Map<Long, SalaryStdMatchResultNew>> batchMatchStdTableForCandidate(
        List<MatchStdTableForCandidateParam> matchParams);

    /**
     * The person information of adjustment files for contrast properties: file id to contrast property
     * configuration id to value (with {@code idOnly}, base data as ids and multi-select base data as lists of ids).
     */
    Map<Long, Map<Long, Object>> getContrastPropValue(List<ContrastPropConfigEntity> propConfigEntities,
        List<Long> adjFileIds, boolean idOnly);

    // ------------------------------------------------------------------ field configurations

    /**
     * The first enabled field configuration of the attribution type the user may use in the organisation.
     */
    DynamicObject getFirstAdjFieldCfgWithPerm(long orgId, String attributionType);

    /**
     * A field configuration with its fields.
     */
    DynamicObject getAdjFieldCfgById(Long adjFieldCfgId);

    /**
     * The field numbers a configuration requires in imports.
     */
    Set<String> getAdjFdOfImportMustInput(Long adjFieldCfgId);

    // ------------------------------------------------------------------ confirmation persons

    /**
     * Creates the confirmation persons of the bills: one for each adjustment person that has none yet.
     */
    void createAdjConfirmPerson(List<Long> billIds);

    /**
     * Per bill the number of confirmation persons in all ("total"), by feedback ("confirmed", "refused",
     * "unconfirmed") and by sending ("notsent", "hassent", "offlineconfirmed"), of those whose name or number
     * contains the keyword (all without keyword).
     */
    Map<Long, Map<String, Integer>> countAdjConfirmStatistic(List<Long> billIds, String keyword);

    /**
     * All confirmation persons of the bill whose name or number contains the keyword, sorted by
     * number; a blank keyword keeps all.
     */
    DynamicObject[] queryAllConfirmPerson(long billId, String keyword);

    /**
     * Persons not offline and not yet sent, whatever their feedback.
     */
    DynamicObject[] queryWaitSendConfirmPerson(long billId, String keyword);

    /**
     * Persons not offline and already sent, whatever their feedback.
     */
    DynamicObject[] queryHasSentConfirmPerson(long billId, String keyword);

    /**
     * Persons confirmed offline, that is with confirmtype "2".
     */
    DynamicObject[] queryOfflineConfirmPerson(long billId, String keyword);

    /**
     * Confirmation persons by id.
     */
    Map<Long, DynamicObject> queryConfirmPerson(List<Long> adjConfirmPersonIds);

    /**
     * The feedback status of confirmation persons by id.
     */
    Map<Long, AdjConfirmFeedbackStatus> getAdjConfirmFeedbackStatus(List<Long> adjConfirmPersonIds);

    /**
     * Sends the confirmation to the persons not sent yet and not confirmed; the ids sent.
     */
    List<Long> sendAdjConfirm(List<Long> adjConfirmPersonIds);

    /**
     * Sends the confirmation again to the persons already sent and not confirmed: "successPk" (the ids sent) and
     * "errorMsgList" (why the others were not).
     */
    Map<String, Object> repeatSendAdjConfirm(List<Long> adjConfirmPersonIds);

    /**
     * The content of the confirmation notice of a person: "adjConfirmTemplate", "htmlText" and "confirmstatus".
     */
    Map<Long, Map<String, Object>> queryAdjConfirmNotify(Long adjConfirmPersonId);

    /**
     * Sets the feedback to confirmed, the type to online and the confirmation time, whatever the
     * feedback was before.
     */
    void onLineConfirmAgree(Long adjConfirmPersonId);

    /**
     * Like onLineConfirmAgree, but the feedback becomes refused.
     */
    void onLineConfirmRefuse(Long adjConfirmPersonId);

    /**
     * The variables confirmation templates can hold: key to caption.
     */
    Map<String, String> getVarParamMap();

    /**
     * What the confirmation document of each person shows.
     */
    Map<Long, Map<String, Object>> queryAdjConfirmPreviewParam(List<Long> adjConfirmPersonIds);

    /**
     * What the confirmation document of each person shows; the parameters may narrow what is read.
     */
    Map<Long, Map<String, Object>> queryAdjConfirmPreviewParam(List<Long> adjConfirmPersonIds,
        Map<String, Object> parameterMap);

    /**
     * Writes each person's document as an HTML file in the temporary folder and gives the file
     * paths.
     */
    List<String> previewAdjConfirmPDF(List<Long> adjConfirmPersonIds);

    /**
     * The same documents as previewAdjConfirmPDF, in files named with "download".
     */
    List<String> downloadAdjConfirmPDF(List<Long> adjConfirmPersonIds);

    /**
     * Writes the documents and logs each path together with the printer id.
     */
    void doPrintAdjConfirmPDF(List<Long> adjConfirmPersonIds, String printerId);

    // ------------------------------------------------------------------ attachments and offline confirmation

    /**
     * The attachments of confirmation persons; with {@code excludeEmpty}, persons without attachment are left out.
     */
    Map<Long, List<Map<String, Object>>> getConfirmPersonAttachment(List<Long> adjConfirmPersonIds,
        boolean excludeEmpty);

    /**
     * Gives the persons the attachments named after them ("name_number"); with no attachments the persons' are
     * cleared. The ids given attachments (all when cleared).
     */
    List<Long> updateAttachment(List<Long> adjConfirmPersonIds, List<Map<String, Object>> attachmentData);

    /**
     * Confirms offline the persons that have an attachment named after them; the ids confirmed.
     */
    List<Long> submitOfflineConfirm(List<Long> adjConfirmPersonIds, List<Map<String, Object>> attachmentData);

    /**
     * The uploaded files named after none of the selected persons.
     */
    List<Object> matchFailAttachmentIds(DynamicObjectCollection selectPersonColl, Object[] urls);

    // ------------------------------------------------------------------ login of confirmation persons

    VerifyCodeDto generateRandomImageCode();

    /**
     * The image code last made in this session, or null.
     */
    VerifyCodeDto queryLastImageCode();

    /**
     * The SMS code last sent in this session, or null.
     */
    VerifyCodeDto queryLastSMS();

    /**
     * Whether the trimmed phone equals the person's stored phone exactly; a blank phone or unknown
     * person gives false.
     */
    boolean isUserPhoneLegal(String phone, Long adjConfirmPersonId);

    /**
     * Sends a six-digit code only when the phone is the person's; otherwise gives false and sends
     * nothing.
     */
    boolean sendSMSVerifyCodeByTpl(String phone, Long adjConfirmPersonId);

    /**
     * Checks the phone, the image code and the SMS code. The SMS code must have been sent to this
     * person and be at most five minutes old. Each failure adds its own message.
     */
    ValidateResult validateUserPhone(String phone, String imageCode, String smsCode, Long adjConfirmPersonId);

    /**
     * Stores the hash of the new password unless it equals the current one.
     */
    ValidateResult resetPassword(String newPassword, Long adjConfirmPersonId);

    /**
     * The person's password type; null for an unknown person or code.
     */
    AdjConfirmPasswordType getPasswordType(Long adjConfirmPersonId);
}
