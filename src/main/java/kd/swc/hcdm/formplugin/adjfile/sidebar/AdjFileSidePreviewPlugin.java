/*
 * Before binding, builds the summary form's show parameter from this view's own show parameter
 * through AdjFileFormHelper, targeting the flexpanelaptop panel, and shows it, so the side preview
 * page opens with the summary embedded.
 */
package kd.swc.hcdm.formplugin.adjfile.sidebar;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hcdm.business.salaryadjfile.AdjFileFormHelper;

/**
 * 变动单侧边栏，公共页面
 */
public class AdjFileSidePreviewPlugin extends AbstractFormPlugin {

    private static final String FLEX_PANEL_TOP = "flexpanelaptop";

    @Override
    public void beforeBindData(EventObject eventObject) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        FormShowParameter summaryFormShowParameter = AdjFileFormHelper.getSummaryFormShowParameter(
                formShowParameter, FLEX_PANEL_TOP);
        this.getView().showForm(summaryFormShowParameter);
    }
}
