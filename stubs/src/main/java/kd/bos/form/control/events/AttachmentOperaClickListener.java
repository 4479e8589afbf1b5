/*
 * Stand-in for the host platform: listens to the operations (preview, download, rename, delete) on an attachment.
 */
package kd.bos.form.control.events;

public interface AttachmentOperaClickListener {
}
