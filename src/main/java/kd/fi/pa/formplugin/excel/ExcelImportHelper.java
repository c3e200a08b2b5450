/*
 * Builds and reads the single-sheet .xlsx files used to move an analysis model's records in and
 * out. buildExportData turns records into rows of cell values. writeTemplate lays down the hidden
 * key row, the captions and those rows, then saves the bytes to the temp file cache and returns a
 * url. doImport reads the first sheet back: it hands the key row to the context's column builder,
 * for which buildExcelColumns fits. Each data cell then goes through toValue, which gives a typed
 * value or records an error against the cell's sheet row. Cells are tied to fields only by the key
 * row, so columns may appear in any order.
 */
package kd.fi.pa.formplugin.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.formplugin.excel.ExcelImportContext.SheetConfig;
import kd.fi.pa.formplugin.excel.model.AnalysisModelDTO;
import kd.fi.pa.formplugin.excel.model.ExcelColumn;
import kd.fi.pa.formplugin.excel.model.ExcelColumn.ColumnType;

/**
 * Excel sheets of an analysis model's fields (.xlsx): a hidden key row of the dimension and
 * measure numbers, a title row, then one row per record; base data and assistant data by member
 * number, an enum by title.
 */
public class ExcelImportHelper {

    private ExcelImportHelper() {
    }

