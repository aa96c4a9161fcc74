/*
 * Handles clicks on a background task entry for adding persons. For running and ended tasks it
 * opens the progress dialog once, passing the task's custom data plus "taskId", "isFromBgTask"
 * and, for ended tasks, "isTaskEnd". Overtime tasks get only the base class behaviour.
 */
package kd.swc.hcdm.formplugin.adjapprbill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;
import kd.swc.hcdm.business.adjapprbill.AdjPersonPackageHelper;

public class DecAdjAddPersonTaskClick extends AbstractBizTaskClick {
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

    private void showProgressForm(IFormView view, boolean isTaskEnd) {
        // If a progress dialog is already open, no second one is created.
        if(isExistProgressForm()){
            return;
        }
        String taskId = getTaskId();
        TaskResult taskResult = HRBackgroundTaskHelper.getInstance().getTaskResult(taskId);
        Map<String, Object>  customData = new HashMap<>(16);
        if (taskResult != null && taskResult .getCustomData() != null) {
            customData = taskResult.getCustomData();
        }

        // The progress form reads this flag to show 100% and the finished controls without polling
        // the task.
        if (isTaskEnd == true) {
            // 不依赖任务结束时间，明确告诉对方是我自己打开的
            customData.put("isTaskEnd", "true");
        }
        // 任务ID
        customData.put("taskId", taskId);

        customData.put("isFromBgTask", "true");
        FormShowParameter showParameter = AdjPersonPackageHelper.showProgressForm(view, customData);
        this.getMainView().sendFormAction(view);
        // The new dialog's page id is recorded as this task's progress page.
        this.setProgressPageId(showParameter.getPageId());
    }
}
