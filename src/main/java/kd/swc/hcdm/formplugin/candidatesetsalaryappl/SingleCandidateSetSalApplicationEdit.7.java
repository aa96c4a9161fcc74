package kd.swc.hcdm.formplugin.candidatesetsalaryappl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalaryApplInfoGatherService;
import kd.swc.hcdm.business.matchprop.entity.MatchStdTableForCandidateParam;
import kd.swc.hcdm.common.utils.DateUtils;
import kd.swc.hcdm.formplugin.adjapprbill.DecAdjApprFormUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener,EntryGridBindDataListener {

    private static final Log LOGGER = LogFactory.getLog(
            SingleCandidateSetSalApplicationEdit.class);
    /**
     * Every row gets the same value from the helper, whatever its own content.
     */
    private void setItemBsled() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("persetsalrec");

        if (!CollectionUtils.isEmpty(entryEntity)) {

            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                setItemBsledForRow(i, entry);
            }
        }

    }
    private void setItemBsledForRow(int rowIndex, DynamicObject currentRow) {
        // set itembsled
        getModel().setValue("itembsled", CandidateSetSalApplyHelper.getMaxBsled(), rowIndex);
    }

    /**
     * Fills one salary-item row from the match result of the candidate on the first person row.
     * Both change checks read the row before anything is written, so they compare the previous ids
     * with the new result. Dependent fields are cleared only when checkChanged is true.
     */
    private void setSalaryStdAndCoefficientAndSalaRel(int rowIndex, DynamicObject currentRow,
                                                      Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap, boolean checkChanged) {
        DynamicObject personDy = getModel().getEntryRowEntity("candsetsalperson", 0);
        long candidateId = personDy.getLong("candidate.id");
        Map<Long, SalaryStdMatchResultNew> salaryStdMatchResultMap = matchResultMap.get(candidateId);

        long standardItemId = currentRow.getLong("standarditem.id");


        // Rows with no standard item are left unchanged.
        if (standardItemId != 0) {
            SalaryStdMatchResultNew salaryStdMatchResult = salaryStdMatchResultMap.get(standardItemId);
            Boolean notShowFlag = (Boolean) getModel().getContextVariable("not_show_match_tip");

            // The match tip is shown unless the context variable not_show_match_tip is TRUE.
            if ((notShowFlag == null || !notShowFlag)) {
                DecAdjApprFormUtils.showTipNotificationByMatchResult(getView(), salaryStdMatchResult, currentRow.getString("standarditem.name"));
            }

            boolean tableChanged = checkStdTableChanged(currentRow, salaryStdMatchResult);
            if (checkChanged && tableChanged) {
                // This clear runs before salarystd is written, so the new value is not erased by
                // it.
                clearStdTableRelatedField(currentRow, rowIndex);
            }

            Long stdTableVid = salaryStdMatchResult.getStdTableVid();
            // A null or zero version id both clear salarystd.
            if (Objects.nonNull(stdTableVid) && stdTableVid != 0) {
                getModel().setValue("salarystd", stdTableVid, rowIndex);
            } else {
                getModel().setValue("salarystd", null, rowIndex);
            }

            Long coefficientVid = salaryStdMatchResult.getCoefficientVid();

            boolean coefficientChanged = checkCoefficientChanged(currentRow, salaryStdMatchResult);
            //系数变化时，清空依赖于系数的其他字段
            if(checkChanged && coefficientChanged){
                clearCoefficientRelatedField(currentRow,rowIndex);
            }

            if (Objects.nonNull(coefficientVid) && coefficientVid != 0) {
                getModel().setValue("coefficient", salaryStdMatchResult.getCoefficientVid(), rowIndex);
            } else {
                getModel().setValue("coefficient", null, rowIndex);
            }

            // set salarel field from the matched range data

            Map<Long, List<Long>> rangeData = salaryStdMatchResult.getRangeData();
            // salarel is overwritten only when range data is present. An empty result keeps the
            // previous value.
            if(!CollectionUtils.isEmpty(rangeData)){
                getModel().setValue("salarel",JSON.toJSONString(rangeData),rowIndex);
            }

            //sync rank and grade field
            Long gradeId = salaryStdMatchResult.getGradeId();
            // Grade and rank are written only for a non-zero id. Otherwise the existing values
            // stay.
            if(gradeId!=null && gradeId!=0){
                getModel().setValue("grade",gradeId,rowIndex);
            }
            Long rankId = salaryStdMatchResult.getRankId();
             if(rankId!=null && rankId!=0){
                getModel().setValue("rank",rankId,rowIndex);
            }
        }
    }

    //现有系数id与新返回结果比较结果
    private boolean checkCoefficientChanged(DynamicObject currentRow, SalaryStdMatchResultNew salaryStdMatchResultNew) {
        long oldCoefficientId = currentRow.getLong("coefficient.id");
        // Changed in three cases: a value existed and the result has none, none existed and the
        // result has one, or both exist and differ. Null and 0 both count as none. For example,
        // old 5 and new 0 is changed, old 0 and new 0 is not, old 5 and new 7 is changed. The old
        // id is a primitive long, so the last comparison is by value.
        boolean isCoefficientIdChanged = (oldCoefficientId > 0 && (salaryStdMatchResultNew == null || salaryStdMatchResultNew.getCoefficientVid() == null || salaryStdMatchResultNew.getCoefficientVid() == 0))
                || (oldCoefficientId == 0 && salaryStdMatchResultNew != null && salaryStdMatchResultNew.getCoefficientVid() != null && salaryStdMatchResultNew.getCoefficientVid() > 0)
                || (oldCoefficientId > 0 && salaryStdMatchResultNew.getCoefficientVid() != null && salaryStdMatchResultNew.getCoefficientVid() > 0 && salaryStdMatchResultNew.getCoefficientVid() != oldCoefficientId);
        return isCoefficientIdChanged;
    }

    private void clearCoefficientRelatedField(DynamicObject currentRow, int rowIndex) {
        // The row's parent is the person entry that holds offerid. An offerid of 0 means no offer
        // and skips the lookup.
        DynamicObject personEntryDy = (DynamicObject) (currentRow.getParent());
        Long offerId = personEntryDy.getLong("offerid");
        boolean hasOffer = false;
        if (0L != offerId) {
            hasOffer = CandidateSetSalApplyHelper.checkExistedOffer(offerId);
        }

        //已有offer时，不清空金额
        List<String> clearFields = CandidateSetSalaryApplInfoGatherService.PERSETSALREC_LIST_COEFFICIENT_REL;
        if (hasOffer) {
            // Removal works on a copy, so the shared constant list still holds amount for later
            // calls.
            ArrayList<String> strings = Lists.newArrayList(CandidateSetSalaryApplInfoGatherService.PERSETSALREC_LIST_COEFFICIENT_REL);
            strings.remove("amount");

            clearFields = strings;
        }
        for (String key : clearFields) {
            getModel().setValue(key, null, rowIndex);
        }

    }

    private void clearStdTableRelatedField(DynamicObject currentRow, int rowIndex) {

        DynamicObject personEntryDy = (DynamicObject) (currentRow.getParent());
        Long offerId = personEntryDy.getLong("offerid");
        boolean hasOffer = false;
        if (0L != offerId) {
            hasOffer = CandidateSetSalApplyHelper.checkExistedOffer(offerId);

        }

        //已有offer时，不清空金额、频度和币种
        List<String> clearFields = CandidateSetSalaryApplInfoGatherService.PERSETSALREC_LIST_STDTABLE_REL;
        if (hasOffer) {
            // Copy for the same reason; with an existing offer, amount, frequency and currency
            // keep their values.
            ArrayList<String> strings = Lists.newArrayList(CandidateSetSalaryApplInfoGatherService.PERSETSALREC_LIST_STDTABLE_REL);
            strings.remove("amount");
            strings.remove("frequency");
            strings.remove("currency");

            clearFields = strings;
        }
        for (String key : clearFields) {
            getModel().setValue(key, null, rowIndex);
        }
    }

    //现有薪酬标准表id与新返回结果比较结果
    private boolean checkStdTableChanged(DynamicObject currentRow, SalaryStdMatchResultNew salaryStdMatchResultNew) {
        long oldStdTableId = currentRow.getLong("salarystd.id");
        // Same three cases as the coefficient check, applied to the salary standard table version
        // id.
        boolean isTabIdChanged = (oldStdTableId > 0 && (salaryStdMatchResultNew == null ||
                salaryStdMatchResultNew.getStdTableVid() == null || salaryStdMatchResultNew.getStdTableVid() == 0))
                || (oldStdTableId == 0 && salaryStdMatchResultNew != null &&
                salaryStdMatchResultNew.getStdTableVid() != null && salaryStdMatchResultNew.getStdTableVid() > 0)
                || (oldStdTableId > 0 && salaryStdMatchResultNew.getStdTableVid() != null
                && salaryStdMatchResultNew.getStdTableVid() > 0 && salaryStdMatchResultNew.getStdTableVid() != oldStdTableId);
        return isTabIdChanged;
    }

    /**
     * With no match parameters the service is not called and an immutable empty map is returned,
     * so callers must not write to it.
     */
    private Map<Long, Map<Long, SalaryStdMatchResultNew>> getMatchResultMap() {
        List<MatchStdTableForCandidateParam> matchParams = getStdMatchParam();
        if (CollectionUtils.isEmpty(matchParams)) {
            return ImmutableMap.of();
        }
        AdjApprovalApplicationService adjApprovalApplicationService = (AdjApprovalApplicationService) DomainFactory.getInstance(AdjApprovalApplicationService.class);
        Map<Long, Map<Long, SalaryStdMatchResultNew>> map = adjApprovalApplicationService.batchMatchStdTableForCandidate(matchParams);
        LOGGER.info("invoke adjApprovalApplicationService.batchMatchStdTableForCandidate map is {}", SerializationUtils.toJsonString(map));
        return map;
    }

    /**
     * Builds one parameter per salary-item row of the first person row only. Nothing is built
     * unless candidate, standard scheme and salary structure ids are all positive. Rows with no
     * standard item are skipped. itembsed is passed even when null.
     */
    private List<MatchStdTableForCandidateParam> getStdMatchParam() {
        ArrayList<MatchStdTableForCandidateParam> resultList = Lists.newArrayListWithExpectedSize(10);
        DynamicObject personDy = getModel().getEntryRowEntity("candsetsalperson", 0);
        if (Objects.isNull(personDy)) {
            LOGGER.info("has no person");
            return resultList;
        }

        long candidateId = personDy.getLong("candidate.id");
        DynamicObject billObj = getModel().getDataEntity(true);
        long stdScmId = personDy.getLong("stdscmvid.id");
        long salaryStructureId = personDy.getLong("salarystructure.id");


        if (candidateId > 0L && stdScmId > 0 && salaryStructureId > 0) {
            //single entry
            DynamicObjectCollection setSalaryRecords = personDy.getDynamicObjectCollection("persetsalrec");
            if (!CollectionUtils.isEmpty(setSalaryRecords)) {
                for (DynamicObject dy : setSalaryRecords) {
                    long itemId = dy.getLong("standarditem.id");
                    Date itembsed = dy.getDate("itembsed");
                    if (itemId > 0L) {

                        MatchStdTableForCandidateParam matchParam = new MatchStdTableForCandidateParam();
                        resultList.add(matchParam);
                        matchParam.setCandidateId(candidateId);
                        matchParam.setCandidateBillObj(billObj);
                        matchParam.setStdScmId(stdScmId);
                        matchParam.setSalaryStructureId(salaryStructureId);
                        matchParam.setStdItemId(itemId);
                        matchParam.setBsed(itembsed);
                    }
                }
            }
        }
        if (resultList.isEmpty()) {
            LOGGER.info("has no matchparam , candidateId = {} , stdScmId = {} ,salaryStructureId = {}", candidateId, stdScmId, salaryStructureId);
        }
        return resultList;
    }

    private void setPreviewRecruitType(DynamicObject onBrdBill) {
        String recruitTypeName = onBrdBill.getString("recruittype.name");
        if (!Strings.isNullOrEmpty(recruitTypeName)) {
            Label control = (Label) getControl("recruittypepreview");
            control.setText(recruitTypeName);
        }
    }

    /**
     * Values must follow the order the fields were declared on the setter: onboarding fields, then
     * education fields, then qualification fields. All of them form one new person row.
     */
    private void setCandidateSetSalApplFromOnBrdBill(Map<String, DynamicObject> entityDynamicObjectMap) {
        DynamicObject onBrdBill = entityDynamicObjectMap.get("hom_onbrdinfo");
        DynamicObject eduExpDy = entityDynamicObjectMap.get("hcf_caneduexp");
        DynamicObject candOcpQualDy = entityDynamicObjectMap.get("hcf_canocpqual");
        DynamicObject departmentTypeDy = entityDynamicObjectMap.get("haos_departmenttype");
        DynamicObject industryTypeDy = entityDynamicObjectMap.get("hbss_industrytype");


        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // The row is built between beginInit and endInit so the model treats these writes as
        // initialization, not edits.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.ONBRDINFO_PERSONENTRY_MAP.entrySet()) {

            String applyFormValues = entry.getValue();

            vs.addField(applyFormValues);

        }

        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANEDUEXP_MAP.entrySet()) {
            vs.addField(entry.getValue());
        }

        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANOCPQUAL_MAP.entrySet()) {
            vs.addField(entry.getValue());
        }
        List<Object> values = Lists.newArrayListWithExpectedSize(CandidateSetSalaryApplInfoGatherService.ONBRDINFO_PERSONENTRY_MAP.size());

        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.ONBRDINFO_PERSONENTRY_MAP.entrySet()) {

            // Basedata fields take the id of the source object. For departmenttype and
            // industrytype the separately loaded objects win. When those are null, control falls
            // through to the onboarding bill's own id field.
            if (getModel().getEntryEntity("candsetsalperson").getDynamicObjectType()
                    .getProperty(entry.getValue()) instanceof BasedataProp) {
                if ("departmenttype".equals(entry.getValue())) {
                    if (Objects.nonNull(departmentTypeDy)) {
                        values.add(departmentTypeDy.getLong("id"));
                        continue;
                    }
                } else if ("industrytype".equals(entry.getValue())) {
                    if (Objects.nonNull(industryTypeDy)) {
                        values.add(industryTypeDy.getLong("id"));
                        continue;
                    }
                }

                values.add(onBrdBill.get(entry.getKey() + ".id"));
            } else {
                // transdate is not copied as is; it is derived from the whole onboarding bill.
                if ("transdate".equals(entry.getKey())) {
                    values.add(DateUtils.setTransDate(onBrdBill));
                    continue;
                }
                values.add(onBrdBill.get(entry.getKey()));
            }
        }

        if (Objects.nonNull(eduExpDy)) {
            for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANEDUEXP_MAP.entrySet()) {
                DynamicProperty property = getModel().getEntryEntity("candsetsalperson").getDynamicObjectType()
                        .getProperty(entry.getValue());
                if (property instanceof BasedataProp) {
                    values.add(eduExpDy.get(entry.getKey() + ".id"));
                } else if (property instanceof MulBasedataProp) {
                    // build the multi-basedata collection on a temporary row, then remove that row
                    DynamicObjectCollection tempSchoolCharacters = eduExpDy.getDynamicObjectCollection(entry.getKey());
                    // A temporary person row is added only to get a collection typed for this
                    // multi-basedata property. The entry's current row is then deleted, so the
                    // batch-created row is the only one that remains.
                    DynamicObject personDyn = model.getEntryEntity("candsetsalperson").addNew();
                    DynamicObjectCollection schoolTypeDys = personDyn.getDynamicObjectCollection(entry.getValue());
                    // Both branches add the collection, so an empty source still yields an empty
                    // collection in that value slot.
                    if (!CollectionUtils.isEmpty(tempSchoolCharacters)) {
                        for (DynamicObject tempSchoolCharacter : tempSchoolCharacters) {
                            DynamicObject schoolTypeDy = schoolTypeDys.addNew();
                            schoolTypeDy.set("fbasedataid_id", tempSchoolCharacter.getLong("fbasedataid_id"));
                        }
                        values.add(schoolTypeDys);
                    } else {
                        values.add(schoolTypeDys);
                    }
                    model.deleteEntryRow("candsetsalperson",model.getEntryCurrentRowIndex("candsetsalperson"));
                } else {
                    values.add(eduExpDy.get(entry.getKey()));
                }

            }
        }
        if (Objects.nonNull(candOcpQualDy)) {
            for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANOCPQUAL_MAP.entrySet()) {
                if (getModel().getEntryEntity("candsetsalperson").getDynamicObjectType()
                        .getProperty(entry.getValue()) instanceof BasedataProp) {
                    values.add(candOcpQualDy.get(entry.getKey() + ".id"));
                } else {
                    values.add(candOcpQualDy.get(entry.getKey()));
                }

            }
        }
        vs.addRow(values.toArray());

        model.batchCreateNewEntryRow("candsetsalperson", vs);

        model.endInit();

        getView().updateView("candsetsalperson");
    }

    /**
     * showescrowstaff is a header field written on every row, so the last row decides it. With two
     * rows where only the first has department and admin org differing, the header ends FALSE.
     */
    private void setEscrowStaff() {
        DynamicObjectCollection personEntries = getModel().getEntryEntity("candsetsalperson");
        if (!CollectionUtils.isEmpty(personEntries)) {
            for (int i = 0; i < personEntries.size(); i++) {
                DynamicObject personEntry = personEntries.get(i);
                long departmentBoId = personEntry.getLong("department.boid");
                long adminorgBoId = personEntry.getLong("adminorg.boid");
                if (departmentBoId != adminorgBoId) {
                    getModel().beginInit();
                    getModel().setValue("showescrowstaff", Boolean.TRUE);
                    getModel().setValue("escrowstaff", Boolean.TRUE, i);
                    getView().updateView("showescrowstaff");
                    getView().updateView("escrowstaff", i);
                    getModel().endInit();
                } else {
                    getModel().beginInit();
                    getModel().setValue("showescrowstaff", Boolean.FALSE);
                    getModel().setValue("escrowstaff", Boolean.FALSE, i);
                    getView().updateView("showescrowstaff");
                    getView().updateView("escrowstaff", i);
                    getModel().endInit();
                }
            }
        }
    }

    /**
     * createdate mirrors createtime. The changed flag is then reset so this prefill alone does not
     * mark the bill modified.
     */
    private void initPreviewPanel() {
        DynamicObject creator = getModel().getDataEntity().getDynamicObject("creator");
        if (Objects.nonNull(creator)) {
            Label createName = (Label) getControl("createname");
            Label createNum = (Label) getControl("createnum");
            createName.setText(creator.getString("name"));
            createNum.setText(creator.getString("number"));
        }

        Date createtime = getModel().getDataEntity().getDate("createtime");
        if (Objects.nonNull(createtime)) {
            getModel().setValue("createdate", createtime);
            getModel().setDataChanged(false);
        }
    }

    private void changeLabelWhenBillNoChange() {

        String billNo = (String) getModel().getValue("billno");
        Label billNoLabel = getView().getControl("billno1");
        QRCode qrCode = getView().getControl("qrcodeap");
        billNoLabel.setText(billNo);
        // When billno is null or empty, a string of spaces is passed to the QR code instead.
        if (!Strings.isNullOrEmpty(billNo)) {
            qrCode.setUrl(billNo);
        } else {
            qrCode.setUrl("            ");
        }
    }

    /**
     * Superusers get no filter. Everyone else can only select orgs whose id is in the permitted
     * list.
     */
    private void addOrgPermFilter(BeforeF7SelectEvent event){

        boolean superUser = SWCPermissionServiceHelper.isSuperUser();
        LOGGER.info("addOrgPermFilter superUser = {}",superUser);
        if(superUser){
            return;
        }

        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("0VO5EV13=I9W", "hcdm_singlecandsetsalappl", "47150e89000000ac");

        List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
        LOGGER.info("addOrgPermFilter hasPermOrgs = {}",hasPermOrgs);
        event.addCustomQFilter(new QFilter("id","in",hasPermOrgs));
    }

    /**
     * Does nothing when there is no person row. Otherwise the preview uses the first person row.
     */
    private void setPreviewRecruitTypeAfterLoadData() {
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("candsetsalperson", 0);
        if(Objects.isNull(entryRowEntity)){
            return;
        }
        setPreviewRecruitType(entryRowEntity);
    }
}
