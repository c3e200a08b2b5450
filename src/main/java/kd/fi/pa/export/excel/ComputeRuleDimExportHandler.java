/*
 * Builds Excel columns from a compute rule's dimensions and writes them, with or without data
 * rows, to a temporary download file, then reads such a file back into rows of member values.
 * buildExcelColumnList is the layout both directions share: export writes each column number into
 * the hidden key row and each name into the caption row, and import finds each column by matching
 * that key row. Columns in a file may therefore be reordered but not renamed. Import checks every
 * non-blank row cell by cell and keeps the rows that pass separate from the messages of the rows
 * that fail.
 */
package kd.fi.pa.export.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.impl.ThreeValueTuple;
import kd.fi.pa.rule.PAComputeRuleHelper;

/**
 * @Description: Excel export, template and import of the dimension rows of a compute rule.
 * A sheet has a hidden first row with the column numbers, a row of captions, then one row per
 * dimension combination: base data by number, enums by value, other dimensions as text.
 */
public class ComputeRuleDimExportHandler {

    /**
     * Import finds its columns through this row, so it must stay row 0 for both export and import.
     */
    private static final int KEY_ROW = 0;
    private static final int TITLE_ROW = 1;
    /**
     * Data starts after the caption row; import reports sheet row r as r + 1, which is the
     * one-based row number Excel shows.
     */
    private static final int FIRST_DATA_ROW = 2;

    /**
     * One column per compute dimension, in the rule's order.
     */
    public List<ExcelColumn> buildExcelColumnList(ExportParam ep) {
        List<ExcelColumn> columns = new ArrayList<>();
        for (Dimension dimension : getDimensionList(ep)) {
            String number = dimension.getNumber();
            String name = dimension.getName();
            // DATE dimensions fall to the default and get no column, so they are neither exported
            // nor imported.
            switch (dimension.getDimensionType()) {
                case DATABASE:
                case ASSISTANTDATA:
                case PERIOD:
                    BasedataProp basedataProp = new BasedataProp();
                    basedataProp.setName(number);
                    basedataProp.setBaseEntityId(dimension.getSrcEntityNum());
                    // The column number gets ".number" added so the cell holds the member's
                    // number. The property name stays the dimension number, which import uses as
                    // the setter field and to find the dimension.
                    columns.add(new ExcelColumn(number + ".number", name, basedataProp));
                    break;
                case DENUMS:
                    ComboProp comboProp = new ComboProp();
                    comboProp.setName(number);
                    // Each row of the dimension's enum entry gives one item: "value" is the stored
                    // value and "title" its caption; import accepts only these values.
                    comboProp.setComboItems(dimension.getDimensionDy().getDynamicObjectCollection("entryentityenums").stream()
                            .map(t -> new ValueMapItem(null, t.getString("value"), new LocaleString(t.getString("title"))))
                            .collect(Collectors.toList()));
                    columns.add(new ExcelColumn(number, name, comboProp));
                    break;
                case OTHER:
                    TextProp textProp = new TextProp();
                    textProp.setName(number);
                    columns.add(new ExcelColumn(number, name, textProp));
                    break;
                default:
                    break;
            }
        }
        return columns;
    }

    /**
     * Writes the rows of the parameter (none when it has no setter) and returns the download url.
     */
    public String exportData(ExportParam ep) {
        return writeWorkbook(buildExcelColumnList(ep), ep.getTableValueSetter(), "ComputeRuleDim_" + modelNumber(ep) + ".xlsx");
    }

    public String downloadTemplate(ExportParam ep) {
        // Same layout with no data, so the template holds only the hidden key row and the
        // captions.
        return writeWorkbook(buildExcelColumnList(ep), null, "ComputeRuleDimTemplate_" + modelNumber(ep) + ".xlsx");
    }

