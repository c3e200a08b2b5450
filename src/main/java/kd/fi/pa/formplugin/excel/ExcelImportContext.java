package kd.fi.pa.formplugin.excel;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.formplugin.excel.model.ExcelColumn;
import kd.fi.pa.formplugin.excel.model.ExcelImportResult;

public class ExcelImportContext {
    public ExcelImportResult getImportResult() {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }

    public boolean isCompletelySuccess() {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }

    public List<List<Object>> getData() {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }

    public List<ExcelColumn> getExcelColumns() {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }

    public SheetConfig getSheetConfig() {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }

    public static class SheetConfig {
        public int getStartRowIndex() {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
        }
    }

    public static class Builder {
        public Builder(ImportFile file, Function<List<String>, List<ExcelColumn>> columnsBuilder) {
        }

        public Builder baseDataExtendQFilterHandler(Function<String, QFilter> handler) {
            return this;
        }

        public Builder baseDataEntityNameHandler(Function<String, String> handler) {
            return this;
        }

        public Builder baseDataCustomChecker(BiFunction<ExcelColumn, String, String> checker) {
            return this;
        }

        public ExcelImportContext build() {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
        }
    }
}
