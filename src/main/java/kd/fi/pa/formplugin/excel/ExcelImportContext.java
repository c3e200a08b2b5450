package kd.fi.pa.formplugin.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.formplugin.excel.model.ExcelColumn;
import kd.fi.pa.formplugin.excel.model.ExcelImportResult;

/**
 * One import of an uploaded sheet: how its columns are made from its key row, how base data cells
 * are looked up and checked, and what the import read (a row of values per data row, in the order
 * of the columns) and found wrong.
 */
public class ExcelImportContext {

    private final ImportFile file;
    private final Function<List<String>, List<ExcelColumn>> columnsBuilder;
    private Function<String, QFilter> baseDataExtendQFilterHandler = number -> null;
    private Function<String, String> baseDataEntityNameHandler = number -> null;
    private BiFunction<ExcelColumn, String, String> baseDataCustomChecker = (column, text) -> null;
    private final ExcelImportResult importResult = new ExcelImportResult();
    private final SheetConfig sheetConfig = new SheetConfig();
    private List<ExcelColumn> excelColumns = new ArrayList<>();
    private final List<List<Object>> data = new ArrayList<>();

    private ExcelImportContext(ImportFile file, Function<List<String>, List<ExcelColumn>> columnsBuilder) {
        this.file = file;
        this.columnsBuilder = columnsBuilder;
    }

    public ImportFile getFile() {
        return file;
    }

    public Function<List<String>, List<ExcelColumn>> getColumnsBuilder() {
        return columnsBuilder;
    }

    public Function<String, QFilter> getBaseDataExtendQFilterHandler() {
        return baseDataExtendQFilterHandler;
    }

    public Function<String, String> getBaseDataEntityNameHandler() {
        return baseDataEntityNameHandler;
    }

    public BiFunction<ExcelColumn, String, String> getBaseDataCustomChecker() {
        return baseDataCustomChecker;
    }

    public ExcelImportResult getImportResult() {
        return importResult;
    }

    /** True while no row has an error, the import's own or one added later to its result. */
    public boolean isCompletelySuccess() {
        return !importResult.hasErrors();
    }

    public List<List<Object>> getData() {
        return data;
    }

    public List<ExcelColumn> getExcelColumns() {
        return excelColumns;
    }

    public void setExcelColumns(List<ExcelColumn> excelColumns) {
        this.excelColumns = excelColumns;
    }

    public SheetConfig getSheetConfig() {
        return sheetConfig;
    }

    /** Where things are on the sheet: a hidden key row of numbers, a title row, then the data rows. */
    public static class SheetConfig {
        public static final int KEY_ROW = 0;
        public static final int TITLE_ROW = 1;
        public static final int FIRST_DATA_ROW = 2;

        /** The row number (as the sheet shows it, from 1) of the first data row. */
        public int getStartRowIndex() {
            return FIRST_DATA_ROW + 1;
        }
    }

    public static class Builder {
        private final ExcelImportContext context;

        public Builder(ImportFile file, Function<List<String>, List<ExcelColumn>> columnsBuilder) {
            context = new ExcelImportContext(file, columnsBuilder);
        }

        /** An extra filter on the members of a base data column, by its number. */
        public Builder baseDataExtendQFilterHandler(Function<String, QFilter> handler) {
            context.baseDataExtendQFilterHandler = handler;
            return this;
        }

        /** The entity a base data column's members come from, by its number (null: the column field's). */
        public Builder baseDataEntityNameHandler(Function<String, String> handler) {
            context.baseDataEntityNameHandler = handler;
            return this;
        }

        /** A check of a base data cell's text: an error text, or null when it passes. */
        public Builder baseDataCustomChecker(BiFunction<ExcelColumn, String, String> checker) {
            context.baseDataCustomChecker = checker;
            return this;
        }

        public ExcelImportContext build() {
            return context;
        }
    }
}
