// Stand-in for the host platform's BasedataEdit: a lookup field; its F7 listeners narrow the list it opens.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    /** The field of the referenced record the edit shows (e.g. "name"): the stand-in shows no edit, so it is not kept. */
    public void setDisplayProp(String displayProp) {
    }
}
