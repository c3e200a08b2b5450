/*
 * Forwards custom events raised by the designer control of the task-flow bill to a
 * ProcessNodeDesigner built for this view and control key.
 */
package kd.fi.pa.formplugin.arrangement;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.pa.util.arrangement.ProcessNodeDesigner;

/**
 * @Description: task-flow designer page: hands the designer control's events to ProcessNodeDesigner
 */
public class PATaskArrangementFormPlugin extends AbstractBillPlugIn {

    private static final String DESIGNER = "customcontrolap";

    @Override
    public void customEvent(CustomEventArgs e) {
        // A designer is built anew for every event, from the current view.
        if (DESIGNER.equals(e.getKey())) {
            ProcessNodeDesigner.build(getView(), DESIGNER).executeActionEvent(e.getEventArgs());
        }
    }
}
