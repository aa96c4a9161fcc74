// Platform stand-in: an image (also used as an upload button): its url is kept by the view; uploads go to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Image extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public Image(String key) {
        super(key);
    }

    public void setUrl(String url) {
        view.getClientProxy().invokeControlMethod(key, "setUrl", url);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Files are uploaded through the control: its listeners hear upload and afterUpload. */
    public void upload(Object[] urls) {
        UploadEvent event = new UploadEvent(this, urls);
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(event);
        }
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.afterUpload(event);
        }
    }
}
