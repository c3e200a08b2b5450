// Stand-in for the host platform's FilterColumn: one column of a list's filter panel, with the compare types it offers, its drop-down items and its default value.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;

public class FilterColumn {
    private final String fieldName;
    private final List<String> compareTypes = new ArrayList<>(List.of(QCP.equals, QCP.not_equals, QCP.in, QCP.not_in));
    private List<ComboItem> comboItems = new ArrayList<>();
    private String defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The compare operators the column offers; a plugin removes the ones to hide. */
    public List<String> getCompareTypes() {
        return compareTypes;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The field the column filters: a "x.name" column offering items filters "x.id", as the items' values are the records' ids. */
    public String getFilterField() {
        return !comboItems.isEmpty() && fieldName.endsWith(".name") ? fieldName.substring(0, fieldName.length() - 5) + ".id" : fieldName;
    }

    @Override
    public String toString() {
        return fieldName + ": compare " + compareTypes + ", items " + comboItems + ", default " + defaultValue;
    }
}
