/*
 * Stand-in for the host platform: files were uploaded to, or removed from, a control; each url is the file's description map (name, url, size...).
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
