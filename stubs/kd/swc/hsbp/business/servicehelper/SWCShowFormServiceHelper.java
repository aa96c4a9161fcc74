// Outside module stand-in: makes the show parameters of the common result, confirm and date-confirm dialogs.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * Makes the show parameters of the common dialogs: the result of an operation with its error list
 * ({@value #RESULT_FORM}), a confirmation with a list of warnings ({@value #CONFIRM_FORM}) and a confirmation that
 * asks for a date ({@value #DATE_CONFIRM_FORM}). The texts go in as custom parameters.
 */
public class SWCShowFormServiceHelper {
    public static final String RESULT_FORM = "hsbp_operationresult";
    public static final String CONFIRM_FORM = "hsbp_operationconfirm";
    public static final String DATE_CONFIRM_FORM = "hsbp_dateconfirm";

    /** The result of an operation: its name, a title and the failure messages. */
    public static FormShowParameter getOperationResultParameter(String operateName, String title, List<String> errorMsgList) {
        FormShowParameter parameter = modal(RESULT_FORM);
        parameter.setCustomParam("operateName", operateName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("failList", errorMsgList == null ? new ArrayList<>() : new ArrayList<>(errorMsgList));
        parameter.setCustomParam("hasMore", errorMsgList != null && !errorMsgList.isEmpty());
        return parameter;
    }

    /** A confirmation: its caption, a title and the warnings; the answer comes back to the callback. */
    public static FormShowParameter getOperationConfirmParameter(CloseCallBack callBack, String caption, String title, List<String> messages) {
        return getOperationConfirmParameter(callBack, caption, title, messages, false);
    }

    /** A confirmation; with showCancel the dialog offers a cancel button beside the confirm button. */
    public static FormShowParameter getOperationConfirmParameter(CloseCallBack callBack, String caption, String title, List<String> messages,
        boolean showCancel) {
        FormShowParameter parameter = modal(CONFIRM_FORM);
        parameter.setCaption(caption);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", messages == null ? new ArrayList<>() : new ArrayList<>(messages));
        parameter.setCustomParam("showCancel", showCancel);
        parameter.setCloseCallBack(callBack);
        return parameter;
    }

    /** A confirmation that asks for a date, not before minDate ("" for none). */
    public static FormShowParameter getDateConfirmFormShowParameter(String caption, String content, boolean mustInput, CloseCallBack callBack,
        String title, String dateCaption, String minDate) {
        FormShowParameter parameter = modal(DATE_CONFIRM_FORM);
        parameter.setCaption(caption);
        parameter.setCustomParam("content", content);
        parameter.setCustomParam("mustInput", mustInput);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("dateCaption", dateCaption);
        parameter.setCustomParam("minDate", minDate);
        parameter.setCloseCallBack(callBack);
        return parameter;
    }

    private static FormShowParameter modal(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