    /**
     * Reads the file. Element: a TableValueSetter by dimension number (base data as ids) of the rows
     * that passed; value: the messages of the rows that failed, by sheet row number.
     */
    public ThreeValueTuple<String, Object, Map<Integer, List<String>>> importData(ImportFile file, ExportParam ep) {
        // Collectors.toMap throws on a repeated key, so the rule's dimension numbers must be
        // distinct.
        Map<String, Dimension> dimensions = getDimensionList(ep).stream().collect(Collectors.toMap(Dimension::getNumber, t -> t));
        List<ExcelColumn> columns = buildExcelColumnList(ep);
        // The setter fields are the dimension numbers in column order, which is the order of the
        // value array built for each row below.
        TableValueSetter setter = new TableValueSetter(columns.stream().map(t -> t.getProperty().getName()).toArray(String[]::new));
        // A LinkedHashMap keeps the failed rows in sheet order for showMessage.
        Map<Integer, List<String>> errors = new LinkedHashMap<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = file.getInputStream(); Workbook workbook = new XSSFWorkbook(in)) {
            // Only the first sheet is read.
            Sheet sheet = workbook.getSheetAt(0);
            Map<String, Integer> cellIndex = new HashMap<>();
            Row keyRow = sheet.getRow(KEY_ROW);
            if (keyRow != null) {
                // Each key text maps to its cell index; when a key appears twice, the later cell
                // wins.
                keyRow.forEach(cell -> cellIndex.put(formatter.formatCellValue(cell), cell.getColumnIndex()));
            }
            // Every expected column must be present before any row is read; extra columns in the
            // file are ignored.
            for (ExcelColumn column : columns) {
                if (!cellIndex.containsKey(column.getNumber())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("导入文件缺少“%s”列，请使用下载的模板。",
                            "ComputeRuleDimExportHandler_0", "fi-pa-formplugin"), column.getName()));
                }
            }
            // getLastRowNum is zero-based and inclusive, so the last row is read as well; a file
            // with only the two header rows yields no data.
            for (int r = FIRST_DATA_ROW; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                List<String> texts = new ArrayList<>();
                for (ExcelColumn column : columns) {
                    // A missing row or cell reads as empty; DataFormatter returns the text as
                    // displayed, so a number comes back as shown in the sheet.
                    texts.add(row == null ? "" : formatter.formatCellValue(row.getCell(cellIndex.get(column.getNumber()))).trim());
                }
                // A fully blank row is skipped without an error, so empty rows left at the end of
                // the sheet cause no trouble.
                if (texts.stream().allMatch(String::isEmpty)) {
                    continue;
                }
                List<String> rowErrors = new ArrayList<>();
                Object[] values = new Object[columns.size()];
                for (int c = 0; c < columns.size(); c++) {
                    // Every cell is checked even after one fails, so a row reports all of its
                    // errors at once.
                    values[c] = toValue(dimensions.get(columns.get(c).getProperty().getName()), columns.get(c), texts.get(c), rowErrors);
                }
                if (rowErrors.isEmpty()) {
                    setter.addRow(values);
                } else {
                    // For example, the first data row, index 2, is reported as row 3.
                    errors.put(r + 1, rowErrors);
                }
            }
        } catch (IOException e) {
            // A read failure stops the whole import instead of being reported per row.
            throw new KDBizException(String.format(ResManager.loadKDString("导入文件无法读取：%s",
                    "ComputeRuleDimExportHandler_1", "fi-pa-formplugin"), e.getMessage()));
        }
        return new ThreeValueTuple<>(setter, errors);
    }

    /**
     * One line per failed row: "第n行：message；message".
     */
    public String showMessage(Map<Integer, List<String>> errors) {
        // For example, {3: [a, b], 5: [c]} gives two lines: row 3 with a and b joined by a
        // full-width semicolon, then row 5 with c.
        return errors.entrySet().stream()
                .map(t -> String.format(ResManager.loadKDString("第%s行：%s",
                        "ComputeRuleDimExportHandler_2", "fi-pa-formplugin"), t.getKey(), String.join("；", t.getValue())))
                .collect(Collectors.joining("\n"));
    }

    private List<Dimension> getDimensionList(ExportParam ep) {
        // The number of each dimension entry row comes from its "fbasedataid" record, and the
        // helper resolves these numbers against the model.
        List<String> numbers = ep.getDimensionCol().stream()
                .map(t -> t.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
        return PAComputeRuleHelper.getDimensionList((Long) ep.getAnalysisModelObj().getPkValue(), numbers);
    }

    private static String modelNumber(ExportParam ep) {
        return ep.getAnalysisModelObj().getString("number");
    }

    /**
     * The value a cell stands for: the member's id for base data (looked up by number among the
     * members the grid's lookup offers), the value for an enum, the text otherwise.
     */
    private Object toValue(Dimension dimension, ExcelColumn column, String text, List<String> rowErrors) {
        // An empty cell is an error in any column, so every dimension value is required in a row
        // that is not blank.
        if (text.isEmpty()) {
            rowErrors.add(String.format(ResManager.loadKDString("“%s”不能为空。",
                    "ComputeRuleDimExportHandler_3", "fi-pa-formplugin"), column.getName()));
            return null;
        }
        IDataEntityProperty property = column.getProperty();
        if (property instanceof BasedataProp) {
            String entity = ((BasedataProp) property).getBaseEntityId();
            DynamicObject dimensionDy = dimension.getDimensionDy();
            QFilter filter = new QFilter("number", "=", text);
            // the same group narrowing as the grid's member lookup
            long groupId = "bos_assistantdata_detail".equals(entity) ? dimensionDy.getLong("assistantsource_id") : dimensionDy.getLong("group_id");
            // Assistant data is narrowed by its "group" field using the dimension's assistant
            // source; other entities use the field named in the dimension's "typefield", with the
            // dimension's group id.
            String groupKey = "bos_assistantdata_detail".equals(entity) ? "group" : dimensionDy.getString("typefield");
            // When the dimension names no group field, or its group id is 0, the member is found
            // by its number alone.
            if (StringUtils.isNotEmpty(groupKey) && groupId != 0) {
                filter.and(groupKey, "=", groupId);
            }
            // Only "id" is selected, because the primary key is the only value returned.
            DynamicObject member = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{filter});
            if (member == null) {
                rowErrors.add(String.format(ResManager.loadKDString("“%s”编码“%s”不存在。",
                        "ComputeRuleDimExportHandler_4", "fi-pa-formplugin"), column.getName(), text));
                return null;
            }
            return member.getPkValue();
        }
        // An enum value must equal a combo value exactly, including case.
        if (property instanceof ComboProp
                && ((ComboProp) property).getComboItems().stream().noneMatch(t -> t.getValue().equals(text))) {
            rowErrors.add(String.format(ResManager.loadKDString("“%s”的值“%s”不是可选的枚举值。",
                    "ComputeRuleDimExportHandler_5", "fi-pa-formplugin"), column.getName(), text));
            return null;
        }
        // Text columns, and enum values that passed the check, come back as the trimmed cell text.
        return text;
    }

    private static String writeWorkbook(List<ExcelColumn> columns, TableValueSetter rows, String fileName) {
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            Row keyRow = sheet.createRow(KEY_ROW);
            // A zero height hides the key row in Excel but leaves its cells readable for import.
            keyRow.setZeroHeight(true);
            Row titleRow = sheet.createRow(TITLE_ROW);
            for (int c = 0; c < columns.size(); c++) {
                keyRow.createCell(c).setCellValue(columns.get(c).getNumber());
                titleRow.createCell(c).setCellValue(columns.get(c).getName());
                // Width is counted in 1/256 of a character, so each column is 20 characters wide.
                sheet.setColumnWidth(c, 20 * 256);
            }
            // A null setter, as the template passes, writes only the two header rows.
            int count = rows == null ? 0 : rows.getCount();
            for (int r = 0; r < count; r++) {
                Row row = sheet.createRow(FIRST_DATA_ROW + r);
                for (int c = 0; c < columns.size(); c++) {
                    // Values are read from the setter by the column number, which for base data is
                    // the dimension number followed by ".number".
                    Object value = rows.get(columns.get(c).getNumber(), r);
                    // Every value is written as a string cell, so ids and numbers are stored as
                    // text.
                    row.createCell(c).setCellValue(value == null ? "" : value.toString());
                }
            }
            workbook.write(out);
            // The file is saved under the given name in the temporary file cache for 3600 seconds,
            // and the returned url points to it.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, out.toByteArray(), 3600);
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("导出文件无法写入：%s",
                    "ComputeRuleDimExportHandler_6", "fi-pa-formplugin"), e.getMessage()));
        }
    }
}
