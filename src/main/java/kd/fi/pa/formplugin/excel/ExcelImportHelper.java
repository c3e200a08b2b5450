package kd.fi.pa.formplugin.excel;

import java.util.List;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.pa.formplugin.excel.model.AnalysisModelDTO;
import kd.fi.pa.formplugin.excel.model.ExcelColumn;

public class ExcelImportHelper {
    public static List<List<Object>> buildExportData(DynamicObjectCollection rows, List<IDataEntityProperty> properties,
            BiFunction<DynamicObject, IDataEntityProperty, Object> cellGetter) {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }

    public static List<ExcelColumn> buildExcelColumns(AnalysisModelDTO dto, List<String> head) {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }

    public static void doImport(ExcelImportContext context) {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }
}
