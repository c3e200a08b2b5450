// Stand-in for the host platform's UploadEvent: the uploaded files, as urls of the temp-file cache.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }

    /** The upload has happened when the event comes, so there is nothing left to cancel. */
    public void setCancel(boolean cancel) {
    }
}
