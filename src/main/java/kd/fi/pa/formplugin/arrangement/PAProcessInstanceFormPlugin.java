/*
 * Hands custom events from the flow control on the process-instance bill to a ProcessInstance
 * built over this view and control key.
 */
package kd.fi.pa.formplugin.arrangement;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.pa.util.arrangement.ProcessInstance;

/**
 * @Description: process-instance page: hands the flow control's events to ProcessInstance
 */
public class PAProcessInstanceFormPlugin extends AbstractBillPlugIn {

    private static final String DESIGNER = "customcontrolap";

    @Override
    public void customEvent(CustomEventArgs e) {
        // Events from any other control are ignored.
        if (DESIGNER.equals(e.getKey())) {
            ProcessInstance.build(getView(), DESIGNER).executeActionEvent(e.getEventArgs());
        }
    }
}
