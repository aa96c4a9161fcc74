/*
 * Runs the reset-password page. When the "finish" button is clicked, it checks the format of the
 * new password and asks the approval service to reset the password for the person id passed in by
 * the opener. It logs the outcome either way. On success it also clears a cached login-error entry
 * and opens a result-tip page. The person id arrives as custom parameter "adjConfirmPersonId" and
 * is forwarded to the tip page, together with the localized "password change" text that the tip
 * page puts into its message.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmPasswordType;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 重置密码页面
 */
public class AdjConfirmResetPassPlugin extends AbstractBasePlugIn {


    /**
     * The service is obtained once per plugin instance through DomainFactory and serves both the
     * password reset and the password-type lookup after a successful reset.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // Only the finish button is given a listener, and click() acts only when the source key is
        // "finish".
        Button butFinish = this.getControl("finish");
        butFinish.addClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        // The caption is set before the form opens and reuses the login page's resource key, so
        // this page shows the same "login" title.
        showParameter.setCaption(ResManager.loadKDString("登录", "AdjConfirmInitLoginPlugin_0", "swc-hcdm-formplugin", new Object[0]));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView formView = this.getView();
        Control sControl = (Control) evt.getSource();
        if (StringUtils.equals("finish", sControl.getKey())) {
            // This text is passed to the result-tip page as "tipsContent", which formats it into
            // its "congratulations, %s succeeded" message.
            String tipsContent = ResManager.loadKDString("密码修改", "AdjConfirmResetPassPlugin_1", "swc-hcdm-formplugin", new Object[0]);
            MultiLangEnumBridge opName = new MultiLangEnumBridge("密码修改", "AdjConfirmResetPassPlugin_1", "swc-hcdm-formplugin");

            FormShowParameter showParameter = this.getView().getFormShowParameter();
            // The value is cast to Long as received; if the opener did not supply it, null flows
            // into the service call and on to the tip page.
            Long adjConfirmPersonId = (Long) showParameter.getCustomParam("adjConfirmPersonId");
            String newpassword = (String) this.getModel().getValue("newpassword");
            // The format check runs before the service call, so a malformed password never reaches
            // resetPassword; the error is shown and the handler returns without logging.
            if (!AdjConfirmHelper.checkPassword(newpassword)) {
                this.getView().showErrorNotification(ResManager.loadKDString("密码长度8~20个字符，必须包含大写字母、小写字母、数字、特殊字符中的3种组合。", "AdjConfirmInitLoginPlugin_1", "swc-hcdm-formplugin", new Object[0]));
                return;
            }
            ValidateResult validateResult = adjApprovalApplicationService.resetPassword(newpassword, adjConfirmPersonId);
            // Every failed result is reported as "new password equals old password", whatever
            // reason the ValidateResult carries, and an operation log entry records it.
            if (!validateResult.isSuccess()) {
                String msg = ResManager.loadKDString("新密码不能与旧密码相同。", "AdjConfirmResetPassPlugin_0", "swc-hcdm-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("新密码不能与旧密码相同。", "AdjConfirmResetPassPlugin_0", "swc-hcdm-formplugin");
                //业务日志
                SWCOpLogServiceHelper.addOpLog(formView, "change password", opName, "", opDesc, new String[0]);
            } else {
                // The password type is looked up again after the reset because its code is part of
                // the cache key below.
                AdjConfirmPasswordType passwordType = adjApprovalApplicationService.getPasswordType(adjConfirmPersonId);
                if (passwordType != null) {
                    ISWCAppCache appCache = SWCAppCache.get("LOGIN_PASSWORD_ERROR");
                    // The key joins prefix, type code and person id with no separator; for
                    // example, type code C and id 1001 give "LOGIN_PASSWORD_ERRORC1001". With a
                    // null type nothing is removed.
                    String cacheKey = "LOGIN_PASSWORD_ERROR" + passwordType.getCode() + adjConfirmPersonId;
                    appCache.remove(cacheKey);
                }
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("密码修改成功", "AdjConfirmResetPassPlugin_2", "swc-hcdm-formplugin");
                //业务日志
                SWCOpLogServiceHelper.addOpLog(formView, "change password", opName, "", opDesc, new String[0]);

                String client;
                // A form whose model type contains "mobileform" is treated as the "Mobile" client,
                // whatever the request context reports.
                if (StringUtils.contains((showParameter.getFormConfig()).getModelType(), "mobileform")) {
                    client = "Mobile";
                } else {
                    client = RequestContext.get().getClient();
                }
                // The helper picks the PC tip form or the H5 tip form according to the client
                // value.
                String formId = AdjConfirmHelper.formShowFormIdBySource(client,"hcdm_adjopresulttip","hcdm_h5adjopresulttip");
                FormShowParameter targetParam = new FormShowParameter();
                ShowType showType = ShowType.Modal;

                // Non-PC clients get a MobileFormShowParameter shown floating; PC clients keep the
                // plain parameter shown as a modal.
                if (!AdjConfirmHelper.isPcSource(client)) {
                    targetParam = new MobileFormShowParameter();
                    showType = ShowType.Floating;
                }

                targetParam.setFormId(formId);
                targetParam.getOpenStyle().setShowType(showType);
                targetParam.setCustomParam("adjConfirmPersonId", adjConfirmPersonId);
                targetParam.setCustomParam("tipsContent", tipsContent);
                // Setting the parent page id makes the tip page a child of this page's view.
                targetParam.setParentPageId(getView().getFormShowParameter().getPageId());
                this.getView().showForm(targetParam);
            }
        }
    }
}
