// Platform stand-in: an attachment panel: the attachments bound to it (as maps), custom properties and upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final Map<String, Object> customProperties = new HashMap<>();
    private List<Map<String, Object>> attachmentData = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public void bindData(List<Map<String, Object>> attachments) {
        attachmentData = new ArrayList<>(attachments);
        view.getClientProxy().invokeControlMethod(key, "bindData", attachmentData);
    }

    /** The attachments shown, as the client reports them (a copy: changing it changes nothing on the panel). */
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachmentData);
    }

    /** Removes an attachment from the panel. */
    public void remove(Map<String, Object> attachment) {
        attachmentData.remove(attachment);
        view.getClientProxy().invokeControlMethod(key, "bindData", attachmentData);
    }

    /** The user removes attachments from the panel: they are taken out, then the listeners hear afterRemove. */
    public void removeByUser(List<Map<String, Object>> attachments) {
        attachmentData.removeAll(attachments);
        UploadEvent event = new UploadEvent(this, attachments.toArray());
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.afterRemove(event);
        }
    }

    /**
     * Files are uploaded to the panel: they are added, then the listeners hear upload and afterUpload. The upload is a
     * request of its own: the custom properties that plugins put on the panel start empty, as on the platform.
     */
    public void upload(List<Map<String, Object>> attachments) {
        customProperties.clear();
        attachmentData.addAll(attachments);
        UploadEvent event = new UploadEvent(this, attachments.toArray());
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(event);
        }
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.afterUpload(event);
        }
    }
}
