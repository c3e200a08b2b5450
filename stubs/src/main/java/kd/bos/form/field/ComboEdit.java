// Stand-in for the host platform's ComboEdit: a drop-down control whose items a plugin may set.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items;
        log("setComboItems " + key + " " + items);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
