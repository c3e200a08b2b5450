package kd.fi.pa.formplugin.excel;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.service.metadata.export.ExportWriterFormat;

public class TemplateExcelExportBuilder {
    public TemplateExcelExportBuilder(List<IDataEntityProperty> columns, String formId, String fileName, List<List<Object>> rows) {
    }

    public ExportWriterFormat build() {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }
}
