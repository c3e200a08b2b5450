// Stand-in for the host platform's TableValueSetter: values of entry rows by field, for a batch of new rows (basedata as ids).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            columns.put(field, new ArrayList<>());
        }
    }

    /** Appends values to one field's column. */
    public void addField(String field, Object... values) {
        List<Object> column = columns.computeIfAbsent(field, f -> new ArrayList<>());
        for (Object v : values) {
            column.add(v);
        }
    }

    /** Appends one row, its values in field order. */
    public void addRow(Object... values) {
        int i = 0;
        for (List<Object> column : columns.values()) {
            column.add(i < values.length ? values[i] : null);
            i++;
        }
    }

    public int getCount() {
        int count = 0;
        for (List<Object> column : columns.values()) {
            count = Math.max(count, column.size());
        }
        return count;
    }

    public Object get(String field, int row) {
        List<Object> column = columns.get(field);
        return column == null || row >= column.size() ? null : column.get(row);
    }

    public List<String> getFields() {
        return new ArrayList<>(columns.keySet());
    }
}
