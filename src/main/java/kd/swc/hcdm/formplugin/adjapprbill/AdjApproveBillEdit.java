/*
 * Drives the edit page of a salary adjustment approval bill: it registers toolbar, tab, click and
 * F7 listeners, and decides which wizard buttons, tabs and panels are visible from the bill's
 * status, its scheme flags and the active tab. Before save or submit it checks required input and
 * pushes edited detail rows into the page data. When a header field such as adjustment reason,
 * country, standard items or calculation type changes, it caches old and new values in the page
 * cache, asks for confirmation, and then either applies the change to the detail rows or writes
 * the cached old value back. Changes to standard items become inserted, trimmed or deleted person
 * records, saved in batches of 500 inside one transaction. The nine-grid and little-K analysis
 * child pages are found through page ids kept in the page cache, and are refreshed or reopened
 * after header changes and operations.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.extpoint.adjfile.AdjAttributionType;
import kd.swc.hcdm.business.SalaryStandardSerializationUtils;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.AdjApprovalGridHelper;
import kd.swc.hcdm.business.adjapprbill.AdjBillEntryImpHelper;
import kd.swc.hcdm.business.adjapprbill.AdjPersonPackageHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;
import kd.swc.hcdm.business.adjapprbill.analysis.BizDataEntryHelper;
import kd.swc.hcdm.business.adjapprbill.analysis.NineGridHelper;
import kd.swc.hcdm.business.adjapprbill.entity.AdjApprPerQueryParam;
import kd.swc.hcdm.business.adjapprbill.entity.FileBeanForAddPerson;
import kd.swc.hcdm.business.adjapprbill.entity.NineGridCompareEntity;
import kd.swc.hcdm.business.adjapprbill.enums.YesOrNoEnum;
import kd.swc.hcdm.business.country.CountryHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCertCommonHelper;
import kd.swc.hcdm.common.enums.AdjNineGridSourceEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements TabSelectListener and BeforeF7SelectListener so that registerListener can add this
 * same instance to the tabs and F7 fields. All page state that must survive between events is kept
 * in the page cache, not in instance fields.
 */
