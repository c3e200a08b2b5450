package kd.fi.pa.formplugin.excel;

import java.io.IOException;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.service.metadata.export.ExportWriterFormat;

public class TemplateExcelExporter implements AutoCloseable {
    public TemplateExcelExporter(ExportWriterFormat format, String fileName) {
    }

    public String exportWholeBillsData(DynamicObject bill, List<IDataEntityProperty> preFields, List<List<Object>> rows) throws IOException {
        throw new UnsupportedOperationException("Excel import and export come with issue 9");
    }

    @Override
    public void close() throws IOException {
    }
}
