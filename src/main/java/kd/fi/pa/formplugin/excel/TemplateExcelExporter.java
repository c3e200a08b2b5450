/*
 * Builds one sheet in an in-memory .xlsx workbook from an export layout and returns a download
 * url. Row 0 holds the values of the bill's header fields, row 1 the layout's titles, and the data
 * rows start at row 2. The workbook is held until close(), so the exporter suits
 * try-with-resources around a single exportWholeBillsData call.
 */
package kd.fi.pa.formplugin.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.fi.pa.formplugin.dataadjust.PADataAdjustHelper;

/**
 * Writes an .xlsx of bills in a layout: a first row of "label：value" cells of the bills' common
 * fields, the title row, then the rows; the file is left in the temp-file cache for download.
 */
public class TemplateExcelExporter implements AutoCloseable {

    private final ExportWriterFormat format;
    private final String fileName;
    private final Workbook workbook = new XSSFWorkbook();

    public TemplateExcelExporter(ExportWriterFormat format, String fileName) {
        this.format = format;
        this.fileName = fileName;
    }

    /** Writes the sheet and returns the download url of the file. */
    public String exportWholeBillsData(DynamicObject bill, List<IDataEntityProperty> preFields, List<List<Object>> rows) throws IOException {
        // The sheet takes the layout's name, which TemplateExcelExportBuilder sets to the sheet
        // name or else the form id.
        Sheet sheet = workbook.createSheet(format.getSheetName());
        Row preRow = sheet.createRow(0);
        List<String> preValues = PADataAdjustHelper.BuildHeadFieldExportData(preFields, bill);
        for (int c = 0; c < preValues.size(); c++) {
            preRow.createCell(c).setCellValue(preValues.get(c));
        }
        Row titleRow = sheet.createRow(1);
        for (int c = 0; c < format.getTitles().size(); c++) {
            titleRow.createCell(c).setCellValue(format.getTitles().get(c));
        }
        for (int r = 0; r < rows.size(); r++) {
            // Rows 0 and 1 are taken by the header values and titles, so data row r lands on sheet
            // row r + 2; for example, the first row goes to row 2.
            Row row = sheet.createRow(r + 2);
            for (int c = 0; c < rows.get(r).size(); c++) {
                Object value = rows.get(r).get(c);
                Cell cell = row.createCell(c);
                // Numbers are written as numeric cells (a Long 12 becomes 12.0) and other values
                // as text; a null value leaves the created cell blank.
                if (value instanceof Number) {
                    cell.setCellValue(((Number) value).doubleValue());
                } else if (value != null) {
                    cell.setCellValue(value.toString());
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        // The file is saved as fileName plus ".xlsx" with a cache timeout of 3600, and the cache's
        // url for it is returned.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", out.toByteArray(), 3600);
    }

    @Override
    public void close() throws IOException {
        // Releases the workbook's memory; export before closing.
        workbook.close();
    }
}
