/*
 * Drives the offline-confirmation pop-up for pay adjustment confirmation persons, which runs in
 * one of two modes chosen by the 'operatetype' custom parameter. In 'upload' mode it hides the
 * person panel and manages only attachments for the persons passed in; in any other mode the user
 * picks persons and submits an offline confirmation with the panel's attachments. Person ids
 * arrive as a comma-separated 'adjconfirmpersonids' parameter: beforeBindData turns them into the
 * 'selectperson' multi-basedata value and its readable text, and afterBindData caches their stored
 * attachments in the page cache. Uploads are checked in two steps: upload asks the service which
 * files match no selected person and parks their ids on the panel, then afterUpload reads them
 * back and deletes those files. Clicking ok checks a permission and routes to doUploadAttachment
 * or doOfflineConfirm by the same mode parameter.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;

/**
 * @Desc 定调薪确认-线下确认表单
 */

public class AdjConfirmOfflineEdit extends AdjConfirmBaseEdit implements BeforeF7SelectListener, UploadListener {

    private static final Log logger = LogFactory.getLog(AdjConfirmOfflineEdit.class);

    /** 事务对象 **/
    private AdjApprovalApplicationService adjApprovalApplicationService =
            (AdjApprovalApplicationService)DomainFactory.getInstance(AdjApprovalApplicationService.class);

    /**
     * Key of the confirm button; it is also a switch label in click, so it must stay a
     * compile-time constant.
     */
    private static final String BTN_OK = "ok";

