// Stand-in for the host platform's FilterContainerSearchClickArgs: the user searches with the filter panel's values; plugins may change them first.
// Stand-in for the host platform's FilterContainerSearchClickArgs: a search in a list's filter panel.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, List<Object>> currentCommonFilter;
    private final Map<String, List<Object>> filterValues;

    public FilterContainerSearchClickArgs(Map<String, List<Object>> currentCommonFilter, Map<String, List<Object>> filterValues) {
        this.currentCommonFilter = currentCommonFilter;
        this.filterValues = filterValues;
    }

    /** The common filter the user just changed ("FieldName" and "Value" lists), or null when none changed. */
    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    /** Every value the search runs with, by filter field; changes here are what the list filters by. */
    public Map<String, List<Object>> getFilterValues() {
        return filterValues;
    }

    /** @param currentCommonFilter the common filter the user changed: "FieldName" and "Value" lists */
    public FilterContainerSearchClickArgs(Map<String, List<Object>> currentCommonFilter) {
        this.currentCommonFilter = currentCommonFilter;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
