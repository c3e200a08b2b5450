package kd.fi.pa.formplugin.excel.model;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A column of an imported sheet: the model field its cells fill (the number is the dimension or
 * measure number), how its cells are read, and for an enum the stored value of each title.
 */
public class ExcelColumn extends kd.fi.pa.export.excel.ExcelColumn {

    /** How a cell is read: base data and assistant data by member number, an enum by title, a date, or as it stands. */
    public enum ColumnType {
        SIMPLE, TIME, BASE_DATA, ASSISTANT_DATA, ENUM
    }

    private final ColumnType columnType;
    private final Map<String, String> comboInvertMap;
    private final boolean mustInput;

    public ExcelColumn(String number, String name, IDataEntityProperty property, ColumnType columnType, Map<String, String> comboInvertMap,
            boolean mustInput) {
        super(number, name, property);
        this.columnType = columnType;
        this.comboInvertMap = comboInvertMap;
        this.mustInput = mustInput;
    }

    public ColumnType getColumnType() {
        return columnType;
    }

    /** Title to stored value of an enum column; null for other columns. */
    public Map<String, String> getComboInvertMap() {
        return comboInvertMap;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
