/*
 * Shows the operation-result tip page. It sets the caption "confirmation notice" and fills the
 * label with "congratulations, %s succeeded", where %s is the "tipsContent" passed by the opening
 * page. Its login button opens the PC or H5 login page for the current client, forwarding the
 * "adjConfirmPersonId" it received.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.AdjConfirmHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 返回结果页面
 */
public class AdjOperationResultTipsPlugin extends AbstractBasePlugIn {

    /**
     * Control keys used to look up the message label and the login button.
     */
    private static String TIPS_CONTENT = "tipscontent";
    private static String TO_LOGIN_BUTTON = "tologinbutton";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        Button btLogin = this.getControl(TO_LOGIN_BUTTON);
        btLogin.addClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        showParameter.setCaption(ResManager.loadKDString("确认通知", "AdjOperationResultTipsPlugin_0", "swc-hcdm-formplugin", new Object[0]));
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // begin 更改标签文案
        super.beforeBindData(eventObject);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String tipsContent = (String) showParameter.getCustomParam("tipsContent");

        // If the opener passed no "tipsContent", String.format inserts "null" into the message.
        String formatContent = String.format(Locale.ROOT, ResManager.loadKDString("恭喜您%s成功。", "AdjOperationResultTipsPlugin_1", "swc-hcdm-formplugin", new Object[0]), tipsContent);
        Label label = this.getControl(TIPS_CONTENT);
        label.setText(formatContent);

        // end 更改标签文案
    }


    @Override
    public void click(EventObject evt) {
        // The cast assumes a Button; only the login button is given a listener in
        // registerListener.
        Button source = (Button) evt.getSource();

        if (StringUtils.equals(source.getKey(), TO_LOGIN_BUTTON)) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Long adjConfirmPersonId = (Long) showParameter.getCustomParam("adjConfirmPersonId");

            String client;
            // A model type containing "mobileform" is treated as the "Mobile" client, as on the
            // reset-password page.
            if (StringUtils.contains((showParameter.getFormConfig()).getModelType(), "mobileform")) {
                client = "Mobile";
            } else {
                client = RequestContext.get().getClient();
            }
            // Picks the PC login form or the H5 login form; non-PC clients then get a floating
            // mobile parameter instead of a modal.
            String formId = AdjConfirmHelper.formShowFormIdBySource(client, "hcdm_pcadjlogin", "hcdm_h5adjlogin");
            FormShowParameter targetParam = new FormShowParameter();
            ShowType showType = ShowType.Modal;

            if (!AdjConfirmHelper.isPcSource(client)) {
                targetParam = new MobileFormShowParameter();
                showType = ShowType.Floating;
            }

            targetParam.setFormId(formId);
            targetParam.getOpenStyle().setShowType(showType);
            targetParam.setCustomParam("adjConfirmPersonId", adjConfirmPersonId);
            // The login page is opened as a child of this tip page.
            targetParam.setParentPageId(this.getView().getFormShowParameter().getPageId());
            this.getView().showForm(targetParam);
        }
    }
}
