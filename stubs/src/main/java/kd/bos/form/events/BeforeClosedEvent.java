// Stand-in for the host platform's BeforeClosedEvent: a form about to close.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /** The stand-in asks nothing about changed data on close, so there is nothing to check. */
    public void setCheckDataChange(boolean checkDataChange) {
    }
}
