// Platform stand-in: a progress bar: started or stopped, its percent, and the listeners asked for progress on each tick.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private boolean running;

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void start() {
        running = true;
        view.getClientProxy().invokeControlMethod(key, "start", true);
    }

    public void stop() {
        running = false;
        view.getClientProxy().invokeControlMethod(key, "stop", true);
    }

    public boolean isRunning() {
        return running;
    }

    public void setPercent(int percent) {
        view.getClientProxy().invokeControlMethod(key, "setPercent", percent);
    }

    /** A tick of the running bar: the listeners set the progress, which is returned. */
    public int tick() {
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(progressListeners)) {
            listener.onProgress(event);
        }
        return event.getProgress();
    }
}