    /**
     * Hooks the ok button and the person text box into click, the person picker into
     * beforeF7Select, and the attachment panel into upload, afterUpload and afterRemove;
     * superclass registration runs first.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Button ok = (Button) this.getControl(BTN_OK);
        ok.addClickListener(this);
        TextEdit selectPersonText = this.getControl("selectpersontext");
        selectPersonText.addClickListener(this);
        BasedataEdit selectPerson = this.getControl("selectperson");
        selectPerson.addBeforeF7SelectListener(this);
        // 附件上传
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Mode flag from the show parameters, compared case-insensitively; a missing value matches
        // neither mode.
        String operateType = (String)this.getView().getFormShowParameter().getCustomParam("operatetype");
        // removeIf below edits this parsed list in place.
        List<Long> selectedPersonIds = getSelectedPersonFromParam();
        // 只看附件
        if (StringUtils.equalsIgnoreCase(operateType, "upload")) {
            this.getView().setVisible(false, new String[] {"personpanel"});
        }
        // 若为线下确认,则过滤掉非未确认状态的确认人员,再绑定
        Map<Long, AdjConfirmFeedbackStatus> adjConfirmFeedbackStatus =
            adjApprovalApplicationService.getAdjConfirmFeedbackStatus(selectedPersonIds);
        // Keeps only persons whose feedback status is NOT_CONFIRM; a person missing from the
        // status map gives null and is removed too. E.g. ids [1,2,3] with statuses {1:
        // NOT_CONFIRM, 2: any other} leave [1].
        if (StringUtils.equalsIgnoreCase(operateType, "offlineconfirm")) {
            selectedPersonIds.removeIf(
                aLong -> adjConfirmFeedbackStatus.get(aLong) != AdjConfirmFeedbackStatus.NOT_CONFIRM);
        }
        Map<Long, DynamicObject> personObjs = adjApprovalApplicationService.queryConfirmPerson(selectedPersonIds);
        // With no persons left, neither selectperson nor the text box is filled.
        if (selectedPersonIds.isEmpty()) {
            return;
        }

        // 构建对象
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        // Builds the multi-basedata rows by hand: each row pairs a base-data object that carries
        // only the id with the same id in fbasedataid_id.
        MulBasedataProp selectPersonProp = (MulBasedataProp)this.getModel().getProperty("selectperson");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(selectPersonProp.getBaseEntityId());
        DynamicObjectType propertyType = (DynamicObjectType)selectPersonProp.getDynamicCollectionItemPropertyType();
        for (DynamicObject dbObject : personObjs.values()) {
            DynamicObject baseObj = new DynamicObject(dataEntityType);
            DynamicObject dynamicObject = new DynamicObject(propertyType);
            dynamicObject.set("fbasedataid", baseObj);
            dynamicObject.set("fbasedataid_id", dbObject.get("id"));
            baseObj.set("id", dbObject.get("id"));
            dynamicObjects.add(dynamicObject);
        }
        this.getModel().setValue("selectperson", dynamicObjects);
        // Display text joins 'name[employee number]' per person with ';', e.g. two persons give
        // "A[001];B[002]"; the order follows the map returned by queryConfirmPerson.
        String names = personObjs.values().stream().map(
            object -> object.getString("person.name") + "[" + object.getString("employee.empnumber") + "]")
            .collect(Collectors.joining(";"));
        this.getModel().setValue("selectpersontext", names);
    }

    /**
     * In upload mode, deletes each removed file from the first person's attachment store and
     * writes the panel's remaining files back through updateAttachment; other modes do nothing
     * here.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        String operateType = (String)this.getView().getFormShowParameter().getCustomParam("operatetype");
        List<Long> selectedPersonIds = getSelectedPersonFromParam();
        if (StringUtils.equalsIgnoreCase(operateType, "upload")) {
            Object[] urls = evt.getUrls();
            // 只选择一位人员，所以取第一个人员ID
            Long confirmPersonId = selectedPersonIds.get(0);
            List<String> removedUids = Arrays.stream(urls)
                .map(url -> String.valueOf(((Map<String, Object>)url).get("uid"))).collect(Collectors.toList());
            AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
            // Remaining attachments are computed once, before the loop, by dropping every removed
            // uid, so each updateAttachment call receives the same list.
            List<Map<String, Object>> remainingAttachments = attachmentPanel.getAttachmentData().stream()
                .filter(map -> !removedUids.contains(String.valueOf(map.get("uid")))).collect(Collectors.toList());
            for (Object url : urls) {
                Map<String, Object> attachment = (Map<String, Object>)url;
                String uid = (String)attachment.get("uid");
                // 通过 AttachmentServiceHelper 进行附件处理
                AttachmentServiceHelper.remove("hcdm_adjconfirmperson", confirmPersonId, uid);
                // 删除附件，保留其余附件
                adjApprovalApplicationService.updateAttachment(Collections.singletonList(confirmPersonId),
                    remainingAttachments);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * In upload mode, gathers the stored attachments of every passed-in person into one list,
     * caches it as JSON for addAttachmentPanelBindData, and shows it in the panel only when the
     * user holds the checked permission.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String operateType = (String)this.getView().getFormShowParameter().getCustomParam("operatetype");
        List<Long> selectedPersonIds = getSelectedPersonFromParam();
        if (StringUtils.equalsIgnoreCase(operateType, "upload")) {
            this.getView().setVisible(false, new String[] {"personpanel"});
            // 设置代办页面的附件信息
            List<Map<String, Object>> attachments = Lists.newArrayList();
            Map<Long, List<Map<String, Object>>> personAttachment =
                adjApprovalApplicationService.getConfirmPersonAttachment(selectedPersonIds, false);
            // Attachments are appended in parameter order, person by person.
            for (Long personId : selectedPersonIds) {
                List<Map<String, Object>> maps = personAttachment.get(personId);
                attachments.addAll(maps);
            }
            // The cache is written before the permission check, so later rebinding in afterUpload
            // still has this baseline list.
            this.getView().getPageCache().put("attachments", SerializationUtils.toJsonString(attachments));

            // Without the permission the panel stays unbound, though the cache above is already
            // set.
            if (!SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_offlineconfirm", "2NJ6+I0X0CJ8")) {
                return;
            }

            AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
            attachmentPanel.bindData(attachments);
        }
    }

    /**
     * Routes ok to confirm, and a click on the person text box to the selectperson field's click
     * so the text box opens its picker.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        switch (source.getKey()) {
            case BTN_OK:
                confirm();
                break;
            case "selectpersontext":
                BasedataEdit selectPerson = this.getControl("selectperson");
                selectPerson.click();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the two person fields in step: a new selectperson value regenerates the text from
     * queried person records, and clearing the text clears the selection.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        switch (property.getName()) {
            case "selectperson":
                // Only the first change-set entry is read; its new value is the full collection of
                // selected rows.
                DynamicObjectCollection changeData = (DynamicObjectCollection)args.getChangeSet()[0].getNewValue();
                // 更换人员,则刷新人员文本框
                List<Long> selectedPersonIds = changeData.stream().map(object -> object.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
                Map<Long, DynamicObject> personObjs = adjApprovalApplicationService.queryConfirmPerson(
                    selectedPersonIds);
                String names = personObjs.values().stream().map(
                    object -> object.getString("person.name") + "[" + object.getString("employee.empnumber") + "]")
                    .collect(Collectors.joining(";"));
                this.getModel().setValue("selectpersontext", names);
                break;
            case "selectpersontext":
                // Null and empty text both count as cleared.
                if (args.getChangeSet()[0].getNewValue() == null
                    || StringUtils.isEmpty((CharSequence)args.getChangeSet()[0].getNewValue())) {
                    // The reset runs in init mode so setting selectperson to null does not raise
                    // another change event and re-enter the selectperson branch.
                    this.getModel().beginInit();
                    // 清空人员
                    this.getModel().setValue("selectperson", null);
                    this.getModel().endInit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * First half of the upload check: the service compares incoming files with the selected
     * persons and returns ids of files that match none. These are stored as JSON on the panel's
     * custom property for afterUpload; nothing is stored when every file matches.
     */
    @Override
    public void upload(UploadEvent evt) {
        // 校验上传的附件，附件名称与人员不匹配的，则不进行上传
        Object[] urls = evt.getUrls();
        DynamicObjectCollection selectPersonColl = (DynamicObjectCollection)this.getModel().getValue("selectperson");
        List<Object> pkIdList = adjApprovalApplicationService.matchFailAttachmentIds(selectPersonColl, urls);
        Object source = evt.getSource();
        // 失败的附件ID保存到AttachmentPanel的自定义属性中，在afterUpload事件中进行取消上传操作。
        if (source instanceof AttachmentPanel && CollectionUtils.isNotEmpty((pkIdList))) {
            ((AttachmentPanel)source).getCustomProperties().put("matchFailAttachmentIds",
                SerializationUtils.toJsonString(pkIdList));
        }
    }

