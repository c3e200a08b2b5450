// Stand-in for the host platform's ComboEdit: a drop-down control whose items a plugin may set.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        log("setComboItems " + key + " " + items);
    }

    /** The statuses in which the field is locked ("" for none). */
    public void setLock(String lock) {
        log("setLock " + key + " " + lock);
    }
}
