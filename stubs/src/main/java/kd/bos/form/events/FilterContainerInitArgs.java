// Stand-in for the host platform's FilterContainerInitArgs: a list's filter panel being set up; plugins fill and default its columns.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> columns;

    public FilterContainerInitArgs(List<FilterColumn> columns) {
        this.columns = columns;
    }

    /** The column of a field, or null when the panel has none. */
    public FilterColumn getFilterColumn(String fieldName) {
        return columns.stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return columns;
    }
}
