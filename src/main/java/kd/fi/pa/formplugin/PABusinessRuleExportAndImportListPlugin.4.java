/*
 * Implements the import and export of business rules in a list plugin. The nested step class holds
 * one derivation step's entry rows as string arrays and works in two passes over them.
 * achieveBaseData scans every row and groups the base-data keys it references by entity, keeping
 * ids when exporting and numbers when importing; every map value is left null. Once those values
 * are filled, idConvertNumber walks the same rows again and writes the resolved numbers back into
 * the same cells. The two passes must read the same rows with the same column layout, because the
 * second pass looks up exactly the keys the first one stored.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * 业务规则导入、导出
 */
public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener  {


    /**
     * 校验异常
     */
    private static class ValidateException extends KDBizException {

        private static final long serialVersionUID = 6116024770916341768L;

        /**
         * The message is passed straight to KDBizException, so callers receive the formatted,
         * localized text built at each throw site.
         */
        public ValidateException(String message) {
            super(message);
        }
    }


    /**
     * 执行顺序推导规则
     */
    private static class ExtendDerivationRuleDynamicObject extends ExtendDynamicObject {
        /**
         * 执行顺序
         */
        private int stepIndex;

        /**
         * 步骤名称
         */
        private String name;

        /**
         * 发送方
         */
        private String[][] sendEntry;

        /**
         * 映射关系标识
         */
        private String mappingRelationShipNumber;

        /**
         * 接收
         */
        private String[][] targetEntryEntity;

        /**
         * 接收方赋值到目标维度
         */
        private String[][] mtTargetEntryEntity;

        /**
         * 自定义条件
         */
        private String[][] customEntryEntity;

        /**
         * 实现获取基础数据处理
         *
         * @param isId          true：是id转编号处理
         */
        @Override
        Map<String, BaseDataItem> achieveBaseData(DynamicObject analysisModel, boolean isId) {

            // Only dimensions listed on the analysis model's dimension entry can be resolved; any
            // number not found there triggers one of the validation errors below.
            DynamicObjectCollection dimEntryCols = analysisModel.getDynamicObjectCollection("dimension_entry");
            // Collectors.toMap throws IllegalStateException when two entries share a dimension
            // number, so every number on the model must be unique.
            Map<String, DynamicObject> dimensionMap = dimEntryCols.stream().map(rowData -> rowData.getDynamicObject("dimension"))
                    .collect(Collectors.toMap(dimObj -> dimObj.getString("number"), dimObj -> dimObj));
            // Maps an entity key, such as a base entity number, "bos_assistantdata_detail" or
            // "pa_mappingrelationship", to the references collected for it; rows with the same key
            // share one BaseDataItem.
            Map<String, BaseDataItem> baseDataItemMap = new HashMap<>(10);
            // 发送方
            if (this.sendEntry != null) {
                // Sender row layout used here: [0] dimension number, [2] base entity, [3] group
                // number, [4] a JSON object whose keys are base-data references.
                for (int i = 0; i < this.sendEntry.length; i++) {
                    String baseEntity = sendEntry[i][2];
                    String groupNumber = sendEntry[i][3];

                    // The base entity takes precedence, and a group number alone means assistant
                    // data. For example, {"dept", _, "", "g01", ...} gives the key
                    // "bos_assistantdata_detail", while a row with both columns empty gives null
                    // and is skipped.
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null;
                    if (StringUtils.isNotEmpty(key)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        // The item, and in import mode its filter, is built only for the first row
                        // with a given key. Later rows with the same key reuse it, even when they
                        // name a different dimension.
                        if (baseDataItem == null) {
                            if (isId) {
                                baseDataItem = new BaseDataItem(new HashMap(10));
                            } else {
                                // A dimension is checked only on import. Export builds the item
                                // without a filter, so an unknown dimension number goes unreported
                                // in this block.
                                DynamicObject dimObj = dimensionMap.get(this.sendEntry[i][0]);
                                if (dimObj == null) {
                                    throw new ValidateException(String.format(
                                            ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
                                                    "PABusinessRuleExportAndImportListPlugin_30", "fi-pa-formplugin", new Object[0]),
                                            this.stepIndex, this.name, i + 1, this.sendEntry[i][0]));
                                }
                                // The filter comes from the dimension on the first row that
                                // creates the item for this key.
                                QFilter filter = achieveDimensionTypeFilter(dimObj);

                                baseDataItem = new BaseDataItem(new HashMap(10), filter);
                            }
                            // The item is registered before any keys are added, so a row with an
                            // empty value column still leaves an item for its entity.
                            baseDataItemMap.put(key, baseDataItem);
                        }

                        // Only the JSON keys are collected; their values are kept aside and
                        // reattached to the converted keys in idConvertNumber.
                        if (StringUtils.isNotEmpty(this.sendEntry[i][4])) {
                            // The key type decides whether ids are kept as String or Long. A
                            // lookup in idToNumberMap only matches when it uses the same type, so
                            // idConvertNumber applies the same rule.
                            boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                            BaseDataItem finalBaseDataItem = baseDataItem;
                            // The value must be a flat JSON object of string pairs, for example
                            // {"100":"a","101":"b"}, which yields the keys 100 and 101.
                            Map<String, String> map = JSON.parseObject(this.sendEntry[i][4], new TypeReference<Map<String, String>>() {
                            }, new Feature[0]);
                            map.forEach((k, v) -> {
                                if (isId) {
                                    // With a numeric key type, Long.valueOf requires every key to
                                    // be a decimal number, or NumberFormatException stops the
                                    // whole scan. The key "100" is stored as 100L.
                                    finalBaseDataItem.idToNumberMap.put(isString ? k : Long.valueOf(k), null);
                                } else {
                                    // Numbers are stored as text whatever the key type. Putting
                                    // the same number again from another row adds no new entry.
                                    finalBaseDataItem.numberToIdMap.put(k, null);
                                }
                            });
                        }
                    }
                }
            }

            // 接收方目标维度
            if (this.targetEntryEntity != null) {
                // Receiver target-dimension layout: [0] dimension number, [2] a single base-data
                // value, [3] base entity, [4] group number.
                for (int i = 0; i < this.targetEntryEntity.length; i++) {
                    String baseEntity = targetEntryEntity[i][3];
                    String groupNumber = targetEntryEntity[i][4];

                    // Same key rule as the sender rows, applied to columns 3 and 4.
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null;
                    if (StringUtils.isNotEmpty(key)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem == null) {
                            if (isId) {
                                baseDataItem = new BaseDataItem(new HashMap(10));
                            } else {
                                // On import an unknown dimension number stops the scan, and the
                                // message reports the step index, step name and 1-based row.
                                DynamicObject dimObj = dimensionMap.get(this.targetEntryEntity[i][0]);
                                if (dimObj == null) {
                                    throw new ValidateException(String.format(
                                            ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方目标维度第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
                                                    "PABusinessRuleExportAndImportListPlugin_31", "fi-pa-formplugin", new Object[0]),
                                            this.stepIndex, this.name, i + 1, this.targetEntryEntity[i][0]));
                                }
                                QFilter filter = achieveDimensionTypeFilter(dimObj);

                                baseDataItem = new BaseDataItem(new HashMap(10), filter);
                            }
                            baseDataItemMap.put(key, baseDataItem);
                        }

                        // Each row contributes at most one reference, the value in column 2.
                        if (StringUtils.isNotEmpty(this.targetEntryEntity[i][2])) {
                            boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                            if (isId) {
                                // Converted with the same String-or-Long rule as the sender keys,
                                // so idConvertNumber can find it again.
                                baseDataItem.idToNumberMap.put(isString ? this.targetEntryEntity[i][2] : Long.valueOf(this.targetEntryEntity[i][2]), null);
                            } else {
                                baseDataItem.numberToIdMap.put(this.targetEntryEntity[i][2], null);
                            }
                        }
                    }
                }
            }

            // 接收方赋值到目标维度
            if (this.mtTargetEntryEntity != null) {
                // Assign-to-target layout: [4] value, [5] base entity, [6] group number, [7]
                // target dimension number. Unlike the other entries, the dimension is not in
                // column 0.
                for (int i = 0; i < this.mtTargetEntryEntity.length; i++) {
                    String baseEntity = mtTargetEntryEntity[i][5];
                    String groupNumber = mtTargetEntryEntity[i][6];
                    // If both entity columns are empty the row is skipped entirely, even when
                    // column 4 holds a value.
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null;
                    if (StringUtils.isNotEmpty(key)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem == null) {
                            if (isId) {
                                baseDataItem = new BaseDataItem(new HashMap(10));
                            } else {
                                // The dimension check uses column 7, the target dimension.
                                DynamicObject dimObj = dimensionMap.get(this.mtTargetEntryEntity[i][7]);
                                if (dimObj == null) {
                                    throw new ValidateException(String.format(
                                            ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方赋值到目标维度第%3$s行找不到编号为%4$s的目标维度，请检查维度配置。",
                                                    "PABusinessRuleExportAndImportListPlugin_32", "fi-pa-formplugin", new Object[0]),
                                            this.stepIndex, this.name, i + 1, this.mtTargetEntryEntity[i][7]));
                                }
                                QFilter filter = achieveDimensionTypeFilter(dimObj);

                                baseDataItem = new BaseDataItem(new HashMap(10), filter);
                            }
                            baseDataItemMap.put(key, baseDataItem);
                        }

                        // Each row contributes one reference, from column 4.
                        if (StringUtils.isNotEmpty(this.mtTargetEntryEntity[i][4])) {
                            boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                            if (isId) {
                                baseDataItem.idToNumberMap.put(isString ? this.mtTargetEntryEntity[i][4] : Long.valueOf(this.mtTargetEntryEntity[i][4]), null);
                            } else {
                                baseDataItem.numberToIdMap.put(this.mtTargetEntryEntity[i][4], null);
                            }
                        }
                    }

                }
            }

            // The mapping relationship number is collected on import only. Export leaves it as it
            // is and never converts it in idConvertNumber.
            if (!isId && StringUtils.isNotEmpty(this.mappingRelationShipNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_mappingrelationship");
                if (baseDataItem == null) {
                    // No dimension applies here, so the item is created with a null filter.
                    baseDataItem = new BaseDataItem(new HashMap(10), null);
                    baseDataItemMap.put("pa_mappingrelationship", baseDataItem);
                }
                baseDataItem.numberToIdMap.put(this.mappingRelationShipNumber, null);
            }

            // 自定义条件
            if (customEntryEntity != null) {
                // Custom condition layout: [1] a serialized FilterCondition, [6] target dimension
                // number, [11] target value.
                for (int i = 0; i < this.customEntryEntity.length; i++) {
                    String filterConditionStr = customEntryEntity[i][1];
                    // Each row is parsed afresh, edited in memory and written back to column 1
                    // below.
                    FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
                    List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
                    for (SimpleFilterRow filterRow : filterRowList) {
                        String fieldName = filterRow.getFieldName();
                        // Only fields of the form "<dimension>.id" refer to base data. On other
                        // rows the base-data id list is emptied in both modes, and the change
                        // persists through the write-back.
                        if (!fieldName.endsWith(".id")) {
                            filterRow.setBaseDataIds(new ArrayList<>(0));
                            continue;
                        }

                        // For example, "dept.id" splits into ["dept", "id"], and "dept" is looked
                        // up as the dimension number.
                        String[] fields = fieldName.split("\\.");
                        if (fields.length > 0) {
                            String dimNumber = fields[0];
                            // Unlike the entry blocks above, an unknown dimension here throws in
                            // both export and import mode.
                            DynamicObject dimObj = dimensionMap.get(dimNumber);
                            if (dimObj == null) {
                                throw new ValidateException(String.format(
                                        ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的字段，请检查过滤条件配置。",
                                                "PABusinessRuleExportAndImportListPlugin_44", "fi-pa-formplugin", new Object[0]),
                                        this.stepIndex, this.name, i + 1, dimNumber));
                            }
                            // The entity key comes from the dimension type, not from a column of
                            // the row.
                            String entityNumber = achieveBaseEntity(dimObj);
                            // Shares the item with the entry rows when their key resolves to the
                            // same entity.
                            BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                            if (baseDataItem == null) {
                                if (isId) {
                                    baseDataItem = new BaseDataItem(new HashMap(10));
                                } else {
                                    QFilter filter = achieveDimensionTypeFilter(dimObj);
                                    baseDataItem = new BaseDataItem(new HashMap(10), filter);
                                }
                                baseDataItemMap.put(entityNumber, baseDataItem);
                            }
                            // The ids come from FilterValue objects, so String.valueOf brings them
                            // to text before the usual String-or-Long conversion.
                            boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
                            List<FilterValue> filterValueList = filterRow.getBaseDataIds();
                            if (CollectionUtils.isNotEmpty(filterValueList)) {
                                for (FilterValue filterValue : filterValueList) {
                                    // A filter value of 100 becomes "100" and is then stored as
                                    // 100L when the entity's key type is numeric.
                                    String idStr = String.valueOf(filterValue.getValue());
                                    if (isId) {
                                        baseDataItem.idToNumberMap.put(isString ? idStr : Long.valueOf(idStr), null);
                                    } else {
                                        baseDataItem.numberToIdMap.put(idStr, null);
                                    }
                                }
                            }
                        }
                    }
                    // Stores the possibly edited condition, including any emptied id lists, so
                    // both this row and idConvertNumber see the new text.
                    customEntryEntity[i][1] = SerializationUtils.toJsonString(filterCondition);

                    // 自定义条件列-目标维度
                    if (StringUtils.isNotEmpty(this.customEntryEntity[i][11])) {
                        // The target value in column 11 is resolved through the dimension named in
                        // column 6.
                        String targetDimNumber = this.customEntryEntity[i][6];
                        DynamicObject dimObj = dimensionMap.get(targetDimNumber);
                        if (dimObj == null) {
                            throw new ValidateException(String.format(
                                    ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的维度，请检查目标维度配置。",
                                            "PABusinessRuleExportAndImportListPlugin_45", "fi-pa-formplugin", new Object[0]),
                                    this.stepIndex, this.name, i + 1, targetDimNumber));
                        }
                        // This method returns null for dimension types other than period, database
                        // and assistant data.
                        String entityNumber = achieveBaseEntity(dimObj);
                        // A null or empty entity key means the target value is not collected for
                        // this row.
                        if (StringUtils.isNotEmpty(entityNumber)) {
                            BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                            if (baseDataItem == null) {
                                if (isId) {
                                    baseDataItem = new BaseDataItem(new HashMap(10));
                                } else {
                                    QFilter filter = achieveDimensionTypeFilter(dimObj);
                                    baseDataItem = new BaseDataItem(new HashMap(10), filter);
                                }
                                baseDataItemMap.put(entityNumber, baseDataItem);
                            }
                            boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
                            if (isId) {
                                baseDataItem.idToNumberMap.put(isString ? this.customEntryEntity[i][11] : Long.valueOf(this.customEntryEntity[i][11]), null);
                            } else {
                                baseDataItem.numberToIdMap.put(this.customEntryEntity[i][11], null);
                            }
                        }
                    }
                }
            }
            // The map's values are all still null. Callers read only the key sets until the maps
            // are filled.
            return baseDataItemMap;
        }

        /**
         * Works out the base-data entity behind a dimension from its dimension type; a type
         * outside the cases below yields null.
         */
        private String achieveBaseEntity(DynamicObject dimObj) {
            DimensionTypeEnum dimType = DimensionTypeEnum
                    .getEnum(dimObj.getString("dimensiontype"));
            String entityNumber = null;
            // The type must map to a DimensionTypeEnum constant for the switch to run.
            switch (dimType) {
                case PERIOD:
                case DATABASE:
                    // For period and database dimensions, the id of the dimension source object is
                    // used as the entity number.
                    entityNumber = dimObj.getDynamicObject("dimensionsource").getString("id");
                    break;
                case ASSISTANTDATA:
                    // All assistant-data dimensions share one entity, matching the group-number
                    // fallback key used for the entry rows.
                    entityNumber = "bos_assistantdata_detail";
                    break;
                // Any other dimension type yields null, which callers treat as having no base-data
                // entity.
                default:
                    break;
            }
            return entityNumber;
        }

        /**
         * 基础数据根据id定义map转基础数据编号map
         */
        @Override
        void idConvertNumber(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
            // 发送方目标维度
            if (this.sendEntry != null) {
                // Uses the same column layout and key rule as achieveBaseData, so every lookup
                // hits the keys stored there.
                for (int i = 0; i < this.sendEntry.length; i++) {
                    String baseEntity = this.sendEntry[i][2];
                    String groupNumber = this.sendEntry[i][3];

                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null;
                    if (StringUtils.isNotEmpty(key)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        // Rows whose key has no item, or whose column 4 is empty, are left
                        // untouched.
                        if (baseDataItem != null && StringUtils.isNotEmpty(this.sendEntry[i][4])) {
                            Map<String, String> idMap = JSON.parseObject(this.sendEntry[i][4], new TypeReference<Map<String, String>>() {
                            }, new Feature[0]);
                            // The map is rebuilt because the keys change. Each id key becomes its
                            // number and its value is carried over unchanged.
                            Map<String, String> numberMap = new HashMap<>(idMap.size());
                            boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                            idMap.forEach((k, v) -> {
                                // Must match the key type used when the id was stored, or get
                                // returns null.
                                Object id = isString ? k : Long.valueOf(k);
                                // If two ids resolve to the same number, the later pair overwrites
                                // the earlier one in numberMap. For example, {"100":"x","101":"y"}
                                // with 100 and 101 both mapped to "D01" ends as {"D01":"y"}.
                                numberMap.put(baseDataItem.idToNumberMap.get(id), v);
                            });
                            // The cell is replaced in place, so after this call the sender rows
                            // hold numbers rather than ids.
                            this.sendEntry[i][4] = JSON.toJSONString(numberMap);
                        }
                    }
                }
            }

            // 接收方目标维度
            if (this.targetEntryEntity != null) {
                for (int i = 0; i < this.targetEntryEntity.length; i++) {
                    String baseEntity = this.targetEntryEntity[i][3];
                    String groupNumber = this.targetEntryEntity[i][4];

                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null;
                    if (StringUtils.isNotEmpty(key)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        // Only rows that reference a value and have an item are converted.
                        if (baseDataItem != null && StringUtils.isNotEmpty(this.targetEntryEntity[i][2])) {
                            boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                            Object id = isString ? this.targetEntryEntity[i][2] : Long.valueOf(this.targetEntryEntity[i][2]);
                            // An id that has no entry in idToNumberMap gives null.
                            String number = baseDataItem.idToNumberMap.get(id);
                            // The id in column 2 is overwritten, and becomes null if the lookup
                            // found nothing.
                            this.targetEntryEntity[i][2] = number;
                        }
                    }
                }
            }

            // 接收方赋值到目标维度
            if (this.mtTargetEntryEntity != null) {
                for (int i = 0; i < this.mtTargetEntryEntity.length; i++) {
                    String baseEntity = this.mtTargetEntryEntity[i][5];
                    String groupNumber = this.mtTargetEntryEntity[i][6];
                    String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null;
                    if (StringUtils.isNotEmpty(key)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        // Same conversion as the receiver target rows, applied to column 4.
                        if (baseDataItem != null && StringUtils.isNotEmpty(this.mtTargetEntryEntity[i][4])) {
                            boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                            Object id = isString ? this.mtTargetEntryEntity[i][4] : Long.valueOf(this.mtTargetEntryEntity[i][4]);
                            // The same key-type rule applies: a Long key is needed for a numeric
                            // entity, so the lookup finds the entry stored by achieveBaseData.
                            String number = baseDataItem.idToNumberMap.get(id);
                            this.mtTargetEntryEntity[i][4] = number;
                        }
                    }

                }
            }

            // 自定义条件列-过滤条件
            if (this.customEntryEntity != null) {
                // Condition rows are parsed again from column 1, which already reflects the edits
                // achieveBaseData wrote back.
                for (int i = 0; i < this.customEntryEntity.length; i++) {
                    String filterConditionStr = this.customEntryEntity[i][1];
                    FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
                    List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
                    for (SimpleFilterRow filterRow : filterRowList) {
                        String fieldName = filterRow.getFieldName();
                        // Fields not ending in ".id" carry no base-data ids to convert.
                        if (!fieldName.endsWith(".id")) {
                            continue;
                        }
                        String[] fields = fieldName.split("\\.");
                        if (fields.length > 0) {
                            String dimNumber = fields[0];
                            DynamicObject dimObj = dimensionMap.get(dimNumber);
                            // An unknown dimension is skipped silently here, whereas
                            // achieveBaseData throws for it.
                            if (dimObj != null) {
                                String entityNumber = achieveBaseEntity(dimObj);
                                BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                                boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
                                List<FilterValue> filterValueList = filterRow.getBaseDataIds();
                                // Conditions with no id values, or whose entity has no item, keep
                                // their values as they are.
                                if (baseDataItem != null && CollectionUtils.isNotEmpty(filterValueList)) {
                                    for (FilterValue filterValue : filterValueList) {
                                        String idStr = String.valueOf(filterValue.getValue());
                                        Object id = isString ? idStr : Long.valueOf(idStr);
                                        // idStr is the same text achieveBaseData used, so it
                                        // converts to the same key type and finds the same entry.
                                        String number = baseDataItem.idToNumberMap.get(id);
                                        // The id is replaced with the number inside the
                                        // FilterValue; an id with no match becomes null.
                                        filterValue.setValue(number);
                                    }
                                }
                            }
                        }
                    }
                    // Saves the converted condition back into column 1 as JSON.
                    this.customEntryEntity[i][1] = SerializationUtils.toJsonString(filterCondition);

                    // 自定义条件列-目标维度
                    if (StringUtils.isNotEmpty(this.customEntryEntity[i][11])) {
                        String targetDimNumber = this.customEntryEntity[i][6];
                        DynamicObject dimObj = dimensionMap.get(targetDimNumber);
                        // The target dimension in column 6 must still resolve; if it does not,
                        // column 11 keeps its id.
                        if (dimObj != null) {
                            String entityNumber = achieveBaseEntity(dimObj);
                            if (StringUtils.isNotEmpty(entityNumber)) {
                                BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                                if (baseDataItem != null) {
                                    boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
                                    // Column 11 must parse as a Long when the entity's key type is
                                    // not a string.
                                    Object id = isString ? this.customEntryEntity[i][11] : Long.valueOf(this.customEntryEntity[i][11]);
                                    String number = baseDataItem.idToNumberMap.get(id);
                                    // The target value is replaced by its number, mirroring the
                                    // entry conversions above.
                                    this.customEntryEntity[i][11] = number;
                                }
                            }
                        }
                    }
                }
            }

        }
    }

}
