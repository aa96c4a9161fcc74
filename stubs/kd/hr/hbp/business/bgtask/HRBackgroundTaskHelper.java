// Outside module stand-in: creates background tasks and keeps the progress and status they report, in memory.
package kd.hr.hbp.business.bgtask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates background tasks and keeps what they report (progress, status, custom data) in memory, so that the
 * forms that follow a task read it back by the task id. Running a task is the runner's part.
 */
public class HRBackgroundTaskHelper {
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();
    private final AtomicLong counter = new AtomicLong();
    private final Map<String, TaskResult> results = new LinkedHashMap<>();
    private final Map<String, String[]> tasks = new LinkedHashMap<>();
    private final Set<String> shown = new HashSet<>();
    private final Set<String> started = new HashSet<>();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a task of a kind ("swc_hcdm_adjentryimport") for a page; the params become its custom data.
     *
     * @return the id of the task
     */
    public synchronized String createBaskgroundTask(String taskKey, String name, boolean canStop, String rootPageId, String pageId,
        Map<String, Object> params) {
        String taskId = "task" + counter.incrementAndGet();
        tasks.put(taskId, new String[] {taskKey, name, rootPageId, pageId, String.valueOf(canStop)});
        results.put(taskId, new TaskResult(taskId, params == null ? new HashMap<>() : stored(params)));
        return taskId;
    }

    /** The parameters as the job service keeps them for the task: dates as text (yyyy-MM-dd HH:mm:ss). */
    private static Map<String, Object> stored(Map<String, Object> params) {
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getValue() instanceof java.util.Date) {
                e.setValue(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) e.getValue()));
            }
        }
        return params;
    }

    /** Shows the task in the user's task list: the task is marked as shown. */
    public synchronized void showBaskgroundTask(String taskId) {
        shown.add(taskId);
    }

    /** The kind, name, root page, page and stoppable flag of a task, for the runner; null for an unknown task. */
    public synchronized String[] getTask(String taskId) {
        return tasks.get(taskId);
    }

    /** Forgets every task, for a new run of the runner. */
    public synchronized void clear() {
        counter.set(0L);
        results.clear();
        tasks.clear();
        shown.clear();
        started.clear();
    }

    /** The task created last, for the runner; null when there is none. */
    public synchronized String lastTaskId() {
        String last = null;
        for (String taskId : tasks.keySet()) {
            last = taskId;
        }
        return last;
    }

    /** Whether the runner has started the task's class already. */
    public synchronized boolean isStarted(String taskId) {
        return started.contains(taskId);
    }

    public synchronized void markStarted(String taskId) {
        started.add(taskId);
    }

    public synchronized boolean isShown(String taskId) {
        return shown.contains(taskId);
    }

    public synchronized TaskResult getTaskResult(String taskId) {
        return results.get(taskId);
    }

    public synchronized void feedbackProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
        TaskResult result = result(taskId);
        result.setProgress(progress);
        result.setDesc(desc);
        if (customData != null) {
            result.setCustomData(customData);
        }
    }

    /**
     * Reports the status ("COMPLETED" once done; an empty status keeps the last one). A completed task stands at 100, as
     * the task list shows it, whatever progress it reported last.
     */
    public synchronized void feedbackStatus(String taskId, String status, String desc, Map<String, Object> customData) {
        TaskResult result = result(taskId);
        if (status != null && !status.isEmpty()) {
            result.setStatus(status);
        }
        if ("COMPLETED".equals(status)) {
            result.setProgress(100);
        }
        result.setDesc(desc);
        if (customData != null) {
            result.setCustomData(customData);
        }
    }

    private TaskResult result(String taskId) {
        return results.computeIfAbsent(taskId, id -> new TaskResult(id, new HashMap<>()));
    }
}
