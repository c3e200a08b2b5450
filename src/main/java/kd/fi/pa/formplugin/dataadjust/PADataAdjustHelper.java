/*
 * Exports adjustment bills of the data adjustment form to an Excel file built from a template. The
 * entry point taking bill ids loads the bills and extends the form's entity type with the dynamic
 * columns of the first bill's analysis model. It then copies each bill into that extended type and
 * hands the copies to the other overload. That overload assembles the column list, flattens the
 * bills into rows and lets the exporter write them. Each output row repeats the bill's head values
 * and summary title fields, followed by the sub-entry's type name and its model columns. Static
 * helpers render base data, combo and date values into cell values.
 */
package kd.fi.pa.formplugin.dataadjust;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.pa.dataAdjust.PADataAdjustDataUtil;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;
import kd.fi.pa.dynamicEntry.executor.GenerateDynamicEntryExecutor;
import kd.fi.pa.formplugin.excel.TemplateExcelExportBuilder;
import kd.fi.pa.formplugin.excel.TemplateExcelExporter;

public class PADataAdjustHelper {

    /**
     * Hour is not zero-padded (H), while minutes and seconds are. The same pattern serves both
     * DateProp and DateTimeProp values, in the system default time zone.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm:ss");

    private PADataAdjustHelper() {}

    /**
     * Turns every row of a sub-entry collection into one export row. Its first cell is the
     * collection type's display name, which fills the data-type column, followed by the property
     * values read with the given field-key suffix. An empty collection gives an immutable empty
     * list, so callers add nothing for it.
     */
    public  static List<List<Object>> buildExportData(DynamicObjectCollection collection, List<IDataEntityProperty> properties, String suffix) {
        if (collection.size() == 0) {
            return Collections.emptyList();
        }

        List<List<Object>> list = new ArrayList<>();
        for (DynamicObject dynamicObject : collection) {
            List<Object> row = new ArrayList<>();
            row.add(collection.getDynamicObjectType().getDisplayName().getLocaleValue());
            BuildFieldExportData(properties, dynamicObject, row, null, suffix);
            list.add(row);
        }
        return list;
    }

