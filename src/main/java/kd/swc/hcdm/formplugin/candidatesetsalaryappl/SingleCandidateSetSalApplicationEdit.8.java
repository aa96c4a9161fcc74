package kd.swc.hcdm.formplugin.candidatesetsalaryappl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStdMatchResultNew;
import kd.sdk.swc.hcdm.common.stdtab.StdTabNotFoundType;
import kd.swc.hcdm.business.adjapprbill.enums.ExcessControlEnum;
import kd.swc.hcdm.business.adjapprbill.enums.OverStandardTypeEnum;
import kd.swc.hcdm.business.candidatesetsalaryappl.CandidateSetSalApplyHelper;
import kd.swc.hcdm.formplugin.adjapprbill.DecAdjApprFormUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 单个候选人定调薪申请编辑插件
 */
public class SingleCandidateSetSalApplicationEdit extends HRDataBaseEdit implements BeforeF7SelectListener, EntryGridBindDataListener {
    private static final Log LOGGER = LogFactory.getLog(SingleCandidateSetSalApplicationEdit.class);

    private Map<String, String> fieldMap;

    private void addEmpgroupPermFilter(BeforeF7SelectEvent evt) {
        // 如果当前用户是超管角色，则直接返回
        boolean superUser = SWCPermissionServiceHelper.isSuperUser();
        LOGGER.info("addEmpgroupPermFilter superUser = {}", superUser);
        if (superUser) {
            return;
        }

        // 应用 ID
        String appId = "0VO5EV13=I9W";
        // 实体
        String entityNumber = "hcdm_singlecandsetsalappl";
        // 权限项
        String permItemId = "47156aff000000ac";
        Set<Long> empgrpSet = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(appId, entityNumber,
                permItemId);
        LOGGER.info("addEmpgroupPermFilter empgrpSet = {}", empgrpSet);
        // Any non-null set becomes an id filter, including an empty one, which leaves no groups to
        // pick. A null set adds no filter.
        if ((empgrpSet != null && empgrpSet.size() > 0) || (empgrpSet != null && empgrpSet.size() == 0)) {
            evt.addCustomQFilter(new QFilter("id", "in", empgrpSet));
        }
    }

    // 增加应用与薪酬管理主体过滤的条件
    private void addEmpgroupAppFilter(BeforeF7SelectEvent evt) {
        List<Long> empgoupIds = (List<Long>) SWCMServiceUtils.invokeHRMPService("hbss",
                "IHBSSService", "getEmpgroupByAppNumber", new Object[]{"hcdm"});
        LOGGER.info("addEmpgroupAppFilter empgoupIds = {}", empgoupIds);
        List<QFilter> qFilters = evt.getCustomQFilters();
        QFilter qFilter = new QFilter("id", "in", empgoupIds);
        qFilters.add(qFilter);
    }

    private void addCountryPermFilter(BeforeF7SelectEvent evt) {
        String appId = "0VO5EV13=I9W";
        String entityNumber = "hcdm_singlecandsetsalappl";
        String permItemId = "47150e89000000ac";
        Set<Long> countrySetByPermItem = SWCPermissionServiceHelper.getCountrySetByPermItem(appId, entityNumber, permItemId);
        // A null set adds no restriction. An empty set adds an id filter that matches no country.
        if (countrySetByPermItem != null) {
            LOGGER.info("add country countrySetByPermItem = {}", countrySetByPermItem);
            QFilter qFilter = new QFilter("id", "in", countrySetByPermItem);
            evt.getCustomQFilters().add(qFilter);

        }
    }

    /**
     * 根据显示岗位类型控制岗位相关字段显示与否
     *
     */
    private void showPositionType() {

        String showAPositionType = this.getModel().getDataEntity().getString("showapositiontype");
        // Only the codes "0", "1" and "2" hide a field. Any other value, including null, shows all
        // three position fields.
        if ("0".equals(showAPositionType)) {
            this.getView().setVisible(true, new String[]{"showstdposition", "showjob"});
            this.getView().setVisible(false, new String[]{"showposition"});
        } else if ("1".equals(showAPositionType)) {
            this.getView().setVisible(true, new String[]{"showposition", "showjob"});
            this.getView().setVisible(false, new String[]{"showstdposition"});
        } else if ("2".equals(showAPositionType)) {
            this.getView().setVisible(true, new String[]{"showjob"});
            this.getView().setVisible(false, new String[]{"showposition", "showstdposition"});
        } else {
            this.getView().setVisible(true, new String[]{"showposition", "showstdposition", "showjob"});
        }
    }

