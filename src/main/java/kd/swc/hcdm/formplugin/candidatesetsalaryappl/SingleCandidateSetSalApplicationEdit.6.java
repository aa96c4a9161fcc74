package kd.swc.hcdm.formplugin.candidatesetsalaryappl;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.DomainFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalaryApplInfoGatherService;
import kd.swc.hcdm.business.stdapplication.service.SalaryStdApplicationService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener, EntryGridBindDataListener {


    private static final Log LOGGER = LogFactory.getLog(SingleCandidateSetSalApplicationEdit.class);

    /**
     * Used as the salary adjustment reason when the candidate has no set-salary record.
     */
    private static final Long CANDIDATE_SET_SALARY_TYPE_ID = 1060L;

    private Map<String,String> fieldMap;

    /**
     * 显示多余字段
     */
    private void showFields(){

        // Only the first person row is used, since the bill holds a single candidate.
        DynamicObject personDy = getModel().getEntryRowEntity("candsetsalperson", 0);
        if (Objects.isNull(personDy)) {
            return;
        }
        // 显示固定字段对应
        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.SHOW_BILL_FIELD_PERSONENTRY_MAP.entrySet()) {
            // The map runs from person field to bill field. fieldMap below runs the other way,
            // from bill field to person field.
            getModel().setValue(entry.getValue(),personDy.get(entry.getKey()));
        }

        Map<String, String> fieldMap = getFieldMap();
        //显示字段对应
        if(!CollectionUtils.isEmpty(fieldMap)){
            for(Map.Entry<String,String> entry : fieldMap.entrySet()){
                getModel().setValue(entry.getKey(),personDy.get(entry.getValue()));
            }
        }
        getView().updateView("setsalaryinfo");
        getView().updateView("personinfo");

    }

    /**
     * show字段变更时回写到数据库字段
     */
    private void setDBField(PropertyChangedArgs args){
        String propertyName = args.getProperty().getName();
        if(Strings.isNullOrEmpty(propertyName)){
            return;
        }
        String dbFieldName = getDBFieldName(propertyName);
        if(Strings.isNullOrEmpty(dbFieldName)){
            return;
        }

        ChangeData[] changeData = args.getChangeSet();
        // Only the first change in the set is used. These fields live on the bill header, so one
        // change per event is expected.
        Object newValue = changeData[0].getNewValue();

        setValueToPersonEntry(dbFieldName,newValue);
    }

    private void setShowAdminOrg(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        Object newValue = changeData[0].getNewValue();

        // Only Boolean values are handled. True clears the shown admin org. False restores it from
        // the first person row's department, when one is present.
        if (newValue instanceof Boolean) {
            Boolean newEscrowStaff = (Boolean) ObjectConverter.convert(newValue, Boolean.class, false);
            if (newEscrowStaff) {
                getModel().setValue("showadminorg", null);
            } else {
                DynamicObjectCollection personEntries = getModel().getEntryEntity("candsetsalperson");
                if (!CollectionUtils.isEmpty(personEntries)) {
                    DynamicObject personEntry = personEntries.get(0);
                    DynamicObject department = personEntry.getDynamicObject("department");
                    if (Objects.nonNull(department)) {
                        getModel().setValue("showadminorg", department);
                    }
                }
            }
        }
    }

    private void setRecordEntryEffectDate(PropertyChangedArgs args) {
        ChangeData[] changeData = args.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("persetsalrec");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            // The new effective date is copied to every salary detail row.
            for (int i=0;i<entryEntity.size();i++) {
                getModel().setValue("itembsed", newValue, i);
            }
        }
    }

    /**
     * show 字段或者其他存储在单据薪资要素明细的数据放到获取到的人员信息台账中间表
     */
    private void setValueToPersonEntry(String propertyName, Object value){
        DynamicObject personDy = getModel().getEntryRowEntity("candsetsalperson", 0);
        if (Objects.isNull(personDy)) {
            return;
        }
        // Writes to row 0 of the person entry, and only when that row exists.
        getModel().setValue(propertyName,value,0);
        getModel().updateCache();
    }

    private String getDBFieldName(String propertyName){
        // Assumes the property name begins with the four-character "show" prefix. For example,
        // "showescrowstaff" becomes "escrowstaff".
        return propertyName.substring("show".length());
    }


    /**
     * 设置核定调薪原因
     * @param salaryAdjRsnId 核定调薪原因id
     */
    private void setSalaryAdjType(Long salaryAdjRsnId) {
        getModel().setValue("salaryadjrsn", salaryAdjRsnId);
        // Setting the default reason should not mark the bill as edited, so the dirty flag is
        // cleared right after.
        getModel().setDataChanged(false);
        getView().updateView("salaryadjrsn");
    }

    /**
     * 通过候选人带出
     * @param onBrdBillDy 入职信息
     */
    private void setValueAfterSelectCandidate(DynamicObject oldOnBrdBillDy, DynamicObject onBrdBillDy) {
        // A cleared selection only empties the bill.
        if (Objects.nonNull(onBrdBillDy)) {
            // 获取候选人
            long candidateId = onBrdBillDy.getLong("candidate.id");
            if (CandidateSetSalApplyHelper.CheckExistedCandSetSalaryAppl(candidateId)) {
                getModel().beginInit();
                // The revert to the previous selection runs inside beginInit/endInit, so it raises
                // no change event. The cache flag exists only for the span of the revert and is
                // removed straight after.
                getPageCache().put("setcandidatenullandstop", "1");
                getModel().setValue("selectcandidate", oldOnBrdBillDy);
                getView().updateView("selectcandidate");
                getModel().endInit();
                getPageCache().remove("setcandidatenullandstop");
                getView().showErrorNotification(ResManager.loadKDString("候选人定薪申请单已存在，无法再次创建。",
                        "SingleCandidateSetSalApplicationEdit_22","swc-hcdm-formplugin",new Object[0]));
                return;
            }
            // 根据候选人查询关联招聘活动
            DynamicObject relateActivity = CandidateSetSalApplyHelper.getRelateActivityByCandidateId(candidateId);

            if (Objects.nonNull(relateActivity)) {
                String actStatus = relateActivity.getString("activitybase.activitystatus");
                // A related activity is linked only when its status is "0".
                if ("0".equals(actStatus)) {
                    getModel().setValue("candsetsalact",relateActivity);
                }
            }

            // 切换候选人，清空单据中原数据
            cleanOldData();
            LOGGER.info("[offer]setValueAfterSelectCandidate cleanOldData.");

            // Further work needs a real candidate id; an id of 0 or less skips it.
            if (candidateId > 0) {
                LOGGER.info("[offer]setValueAfterSelectCandidate candidateId > 0.");
                Map<Long, Map<String, DynamicObject>> resultMap = CandidateSetSalaryApplInfoGatherService.gatherOnBrdBillInfo(Sets.newHashSet(candidateId));
                // Assumes the gather service returns an entry for every requested candidate id.
                DynamicObject onBrdBill = resultMap.get(candidateId).get("hom_onbrdinfo");
                Map<String, DynamicObject> entityDynamicObjectMap = resultMap.get(candidateId);

                // 填充人员信息台账字段
                setCandidateSetSalApplFromOnBrdBill(entityDynamicObjectMap);

                // 设置代发人员
                setEscrowStaff();

                showFields();

                //显示标准项信息
                setStandardItems(resultMap);

                setDepEmp(onBrdBill);

                //合计金额
                calTotalAmount();

                setPreviewRecruitType(onBrdBill);

                // 设置职位类型
                showPositionType();

            }

        } else {
            cleanOldData();
        }
    }

    /**
     * 入职状态为3时，按入职单回填人员分录的depemp
     */
    private void setDepEmp(DynamicObject onBrdBill) {
        // The depemp is filled only when enrollstatus is "3". It goes only to person rows whose
        // onbrdinfo id equals this bill's id.
        String enrollStatus = onBrdBill.getString("enrollstatus");
        if ("3".equals(enrollStatus)) {
            long onBrdBillId = onBrdBill.getLong("id");
            Map<Long, Long> depempIdMap = CandidateSetSalApplyHelper.getDepEmpIdByOnBrdBillId(Sets.newHashSet(onBrdBillId));
            DynamicObjectCollection personDys = getModel().getEntryEntity("candsetsalperson");
            if (!CollectionUtils.isEmpty(personDys)) {
                for (int i = 0; i < personDys.size(); i++) {
                    DynamicObject  personDy = personDys.get(i);
                    long onBrdInfoId = personDy.getLong("onbrdinfo");
                    if (onBrdBillId == onBrdInfoId) {
                        Long depEmpId = depempIdMap.get(onBrdBillId);
                        if (Objects.nonNull(depEmpId)) {
                            getModel().setValue("depemp", depEmpId, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置组织
     */
    private void setOrg(DynamicObject candidateSetSalaryInfoDy, DynamicObject onBrdBill){
        // The salary structure's creating org is preferred. Without a set-salary record, the HR
        // business unit is looked up from the onboarding admin org's boid through the hrcs
        // strategy service.
        if (Objects.nonNull(candidateSetSalaryInfoDy)) {
            DynamicObject createOrg = candidateSetSalaryInfoDy.getDynamicObject("salarystructure.createorg");
            if (Objects.nonNull(createOrg)) {
                setOrg(createOrg);
            }
        } else {
            DynamicObject aAdminOrg = onBrdBill.getDynamicObject("aadminorg");
            if (Objects.nonNull(aAdminOrg)) {
                // Business type passed to the strategy lookup.
                Long businesstypeId = 1050L;
                long aadminOrgId = aAdminOrg.getLong("boid");
                LOGGER.info("SingleCandidateSetSalApplicationEdit IHRCSStrategyService.getHrbuFromManageEmpStrategy pram= {},{}",aadminOrgId,businesstypeId);
                Map<String, Object> result = (Map)SWCMServiceUtils.invokeHRMPService("hrcs",
                        "IHRCSStrategyService",
                        "getHrbuFromManageEmpStrategy",
                        new Object[]{aadminOrgId,0L,businesstypeId,0L});
                LOGGER.info("SingleCandidateSetSalApplicationEdit IHRCSStrategyService.getHrbuFromManageEmpStrategy result= {}",result);
                if (!CollectionUtils.isEmpty(result)) {
                    DynamicObject createOrg = (DynamicObject)result.get("hrbu");
                    setOrg(createOrg);
                }
            }
        }
    }

    private void setOrg(DynamicObject createOrg){
        // With all-org permission the org is always set. Otherwise it is set only when the
        // permitted orgs contain it. If not, org stays empty as cleanOldData left it.
        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("28", "0VO5EV13=I9W",
                "hcdm_singlecandsetsalappl", "47156aff000000ac");
        if (permOrgResult.hasAllOrgPerm()) {
            getModel().setValue("org",createOrg);
        } else {
            LOGGER.info("setOrg permOrgResult = {}",permOrgResult.getHasPermOrgs());
            if (permOrgResult.getHasPermOrgs().contains(createOrg.getLong("id"))) {
                getModel().setValue("org",createOrg);
            }
        }
    }

    /**
     * 清空单据中涉及上一个候选人的数据
     */
    private void cleanOldData() {
        // Clearing runs in init mode so that emptying the fields does not trigger their change
        // handlers. The view is then refreshed in full.
        getModel().beginInit();
        // 组织
        getModel().setValue("org", null);
        getModel().setValue("country", null);
        getModel().setValue("showempgroup", null);
        getModel().setValue("showescrowstaff", Boolean.FALSE);
        getModel().setValue("showdepcytype", null);
        getModel().setValue("showadminorg", null);
        getModel().setValue("showsalarystructure", null);
        getModel().setValue("showstdscmvid", null);
        getModel().setValue("showsetsalaryeffdt",null);

        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.SHOW_BILL_FIELD_PERSONENTRY_MAP.entrySet()) {
            getModel().setValue(entry.getValue(),null);
        }
        getModel().deleteEntryData("candsetsalperson");
        getModel().deleteEntryData("persetsalrec");

        setCalConfirmAmount(" ");
        getModel().endInit();
        this.getView().getModel().updateCache();
        this.getView().updateView();
    }

    /**
     * 设置标准项
     */
    private void setStandardItems(Map<Long, Map<String, DynamicObject>> resultMap) {
        // Only the first map entry is read. The map comes from a single-candidate set, so it has
        // at most one entry. An empty map would throw here.
        Map.Entry<Long, Map<String, DynamicObject>> next = resultMap.entrySet().iterator().next();
        DynamicObject onBrdBill = next.getValue().get("hom_onbrdinfo");
        if (Objects.isNull(onBrdBill)) {
            return;
        }

        Map<Long, DynamicObject> candidateSetSalaryInfoMap = CandidateSetSalApplyHelper.getCandidateSetSalaryInfoMapByOnBrdInfos(Lists.newArrayList(onBrdBill));
        if (CollectionUtils.isEmpty(candidateSetSalaryInfoMap)) {
            //组织
            setOrg(null, onBrdBill);
            //调薪原因
            setSalaryAdjType(CANDIDATE_SET_SALARY_TYPE_ID);
            return;
        }

        // 显示字段赋值（候选人定薪记录单据->单据，单据固定对应）
        long candidateId = onBrdBill.getLong("candidate.id");
        DynamicObject candidateSetSalaryInfoDy = candidateSetSalaryInfoMap.get(candidateId);
        if (Objects.isNull(candidateSetSalaryInfoDy)) {
            //组织
            setOrg(null, onBrdBill);
            return;
        }
        // The show fields are filled in init mode so their change handlers do not cascade.
        // salaryadjrsn below is set outside init, so its handlers do run.
        getModel().beginInit();
        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANDIDATE_SET_SALARY_SHOW_MAP.entrySet()) {
            getModel().setValue(entry.getValue(), candidateSetSalaryInfoDy.get(entry.getKey()));
        }
        getModel().endInit();
        if (StringUtils.isNotEmpty(candidateSetSalaryInfoDy.getString("salarytype"))) {
            // salarytype is stored as text and parsed to a Long. Text that is not a number throws
            // NumberFormatException.
            getModel().setValue("salaryadjrsn", Long.valueOf(candidateSetSalaryInfoDy.getString("salarytype")));
        }

        // 国家为空时根据工资结构设置
        setValueIfCountryIsNull(candidateSetSalaryInfoDy.getDynamicObject("salarystructure"));

        // 人员信息字段赋值（候选人定薪记录单据->人员信息，单据固定对应）
        DynamicObject personDy = getModel().getEntryRowEntity("candsetsalperson", 0);
        if (Objects.isNull(personDy)) {
            return;
        }

        for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANDIDATE_SET_SALARY_PERSON_MAP.entrySet()) {
            // This writes to the data object directly rather than through the model, so no change
            // handlers fire. The screen picks the values up only through the updateView calls at
            // the end.
            personDy.set(entry.getValue(), candidateSetSalaryInfoDy.get(entry.getKey()));
        }
        LOGGER.info("[offer]CANDIDATE_SET_SALARY_PERSON_MAP ");
        // 定薪信息明细赋值
        DynamicObjectCollection candidateRecords = candidateSetSalaryInfoDy.getDynamicObjectCollection("entryentity");
        // Records are ordered by seq and then by id, so rows with equal seq keep a fixed order.
        // The copies are renumbered from 1. For example, source seq 1, 1, 3 becomes 1, 2, 3.
        List<DynamicObject> sortCandidateRecords = candidateRecords.stream()
                .sorted(Comparator.comparing((DynamicObject dy) -> dy.getInt("seq"))
                        .thenComparing((DynamicObject dy) -> dy.getLong("id")))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(sortCandidateRecords)) {
            // Rows are appended, not replaced. When reached after a candidate switch, cleanOldData
            // has already emptied this entry.
            DynamicObjectCollection personRecordDys = personDy.getDynamicObjectCollection("persetsalrec");
            for (int i = 0; i < sortCandidateRecords.size(); i++) {
                DynamicObject candidateRecord = sortCandidateRecords.get(i);
                DynamicObject emptyRecord = personRecordDys.addNew();
                emptyRecord.set("seq", i + 1);
                for (Map.Entry<String, String> entry : CandidateSetSalaryApplInfoGatherService.CANDIDATE_SET_SALARY_MAP.entrySet()) {
                    emptyRecord.set(entry.getValue(), candidateRecord.get(entry.getKey()));
                }
            }
        }

        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap = getMatchResultMap();
        if (!CollectionUtils.isEmpty(matchResultMap)) {
            // 设置所有标准项的薪资标准和系数
            setSalaryStdAndCoefficientForAllItems(matchResultMap);
            // 设置币别和频率
            setCurrencyAndFrequency(matchResultMap);

        }

        setItemBsled();

        // 锁定明细行的部分字段
        lockItemEntrySomeColumn();

        EntryGrid entryGrid = getView().getControl("persetsalrec");
        Integer currentPageIndex = entryGrid.getEntryState().getCurrentPageIndex();
        // Detail rows are rebuilt, so the grid is moved back to page one. This stops it from
        // showing a page that no longer has rows.
        if (null != currentPageIndex && currentPageIndex > 1) { // 设置为第一页
            entryGrid.getEntryState().setCurrentPageIndex(1);
        }
        getView().updateView("persetsalrec");
        getView().updateView("candsetsalperson");
        getView().updateView("persetsalrec");
        getView().updateView();
    }

    /**
     * 设置所有标准项的薪资标准和系数
     */
    private void setSalaryStdAndCoefficientForAllItems(Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("persetsalrec");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entryDy = entryEntity.get(i);
                // 设置薪资标准和定薪系数
                setSalaryStdAndCoefficientAndSalaRel(i, entryDy, matchResultMap, false);
                setGradeAndRank(entryDy, matchResultMap);
            }
        }
    }

    /**
     * 锁定明细行的部分字段
     */
    private void lockItemEntrySomeColumn() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("persetsalrec");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        Map<Long, Map<Long, Boolean>> useRankMap = getUseRankMap();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryDy = entryEntity.get(i);
            DynamicObject salaryStd = entryDy.getDynamicObject("salarystd");
            DynamicObject standardItem = entryDy.getDynamicObject("standarditem");
            if (Objects.isNull(standardItem)) {
                continue;
            }
            Long standardItemId = entryDy.getLong("standarditem.id");

            // 已设置薪资标准
            if (Objects.nonNull(salaryStd)) {
                Long salaryStdId = entryDy.getLong("salarystd.id");

                // 获取所有薪酬标准条目是否有使用职级的标记
                Map<Long, Boolean> flagMap = useRankMap.get(salaryStdId);
                if (CollectionUtils.isEmpty(flagMap)) {
                    LOGGER.info("useRankMap is [{}] and salaryStd id is [{}]", useRankMap, salaryStdId);
                    continue;
                }
                // 通过父节点获取定薪方案和工资结构
                Object parent = entryEntity.getParent();
                if (parent instanceof DynamicObject) {
                    DynamicObject parentDynamicObject = (DynamicObject) parent;
                    DynamicObject stdScmDy = parentDynamicObject.getDynamicObject("stdscmvid");
                    long salaryStructureId = parentDynamicObject.getLong("salarystructure.id");

                    // 通过定薪方案分录获取薪酬项目是否使用职级是否被选中的标记
                    DynamicObjectCollection entryDys = stdScmDy.getDynamicObjectCollection("entryentity");
                    List<String> ismatchgraderankList = entryDys.stream()
                            .filter(stdScmEntity -> stdScmEntity.getLong("salstructurent.id") == salaryStructureId && stdScmEntity.getLong("standarditem.id") == standardItemId)
                            .map(stdscmEntity -> stdscmEntity.getString("ismatchgraderank"))
                            .collect(Collectors.toList());
                    // Only the first scheme entry matching both the salary structure and the
                    // standard item decides the lock. If no entry matches, the row keeps its
                    // current enable state.
                    if (CollectionUtils.isEmpty(ismatchgraderankList)) {
                        continue;
                    } else if (!SWCStringUtils.equals("1", ismatchgraderankList.get(0))) {
                        // 此薪酬项目不使用职级
                        getView().setEnable(Boolean.FALSE, i, "grade", "rank");
                    } else if (flagMap.get(standardItemId)) {
                        // 这个薪酬用职级，有使用职级标记
                        getView().setEnable(Boolean.FALSE, i, "frequency", "currency");
                        getView().setEnable(Boolean.TRUE, i, "grade", "rank");
                    } else {
                        // 这个薪酬用职级，无使用职级标记
                        getView().setEnable(Boolean.FALSE, i, "frequency", "currency", "rank");
                        getView().setEnable(Boolean.TRUE, i, "grade");
                    }
                }
            } else { // 未设置薪资标准
                // With no salary standard, frequency and currency are entered by hand, so grade
                // and rank are locked.
                getView().setEnable(Boolean.FALSE, i, "grade", "rank");
                getView().setEnable(Boolean.TRUE, i, "frequency", "currency");
            }
        }

    }

    /**
     * 获取所有薪酬标准条目是否有使用职级的标记
     */
    private Map<Long, Map<Long, Boolean>> getUseRankMap() {

        Map<Long, List<Long>> stdItemMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("persetsalrec");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return ImmutableMap.of();
        }
        for (DynamicObject entry : entryEntity) {
            long salaryStdId = entry.getLong("salarystd.id");
            // Standard item ids are grouped per salary standard id. The service can then answer
            // all rows in one call.
            List<Long> itemIds = stdItemMap.computeIfAbsent(salaryStdId, key -> Lists.newArrayList());
            itemIds.add(entry.getLong("standarditem.id"));
        }

        SalaryStdApplicationService service = DomainFactory.getInstance(SalaryStdApplicationService.class);
        return service.getSalaryItemUseRankFlag(stdItemMap);
    }

}
