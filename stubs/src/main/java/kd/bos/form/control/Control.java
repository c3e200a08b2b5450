// Stand-in for the host platform's Control: a control of a form, found by key; it keeps the listeners plugins register.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** Writes one line to the form's log. */
    protected void log(String line) {
        if (view instanceof kd.bos.mvc.FormView) {
            ((kd.bos.mvc.FormView) view).log(line);
        }
    }
}
