/*
 * Login check page that a salary adjustment confirmation person must pass before setting a new
 * password. beforeBindData shows the get-code label and draws a fresh image code. A click on
 * getcheckcode checks the image code and the phone, enforces a 60-second resend gap and a daily
 * cap, sends an SMS and starts a 60-second countdown. The countdown listener restores the get-code
 * label when the countdown ends. A click on next validates phone, image code and SMS code together
 * and then opens the PC or mobile password form. On failure a new image code is drawn, and the
 * stored image code is also deleted when the page closes. Every step uses the person id taken from
 * the show parameters.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.interfaces.dto.VerifyCodeDto;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.LoginVerifyCodeHelper;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.LoginVerifyCodeProcessor;
import kd.swc.hcdm.business.validator.bean.ValidateResult;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 调薪单确认-中间页：登录验证插件
 */
public class AdjConfirmCheckPlugin  extends AbstractBasePlugIn {

    private static final Log logger = LogFactory.getLog(AdjConfirmCheckPlugin.class);

    private static final String SWC_HCDM_FORMPLUGIN = "swc-hcdm-formplugin";

    /**
     * The service is obtained once per plugin instance and serves all the code, phone and SMS
     * calls below.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService =(AdjApprovalApplicationService) DomainFactory.getInstance(AdjApprovalApplicationService.class);

    /**
     * Daily SMS cap per confirmation person; the count is kept by LoginVerifyCodeProcessor, keyed
     * by person id and day.
     */
    private static final int SMS_LIMIT = 20;

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Only the change-image label is optional; the other controls are used without a null
        // check and must exist on the form.
        Label choose = this.getControl("choose");
        if(choose != null){
            choose.addClickListener(this);
        }
        Label checkcode = this.getControl("getcheckcode");
        checkcode.addClickListener(this);
        Button butNext = this.getControl("next");
        butNext.addClickListener(this);
        CountDown countDown = this.getControl("countdownap");
        // When the countdown ends, the countdown panel is hidden and the get-code label shown
        // again, which allows another send.
        countDown.addCountDownListener(new CountDownListener() {
            @Override
            public void onCountDownEnd(CountDownEvent evt) {
                AdjConfirmCheckPlugin.this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap11"});
                AdjConfirmCheckPlugin.this.getView().setVisible(Boolean.TRUE, new String[]{"getcheckcode"});
            }
        });
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        FormShowParameter  showParameter = (FormShowParameter) args.getSource();
        showParameter.setCaption(ResManager.loadKDString("登录","AdjConfirmInitLoginPlugin_0", SWC_HCDM_FORMPLUGIN,new Object[0]));
    }

    @Override
    public void beforeBindData(EventObject object) {
        super.beforeBindData(object);
        // Initial state: countdown panel hidden and get-code label shown, with a new image code
        // drawn on every bind.
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap11"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"getcheckcode"});
        createVerifyCodeImage();
    }

    /**
     * 处理控件点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sControl = (Control) evt.getSource();
        IFormView formView = this.getView();
        FormShowParameter  showParameter = this.getView().getFormShowParameter();
        // The person id must have been put into the show parameters as a Long; it is passed to
        // every validation, send and count call.
        Long adjConfirmPersonId =(Long) showParameter.getCustomParam("adjConfirmPersonId");
        ResManager.loadKDString("下一步","SalaryStandardGeneralInfoEdit_1", SWC_HCDM_FORMPLUGIN, new Object[0]);
        // Used as the operation name in every log entry written by this method.
        MultiLangEnumBridge opName2 = new MultiLangEnumBridge("下一步", "SalaryStandardGeneralInfoEdit_1", SWC_HCDM_FORMPLUGIN);
        if (StringUtils.equals("choose", sControl.getKey())) {
            // 换一张图片
            createVerifyCodeImage();
        } else if (StringUtils.equals("getcheckcode", sControl.getKey())) {
            // 验证随机码
            VerifyCodeDto imgVerifyCodeDto = this.adjApprovalApplicationService.queryLastImageCode();
            String randCodeImg = "";
            if (imgVerifyCodeDto != null) {
                randCodeImg = imgVerifyCodeDto.getCode();
            }
            // The image code is compared before any phone check or SMS send. An empty field is
            // compared as null, and with no stored image code only an empty input would match.
            String imgCode = (String) this.getModel().getValue("randomcode");
            if (!StringUtils.equals(imgCode, randCodeImg)) {
                String msg = ResManager.loadKDString("随机验证码错误。",
                        "AdjConfirmCheckPlugin_3", SWC_HCDM_FORMPLUGIN, new Object[0]);
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("随机验证码错误。", "AdjConfirmCheckPlugin_3", SWC_HCDM_FORMPLUGIN);
                SWCOpLogServiceHelper.addOpLog(formView, "next step", opName2, "", opDesc);
                this.getView().showErrorNotification(msg);
                return;
            }
            String phone = (String) this.getModel().getValue("phone");
            // The phone must belong to the confirmation person; a mismatch is logged and stops
            // before any SMS is sent.
            boolean isSuccess = this.adjApprovalApplicationService.isUserPhoneLegal(phone,adjConfirmPersonId);
            if (!isSuccess) {
                String msg = ResManager.loadKDString("当前用户手机号不匹配。",
                        "AdjConfirmCheckPlugin_2", SWC_HCDM_FORMPLUGIN, new Object[0]);
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("当前用户手机号不匹配。", "AdjConfirmCheckPlugin_2", SWC_HCDM_FORMPLUGIN);
                SWCOpLogServiceHelper.addOpLog(formView, "next step", opName2, "", opDesc);
                this.getView().showErrorNotification(msg);
                return;
            }
            // 电话验证为空
            if (StringUtils.isBlank(phone)) {
                String msg = ResManager.loadKDString("电话号码不能为空",
                        "AdjConfirmCheckPlugin_1", SWC_HCDM_FORMPLUGIN, new Object[0]);
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("电话号码不能为空", "AdjConfirmCheckPlugin_1", SWC_HCDM_FORMPLUGIN);
                SWCOpLogServiceHelper.addOpLog(formView, "next step", opName2, "", opDesc);
                this.getView().showErrorNotification(msg);
                return;
            }
            // 获取短信验证码
            VerifyCodeDto smsVerifyCodeDto = this.adjApprovalApplicationService.queryLastSMS();
            // Resend gap: a request within 60000 ms of the last SMS code's valid-time value is
            // refused. For example, a click 45 s later gives 45000 < 60000 and is rejected, and no
            // log entry is written for it.
            if (smsVerifyCodeDto != null && (System.currentTimeMillis() - smsVerifyCodeDto.getCodeValidTime() < 60 * 1000)) {
                this.getView().showErrorNotification(ResManager.loadKDString
                        ("60秒内仅能获取一次验证码，请稍后重试。",
                        "AdjConfirmCheckPlugin_0", SWC_HCDM_FORMPLUGIN, new Object[0]));
                return;
            }
            //是否超出每日发送上限SMS_LIMIT
            int sendSmsNum = LoginVerifyCodeProcessor.getSendSmsNum(String.valueOf(adjConfirmPersonId),
                    SWCDateTimeUtils.getDayDate(new Date()));
            logger.info("adjConfirmPersonId is:{},  sms has send:{}", String.valueOf(adjConfirmPersonId),sendSmsNum);
            // With the cap of 20, a count of 19 still allows one send, which stores 20, and the
            // next request is refused.
            if (sendSmsNum >= SMS_LIMIT) {
                this.getView().showErrorNotification(ResManager.loadKDString
                        ("当日发送信息次数已达上限{0}次，请明日再试。",
                        "AdjConfirmCheckPlugin_7", SWC_HCDM_FORMPLUGIN, new Object[]{SMS_LIMIT}));
                return;
            }

            // The counter is raised only when the send succeeds, with a 24-hour expiry of 86400
            // seconds, so failed sends do not count toward the cap.
            boolean result = this.adjApprovalApplicationService.sendSMSVerifyCodeByTpl(phone,adjConfirmPersonId);
            MultiLangEnumBridge opDesc = null;
            if (result) {
                opDesc = new MultiLangEnumBridge("发送成功", "AdjConfirmCheckPlugin_4", SWC_HCDM_FORMPLUGIN);
                //已经发送，sendSmsNum+1
                LoginVerifyCodeProcessor.putSendSmsNum(String.valueOf(adjConfirmPersonId),
                        SWCDateTimeUtils.getDayDate(new Date()),
                        sendSmsNum + 1, 24 * 60 * 60);
            } else {
                opDesc = new MultiLangEnumBridge("发送失败", "AdjConfirmCheckPlugin_5", SWC_HCDM_FORMPLUGIN);
            }
            SWCOpLogServiceHelper.addOpLog(formView, "next step", opName2, "", opDesc);
            // The 60-second countdown starts and the get-code label is hidden whether the send
            // succeeded or failed.
            CountDown countdown = (CountDown) this.getView().getControl("countdownap");
            countdown.setDuration(60);
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap11"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"getcheckcode"});
        } else if (StringUtils.equals("next", sControl.getKey())) {
            // 下一步
            String phone = (String) this.getModel().getValue("phone");
            String imgCode = (String) this.getModel().getValue("randomcode");
            String smsCode = (String) this.getModel().getValue("checkcode");
            // Phone, image code and SMS code are checked together by the service, not by the
            // separate checks in the get-code branch.
            ValidateResult validateResult = this.adjApprovalApplicationService.validateUserPhone(phone,
                    imgCode,
                    smsCode,
                    adjConfirmPersonId);
            if (validateResult.isSuccess()) {
                //删除验证码
                LoginVerifyCodeHelper.deleteVerifyCodeSms();
                LoginVerifyCodeHelper.deleteVerifyCodeImage();
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("验证成功", "AdjConfirmCheckPlugin_6", SWC_HCDM_FORMPLUGIN);
                SWCOpLogServiceHelper.addOpLog(formView, "next step", opName2, "", opDesc);
                // A mobile form model type forces the client to "Mobile" whatever the request
                // context reports.
                String client = RequestContext.get().getClient();
                String modelType = showParameter.getFormConfig().getModelType();
                if (StringUtils.contains(modelType, "mobileform")) {
                    client = "Mobile";
                }
                FormShowParameter newFormFormShowParameter = new FormShowParameter();
                ShowType showType = ShowType.Modal;
                // Non-PC clients get a floating mobile show parameter; PC clients keep the modal
                // form. The form id is chosen between the two password forms by the same client
                // value.
                if (!AdjConfirmHelper.isPcSource(client)) {
                    newFormFormShowParameter = new MobileFormShowParameter();
                    showType = ShowType.Floating;
                }
                newFormFormShowParameter.setFormId(AdjConfirmHelper.formShowFormIdBySource
                        (client,"hcdm_adjnewpassword","hcdm_h5setnewpassword"));
                newFormFormShowParameter.getOpenStyle().setShowType(showType);
                newFormFormShowParameter.setCustomParam("adjConfirmPersonId", adjConfirmPersonId);
                // The password form gets this page as its parent.
                newFormFormShowParameter.setParentPageId(this.getView().getFormShowParameter().getPageId());
                this.getView().showForm(newFormFormShowParameter);
            } else {
                //重新生成随机验证码
                createVerifyCodeImage();
                List<String> errorList = validateResult.getErrorList();
                String errorMsg = String.join(",", errorList);
                this.getView().showErrorNotification(errorMsg);
            }
        }
    }

    /**
     * Deletes the previous image code before generating a new one, then points the image control
     * at the new URL and pushes the update to the client.
     */
    private void createVerifyCodeImage(){
        //删除随机验证码
        LoginVerifyCodeHelper.deleteVerifyCodeImage();
        //生成随机验证码
        VerifyCodeDto verifyCodeImage = this.adjApprovalApplicationService.generateRandomImageCode();
        String url = verifyCodeImage.getUrl();
        Image imgVerifyCode = (Image) this.getControl("imgverifycode");
        imgVerifyCode.setUrl(url);
        this.getView().updateView("imgverifycode");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // The stored image code is removed when the page closes.
        LoginVerifyCodeHelper.deleteVerifyCodeImage();
    }
}
