package kd.fi.pa.formplugin.excel;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.service.metadata.export.ExportWriterFormat;

/**
 * The layout of an exported sheet from its fields: one column per field, two (number and name) per
 * base data field; row numbers and keys take none.
 */
public class TemplateExcelExportBuilder {

    private final List<IDataEntityProperty> columns;
    private final String formId;
    private final String sheetName;

    /** The sheet is named sheetName, or after the form when that is null; fileName is the exporter's. */
    public TemplateExcelExportBuilder(List<IDataEntityProperty> columns, String formId, String fileName, String sheetName) {
        this.columns = columns;
        this.formId = formId;
        this.sheetName = sheetName;
    }

    public ExportWriterFormat build() {
        ExportWriterFormat format = new ExportWriterFormat();
        format.setSheetName(sheetName != null ? sheetName : formId);
        for (IDataEntityProperty column : columns) {
            if ("seq".equalsIgnoreCase(column.getName()) || column instanceof PKFieldProp) {
                continue;
            }
            String caption = column.getDisplayName().getLocaleValue();
            if (column instanceof BasedataProp) {
                format.getTitles().add(caption + ".编码");
                format.getTitles().add(caption + ".名称");
            } else {
                format.getTitles().add(caption);
            }
        }
        return format;
    }
}
