// Stand-in for the host platform's FilterContainerSearchClickArgs: a search in a list's filter panel.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, List<Object>> currentCommonFilter;

    /** @param currentCommonFilter the common filter the user changed: "FieldName" and "Value" lists */
    public FilterContainerSearchClickArgs(Map<String, List<Object>> currentCommonFilter) {
        this.currentCommonFilter = currentCommonFilter;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
