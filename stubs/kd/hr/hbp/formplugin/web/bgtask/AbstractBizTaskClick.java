// Outside module stand-in: what happens when the user clicks a background task in the task list.
package kd.hr.hbp.formplugin.web.bgtask;

import java.util.HashMap;
import java.util.Map;

import host.FormHost;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;

/**
 * What happens when the user clicks a background task in the task list: the running or the ended task's handler
 * is called with the main view; subclasses open their progress form and record its page id. The progress page of a
 * task is remembered across clicks, and a click on a task whose progress page is still open shows that page again.
 */
public abstract class AbstractBizTaskClick {
    /** The progress page opened for each task, kept as the page itself so that a page of an earlier run never counts. */
    private static final Map<String, IFormView> PROGRESS_PAGES = new HashMap<>();
    private String taskId;
    private IFormView mainView;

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
        PROGRESS_PAGES.put(taskId, mainView == null ? null : mainView.getView(progressPageId));
    }

    /** A progress form opened by an earlier click is still open: it is shown again. */
    protected boolean isExistProgressForm() {
        IFormView page = PROGRESS_PAGES.get(taskId);
        if (page == null || FormHost.findView(page.getPageId()) != page) {
            return false;
        }
        FormHost.activate((FormView) page);
        return true;
    }
}
