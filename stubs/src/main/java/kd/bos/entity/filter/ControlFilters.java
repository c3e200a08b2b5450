// Stand-in for the host platform's ControlFilters: the values chosen in a list's filter panel, by filter field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    /** The values chosen for a field, empty when none. */
    public List<Object> getFilter(String fieldName) {
        return filters.getOrDefault(fieldName, new ArrayList<>());
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values);
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }

    @Override
    public String toString() {
        return filters.toString();
    }
}
