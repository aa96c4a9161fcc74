/*
 * Shows a read-only preview of one person's salary adjustment confirmation letter and offers
 * print, preview and download actions for it. The person id comes from the form's custom parameter
 * "adjconfirmpersonid". In beforeBindData the latest fields for that id are fetched from
 * AdjApprovalApplicationService. They fill the labels, the rich text body, the gender icon and the
 * feedback-status label, and icons beside blank company, department or job values are hidden. Each
 * button checks a permission first and shows an error notification when it is missing. Printing
 * takes two steps: print(false) opens the print-setting dialog, and only when that dialog closes
 * with "btnok" does closedCallBack call print(true) to send the PDF to the default printer.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.adjapprbill.adjconfirm.AdjConfirmHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * AdjConfirmPreviewEdit<br>
 * @Description 《调薪函确认书》预览<br>
 */

public class AdjConfirmPreviewEdit extends AdjConfirmBaseEdit {

    /**
     * Created once per plugin instance and shared by beforeBindData, preview, download and print,
     * which each pass it a single-element id list.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = DomainFactory.getInstance(AdjApprovalApplicationService.class);

    private static final String BTN_PRINT = "btnprint";
    private static final String BTN_PREVIEW = "btnpreview";
    private static final String BTN_DOWNLOAD="download";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // click() only receives events from buttons registered here, so a new button key must be
        // added both here and to the switch in click().
        Button print = this.getControl(BTN_PRINT);
        Button preview = this.getControl(BTN_PREVIEW);
        Button download =this.getControl(BTN_DOWNLOAD);
        print.addClickListener(this);
        preview.addClickListener(this);
        download.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // The custom parameter is cast to String and parsed, so it must be a numeric string; null
        // or non-numeric text throws NumberFormatException. The same parse is repeated in preview,
        // download and print.
        Long adjConfirmPersonId = Long.parseLong((String)getView().getFormShowParameter().getCustomParam("adjconfirmpersonid"));

        // 查询最新的数据
        Map<Long, Map<String, Object>> previewParam = adjApprovalApplicationService.queryAdjConfirmPreviewParam(Collections.singletonList(adjConfirmPersonId));

        // The reads below assume the service returned an entry for this id; without one, param is
        // null and the first get throws NullPointerException.
        Map<String, Object> param = previewParam.get(adjConfirmPersonId);

        Label personname = this.getControl("personname");
        Label personnumber = this.getControl("personnumber");
        Label company = this.getControl("company");
        Label depempadminorg = this.getControl("depempadminorg");
        Label job = this.getControl("job");
        Label phone = this.getControl("phone");
        Label peremail = this.getControl("peremail");
        RichTextEditor richTextEditor = this.getControl("confirmtext");

        personname.setText((String)param.get("personname"));
        personnumber.setText((String)param.get("personnumber"));
        company.setText((String)param.get("company"));
        depempadminorg.setText((String)param.get("depempadminorg"));
        job.setText((String)param.get("job"));
        setGender((String)param.get("gender"), "gender");
        phone.setText((String)param.get("phone"));
        peremail.setText((String)param.get("peremail"));
        // Formatting with "%s" turns a null confirmtext into the literal text "null" rather than
        // an empty editor.
        richTextEditor.setText(String.format(Locale.ROOT, "%s", (String)param.get("confirmtext")));

        // Must run after the fields are set, since it writes one of the three status fields
        // through the model and hides the other two.
        setLableVisibleByStatus((String)param.get("feedbackstatus"));

        IFormView view = getView();
        // isBlank is true for null as well as whitespace, so a missing company hides its icon
        // "vectorap"; the next two checks do the same for "vectorap1" and "vectorap2".
        if (StringUtils.isBlank((String)param.get("company"))) {
            view.setVisible(Boolean.FALSE, new String[] { "vectorap" });

        }

        if (StringUtils.isBlank((String)param.get("depempadminorg"))) {
            view.setVisible(Boolean.FALSE, new String[] { "vectorap1" });
        }

        if (StringUtils.isBlank((String)param.get("job"))) {
            view.setVisible(Boolean.FALSE, new String[] { "vectorap2" });
        }

    }

    /**
     * A known feedback code writes its localized text into the matching field and hides the other
     * two labels. A null or unrecognised status matches no branch, so all three labels keep their
     * current visibility and value.
     */
    private void setLableVisibleByStatus(String status) {
        if (AdjConfirmFeedbackStatus.CONFIRMED.getCode().equals(status)) {
            this.getModel().setValue("confirmed", ResManager.loadKDString("已确认", "AdjConfirmPreviewEdit_4", "swc-hcdm-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, new String[] { "notconfirm", "refused" });
        } else if (AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode().equals(status)) {
            this.getModel().setValue("notconfirm", ResManager.loadKDString("未确认", "AdjConfirmPreviewEdit_5", "swc-hcdm-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, new String[] { "confirmed", "refused" });
        } else if (AdjConfirmFeedbackStatus.REFUSED.getCode().equals(status)) {
            this.getModel().setValue("refused", ResManager.loadKDString("已放弃", "AdjConfirmPreviewEdit_6", "swc-hcdm-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, new String[] { "notconfirm", "confirmed" });
        }
    }

    @Override
    public void click(EventObject evt) {

        // The cast relies on registerListener having added only Button controls as sources.
        Button item = (Button) evt.getSource();
        switch (item.getKey()) {
            case BTN_PRINT:
                // The print button only checks this permission item here and then calls
                // print(false), which opens the setting dialog. print itself checks a second
                // permission through hasPerm before doing anything.
                boolean hasPermByPermItemNum = SWCPermissionServiceHelper.hasPermByPermItemNum(RequestContext.get().getCurrUserId(), "0VO5EV13=I9W", "hcdm_adjapprbill", "QXX0014");
                if (hasPermByPermItemNum) {
                    print(false);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“调薪确认”的“打印”权限，请联系管理员。", "AdjConfirmPreviewEdit_0", "swc-hcdm-formplugin", new Object[0]));
                }

                break;
            case BTN_PREVIEW:
                preview();
                break;
            case BTN_DOWNLOAD:
                download();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id matches the CloseCallBack created in print(false). Only the return value
        // "btnok" leads to a direct print; any other return data, including null, does nothing.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "print_setting_close")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof String && StringUtils.equals((String)returnData, "btnok")) {
                print(true);
            }
        }
    }

    /**
     * Uses the same user permission item as the print button. Each URL in the returned list is
     * opened separately, and an empty list opens nothing and shows no message.
     */
    private void preview() {
            // 预览沿用“打印”权限项
            boolean hasPermByPermItemNum = SWCPermissionServiceHelper.hasPermByPermItemNum(RequestContext.get().getCurrUserId(), "0VO5EV13=I9W", "hcdm_adjapprbill", "QXX0014");
            if (hasPermByPermItemNum) {
                Long adjConfirmPersonId = Long.parseLong((String)getView().getFormShowParameter().getCustomParam("adjconfirmpersonid"));
                List<String> strings = adjApprovalApplicationService.previewAdjConfirmPDF(Collections.singletonList(adjConfirmPersonId));
                for (String string : strings) {
                    getView().openUrl(string);
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("无“调薪确认”的“打印”权限，请联系管理员。", "AdjConfirmPreviewEdit_0", "swc-hcdm-formplugin", new Object[0]));
            }
        }
    /**
     * Unlike preview, this checks the permission through hasPerm without passing a user id. A
     * denial is both shown to the user and written to the operation log under the "download"
     * operation before returning.
     */
    private void download() {
        MultiLangEnumBridge opName2 = new MultiLangEnumBridge("下载", "AdjConfirmPreviewEdit_2", "swc-hcdm-formplugin");
        boolean hasDownloadPerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill", "4730fc9f000007ae");
        if (!hasDownloadPerm) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“调薪确认”的“下载”权限，请联系管理员。", "AdjConfirmPreviewEdit_3", "swc-hcdm-formplugin", new Object[0]));
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("无“调薪确认”的“下载”权限，请联系管理员。", "AdjConfirmPreviewEdit_3", "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(getView(),"download",opName2,"",opDesc);
            return;
        }
        Long adjConfirmPersonId = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("adjconfirmpersonid"));
        List<String> fileUrls = adjApprovalApplicationService.downloadAdjConfirmPDF(Collections.singletonList(adjConfirmPersonId));
        // Every returned file URL is handed to the view for download before the outcome is logged.
        for (String fileUrl : fileUrls) {
            getView().download(fileUrl);
        }
        // The logged outcome depends only on whether any URL came back. An empty or null list is
        // logged as a failure, although the user sees no notification in that case.
        if (CollectionUtils.isEmpty(fileUrls)) {
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("下载失败。", "AdjConfirmPreviewEdit_7", "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(getView(),"download",opName2,"",opDesc);
        } else {
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("下载成功。", "AdjConfirmPreviewEdit_8", "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(getView(),"download",opName2,"",opDesc);

        }
    }

    /**
     * direct=false only opens the print-setting dialog; direct=true prints immediately to the
     * default printer. Both paths first check the print permission and log a denial.
     */
    private void print(boolean direct) {
        MultiLangEnumBridge opName2 = new MultiLangEnumBridge("打印", "AdjConfirmPreviewEdit_1", "swc-hcdm-formplugin");
        boolean hasPrintPerm = SWCPermissionServiceHelper.hasPerm("0VO5EV13=I9W", "hcdm_adjapprbill", "4730fc9e000000ac");
        if (!hasPrintPerm) {

            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("无“员工定调薪申请单”的“打印”权限，请联系管理员。", "AdjConfirmEdit_15", "swc-hcdm-formplugin");
            SWCOpLogServiceHelper.addOpLog(getView(),"print",opName2,"",opDesc);
            this.getView().showErrorNotification(ResManager.loadKDString("无“员工定调薪申请单”的“打印”权限，请联系管理员。", "AdjConfirmEdit_15", "swc-hcdm-formplugin", new Object[0]));
            return;
        }
        if (direct) {
            // A null printer id means no default printer is configured. In that case nothing is
            // printed, and a "set a printer first" tip is shown and logged.
            Long printerId = AdjConfirmHelper.getDefaultPrinter();
            if (printerId != null) {
                Long adjConfirmPersonId = Long.parseLong((String)getView().getFormShowParameter().getCustomParam("adjconfirmpersonid"));
                // The printer id is passed as its decimal string. Success is logged and shown once
                // this call returns without throwing.
                adjApprovalApplicationService.doPrintAdjConfirmPDF(Collections.singletonList(adjConfirmPersonId), String.valueOf(printerId));

                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("打印成功。", "AdjConfirmEdit_4", "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(getView(),"print",opName2,"",opDesc);
                this.getView().showSuccessNotification(ResManager.loadKDString("打印成功。", "AdjConfirmEdit_4", "swc-hcdm-formplugin", new Object[0]));
            } else {
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("请先设置打印机。", "AdjConfirmEdit_6", "swc-hcdm-formplugin");
                SWCOpLogServiceHelper.addOpLog(getView(),"print",opName2,"",opDesc);
                this.getView().showTipNotification(ResManager.loadKDString("请先设置打印机。", "AdjConfirmEdit_6", "swc-hcdm-formplugin", new Object[0]));
            }
        } else {
            // Printing resumes in closedCallBack with direct=true when the dialog returns "btnok".
            openPrintSetting(new CloseCallBack(this, "print_setting_close"));
        }
    }

    /**
     * The code "1" selects the male icon and "2" the female icon. Null or any other code hides the
     * image control whose key is genderKey.
     */
    private void setGender(String gender, String genderKey) {
        Image genderImg = this.getControl(genderKey);
        if (null != gender) {
            switch (gender) {
                case "1":
                    genderImg.setUrl("/icons/pc/label/male.png");
                    break;
                case "2":
                    genderImg.setUrl("/icons/pc/label/female_16_16.png");
                    break;
                default:
                    this.getView().setVisible(Boolean.FALSE, new String[] { genderKey });
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { genderKey });
        }
    }

}