public class AdjApproveBillEdit extends AbstractFormPlugin implements TabSelectListener, BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(AdjApproveBillEdit.class);
    /**
     * Batch size for loading adjustment files and saving person records. For example, 1200 file
     * ids become batches of 500, 500 and 200.
     */
    private static final int BATCH_SIZE = 500;
    private static final String TABPAGE_APPROVAL = "tabpageapproval";
    private static final String TABPAGE_CONFIRM = "tabpageconfirm";
    /**
     * Page cache key that holds the active tab of tabap11. The refresh operation writes it and
     * afterBindData reads it, so the same tab is active again after a reload.
     */
    private static final String TABPAGETYPE = "tabPageType";
    /**
     * confirmCallBack matches these ids on Yes to apply a change and on any other result to undo
     * it. CALLBACKID_NOEXCESSCONTROL is handled only on Yes.
     */
    private static final String CALLBACKID_NOEXCESSCONTROL = "callbackid_noexcesscontrol";    // 超额控制确认弹窗标识
    private static final String CALLBACKID_CHANGEDECADJTYPE = "callbackid_changedecadjtype";    // 修改定调薪类型
    private static final String CALLBACKID_CHANGECOUNTRY = "callbackid_changecountry";    // 修改国家/地区
    private static final String CALLBACKID_CHANGECALTYPE = "callbackid_changecaltype";    // 修改默认调薪方式
    private static final String CALLBACKID_DELETESTDITEM = "callbackid_deletestditem";    // 修改默认定调薪项目
    private static final String CALLBACKID_ADDSTDITEM = "callbackid_addstditem";    // 修改默认定调薪项目
    private static final String CALLBACKID_ADDANDDELETESTDITEM = "callbackid_addanddeletestditem";    // 修改默认定调薪项目
    /**
     * Used only in calDataAfterDecAdjTypeChange to fetch the first field configuration the current
     * org may use for a given attribution type.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory
            .getInstance(AdjApprovalApplicationService.class);

    /**
     * Entity type of the adjustment person records. It is looked up once per plugin instance and
     * handed out through initAdjApprPersonEntityType.
     */
    private DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("hcdm_adjapprperson");

    @Override
    public void registerListener(EventObject object) {
        // notprompt is registered here but click has no case for it, so it falls through to
        // default.
        addClickListeners("viewnow", "thisignored", "notprompt");
        Tab tab = (Tab) this.getControl("tabap11");
        // tabap11 and tabap both report to tabSelected. Only the keys tabpageapproval and
        // tabpageconfirm do anything there.
        tab.addTabSelectListener(this);
        Tab tabap = (Tab) this.getControl("tabap");
        tabap.addTabSelectListener(this);
        Toolbar control = (Toolbar) this.getControl("tbmain1");
        control.addItemClickListener(this);
        BasedataEdit salAdjScmEdit = this.getView().getControl("salaryadjscm");
        // Both F7 fields are filtered in beforeF7Select before their selection lists open.
        salAdjScmEdit.addBeforeF7SelectListener(this);
        BasedataEdit stdItemEdit = this.getView().getControl("stditem");
        stdItemEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        // evt.getSource()获取到的控件是Toolbar， 因此此处获取itemKey:工具栏按钮的标识
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "baritemaplaststep":
                Tab tabAp11 = (Tab) this.getControl("tabap11");
                tabAp11.activeTab(TABPAGE_APPROVAL);
                break;
            case "baritemaplnextstep":
                Tab tab = (Tab) this.getControl("tabap11");
                tab.activeTab(TABPAGE_CONFIRM);
                break;
            case "bar_savedraft":
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                if (OperationStatus.ADDNEW == formShowParameter.getStatus()
                        || OperationStatus.EDIT == formShowParameter.getStatus()) {
                    // The permission is checked for the current user against the bill form and a
                    // fixed permission item. Only if it passes is savedraft invoked, with option
                    // variables that skip the data permission checks. That invocation then runs
                    // through the savedraft case of beforeDoOperation.
                    boolean isHashModifyDataPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),
                            "hcdm_adjapprbill", "4715a0df000000ac");

                    if (isHashModifyDataPerm) {
                        OperateOption operateOption = OperateOption.create();
                        operateOption.setVariableValue("ishasright", "true");
                        operateOption.setVariableValue("skipCheckDataPermission", "true");
                        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
                        getView().invokeOperation("savedraft", operateOption);
                    }
                    else {
                        String content = ResManager
                                .loadKDString("无“员工定调薪申请单”的“修改”权限，请联系管理员。", "AdjApproveBillEdit_19",
                                              "swc-hcdm-formplugin");
                        this.getView().showErrorNotification(content);
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        // 获取当前页签的标识
        String tabKey = tabSelectEvent.getTabKey();

        switch (tabKey) {
            case TABPAGE_APPROVAL:
                // 控制引导按钮
                controlWizardByScm();
                openLittleKAnalyze();
                break;
            case TABPAGE_CONFIRM:
                // 控制引导按钮
                controlWizardByScm();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        DynamicObjectType adjPersonEntityType = this.initAdjApprPersonEntityType();

        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        switch (operateKey) {
            case "donothing_openninegridchart":
                showNineGridChart(ShowType.MainNewTabPage);
                break;
            // 保存草稿
            case "savedraft":
                // The changedEntryRow cache value is handed to the operation as
                // changeEntryRowIndex. afterDoOperation removes this cache key afterwards, so each
                // save only sees the rows changed since the last operation.
                String changedEntryRowIndexes = this.getView().getPageCache().get("changedEntryRow");
                source.getOption().setVariableValue("changeEntryRowIndex", changedEntryRowIndexes);
                // The field configuration id travels as a form custom parameter. It must be copied
                // into the adjfieldcfg field here, because calDataAfterDecAdjTypeChange may have
                // changed only the parameter.
                Long adjFieldCfgId = (Long) this.getView().getFormShowParameter().getCustomParam("adjfieldcfgid");
                this.getModel().setValue("adjfieldcfg", adjFieldCfgId);
                this.getModel().setValue("isdraft", YesOrNoEnum.YES.getCode());
                break;
            case "save":
            case "submit":
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // On an audit view page the required-input and attachment checks are skipped. The
                // changed rows are still saved, and the operation is flagged with
                // approvewfpageflag.
                if (!DecAdjApprFormUtils.isAuditView(formShowParameter)) {
                    // 0-校验附件数
                    boolean verifyCertCount = AdjFileCertCommonHelper.verifyCertCount(this.getView());
                    // A failed attachment count check cancels the operation before any row
                    // validation runs.
                    if (!verifyCertCount) {
                        args.setCancel(true);
                        return;
                    }
                    // 1-保存前要校验调薪明细信息
                    doValidateBeforeSaveData(args, source);
                }
                else {    // 待办流程界面保存定调薪调比明细数据
                    DecAdjApprFormUtils.saveAdjApprChangedEntryRows(this.getView(), this.getModel());
                    source.getOption().setVariableValue("approvewfpageflag", "approvewfpage");
                }
                break;
            case "donothing_submiteffect":
                // 0-校验附件数
                boolean verifyCertCount = AdjFileCertCommonHelper.verifyCertCount(this.getView());
                if (!verifyCertCount) {
                    args.setCancel(true);
                    return;
                }
                // 1-保存前要校验调薪明细信息
                doValidateBeforeSaveData(args, source);
                break;
            case "refresh":
                // Stores the current tab of tabap11 before the page reloads, so afterBindData can
                // activate it again.
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                Tab tabAp11 = (Tab) this.getView().getControl("tabap11");
                String currentTab = tabAp11.getCurrentTab();
                pageCache.put(TABPAGETYPE, currentTab);
                break;
            case "donothing_deleteentryrow":
                // validateAdjApprBillMustInput returns true when something is missing, so true
                // means cancel.
                boolean isValidate = DecAdjApprFormUtils.validateAdjApprBillMustInput(this.getView(), source);
                if (isValidate) {
                    args.setCancel(true);
                    return;
                }
                EntryGrid entryGrid = this.getControl("adjapprdetailentry");
                int[] selectRows = entryGrid.getSelectRows();
                // With no selected rows the operation is cancelled and a tip is shown; nothing is
                // deleted.
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "DecAdjApprovalDetailPlugin_8",
                                                    "swc-hcdm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // 查询已选的调薪明细分录行id_人员聚合id
                String selectRowIds = getSelectRowEntryIds(entryGrid);
                // The ids string is empty only when no selected grid row matched a seq. Rows are
                // deleted here before the operation runs, and afterDoOperation then refreshes the
                // person counts.
                if (StringUtils.isNotEmpty(selectRowIds)) {
                    DecAdjApprFormUtils.deleteEntryRows(this.getView(), this.getModel(), selectRowIds);
                }
                break;
            case "donothing_copyentryrow":
                DecAdjApprFormUtils.copyEntryRows(this.getView(), this.getModel(), adjPersonEntityType);
                break;
            default:
                break;
        }
    }

    /**
     * 更新、保存之前做预校检查，  同时  将变更的明细数据进行保存到对应的页面数据集合里
     */
    private void doValidateBeforeSaveData(BeforeDoOperationEventArgs args, FormOperate source) {
        boolean isValidate = DecAdjApprFormUtils.validateAdjApprBillMustInput(this.getView(), source);
        // 判断是否必填，如果有未输入的必填字段，取消
        if (isValidate) {
            args.setCancel(true);
            return;
        }
        // 保存变更的调薪明细
        DecAdjApprFormUtils.saveAdjApprChangedEntryRows(this.getView(), this.getModel());
        Long adjFieldCfgId = (Long) this.getView().getFormShowParameter().getCustomParam("adjfieldcfgid");
        this.getModel().setValue("adjfieldcfg", adjFieldCfgId);
    }

    /**
     * 页面错误提示信息
     *
     * @param errorMessageList 该列表 至少要有一条记录
     */
    private void showErrorMessage(FormOperate source, List<String> errorMessageList) {
        if (errorMessageList.size() > 1) {
            String billNo = this.getModel().getDataEntity().getString("billno");
            LocaleString operateName = source.getOperateName();
            String title = String.format(Locale.ROOT,
                    ResManager.loadKDString("“%1$s”%2$s失败", "AdjApproveBillEdit_0",
                            "swc-hcdm-formplugin", new Object[0]),
                    billNo, operateName.getLocaleValue());
            FormShowParameter resultParameter = SWCShowFormServiceHelper.getOperationResultParameter(
                    operateName.getLocaleValue(), title, errorMessageList);
            this.getView().showForm(resultParameter);
        }
        else {
            String message = ResManager.loadKDString("未找到符合条件的薪酬标准表。", "AdjApproveBillEdit_20",
                    "swc-hcdm-formplugin");
            if (errorMessageList.get(0).indexOf(message) > 0) {
                this.getView().showErrorNotification(errorMessageList.get(0));
            }
            else {
                this.getView().showTipNotification(errorMessageList.get(0));
            }
        }
    }

    /**
     * 获取页面和数据库汇总的某单据的调薪明细分录所有数据
     *
     * @param adjPersonEntityType 定调薪人员实体类型
     * @return 返回页面和数据库汇总的某单据的调薪明细分录所有数据
     */
    private DynamicObjectCollection getBillEntryAllData(DynamicObjectType adjPersonEntityType) {
        // 1-获取数据库中的调薪人员信息
        DynamicObjectCollection entryEntityDbDyObjs = DecAdjApprGridHelper
                .getAdjPersonDbData(this.getModel(), adjPersonEntityType);
        // 获取调薪明细分录动态对象集合
        DynamicObjectCollection entryEntityDyObjs = this.getModel().getEntryEntity("adjapprdetailentry");
        // 调薪明细分录分录ID集合
        List<Long> adjPersonEntryIdList = entryEntityDyObjs.stream()
                .map(item -> item.getLong("adjperentryid")).collect(Collectors.toList());
        // 2-过滤调薪人员信息
        entryEntityDbDyObjs.removeIf(obj -> adjPersonEntryIdList.contains(obj.getLong("adjperentryid")));
        // 3-添加调薪明细分录集合
        entryEntityDbDyObjs.addAll(entryEntityDyObjs);
        return entryEntityDbDyObjs;
    }

    /**
     * 校验是否超过标准参考区间
     * @param entryEntityDyObjs  调薪明细分录数据
     * @deprecated 已废弃，不再执行校验
     */
    @Deprecated
    private void validateIsOverStandard(BeforeDoOperationEventArgs eventArgs, FormOperate formOperate,
            DynamicObjectCollection entryEntityDyObjs) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        if (!this.getModel().getDataEntity().getString("auditstatus")
                .equals("A")) {
            MutexHelper.release(this.getView());
        }

        switch (operateKey) {
            case "donothing_deleteentryrow":
                DecAdjApprFormUtils.showPersonNumber(this.getView());
                break;
            case "savedraft":
            case "save":
                // The person counts, tips, cache reset and tab title change only when the save
                // succeeded. The label panel is refreshed either way, because a failed save can
                // still have assigned a bill number.
                if (args.getOperationResult().isSuccess()) {
                    // 人数人次信息显示
                    DecAdjApprFormUtils.showPersonNumber(this.getView());
                    // 设置提示
                    setRelationTipsVisible();
                    this.clearEntryAndRemoveCache();
                    UpdateTabNameHelper.updateTabName(this.getView(), "billno");
                }
                // 控制标签面板是否可见
                DecAdjApprFormUtils.changeLabelWhenBillnoChange(this.getView());
                break;
            case "submit":
                if (args.getOperationResult().isSuccess()) {
                    // 人数人次信息显示
                    DecAdjApprFormUtils.showPersonNumber(this.getView());
                    // 设置提示
                    setRelationTipsVisible();
                    // 控制引导按钮
                    controlWizardByScm();
                    this.clearEntryAndRemoveCache();
                    UpdateTabNameHelper.updateTabName(this.getView(), "billno");
                }
                // 控制标签面板是否可见
                DecAdjApprFormUtils.changeLabelWhenBillnoChange(this.getView());
                break;
            case "unsubmit":
                // After unsubmit the approval record panel is reloaded first, then the wizard
                // buttons are recomputed for the new status before the whole view is refreshed.
                this.getView().updateView("approvalrecordap");
                // 控制引导按钮
                controlWizardByScm();
                this.getView().updateView();
                break;
            case "refresh":
                // 取出定调薪方案
                DynamicObject adjAppScm = (DynamicObject) this.getModel().getValue("salaryadjscm");
                // 根据按钮控制定调薪九宫格是否可见
                updateNineGridChart(adjAppScm);
                // 先清除缓存的页面id，再重新打开页面
                this.getPageCache().remove("ninegridpageid");
                this.showNineGridChart(ShowType.InContainer);
                // 清除缓存的小K页面id，再重新打开页面
                this.getPageCache().remove("littlekPages");
                // 打开小k分析
                openLittleKAnalyze();
                break;
            case "donothing_openninegridchart":
                return;
            case "donothing_copyentryrow":
                this.getView().updateView("adjapprdetailentry");
                break;
            case "donothing_submiteffect":
                // Only a successful submit-and-effect re-applies the wizard rules and clears the
                // operation caches.
                if (args.getOperationResult().isSuccess()) {
                    // 控制引导按钮
                    controlWizardByScm();
                    this.clearEntryAndRemoveCache();
                }
                break;
            default:
                break;
        }

        this.getView().updateView("adjapprdetailentry");

        // 最后将调薪明细分录缓存清除
        this.getView().getPageCache().remove("changedEntryRow");
    }

    /**
     * 清除明细和缓存数据
     */
    private void clearEntryAndRemoveCache() {
        this.getView().getPageCache().remove("operateKey");
        this.getView().getPageCache().remove("littlekPages");
        this.getView().getPageCache().remove("changedPropertyMap");
    }

    /**
     * 审核查看且单据未审核时，以编辑状态打开单据
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        BillShowParameter formShowParam = (BillShowParameter) args.getSource();
        Object pkId = formShowParam.getPkId();
        if (pkId != null) {
            DynamicObject billObj = BusinessDataServiceHelper.loadSingle(pkId, formShowParam.getFormId(), "id,auditstatus");
            String auditStatus = billObj.getString("auditstatus");

            if (DecAdjApprFormUtils.isAuditView(formShowParam) && !Objects.equals(auditStatus, "C")) {
                formShowParam.setStatus(OperationStatus.EDIT);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject object) {
        this.getView().setVisible(Boolean.FALSE, "progressbarap");
        // 人数人次信息显示
        DecAdjApprFormUtils.showPersonNumber(this.getView());

        this.getView().setVisible(Boolean.FALSE, "flextips");
        String flag = this.getPageCache().get("isfirstopen");
        if (null == flag) {
            Container flexPanel = this.getView().getControl("flexdecision");
            flexPanel.setCollapse(true);
            this.getPageCache().put("isfirstopen", "1");
        }
        // 打开定调薪九宫格（为可视化控制按钮、字段是否为定调薪信息关联）
        this.showNineGridChart(ShowType.InContainer);
        // 控制引导按钮
        controlWizardByScm();

        // The mutex is released only outside the audit view and when auditstatus is not "A". An
        // audit view never releases it here.
        if (!DecAdjApprFormUtils.isAuditView(this.getView().getFormShowParameter())
            && !this.getModel().getDataEntity().getString("auditstatus")
                    .equals("A")) {
            MutexHelper.release(this.getView());
        }

    }

    /**
     * Computes which of the nine controls in ctrls are visible, shows those, and hides the rest.
     * Example: status "A" on the approval tab, scheme with enableconfirm true and isapprwf false,
     * not an audit view. Visible are flexpanelap14, baritemaplnextstep, bar_save1, bar_savedraft
     * and baritemap. Hidden are bar_submit1, baritemaplaststep, tabpageap and littlektab (little-K
     * off), so the right panel is hidden too.
     */
    private void controlWizardByScm() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String bilStatus = dataEntity.getString("auditstatus");
        String approveStatus = dataEntity.getString("billstatus");
        boolean enableConfirm = dataEntity.getBoolean("salaryadjscm.enableconfirm");
        // With no scheme on the bill, approval is treated as going through the workflow, so the
        // submit rule can still apply.
        boolean isApprWf = Objects.isNull(dataEntity.get("salaryadjscm"))
                || dataEntity.getBoolean("salaryadjscm.isapprwf");
        boolean enableLittleK = this.getModel().getDataEntity().getBoolean("salaryadjscm.islittlek");
        boolean auditViewer = DecAdjApprFormUtils.isAuditView(getView().getFormShowParameter());
        // 获取当前页签的标识
        Tab tabAp11 = (Tab) this.getView().getControl("tabap11");
        String currentTab = tabAp11.getCurrentTab();
        // 获取调薪类型属性
        String attributionType = DecAdjApprGridHelper.getAttributionType(this.getModel());
        // 定薪审批，走工作流
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
            isApprWf = true;
        }
        // 总的控制的控件
        List<String> ctrls = Lists.newArrayList("flexpanelap14", "bar_save1", "bar_submit1", "baritemap",
                "baritemaplaststep", "baritemaplnextstep", "tabpageap", "littlektab", "bar_savedraft");
        // 控制需要显示的控件
        Set<String> visibleCtl = Sets.newHashSetWithExpectedSize(8);
        // 1-启用确认页签控制的控件（非审核查看）
        if (enableConfirm && !auditViewer) {
            visibleCtl.add("flexpanelap14");
        }
        // 2-处于“确认”页签控制的控件
        if (StringUtils.equals(currentTab, TABPAGE_CONFIRM)) {
            visibleCtl.add("baritemaplaststep");
        }
        // 3-“启用确认页签”且处于“审批”页签控制的控件
        if (enableConfirm && StringUtils.equals(currentTab, TABPAGE_APPROVAL)) {
            visibleCtl.add("baritemaplnextstep");
        }

        // 4-“申请”状态“审批”页签控制的控件，控制“保存”
        if (StringUtils.equals("A", bilStatus) && StringUtils.equals(currentTab,
                "tabpageapproval")) {
            visibleCtl.add("bar_save1");
            visibleCtl.add("bar_savedraft");
        }

        // 5-“申请”“审核中”关联审批流页签控制的控件，控制“提交”
        if ((StringUtils.equals("A", bilStatus) || StringUtils.equals(
                "B", bilStatus)) && !StringUtils.equals(
                        "E", approveStatus) && isApprWf
                && StringUtils.equals(currentTab, "tabpageapproval")) {
            // Submit needs status A or B, approval status other than E, workflow approval, and the
            // approval tab. Status B with approval status E therefore shows no submit.
            visibleCtl.add("bar_submit1");
        }

        // 6-“申请”状态未关联审批流页签控制的控件，控制“批准”
        if (StringUtils.equals("A", bilStatus) && !isApprWf && StringUtils
                .equals(currentTab, "tabpageapproval")) {
            visibleCtl.add("baritemap");
        }

        // 7-有关联审批流页签控制的控件
        if ((!StringUtils.equals("A", bilStatus) || StringUtils.equals("E", approveStatus)
                || StringUtils.equals("G", approveStatus)) && isApprWf
                && StringUtils.equals(currentTab, "tabpageapproval") && !auditViewer) {
            // The approval record tab shows once the bill has left status "A", or while its
            // approval status is E or G. It also needs workflow approval, the approval tab, and a
            // page that is not an audit view.
            visibleCtl.add("tabpageap");
        }

        // 启用小k且处于“审批”页签，则显示小k页签
        if (enableLittleK && StringUtils.equals(currentTab, "tabpageapproval")) {
            visibleCtl.add("littlektab");
        }

        // Added after all the tab-dependent rules, so in the fixed-salary case approve and submit
        // are visible even on the confirm tab and in any status.
        if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
            // 定薪场景显示“批准”和“提交”
            visibleCtl.add("baritemap");
            visibleCtl.add("bar_submit1");
        }

        // 8-根据总控制流程按钮，和需要显示的按钮，取反显示为 不需要显示按钮集合
        Collection unVisibleBtn = CollectionUtils.removeAll(ctrls, visibleCtl);

        this.getView().setVisible(Boolean.TRUE, visibleCtl.toArray(new String[0]));
        this.getView().setVisible(Boolean.FALSE, (String[]) unVisibleBtn.toArray(new String[0]));

        // 9-控制右侧面板是否隐藏
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // Inside the workflow approval page the right panel is always hidden. Elsewhere it is
        // hidden only when neither the little-K tab nor the approval record tab is visible.
        if ("wf_approvalpage_bac".equals(parentFormId)) {
            SplitContainer splitContainer = this.getView().getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.right, true);
        }
        else {
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            splitContainer.hidePanel(
                    SplitDirection.right,
                    !visibleCtl.contains("littlektab") && !visibleCtl.contains("tabpageap"));
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        // 设置单据头信息
        this.setHeadInfo();
        // 获取缓存信息
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // An empty cache value (no earlier refresh) falls back to the approval tab. The cached tab
        // is not removed here, so it keeps applying to later binds.
        String currentTab = (String) pageCache.get(TABPAGETYPE, String.class);
        if (SWCStringUtils.isEmpty(currentTab)) {
            Tab tabAp11 = (Tab) this.getControl("tabap11");
            tabAp11.activeTab(TABPAGE_APPROVAL);
        }
        else {
            Tab tabAp11 = (Tab) this.getControl("tabap11");
            tabAp11.activeTab(currentTab);
        }

        // 审批状态为E时，禁用定调薪方案及相关按钮
        String approveStatus = (String) this.getModel().getDataEntity().get("billstatus");
        // Approval status E locks the scheme field and five toolbar items, matching
        // controlWizardByScm, which also hides submit in that status.
        if (StringUtils.equals("E", approveStatus)) {
            this.getView().setEnable(Boolean.FALSE, "salaryadjscm", "advconbaritemap7",
                    "advconbaritemap8", "advconbaritemap9",
                    "advconbaritemap10", "advconbaritemap11");
        }

        // 设置调薪方式名称必填规则
        DecAdjApprFormUtils.setCalTypeMustInput(this.getView());

    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        Object newValue = args.getChangeSet()[0].getNewValue();
        Object oldValue = args.getChangeSet()[0].getOldValue();
        switch (name) {
            case "salaryadjrsn":
                // 修改定调薪类型
                handleSalaryAdjRsnBeforePropertyChange((DynamicObject) newValue, (DynamicObject) oldValue);
                break;
            case "country":
                // 修改国家/地区
                handleCountryBeforePropertyChange(newValue, oldValue);
                break;
            case "stditem":
                // 修改默认定调薪项目
                handleStdItemBeforePropertyChange(newValue, oldValue);
                break;
            case "caltype":
                // 修改默认调薪方式
                handleCalTypeBeforePropertyChange(newValue, oldValue);
                break;
            default:
                break;
        }
    }

    /**
     * 修改默认调薪方式
     */
    private void handleCalTypeBeforePropertyChange(Object newValue, Object oldValue) {
        String calTypeConfirmFlag = this.getPageCache().get("caltypeconfirmflag");
        if (calTypeConfirmFlag != null) {
            this.getPageCache().remove("caltypeconfirmflag");
            return;
        }
        DynamicObjectCollection entryEntityList = this.getModel().getEntryEntity("adjapprdetailentry");
        // 缓存原数据
        if (oldValue != null) {
            this.getView().getPageCache().put("pagecache_caltypeolddata", String.valueOf(oldValue));
        }
        // 缓存新数据
        if (newValue != null) {
            this.getView().getPageCache().put("pagecache_caltypenewdata", String.valueOf(newValue));
        }
        // 提示语
        String title = ResManager.loadKDString("修改默认调薪方式，调薪明细中部分字段可能被清空，是否继续？", "AdjApproveBillEdit_21",
                        "swc-hcdm-formplugin");

        this.getView().showConfirm(title, MessageBoxOptions.OKCancel, null,
                new ConfirmCallBackListener(CALLBACKID_CHANGECALTYPE));
    }

    /**
     * 修改国家/地区
     */
    private void handleCountryBeforePropertyChange(Object newValue, Object oldValue) {
        String countryConfirmFlag = this.getPageCache().get("countryconfirmflag");
        if (countryConfirmFlag != null) {
            this.getPageCache().remove("countryconfirmflag");
            return;
        }
        DynamicObjectCollection entryEntityList = this.getModel().getEntryEntity("adjapprdetailentry");
        // 获取新值
        Long newCountryValueObj = null;
        // The new value can arrive as a loaded object or as a bare id, depending on how the field
        // was set, so both forms are reduced to a Long id.
        if (newValue instanceof DynamicObject) {
            newCountryValueObj = ((DynamicObject) newValue).getLong("id");
        }
        else if (newValue instanceof Long) {
            newCountryValueObj = (Long) newValue;
        }
        DynamicObject oldCountryValueObj = (DynamicObject) oldValue;
        // 缓存原数据
        if (oldCountryValueObj != null) {
            this.getView().getPageCache().put("pagecache_countryolddata", DynamicObjectSerializeUtil
                    .serialize(new Object[] {oldCountryValueObj}, oldCountryValueObj.getDynamicObjectType()));
        }
        // 缓存新数据
        if (newCountryValueObj != null) {
            this.getView().getPageCache().put("pagecache_countrynewdata", String.valueOf(newCountryValueObj));
        }
        else {
            this.getView().getPageCache().remove("pagecache_countrynewdata");
        }

        List<String> tipsMessageList = new ArrayList<>(10);
        // 获取调薪类型属性
        String attributionType = DecAdjApprGridHelper.getAttributionType(this.getModel());
        // 提示语
        String title = ResManager.loadKDString("修改或删除国家/地区，相关数据将被清空。", "AdjApproveBillEdit_8",
                "swc-hcdm-formplugin");
        // 提示语1
        if (entryEntityList.size() > 0) {
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                tipsMessageList.add(
                        ResManager.loadKDString("定薪明细信息：列表中所有定薪人员定薪数据。", "AdjApproveBillEdit_9",
                                "swc-hcdm-formplugin"));
            }
            else {
                tipsMessageList.add(
                        ResManager.loadKDString("调薪明细信息：列表中所有调薪人员调薪数据。", "AdjApproveBillEdit_10",
                                "swc-hcdm-formplugin"));
            }
        }

        // 提示语2
        Object salaryAdjScm = this.getModel().getValue("salaryadjscm");
        if (salaryAdjScm != null) {
            DynamicObject salaryAdjScmObj = (DynamicObject) salaryAdjScm;
            String tips = String.format(Locale.ROOT,
                    ResManager.loadKDString("定调薪方案：%1$s", "AdjApproveBillEdit_11",
                            "swc-hcdm-formplugin"),
                    salaryAdjScmObj.getString("name"));
            tipsMessageList.add(tips);
        }

        // With neither detail rows nor a scheme there is nothing to warn about, so scheme and
        // standard items are cleared at once and no callback follows.
        if (tipsMessageList.size() > 0) {
            this.getView().showConfirm(title, StringUtils.join(tipsMessageList.toArray(), "\r\n"),
                    MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CALLBACKID_CHANGECOUNTRY));
        }
        else {
            // 如果没有需要提示的，则直接清空
            this.getModel().setValue("salaryadjscm", null);
            this.getModel().setValue("stditem", null);
        }
    }

    /**
     * 定调薪类型前端校验
     *
     * @param newValueObj 新值
     * @param oldValueObj 旧值
     */
    private void handleSalaryAdjRsnBeforePropertyChange(DynamicObject newValueObj, DynamicObject oldValueObj) {
        String confirmFlag = this.getPageCache().get("confirmFlag");
        if (confirmFlag != null) {
            this.getPageCache().remove("confirmFlag");
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("adjapprdetailentry");
        // 提示语1
        if (entryEntity.size() > 0) {
            // 提示语
            String title = ResManager.loadKDString("修改定调薪类型，以下数据存在关联关系，将被清空。", "AdjApproveBillEdit_7",
                    "swc-hcdm-formplugin");

            List<String> tipsMessageList = new ArrayList<>(10);
            if (oldValueObj != null) {
                this.getView().getPageCache().put("pagecache_salaryadjrsnolddata", DynamicObjectSerializeUtil
                        .serialize(new Object[] {oldValueObj}, oldValueObj.getDynamicObjectType()));
            }
            if (newValueObj != null) {
                String newAttrButType = newValueObj.getString("attributiontype");
                // 原值不为空
                if (oldValueObj != null) {
                    if (newValueObj.getLong("id") == oldValueObj.getLong("id")) {
                        // 新值等于原值，则不处理
                        return;
                    }
                    else if (newValueObj.getString("attributiontype").equals(oldValueObj.getString("attributiontype"))) {
                        // 如果原值的归属类型=新值的归属类型，则不提示
                        return;
                    }
                }
                else if (oldValueObj == null && AdjAttributionType.DECATTRTYPE.getCode().equals(newAttrButType)) {
                    // 旧值为空&&定薪场景，不需要提示
                    return;
                }
                // The tip names the data of the type being left. A switch to the fixed-salary type
                // warns that adjustment rows will be cleared, and a switch away from it warns
                // about fixed-salary rows.
                if (AdjAttributionType.DECATTRTYPE.getCode().equals(newAttrButType)) {
                    tipsMessageList.add(
                            ResManager.loadKDString("调薪明细信息：列表中所有调薪人员调薪数据。", "AdjApproveBillEdit_5",
                                    "swc-hcdm-formplugin"));
                }
                else {
                    tipsMessageList.add(
                            ResManager.loadKDString("定薪明细信息：列表中所有定薪人员定薪数据。", "AdjApproveBillEdit_6",
                                    "swc-hcdm-formplugin"));
                }
                if (newValueObj != null) {
                    // 暂存值
                    this.getView().getPageCache().put("pagecache_salaryadjrsnnewdata", DynamicObjectSerializeUtil
                            .serialize(new Object[] {newValueObj}, newValueObj.getDynamicObjectType()));
                }

            }
            else {
                // Removing the new-value key makes doSalaryRsnAfterConfirm pass null, which takes
                // the reset branch of calDataAfterDecAdjTypeChange.
                this.getView().getPageCache().remove("pagecache_salaryadjrsnnewdata");
                if (oldValueObj != null) {
                    // 新值为空&&原值不为空，按原值的归属类型提示
                    String attributionType = oldValueObj.getString("attributiontype");
                    if (AdjAttributionType.DECATTRTYPE.getCode().equals(attributionType)) {
                        tipsMessageList.add(
                                ResManager.loadKDString("定薪明细信息：列表中所有定薪人员定薪数据。", "AdjApproveBillEdit_6",
                                        "swc-hcdm-formplugin"));
                    }
                    else {
                        tipsMessageList.add(
                                ResManager.loadKDString("调薪明细信息：列表中所有调薪人员调薪数据。", "AdjApproveBillEdit_5",
                                        "swc-hcdm-formplugin"));
                    }
                }
            }
            // When both old and new values are null the tips list is empty, but the dialog is
            // still shown with only its title.
            this.getView().showConfirm(title, StringUtils.join(tipsMessageList.toArray(), "\r\n"),
                    MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(CALLBACKID_CHANGEDECADJTYPE));
        }
    }

    /**
     * 修改定调薪项目提示
     *
     * @param newValue 新值
     * @param oldValue 旧值
     */
    private void handleStdItemBeforePropertyChange(Object newValue, Object oldValue) {
        String stdItemConfirmFlag = this.getPageCache().get("stditemconfirmflag");
        if (stdItemConfirmFlag != null) {
            this.getPageCache().remove("stditemconfirmflag");
            return;
        }
        int rowCount = this.getModel().getEntryRowCount("adjapprdetailentry");
        if (rowCount == 0) {
            // 无数据不提示
            return;
        }
        Object[] newStdItemValueObj = null;
        // The new selection arrives either as an id array or as a map whose keys are the ids; each
        // element is later cast to Long.
        if (newValue instanceof Object[]) {
            newStdItemValueObj = (Object[]) newValue;
        }
        else if (newValue instanceof Map) {
            newStdItemValueObj = ((LinkedHashMap) newValue).keySet().toArray();
        }
        DynamicObjectCollection oldStdItemValueObj = (DynamicObjectCollection) oldValue;

        List<Long> stdItemOldIdList = new ArrayList<>(10);
        if (oldStdItemValueObj != null) {
            // Old ids come from the fbasedataid reference of each multi-basedata row. They are
            // cached as JSON so the Cancel path can put the old selection back.
            MulBasedataDynamicObjectCollection stdItemOldValue = (MulBasedataDynamicObjectCollection) oldValue;
            stdItemOldIdList = stdItemOldValue.stream().map(item -> item.getLong("fbasedataid.id"))
                    .collect(Collectors.toList());
            this.getView().getPageCache().put("pagecache_stditemolddata", JSON.toJSONString(stdItemOldIdList));
        }

        if (newStdItemValueObj != null) {
            this.getView().getPageCache().put("pagecache_stditemnewdata", JSON.toJSONString(newStdItemValueObj));
        }

        // 新值
        List<Long> stdItemNewIdList = new ArrayList<>(10);
        if (newStdItemValueObj != null) {
            // 获取更改后的标准项目
            for (Object stdItemId : newStdItemValueObj) {
                stdItemNewIdList.add((Long) stdItemId);
            }
        }

        // 旧有新无为删除的定调薪项目，新有旧无为新增的定调薪项目
        List<Long> deleteStdItemList = stdItemOldIdList.stream().filter(element -> !stdItemNewIdList.contains(element)).collect(
                Collectors.toList());
        // A final copy of the old-id list is needed because stdItemOldIdList is reassigned above
        // and cannot be used inside the lambda.
        List<Long> finalStdItemOldIdList = stdItemOldIdList;
        List<Long> addStdItemList = stdItemNewIdList.stream().filter(element -> !finalStdItemOldIdList.contains(element))
                .collect(Collectors.toList());

        // 同时存在新增和删除的定调薪项目
        if (CollectionUtils.isNotEmpty(addStdItemList) && CollectionUtils.isNotEmpty(deleteStdItemList)) {
            // 同时展示新增定调薪项目和删除定调薪项目提示语
            showAddAndDeleteStdItemConfirmPage(addStdItemList, deleteStdItemList);
        }
        else {
            // 展示新增定调薪项目提示语
            if (CollectionUtils.isNotEmpty(addStdItemList)) {
                showAddStdItemConfirmPage(addStdItemList);
            }
            else if (CollectionUtils.isNotEmpty(deleteStdItemList)) {
                // 展示删除定调薪项目提示语
                showDeleteStdItemConfirmPage(deleteStdItemList);
            }
        }
    }

    /**
     * 组合展示新增定调薪项目以及删除定调薪项目提示语
     *
     * @param addStdItemList    新增定调薪项目
     * @param deleteStdItemList 删除定调薪项目
     */
    private void showAddAndDeleteStdItemConfirmPage(List<Long> addStdItemList, List<Long> deleteStdItemList) {
        // 1-需要查询出定调薪人员以及其分录的定调薪项目
        DynamicObject[] adjPersonDyObjs = this.getAdjPersonDyObjs();
        // 2-查询出定薪调幅设置方案以明细分录的定调薪项目数据
        DynamicObject[] stdScmObjs = getStdScmObjs(adjPersonDyObjs);
        // 3-定薪调幅设置方案与定调薪项目的对应关系
        Map<Long, List<Long>> stdScmIdToItemMap = getStdScmIdToItemMap(stdScmObjs);
        // 4-调薪档案ID和已有定调薪项目的对应关系
        Map<Long, List<Long>> personToItemMap = getPersonToItemMap(adjPersonDyObjs);
        // 5-调薪档案ID和新增定调薪项目ID的对应关系
        Map<Long, List<Long>> addStdItemMap = getAddStdItemMap(addStdItemList, adjPersonDyObjs, stdScmIdToItemMap,
                personToItemMap);
        // 6-调薪档案ID和删除定调薪项目ID的对应关系
        Map<Long, List<Long>> deleteStdItemMap = getDeleteStdItemMap(deleteStdItemList, adjPersonDyObjs);
        // 7-定调薪项目数据 key:定调薪项目ID,value:定调薪项目数据
        Map<Object, DynamicObject> stdItemObjMap = getStdItemObjMap(addStdItemMap);
        // 8-组装新增定调薪项目提示语
        List<String> addStdItemTipsMessageList = getAddStdItemTipsMessageList(adjPersonDyObjs, addStdItemMap, stdItemObjMap);
        // 9-组装删除定调薪项目提示语
        List<String> deleteStdItemTipsMessageList = getDeleteStdItemTipsMessageList(deleteStdItemList, adjPersonDyObjs);
        // 10-将新增和删除定调薪项目提示语合并
        addStdItemTipsMessageList.addAll(deleteStdItemTipsMessageList);
        // 默认排序
        Collections.sort(addStdItemTipsMessageList);
        // 11-存在提示语时
        if (addStdItemTipsMessageList.size() > 0) {
            // 定调薪项目组合关系转换成json传递下去
            Map<String, Object> addAndDeleteStdItemMap = new HashMap<>(2);
            addAndDeleteStdItemMap.put("addStdItem", addStdItemMap);
            addAndDeleteStdItemMap.put("deleteStdItem", deleteStdItemMap);
            String addAndDeleteStdItemMapJson = JSON.toJSONString(addAndDeleteStdItemMap);
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CALLBACKID_ADDANDDELETESTDITEM);
            showConfirmPage(addAndDeleteStdItemMapJson, addStdItemTipsMessageList, confirmCallBackListener);
        }
    }

    /**
     * 获取删除关系
     *
     * @param deleteStdItemList 删除定调薪项目
     * @param adjPersonDyObjs   定调薪人员集合对象
     * @return 被删除定调薪项目的对应关系
     */
    private Map<Long, List<Long>> getDeleteStdItemMap(List<Long> deleteStdItemList, DynamicObject[] adjPersonDyObjs) {
        Map<Long, List<Long>> deleteStdItemMap = new HashMap<>(deleteStdItemList.size());
        for (DynamicObject adjPersonDyObj : adjPersonDyObjs) {
            // 定调薪人员关联的调薪档案
            long adjFileId = adjPersonDyObj.getLong("adjfile.id");
            DynamicObjectCollection adjPersonDyEntryList = adjPersonDyObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject adjPersonDyEntryObj : adjPersonDyEntryList) {
                long stdItemId = adjPersonDyEntryObj.getLong("standarditem.id");
                if (deleteStdItemList.contains(adjPersonDyEntryObj.getLong("standarditem.id"))) {
                    List<Long> stdItemIdList = deleteStdItemMap.computeIfAbsent(adjFileId, key -> Lists.newArrayList());
                    stdItemIdList.add(stdItemId);
                }
            }
        }
        return deleteStdItemMap;
    }

    /**
     * 展示定调薪项目新增提示语
     *
     * @param addStdItemList 新增定调薪项目id
     */
    private void showAddStdItemConfirmPage(List<Long> addStdItemList) {
        // 1-需要查询出定调薪人员以及其分录的定调薪项目
        DynamicObject[] adjPersonDyObjs = this.getAdjPersonDyObjs();
        // 2-查询出定薪调幅设置方案以明细分录的定调薪项目数据
        DynamicObject[] stdScmObjs = getStdScmObjs(adjPersonDyObjs);
        // 3-定薪调幅设置方案与定调薪项目的对应关系
        Map<Long, List<Long>> stdScmIdToItemMap = getStdScmIdToItemMap(stdScmObjs);
        // 4-调薪档案ID和已有定调薪项目的对应关系
        Map<Long, List<Long>> personToItemMap = getPersonToItemMap(adjPersonDyObjs);
        // 5-调薪档案ID和新增定调薪项目ID的对应关系
        Map<Long, List<Long>> addStdItemMap = getAddStdItemMap(addStdItemList, adjPersonDyObjs, stdScmIdToItemMap,
                personToItemMap);
        // key:定调薪项目ID,value:定调薪项目数据
        Map<Object, DynamicObject> stdItemObjMap = getStdItemObjMap(addStdItemMap);
        // 定调薪项目新增提示语
        List<String> tipsMessageList = getAddStdItemTipsMessageList(adjPersonDyObjs, addStdItemMap, stdItemObjMap);
        // 展示提示语
        if (tipsMessageList.size() > 0) {
            // 定调薪项目组合关系转换成json传递下去
            String addStdItemMapJson = JSON.toJSONString(addStdItemMap);
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CALLBACKID_ADDSTDITEM);
            showConfirmPage(addStdItemMapJson, tipsMessageList, confirmCallBackListener);
        }
    }

    /**
     * 获取定调薪项目新增提示语信息
     *
     * @param adjPersonDyObjs  定调薪人员集合对象
     * @param addStdItemMap    新增定调薪项目id
     * @param stdItemObjMap    定调薪项目数据 key:定调薪项目ID,value:定调薪项目数据
     * @return 定调薪项目新增提示语
     */
    private List<String> getAddStdItemTipsMessageList(DynamicObject[] adjPersonDyObjs,
                                                      Map<Long, List<Long>> addStdItemMap,
                                                      Map<Object, DynamicObject> stdItemObjMap) {
        // Emits one line per person per added item, in person order. getAddStdItemMap creates a
        // key, possibly with an empty list, for every person's file id, so the lookup below finds
        // a list when called with the same person array.
        List<String> tipsMessageList = new ArrayList<>(10);
        // 提示语信息需要循环展示调薪档案给出提示
        for (DynamicObject adjPersonDyObj : adjPersonDyObjs) {
            long adjFileId = adjPersonDyObj.getLong("adjfile.id");
            String adjFileNumber = adjPersonDyObj.getString("adjfile.number");
            String personName = adjPersonDyObj.getString("name");
            String employeeNumber = adjPersonDyObj.getString("number");
            List<Long> addItemList = addStdItemMap.get(adjFileId);
            for (Long addItemId : addItemList) {
                DynamicObject stdItemDyObj = stdItemObjMap.get(addItemId);
                String standardItemName = stdItemDyObj.getString("name");
                String message = String.format(Locale.ROOT, ResManager.loadKDString(
                        "档案编号（%1$s）：%2$s（%3$s）的“%4$s”将自动带出。", "AdjApproveBillEdit_15",
                        "swc-hcdm-formplugin", new Object[0]), adjFileNumber,
                        personName, employeeNumber, standardItemName);
                tipsMessageList.add(message);
            }
        }
        return tipsMessageList;
    }

    /**
     * 获取定薪调幅设置方案数据
     *
     * @param adjPersonDyObjs 定调薪人员集合
     * @return 定薪调幅设置方案数据
     */
    private DynamicObject[] getStdScmObjs(DynamicObject[] adjPersonDyObjs) {
        Set<Long> stdScmIdSet = Arrays.stream(adjPersonDyObjs)
                .map(dyObj -> dyObj.getLong("stdscm.id"))
                .collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_stdscm");
        return helper.query("id, entryentity, entryentity.standarditem", new QFilter[]{
                new QFilter("id", "in", stdScmIdSet)
        });
    }

    /**
     * 统一提示页面
     *
     * @param stdItemJson                定调薪项目关系转成json传递下去
     * @param tipsMessageList            提示语
     * @param confirmCallBackListener    回调id
     */
    private void showConfirmPage(String stdItemJson,
                                 List<String> tipsMessageList,
                                 ConfirmCallBackListener confirmCallBackListener) {
        // 提示语去重
        tipsMessageList = tipsMessageList.stream().distinct().collect(Collectors.toList());
        // 展示在提示语弹窗上最多只能有1000条
        if (tipsMessageList.size() > 1000) {
            tipsMessageList = tipsMessageList.stream().limit(1000).collect(Collectors.toList());
        }

        String title = ResManager.loadKDString("修改默认定调薪项目，以下关联的数据将发生变化。", "AdjApproveBillEdit_14",
                "swc-hcdm-formplugin");
        // 定调薪项目关系转成json存在页面缓存中
        this.getView().getPageCache().put("stdItemJson", stdItemJson);
        this.getView().showConfirm(title, StringUtils.join(tipsMessageList.toArray(), "\r\n"),
                MessageBoxOptions.OKCancel, null, confirmCallBackListener);
    }

    /**
     * 获取定调薪项目数据
     *
     * @param addStdItemMap 调薪档案ID和新增定调薪项目ID的对应关系
     * @return 定调薪项目数据  key:定调薪项目ID,value:定调薪项目数据
     */
    private Map<Object, DynamicObject> getStdItemObjMap(Map<Long, List<Long>> addStdItemMap) {
        List<Long> addItemIdList = new ArrayList<>();
        addStdItemMap.values().forEach(item -> addItemIdList.addAll(item));
        BasedataProp stdItemProp = (BasedataProp) this.getModel().getProperty("dy_standarditem");
        Map<Object, DynamicObject> stdItemObjMap = this.getModel().loadReferenceDataBatch(
                (DynamicObjectType) stdItemProp.getComplexType(), addItemIdList.toArray());
        return stdItemObjMap;
    }

    /**
     * 获取新增定调薪项目的ID
     *
     * @param stdItemNewIdList 修改定调薪项目id集合
     * @param adjPersonDyObjs  定调薪人员集合对象
     * @param stdScmIdToItemMap 定薪调幅设置方案与定调薪项目的对应关系
     * @param personToItemMap   调薪档案与已有定调薪项目的对应关系
     * @return 调薪档案与新增定调薪项目的对应关系
     */
    private Map<Long, List<Long>> getAddStdItemMap(List<Long> stdItemNewIdList,
                                                   DynamicObject[] adjPersonDyObjs,
                                                   Map<Long, List<Long>> stdScmIdToItemMap,
                                                   Map<Long, List<Long>> personToItemMap) {
        Map<Long, List<Long>> addStdItemMap = new HashMap<>(16);
        for (DynamicObject adjPersonDyObj : adjPersonDyObjs) {
            // 定调薪人员关联的定薪调幅方案，复制一份避免影响同方案的其他人员
            long stdScmId = adjPersonDyObj.getLong("stdscm.id");
            List<Long> stdScmIdToItemList = stdScmIdToItemMap.containsKey(stdScmId)
                    ? new ArrayList<>(stdScmIdToItemMap.get(stdScmId)) : null;
            // 定调薪人员关联的调薪档案
            long adjFileId = adjPersonDyObj.getLong("adjfile.id");
            List<Long> personToItemList = personToItemMap.get(adjFileId);

            // 原基础上减去已有的定调薪项目集合
            if (personToItemList != null && stdScmIdToItemList != null) {
                stdScmIdToItemList.removeAll(personToItemList);
            }
            // 新增项目集合
            List<Long> addItemList = addStdItemMap.computeIfAbsent(adjFileId, key -> Lists.newArrayList());
            if (stdScmIdToItemList != null) {
                stdScmIdToItemList.retainAll(stdItemNewIdList);
                addItemList.addAll(stdScmIdToItemList);
            }
        }

        return addStdItemMap;
    }

    /**
     * 获取调薪档案与定调薪项目的对应关系
     *
     * @param adjPersonDyObjs 定调薪人员集合对象
     * @return 调薪档案与定调薪项目的对应关系
     */
    private Map<Long, List<Long>> getPersonToItemMap(DynamicObject[] adjPersonDyObjs) {
        Map<Long, List<Long>> personToItemMap = new HashMap<>(adjPersonDyObjs.length);
        for (DynamicObject adjPersonDyObj : adjPersonDyObjs) {
            long adjFileId = adjPersonDyObj.getLong("adjfile.id");
            DynamicObjectCollection adjPersonEntryObjs = adjPersonDyObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject adjPersonEntryObj : adjPersonEntryObjs) {
                long stdItemId = adjPersonEntryObj.getLong("standarditem.id");
                List<Long> itemList = personToItemMap.computeIfAbsent(adjFileId, key -> Lists.newArrayList());
                itemList.add(stdItemId);
            }
        }
        return personToItemMap;
    }

    /**
     * 获取定薪调幅设置方案ID和定调薪项目的对应关系
     *
     * @param stdScmObjs 定薪调幅设置方案集合
     * @return 定薪调幅设置方案ID和定调薪项目的对应关系
     */
    private Map<Long, List<Long>> getStdScmIdToItemMap(DynamicObject[] stdScmObjs) {
        Map<Long, List<Long>> stdScmIdToItemMap = new HashMap<>(stdScmObjs.length);
        for (DynamicObject stdScmObj : stdScmObjs) {
            long stdScmId = stdScmObj.getLong("id");
            DynamicObjectCollection stdScmEntryObjs = stdScmObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject stdScmEntryObj : stdScmEntryObjs) {
                long stdItemId = stdScmEntryObj.getLong("standarditem.id");
                List<Long> itemList = stdScmIdToItemMap.computeIfAbsent(stdScmId, key -> Lists.newArrayList());
                itemList.add(stdItemId);
            }
        }
        return stdScmIdToItemMap;
    }

    /**
     * 展示定调薪项目删除提示语
     *
     * @param deleteStdItemList 删除定调薪项目id
     */
    private void showDeleteStdItemConfirmPage(List<Long> deleteStdItemList) {
        // 查询定调薪人员数据
        DynamicObject[] adjPersonDyObjs = this.getAdjPersonDyObjs();
        // 定调薪项目删除提示语
        List<String> tipsMessageList = getDeleteStdItemTipsMessageList(deleteStdItemList, adjPersonDyObjs);
        // 展示提示语
        if (tipsMessageList.size() > 0) {
            // 定调薪项目组合关系转换成json传递下去
            String stdItemJson = JSON.toJSONString(deleteStdItemList);
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CALLBACKID_DELETESTDITEM);
            showConfirmPage(stdItemJson, tipsMessageList, confirmCallBackListener);
        }
    }

    /**
     * 获取定调薪项目删除提示语信息
     *
     * @param stdItemOldIdList 修改定调薪项目id集合
     * @param adjPersonDyObjs  定调薪人员集合对象
     * @return 定调薪项目删除提示语
     */
    private List<String> getDeleteStdItemTipsMessageList(List<Long> stdItemOldIdList, DynamicObject[] adjPersonDyObjs) {
        List<String> tipsMessageList = new ArrayList<>(10);
        // 提示语信息需要循环展示调薪档案给出提示
        for (DynamicObject adjPersonDyObj : adjPersonDyObjs) {
            String adjFileNumber = adjPersonDyObj.getString("adjfile.number");
            String personName = adjPersonDyObj.getString("name");
            String employeeNumber = adjPersonDyObj.getString("number");
            DynamicObjectCollection adjPersonDyEntryDyObjs = adjPersonDyObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject adjPersonDyEntryDyObj : adjPersonDyEntryDyObjs) {
                String standardItemName = adjPersonDyEntryDyObj.getString("standarditem.name");
                if (stdItemOldIdList.contains(adjPersonDyEntryDyObj.getLong("standarditem.id"))) {
                    String message = String.format(Locale.ROOT,
                            ResManager.loadKDString("档案编号（%1$s）：%2$s（%3$s）的“%4$s”将被删除。", "AdjApproveBillEdit_13",
                                    "swc-hcdm-formplugin", new Object[0]),
                            adjFileNumber, personName, employeeNumber, standardItemName);
                    tipsMessageList.add(message);
                }
            }
        }
        return tipsMessageList;
    }

    /**
     * 属性修改事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        Object newValue = args.getChangeSet()[0].getNewValue();
        Object oldValue = args.getChangeSet()[0].getOldValue();
        switch (name) {
            case "currency":
                // 币种变更
                updateEntryRowIfCurrencyChange();
                openLittleKAnalyze();
                break;
            case "salaryadjscm":
                // 取出定调薪方案
                DynamicObject adjAppScm = args.getChangeSet()[0]
                        .getDataEntity().getDynamicObject("salaryadjscm");
                // 根据按钮控制定调薪九宫格是否可见
                updateNineGridChart(adjAppScm);
                // 先清除缓存的页面id，再重新打开页面
                this.getPageCache().remove("ninegridpageid");
                this.showNineGridChart(ShowType.InContainer);
                // 清除缓存的小K页面id，再重新打开页面
                this.getPageCache().remove("littlekPages");
                // 打开小k
                openLittleKAnalyze();
                // 修改定调薪方案，引导按钮重新控制
                controlWizardByScm();
                // Edited rows are pushed into the page data before the grid is refreshed, so edits
                // made before the scheme changed stay in the grid.
                DecAdjApprFormUtils.saveAdjApprChangedEntryRows(this.getView(), this.getModel());
                getView().updateView("adjapprdetailentry");
                break;
            case "totalperson":
            case "totalamount":
                // 人数人次变更,打开小k
                openLittleKAnalyze();
                break;
            case "billno":
                // 单据编号变更,打开小k
                openLittleKAnalyze();
                break;
            // 无调薪明细时，根据定调薪类型的归属类型重新计算定调薪信息
            case "salaryadjrsn":
                DynamicObject newValueObj = (DynamicObject) newValue;
                DynamicObject oldValueObj = (DynamicObject) oldValue;
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("adjapprdetailentry");
                if (entryEntity.size() == 0) {
                    calDataAfterDecAdjTypeChange(newValueObj, oldValueObj);
                }
                break;
            case "caltype":
                // 调薪方式变更,打开小k
                openLittleKAnalyze();
                break;
            default:
                break;
        }
    }

    /**
     * 修改调薪方式后，更新调薪明细分录
     */
    private void updateEntryRowIfCalTypeChange() {
        Object calType = this.getModel().getValue("caltype");
        int rowCount = this.getModel().getEntryRowCount("adjapprdetailentry");
        if (calType == null || rowCount == 0) {
            return;
        }

        // 获取调薪类型属性
        String attributionType = DecAdjApprGridHelper.getAttributionType(this.getModel());

        // 获取调薪单据明细实体类型
        DynamicObjectType adjPersonEntityType = this.initAdjApprPersonEntityType();

        DecAdjApprFormUtils.updateEntryRowIfCalTypeChange(this.getView(), attributionType, adjPersonEntityType);

        getView().updateView("adjapprdetailentry");

    }

    /**
     * 修改调薪类型后，重新计算定调薪信息
     */
    private void calDataAfterDecAdjTypeChange(Object newValueObj, Object oldValueObj) {
        long orgId = RequestContext.get().getOrgId();
        Long adjFieldCfgId = 0L;
        DynamicObject newValue = (DynamicObject) newValueObj;
        if (newValue == null) { // 置空时，从有权限的定薪字段配置里取第一个
            DynamicObject adjFieldCfgWithPerm = adjApprovalApplicationService
                    .getFirstAdjFieldCfgWithPerm(orgId, AdjAttributionType.DECATTRTYPE.getCode());
            adjFieldCfgId = adjFieldCfgWithPerm.getLong("id");
            this.getModel().setValue("adjfieldcfg", adjFieldCfgId);
            this.getModel().setValue("totalperson", 0);
            this.getModel().setValue("salaryadjscm", null);
            setCaltype(null);
            this.getView().getPageCache().remove("changedEntryRow");
            // 清空调薪数据
            DecAdjApprFormUtils.deleteAllEntryRows(this.getModel());
        }
        else {
            DynamicObject oldValue = (DynamicObject) oldValueObj;
            String newAttrButType = newValue.getString("attributiontype");
            // 新值为定薪时，取调薪字段配置中的第一个定薪字段配置
            this.getModel().setValue("adjfieldcfg", null);
            if (AdjAttributionType.DECATTRTYPE.getCode().equals(newAttrButType)) {
                // 校验权限，从有权限的字段配置里取第一个
                DynamicObject adjFieldCfgWithPerm = adjApprovalApplicationService
                        .getFirstAdjFieldCfgWithPerm(orgId, AdjAttributionType.DECATTRTYPE.getCode());
                adjFieldCfgId = adjFieldCfgWithPerm.getLong("id");
                this.getView().getFormShowParameter().setCustomParam("attributiontype",
                        AdjAttributionType.DECATTRTYPE.getCode());
                this.getView().getFormShowParameter().setCustomParam("adjfieldcfgid", adjFieldCfgId);
                // cacheFormShowParameter keeps the updated custom parameters across later requests
                // of this page. Without it, getCustomParam in the save paths would still see the
                // previous configuration.
                this.getView().cacheFormShowParameter();
                this.getModel().setValue("salaryadjscm", null);
                setCaltype(null);
            }
            else {
                // 校验权限，从有权限的字段配置里取第一个
                DynamicObject adjFieldCfgWithPerm = adjApprovalApplicationService
                        .getFirstAdjFieldCfgWithPerm(orgId, AdjAttributionType.ADJATTRTYPE.getCode());
                adjFieldCfgId = adjFieldCfgWithPerm.getLong("id");
                this.getView().getFormShowParameter().setCustomParam("attributiontype",
                        AdjAttributionType.ADJATTRTYPE.getCode());
                this.getView().getFormShowParameter().setCustomParam("adjfieldcfgid", adjFieldCfgId);
                this.getView().cacheFormShowParameter();
            }
            if (oldValue != null) {
                // 旧值和新值的归属类型不同时，清空调薪数据
                String oldAttrButType = oldValue.getString("attributiontype");
                if (!newAttrButType.equals(oldAttrButType)) {
                    this.getModel().setValue("adjfieldcfg", adjFieldCfgId);
                    this.getView().getPageCache().remove("changedEntryRow");
                    int rowCount = this.getModel().getEntryRowCount("adjapprdetailentry");
                    if (rowCount > 0) {
                        // 清空调薪数据
                        DecAdjApprFormUtils.deleteAllEntryRows(this.getModel());
                    }
                }
            }

            // Only adjustment-type bills use a calculation type. An empty one is filled with the
            // combo's default value, and the required-input rule is set again.
            if (AdjAttributionType.ADJATTRTYPE.getCode().equals(newAttrButType)) {
                ComboProp calTypeComboProp = (ComboProp) this.getModel().getProperty("caltype");
                Object defValue = calTypeComboProp.getDefValue();

                String calTypeValue = (String) this.getModel().getValue("caltype");
                if (StringUtils.isEmpty(calTypeValue)) {
                    setCaltype(defValue);  // 调薪方式为空时取默认值
                }
                // 设置调薪方式名称必填规则
                DecAdjApprFormUtils.setCalTypeMustInput(this.getView());
                this.getView().updateView("caltype");
            }

        }

        // 获取调薪类型属性
        String attributionType = (String) this.getView().getFormShowParameter().getCustomParam("attributiontype");

        // 根据调薪类型属性控制引导按钮
        controlWizardByScm();

        // 根据调薪类型属性隐藏控件
        DecAdjApprFormUtils.hideControl(attributionType, this.getView());

        // 根据调薪类型属性修改调薪明细分录标签名
        DecAdjApprFormUtils.changeAdjEntryPanelLabelName(attributionType, this.getView());

        // 根据调薪类型属性修改调薪明细分录页签名
        DecAdjApprFormUtils.changeAdjEntryPanelName(attributionType, this.getView());

        // 根据调薪类型属性修改调薪明细分录页签操作按钮名字
        DecAdjApprFormUtils.changeAdjEntryOperateButtonName(attributionType, this.getView());

        // 根据调薪类型属性修改“汇率录入方式”
        DecAdjApprFormUtils.changeExchangeRateDateTips(attributionType, this.getView());

        // 重新加载定调薪的人数人次信息
        this.getView().updateView("statisticpanel");

        // 重新加载调薪字段配置
        this.getView().updateView("adjfieldcfg");

        // 重新加载调薪明细实体
        this.getView().updateView("adjapprdetailentry");

    }

    /**
     * 修改默认调薪方式
     */
    private void setCaltype(Object defValue) {
        this.getModel().beginInit();
        this.getModel().setValue("caltype", defValue);
        this.getModel().endInit();
    }

    /**
     * 单击事件
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "viewnow":
                showNineGridChart(ShowType.MainNewTabPage);
                // 查看立即隐藏提示
                this.getView().setVisible(false, "flextips");
                break;
            case "thisignored":
                this.getView().setVisible(false, "flextips");
                // 本次忽略保存字段
                this.getView().getPageCache().put("cachekey_this_ignored", "1");
                break;
            default:
                break;
        }
    }

    /**
     * 币种修改后，更新调薪明细分录
     */
    private void updateEntryRowIfCurrencyChange() {
        Object currency = this.getModel().getValue("currency");
        int rowCount = this.getModel().getEntryRowCount("adjapprdetailentry");
        if (currency == null || rowCount == 0) {
            return;
        }

        // 获取调薪类型属性
        String attributionType = DecAdjApprGridHelper.getAttributionType(this.getModel());

        // 获取定调薪申请单实体类型
        DynamicObjectType adjPersonEntityType = this.initAdjApprPersonEntityType();

        DecAdjApprFormUtils.updateEntryRowIfCurrencyChange(this.getView(), attributionType, adjPersonEntityType);

        getView().updateView("adjapprdetailentry");

    }

    /**
     * 设置单头的部分信息（组织、创建人、创建人编号）
     */
    private void setHeadInfo() {
        DynamicObject entity = this.getModel().getDataEntity();
        String orgName = entity.getString("org.name");
        String createName = entity.getString("creator.name");
        String createNumber = entity.getString("creator.number");
        Date createTime = entity.getDate("createtime");

        // 控制标签面板的显示、不显示
        DecAdjApprFormUtils.changeLabelWhenBillnoChange(this.getView());

        Label orgNameLabel = (Label) this.getView().getControl("orgname");
        Label createNameLabel = (Label) this.getView().getControl("createname");
        Label createNumLabel = (Label) this.getView().getControl("createnum");

        createNameLabel.setText(createName);
        createNumLabel.setText(createNumber);
        orgNameLabel.setText(orgName);
        this.getModel().setValue("createdate", createTime);
        this.getModel().setDataChanged(false);
    }

    /**
     * Runs after a successful save or submit, and only for decision-enabled schemes. The change
     * check reads the cached comparison data before the nine-grid page is told to recalculate. The
     * tips panel appears only when the data changed and the user has not chosen to ignore it.
     */
    private void setRelationTipsVisible() {
        DynamicObject salaryAdjScm = (DynamicObject) this.getModel().getValue("salaryadjscm");
        if (salaryAdjScm == null || !salaryAdjScm.getBoolean("isadjdecision")) {
            // 未启用定调薪决策时不处理
            return;
        }
        // 验证提示信息是否变更
        boolean isChange = checkDecisionDataHasChanged();
        String isthisignored = getPageCache().get("cachekey_this_ignored");
        // 当保存单据时，通知九宫格页面进行计算方案人员人次
        invokeRefreshNineGrid();
        if (!SWCStringUtils.equals("1", isthisignored) && isChange) {
            this.getView().setVisible(true,
                    "flextips");
        }
    }

    /**
     * Returns false when no earlier comparison map is cached. Otherwise it rebuilds the map from
     * the current rows that have dy_amount, limited to employees with business data in the
     * scheme's date range for the cached business items. Any difference in size, key set or any
     * value counts as a change. Example: old keys {a,b}, new {a,c} gives true.
     */
    private boolean checkDecisionDataHasChanged() {
        String bizitemids = this.getPageCache().get("cachekey_hcdm_ninegrid_bieitemids");
        String oldEntity = this.getPageCache().get("cachekey_hcdm_ninegrid_compare");
        Set<Long> bieItemSet = (Set<Long>) SalaryStandardSerializationUtils.fromJsonString(bizitemids, Set.class);
        if (null == oldEntity) { // 没有历史数据，视为未变更
            return false;
        }
        Map<String, NineGridCompareEntity> oldEntityMap = (Map<String, NineGridCompareEntity>) SerializationUtils
                .deSerializeFromBase64(oldEntity);
        DynamicObjectCollection entryEntity = new DynamicObjectCollection();
        DynamicObject[] entryEntities = AdjBillEntryImpHelper.getDynamicEntryData(this.getView());
        entryEntities = Arrays.stream(entryEntities)
                .filter(dyObj -> Objects.nonNull(dyObj.getBigDecimal("dy_amount")))
                .collect(Collectors.toList())
                .toArray(new DynamicObject[0]);
        entryEntity.addAll(Arrays.asList(entryEntities));
        Set<Long> allEmployeeIds = NineGridHelper.collectEmployeeIds(entryEntity);
        DynamicObject salaryadjscm = (DynamicObject) this.getModel()
                .getValue("salaryadjscm");
        if (Objects.nonNull(salaryadjscm) && salaryadjscm.getBoolean("isadjdecision")) {
            Date beginDate = salaryadjscm.getDate("bizdatadatebegin");
            Date endDate = salaryadjscm.getDate("bizdatadateend");
            DynamicObject[] bizdatas = BizDataEntryHelper.queryBizdatasByEmployee(allEmployeeIds,
                    bieItemSet, beginDate, endDate);
            Map<Long, List<DynamicObject>> personBizdatas = Arrays.stream(bizdatas)
                    .collect(Collectors.groupingBy(object -> object.getLong("employee.id")));
            Set<Long> bizDataPersonIds = personBizdatas.keySet();
            Map<String, NineGridCompareEntity> newEntityMap = NineGridHelper
                    .getNineGridCompareEntityMap(entryEntity, bizDataPersonIds);
            if (oldEntityMap.size() != newEntityMap.size()) {
                return true;
            }
            if (!SetUtils.isEqualSet(oldEntityMap.keySet(), newEntityMap.keySet())) {
                return true;
            }
            for (Map.Entry<String, NineGridCompareEntity> entry : newEntityMap.entrySet()) {
                if (!entry.getValue().equals(oldEntityMap.get(entry.getKey()))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * 通知定调薪方案页面进行计算，并刷新到表单中
     */
    private void invokeRefreshNineGrid() {
        // The nine-grid page runs as a child view found by its cached page id. sendFormAction
        // passes the child's pending UI actions through this view, so the refresh reaches the
        // client.
        IFormView ninegirdView = getNineGridFormView();
        ninegirdView.invokeOperation("donothing_refreshninegrid");
        this.getView().sendFormAction(ninegirdView);
    }

    private IFormView getNineGridFormView() {
        String ninegridpageid = this.getPageCache().get("ninegridpageid");

        IFormView ninegirdView = this.getView().getView(ninegridpageid);
        return ninegirdView;
    }

    /**
     * 打开定调薪九宫格分析
     */
    private void showNineGridChart(ShowType showType) {
        DynamicObject salaryAdjScm = (DynamicObject) this.getModel().getValue("salaryadjscm");
        if (Objects.isNull(salaryAdjScm)
                || !salaryAdjScm.getBoolean("isadjdecision")) {
            this.getView().setVisible(Boolean.FALSE, "flexdecision");
            return;
        }

        // 九宫格页面可见性控制
        this.getView().setVisible(Boolean.TRUE, "flexdecision");

        // 媒介页面打开九宫格页面
        AdjApprovalGridHelper.showNineGridChart(this.getView(), showType);
    }

    /**
     * 打开小K分析
     */
    private void openLittleKAnalyze() {
        // Without decision the little-K page is opened directly by the helper. With decision it is
        // refreshed only through the nine-grid child page, and only when little-K page ids are
        // already cached; otherwise nothing happens.
        DynamicObject salaryAdjScm = (DynamicObject) this.getModel().getValue("salaryadjscm");
        // 先获取页面cache
        String littlekPages = this.getView().getPageCache().get("littlekPages");
        if (Objects.isNull(salaryAdjScm)
                || !salaryAdjScm.getBoolean("isadjdecision")) {
            // 未启用定调薪决策时直接打开小k分析
            AdjApprovalGridHelper.openLittleKAnalyze(this.getView(), null, AdjNineGridSourceEnum.ADJAPPROVEBILL);
        }
        else {
            if (StringUtils.isNotEmpty(littlekPages)) {
                IFormView ninegirdView = getNineGridFormView();
                ninegirdView.invokeOperation("donothing_refreshlittlek");
                this.getView().sendFormAction(ninegirdView);
            }
        }
    }

    /**
     * 根据定调薪方案控制定调薪九宫格按钮是否显示
     */
    private void updateNineGridChart(DynamicObject adjAppScm) {
        if (adjAppScm != null) {
            Boolean isadjdecision = Boolean.FALSE;
            if (adjAppScm.getBoolean("isadjdecision")) {
                isadjdecision = Boolean.TRUE;
            }
            this.getView().setVisible(isadjdecision, "advconbaritemapdecision");
        }
    }

    /**
     * Grid selections are zero-based row indexes and seq is one-based, hence seq - 1. For example,
     * selected [0,2] match seq 1 and 3, giving something like "101_7,103_9" (row id, underscore,
     * adjperentryid). An empty selection yields "".
     */
    private String getSelectRowEntryIds(EntryGrid entryGrid) {
        int[] selectRows = entryGrid.getSelectRows();
        List<String> selectRowIdBufList = new ArrayList<>();
        if (selectRows != null && selectRows.length != 0) {
            List<Integer> selectRowList = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("adjapprdetailentry");
            List<DynamicObject> selectRowEntryList = entryEntity.stream()
                    .filter(entryObj -> selectRowList.contains(entryObj.getInt("seq") - 1))
                    .collect(
                            Collectors.toList());
            selectRowIdBufList = selectRowEntryList.stream()
                    .map(entryObj -> entryObj.getLong("id") + "_" + entryObj.getLong(
                            "adjperentryid")).collect(Collectors.toList());
        }
        return selectRowIdBufList.stream().collect(Collectors.joining(","));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String property = beforeF7SelectEvent.getProperty().getName();
        switch (property) {
            case "salaryadjscm":
                boolean isInValid = CountryHelper.checkInvalidAndSetFilter(this, beforeF7SelectEvent.getProperty(), null, beforeF7SelectEvent.getCustomQFilters(), true);
                if (isInValid) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                break;
            case "stditem":
                isInValid = CountryHelper.checkInvalidAndSetFilter(this, null, "hsbs_standarditem", beforeF7SelectEvent.getCustomQFilters(), true);
                if (isInValid) {
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // biztype is matched either as a comma-wrapped list containing 1 or as exactly
                // "1". For example ",1,3," and "1" match, while "11" does not.
                QFilter qFilter = new QFilter("biztype", "like", "%,1,%");
                qFilter.or("biztype", "=", "1");
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        // 1-获取弹窗结果
        MessageBoxResult result = event.getResult();

        // 2-获取回传的标识
        String callBackId = event.getCallBackId();
        if (MessageBoxResult.Yes.equals(result)) {
            switch (callBackId) {
                case CALLBACKID_CHANGECOUNTRY:
                    doCountryAfterConfirm();
                    break;
                case CALLBACKID_CHANGEDECADJTYPE:
                    doSalaryRsnAfterConfirm();
                    break;
                case CALLBACKID_NOEXCESSCONTROL:
                    // 重新执行原有操作
                    doExcessControlAfterConfirm();
                    break;
                case CALLBACKID_DELETESTDITEM:
                    // 定调薪项目修改确定
                    doDeleteStdItemAfterConfirm();
                    break;
                case CALLBACKID_ADDSTDITEM:
                    // 定调薪项目修改确定
                    doAddStdItemAfterConfirm();
                    break;
                case CALLBACKID_ADDANDDELETESTDITEM:
                    doAddAndDeleteStdItemAfterConfirm();
                    break;
                case CALLBACKID_CHANGECALTYPE:
                    doCalTypeAfterConfirm();
                    break;
                default:
                    break;
            }
        }
        else {
            switch (callBackId) {
                case CALLBACKID_CHANGECOUNTRY:
                    doCountryAfterCancel();
                    break;
                case CALLBACKID_CHANGEDECADJTYPE:
                    doSalaryRsnAfterCancel();
                    break;
                case CALLBACKID_DELETESTDITEM:
                case CALLBACKID_ADDSTDITEM:
                case CALLBACKID_ADDANDDELETESTDITEM:
                    // 定调薪项目修改取消
                    doChangeStdItemAfterCancel();
                    break;
                case CALLBACKID_CHANGECALTYPE:
                    doCalTypeAfterCancel();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The flag is set before the restore so handleCalTypeBeforePropertyChange consumes it and
     * shows no dialog for this write.
     */
    private void doCalTypeAfterCancel() {
        String oldCalType = this.getView().getPageCache().get("pagecache_caltypeolddata");
        if (StringUtils.isNotEmpty(oldCalType)) {
            this.getPageCache().put("caltypeconfirmflag", "true");
            this.getModel().setValue("caltype", oldCalType);
        }
        else {
            this.getModel().setValue("caltype", null);
        }
    }

    private void doCalTypeAfterConfirm() {
        updateEntryRowIfCalTypeChange();
    }

    /**
     * 定调薪项目修改确定事件
     */
    private void doDeleteStdItemAfterConfirm() {
        boolean hasBeSurePerm;
        // “修改”按钮的权限校验，不成功，不能更新调薪档案
        hasBeSurePerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W",
                "hcdm_adjapprbill", "47156aff000000ac");
        if (!hasBeSurePerm) {
            // “修改”按钮的权限校验，不成功，不能更新调薪档案
            hasBeSurePerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W",
                    "hcdm_adjapprbill", "4715a0df000000ac");
        }
        if (!hasBeSurePerm) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("无“员工定调薪申请单”的“修改”权限，请联系管理员。", "AdjConfirmEdit_16",
                            "swc-hcdm-formplugin"));
            doChangeStdItemAfterCancel();
            return;
        }
        // 定调薪项目缓存数据
        String oldStdItemJson = this.getView().getPageCache().get("stdItemJson");
        if (StringUtils.isNotEmpty(oldStdItemJson)) {
            List<Long> stdItemOldIdList = (List<Long>) JSON.parseObject(oldStdItemJson, new TypeReference<List<Long>>() {
            }, Feature.OrderedField);
            DynamicObject[] adjPersonDyObjs = this.getAdjPersonDyObjs();
            // 保存明细表格中判断非空字段和未判断非空字段
            DecAdjApprFormUtils.saveAdjApprChangedEntryRows(this.getView(), this.getModel());
            // 过滤调薪明细
            DecAdjApprFormUtils.doDeleteEntryIfDeleteStdItem(this.getView(), stdItemOldIdList, adjPersonDyObjs);
            this.getView().updateView("adjapprdetailentry");
        }
    }

    /**
     * 定调薪项目新增点击确定事件
     */
    private void doAddStdItemAfterConfirm() {
        boolean hasBeSurePerm;
        // “修改”按钮的权限校验，不成功，不能更新调薪档案
        hasBeSurePerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill",
                "47156aff000000ac");
        if (!hasBeSurePerm) {
            // “修改”按钮的权限校验，不成功，不能更新调薪档案
            hasBeSurePerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill",
                    "4715a0df000000ac");
        }
        if (!hasBeSurePerm) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("无“员工定调薪申请单”的“修改”权限，请联系管理员。", "AdjConfirmEdit_16",
                            "swc-hcdm-formplugin"));
            doChangeStdItemAfterCancel();
            return;
        }

        // 保存明细表格中判断非空字段和未判断非空字段
        DecAdjApprFormUtils.saveAdjApprChangedEntryRows(this.getView(), this.getModel());
        // 定调薪项目缓存数据
        String stdItemJson = this.getView().getPageCache().get("stdItemJson");
        if (StringUtils.isNotEmpty(stdItemJson)) {
            Map<Long, List<Long>> addStdItemMap = (Map<Long, List<Long>>) JSON.parseObject(stdItemJson, new TypeReference<Map<Long, List<Long>>>() {
            }, Feature.OrderedField);
            List<FileBeanForAddPerson> failedAdjFileDyObjs = doInsertEntryIfAddStdItem(addStdItemMap);
            // 如果提交失败，则给出提示
            if (CollectionUtils.isNotEmpty(failedAdjFileDyObjs)) {
                List<String> errorMsgList = getErrorMessageAfterInsertEntry(addStdItemMap, failedAdjFileDyObjs);
                // 去重
                errorMsgList = errorMsgList.stream().distinct().collect(Collectors.toList());
                // 获取调薪类型属性
                String attributionType = DecAdjApprGridHelper.getAttributionType(this.getModel());
                String attributionTypeName = AdjAttributionType.getByCode(attributionType).getDisplayName();

                String title = ResManager.loadKDString("项目自动带出失败。", "AdjApproveBillEdit_16",
                        "swc-hcdm-formplugin");
                // 定调薪适配
                title = String.format(Locale.ROOT, title, attributionTypeName);
                String operationName = ResManager.loadKDString("自动带出项目", "AdjApproveBillEdit_17",
                        "swc-hcdm-formplugin");
                operationName = String.format(Locale.ROOT, operationName, attributionTypeName);
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(
                        operationName, title, errorMsgList);
                this.getView().showForm(parameters);
            }
            this.getView().updateView("adjapprdetailentry");
        }
    }


    /**
     * 获取“定调薪项目修改“新增定调薪项目提交后的错误消息
     *
     * @param addStdItemMap    新增定调薪项目id
     * @param failedAdjFileBeans 处理失败的调薪档案id
     */
    private List<String> getErrorMessageAfterInsertEntry(Map<Long, List<Long>> addStdItemMap,
                                                         List<FileBeanForAddPerson> failedAdjFileBeans) {
        List<String> errorMsgList = new ArrayList<>(failedAdjFileBeans.size());
        for (FileBeanForAddPerson failedAdjFileBean : failedAdjFileBeans) {
            // 只有档案id、编号、人员姓名、工号有值
            Long adjFileId = failedAdjFileBean.getId();
            String adjFileNumber = failedAdjFileBean.getNumber();
            String personName = failedAdjFileBean.getPersonName();
            String employeeNumber = failedAdjFileBean.getEmployeeNumber();
            // 获取新增项目
            List<Long> stdItemList = addStdItemMap.get(adjFileId);
            BasedataProp stdItemProp =
                    (BasedataProp) this.getModel().getProperty("dy_standarditem");
            Map<Object, DynamicObject> stdItemObjMap = this.getModel().loadReferenceDataBatch(
                    (DynamicObjectType) stdItemProp.getComplexType(), stdItemList.toArray());
            for (Long stdItemId : stdItemList) {
                DynamicObject stdItemDyObj = stdItemObjMap.get(stdItemId);
                String stdItemNumber = stdItemDyObj.getString("name");
                String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString(
                        "档案编号（%1$s）：%2$s（%3$s）的“%4$s”自动带出失败。", "AdjApproveBillEdit_18",
                        "swc-hcdm-formplugin", new Object[0]),
                        adjFileNumber, personName, employeeNumber, stdItemNumber);
                errorMsgList.add(errorMsg);
            }
        }
        return errorMsgList;
    }

    /**
     * 定调薪项目新增自动带出逻辑
     *
     * @param addStdItemMap 新增定调薪项目id
     * @return 定调薪项目修改失败的定调薪档案ID集合
     */
    private List<FileBeanForAddPerson> doInsertEntryIfAddStdItem(Map<Long, List<Long>> addStdItemMap) {
        // 失败的调薪档案
        List<FileBeanForAddPerson> failedAdjFileDyObjs = new ArrayList<>(addStdItemMap.size());
        // 查询出需要自动带出的档案数据key:调薪档案ID value:调薪档案数据
        Map<Object, DynamicObject> fileDyObjMap = getFileDyObjMap(addStdItemMap);
        // 需要新增的调薪档案数据
        List<DynamicObject> adjPersonDyObjs = collectAddAdjPersonDyObjs(addStdItemMap, failedAdjFileDyObjs, fileDyObjMap);
        // 开启事务，如果出现异常，处理失败相关的调薪档案ID
        TXHandle txHandle = TX.required();
        try {
            if (CollectionUtils.isNotEmpty(adjPersonDyObjs)) {
                List<List<DynamicObject>> partAdjPersonDyObjs = Lists.partition(adjPersonDyObjs, BATCH_SIZE);
                for (List<DynamicObject> subAdjPersonDyObjs : partAdjPersonDyObjs) {
                    // 批量保存定调薪人员，以及关联的源数据
                    DecAdjApprGridHelper.saveAdjApprPerson(subAdjPersonDyObjs);
                }
            }
        } catch (Exception e) {
            logger.error("std item change, insert new entry data failed", e);
            txHandle.markRollback();
            adjPersonDyObjs.stream().forEach(personDyObj -> {
                long adjFileId = personDyObj.getLong("adjfile.id");
                DynamicObject fileObj = fileDyObjMap.get(adjFileId);
                if (fileObj != null) {
                    // 包装调薪档案数据，放到保存失败结果中返回
                    failedAdjFileDyObjs.add(new FileBeanForAddPerson(fileObj.getLong("id"),
                            fileObj.getString("number"), fileObj.getString("person.name"), fileObj.getString("employee.empnumber")));
                }
            });
            return failedAdjFileDyObjs;
        } finally {
            txHandle.close();
        }

        return failedAdjFileDyObjs;
    }

    /**
     * 查询需要自动带出的档案数据
     *
     * @param addStdItemMap map(adjfileid,List<standarditemid>)
     * @return key:调薪档案ID value:调薪档案数据
     */
    private Map<Object, DynamicObject> getFileDyObjMap(Map<Long, List<Long>> addStdItemMap) {
        BasedataProp adjFileProp =
                (BasedataProp) this.getModel().getProperty("dy_adjfile");
        Map<Object, DynamicObject> fileDyObjMap = new HashMap<>(10);
        List<Long> adjFileIdList = new ArrayList<>(addStdItemMap.keySet());
        List<List<Long>> partAdjFileIdList = Lists.partition(adjFileIdList, BATCH_SIZE);
        for (List<Long> subAdjFileIdList : partAdjFileIdList) {
            Map<Object, DynamicObject> dyObjMap = this.getModel().loadReferenceDataBatch(
                    (DynamicObjectType) adjFileProp.getComplexType(), subAdjFileIdList.toArray());
            fileDyObjMap.putAll(dyObjMap);
        }
        return fileDyObjMap;
    }

    /**
     * 采集需要新增的定调薪人员数据
     *
     * @param addStdItemMap           map(adjfileid,List<standarditemid>)
     * @param failedAdjFileDyObjs     失败的调薪档案数据
     * @param fileDyObjMap            key:调薪档案ID value:调薪档案数据
     * @return 成功的定调薪人员
     */
    private List<DynamicObject> collectAddAdjPersonDyObjs(Map<Long, List<Long>> addStdItemMap,
                                                          List<FileBeanForAddPerson> failedAdjFileDyObjs,
                                                          Map<Object, DynamicObject> fileDyObjMap) {
        // 自动带出项目
        List<Long> itemIdList = new ArrayList<>(addStdItemMap.size());
        addStdItemMap.values().stream().forEach(item -> itemIdList.addAll(item));
        List<Object> adjFileIdList = new ArrayList<>(addStdItemMap.keySet());
        List<List<Object>> partAdjFileIdList = Lists.partition(adjFileIdList, BATCH_SIZE);
        // 保存成功的定调薪人员
        List<DynamicObject> adjPersonDyObjs = new ArrayList<>(addStdItemMap.size());
        Map<String, Object> dynamicObjectTypeMap = AdjPersonPackageHelper.getBillType(this.getModel());
        for (List<Object> subAdjFileIdList : partAdjFileIdList) {
            // 本批次的调薪档案 key:调薪档案ID value:调薪档案数据，用于失败时返回
            Map<Object, DynamicObject> dyObjMap = new HashMap<>(addStdItemMap.size());
            subAdjFileIdList.stream().forEach(item -> dyObjMap.put(item, fileDyObjMap.get(item)));
            try {
                // 定调薪项目变更自动带出
                Map<String, List<Long>> itemMap = new HashMap<>(1);
                itemMap.put("stdItemChange", itemIdList);

                // 构造定调薪人员数据
                List<DynamicObject> newAdjPersonDyObjs =
                        AdjPersonPackageHelper.setDecAdjApprEntryInfo(subAdjFileIdList,
                                new ArrayList<>(), this.getModel()
                                        .getDataEntity(true),
                                dynamicObjectTypeMap, itemMap);
                adjPersonDyObjs.addAll(newAdjPersonDyObjs);
            } catch (Exception ex) {
                logger.error("std item change, package new person data failed", ex);
                // 包装调薪档案数据，放到保存失败结果中返回
                dyObjMap.values().forEach(fileObj -> {
                    failedAdjFileDyObjs.add(new FileBeanForAddPerson(fileObj.getLong("id"),
                            fileObj.getString("number"), fileObj.getString("person.name"), fileObj.getString("employee.empnumber")));
                });
            }
        }
        return adjPersonDyObjs;
    }


    /**
     * 定调薪项目修改确定事件
     */
    private void doAddAndDeleteStdItemAfterConfirm() {
        boolean hasBeSurePerm;
        // “修改”按钮的权限校验，不成功，不能更新调薪档案
        hasBeSurePerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W",
                "hcdm_adjapprbill", "47156aff000000ac");
        if (!hasBeSurePerm) {
            // “修改”按钮的权限校验，不成功，不能更新调薪档案
            hasBeSurePerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W",
                    "hcdm_adjapprbill", "4715a0df000000ac");
        }
        if (!hasBeSurePerm) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("无“员工定调薪申请单”的“修改”权限，请联系管理员。", "AdjConfirmEdit_16",
                            "swc-hcdm-formplugin"));
            doChangeStdItemAfterCancel();
            return;
        }
        // 保存明细表格中判断非空字段和未判断非空字段
        DecAdjApprFormUtils.saveAdjApprChangedEntryRows(this.getView(), this.getModel());

        // 定调薪项目缓存数据
        String stdItemJson = this.getView().getPageCache().get("stdItemJson");
        if (StringUtils.isNotEmpty(stdItemJson)) {
            Map<String, Map<Long, List<Long>>> addAndDeleteStdItemMap = (Map<String, Map<Long, List<Long>>>) JSON.parseObject(
                    stdItemJson, new TypeReference<Map<String, Map<Long, List<Long>>>>() {},
                    Feature.OrderedField);
            Map<Long, List<Long>> addStdItemMap = addAndDeleteStdItemMap.get("addStdItem");
            Map<Long, List<Long>> deleteStdItemMap = addAndDeleteStdItemMap.get("deleteStdItem");
            // 如果任一包含，则需要进行相关操作，否则不处理
            if (MapUtils.isNotEmpty(addStdItemMap) || MapUtils.isNotEmpty(deleteStdItemMap)) {
                doInsertAndDeleteEntryIfAddAndDeleteStdItem(addStdItemMap, deleteStdItemMap);
            }
        }
        this.getView().updateView("adjapprdetailentry");
    }

    /**
     * 定调薪项目修改同时修改新增和删除
     *
     * @param addStdItemMap    自动带出定调薪项目map
     * @param deleteStdItemMap 自动删除定调薪项目map
     */
    private void doInsertAndDeleteEntryIfAddAndDeleteStdItem(Map<Long, List<Long>> addStdItemMap,
                                                             Map<Long, List<Long>> deleteStdItemMap) {
        // 失败的调薪档案
        List<FileBeanForAddPerson> failedAdjFileDyObjs = new ArrayList<>(addStdItemMap.size());
        // 查询出需要删除项目的档案数据key:调薪档案ID value:调薪档案数据
        Map<Object, DynamicObject> deleteFileDyObjMap = getFileDyObjMap(deleteStdItemMap);
        // 需要删除的定调薪项目集合
        List<Long> deleteStdItemList = new ArrayList<>();
        deleteStdItemMap.values().forEach(item -> deleteStdItemList.addAll(item));
        Map<Object, DynamicObject> addFileDyObjMap = getFileDyObjMap(addStdItemMap);
        // 需要新增的调薪档案数据
        List<DynamicObject> adjPersonDyObjs = collectAddAdjPersonDyObjs(addStdItemMap, failedAdjFileDyObjs, addFileDyObjMap);
        // 对于新增和删除项目的人员，一定是用新增的作为数据源
        List<Long> adjFileIdList = adjPersonDyObjs.stream().map(
                personDyObj -> personDyObj.getLong("adjfile.id")).collect(Collectors.toList());
        // 剔除已在新增人员中的调薪档案
        deleteFileDyObjMap.keySet().removeIf(key -> adjFileIdList.contains(key));
        // 需要删除的调薪明细集合
        if (MapUtils.isNotEmpty(deleteFileDyObjMap)) {
            Set<Object> adjFileIdSet = deleteFileDyObjMap.keySet();
            List<DynamicObject> deleteAdjPersonDyObjs = Arrays.stream(this.getAdjPersonDyObjs())
                    .filter(personDyObj -> adjFileIdSet.contains(personDyObj.getLong("adjfile.id")))
                    .collect(Collectors.toList());
            adjPersonDyObjs.addAll(deleteAdjPersonDyObjs);
        }
        if (CollectionUtils.isEmpty(adjPersonDyObjs)) {
            return;
        }

        // 删除人员分录中需要删除的定调薪项目
        for (DynamicObject adjPersonDyObj : adjPersonDyObjs) {
            DynamicObjectCollection adjPersonEntryDyObjs = adjPersonDyObj.getDynamicObjectCollection(
                    "entryentity");
            // Removal also runs on the freshly built records, so a deleted item that the build
            // step brought back is stripped again.
            adjPersonEntryDyObjs.removeIf(item -> deleteStdItemList.contains(item.getLong("standarditem.id")));
        }

        // 分录为空的定调薪人员需要删除
        List<DynamicObject> waitDeleteAdjApprPerList = new ArrayList<>(10);
        for (DynamicObject adjPersonDyObj : adjPersonDyObjs) {
            DynamicObjectCollection dbAdjPersonEntryList = adjPersonDyObj.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(dbAdjPersonEntryList)) {
                waitDeleteAdjApprPerList.add(adjPersonDyObj);
            }
        }
        // 删除的定调薪人员id
        Set<Long> waitDeleteAdjApprPerIdSet = waitDeleteAdjApprPerList.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toSet());
        SWCDataServiceHelper adjPersonServiceHelper = new SWCDataServiceHelper("hcdm_adjapprperson");
        TXHandle txHandle = TX.required();
        try {
            if (CollectionUtils.isNotEmpty(adjPersonDyObjs)) {
                // 将删除的剔除
                adjPersonDyObjs =
                        adjPersonDyObjs.stream().filter(personDyObj -> !waitDeleteAdjApprPerIdSet.contains(
                                personDyObj.getLong("id"))).collect(Collectors.toList());
                List<List<DynamicObject>> partAdjPersonDyObjs = Lists.partition(adjPersonDyObjs, BATCH_SIZE);
                for (List<DynamicObject> subAdjPersonDyObjs : partAdjPersonDyObjs) {
                    // 批量保存定调薪人员，以及关联的源数据
                    DecAdjApprGridHelper.saveAdjApprPerson(subAdjPersonDyObjs);
                }
            }
            if (CollectionUtils.isNotEmpty(waitDeleteAdjApprPerIdSet)) {
                // 删除分录为空的定调薪人员数据
                adjPersonServiceHelper.delete(waitDeleteAdjApprPerIdSet.toArray());
            }
            // The new total is written for this bill's pk through the helper. The model's
            // totalperson field is only read here, not updated.
            int personCount = this.getModel().getDataEntity().getInt("totalperson");
            // 更新删除后的人员总数
            if (CollectionUtils.isNotEmpty(waitDeleteAdjApprPerIdSet)) {
                int size = waitDeleteAdjApprPerIdSet.size();
                Long pkValue = (Long) (this.getModel().getDataEntity().getPkValue());
                DecAdjApprGridHelper.updateTotalPerson(personCount - size, pkValue);
            }
        } catch (Exception ex) {
            logger.error("std item change, insert and delete entry data failed", ex);
            txHandle.markRollback();
            return;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 定调薪项目修改取消，恢复原值
     */
    private void doChangeStdItemAfterCancel() {
        // 定调薪项目原始数据
        String oldStdItemJson = this.getView().getPageCache().get("pagecache_stditemolddata");
        if (StringUtils.isNotEmpty(oldStdItemJson)) {
            List<Object> stdItemOldIdList = (List<Object>) JSON.parseObject(oldStdItemJson, new TypeReference<List<Object>>() {
            }, Feature.OrderedField);
            this.getPageCache().put("stditemconfirmflag", "true");
            this.getModel().setValue("stditem", stdItemOldIdList.toArray());
        }
        else {
            this.getModel().setValue("stditem", null);
        }
    }

    /**
     * 修改定调薪类型取消，恢复原值
     */
    private void doSalaryRsnAfterCancel() {
        // 定调薪类型原值缓存
        String oldSalaryRsnJson = this.getView().getPageCache().get("pagecache_salaryadjrsnolddata");
        MainEntityType salaryAdjRsnEntityType =
                EntityMetadataCache.getDataEntityType("hsbs_salaryadjustrsn");
        if (StringUtils.isNotEmpty(oldSalaryRsnJson)) {
            Object[] oldValueObjArray = DynamicObjectSerializeUtil.deserialize(oldSalaryRsnJson, salaryAdjRsnEntityType);
            DynamicObject oldValue = (DynamicObject) oldValueObjArray[0];
            // 修改值
            this.getPageCache().put("confirmFlag", "true");
            // 将原值赋值给字段
            this.getModel().setValue("salaryadjrsn", oldValue);
        }
        else {
            this.getModel().setValue("salaryadjrsn", null);
        }
    }

    /**
     * 修改国家/地区取消，恢复原值
     */
    private void doCountryAfterCancel() {
        // 国家/地区原值缓存
        String oldCountryJson = this.getView().getPageCache().get("pagecache_countryolddata");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_country");
        if (StringUtils.isNotEmpty(oldCountryJson)) {
            Object[] oldValueObjs = DynamicObjectSerializeUtil.deserialize(oldCountryJson, dataEntityType);
            DynamicObject oldValue = (DynamicObject) oldValueObjs[0];
            // 修改值
            this.getPageCache().put("countryconfirmflag", "true");
            // 将原值赋值给字段
            this.getModel().setValue("country", oldValue);
        }
        else {
            this.getModel().setValue("country", null);
        }
    }

    /**
     * 定调薪类型确定事件
     */
    private void doSalaryRsnAfterConfirm() {
        boolean hasBeSurePerm;
        // “修改”按钮的权限校验，不成功，不能更新调薪档案
        hasBeSurePerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W",
                "hcdm_adjapprbill", "47156aff000000ac");
        if (!hasBeSurePerm) {
            // “修改”按钮的权限校验，不成功，不能更新调薪档案
            hasBeSurePerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W",
                    "hcdm_adjapprbill", "4715a0df000000ac");
        }
        if (!hasBeSurePerm) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("无“员工定调薪申请单”的“修改”权限，请联系管理员。", "AdjConfirmEdit_16",
                            "swc-hcdm-formplugin"));
            doSalaryRsnAfterCancel();
            return;
        }

        // 定调薪类型新旧值缓存
        String oldSalaryRsnJson = this.getView().getPageCache().get("pagecache_salaryadjrsnolddata");
        String newSalaryRsnJson = this.getView().getPageCache().get("pagecache_salaryadjrsnnewdata");
        MainEntityType salaryAdjRsnEntityType =
                EntityMetadataCache.getDataEntityType("hsbs_salaryadjustrsn");

        DynamicObject oldRsnValue = null;
        DynamicObject newRsnValue = null;
        if (StringUtils.isNotEmpty(oldSalaryRsnJson)) {
            Object[] oldValueObjArray = DynamicObjectSerializeUtil.deserialize(oldSalaryRsnJson, salaryAdjRsnEntityType);
            // 原值
            oldRsnValue = (DynamicObject) oldValueObjArray[0];

        }
        if (StringUtils.isNotEmpty(newSalaryRsnJson)) {
            Object[] newValueObjArray = DynamicObjectSerializeUtil.deserialize(newSalaryRsnJson, salaryAdjRsnEntityType);
            newRsnValue = (DynamicObject) newValueObjArray[0];
        }

        // 根据定调薪类型的归属类型来计算定调薪信息
        calDataAfterDecAdjTypeChange(newRsnValue, oldRsnValue);
    }

    /**
     * 修改国家/地区确定事件
     */
    private void doCountryAfterConfirm() {
        boolean hasBeSurePerm;
        // “修改”按钮的权限校验，不成功，不能更新调薪档案
        hasBeSurePerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W",
                "hcdm_adjapprbill", "47156aff000000ac");
        if (!hasBeSurePerm) {
            // “修改”按钮的权限校验，不成功，不能更新调薪档案
            hasBeSurePerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W",
                    "hcdm_adjapprbill", "4715a0df000000ac");
        }
        if (!hasBeSurePerm) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("无“员工定调薪申请单”的“修改”权限，请联系管理员。", "AdjConfirmEdit_16",
                            "swc-hcdm-formplugin"));
            doCountryAfterCancel();
            return;
        }

        // 国家/地区新旧值缓存
        String oldCountryJson = this.getView().getPageCache().get("pagecache_countryolddata");
        String newCountryJson = this.getView().getPageCache().get("pagecache_countrynewdata");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_country");
        DynamicObject oldValue = null;
        // 原国家ID
        long oldCountryId = 0;
        if (StringUtils.isNotEmpty(oldCountryJson)) {
            Object[] oldValueObjArray = DynamicObjectSerializeUtil.deserialize(oldCountryJson, dataEntityType);
            // 原值
            oldValue = (DynamicObject) oldValueObjArray[0];
            oldCountryId = oldValue.getLong("id");
        }

        // 新国家ID
        long newCountryId = 0;
        if (StringUtils.isNotEmpty(newCountryJson)) {
            newCountryId = Long.parseLong(newCountryJson);
        }

        // 新旧值不同才做相关操作，否则不做任何处理
        if (oldCountryId != newCountryId) {
            this.getModel().setValue("totalperson", 0);
            DecAdjApprFormUtils.deleteAllEntryRows(this.getModel());
            getView().updateView("adjapprdetailentry");
            this.getModel().setValue("salaryadjscm", null);
            this.getModel().setValue("stditem", null);
        }
    }

    /**
     * 超额控制提示确定回调
     */
    private void doExcessControlAfterConfirm() {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("flag_confirm_change", Boolean.TRUE.toString());
        String operateKey = this.getView().getPageCache().get("operateKey");
        this.getView().invokeOperation(operateKey, operateOption);
    }

    /**
     * 查询需要修改的调薪人员
     *
     * @return 返回需要修改的调薪人员
     */
    private DynamicObject[] getAdjPersonDyObjs() {
        Long pkValue = (Long) (this.getModel().getDataEntity().getPkValue());
        AdjApprPerQueryParam adjApprPerQueryParam = new AdjApprPerQueryParam();
        adjApprPerQueryParam.setAdjApprBillIds(Lists.newArrayList(pkValue));
        // 查询指定定调薪申请单人员id和adjfile作为下一步获取人员编号
        return DecAdjApprGridHelper.getAdjApprPersonData(
                "id, adjfile, name, number, stdscm, entryentity, entryentity.id, entryentity.standarditem",
                adjApprPerQueryParam);
    }

    /**
     * Returns the person entity type loaded once into the entityType field.
     */
    private DynamicObjectType initAdjApprPersonEntityType() {
        return entityType;
    }

}
