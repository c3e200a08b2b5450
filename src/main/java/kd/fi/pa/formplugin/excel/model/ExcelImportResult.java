package kd.fi.pa.formplugin.excel.model;

import java.util.List;

public class ExcelImportResult {
    public void setTotalRows(int totalRows) {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }

    public void addError(int rowIndex, String message) {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }

    public String getTipMessage() {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }

    public List<String> getFlatErrors() {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }
}
