// Outside module stand-in: what happens when the user clicks a background task in the task list.
package kd.hr.hbp.formplugin.web.bgtask;

import kd.bos.form.IFormView;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;

/**
 * What happens when the user clicks a background task in the task list: the running or the ended task's handler
 * is called with the main view; subclasses open their progress form and record its page id.
 */
public abstract class AbstractBizTaskClick {
    private String taskId;
    private IFormView mainView;
    private String progressPageId;

    /** The user clicks the task: the handler for its state is called. */
    public void click(String taskId, IFormView mainView) {
        this.taskId = taskId;
        this.mainView = mainView;
        TaskResult result = HRBackgroundTaskHelper.getInstance().getTaskResult(taskId);
        if (result != null && result.isEnd()) {
            excuteOnEndTask(mainView);
        } else {
            excuteOnRunningTask(mainView);
        }
    }

    protected void excuteOnRunningTask(IFormView parentView) {
    }

    protected void excuteOnEndTask(IFormView parentView) {
    }

    protected void excuteOnOvertimeTask(IFormView parentView) {
    }

    protected String getTaskId() {
        return taskId;
    }

    protected IFormView getMainView() {
        return mainView;
    }

    protected void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }

    /** A progress form opened by an earlier click is still open. */
    protected boolean isExistProgressForm() {
        return progressPageId != null && mainView != null && mainView.getView(progressPageId) != null;
    }
}