    /**
     * Second half: reads the failed ids back, defaulting to an empty JSON array, deletes each
     * matching stored file and drops it from the panel data, and warns about the naming rule. It
     * then rebinds the remaining files or, if none remain, asks the client control to cancel the
     * failed uploads.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        Object source = evt.getSource();
        if (source instanceof AttachmentPanel) {
            String pkIdJSON =
                (String)((AttachmentPanel)source).getCustomProperties().getOrDefault("matchFailAttachmentIds", "[]");
            logger.info("matchFailAttachmentIds is {}", pkIdJSON);
            // Ids are parsed as strings, and the comparison below calls toString on both sides, so
            // numeric and string ids match alike.
            List<?> failerFilePkIdList = SerializationUtils.fromJsonStringToList(pkIdJSON, String.class);
            if (CollectionUtils.isEmpty(failerFilePkIdList)) {
                return;
            }
            AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
            // With no attachment data the warning is not shown.
            if (attachmentPanel.getAttachmentData().size() > 0) {
                List<Map<String, Object>> mapList = attachmentPanel.getAttachmentData();
                Iterator<Map<String, Object>> iterator = mapList.iterator();
                while (iterator.hasNext()) {
                    Map<String, Object> map = iterator.next();
                    for (Object id : failerFilePkIdList) {
                        // Matching is by uid; the record's own entityNum and billPkId locate the
                        // stored file to delete.
                        if (map.get("uid").toString().equals(id.toString())) {
                            String formId = map.get("entityNum").toString();
                            Object pkId = map.get("billPkId");
                            Object fileUid = map.get("uid");
                            // 通过 AttachmentServiceHelper 进行附件处理
                            AttachmentServiceHelper.remove(formId, pkId, fileUid);
                            attachmentPanel.remove(map);
                            // Removing through the iterator lets the list shrink during the walk
                            // without a ConcurrentModificationException.
                            iterator.remove();
                        }
                    }
                }
                this.getView().showTipNotification(ResManager.loadKDString("附件匹配人员失败，文件需按“姓名_工号”进行命名。",
                    "AdjConfirmOfflineEdit_5", "swc-hcdm-formplugin", new Object[0]));
                // Surviving files are bound together with the cached baseline list.
                if (CollectionUtils.isNotEmpty(mapList)) {
                    addAttachmentPanelBindData(mapList);
                } else {
                    IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                    proxy.invokeControlMethod("attachmentpanel", "cancelUploadAttachment",
                        new Object[] {failerFilePkIdList});
                }
            }
        }
    }

    /**
     * Rebinds the panel with the attachment list cached in afterBindData followed by the given
     * maps; an absent or blank cache counts as empty, and a null or empty argument adds nothing.
     * E.g. 2 cached files plus 1 new map bind 3 entries.
     */
    private void addAttachmentPanelBindData(List<Map<String, Object>> addAttachmentMaps) {
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
        String attachmentStr = this.getView().getPageCache().get("attachments");
        List<Map<String, Object>> attachments = StringUtils.isBlank(attachmentStr) ? Lists.newArrayList()
            : SerializationUtils.fromJsonStringToList(attachmentStr, Map.class);
        if (CollectionUtils.isNotEmpty(addAttachmentMaps)) {
            attachments.addAll(addAttachmentMaps);
        }
        attachmentPanel.bindData(attachments);
    }