    private Map<String, Map<String, String>> getStdScmInfoMap(Long stdScmVid) {
        Map<Long, DynamicObject> stdScmMap = CandidateSetSalApplyHelper.getStdScmMapByVid(Sets.newHashSet(stdScmVid));
        Map<String, Map<String, String>> resultMap = Maps.newHashMapWithExpectedSize(stdScmMap.size());
        for (Map.Entry<Long, DynamicObject> entry : stdScmMap.entrySet()) {
            DynamicObject stdScmDy = entry.getValue();
            long stdScmId = entry.getKey();
            DynamicObjectCollection entryEntity = stdScmDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDy : entryEntity) {
                long salStructureId = entryDy.getLong("salstructurent.id");
                long standardItemId = entryDy.getLong("standarditem.id");
                // stdScmId-salStructureId-standardItemId
                String stdScmIdStr = String.valueOf(stdScmId);
                String salStructureIdStr = String.valueOf(salStructureId);
                String standardItemIdStr = String.valueOf(standardItemId);
                // The key is stdScmId-salStructureId-standardItemId, e.g. "1001-2002-3003". It
                // must match the key built in validateIsExcessControl, or every lookup there
                // misses. If the same key appears in two rows, the later row's values overwrite
                // the earlier ones.
                String key = String.join("-", stdScmIdStr, salStructureIdStr, standardItemIdStr);
                Map<String, String> childMap = resultMap.computeIfAbsent(key, value -> Maps.newHashMapWithExpectedSize(16));
                childMap.put("excesscontrol", entryDy.getString("excesscontrol"));
                childMap.put("ismatchgraderank", entryDy.getString("ismatchgraderank"));
                childMap.put("matchstrategy", entryDy.getString("matchstrategy"));
            }
        }
        return resultMap;
    }

    private boolean validateIsExcessControl(BeforeDoOperationEventArgs args) {
        // 候选人集合
        DynamicObjectCollection personDys = this.getModel().getEntryEntity("candsetsalperson");
        if (CollectionUtils.isEmpty(personDys)) {
            return true;
        }
        // 1. 获取所有定调薪人员的定调薪项目，判读是否符合标准。
        // 2. 不符合标准，则阻止操作且不能保存。
        // 3. 符合标准，则提交操作。
        DynamicObject stdScmVidDy = personDys.get(0).getDynamicObject("stdscmvid");
        if (Objects.isNull(stdScmVidDy)){
            return true;
        }
        long stdScmVid = stdScmVidDy.getLong("id");
        Map<String, Map<String, String>> stdScmInfoMap = getStdScmInfoMap(stdScmVid);
        List<String> excErrorMsgList = new ArrayList(10);
        List<String> noExcErrorMsgList = new ArrayList(10);
        for (DynamicObject personDy : personDys) {
            // 标准薪酬ID
            long stdScmVidId = personDy.getLong("stdscmvid.id");
            // 薪酬结构ID
            long salaryStructureId = personDy.getLong("salarystructure.id");


            // 薪酬记录信息
            DynamicObjectCollection recordDys = personDy.getDynamicObjectCollection("persetsalrec");
            // A person without salary records adds no message.
            if (CollectionUtils.isEmpty(recordDys)) {
                continue;
            }
            for (DynamicObject recordDy : recordDys) {
                // 标准薪酬项目ID
                long standardItemId = recordDy.getLong("standarditem.id");

                // 超标标准 -- 为空视为合格。
                String overStandardType = recordDy.getString("overstandardtype");

                // 超标控制
                // stdScmId-salStructureId-standardItemId
                String stdScmIdStr = String.valueOf(stdScmVidId);
                String salStructureIdStr = String.valueOf(salaryStructureId);
                String standardItemIdStr = String.valueOf(standardItemId);
                String complexKey = String.join("-", stdScmIdStr, salStructureIdStr, standardItemIdStr);
                Map<String, String> stdScmInfo = stdScmInfoMap.get(complexKey);
                // Items with no configured entry are treated as passing and are only logged.
                if (MapUtils.isEmpty(stdScmInfo)){
                    LOGGER.info("validateIsExcessControl can not find stdscminfo from stdScmInfoMap, complexKey is [{}]",complexKey);
                    continue;
                }
                String excessControl = stdScmInfo.get("excesscontrol");
                // This is the blocking case: the item is above or below the standard and cannot
                // exceed it. The continue stops the same record from also landing in the warning
                // list.
                if (ExcessControlEnum.CANNOT_EXCCONTROL.getCode().equals(excessControl) && (
                        OverStandardTypeEnum.BELOW_LIMIT.getCode().equals(overStandardType) || OverStandardTypeEnum.UPPER_LIMIT.getCode().equals(overStandardType))) {
                    String errorMsg = ResManager.loadKDString("工号：{0}，候选人姓名：{1}的定调薪项目{2}的金额超标准，请调整。", "SingleCandidateSetSalApplicationEdit_27", "swc-hcdm-formplugin", personDy.getString("employeeno"), personDy.getString("name"), recordDy.getString("standarditem.name"));
                    excErrorMsgList.add(errorMsg);
                    continue;
                }
                // Exceeding is allowed here, so the record only produces a warning that the user
                // must confirm.
                if (ExcessControlEnum.CAN_EXCCONTROL.getCode().equals(excessControl) && (
                        OverStandardTypeEnum.BELOW_LIMIT.getCode().equals(overStandardType) || OverStandardTypeEnum.UPPER_LIMIT.getCode().equals(overStandardType))) {
                    String errorMsg = ResManager.loadKDString("工号：{0}，候选人姓名：{1}的定调薪项目{2}的金额超标准。", "SingleCandidateSetSalApplicationEdit_28", "swc-hcdm-formplugin", personDy.getString("employeeno"), personDy.getString("name"), recordDy.getString("standarditem.name"));
                    noExcErrorMsgList.add(errorMsg);
                }
            }

        }

        // A single blocking error is shown as a notification and several as a result form. Both
        // cancel the operation, and blocking errors take precedence over warnings.
        if (excErrorMsgList.size() == 1) {
            this.getView().showErrorNotification(excErrorMsgList.get(0));
            // 禁止提交
            args.setCancel(true);
            return false;
        }
        if (excErrorMsgList.size() > 1) {
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter("", ResManager.loadKDString("定调薪项目已超标准。", "SingleCandidateSetSalApplicationEdit_29", "swc-hcdm-formplugin"), excErrorMsgList);
            this.getView().showForm(parameters);
            // 禁止提交
            args.setCancel(true);
            return false;
        }
        // Warnings are reached only when there are no blocking errors. The first pass cancels and
        // asks for confirmation. closedCallBack then re-runs the operation with
        // flag_confirm_change set, so this check passes on the second pass.
        if (noExcErrorMsgList.size() >= 1) {
            // 若flag_confirm_change为空，则取消操作并弹出确认框
            FormOperate formOperate = (FormOperate) args.getSource();
            OperateOption option = formOperate.getOption();
            RefObject<String> refObject = new RefObject<>();
            // Only the presence of the variable is checked, not its value.
            boolean hasFlag = option.tryGetVariableValue("flag_confirm_change", refObject);
            if (!hasFlag) {
                args.setCancel(true);
                // 缓存操作标识，确认后重新执行该操作
                this.getView().getPageCache().put("operateKey", formOperate.getOperateKey());
                FormShowParameter operationConfirmParameter = SWCShowFormServiceHelper.getOperationConfirmParameter(new CloseCallBack(this, "callbackid_noexcesscontrol"), "", ResManager.loadKDString("定调薪项目已超标准，是否继续？", "SingleCandidateSetSalApplicationEdit_30", "swc-hcdm-formplugin"), noExcErrorMsgList);
                this.getView().showForm(operationConfirmParameter);
                return false;
            }
        }


        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Only a Boolean return value resumes the operation. Closing the dialog without one leaves
        // the operation cancelled.
        if (returnData instanceof Boolean) {
            switch (actionId) {
                case "callbackid_noexcesscontrol":
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("flag_confirm_change", Boolean.TRUE.toString());
                    IPageCache pageCache = this.getPageCache();
                    // The cached submit-effect choice is passed to the re-invoked operation. It is
                    // then removed so a later operation does not reuse it.
                    operateOption.setVariableValue("confirm_submiteffect", pageCache.get("confirm_submiteffect"));
                    pageCache.remove("confirm_submiteffect");
                    String operateKey = this.getView().getPageCache().get("operateKey");
                    this.getView().invokeOperation(operateKey, operateOption);
                default:
                    break;
            }
        }
    }


    /**
     * 调薪原因过滤
     *
     * @param evt F7选择事件
     */
    private void beforeF7SelectSalaryAdjRsn(BeforeF7SelectEvent evt) {
        // 如果薪酬管理组织为空，则提示用户选择薪酬管理组织
        if (Objects.isNull(this.getModel().getDataEntity().getDynamicObject("org"))) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择薪酬管理组织。", "SingleCandidateSetSalApplicationEdit_20", "swc-hcdm-formplugin"));
            return;
        }
        // Only audited, enabled reasons of the decision attribution type can be selected.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("attributiontype", "=", AdjAttributionType.DECATTRTYPE.getCode()));
        QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryadjustrsn", this.getModel().getDataEntity().getLong("org.id"));
        // With no base-data filter, the reasons are not restricted by organization.
        if (null != baseDataFilter) {
            qFilter.and(baseDataFilter);
        }
        ListShowParameter showSalaryStructureParam = (ListShowParameter) evt.getFormShowParameter();
        showSalaryStructureParam.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 从可用的标准薪酬表中选出标准薪酬表版本：只有一个时直接返回，否则取创建组织与当前薪酬管理组织相同的那个
     *
     * @param list 可用的标准薪酬表的动态对象集合
     * @return 选出的标准薪酬表版本，找不到时返回 null
     */
    private DynamicObject getStdScmVid(List<DynamicObject> list) {
        if (!CollectionUtils.isEmpty(list)) {
            if (list.size() == 1) {
                return list.get(0);
            } else {
                // With several tables and no management organization there is nothing to compare
                // against, so null is returned.
                if (null == this.getModel().getDataEntity().get("org")) {
                    return null;
                }
                for (DynamicObject stdScmDy : list) {
                    // The first table whose creating organization matches is returned. If none
                    // match, the result is null.
                    if (stdScmDy.getLong("createorg.id") == this.getModel().getDataEntity().getLong("org.id")) {
                        return stdScmDy;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 从标准薪酬表中选择的标准薪酬表，把可用（可用指的是启用且薪酬结构选择的人员的薪酬结构相等）的标准薪酬项目自动带出来
     */
    private void setStandardItem() {
        // 只支持一个人进行调薪
        DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        // 判断是否可以带出标准薪酬项目
        if (!CandidateSetSalApplyHelper.isCanAddItem(personDy)) {
            return;
        }

        long stdscmVId = personDy.getLong("stdscmvid.id");
        long structId = personDy.getLong("salarystructure.id");

        DynamicObject stdScmEntObj = getStdScm(stdscmVId);
        DynamicObjectCollection officeSlyItems = stdScmEntObj.getDynamicObjectCollection("entryentity");
        // 删除row
        this.getModel().deleteEntryData("persetsalrec");
        this.getModel().updateCache();
        this.getModel().getEntryEntity("persetsalrec");
        if (!SWCListUtils.isEmpty(officeSlyItems)) {
            for (DynamicObject officeSlyItem : officeSlyItems) {
                // Only enabled items that belong to the person's salary structure are added.
                if (SWCStringUtils.equals(officeSlyItem.getString("standarditem.enable"), "1")) {
                    if (officeSlyItem.getLong("salstructurent.id") == structId) {
                        int rowIndex = this.getModel().createNewEntryRow("persetsalrec");
                        // 设置上下文变量，带出项目时不显示匹配提示
                        this.getModel().putContextVariable("not_show_match_tip", Boolean.TRUE);
                        this.getModel().setValue("standarditem", officeSlyItem.get("standarditem"), rowIndex);
                    }
                }
            }
            // 设置分录控件定位到第一页
            EntryGrid entryGrid = this.getView().getControl("persetsalrec");
            Integer currentPageIndex = entryGrid.getEntryState().getCurrentPageIndex();
            // The entry was rebuilt, so an earlier page index may point past the new rows. It is
            // reset to the first page.
            if (null != currentPageIndex && currentPageIndex > 1) {
                entryGrid.getEntryState().setCurrentPageIndex(1);
            }
            this.getView().updateView("persetsalrec");
        }
    }

    /**
     * 根据标准薪酬版本ID获取已审核的标准薪酬表
     *
     * @param stdscmId 标准薪酬版本ID
     * @return 返回标准薪酬表
     */
    private DynamicObject getStdScm(long stdscmId) {
        SWCDataServiceHelper service = new SWCDataServiceHelper("hcdm_stdscm");
        // Only an audited table is returned. Otherwise the result is whatever queryOne gives for
        // no match.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("id", "=", stdscmId));
        String selectProperties = "id, entryentity, entryentity.salstructurent, standarditem, entryentity.standarditem.enable," +
                " salarystandard.frequency, salarystandard.currency";
        return service.queryOne(selectProperties, new QFilter[]{qFilter});
    }

    private void setViewBtnFromHyperLink() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 超链接进入，详情按钮则不显示数据操作按钮
        Object datasource = formShowParameter.getCustomParam("datasource");
        if (ObjectUtils.isNotEmpty(datasource) && "adjrecordview".equals(datasource)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"advcontoolbarap"});
        }
    }


    private void showTipForItemMatchResult() {
        IPageCache pageCache = this.getView().getPageCache();
        // "1" means the tip was already shown on this page, so it appears at most once.
        String isTip = pageCache.get("is_tip");
        if (StringUtils.equals(isTip, "1")){
            return;
        }
        Map<Long, Map<Long, SalaryStdMatchResultNew>> matchResultMap = getMatchResultMap();
        // The early returns below leave is_tip unset, so a later call tries again.
        if (matchResultMap == null) {
            return;
        }
        // 单人界面只有第0行
        DynamicObject personDy = this.getModel().getEntryRowEntity("candsetsalperson", 0);
        if (personDy == null) {
            return;
        }
        long candidateId = personDy.getLong("candidate.id");
        Map<Long, SalaryStdMatchResultNew> salaryStdMatchResultMap = matchResultMap.get(candidateId);
        if (salaryStdMatchResultMap == null) {
            return;
        }

        DynamicObjectCollection setSalaryRecords = personDy.getDynamicObjectCollection("persetsalrec");
        for (DynamicObject setSalaryRecord : setSalaryRecords) {
            long standardItemId = setSalaryRecord.getLong("standarditem.id");
            // Rows without a selected item have nothing to look up.
            if (standardItemId == 0L) {
                continue;
            }
            // 只对标准表不可用的情况给出提示
            SalaryStdMatchResultNew salaryStdMatchResult = salaryStdMatchResultMap.get(standardItemId);
            StdTabNotFoundType notFoundType = salaryStdMatchResult.getStdTableNotFoundType();
            // Other not-found types produce no tip here.
            if (notFoundType != StdTabNotFoundType.STD_UNUSEABLE) {
                continue;
            }
            DecAdjApprFormUtils.showTipNotificationByMatchResult(this.getView(), salaryStdMatchResult, setSalaryRecord.getString("standarditem.name"));
        }
        // This is set only after all rows were checked.
        pageCache.put("is_tip", "1");
    }
}
