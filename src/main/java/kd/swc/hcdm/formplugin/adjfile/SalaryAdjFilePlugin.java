/*
 * Runs the page that hosts one file, keyed by the custom parameter key_custom_param_fileid. On
 * bind and on refresh, it reads the status again from SalaryAdjFileServiceHelper, sets which
 * toolbar buttons show, loads a summary page and one container page per SalaryAdjFilePartViewEnum
 * value, and shows a right sidebar page for statuses C and D. Toolbar operations arrive in
 * afterDoOperation. Submit, unsubmit and effect run as "submit", "unsubmit" and "audit" on the
 * base-info entity for this file id, followed by a full refresh on success. beforeDoOperation
 * blocks submit while a cached marker under hcdm_adjfileinfo is present.
 */
package kd.swc.hcdm.formplugin.adjfile;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hcdm.business.decadjrecordrevision.DecAdjRecordRevisionHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileCacheHelper;
import kd.swc.hcdm.business.salaryadjfile.AdjFileFormHelper;
import kd.swc.hcdm.business.salaryadjfile.dao.SalaryAdjFileServiceHelper;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartEnum;
import kd.swc.hcdm.common.enums.SalaryAdjFilePartViewEnum;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 定调薪档案打开页
 */

public class SalaryAdjFilePlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(SalaryAdjFilePlugin.class);
    /**
     * The sidebar page is shown into the sideap container, while initSideBar toggles the
     * visibility of "rightap".
     */
    private final String AP_RIGHT_SIDEBAR = "sideap";
    private static final String CLOSECALLBACKID_VIEW = "closecallbackid_view";
    private static final String BAR_SUBMIT = "bar_submit";
    private static final String BAR_UNSUBMIT = "bar_unsubmit";
    private static final String BAR_AUDIT = "bar_audit";
    /**
     * The three donothing keys only trigger invokeFileOp; donothing_effect maps to the "audit"
     * file operation.
     */
    private static final String OP_SUBMIT = "donothing_submit";
    private static final String OP_UNSUBMIT = "donothing_unsubmit";
    private static final String OP_AUDIT = "donothing_effect";

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        String fileId = this.getFileId();
        String adjFileStatu = SalaryAdjFileServiceHelper.getAdjFileStatuByFileId(fileId);
        // D、E状态时隐藏提交、撤销提交和生效按钮
        if (adjFileStatu.equals("D") || adjFileStatu.equals("E")) {
            // For status D, initToolBar falls into its default branch and changes nothing, so this
            // line is what keeps the three buttons hidden for D.
            this.getView().setVisible(Boolean.FALSE, BAR_SUBMIT, BAR_UNSUBMIT, BAR_AUDIT);
        }
        // 初始化工具栏状态
        initToolBar();
        // 初始化定调薪摘要页
        initSummaryPage();
        // 初始化档案各部分页签
        initAllPartOfAdjFilePage();
        // 初始化右侧栏
        initSideBar();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // 取消操作后将当前编辑页加载回单据
            case "donothing_cancel":
                cancelAndRefresh(args);
                break;
            case "donothing_addnew":
                // The form to show comes whole from DecAdjRecordRevisionHelper.partAddnew; no
                // entity id from the operation is passed to it here.
                getView().showForm(DecAdjRecordRevisionHelper.partAddnew());
                break;
            // 提交、撤销提交、生效均在档案基础信息上执行
            case OP_SUBMIT:
                this.invokeFileOp("submit");
                break;
            case OP_UNSUBMIT:
                this.invokeFileOp("unsubmit");
                break;
            case OP_AUDIT:
                this.invokeFileOp("audit");
                break;
            case "donothing_refresh":
                refresh();
                break;
            default:
                break;
        }
    }

    // 刷新当前页面数据
    private void refresh() {
        // 重新读取档案状态，并刷新工具栏、各页签和右侧边栏
        String fileId = this.getFileId();
        String adjFileStatu = SalaryAdjFileServiceHelper.getAdjFileStatuByFileId(fileId);
        // Unlike beforeBindData, refresh writes the new status into the "status" custom parameter,
        // so code that reads it afterwards sees the current value.
        this.getView().getFormShowParameter().setCustomParam("status", adjFileStatu);
        if (adjFileStatu.equals("D") || adjFileStatu.equals("E")) {
            this.getView().setVisible(Boolean.FALSE, BAR_SUBMIT, BAR_UNSUBMIT, BAR_AUDIT);
        }
        // These are the same steps as beforeBindData, and each one reads the status from the
        // service again, so they all act on the latest state.
        initToolBar();
        initSummaryPage();
        initAllPartOfAdjFilePage();
        initSideBar();
    }

    private void initToolBar() {
        String fileId = this.getFileId();
        String fileStatus = SalaryAdjFileServiceHelper.getAdjFileStatuByFileId(fileId);
        // A shows only submit; B shows unsubmit and audit; C and E hide all three. D or any other
        // value leaves visibility as it already was.
        switch (fileStatus) {
            // A状态显示提交按钮,隐藏撤销提交和生效按钮
            case "A":
                this.getView().setVisible(Boolean.TRUE, BAR_SUBMIT);
                this.getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT);
                this.getView().setVisible(Boolean.FALSE, BAR_AUDIT);
                break;
            case "B":
                this.getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
                this.getView().setVisible(Boolean.TRUE, BAR_UNSUBMIT);
                this.getView().setVisible(Boolean.TRUE, BAR_AUDIT);
                break;
            case "C":
                this.getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
                this.getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT);
                this.getView().setVisible(Boolean.FALSE, BAR_AUDIT);
                break;
            case "E":
                this.getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
                this.getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT);
                this.getView().setVisible(Boolean.FALSE, BAR_AUDIT);
                break;
            default:
                break;
        }
    }

    private void invokeFileOp(String opName) {
        // This flag decides whether finally refreshes the page. It is cleared on a failed result
        // or an exception, and stays true on every other return.
        boolean isValidateSucess = true;
        OperationResult operationResult;
        try {
            String entityId = SalaryAdjFilePartEnum.baseInfo.getEntityId();
            String fileId = getFileId();
            // Long.valueOf throws NumberFormatException for a missing or non-numeric id; the catch
            // turns that into the error notification with no refresh.
            Object[] ids = {Long.valueOf(fileId)};
            operationResult = OperationServiceHelper.executeOperate(opName, entityId, ids, OperateOption.create());
            if (!operationResult.isSuccess()) {
                isValidateSucess = false;
                getView().showOperationResult(operationResult);
                // The flag is cleared before this return, so finally skips the refresh and the
                // page keeps its pre-operation state.
                return;
            }
            String message = operationResult.getMessage();
            if (!operationResult.isShowMessage() || message == null) {
                // Nothing is shown when there is no message to display, but the flag is still
                // true, so the page still refreshes.
                return;
            }
            if (SWCStringUtils.isNotEmpty(message) && message.contains("adjfilecertwarn")) {
                ValidateResultCollection validateResult = operationResult.getValidateResult();
                // The marker is stripped only when validation passed; otherwise the message is
                // shown with "adjfilecertwarn" left in, e.g. "done adjfilecertwarn" becomes "done
                // " only on success.
                if (validateResult.isSuccess()) {
                    // 校验通过时去掉消息中的证照警告标记
                    message = message.replace("adjfilecertwarn", "");
                    operationResult.setMessage(message);
                }
            }
            getView().showOperationResult(operationResult);
        } catch (Exception e) {
            log.info("failure of submit file -> error message : {}", e);
            getView().showErrorNotification(
                ResManager.loadKDString("操作失败。", "SingleAddPersonFilePlugin_10", "swc-hsas-formplugin"));
            isValidateSucess = false;
        } finally {
            if (isValidateSucess) {
                refresh();
            }
        }
    }

    /**
     * 取消操作后将当前视图重新加载到档案头中
     */
    private void cancelAndRefresh(AfterDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        OperateOption option = source.getOption();
        // var_entityid is the option variable set by the page that invoked the operation, the same
        // way the empty-state page sets it for donothing_addnew.
        String entityId = option.getVariableValue("var_entityid");
        FormShowParameter formShowParameter =
            AdjFileFormHelper.getFormShowParameterByEntityId(entityId, getView().getFormShowParameter());
        // This matches initAllPartOfAdjFilePage, where BaseShowParameter parts are made
        // non-collapsible and their visibility is left fixed.
        if (formShowParameter instanceof BaseShowParameter) {
            // 直接显示的page，不处理显隐
            return;
        }

        // 非BaseShowParameter的情况，控制是否可显隐的情况才有效
        SalaryAdjFilePartEnum salaryAdjFilePartEnum = SalaryAdjFilePartEnum.getEnumByEntityId(entityId);
        // When no parameter comes back for the entity, the part's container is hidden. Otherwise
        // it is made collapsible, expanded and reloaded with a fresh form.
        boolean visible = (formShowParameter != null);
        getView().setVisible(visible, salaryAdjFilePartEnum.getTargetKey());
        setCollapseAble(getView(), salaryAdjFilePartEnum.getTargetKey(), true, false);
        if (visible) {
            getView().showForm(formShowParameter);
        }
    }

    private String getFileId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The result is null when the opener did not pass key_custom_param_fileid; callers use it
        // without a check.
        String fileId = (String) formShowParameter.getCustomParam("key_custom_param_fileid");
        return fileId;
    }

    /**
     * 初始化右侧边栏
     */
    private void initSideBar() {
        if (this.isShowSideBar()) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"rightap"});
            showRightSideBar();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"rightap"});
        }
    }

    /**
     * 是否显示边栏
     */
    private boolean isShowSideBar() {
        String fileId = this.getFileId();
        String adjFileStatu = SalaryAdjFileServiceHelper.getAdjFileStatuByFileId(fileId);
        // Only C and D show the sidebar; A, B, E and any other status hide "rightap".
        return SWCStringUtils.equals(adjFileStatu, "C")
            || SWCStringUtils.equals(adjFileStatu, "D");
    }

    /**
     * 加载右侧栏页面信息
     */
    private void showRightSideBar() {
        FormShowParameter parent = this.getView().getFormShowParameter();
        String fileId = (String) parent.getCustomParam("key_custom_param_fileid");
        FormShowParameter right = new FormShowParameter();
        right.setFormId("hcdm_filerightpage");
        right.setCustomParam("key_custom_param_fileid", fileId);
        right.setCustomParam("hsbs_entitytype_id", "1020");
        right.setCustomParam("currentObjectPKId", fileId);
        // isHistoryPage is forwarded unchanged from this page's own parameters, so the sidebar
        // follows the same history mode.
        right.setCustomParam("isHistoryPage", parent.getCustomParam("isHistoryPage"));

        OpenStyle openStyle = right.getOpenStyle();
        // InContainer with target sideap embeds the page in this form instead of opening a new
        // window.
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey(AP_RIGHT_SIDEBAR);
        this.getView().showForm(right);
    }

    private void initSummaryPage() {
        FormShowParameter summaryFormShowParameter =
            AdjFileFormHelper.getSummaryFormShowParameter(this.getView().getFormShowParameter(), "summary");
        // The summary page id is recorded before the form is shown, in the same order used for the
        // part pages below.
        AdjFileCacheHelper.putSummaryPageCache(summaryFormShowParameter.getPageId());
        this.getView().showForm(summaryFormShowParameter);
    }

    private void initAllPartOfAdjFilePage() {
        SalaryAdjFilePartViewEnum[] allParts = SalaryAdjFilePartViewEnum.values();
        for (SalaryAdjFilePartViewEnum salaryAdjFilePartEnum : allParts) {
            FormShowParameter param =
                AdjFileFormHelper.buildSalaryAdjFilePage(salaryAdjFilePartEnum, this.getView().getFormShowParameter());

            // A null param is not a BaseShowParameter, so it is marked collapsible here but then
            // hidden by the visibility step.
            boolean isCollapseAble = !(param instanceof BaseShowParameter);
            setCollapseAble(this.getView(), salaryAdjFilePartEnum.getTargetKey(), isCollapseAble, false);

            // Equivalent to param != null; only parts that got a parameter are cached and shown.
            boolean visible = (null == param ? false : true);
            this.getView().setVisible(visible, salaryAdjFilePartEnum.getTargetKey());

            if (visible) {
                // 缓存表单
                AdjFileCacheHelper.putPageCache(this.getView(), salaryAdjFilePartEnum, param);
                this.getView().showForm(param);
            }
        }
    }

    /**
     * 设置各部分是否可收缩
     */
    private void setCollapseAble(IFormView view, String targetKey, boolean isCollapseAble, boolean isCollapse) {

        // targetKey must name a container control on this view; otherwise the cast throws
        // ClassCastException.
        Container container = (Container)(Object)view.getControl(targetKey);
        container.setCollapseable(isCollapseAble);
        // Both callers pass false, so every part they touch is left expanded.
        container.setCollapse(isCollapse);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        FormOperate formOperate = (FormOperate)beforeDoOperationEventArgs.getSource();
        // 档案提交时，校验定调薪基础信息是否有编辑未保存的界面，并提示
        if (StringUtils.equals(OP_SUBMIT, formOperate.getOperateKey())) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            String adjFileModifyCacheKey = "hcdm_adjfileinfo";
            // Only presence is tested, so any stored value, even Boolean.FALSE, counts as unsaved
            // and blocks submit.
            Boolean adjFileModifyCache = pageCache.get(adjFileModifyCacheKey, Boolean.class) != null;
            if (adjFileModifyCache) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("定调薪档案基本信息没有保存，不能进行提交操作。", "SalaryAdjFilePlugin_4", "swc-hcdm-formplugin"));
                // Cancelling here stops donothing_submit, so the file "submit" in afterDoOperation
                // does not run for this click.
                beforeDoOperationEventArgs.setCancel(true);
            }
        }
    }
}