    /**
     * Submits offline confirmation for the persons now in selectperson with the panel's
     * attachments. It reports one of three outcomes, each also written to the operation log:
     * nobody matched, some persons unmatched, or all confirmed, after which the form closes.
     */
    private void doOfflineConfirm() {
        // 当前操作名称
        MultiLangEnumBridge opName = new MultiLangEnumBridge("确定", "AdjConfirmOfflineEdit_4", "swc-hcdm-formplugin");

        AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        List<Long> personIds = getSelectedPersonFromField();
        // An empty selection stops before any service call and writes no log.
        if (CollectionUtils.isEmpty(personIds)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择要操作的人员。", "AdjConfirmOfflineEdit_1",
                    "swc-hcdm-formplugin", new Object[0]));
            return;
        }
        List<Long> successPersonIds = adjApprovalApplicationService.submitOfflineConfirm(personIds, attachmentData);
        // 差集
        Collection failPersonIds = CollectionUtils.removeAll(personIds, successPersonIds);
        // An empty success list is reported as a naming mismatch for the files.
        if (CollectionUtils.isEmpty(successPersonIds)) {
            String message = ResManager.loadKDString("附件匹配人员失败，文件需按“姓名_工号”进行命名。", "AdjConfirmOfflineEdit_2",
                "swc-hcdm-formplugin", new Object[0]);
            // 操作日志描述
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("附件匹配人员失败，文件需按“姓名_工号”进行命名。", "AdjConfirmOfflineEdit_2",
                "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), "confirm", opName, "", opDesc, new String[0]);
            this.getView().showTipNotification(message);
            return;
        }
        if (!failPersonIds.isEmpty()) {
            Map<Long, DynamicObject> map = adjApprovalApplicationService.queryConfirmPerson(
                Lists.newArrayList(failPersonIds));
            // Unmatched persons are listed as 'name_employee number' joined by ';', the pattern
            // files must be named by, and fill the {0} placeholder; the log receives the same
            // names as its argument.
            String names = map.values().stream().map(
                object -> object.getString("person.name") + "_" + object.getString("employee.empnumber"))
                .collect(Collectors.joining(";"));
            String message = ResManager.loadKDString("部分确认完成，未匹配到对应的人员“{0}”的附件。", "AdjConfirmOfflineEdit_0",
                "swc-hcdm-formplugin", new Object[0]);
            // 操作日志描述
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("部分确认完成，未匹配到对应的人员“{0}”的附件。", "AdjConfirmOfflineEdit_0",
                "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), "confirm", opName, "", opDesc, new String[] {names});
            this.getView().showTipNotification(MessageFormat.format(message, names));
        } else {
            String successMsg = ResManager.loadKDString("确认完成", "AdjConfirmOfflineEdit_3", "swc-hcdm-formplugin",
                new Object[0]);
            // 操作日志描述
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("确认完成", "AdjConfirmOfflineEdit_3",
                "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), "confirm", opName, "", opDesc, new String[0]);
            this.getView().showSuccessNotification(successMsg);
            // The form closes only when every selected person succeeded; partial or failed runs
            // keep it open.
            this.getView().close();
        }
    }

    /**
     * Gate for the ok button: without the checked permission it shows an error and logs the denied
     * attempt. Otherwise it dispatches on operatetype, sending 'upload' to doUploadAttachment and
     * any other value to doOfflineConfirm.
     */
    private void confirm() {
        if (!SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill", "2JZRIIZRLF/I")) {
            // 线下确认
            String msg = ResManager.loadKDString("无“员工定调薪申请单”的“线下确认”权限，请联系管理员。", "AdjConfirmOfflineEdit_6",
                "swc-hcdm-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            // 当前操作名称
            MultiLangEnumBridge opName = new MultiLangEnumBridge("确定", "AdjConfirmOfflineEdit_4", "swc-hcdm-formplugin");
            // 操作日志描述
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("无“员工定调薪申请单”的“线下确认”权限，请联系管理员。", "AdjConfirmOfflineEdit_6",
                "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), "confirm", opName, "", opDesc, new String[0]);
            return;
        }
        String operateType = (String)this.getView().getFormShowParameter().getCustomParam("operatetype");
        if (StringUtils.equalsIgnoreCase(operateType, "upload")) {
            doUploadAttachment();
        } else {
            doOfflineConfirm();
        }
    }

    /**
     * Persons here come from the show parameter rather than the selectperson field.
     */
    private void doUploadAttachment() {
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanel");
        List<Long> personIds = getSelectedPersonFromParam();
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        List<Long> successPersonIds = adjApprovalApplicationService.updateAttachment(personIds, attachmentData);
        // 差集
        List failPersonIds = ListUtils.removeAll(personIds, successPersonIds);
        // The warning needs attachments present and at least one unmatched person; with an empty
        // panel the form closes even if no person succeeded. E.g. persons [5], success [] and no
        // files closes the pop-up.
        if (CollectionUtils.isNotEmpty(attachmentData) && !failPersonIds.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("附件匹配人员失败，文件需按“姓名_工号”进行命名。", "AdjConfirmOfflineEdit_2",
                    "swc-hcdm-formplugin", new Object[0]));
        } else {
            // 上传成功后关闭弹窗
            this.getView().close();
        }
    }

    /**
     * Parses the comma-separated 'adjconfirmpersonids' parameter into Long ids, e.g. "10,20"
     * becomes [10, 20]; a non-numeric piece throws NumberFormatException.
     */
    private List<Long> getSelectedPersonFromParam() {
        // 已选择的人员信息
        String adjConfirmPersonIds = (String)this.getView().getFormShowParameter().getCustomParam(
            "adjconfirmpersonids");
        return Arrays.stream(StringUtils.split(adjConfirmPersonIds, ",")).map(Long::parseLong)
            .collect(Collectors.toList());

    }

    /**
     * Returns the fbasedataid_id values of the currently bound selectperson rows, so the result
     * reflects the user's edits rather than the original parameter.
     */
    private List<Long> getSelectedPersonFromField() {
        DynamicObjectCollection selectPerson =
            (DynamicObjectCollection)this.getModel().getDataEntity().getDynamicObjectCollection("selectperson");
        // 已选择的人员信息
        return selectPerson.stream().map(object -> object.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * Limits the person picker to confirmation persons of the bill shown in the parent view,
     * matched by its id, whose confirmstatus equals the NOT_CONFIRM code, in line with the
     * filtering in beforeBindData.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        long billId = this.getView().getParentView().getModel().getDataEntity().getLong("id");
        beforeF7SelectEvent.addCustomQFilter(new QFilter("adjapprovalbill", "=", billId));
        // 只过滤未确认的单据
        beforeF7SelectEvent
            .addCustomQFilter(new QFilter("confirmstatus", "=", AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode()));
    }

}
