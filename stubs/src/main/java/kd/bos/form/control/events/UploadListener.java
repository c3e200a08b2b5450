// Stand-in for the host platform's UploadListener: hears a file uploaded on a control.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }
}
