/*
 * Stand-in for the host platform: a toolbar; its item clicks reach the listeners added here (and the plug-ins of the view), and files uploaded through it reach its upload listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = listenerList();
    private final List<UploadListener> uploadListeners = listenerList();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** A person uploads files through the toolbar: each a map with at least name and url. */
    public void upload(List<Map<String, Object>> files) {
        perform(() -> AttachmentPanel.upload(this, uploadListeners, files, new ArrayList<Map<String, Object>>()));
    }
}
