/*
 * Stand-in for the host platform: listens to uploads on an attachment panel or toolbar.
 */
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(BeforeUploadEvent evt) {
    }

    default void upload(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
