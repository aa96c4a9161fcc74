/*
 * Adjusts the workflow approval page that hosts this salary-adjustment bill and, when the bill's
 * scheme enables it, opens the smart-analysis tab in that page. Everything applies only when the
 * parent form is "wf_approvalpage_bac". loadData restyles the parent and registers the
 * "APPR_CALLBACK" client callback, and a change to totalamount registers it again. When the
 * callback returns, clientCallBack checks salaryadjscm.islittlek, shows and renames the tab, and
 * opens the analysis. It then pushes the parent view's pending changes to the client.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.workflow.design.plugin.AbstractWorkflowPlugin;
import kd.bos.workflow.engine.WfUtils;
import kd.swc.hcdm.business.adjapprbill.AdjApprovalGridHelper;
import kd.swc.hcdm.common.enums.AdjNineGridSourceEnum;

/**
 * 具体审批节点单据扩展插件
 *
 */
public class AdjApprovalBillExtPlugin extends AbstractWorkflowPlugin implements ICloseCallBack {

    /**
     * Keys of the tab page and panel in the parent approval view that are made visible and
     * relabeled before the analysis opens.
     */
    private static final String TABAP_BIZTAB = "tabpageap_biztab";
    private static final String PANELAP_BIZPANEL = "flexpanelap_bizpanel";

    /**
     * Runs only when embedded in a parent view; a standalone bill page returns at once and gets
     * neither the styling nor the callback.
     */
    @Override
    public void loadData(LoadDataEventArgs args) {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        if ("wf_approvalpage_bac".equals(parentFormId)) {
            parentView.setVisible(Boolean.FALSE, new String[]{"float_flexpanelap"});
            Style style = new Style();
            Margin margin = new Margin();
            margin.setTop("12px");
            style.setMargin(margin);
            Map<String, Object> control = new HashMap<>();
            control.put("s", style.getStyle());
            parentView.updateControlMetadata("flexpanelap", control);

            Map<String, Object> bgControl = new HashMap<>();
            bgControl.put("bc", "#ebeef2");
            parentView.updateControlMetadata("flexpanelap12", bgControl);

            // The callback defers the smart-analysis step until the client answers. sendFormAction
            // flushes the hidden panel, the 12px top margin and the background change on the
            // parent view, so they take effect on the client.
            this.getView().addClientCallBack("APPR_CALLBACK");
            this.getView().sendFormAction(parentView);
        }
    }

    private void editLittleKTabPageName(IFormView parentView){
        parentView.setVisible(Boolean.TRUE, new String[]{TABAP_BIZTAB, PANELAP_BIZPANEL});// 设置标签页可见
        Map<String, Object> prop = new HashMap<String, Object>(1);
        prop.put("text", WfUtils.getPromptWordLocaleString("智能分析", "AdjApprovalBillExtPlugin_0", "swc-hcdm-formplugin"));
        parentView.updateControlMetadata(TABAP_BIZTAB, prop);
    }

    /**
     * A new totalamount queues the callback again, so the analysis card is rebuilt from the
     * current amount on the approval page.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        switch (name) {
            case "totalamount":
                String parentFormId = this.getView().getFormShowParameter().getParentFormId();
                if ("wf_approvalpage_bac".equals(parentFormId)) {
                    this.getView().addClientCallBack("APPR_CALLBACK");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Acts only on the callback registered by this plugin. When salaryadjscm.islittlek is false,
     * nothing is shown and no form action is sent.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent clientCallBackEvent) {
        if ("APPR_CALLBACK".equals(clientCallBackEvent.getName())) {
            boolean enableLittleK = this.getModel().getDataEntity().getBoolean("salaryadjscm.islittlek");
            if (enableLittleK) {
                IFormView parentView = this.getView().getParentView();
                editLittleKTabPageName(parentView);//修改智能分析标签页名称
                //打开智能分析
                openLittleKAnalyze(parentView);
                //刷新页面
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * The analysis helper gets the parent page, this bill view and the nine-grid view. That view
     * is looked up by a page id kept in this view's page cache.
     */
    private void openLittleKAnalyze(IFormView parentView) {
        String nineGridPageId = this.getPageCache().get("ninegridpageid");
        IFormView nineView = this.getView().getView(nineGridPageId);
        AdjApprovalGridHelper.openLittleKFromApprovePage(parentView, this.getView(), nineView, AdjNineGridSourceEnum.ADJAPPROVEBILL);
        // Sets a flag in the parent page's cache marking that the analysis page has been opened.
        parentView.getPageCache().put("littleKPageFinish", "true");
    }
}