    /**
     * Appends cells per property to row, reading each from entryRow under the key that
     * convertToFieldKey builds from the property name, prefix and suffix. Sequence, primary-key
     * and data-type properties add no cell. Base data adds two cells, number then name, or two
     * nulls when the value is not a loaded object, so a base-data column takes two positions in
     * the row.
     */
    public static void BuildFieldExportData(List<IDataEntityProperty> properties, DynamicObject entryRow, List<Object> row, String prefix, String suffix) {
        for (IDataEntityProperty property : properties) {
            if ("seq".equalsIgnoreCase(property.getName())
                    || (property instanceof PKFieldProp)
                    || "datatype".equals(property.getName())) { // 跳过序号、主键和数据类型字段
                continue;
            }
            String fieldKey = GenerateDynamicEntryDTO.convertToFieldKey(property.getName(), prefix, suffix);
            Object object = entryRow.get(fieldKey);
            if (property instanceof BasedataProp) {
                if (object instanceof DynamicObject) {
                    DynamicObject dyn = (DynamicObject) object;
                    row.add(dyn.get("number"));
                    Object name = dyn.get("name");
                    row.add(name.toString());
                } else {
                    row.add(null);
                    row.add(null);
                }
            } else if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                // The stored combo value must be a String or null for this cast; the cell holds
                // whatever getItemByName returns for it.
                row.add(comboProp.getItemByName((String) object));
            } else if (property instanceof DateProp) {
                Date date = (Date) object;
                String dateString = null;
                if (date != null) {
                    dateString = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(dateTimeFormatter);
                }
                row.add(dateString);
            } else if (property instanceof DateTimeProp) {
                Date dateTime = (Date) object;
                row.add(formatDate(dateTime));
            } else {
                row.add(object);
            }
        }
    }

    /**
     * Builds one "label：value" string per head property, joined with a full-width colon. A
     * base-data value is replaced by its name when its type has a name property, using the locale
     * value for a LocaleString. A null value becomes an empty string, so every property yields
     * exactly one entry.
     */
    public static List<String> BuildHeadFieldExportData(List<IDataEntityProperty> properties, DynamicObject bill) {
        List<String> values = new ArrayList<>(properties.size());
        for (int i = 0; i < properties.size(); i++) {
            IDataEntityProperty property = properties.get(i);
            Object value = bill.get(property);
            String localeValue = property.getDisplayName().getLocaleValue();
            if (property instanceof BasedataProp) {
                DynamicObject dyn = (DynamicObject) value;
                if (dyn != null) {
                    IDataEntityProperty nameDt = dyn.getDataEntityType().getProperties().get("name");
                    if (nameDt != null) {
                        Object name = dyn.get("name");
                        if (name instanceof LocaleString) {
                            LocaleString localeString = (LocaleString) name;
                            value = localeString.getLocaleValue();
                        } else {
                            value = name;
                        }
                    }
                }
            }
            value = value == null ? "" : value;
            values.add(String.join("：", localeValue, value.toString()));
        }
        return values;
    }

    /**
     * Null stays null rather than becoming text, so the cell value for a missing date stays null.
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime().format(dateTimeFormatter);
    }

    /**
     * Needs a non-empty dataEntityList, because the first entity is passed to the exporter along
     * with the analysis-system and analysis-model fields. The file name ends with the current
     * local date as yyyyMMdd. The header is head fields, then summary export fields. getExportData
     * later trims the same exportFields list, but allFields was already collected into a new list,
     * so the header keeps the title columns.
     */
    public static String exportAdjustBill(String formId, Long analysisModelId, MainEntityType entityType, List<DynamicObject> dataEntityList) {
        // 模版、文件名
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String formattedDate = LocalDateTime.now().format(formatter);
        String fileName = String.format(ResManager.loadKDString("引出数据_调整补录单_调整明细表_%s", "PADataAdjustHelper_5", "fi-pa-formplugin"), formattedDate);
        List<IDataEntityProperty> headFields = getHeadExportFields(entityType);
        List<IDataEntityProperty> exportFields = getSummaryEntryExportFields(entityType, analysisModelId);

        List<IDataEntityProperty> allFields = Stream.concat(headFields.stream(), exportFields.stream()).collect(Collectors.toList());
        ExportWriterFormat format = new TemplateExcelExportBuilder(allFields, formId, fileName, null).build();

        try (TemplateExcelExporter exporter = new TemplateExcelExporter(format, fileName)) {
            List<List<Object>> exportData = getExportData(dataEntityList, headFields, exportFields);
            List<IDataEntityProperty> preFields = getPrefixFields(entityType);
            return exporter.exportWholeBillsData(dataEntityList.get(0), preFields, exportData);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode(ResManager.loadKDString("未知异常：",
                    "PADataadjustBizformPlugin_16", "fi-pa-formplugin"), e.getLocalizedMessage()));
        }

    }

    /**
     * Requires at least one id. The analysis model is read from the first loaded bill only, and
     * that model's columns are used for every bill in the export.
     */
    public static String exportAdjustBill(String formId, List<Long> billIds) {
        MainEntityType originalEntityType = MetadataServiceHelper.getDataEntityType(formId);
        DynamicObject[] billArr = BusinessDataServiceHelper.load(billIds.toArray(), originalEntityType);
        long analysisModelId = billArr[0].getDynamicObject("analysismodel").getLong("id");

        MainEntityType entityType = buildMainEntityType(formId, analysisModelId);
        List<DynamicObject> dataEntityList = Arrays.stream(billArr).map(t -> loadEntityData(t, entityType)).collect(Collectors.toList());
        return exportAdjustBill(formId, analysisModelId, entityType, dataEntityList);
    }


    /**
     * Clones the form's entity type and registers on the clone the columns the analysis model
     * generates for each dynamic-entry DTO the form plugin declares. The plugin is instantiated
     * only to read that DTO list, and the columns go onto the clone rather than onto the metadata
     * type itself.
     */
    private static MainEntityType buildMainEntityType(String formId, Long analysisModelId) {
        MainEntityType originalEntityType = MetadataServiceHelper.getDataEntityType(formId);
        PADynEntryDataAdjustFormPlugin plugin = new PADynEntryDataAdjustFormPlugin();
        MainEntityType newEntityType;
        try {
            newEntityType = (MainEntityType) originalEntityType.clone();
        } catch (CloneNotSupportedException exception) {
            throw new KDBizException(exception, new ErrorCode("getEntityType", exception.getMessage()));
        }

        List<GenerateDynamicEntryDTO> generateDynamicEntryDTOs = plugin.getGenerateDynamicEntryDTO();

        GenerateDynamicEntryExecutor executor = new GenerateDynamicEntryExecutor(analysisModelId, 0L);
        for (GenerateDynamicEntryDTO generateDynamicEntryDTO : generateDynamicEntryDTOs) {
            EntityType entityType = newEntityType.getAllEntities().get(generateDynamicEntryDTO.getEntryEntityKey());
            executor.registerDynamicCol(entityType, generateDynamicEntryDTO);
        }

        return newEntityType;
    }

    /**
     * Copies a loaded bill into a fresh object of the extended type: first the analysis system,
     * model and head export fields by property, then a new row per summary entry carrying its
     * title and summary. exportLoadEntryData is given the bill id, source entry, row index and new
     * row. Rows are therefore added in source order to keep index i aligned.
     */
    private static DynamicObject loadEntityData(DynamicObject bill, MainEntityType entityType) {
        DynamicObject billCopy = new DynamicObject(entityType);
        // 分析体系、分析模型及表头引出字段
        List<IDataEntityProperty> prefixFields = Stream.concat(getPrefixFields(entityType).stream(),
                getHeadExportFields(entityType).stream()).collect(Collectors.toList());
        for (IDataEntityProperty property : prefixFields) {
            property.setValueFast(billCopy, property.getValue(bill));
        }

        Long billId = bill.getLong("id");

        DynamicObjectCollection entry = billCopy.getDynamicObjectCollection("summaryentry");
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("summaryentry");

        Map<String, EntityType> allEntities = entityType.getAllEntities();
        EntityType summaryEntryType = allEntities.get("summaryentry");

        List<String> summaryEntryFields = getSummaryEntryExportFieldsId();

        for (int i = 0; i < billEntry.size(); i++) {
            DynamicObject entryItem =  billEntry.get(i);
            DynamicObject entryNew = entry.addNew();

            for (String fieldId : summaryEntryFields) {
                // Set through the extended summary entry type's property, since entryNew belongs
                // to that type, not to the bill's original type.
                summaryEntryType.getProperty(fieldId).setValueFast(entryNew, entryItem.get(fieldId));
            }

            PADataAdjustDataUtil.exportLoadEntryData(billId, billEntry, i, entryNew);
        }

        return billCopy;
    }

    /**
     * A field missing from the type comes back as a null entry rather than being skipped.
     */
    private static List<IDataEntityProperty> getPrefixFields(MainEntityType entityType) {
        Map<String, IDataEntityProperty> fields = entityType.getFields();
        return Stream.of("analysissystem", "analysismodel").map(fields::get).collect(Collectors.toList());
    }

    private static List<IDataEntityProperty> getHeadExportFields(MainEntityType entityType) {
        Map<String, IDataEntityProperty> fields = entityType.getFields();
        return Stream.of("billno", "createorg", "adjustdesc", "dataadjusttype")
                .map(fields::get).collect(Collectors.toList());
    }

    /**
     * The summary entry fields that are copied and exported. Loading, header building and row
     * building all share this list, so the three agree.
     */
    private static List<String> getSummaryEntryExportFieldsId() {
        return Arrays.asList("adjtitle", "adjsummary");
    }

    /**
     * Builds the column list for the entry part: title and summary, then a synthetic text property
     * named datatype, then the model's fields, dimensions before ordinary measures.
     * BuildFieldExportData skips the datatype property, and buildExportData supplies that cell
     * from the sub-entry type's display name instead. Creating the model here loads the analysis
     * model again for each export.
     */
    private static List<IDataEntityProperty> getSummaryEntryExportFields(MainEntityType entityType, Long analysisModelId) {
        PADataAdjustAfterModel adjustAfterModel = PADataAdjustAfterModel.create(analysisModelId);

        List<String> summaryEntryFields = getSummaryEntryExportFieldsId();
        EntityType summaryEntry = entityType.getAllEntities().get("summaryentry");

        Map<String, IDataEntityProperty> fields = summaryEntry.getFields();
        List<IDataEntityProperty> exportFields = summaryEntryFields.stream().map(fields::get).collect(Collectors.toList());

        TextProp textProp = new TextProp();
        textProp.setName("datatype");
        textProp.setDisplayName(new LocaleString(ResManager.loadKDString("数据类型",
                "PADataadjustBizformPlugin_15", "fi-pa-formplugin")));

        exportFields.add(textProp); // 数据类型放到指标之前
        exportFields.addAll(adjustAfterModel.getModelFields());

        return exportFields;
    }

    /**
     * Flattens bills into rows. For every summary row, the bill's head values and the row's title
     * and summary are built once. They are then prepended to each before-adjust row (read with
     * suffix _b) and each after-adjust row (suffix _p). Two summary rows, each holding one before
     * and one after row, give four rows in the order before, after, before, after.
     */
    private static List<List<Object>> getExportData(List<DynamicObject> dataEntityList, List<IDataEntityProperty> headProp, List<IDataEntityProperty> entryProp) {
        List<List<Object>> list = new ArrayList<>();

        for (DynamicObject dataEntity : dataEntityList) {

            DynamicObjectCollection summaryEntry = dataEntity.getDynamicObjectCollection("summaryentry");
            DynamicObjectType summaryEntryDt = summaryEntry.getDynamicObjectType();
            DataEntityPropertyCollection summaryEntryDtProperties = summaryEntryDt.getProperties();

            List<IDataEntityProperty> summaryEntryDtPropertiesList = getSummaryEntryExportFieldsId().stream()
                    .map(summaryEntryDtProperties::get).collect(Collectors.toList());
            // Removes the title and summary columns from the caller's list in place, leaving
            // datatype and the model fields. Repeating it for later bills removes nothing more.
            entryProp.removeAll(summaryEntryDtPropertiesList); // 获取指标列

            for (DynamicObject summaryEntryRow : summaryEntry) {
                List<Object> row = new ArrayList<>();
                BuildFieldExportData(headProp, dataEntity, row, null, null);
                BuildFieldExportData(summaryEntryDtPropertiesList, summaryEntryRow, row, null, null);

                DynamicObjectCollection bfSubColl = summaryEntryRow.getDynamicObjectCollection("beforeadjustentry");
                final List<List<Object>> bfSubCollLists = buildExportData(bfSubColl, entryProp, "_b");
                bfSubCollLists.forEach(l -> l.addAll(0, row));
                list.addAll(bfSubCollLists);

                DynamicObjectCollection afSubColl = summaryEntryRow.getDynamicObjectCollection("afteradjustentry");
                final List<List<Object>> afSubCollLists = buildExportData(afSubColl, entryProp, "_p");
                afSubCollLists.forEach(l -> l.addAll(0, row));
                list.addAll(afSubCollLists);
            }
        }

        return list;
    }

}
