package kd.swc.hcdm.formplugin.adjapprbill.entryimport;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;
import kd.swc.hcdm.business.adjapprbill.AdjBillEntryImpHelper;

/**
 * Responds to clicks on a background import task: running and finished tasks open the progress
 * dialog with the task id and an isTaskEnd flag. Overtime tasks get only the base behavior. No
 * dialog is opened when a progress form already exists, and the new dialog's page id is recorded
 * so the base class can track it.
 */
public class AdjBillEntryImpTaskClick extends AbstractBizTaskClick {

    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        super.excuteOnRunningTask(parentView);

        showProgressForm(parentView, false);

    }

    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        super.excuteOnEndTask(parentView);

        showProgressForm(parentView, true);
    }

    @Override
    protected void excuteOnOvertimeTask(IFormView parentView) {
        super.excuteOnOvertimeTask(parentView);
    }

    /**
     * 展示进度页面
     * @param view
     */
    private void showProgressForm(IFormView view, boolean isTaskEnd) {
        // Returning here keeps a second progress dialog from opening for the same click handler.
        if (isExistProgressForm()) {
            return;
        }

        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("taskId", getTaskId());
        // Stored as "true" or "false" because the progress plugin compares the parameter against
        // the string "true".
        customParam.put("isTaskEnd", String.valueOf(isTaskEnd));
        FormShowParameter showParameter = AdjBillEntryImpHelper.showProgressForm(view, customParam);

        // 将页面参数传递给主页面
        getMainView().sendFormAction(view);

        // Records the new dialog's page id with the base class after the form actions are sent.
        setProgressPageId(showParameter.getPageId());
    }
}
