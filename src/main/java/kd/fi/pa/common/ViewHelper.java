package kd.fi.pa.common;

import kd.bos.form.IFormView;

/**
 * Small helpers on a form view.
 */
public class ViewHelper {
    /** Shows an exception's message as a tip on the view. */
    public static void showTip(IFormView view, Exception ex) {
        view.showTipNotification(ex.getMessage());
    }
}
