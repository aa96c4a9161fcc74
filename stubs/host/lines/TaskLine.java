// Runner: the line "task [click] [<taskId>]": a background task run to its end, or clicked in the user's task list.
package host.lines;

import java.util.ArrayList;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.FormHost;
import host.Metadata;
import kd.bos.context.RequestContext;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

/**
 * "task [<taskId>]" runs a background task (the last one created when no id is given) to its end: the task class
 * that the metadata names for the task's key ("task") is run with the task's custom data, unless the task is
 * already running on its own; the line waits until the task reports its end and prints its progress (100 once
 * completed, as the task list shows it), status and custom data; with no background task at all, the line only
 * ticks the active form's running progress bars, as the client polls them. "task click [<taskId>]" is the user
 * clicking the task in the task list: the key's click class ("click") is called with the active form as the main
 * view.
 */
public class TaskLine implements ScriptLine {
    private static final long WAIT_MILLIS = 30000L;

    @Override
    public void run(String rest) {
        String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        boolean click = words.length > 0 && "click".equals(words[0]);
        String taskId = words.length > (click ? 1 : 0) ? words[click ? 1 : 0] : HRBackgroundTaskHelper.getInstance().lastTaskId();
        if (taskId == null && !click) {
            // No background task: the client still polls the active form's running progress bars.
            FormHost.print("host", "no background task pending");
            tickProgressBars(FormHost.active());
            return;
        }
        String[] task = taskId == null ? null : HRBackgroundTaskHelper.getInstance().getTask(taskId);
        if (task == null) {
            throw new IllegalStateException("no background task " + taskId);
        }
        JSONObject meta = Metadata.form(task[0]);
        if (click) {
            AbstractBizTaskClick handler = (AbstractBizTaskClick) create(meta.getString("click"));
            FormHost.print("host", "task " + taskId + " clicked");
            handler.click(taskId, FormHost.active());
            return;
        }
        TaskResult result = HRBackgroundTaskHelper.getInstance().getTaskResult(taskId);
        if (!result.isEnd() && meta.getString("task") != null && !HRBackgroundTaskHelper.getInstance().isStarted(taskId)) {
            CommonBizTask bizTask = (CommonBizTask) create(meta.getString("task"));
            bizTask.setTaskId(taskId);
            HRBackgroundTaskHelper.getInstance().markStarted(taskId);
            bizTask.execute(RequestContext.get(), result.getCustomData());
        }
        long until = System.currentTimeMillis() + WAIT_MILLIS;
        while (!result.isEnd() && System.currentTimeMillis() < until) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        tickProgressBars(FormHost.active());
        Map<String, Object> data = result.getCustomData();
        FormHost.print("host", "task " + taskId + " (" + task[0] + ", " + task[1] + "): progress " + result.getProgress() + ", status "
            + result.getStatus() + (result.isEnd() ? ", ended" : ", still running") + ", data " + com.alibaba.fastjson.JSON.toJSONString(data));
    }

    /** The client polls the running progress bars of a page: each is ticked once, and stops when it reaches 100%. */
    public static void tickProgressBars(FormView view) {
        for (Control control : new ArrayList<>(view.getControls().values())) {
            if (control instanceof ProgressBar && ((ProgressBar) control).isRunning()) {
                int percent = ((ProgressBar) control).tick();
                view.print("progress " + control.getKey() + ": " + percent + "%");
                if (percent >= 100) {
                    ((ProgressBar) control).stop();
                }
            }
        }
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | NullPointerException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
