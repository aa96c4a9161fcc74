// Platform stand-in: a countdown control: its duration in seconds is kept by the view; at zero its listeners are told.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    private final List<CountDownListener> countDownListeners = new ArrayList<>();

    public CountDown(String key) {
        super(key);
    }

    public void addCountDownListener(CountDownListener listener) {
        countDownListeners.add(listener);
    }

    /** Starts counting down from the given seconds. */
    public void setDuration(int seconds) {
        view.getClientProxy().invokeControlMethod(key, "setDuration", seconds);
    }

    /** The countdown reaches zero: its listeners are told. */
    public void end() {
        for (CountDownListener listener : new ArrayList<>(countDownListeners)) {
            listener.onCountDownEnd(new CountDownEvent(this));
        }
    }
}
