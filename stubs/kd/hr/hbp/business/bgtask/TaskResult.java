// Outside module stand-in: the state of a background task: progress, status and the custom data it reports.
package kd.hr.hbp.business.bgtask;

import java.util.Map;

/**
 * The state of a background task as last reported: progress (0 to 100), status ("COMPLETED" once done), a
 * description and the custom data that the task and its callers share.
 */
public class TaskResult {
    private final String taskId;
    private int progress;
    private String status;
    private String desc;
    private Map<String, Object> customData;

    public TaskResult(String taskId, Map<String, Object> customData) {
        this.taskId = taskId;
        this.customData = customData;
    }

    public int getProgress() {
        return progress;
    }

    void setProgress(int progress) {
        this.progress = progress;
    }

    public String getStatus() {
        return status;
    }

    void setStatus(String status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    void setDesc(String desc) {
        this.desc = desc;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    /** Done: completed, or reported at 100. */
    public boolean isEnd() {
        return "COMPLETED".equals(status) || progress >= 100;
    }
}
