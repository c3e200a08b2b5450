/*
 * Converts the number and id references held in business rule rows, in both directions.
 * ExtendShareRuleDynamicObject gathers, per base data entity, the BaseDataItem entries its rows
 * refer to, and rewrites stored ids as numbers. ExtendDerivationRuleDynamicObject rewrites numbers
 * back into ids and checks each one. Both work over one shared map from entity number to a
 * BaseDataItem, whose numberToIdMap pairs numbers with ids. That map must be filled before any
 * conversion runs, and an id that is still null counts as not found and raises ValidateException
 * naming the step.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import java.math.BigDecimal;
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

/**
 * Outer scope for the rule models; the nested classes are private and static, so they hold no
 * reference to a plugin instance.
 */
public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

    /**
     * Thrown for every failed lookup during conversion; it carries only the formatted, localized
     * message, so the first unresolved row stops the whole conversion.
     */
    private static class ValidateException extends KDBizException {

        private static final long serialVersionUID = 6116024770916341768L;

        public ValidateException(String message) {
            super(message);
        }
    }

    /**
     * Share rule model: its array fields hold table rows as string columns, and its overrides
     * gather the base data each row refers to and turn stored ids back into numbers.
     */
    private static class ExtendShareRuleDynamicObject extends ExtendDynamicObject {

        private static final long serialVersionUID = 5282475696874233941L;

        private int stepIndex;

        private String name;

        private String[] shareMeasureNumbers;

        /**
         * Sending side rows; passed to processSendAndReceive with true and converted first in
         * idConvertNumber.
         */
        private String[][] sendEntryEntity;

        private String receiveRule;

        private String shareFactorNumber;

        private String measureNumber;

        private String sendRateType;

        private BigDecimal sendRate;

        private String fasIndexSendRateNumber;

        private String fasIndexNumber;

        private String tailDifferenceType;

        private String accountFilter;

        private String[] relationGroupDimNumbers;

        private Boolean addShareFlag;

        private String negativeShareFactorType;

        private String zeroShareFactorType;

        /**
         * Receiving side rows, handled by the same helpers as sendEntryEntity but with the side
         * flag false.
         */
        private String[][] receiveEntryEntity;

        private boolean inputRatioBox;

        /**
         * Detail rows; processDetailsAndLimit receives true for these and false for saveSubLimit,
         * so the flag tells the two tables apart.
         */
        private String[][] saveSubFlexData;

        private boolean limitBox;

        private String limitType;

        private String[][] saveSubLimit;

        private String[][] flagEntryEntity;

        @Override
        Map<String, BaseDataItem> achieveBaseData(DynamicObject analysisModel, boolean isId) {
            DynamicObjectCollection dimEntryCols = analysisModel.getDynamicObjectCollection("dimension_entry");
            // Indexes the model's dimensions by number; Collectors.toMap throws
            // IllegalStateException if two rows share a number, and a row with a null dimension
            // fails on getString.
            Map<String, DynamicObject> dimensionMap =
                dimEntryCols.stream()
                    .map(rowData -> rowData.getDynamicObject("dimension"))
                    .collect(Collectors.toMap(dimObj -> dimObj.getString("number"),
                        dimObj -> dimObj));
            Map<String, BaseDataItem> baseDataItemMap = new HashMap<>(10);

            // Send rows are processed before the single numbers, so any pa_fasindex item they
            // create is reused by computeIfAbsent and keeps its own filter.
            processSendAndReceive(sendEntryEntity, dimensionMap, baseDataItemMap, isId, true);
            // Read once and captured by both pa_fasindex lambdas, so every index number is
            // filtered by the same system.
            long systemId = analysisModel.getLong("analysis_system.id");
            if (!isId && StringUtils.isNotEmpty(fasIndexSendRateNumber)) {
                // Both index numbers share one pa_fasindex item; each number is stored as a key
                // with a null id.
                BaseDataItem baseDataItem = baseDataItemMap.computeIfAbsent("pa_fasindex",
                    k -> new BaseDataItem(new HashMap<>(10),
                        new QFilter("system", "=", systemId)));
                baseDataItem.numberToIdMap.put(fasIndexSendRateNumber, null);
            }
            if (!isId && StringUtils.isNotEmpty(shareFactorNumber)) {
                // The share factor item is created without a filter, unlike the index items.
                BaseDataItem baseDataItem = baseDataItemMap.computeIfAbsent("pa_sharefactor",
                    k -> new BaseDataItem(new HashMap<>(10), null));
                baseDataItem.numberToIdMap.put(shareFactorNumber, null);
            }
            if (!isId && StringUtils.isNotEmpty(fasIndexNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.computeIfAbsent("pa_fasindex",
                    k -> new BaseDataItem(new HashMap<>(10),
                        new QFilter("system", "=", systemId)));
                baseDataItem.numberToIdMap.put(fasIndexNumber, null);
            }
            // The remaining tables follow in a fixed order and all write into the same map; a
            // number met twice under one entity stays a single key.
            processSendAndReceive(receiveEntryEntity, dimensionMap, baseDataItemMap, isId, false);
            processDetailsAndLimit(saveSubFlexData, dimensionMap, baseDataItemMap, isId, true);
            processDetailsAndLimit(saveSubLimit, dimensionMap, baseDataItemMap, isId, false);
            processFlagEntry(flagEntryEntity, dimensionMap, baseDataItemMap, isId);
            return baseDataItemMap;
        }

        @Override
        String serializeKey() {
            // Fixed string, the same for every share rule instance.
            return "sharerule:";
        }

        /**
         * Maps a dimension to the entity that holds its values. Database and period dimensions use
         * the id of their source as the entity number, and assistant data uses the fixed detail
         * entity. Any other type gives null, which callers must handle.
         */
        private String achieveBaseEntity(DynamicObject dimObj) {
            DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
            String entityNumber = null;
            switch (dimType) {
                case DATABASE:
                case PERIOD:
                    entityNumber = dimObj.getDynamicObject("dimensionsource").getString("id");
                    break;
                case ASSISTANTDATA:
                    entityNumber = "bos_assistantdata_detail";
                    break;
                default:
                    break;
            }
            return entityNumber;
        }

        /**
         * Rewrites ids to numbers in each table in place, using a baseDataItemMap filled
         * beforehand; the tables are visited in the same order as in achieveBaseData.
         */
        @Override
        void idConvertNumber(Map<String, BaseDataItem> baseDataItemMap,
            Map<String, DynamicObject> dimensionMap) {

            // 发送方值范围转换
            sendAndReceiveIdConvertNumber(sendEntryEntity, baseDataItemMap);
            // 接收方值范围转换
            sendAndReceiveIdConvertNumber(receiveEntryEntity, baseDataItemMap);
            // 维度赋值/详细信息
            detailsAndLimitIdConvertNumber(saveSubFlexData, baseDataItemMap, dimensionMap, true);
            // 限制组合
            detailsAndLimitIdConvertNumber(saveSubLimit, baseDataItemMap, dimensionMap, false);
            // 标志
            flagIdConvertNumber(flagEntryEntity, baseDataItemMap, dimensionMap);

        }

    }

    /**
     * Derivation rule model whose numberConvertId turns number references back into ids, checking
     * each one against baseDataItemMap.
     */
    private static class ExtendDerivationRuleDynamicObject extends ExtendDynamicObject {

        /**
         * Step position, shown together with name in the error messages so the failing step can be
         * found.
         */
        private int stepIndex;

        private String name;

        /**
         * Send rows: column 2 is the base entity, 3 the group number, 4 a JSON object whose keys
         * are value numbers.
         */
        private String[][] sendEntry;

        private String derivationMode;

        private String mappingMap;

        private String mappingMapType;

        private String mappingRelationShipNumber;

        private String[] sourceEntryEntity;

        /**
         * Target rows: column 2 is the default value number, 3 the base entity, 4 the group
         * number.
         */
        private String[][] targetEntryEntity;

        private String[][] mtSourceEntryEntity;

        /**
         * Rows here use column 4 for the default number, 5 for the base entity and 6 for the group
         * number.
         */
        private String[][] mtTargetEntryEntity;

        /**
         * Custom rows: column 1 is a serialized FilterCondition, 6 the target dimension number, 11
         * the default value number.
         */
        private String[][] customEntryEntity;

        @Override
        void numberConvertId(Map<String, BaseDataItem> baseDataItemMap,
            Map<String, DynamicObject> dimensionMap) {

            // 发送方值范围转换
            if (sendEntry != null) {
                for (int i = 0; i < sendEntry.length; i++) {
                    String baseEntity = sendEntry[i][2];
                    String groupNumber = sendEntry[i][3];
                    String key;
                    // Key choice: the explicit base entity first, else assistant data when a group
                    // number is set, else the row is skipped. Example: column 2 empty and column 3
                    // G1 gives the key bos_assistantdata_detail.
                    if (StringUtils.isNotEmpty(baseEntity)) {
                        key = baseEntity;
                    } else if (StringUtils.isNotEmpty(groupNumber)) {
                        key = "bos_assistantdata_detail";
                    } else {
                        key = null;
                    }
                    // Rows without a value range are skipped even when they name an entity.
                    if (StringUtils.isNotEmpty(key) && !StringUtils.isEmpty(sendEntry[i][4])) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem == null) {
                            throw new ValidateException(String.format(
                                ResManager.loadKDString(
                                    "业务规则：推导规则%1$s发送方值范围第%2$d行，维度值找不到对应的基础资料。",
                                    "PABusinessRuleExportAndImportListPlugin_19", "fi-pa-formplugin",
                                    new Object[0]),
                                name, i + 1));
                        }
                        Map<String, String> numberMap =
                            JSON.parseObject(sendEntry[i][4], new TypeReference<Map<String, String>>() {
                            }, new Feature[0]);
                        // Only the keys are translated and the values are kept. Example:
                        // {"A01":"x"} with A01 resolving to 100 becomes {"100":"x"}. If two
                        // numbers resolve to the same id, the later one overwrites the earlier in
                        // this HashMap.
                        Map<String, String> idMap = new HashMap<>(numberMap.size());
                        // Copy of the loop index, since the lambda may only capture effectively
                        // final variables.
                        final int finalI = i;
                        numberMap.forEach((k, v) -> {
                            Object id = baseDataItem.numberToIdMap.get(k);
                            if (id == null) {
                                throw new ValidateException(String.format(
                                    ResManager.loadKDString(
                                        "执行顺序为%1$s的步骤%2$s：发送方值范围第%3$s行找不到编号为%4$s的维度值。",
                                        "PABusinessRuleExportAndImportListPlugin_18", "fi-pa-formplugin",
                                        new Object[0]),
                                    stepIndex, name, finalI + 1, k));
                            }
                            idMap.put(String.valueOf(id), v);
                        });
                        // Replaces the column with the id-keyed JSON, so the row now holds ids
                        // rather than numbers.
                        sendEntry[i][4] = JSON.toJSONString(idMap);
                    }
                }
            }
            // 接收方赋值到目标维度
            if (targetEntryEntity != null) {
                for (int i = 0; i < targetEntryEntity.length; i++) {
                    String baseEntity = targetEntryEntity[i][3];
                    String groupNumber = targetEntryEntity[i][4];
                    String key;
                    if (StringUtils.isNotEmpty(baseEntity)) {
                        key = baseEntity;
                    } else if (StringUtils.isNotEmpty(groupNumber)) {
                        key = "bos_assistantdata_detail";
                    } else {
                        key = null;
                    }
                    // Same key rule as the send rows, with the columns shifted by one; rows with
                    // no default are skipped.
                    if (StringUtils.isNotEmpty(key) && !StringUtils.isEmpty(targetEntryEntity[i][2])) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem == null) {
                            throw new ValidateException(String.format(
                                ResManager.loadKDString(
                                    "业务规则：推导规则%1$s目标维度第%2$d行，默认值找不到对应的基础资料。",
                                    "PABusinessRuleExportAndImportListPlugin_21", "fi-pa-formplugin",
                                    new Object[0]),
                                name, i + 1));
                        }
                        // The default is a single number, so it is looked up directly and replaced
                        // by the id's string form.
                        Object id = baseDataItem.numberToIdMap.get(targetEntryEntity[i][2]);
                        if (id == null) {
                            throw new ValidateException(String.format(
                                ResManager.loadKDString(
                                    "执行顺序为%1$s的步骤%2$s：接收方赋值到目标维度第%3$s行找不到编号为%4$s的默认值。",
                                    "PABusinessRuleExportAndImportListPlugin_20", "fi-pa-formplugin",
                                    new Object[0]),
                                stepIndex, name, i + 1, targetEntryEntity[i][2]));
                        }
                        targetEntryEntity[i][2] = String.valueOf(id);
                    }
                }
            }
            // 接收方赋值到目标维表
            if (mtTargetEntryEntity != null) {
                for (int i = 0; i < mtTargetEntryEntity.length; i++) {
                    String baseEntity = mtTargetEntryEntity[i][5];
                    String groupNumber = mtTargetEntryEntity[i][6];
                    String key;
                    if (StringUtils.isNotEmpty(baseEntity)) {
                        key = baseEntity;
                    } else if (StringUtils.isNotEmpty(groupNumber)) {
                        key = "bos_assistantdata_detail";
                    } else {
                        key = null;
                    }
                    // Unlike the other tables, the entity lookup runs before the default is
                    // checked, so a row with an entity but no default still fails if that entity
                    // is absent from the map.
                    if (StringUtils.isNotEmpty(key)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(key);
                        if (baseDataItem == null) {
                            throw new ValidateException(String.format(
                                ResManager.loadKDString(
                                    "业务规则：推导规则%1$s赋值到目标维度第%2$d行，默认值找不到对应的基础资料。",
                                    "PABusinessRuleExportAndImportListPlugin_22", "fi-pa-formplugin",
                                    new Object[0]),
                                name, i + 1));
                        }
                        if (StringUtils.isNotEmpty(mtTargetEntryEntity[i][4])) {
                            String number = mtTargetEntryEntity[i][4];
                            Object id = baseDataItem.numberToIdMap.get(number);
                            if (id == null) {
                                throw new ValidateException(String.format(
                                    ResManager.loadKDString(
                                        "执行顺序为%1$s的步骤%2$s：接收方赋值到目标维度第%3$s行找不到编号为%4$s的默认值。",
                                        "PABusinessRuleExportAndImportListPlugin_20", "fi-pa-formplugin",
                                        new Object[0]),
                                    stepIndex, name, i + 1, number));
                            }
                            mtTargetEntryEntity[i][4] = String.valueOf(id);
                        }
                    }
                }
            }
            // 自定义条件：过滤条件、目标维度默认值
            if (customEntryEntity != null) {
                for (int i = 0; i < customEntryEntity.length; i++) {
                    String filterConditionStr = customEntryEntity[i][1];
                    // Each row's filter is deserialized, its base data values rewritten, and the
                    // filter written back into column 1 even when nothing changed.
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr,
                        FilterCondition.class);
                    List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
                    for (SimpleFilterRow filterRow : filterRowList) {
                        String fieldName = filterRow.getFieldName();
                        // Only fields ending in .id refer to base data; the first segment is the
                        // dimension number, so dim1.id gives dim1. Other filter rows are left
                        // untouched.
                        if (fieldName.endsWith(".id")) {
                            String[] fields = fieldName.split("\\.");
                            if (fields.length > 0) {
                                String dimNumber = fields[0];
                                // A dimension missing from the model aborts the conversion with an
                                // error naming the dimension number.
                                DynamicObject dimObj = dimensionMap.get(dimNumber);
                                if (dimObj != null) {
                                    String entityNumber = achieveBaseEntity(dimObj);
                                    BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                                    List<FilterValue> filterValueList = filterRow.getBaseDataIds();
                                    // When the item exists but the row has no base data values,
                                    // the row is left as it is.
                                    if (baseDataItem != null && CollectionUtils.isNotEmpty(filterValueList)) {
                                        for (FilterValue filterValue : filterValueList) {
                                            // Each filter value holds a number on input and is
                                            // replaced by the id string.
                                            String number = String.valueOf((Object) filterValue.getValue());
                                            Object id = baseDataItem.numberToIdMap.get(number);
                                            if (id == null) {
                                                throw new ValidateException(String.format(
                                                    ResManager.loadKDString(
                                                        "执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的字段来源基础资料类型为%5$s编号为%6$s的数据，请检查过滤条件配置。",
                                                        "PABusinessRuleExportAndImportListPlugin_48",
                                                        "fi-pa-formplugin", new Object[0]),
                                                    stepIndex, name, i + 1, dimNumber, entityNumber, number));
                                            }
                                            filterValue.setValue(String.valueOf(id));
                                        }
                                    } else if (baseDataItem == null) {
                                        throw new ValidateException(String.format(
                                            ResManager.loadKDString(
                                                "执行顺序为%1$s的步骤%2$s：自定义条件第%3$d行，过滤条件维度编号为%4$s找不到对应的基础资料。",
                                                "PABusinessRuleExportAndImportListPlugin_54",
                                                "fi-pa-formplugin", new Object[0]),
                                            stepIndex, name, i + 1, dimNumber));
                                    }
                                } else {
                                    throw new ValidateException(String.format(
                                        ResManager.loadKDString(
                                            "执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的字段，请检查过滤条件配置。",
                                            "PABusinessRuleExportAndImportListPlugin_44",
                                            "fi-pa-formplugin", new Object[0]),
                                        stepIndex, name, i + 1, dimNumber));
                                }
                            }
                        }
                    }
                    customEntryEntity[i][1] = SerializationUtils.toJsonString(filterCondition);
                    // The default value is converted only when it is set, and its target dimension
                    // must exist in dimensionMap.
                    if (StringUtils.isNotEmpty(customEntryEntity[i][11])) {
                        String targetDimNumber = customEntryEntity[i][6];
                        DynamicObject dimObj = dimensionMap.get(targetDimNumber);
                        if (dimObj == null) {
                            throw new ValidateException(String.format(
                                ResManager.loadKDString(
                                    "执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的维度，请检查目标单维度。",
                                    "PABusinessRuleExportAndImportListPlugin_53", "fi-pa-formplugin",
                                    new Object[0]),
                                stepIndex, name, i + 1, targetDimNumber));
                        }
                        String entityNumber = achieveBaseEntity(dimObj);
                        // When the target dimension's type has no base data entity, the default is
                        // kept unconverted.
                        if (StringUtils.isNotEmpty(entityNumber)) {
                            BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                            if (baseDataItem == null) {
                                throw new ValidateException(String.format(
                                    ResManager.loadKDString(
                                        "执行顺序为%1$s的步骤%2$s：自定义条件第%3$d行，目标维度编号为%4$s找不到对应的基础资料。",
                                        "PABusinessRuleExportAndImportListPlugin_52", "fi-pa-formplugin",
                                        new Object[0]),
                                    stepIndex, name, i + 1, targetDimNumber));
                            }
                            Object id = baseDataItem.numberToIdMap.get(customEntryEntity[i][11]);
                            if (id == null) {
                                throw new ValidateException(String.format(
                                    ResManager.loadKDString(
                                        "执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的默认值。",
                                        "PABusinessRuleExportAndImportListPlugin_51", "fi-pa-formplugin",
                                        new Object[0]),
                                    stepIndex, name, i + 1, customEntryEntity[i][11]));
                            }
                            customEntryEntity[i][11] = String.valueOf(id);
                        }
                    }
                }
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * The accessors hand out the arrays themselves, not copies, so changes made by a caller
         * and the rewrites done by numberConvertId act on the same data.
         */
        public String[][] getSendEntry() {
            return sendEntry;
        }

        public void setSendEntry(String[][] sendEntry) {
            this.sendEntry = sendEntry;
        }

        public String getDerivationMode() {
            return derivationMode;
        }

        public void setDerivationMode(String derivationMode) {
            this.derivationMode = derivationMode;
        }

        public String getMappingMap() {
            return mappingMap;
        }

        public void setMappingMap(String mappingMap) {
            this.mappingMap = mappingMap;
        }

        public String getMappingMapType() {
            return mappingMapType;
        }

        public void setMappingMapType(String mappingMapType) {
            this.mappingMapType = mappingMapType;
        }

        public String getMappingRelationShipNumber() {
            return mappingRelationShipNumber;
        }

        public void setMappingRelationShipNumber(String mappingRelationShipNumber) {
            this.mappingRelationShipNumber = mappingRelationShipNumber;
        }

        public String[] getSourceEntryEntity() {
            return sourceEntryEntity;
        }

        public void setSourceEntryEntity(String[] sourceEntryEntity) {
            this.sourceEntryEntity = sourceEntryEntity;
        }

        public String[][] getTargetEntryEntity() {
            return targetEntryEntity;
        }

        public void setTargetEntryEntity(String[][] targetEntryEntity) {
            this.targetEntryEntity = targetEntryEntity;
        }

        public String[][] getMtSourceEntryEntity() {
            return mtSourceEntryEntity;
        }

        public void setMtSourceEntryEntity(String[][] mtSourceEntryEntity) {
            this.mtSourceEntryEntity = mtSourceEntryEntity;
        }

        public String[][] getMtTargetEntryEntity() {
            return mtTargetEntryEntity;
        }

        public void setMtTargetEntryEntity(String[][] mtTargetEntryEntity) {
            this.mtTargetEntryEntity = mtTargetEntryEntity;
        }

        public int getStepIndex() {
            return stepIndex;
        }

        public void setStepIndex(int stepIndex) {
            this.stepIndex = stepIndex;
        }
    }

}
