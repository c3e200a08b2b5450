/*
 * Loads an analysis model record by its key and turns it into lookups of its dimensions and
 * ordinary measures, keyed by number. The constructor walks the dimension entry once, picks out
 * the organization, period and account dimensions by their necessity code, and prepares an extra
 * query filter for each. It then resolves every dimension and measure to a field of the model's
 * generated summary entity. Callers ask for a dimension's source form, its extra filter or its
 * assistant-data group, and read the ordered field list and the set of required properties. All
 * collections are built once and handed out live, so changes made through the getters or
 * addMustInputProp are seen by every later caller.
 */
package kd.fi.pa.formplugin.dataadjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

public class PADataAdjustAfterModel {

    /**
     * Dimensions flagged by necessity codes 0, 1 and 2. When several entries share a code the last
     * one read wins, and each stays null if no entry has that code.
     */
    private DynamicObject orgField = null;
    private DynamicObject periodField = null;
    private DynamicObject accountField = null;
    private Object periodTypeId;
    private Object accountTableId;

    /**
     * Insertion-ordered, so modelFields lists dimensions, then measures, in the model's entry
     * order. A repeated number overwrites the value but keeps its first position.
     */
    private Map<String, DynamicObject> dimensions = new LinkedHashMap<>();
    private Map<String, DynamicObject> measures = new LinkedHashMap<>();

    /**
     * Every field of the summary entity, by name. getField looks numbers up here, so a dimension
     * or measure number resolves only if it matches a field name exactly.
     */
    private Map<String, IDataEntityProperty> allFields;

    private List<IDataEntityProperty> modelFields;

    /**
     * Holds the org and period dimension numbers and the field names of all ordinary measures; the
     * account dimension is not added.
     */
    private Set<String> mustInputProps = new HashSet<>(16);

    /**
     * Extra filters exist only for the org, period and account dimensions, keyed by dimension
     * number; other database dimensions have none.
     */
    private Map<String, QFilter> qFilterMap = new HashMap<>(16);

    /**
     * Rejects a null key before loading; the loaded model goes straight to the constructor, which
     * reads its entries.
     */
    public static PADataAdjustAfterModel create(Object pkValue) {
        if (pkValue == null) {
            throw new KDBizException("model pkValue is null");
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "pa_analysismodel");
        return new PADataAdjustAfterModel(dynamicObject);
    }

    private PADataAdjustAfterModel(DynamicObject analysisModel) {
        DynamicObjectCollection entry = analysisModel.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject dyn : entry) {
            DynamicObject dimension = dyn.getDynamicObject("dimension");
            String necessity = dyn.getString("necessity_dim");
            String number = dimension.getString("number");
            // Necessity 0 marks the organization dimension: it is required, and only enabled
            // records may be picked.
            if ("0".equals(necessity)) {
                orgField = dimension;
                mustInputProps.add(number);
                qFilterMap.put(number, new QFilter("enable", "=", "1"));
            }
            if ("1".equals(necessity)) { // 期间
                periodField = dimension;
                mustInputProps.add(number);
                // The period dimension's group_id is the period type; the filter matches it
                // against the column named by typefield.
                periodTypeId = dimension.get("group_id");
                qFilterMap.put(number, new QFilter(dimension.getString("typefield"), "=", periodTypeId));
            }
            if ("2".equals(necessity)) { // 科目
                accountField = dimension;
                accountTableId = dimension.get("group_id");

                QFilter qFilter = new QFilter("enable", "=", "1");
                String typeField = dimension.getString("typefield");
                // The account filter always requires enabled records and narrows to the account
                // table only when both a type field and a group id are present.
                if (StringUtils.isNotEmpty(typeField) && null != accountTableId) {
                    qFilter = qFilter.and(new QFilter(typeField, "=", accountTableId));
                }
                qFilterMap.put(number, qFilter);
            }
            dimensions.put(number, dimension);
        }

        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        for (DynamicObject dyn : measureEntry) {
            DynamicObject measure = dyn.getDynamicObject("measure");
            // Only ordinary measures become columns; other measure types are dropped here and
            // never reach modelFields or mustInputProps.
            if (MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(measure.getString("measuretype"))) {
                measures.put(measure.getString("number"), measure);
            }
        }

        AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
        // Field metadata comes from the summary entity generated for this model, whose number
        // AnalysisModelTable derives from the model.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(analysisModelTable.buildSummaryEntityNum());
        allFields = dataEntityType.getFields();

        modelFields = new ArrayList<>(dimensions.size() + measures.size());
        for (Map.Entry<String, DynamicObject> objectEntry : dimensions.entrySet()) {
            String key = objectEntry.getKey();
            IDataEntityProperty field = getField(key);
            modelFields.add(field);
        }
        for (Map.Entry<String, DynamicObject> objectEntry : measures.entrySet()) {
            String key = objectEntry.getKey();
            IDataEntityProperty field = getField(key);
            // Measures are always required, recorded by field name rather than by measure number.
            mustInputProps.add(field.getName());
            modelFields.add(field);
        }
    }

    public DynamicObject getOrgField() {
        return orgField;
    }

    /**
     * Returns the form a dimension's values come from: the configured source for a database
     * dimension, the assistant-data detail form for an assistant-data dimension, and null for an
     * unknown number or any other type.
     */
    public String getDimensionSourceNumber(String number) {
        DynamicObject dynamicObject = dimensions.get(number);
        if (dynamicObject == null) {
            return null;
        }
        DimensionTypeEnum dimensionTypeEnum = getDimensionTypeEnum(dynamicObject);
        switch (dimensionTypeEnum) {
            case DATABASE:
                return dynamicObject.getDynamicObject("dimensionsource").getString("number");
            case ASSISTANTDATA:
                return "bos_assistantdata_detail";
            default:
                return null;
        }
    }

    private DimensionTypeEnum getDimensionTypeEnum(DynamicObject dynamicObject) {
        return DimensionTypeEnum.getEnum(dynamicObject.getString("dimensiontype"));
    }

    /**
     * Returns the id of the assistant-data group behind an assistant-data dimension, or null for
     * an unknown number or another type.
     */
    public Long getAssistantDataTypeId(String number) {
        DynamicObject dimension = dimensions.get(number);
        if (dimension == null) {
            return null;
        }
        DimensionTypeEnum dimensionTypeEnum = getDimensionTypeEnum(dimension);
        if (dimensionTypeEnum == DimensionTypeEnum.ASSISTANTDATA) {
            return dimension.getDynamicObject("assistantsource").getLong("id");
        }
        return null;
    }

    /**
     * Database dimensions get the prepared filter from qFilterMap when one exists, and
     * assistant-data dimensions are limited to their own group. Everything else, including an
     * unknown number, yields null.
     */
    public QFilter getDimExtendQFilter(String number) {
        DynamicObject dimension = dimensions.get(number);
        if (dimension == null) {
            return null;
        }
        DimensionTypeEnum dimensionTypeEnum = getDimensionTypeEnum(dimension);
        switch (dimensionTypeEnum) {
            case DATABASE:
                QFilter qFilter = qFilterMap.get(number);
                if (qFilter != null) {
                    return qFilter;
                }
                break;
            case ASSISTANTDATA:
                return new QFilter("group", "=", getAssistantDataTypeId(number));
            default:
                break;
        }
        return null;
    }

    public DynamicObject getPeriodField() {
        return periodField;
    }

    public DynamicObject getAccountField() {
        return accountField;
    }

    public Object getPeriodTypeId() {
        return periodTypeId;
    }

    public Object getAccountTableId() {
        return accountTableId;
    }

    public Map<String, DynamicObject> getDimensions() {
        return dimensions;
    }

    public Map<String, DynamicObject> getMeasures() {
        return measures;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }

    /**
     * Returns null when the summary entity has no field of that name.
     */
    public final IDataEntityProperty getField(String number) {
        return allFields.get(number);
    }

    public List<IDataEntityProperty> getModelFields() {
        return modelFields;
    }

    public Set<String> getMustInputProps() {
        return mustInputProps;
    }

    /**
     * Adds to the same live set that getMustInputProps returns.
     */
    public void addMustInputProp(String number) {
        mustInputProps.add(number);
    }



}
