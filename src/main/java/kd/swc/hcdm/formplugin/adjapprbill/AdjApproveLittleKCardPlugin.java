/*
 * Fills the smart-analysis card shown for an adjustment bill. The title and a content template
 * come in as custom parameters. It resolves the bill view and an optional nine-grid chart view,
 * then collects the placeholder names in the template and queries their values from those views.
 * Placeholders are replaced together with a combined adjustment amount, and the result goes into
 * the rich text control.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hcdm.business.adjapprbill.AdjApprovalLittleKHelper;
import kd.swc.hcdm.business.adjapprbill.DecAdjApprGridHelper;

/**
 * 调薪单提交时智能工作小K卡片
 *
 */
public class AdjApproveLittleKCardPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(AdjApproveLittleKCardPlugin.class);

    private static final String KEY_TITLE = "title";

    private static final String KEY_POSITIONTYPE = "positiontype";

    private static final String KEY_CONTENT = "content";

    @Override
    public void beforeBindData(EventObject eventObject) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String title = (String) formShowParameter.getCustomParam("title");
        String content = (String) formShowParameter.getCustomParam("content");
        String approveBillPageId = (String) this.getView().getFormShowParameter().getCustomParam("approveBillPageId");
        IFormView billView = null;
        // A given approveBillPageId is looked up among the parent view's child views; without it,
        // the parent itself is taken as the bill view. If neither yields a view, the card stays
        // empty, title included.
        if (StringUtils.isNotEmpty(approveBillPageId)) {
            billView = this.getView().getParentView().getView(approveBillPageId);
        }
        else{
            billView = this.getView().getParentView();
        }
        if (billView == null ) {
            log.error("approveBillPage is null, can not open little K.");
            return;
        }
        // The grid view is optional and stays null when no chart page id is passed; the parameter
        // query receives null in that case.
        IFormView gridView = null;
        String nineGridChartPageId = (String) formShowParameter.getCustomParam("nineGridChartPageId");
        if (StringUtils.isNotBlank(nineGridChartPageId)){
            gridView = this.getView().getView(nineGridChartPageId);
        }

        Label label = (Label) this.getView().getControl("title");
        label.setText(title);

        // 解析标签
        List<String> paramNames = AdjApprovalLittleKHelper.collectLittleKTplParamNames(content);
        Map<String, Map<String, List<String>>> paramValues = AdjApprovalLittleKHelper.queryLittleKTplParamValue(billView, gridView,
            new HashSet<>(paramNames));

        //调薪金额格式化后排序，用"+"拼接
        Map<String, BigDecimal> amountResultMap = DecAdjApprGridHelper.getAmountResultList(billView.getModel());
        List<String> amountResultList = DecAdjApprGridHelper.getFormatAmountResult(amountResultMap, billView.getModel());
        Collections.sort(amountResultList);
        String totalAmount = StringUtils.join(amountResultList.toArray(), "+");

        // 替换占位符
        content = AdjApprovalLittleKHelper.generateLittleKCardText(totalAmount, content, paramValues);
        RichTextEditor richTextEditor = (RichTextEditor) this.getView().getControl("htmlap");
        richTextEditor.setText(content);
    }
}
