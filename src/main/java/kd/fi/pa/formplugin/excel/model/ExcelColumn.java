package kd.fi.pa.formplugin.excel.model;

import java.util.Map;

public class ExcelColumn {
    public enum ColumnType {
        SIMPLE, TIME, BASE_DATA, ASSISTANT_DATA, ENUM
    }

    public String getNumber() {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }

    public String getName() {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }

    public ColumnType getColumnType() {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }

    public Map<String, String> getComboInvertMap() {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }
}
