/*
 * Stand-in for the host platform: an attachment panel: the files a person uploaded (each a map with name, url, size..., and a unique uid), with beforeUpload, upload and afterRemove sent to its listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = listenerList();
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    /** A person uploads files to the panel. */
    public void upload(List<Map<String, Object>> files) {
        perform(() -> upload(this, uploadListeners, files, attachments));
    }

    static void upload(Control source, List<UploadListener> listeners, List<Map<String, Object>> files, List<Map<String, Object>> into) {
        List<Map<String, Object>> infos = new ArrayList<>();
        for (Map<String, Object> file : files) {
            Map<String, Object> info = new HashMap<>(file);
            info.putIfAbsent("uid", UUID.randomUUID().toString());
            infos.add(info);
        }
        BeforeUploadEvent before = new BeforeUploadEvent(source, infos);
        for (UploadListener listener : new ArrayList<>(listeners)) {
            listener.beforeUpload(before);
        }
        into.addAll(infos);
        UploadEvent event = new UploadEvent(source, infos.toArray());
        for (UploadListener listener : new ArrayList<>(listeners)) {
            listener.upload(event);
        }
    }

    /** A person removes the uploaded file of this name. */
    public void remove(String name) {
        List<Object> removed = new ArrayList<>();
        for (Map<String, Object> file : new ArrayList<>(attachments)) {
            if (name.equals(file.get("name"))) {
                attachments.remove(file);
                removed.add(file);
            }
        }
        UploadEvent event = new UploadEvent(this, removed.toArray());
        perform(() -> {
            for (UploadListener listener : new ArrayList<>(uploadListeners)) {
                listener.afterRemove(event);
            }
        });
    }
}