    /** One row per record, its cells in property order; a base data value becomes its number. */
    public static List<List<Object>> buildExportData(DynamicObjectCollection rows, List<IDataEntityProperty> properties,
            BiFunction<DynamicObject, IDataEntityProperty, Object> cellGetter) {
        List<List<Object>> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            List<Object> cells = new ArrayList<>();
            for (IDataEntityProperty property : properties) {
                Object value = cellGetter.apply(row, property);
                // A base data value is written as its number, since toValue looks members up by
                // number when the sheet is imported again.
                cells.add(value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : value);
            }
            data.add(cells);
        }
        return data;
    }

    /** The columns of the model's fields named in the key row, in the row's order; other cells are left out. */
    public static List<ExcelColumn> buildExcelColumns(AnalysisModelDTO dto, List<String> head) {
        List<ExcelColumn> columns = new ArrayList<>();
        for (String number : head) {
            // Each key cell is searched for among the model fields. A key naming no field, such as
            // a blank or hand-added column, is dropped, so its cells are never read.
            IDataEntityProperty field = dto.getModelFields().stream().filter(p -> p.getName().equals(number)).findFirst().orElse(null);
            if (field == null) {
                continue;
            }
            // Only dimensions get a special type. Measures and other fields stay SIMPLE, and
            // toValue then parses them as numbers only when the property is a DecimalProp.
            DynamicObject dimension = dto.getDimensions().get(number);
            ColumnType type = ColumnType.SIMPLE;
            Map<String, String> comboInvertMap = null;
            if (dimension != null) {
                switch (DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"))) {
                    case DATABASE:
                    case PERIOD:
                        type = ColumnType.BASE_DATA;
                        break;
                    case ASSISTANTDATA:
                        type = ColumnType.ASSISTANT_DATA;
                        break;
                    case DENUMS:
                        type = ColumnType.ENUM;
                        // The map goes from each option's title to its stored value, in option
                        // order. Its keys are the only texts toValue accepts for this column.
                        comboInvertMap = new LinkedHashMap<>();
                        for (DynamicObject item : dimension.getDynamicObjectCollection("entryentityenums")) {
                            comboInvertMap.put(item.getString("title"), item.getString("value"));
                        }
                        break;
                    case DATE:
                        type = ColumnType.TIME;
                        break;
                    default:
                        break;
                }
            }
            // A column is must-input when its number is in the model's must-input set.
            columns.add(new ExcelColumn(number, caption(dto, number), field, type, comboInvertMap, dto.getMustInputProps().contains(number)));
        }
        return columns;
    }

    /**
     * Reads the context's file: the columns from the key row, then every data row of the sheet into
     * the context's data, with an error per cell that is missing, unknown or refused by the
     * context's check.
     */
    public static void doImport(ExcelImportContext context) {
        // One formatter renders each cell as the sheet displays it, so numbers and dates arrive as
        // text and are parsed again per column.
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = context.getFile().getInputStream(); Workbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Key texts keep their cell positions, blanks included, so head.indexOf gives each
            // column's cell index.
            List<String> head = texts(sheet.getRow(SheetConfig.KEY_ROW), formatter);
            context.setExcelColumns(context.getColumnsBuilder().apply(head));
            // rowNo is the row number the user sees. Data index 2 is row 3, and index 5 is row 6.
            int rowNo = context.getSheetConfig().getStartRowIndex();
            // Every row up to the last one POI knows is read. A missing row comes back as an empty
            // list, so its cells all count as empty.
            for (int r = SheetConfig.FIRST_DATA_ROW; r <= sheet.getLastRowNum(); r++, rowNo++) {
                List<String> texts = texts(sheet.getRow(r), formatter);
                List<Object> values = new ArrayList<>();
                for (ExcelColumn column : context.getExcelColumns()) {
                    // If a number appears twice in the key row, both columns read the first
                    // occurrence.
                    int at = head.indexOf(column.getNumber());
                    // A row with fewer cells than the column's position counts as an empty cell.
                    values.add(toValue(context, column, at < texts.size() ? texts.get(at) : "", rowNo));
                }
                context.getData().add(values);
            }
            // The total counts every data row read, including rows with errors.
            context.getImportResult().setTotalRows(context.getData().size());
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("导入文件无法读取：%s",
                    "ExcelImportHelper_0", "fi-pa-formplugin"), e.getMessage()));
        }
    }

    /** Writes the model's fields as a template with the given rows and returns its download url. */
    public static String writeTemplate(String fileName, AnalysisModelDTO dto, List<List<Object>> rows) {
        // The workbook and buffer are closed on leaving, after the bytes have been copied out.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            Row keyRow = sheet.createRow(SheetConfig.KEY_ROW);
            // The key row is hidden but must stay on the sheet, because doImport matches columns
            // by it.
            keyRow.setZeroHeight(true);
            Row titleRow = sheet.createRow(SheetConfig.TITLE_ROW);
            List<IDataEntityProperty> fields = dto.getModelFields();
            // Columns follow the order of dto.getModelFields(), and each row's cells must follow
            // that same order.
            for (int c = 0; c < fields.size(); c++) {
                keyRow.createCell(c).setCellValue(fields.get(c).getName());
                titleRow.createCell(c).setCellValue(caption(dto, fields.get(c).getName()));
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(SheetConfig.FIRST_DATA_ROW + r);
                for (int c = 0; c < rows.get(r).size(); c++) {
                    Object value = rows.get(r).get(c);
                    // Numbers become numeric cells through double. A null leaves no cell at all,
                    // which reads back as empty text.
                    if (value instanceof Number) {
                        row.createCell(c).setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        row.createCell(c).setCellValue(value.toString());
                    }
                }
            }
            workbook.write(out);
            // The bytes are cached under the file name plus .xlsx, and the returned url is what
            // the view downloads.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", out.toByteArray(), 3600);
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("导出文件无法写入：%s",
                    "ExcelImportHelper_1", "fi-pa-formplugin"), e.getMessage()));
        }
    }

    /** The value a cell stands for: a member's id, an enum's title, a date, a number or the text. */
    private static Object toValue(ExcelImportContext context, ExcelColumn column, String text, int rowNo) {
        // Text is empty for a blank or absent cell after trimming. It yields null, and only
        // must-input columns record an error for it.
        if (text.isEmpty()) {
            if (column.isMustInput()) {
                context.getImportResult().addError(rowNo, String.format(ResManager.loadKDString("“%s”不能为空。",
                        "ExcelImportHelper_2", "fi-pa-formplugin"), column.getName()));
            }
            return null;
        }
        switch (column.getColumnType()) {
            case BASE_DATA:
            case ASSISTANT_DATA:
                // The custom check runs before any lookup, and its refusal text is recorded as it
                // stands.
                String refused = context.getBaseDataCustomChecker().apply(column, text);
                if (refused != null) {
                    context.getImportResult().addError(rowNo, refused);
                    return null;
                }
                // The member is sought by number in the handler's entity. When the handler names
                // none, the column's property must be a BasedataProp, whose base entity is used.
                // Any extra filter is ANDed onto the number filter.
                String entity = context.getBaseDataEntityNameHandler().apply(column.getNumber());
                QFilter filter = new QFilter("number", "=", text);
                QFilter extend = context.getBaseDataExtendQFilterHandler().apply(column.getNumber());
                if (extend != null) {
                    filter.and(extend.copy());
                }
                DynamicObject member = BusinessDataServiceHelper.loadSingle(entity != null ? entity : ((BasedataProp) column.getProperty()).getBaseEntityId(),
                        "id", new QFilter[]{filter});
                if (member == null) {
                    context.getImportResult().addError(rowNo, String.format(ResManager.loadKDString("“%s”编码“%s”不存在。",
                            "ExcelImportHelper_3", "fi-pa-formplugin"), column.getName(), text));
                    return null;
                }
                // The data keeps the member's primary key, not its number.
                return member.getPkValue();
            case ENUM:
                // The cell must equal an option's title after trimming. The title itself, not the
                // mapped value, is returned.
                if (!column.getComboInvertMap().containsKey(text)) {
                    context.getImportResult().addError(rowNo, String.format(ResManager.loadKDString("“%s”的值“%s”不是可选的枚举值。",
                            "ExcelImportHelper_4", "fi-pa-formplugin"), column.getName(), text));
                    return null;
                }
                return text;
            case TIME:
                try {
                    // Only the start of the text must read as year-month-day, since
                    // SimpleDateFormat.parse ignores trailing text and is lenient by default. A
                    // date cell formatted differently by DataFormatter fails here.
                    return new SimpleDateFormat("yyyy-MM-dd").parse(text);
                } catch (ParseException e) {
                    context.getImportResult().addError(rowNo, String.format(ResManager.loadKDString("“%s”的值“%s”不是日期。",
                            "ExcelImportHelper_5", "fi-pa-formplugin"), column.getName(), text));
                    return null;
                }
            default:
                // Only DecimalProp fields are parsed as numbers: "1000.50" gives 1000.50, while a
                // grouped "1,000" is refused. Other simple fields keep their text.
                if (column.getProperty() instanceof DecimalProp) {
                    try {
                        return new BigDecimal(text);
                    } catch (NumberFormatException e) {
                        context.getImportResult().addError(rowNo, String.format(ResManager.loadKDString("“%s”的值“%s”不是数字。",
                                "ExcelImportHelper_6", "fi-pa-formplugin"), column.getName(), text));
                        return null;
                    }
                }
                return text;
        }
    }

    private static List<String> texts(Row row, DataFormatter formatter) {
        List<String> texts = new ArrayList<>();
        // A null row gives an empty list. An empty row reports a last cell number of -1, so it
        // also yields none.
        if (row != null) {
            for (int c = 0; c < row.getLastCellNum(); c++) {
                // A missing cell becomes "", since DataFormatter formats null as empty.
                texts.add(formatter.formatCellValue(row.getCell(c)).trim());
            }
        }
        return texts;
    }

    private static String caption(AnalysisModelDTO dto, String number) {
        // Dimensions are checked before measures, so a number found in both takes the dimension's
        // name.
        DynamicObject record = dto.getDimensions().containsKey(number) ? dto.getDimensions().get(number) : dto.getMeasures().get(number);
        return record == null ? number : record.getString("name");
    }
}
