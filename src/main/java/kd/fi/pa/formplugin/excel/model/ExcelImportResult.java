/*
 * Collects an import's data row count and its error messages, keyed by sheet row. The TreeMap
 * keeps the rows ascending, so getFlatErrors lists failures in row order.
 */
package kd.fi.pa.formplugin.excel.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;

/**
 * What an import found: the number of data rows and the errors by sheet row.
 */
public class ExcelImportResult {

    private int totalRows;
    private final Map<Integer, List<String>> errors = new TreeMap<>();

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public void addError(int rowIndex, String message) {
        // Repeated errors on one row add to that row's list instead of replacing it.
        errors.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public String getTipMessage() {
        // The counts go by rows with errors, not by messages. For example, 10 rows with two
        // messages on row 3 and one on row 5 give 10 rows, 8 succeeded and 2 failed.
        return String.format(ResManager.loadKDString("共%1$s条数据，成功%2$s条，失败%3$s条。",
                "ExcelImportResult_0", "fi-pa-formplugin"), totalRows, totalRows - errors.size(), errors.size());
    }

    /** One line per failed row: "第n行：message；message". */
    public List<String> getFlatErrors() {
        List<String> lines = new ArrayList<>();
        errors.forEach((row, messages) -> lines.add(String.format(ResManager.loadKDString("第%s行：%s",
                "ExcelImportResult_1", "fi-pa-formplugin"), row, String.join("；", messages))));
        return lines;
    }
}
