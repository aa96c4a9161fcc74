package kd.swc.hcdm.formplugin.candidatesetsalaryappl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.business.salarystandardscm.SalaryStandardScmHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * 编辑页 - 针对个人定薪申请单
 *
 */
public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener, EntryGridBindDataListener {

    private static final Log LOGGER = LogFactory.getLog(SingleCandidateSetSalApplicationEdit.class);

    private void setGradeAndSalPerAndSalSepIfGradeIsNull(DynamicObject currentRow) {
        // 清空等档
        int seq = currentRow.getInt("seq");
        // Grade is cleared inside beginInit/endInit, unlike the two values below, which are set
        // with normal change handling.
        this.getModel().beginInit();
        this.getModel().setValue("grade", null, seq - 1);
        this.getModel().endInit();

        // 清空定薪比例、定薪分档
        // 获取定薪人员行，信息取第一行
        DynamicObjectCollection personDys = this.getModel().getEntryEntity("candsetsalperson");
        // Requires at least one row in candsetsalperson. Only the first row's system version and
        // structure are used.
        long stdScmVid = personDys.get(0).getLong("stdscmvid.id");
        long salaryStructureId = personDys.get(0).getLong("salarystructure.id");
        Map<String, Map<String, String>> stdScmInfoMap = this.getStdScmInfoMap(stdScmVid);
        long standardItemId = currentRow.getLong("standarditem.id");
        String stdScmIdStr = String.valueOf(stdScmVid);
        String salStructureIdStr = String.valueOf(salaryStructureId);
        String standardItemIdStr = String.valueOf(standardItemId);
        // The lookup key joins the three ids with "-". For example, system version 100, structure
        // 200 and item 300 give "100-200-300".
        String complexKey = String.join("-", stdScmIdStr, salStructureIdStr, standardItemIdStr);
        Map<String, String> stdScmInfo = stdScmInfoMap.get(complexKey);
        if (MapUtils.isEmpty(stdScmInfo)) {
            LOGGER.info("setGradeAndSalPerAndSalSepIfGradeIsNull can not find stdscminfo from stdScmInfoMap, complexKey is [{}]", complexKey);
            return;
        }

        String isMatchGradeRank = stdScmInfo.get("ismatchgraderank");
        String matchStrategy = stdScmInfo.get("matchstrategy");
        // Both values are cleared only when grade matching is off (null, empty or NO) and there is
        // no match strategy. With a strategy but matching off, nothing is cleared.
        if ((Strings.isNullOrEmpty(isMatchGradeRank) || YesOrNoEnum.NO.getCode().equals(isMatchGradeRank))
                && Strings.isNullOrEmpty(matchStrategy)) {
            // The model row index is seq minus one, e.g. seq 3 is index 2.
            this.getModel().setValue("salarypercent", null, currentRow.getInt("seq") - 1);
            this.getModel().setValue("salaryseeprate", null, currentRow.getInt("seq") - 1);
        } else {
            // 匹配等档但等级为空时，同样清空
            long gradeId = currentRow.getLong("grade.id");
            // A grade id of 0 means the grade field is empty.
            if (gradeId == 0 && "1".equals(isMatchGradeRank)) {
                this.getModel().setValue("salarypercent", null, currentRow.getInt("seq") - 1);
                this.getModel().setValue("salaryseeprate", null, currentRow.getInt("seq") - 1);
            }
        }
    }

    /**
     * This clears rank and the values derived from it, but keeps grade.
     */
    private void clearSetSalaryRecordSomeValues(int rowIndex) {
        this.getModel().setValue("rank", null, rowIndex);
        this.getModel().setValue("overstandardtype", null, rowIndex);
        this.getModel().setValue("salarypercent", null, rowIndex);
        this.getModel().setValue("salaryseeprate", null, rowIndex);
    }

    private void beforeF7SelectEntryGrade(BeforeF7SelectEvent evt) {
        DynamicObject currentRowDy = (DynamicObject) this.getModel().getEntryEntity("persetsalrec").get(evt.getRow());
        DynamicObject standardItem = currentRowDy.getDynamicObject("standarditem");
        if (Objects.isNull(standardItem)) {
            // The item is checked before the standard, so the first missing piece is reported.
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择定调薪项目。",
                    "SingleCandidateSetSalApplicationEdit_11", "swc-hcdm-formplugin"));
            evt.setCancel(true);
            return;
        }

        long salaryStdId = currentRowDy.getLong("salarystd.id");
        if (salaryStdId == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("定调薪项目未匹配到薪酬标准表，请核实后再操作。",
                    "SingleCandidateSetSalApplicationEdit_12", "swc-hcdm-formplugin"));
            evt.setCancel(true);
            return;
        }

        String salaryToGradeAndRankRel = currentRowDy.getString("salarel");
        if (!Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
            // salarel maps each allowed grade id to its rank ids, and only the keys are used here.
            // For example, {"11":[21,22],"12":[23]} offers grades 11 and 12.
            Map<Long, List<Long>> rangeData = JSON.parseObject(salaryToGradeAndRankRel,
                    new TypeReference<Map<Long, List<Long>>>() {
                    }, Feature.OrderedField);
            if (CollectionUtils.isEmpty(rangeData)) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("未匹配到对应的薪等，请核实后再操作。",
                        "SingleCandidateSetSalApplicationEdit_14", "swc-hcdm-formplugin"));
                return;
            }
            List<Long> gradeIdList = Lists.newArrayListWithExpectedSize(rangeData.size());
            gradeIdList.addAll(rangeData.keySet());
            // Only grades that are keys of salarel can be picked.
            evt.addCustomQFilter(new QFilter("id", "in", gradeIdList));


            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // Grades are listed in their table sequence.
            listFilterParameter.setOrderBy("entryseq asc");
        } else {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("未匹配到对应的薪等，请核实后再操作。",
                    "SingleCandidateSetSalApplicationEdit_14", "swc-hcdm-formplugin"));
        }
    }

    private void beforeF7SelectEntryRank(BeforeF7SelectEvent evt) {
        DynamicObject currentRowDy = (DynamicObject) this.getModel().getEntryEntity("persetsalrec").get(evt.getRow());
        long salaryStdId = currentRowDy.getLong("salarystd.id");
        // The rank picker checks only the standard. The item is not required here.
        if (salaryStdId == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("定调薪项目未匹配到薪酬标准表，请核实后再操作。",
                    "SingleCandidateSetSalApplicationEdit_15", "swc-hcdm-formplugin"));
            evt.setCancel(true);
            return;
        }

        String salaryToGradeAndRankRel = currentRowDy.getString("salarel");
        if (!Strings.isNullOrEmpty(salaryToGradeAndRankRel)) {
            Map<Long, List<Long>> rangeData = JSON.parseObject(salaryToGradeAndRankRel,
                    new TypeReference<Map<Long, List<Long>>>() {
                    }, Feature.OrderedField);
            if (CollectionUtils.isEmpty(rangeData)) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("未能匹配到对应的薪档，请核实后再操作。",
                        "SingleCandidateSetSalApplicationEdit_17", "swc-hcdm-formplugin"));
                return;
            }
            DynamicObject grade = currentRowDy.getDynamicObject("grade");
            if (grade != null) {
                Long gradeId = grade.getLong("id");
                // salarel maps a grade id to the rank ids allowed under it. For example,
                // {"11":[21,22],"12":[23]} with grade 12 chosen limits ranks to id 23. The key is
                // a Long to match the map's Long keys.
                List<Long> rankIdList = rangeData.get(gradeId);
                LOGGER.info("select gradeId={}, rankIdList={} ", gradeId, JSON.toJSONString(rankIdList));
                evt.addCustomQFilter(new QFilter("id", "in", rankIdList));
            } else {
                // With no grade chosen the picker still opens, but this condition never holds, so
                // the rank list shows nothing instead of being cancelled with a message.
                evt.addCustomQFilter(new QFilter("1", "!=", 1));
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // Ranks are listed in their table sequence.
            listFilterParameter.setOrderBy("entryseq asc");
        } else {
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("未能匹配到对应的薪档，请核实后再操作。",
                    "SingleCandidateSetSalApplicationEdit_17", "swc-hcdm-formplugin"));
        }
    }

    /**
     * 自动带出候选人且锁定候选人字段
     */
    private void lockCandidateF7() {
        // Without a person row, the candidate field is left as it is.
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("candsetsalperson", 0);
        if (Objects.isNull(entryRowEntity)) {
            return;
        }
        long candidateId = entryRowEntity.getLong("onbrdinfo");
        // The first person row's onbrdinfo id is copied into the display field.
        getModel().setValue("selectcandidate", candidateId);
        // 禁用候选人字段
        this.getView().setEnable(Boolean.FALSE, "selectcandidate");
    }

    /**
     * 清空薪酬结构、薪酬体系及定调薪记录等关联字段，并重新计算总额
     */
    private void cleanSalaryStructureAndRelatedField() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        this.getModel().setValue("showsalarystructure", null);
        this.setValueToPersonEntry("salarystructure", null);

        // 定调薪项目明细清空（包含定调薪项目信息和定调薪记录）
        this.getModel().deleteEntryData("persetsalrec");

        this.getModel().setValue("showstdscmvid", null);
        this.setValueToPersonEntry("stdscmvid", null);
        model.endInit();

        // 重新计算不含税/含税定调薪标准总额
        this.calTotalAmount();
        // 清空了薪酬结构的值，并且重新计算定调薪标准的总额完毕后，则进行view的更新
        getView().updateView("showsalarystructure");
        // Values changed inside init are pushed to the view here. Person entry fields are
        // refreshed on row 0.
        getView().updateView("salarystructure", 0);
        getView().updateView("stdscmvid", 0);
        getView().updateView("showstdscmvid");
        getView().updateView("persetsalrec");
    }

    /**
     * 如果候选人字段不为null， 则解锁底下的两个分录
     */
    private void unlockPanelIfCandidateIsNotNull(DynamicObject newOnBrdInfoDy) {
        // Both entry panels are enabled only while a candidate is selected.
        if (Objects.nonNull(newOnBrdInfoDy)) {
            // 如果候选人字段有值，则表示已经选择了候选人
            this.getView().setEnable(Boolean.TRUE, "setsalaryinfo", "setsalaryrecord");
        } else {
            // 此时没有选择候选人信息，则应该把两个分录锁定
            this.getView().setEnable(Boolean.FALSE, "setsalaryinfo", "setsalaryrecord");
        }
    }

    /**
     * 如果是新增状态，且候选人字段为null，则锁定两个分录
     */
    private void lockPanelIfCandidateIsNull() {
        // This applies only to new bills. In edit or view status, the panels keep their state.
        if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
            Object selectedCandidate = this.getModel().getValue("selectcandidate");
            if (Objects.isNull(selectedCandidate)) {
                this.getView().setEnable(Boolean.FALSE, "setsalaryinfo", "setsalaryrecord");
            }
        }
    }

    /**
     * 锁定showstdscmvid字段
     */
    private void lockShowSalaryStructure() {
        // 显示用的自定义字段默认不可编辑
        this.getView().setEnable(Boolean.FALSE, "showstdscmvid");
    }

    private void showCandidateF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
        showSalaryStructureParam.setCaption(ResManager.loadKDString("添加定薪人员",
                "SingleCandidateSetSalApplicationEdit_36", "swc-hcdm-formplugin"));

        // Only records whose enrollstatus is 2 or 3 are offered.
        evt.addCustomQFilter(new QFilter("enrollstatus", "in", Lists.newArrayList("2", "3")));

        // 根据权限控制只能选择权限范围内入职登记单
        Set<Long> adminOrgSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem("0VO5EV13=I9W",
                "hcdm_singlecandsetsalappl",
                "47156aff000000ac", "department");
        // A null set adds no department filter. Unlike addCustomQFilter, setFilter replaces the
        // list filter.
        if (null != adminOrgSet) {
            QFilter depFilter = new QFilter("aadminorg.boid", "in", adminOrgSet);
            showSalaryStructureParam.getListFilterParameter().setFilter(depFilter);
        }
    }

    /**
     * 设置薪酬结构的选择过滤条件，只能选择薪酬管理组织和薪酬管理属地下的薪酬结构
     */
    private void showSalaryStructureF7Select(BeforeF7SelectEvent evt) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject orgDy = model.getDataEntity().getDynamicObject("org");
        DynamicObject countryDy = model.getDataEntity().getDynamicObject("country");
        // This is checked first so that one message names both missing fields.
        if (Objects.isNull(orgDy) && Objects.isNull(countryDy)) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织和薪酬管理属地。",
                    "SingleCandidateSetSalApplicationEdit_19", "swc-hcdm-formplugin"));
            return;
        }
        if (Objects.isNull(orgDy)) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织。",
                    "SingleCandidateSetSalApplicationEdit_20", "swc-hcdm-formplugin"));
            return;
        }
        if (Objects.isNull(countryDy)) {
            evt.setCancel(true);
            view.showTipNotification(ResManager.loadKDString("请先选择薪酬管理属地。",
                    "SingleCandidateSetSalApplicationEdit_21", "swc-hcdm-formplugin"));
            return;
        }

        // 做数据过滤，只能选择薪酬管理组织和薪酬管理属地下的薪酬结构
        QFilter salayStructureQFilter = CandidateSetSalApplyHelper.getSalaryStructureFilterByCountryIdAndOrgId(
                countryDy.getLong("id"), orgDy.getLong("id"));


        // 有薪酬体系的情况，则还需要根据体系做数据过滤
        DynamicObject stdScmDy = this.getModel().getDataEntity().getDynamicObject("showstdscmvid");
        // Once a system is shown, structures are further narrowed to those it contains.
        if (stdScmDy != null) {
            Set<Long> salaryStructureIds = CandidateSetSalApplyHelper.getSalStructureIdsFromStdScmDy(stdScmDy);
            salayStructureQFilter.and("id", "in", salaryStructureIds);
        }

        ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
        showSalaryStructureParam.getListFilterParameter().setFilter(salayStructureQFilter);
    }

    private void setCandidateF7Visible() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The candidate is locked and filled only in view status.
        if (OperationStatus.VIEW == status) {
            // 查看态时锁定候选人字段并赋值
            this.lockCandidateF7();
        }
    }

    /**
     * 设置salaryStructure核心字段和根据薪酬结构去寻找薪酬体系
     */
    private void setSalaryStructureDBFieldAndFindStdScm(DynamicObject newValue) {
        // 设置salaryStructure核心字段
        this.setValueToPersonEntry("salarystructure", newValue);
        // Clearing the structure also clears the system, so the two never disagree.
        if (Objects.isNull(newValue)) {
            // 如果选择的为空，则把显示的薪酬体系的值也置空
            this.getModel().beginInit();
            this.getModel().setValue("showstdscmvid", null);
            this.setValueToPersonEntry("stdscmvid", null);
            this.getModel().endInit();
            this.getView().updateView("showstdscmvid");
            return;
        }

        // 薪酬管理属地为空时，取薪酬结构所属的属地
        this.setValueIfCountryIsNull(newValue);


        // 根据薪酬结构查找薪酬体系
        Map<Long, List<DynamicObject>> results = SalaryStandardScmHelper.queryStdScmMapByStructureIds(Sets.newHashSet(newValue.getLong("id")));
        if (!CollectionUtils.isEmpty(results) && results.containsKey(newValue.getLong("id"))) {
            DynamicObject stdScmDy = getStdScmVid(results.get(newValue.getLong("id")));
            if (Objects.nonNull(stdScmDy)) {
                // The fields receive the system's sourcevid, while the permission check below uses
                // its own id.
                Long sourceVid = stdScmDy.getLong("sourcevid");
                QFilter dataRuleForBdProp = this.getFilterForStdScm();
                // A null filter means no data rule and no org applies, so the system found is used
                // without a permission check.
                if (dataRuleForBdProp != null) {
                    SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_stdscm");
                    // Only systems with status C and enable 1 count as available.
                    dataRuleForBdProp.and("status", "=", "C");
                    dataRuleForBdProp.and("enable", "=", "1");
                    DynamicObject[] stdScmDys =
                        helper.query("id", dataRuleForBdProp.toArray());
                    // The id set is presized to the number of rows returned.
                    Set<Long> hasDataRuleIds = Arrays.stream(stdScmDys).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toCollection(() -> new HashSet<>(stdScmDys.length)));

                    // 数据不可用或无数据权限时不带出薪酬体系
                    if (!hasDataRuleIds.contains(stdScmDy.getLong("id"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("数据不可用，或无薪酬体系数据权限。", "SingleCandidateSetSalApplicationEdit_37",
                            "swc-hcdm-formplugin"));
                        // A system the user may not see, or one not in status C and enabled,
                        // leaves both system fields empty rather than keeping an earlier value.
                        sourceVid = null;
                    }
                }

                // 设置薪酬体系数据
                this.getModel().beginInit();
                this.getModel().setValue("showstdscmvid", sourceVid);
                this.setValueToPersonEntry("stdscmvid", sourceVid);
                this.getModel().endInit();
                this.getView().updateView("showstdscmvid");
            }
            // This returns even when getStdScmVid yields null, leaving the system fields
            // untouched. The error below is shown only when the structure has no entry in the
            // result at all.
            return;
        }
        // 此处的分支是没有找到符合要求的薪酬体系，此时应该提示错误，并清空薪酬体系字段
        this.getView().showErrorNotification(ResManager.loadKDString("薪酬结构所属薪酬管理组织没有可用的薪酬体系，请重新选择。",
                "SingleCandidateSetSalApplicationEdit_18", "swc-hcdm-formplugin"));
        this.getModel().beginInit();
        this.getModel().setValue("showstdscmvid", null);
        this.setValueToPersonEntry("stdscmvid", null);
        this.getModel().endInit();
        this.getView().updateView("showstdscmvid");
    }



    private QFilter getFilterForStdScm() {
        QFilter dataRuleForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                "0VO5EV13=I9W", "hcdm_singlecandsetsalappl", "stdscmvid", "47150e89000000ac");
        // 合并薪酬管理组织的控制
        QFilter orgFilter = null;
        long orgId = getModel().getDataEntity().getLong("org.id");
        // An org id of 0 means no organisation is set, so no org filter is added.
        if (orgId != 0) {
            IBaseDataService baseDataService = (IBaseDataService)getModel().getService(IBaseDataService.class);
            orgFilter = baseDataService.getBaseDataFilter("hcdm_stdscm", orgId);
        }
        if (dataRuleForBdProp == null && orgFilter == null) {
            return null;
        }
        if (dataRuleForBdProp == null) {
            return orgFilter;
        }
        if (orgFilter == null) {
            return dataRuleForBdProp;
        }
        // When both the data rule and the org filter exist, they are combined with AND.
        return orgFilter.and(dataRuleForBdProp);
    }

    /**
     * 薪酬管理属地为空时，默认设置为薪酬结构所属的属地
     */
    private void setValueIfCountryIsNull(DynamicObject salaryStructureDy) {
        DynamicObject country = this.getModel().getDataEntity().getDynamicObject("country");
        if (Objects.isNull(country)) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            // This is set inside init and then refreshed explicitly, so no change handling for
            // country runs.
            model.setValue("country", salaryStructureDy.getLong("country.id"));
            model.endInit();
            this.getView().updateView("country");
        }
    }
}
