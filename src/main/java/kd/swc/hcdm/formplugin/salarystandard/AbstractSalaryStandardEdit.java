/*
 * Drives a four-step tabbed editor for a salary standard, where each concrete subclass owns the
 * step whose number getIndex returns. pageMap links step numbers 1 to 4 with tab keys; the current
 * step is kept in the curpage field and carried in the nowCurrencyPage operation variable. Moving
 * forward goes through beforeDoOperation, which may save the bill and validate the step, and then
 * afterDoOperation, which switches tabs; moving back skips those checks. Most hooks act only when
 * the step in the operation, or else curpage, equals getIndex. Validation results become
 * notifications, a cancel, or a warning hook.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.sdk.swc.hcdm.common.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.salarystandard.ContrastDataHelper;
import kd.swc.hcdm.business.salarystandard.ContrastRelationSettingGridHelper;
import kd.swc.hcdm.business.salarystandard.EntityConverter;
import kd.swc.hcdm.business.salarystandard.SalaryStandardPageInteractionHelper;
import kd.swc.hcdm.business.salarystandard.constraint.DeleteResult;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public abstract class AbstractSalaryStandardEdit extends SalaryStandardBaseEdit implements TabSelectListener {

    /**
     * Operation variable set to true on the save that is invoked while moving to the next page.
     */
    protected static final String VARIABLEVALUE__ISTOPAGE = "isToPage";

    /**
     * Maps step number to tab key; its size, 4, is the last step, used for bounds checks and
     * button visibility.
     */
    protected static final Map<Integer, String> pageMap = Maps.newHashMapWithExpectedSize(16);

    static {
        pageMap.put(1, "firstpage");
        pageMap.put(2, "secondpage");
        pageMap.put(3, "thirdpage");
        pageMap.put(4, "fourthpage");
    }
    /**
     * When present on a next-page operation, validation of the current step is skipped; only its
     * presence is tested, not its value.
     */
    protected static final String OPTION_IGNORE_VALIDATE = "ignoreValidate";
    /**
     * Holds, as a string, the step number that was current when the operation started.
     */
    protected static final String OPTION_CURRENCY_PAGE = "nowCurrencyPage";
    protected static final String SALARYCOUNTAMOUNT = "salarycountamount";


    /**
     * Entry collections emptied by clearTypeRelationInfo.
     */
    protected static final String[] typeRelationEntryIds = new String[] {
            "salarystditem",
            "salarygrade",
            "salaryrank",
            "salarystddata_a",
            "contrastps",
            "contrastsumdata",
            "displayset"
    };

    /**
     * Fields set to null by clearTypeRelationInfo.
     */
    protected static final String[] typeRelationFieldIds = new String[]{
            "isusesalarycount",
            "salarycountamount",
            "isusesalaryrank"};

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Tab tab = this.getView().getControl("tabap");
        // Registers this plugin so tabSelected runs whenever the tab changes.
        tab.addTabSelectListener(this);

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // A tab key that is not in pageMap resolves to step 1.
        int page = getKeyByValue(pageMap, tabKey);
        // The step is initialised only on the page that owns it; the buttons are then reset and
        // the new step is recorded in curpage.
        initCurrencyPage(page);
        resetCurrentPageButton(page);
        this.getModel().setValue("curpage", new BigDecimal(String.valueOf(page)));
    }

    /**
     * Empty body with no super call, so property changes get no handling at this level.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
    }

    /**
     * 重置当前页按钮
     */
    public void resetCurrentPageButton(int page) {
        // A page of 0 or less means the step is read from the active tab, as after confirmchange.
        if (page <= 0) {
            Tab tab = this.getView().getControl("tabap");
            String currentTab = tab.getCurrentTab();
            page = getKeyByValue(pageMap, currentTab);
        }
        // Only the owning page adjusts the buttons: step 1 hides lastpage, step 4 hides nextpage
        // and baritemap, and steps 2 and 3 show all three.
        if (getIndex() == page) {
            this.getView().setVisible(page != 1, "lastpage");
            this.getView().setVisible(page != pageMap.size(), "nextpage");
            this.getView().setVisible(page != pageMap.size(), "baritemap");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Each navigation or save key gets its own before-hook; other keys pass through unchanged.
        switch (key) {
            case "donothing_nextpage":
                beforeToNextPage(args);
                break;
            case "donothing_lastpage":
                beforeToLastPage(args);
                break;
            case "save":
                beforeSave(args);
                break;
            case "submit":
                beforeSubmit(args);
                break;
            default:
                break;

        }
    }

    private void beforeSave(BeforeDoOperationEventArgs args) {
        if (isCurrentPage(args)) {
            doBeforeSave(args);
        }
        // The grade and rank sequence maps are set on every save, even when this page does not own
        // the current step.
        SalaryStandardPageInteractionHelper.setGradeRankSeqMap((AbstractFormDataModel) this.getModel(), "salarygrade", true);
        SalaryStandardPageInteractionHelper.setGradeRankSeqMap((AbstractFormDataModel) this.getModel(), "salaryrank", true);
    }

    private void beforeSubmit(BeforeDoOperationEventArgs args) {
        // Submit runs the same page hook as save but does not set the sequence maps.
        if (isCurrentPage(args)) {
            doBeforeSave(args);
        }
    }

    /**
     * 操作前执行
     */
    protected void doBeforeSave(BeforeDoOperationEventArgs args) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "donothing_lastpage":
                toLastPage(args);
                // The tab switch happens before the bar refresh.
                refreshBarVisible(args);
                break;
            case "donothing_nextpage":
                toNextPage(args);
                refreshBarVisible(args);
                break;
            case "submit":
            case "audit":
                // The dirty flag is cleared for submit and audit only when the operation
                // succeeded.
                if (null != args.getOperationResult() && args.getOperationResult().isSuccess()) {
                    this.getModel().setDataChanged(false);
                }
                // The child refresh runs only on the page that owns the step.
                if (isCurrentPage(args) && args.getOperationResult().isSuccess()) {
                    doRefreshChildPage(args);
                }
                break;
            case "confirmchange":
                if (isCurrentPage(args) && args.getOperationResult().isSuccess()) {
                    // After a successful confirm change the form turns read-only and is refreshed,
                    // and the buttons are reset from the active tab by passing 0.
                    setPageStatus(OperationStatus.VIEW);
                    doRefreshChildPage(args);
                    this.resetCurrentPageButton(0);
                }
                break;
            case "unsubmit":
                if (isCurrentPage(args) && args.getOperationResult().isSuccess()) {
                    // After a successful unsubmit the form reopens in add-new status.
                    setPageStatus(OperationStatus.ADDNEW);
                    doRefreshChildPage(args);
                }
                break;
            default:
                break;
        }
    }

    private void setPageStatus(OperationStatus status) {
        this.getView().setStatus(status);
    }

    /**
     * Hook with an empty default, run after a successful submit, audit, confirm change or unsubmit
     * on the owning page.
     */
    protected void doRefreshChildPage(AfterDoOperationEventArgs args) {
    }

    private void refreshBarVisible(AfterDoOperationEventArgs args) {
        String entityId = this.getView().getEntityId();
        // Skipped for entity ids that contain "his"; otherwise a successful move with status A
        // hides both the enable and disable bar items.
        if (!entityId.contains("his")) {
            String status = (String) getModel().getValue("status");
            OperationResult operationResult = args.getOperationResult();
            if (null != operationResult && operationResult.isSuccess() && SWCStringUtils.equals(status, "A")) {
                this.getView().setVisible(Boolean.FALSE, "bar_disable", "bar_enable");
            }
        }
    }

    private void toNextPage(AfterDoOperationEventArgs args) {
        if (isCurrentPage(args)) {
            // Drops the flag that was set before the intermediate save in beforeToNextPage, so it
            // does not outlast the page move.
            this.getView().getPageCache().remove("skipValidateVersionChange");
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        // The target comes from the option, not from curpage: nowCurrencyPage "2" leads to step 3.
        // The value is stored by the before-hooks through setCurPageToOption.
        toPage(Integer.parseInt(option.getVariableValue(OPTION_CURRENCY_PAGE)) + 1);
    }

    private void toLastPage(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        toPage(Integer.parseInt(option.getVariableValue(OPTION_CURRENCY_PAGE)) - 1);
    }

    private void toPage(int page) {
        int minPage = 1;
        int maxPage = pageMap.size();
        // Out-of-range targets are ignored; for example, next from step 4 asks for 5 and nothing
        // changes. setTab acts only on the owning page.
        if (page <= maxPage && page >= minPage) {
            setTab(page);
        }
    }

    private void beforeToNextPage(BeforeDoOperationEventArgs args) {

        boolean isSave = false;
        BigDecimal curPage = (BigDecimal) this.getModel().getValue("curpage");
        // Only the page that owns the current step saves and validates; other pages let the
        // operation through untouched.
        if (getIndex() == curPage.intValue()) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(VARIABLEVALUE__ISTOPAGE, Boolean.TRUE.toString());
            setCurPageToOption(operateOption);
            String status = (String) getModel().getValue("status");
            String tempPageStatusView = (String) this.getView().getFormShowParameter().getCustomParam("tempPageStatusView");
            if (null != tempPageStatusView && SWCStringUtils.equals(tempPageStatusView, "1")) {
                // 查看状态页面无需保存
                isSave = true;
            } else if (SWCStringUtils.equals(status, "A")
                    && getModel().getDataChanged()) {
                // Marks the save as part of page navigation, then saves with isToPage and the step
                // set; a failed save cancels the move.
                this.getView().getPageCache().put("skipValidateVersionChange", "1");
                OperationResult result = this.getView().invokeOperation("save", operateOption);
                isSave = result.isSuccess();
            } else {
                // Unchanged data, or a status other than A, needs no save.
                isSave = true;
            }

            if (isSave) {
                FormOperate formOperate = (FormOperate) args.getSource();
                OperateOption option = formOperate.getOption();
                // Stores the step on the navigation operation itself so afterDoOperation can
                // compute the target; a value already there is kept.
                setCurPageToOption(option);
                // 未设置忽略校验且状态为A时校验当前页数据
                String status1 = (String) getModel().getValue("status");
                if (!option.tryGetVariableValue(OPTION_IGNORE_VALIDATE, new RefObject<String>()) && SWCStringUtils.equals(status1, "A")) {
                    veriDataIntegrityBeforeDoOperation(args);
                }
            } else {
                args.setCancel(true);
            }
        }
    }

    private void beforeToLastPage(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        //返回上一页的时候，不会校验数据，但是要返回正确的上一页
        setCurPageToOption(option);
    }

    private void setCurPageToOption(OperateOption option) {
        // Fills the variable only when it is absent, so a value set earlier by a hook or a caller
        // wins.
        if (!option.tryGetVariableValue(OPTION_CURRENCY_PAGE, new RefObject<String>())) {
            BigDecimal curPage = (BigDecimal) this.getModel().getValue("curpage");
            option.setVariableValue(OPTION_CURRENCY_PAGE, String.valueOf(curPage.intValue()));
        }
    }

    private void veriDataIntegrityBeforeDoOperation(BeforeDoOperationEventArgs args) {
        // Skipped if something has already cancelled the operation.
        if (isCurrentPage(args) && !args.isCancel()) {
            veriDataIntegrityInCurrentPage(args);
        }
    }

    /**
     * Prefers the step carried in the operation and falls back to curpage when it is empty. A
     * variable of "3" on a page whose index is 3 gives true whatever curpage holds.
     */
    private boolean isCurrentPage(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        Map<String, String> variables = option.getVariables();
        String curPageStr = variables.get(OPTION_CURRENCY_PAGE);
        BigDecimal curPage = null;
        if (SWCStringUtils.isEmpty(curPageStr)) {
            curPage = (BigDecimal) this.getModel().getValue("curpage");
        } else {
            curPage = new BigDecimal(curPageStr);
        }
        return getIndex() == curPage.intValue();
    }

    /**
     * Same test for the after-operation event, reading the same option variable.
     */
    private boolean isCurrentPage(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        Map<String, String> variables = option.getVariables();
        String curPageStr = variables.get(OPTION_CURRENCY_PAGE);
        BigDecimal curPage = null;
        if (SWCStringUtils.isEmpty(curPageStr)) {
            curPage = (BigDecimal) this.getModel().getValue("curpage");
        } else {
            curPage = new BigDecimal(curPageStr);
        }
        return getIndex() == curPage.intValue();
    }

    private void initCurrencyPage(int toPage) {
        if (getIndex() == toPage) {
            initPage();
        }
    }

    /**
     * Called when this page's own tab is selected.
     */
    protected abstract void initPage();


    /**
     * Called only on the owning page, when status is A, validation is not ignored and nothing has
     * cancelled the operation.
     */
    protected abstract void veriDataIntegrityInCurrentPage(BeforeDoOperationEventArgs args);


    /**
     * The step number this page owns, matched against pageMap keys, curpage and the option
     * variable.
     */
    protected abstract int getIndex();

    /**
     * 设置显示的tab页
     */
    protected void setTab(int toPage) {
        // Acts only on the owning page; a step with no tab key in pageMap leaves the tab and
        // curpage unchanged.
        Integer index = getIndex();
        if (index != null && index.equals(toPage)) {
            String tabKey = pageMap.get(toPage);
            Tab tab = this.getControl("tabap");
            if (SWCStringUtils.isNotEmpty(tabKey)) {
                tab.activeTab(tabKey);
                setFlexPanelTop("conentpanel");
                this.getModel().setValue("curpage", new BigDecimal(String.valueOf(toPage)));
            }
        }
    }


    /**
     * 设置panel到顶部
     */
    private void setFlexPanelTop(String flexPanel) {
        Map<String, Object> metaMap = new HashMap<>(16);
        metaMap.put("scrollTop", Boolean.TRUE);
        // Sets scrollTop in the panel's metadata and sends a client command so the panel scrolls
        // back to its top.
        this.getView().updateControlMetadata(flexPanel, metaMap);
        this.getView().executeClientCommand("panelScrollTop", new Object[]{flexPanel});
    }

    /**
     * 获得返回的数据ID
     */
    protected List<Long> getReturnDataIds(ListSelectedRowCollection rows) {
        List<Long> returnIds = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            // Every primary key must be a Long; any other key type fails the cast.
            returnIds.add((Long) row.getPrimaryKeyValue());
        }
        return returnIds;
    }


    /**
     * When the closed form returns true, next-page runs again with ignoreValidate set, so the move
     * goes ahead without validating again; any other return data does nothing.
     */
    protected void confirmIsContinue(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData instanceof Boolean) {
            Boolean isContinue = (Boolean) returnData;
            if (isContinue) {
                OperateOption op = OperateOption.create();
                op.setVariableValue(OPTION_IGNORE_VALIDATE, Boolean.TRUE.toString());
                this.getView().invokeOperation("donothing_nextpage", op);
            }
        }
    }


    /**
     * Linear search that returns the first key whose value equals val, or 1 if none does; val must
     * not be null.
     */
    private int getKeyByValue(Map<Integer, String> map, Object val) {
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            if (val.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return 1;
    }

    /**
     * 校验之后，进行提示
     */
    public void showErrorResults(List<ValidateResult> results, BeforeDoOperationEventArgs args) {
        List<String> allWorningMsg = new ArrayList<>(10);
        List<String> errorMsg = new ArrayList<>(10);
        // Any failed result cancels the operation, whatever its level.
        boolean hasError = false;
        for (ValidateResult result : results) {
            if (!result.isSuccess()) {
                hasError = true;
                ErrorLevel level = result.getLevel();
                if (ErrorLevel.FatalError.equals(level) || ErrorLevel.Error.equals(level)) {
                    errorMsg.addAll(result.getErrorList());
                }
                if (ErrorLevel.Warning.equals(level)) {
                    allWorningMsg.addAll(result.getErrorList());
                }
            }
        }
        if (hasError) {
            // 有校验失败时取消操作
            args.setCancel(true);
        }
        // 有校验失败信息
        if (!errorMsg.isEmpty()) {
            // Errors take priority: when any exist, warnings are not shown.
            showErrorForm(errorMsg, args);
            return;
        }
        // 没有校验失败，有等级为Warning的校验信息
        if (!allWorningMsg.isEmpty()) {
            // Only warnings remain, so the confirm hook, a no-op here, decides how to present
            // them.
            showWarningConfirmForm(allWorningMsg, args);
        }
    }

    /**
     * 展示提示信息
     */
    private void showErrorForm(List<String> allErrorMsg, BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        if (!allErrorMsg.isEmpty()) {
            // One message goes to a tip notification; several go to an operation result form
            // titled with the operation name, with a summary naming the bill's number.
            if (allErrorMsg.size() == 1) {
                this.getView().showTipNotification(allErrorMsg.get(0));
            } else {
                String tempMessage = ResManager.loadKDString("“{0}”有内容未按要求填写。", "SalaryStandardCommonValidateEdit_2", "swc-hcdm-formplugin");
                String message = MessageFormat.format(tempMessage, this.getModel().getValue("number"));
                FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(source.getOperateName().getLocaleValue(), message, allErrorMsg);
                this.getView().showForm(parameters);
            }
        }
    }

    /**
     * Empty by default; a subclass may show a confirm form whose callback can use
     * confirmIsContinue.
     */
    protected void showWarningConfirmForm(List<String> allWarningMsg, BeforeDoOperationEventArgs args) {
    }

    /**
     * 清除跟类型关联数据
     */
    public void clearTypeRelationInfo() {
        // The clears run between beginInit and endInit, and each entry and field is refreshed on
        // the view after it is reset.
        getModel().beginInit();
        DynamicObject dataEntity = (DynamicObject) getModel().getDataEntity(true);
        for (String entryId : typeRelationEntryIds) {
            DynamicObjectCollection dyc = dataEntity.getDynamicObjectCollection(entryId);
            dyc.clear();
            this.getView().updateView(entryId);
        }

        for (String fieldId : typeRelationFieldIds) {
            this.getModel().setValue(fieldId, null);
            this.getView().updateView(fieldId);
        }

        this.getModel().endInit();
    }

    /**
     * 同步删除标准表内数据到主表
     */
    public void doDeleteContrastData(DeleteResult deleteResult) {
        // Rebuilds the standard data from the appliedrange, contrastps and contrastsumdata
        // entries, applies the deleted rows to its contrast rows, then writes those rows back to
        // the parent entry through the grid helper.
        List<ContrastRowDataEntity> delContrastRowDataEntities = deleteResult.getContrastData();
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
        SalaryStandardEntryData tabObj = (SalaryStandardEntryData) EntityConverter.fetchEntityFromModelWithEntryName(dataEntity,
                "appliedrange",
                "contrastps",
                "contrastsumdata");
        List<ContrastRowDataEntity> contrastDataEntities = tabObj.getContrastRowEntities();
        ContrastDataHelper.afterDelContrastRowData(contrastDataEntities, delContrastRowDataEntities);
        ContrastRelationSettingGridHelper.updateToParentEntry(contrastDataEntities, getView(), false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }
}
