// Outside module stand-in: the base of a background task: it runs with the task's parameters and reports progress.
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * The base of a background task: the runner sets its id and calls execute with the task's parameters; the task
 * reports its progress by feedbackProgress.
 */
public abstract class CommonBizTask {
    protected String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /** Reports the task's progress (0 to 100), keeping the custom data it has. */
    protected void feedbackProgress(int progress) {
        TaskResult result = HRBackgroundTaskHelper.getInstance().getTaskResult(taskId);
        HRBackgroundTaskHelper.getInstance().feedbackProgress(taskId, progress, "", result == null ? null : result.getCustomData());
    }
}
