/*
 * Rewrites the dimension values held in one allocation-rule step's String[][] tables, in place,
 * between base-data numbers and base-data IDs. The tables are the sender conditions, receiver
 * conditions, receiver details, receiver limit combinations and flag settings.
 * processSendAndReceive first gathers the IDs or numbers that a set of sender or receiver rows
 * references into a shared map of BaseDataItem keyed by base-data entity. The convert methods then
 * read that map's lookups to replace each value. Number-to-ID conversion, driven by
 * numberConvertId, rejects unknown dimensions and values with ValidateException, whose message
 * names the step's order and name; the sender/receiver and flag ID-to-number methods leave
 * unresolvable rows unchanged.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * List plugin that also takes upload events; the code here is its validation exception and the
 * per-step conversion type.
 */
public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

    /**
     * Thrown for every lookup failure below. Conversion runs row by row and rewrites the arrays in
     * place, so rows before the failing one are already converted when this propagates.
     */
    private static class ValidateException extends KDBizException {

        private static final long serialVersionUID = 6116024770916341768L;

        public ValidateException(String message) {
            super(message);
        }
    }

    /**
     * One step's tables as raw string rows. In sender and receiver rows, column 0 is the dimension
     * number, column 3 a comma list of values, column 4 a JSON map keyed by value and column 5 the
     * base-data entity. Detail and limit rows keep a JSON map in column 1, and flag rows keep the
     * dimension in column 0 and its value in column 3.
     */
    private static class ExtendShareRuleDynamicObject extends ExtendDynamicObject{

        /**
         * Step execution order; used only as %1$s in error messages.
         */
        private int stepIndex;

        /**
         * Step name; used as %2$s in error messages.
         */
        private String name;

        /**
         * 发送方条件数据
         */
        private String[][] sendEntryEntity;

        /**
         * 接收方条件数据
         */
        private String[][] receiveEntryEntity;

        /**
         * 接收方详情数据
         */
        private String[][] saveSubFlexData;

        /**
         * 限定组合数据
         */
        private String[][] saveSubLimit;

        /**
         * 分摊标识设置数据
         */
        private String[][] flagEntryEntity;

        /**
         * Runs the five number-to-ID passes in a fixed order, and each stops at its first bad row,
         * so a sender failure leaves every later table untouched. The numberToIdMap entries in
         * baseDataItemMap must already hold IDs: a null entry makes the sender/receiver lookup
         * fail.
         */
        @Override
        void numberConvertId(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
            // The boolean only picks sender or receiver wording for error messages.
            this.sendAndReceiveNumberConvertId(sendEntryEntity, baseDataItemMap, true);
            this.sendAndReceiveNumberConvertId(receiveEntryEntity, baseDataItemMap, false);
            // true selects the receiver-detail message, false the limit-combination one.
            this.detailsAndLimitNumberConvertId(saveSubFlexData, baseDataItemMap, dimensionMap, true);
            this.detailsAndLimitNumberConvertId(saveSubLimit, baseDataItemMap, dimensionMap, false);
            this.flagNumberConvertId(flagEntryEntity, baseDataItemMap, dimensionMap);
        }

        /**
         * 明细、限定组合编码转换成ID
         */
        private void detailsAndLimitNumberConvertId(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap,
                                                    boolean isDetails) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                // Column 1 is a JSON object whose keys are "<dimension number>_<suffix>" and whose
                // values are dimension-value numbers or a share rate.
                String jsonStr = entryData[i][1];
                Map<String, Object> numberMapType = JSON.parseObject(jsonStr, new TypeReference<Map<String, Object>>() {});
                Map<String, Object> idMapType = new HashMap<>(16);
                for (Map.Entry<String, Object> entry : numberMapType.entrySet()) {
                    // Cut at the last underscore, so "costcenter_1" gives "costcenter" and "a_b_2"
                    // gives "a_b". A key with no underscore makes substring(0, -1) throw.
                    String dimensionNumber = entry.getKey().substring(0, entry.getKey().lastIndexOf("_"));
                    Object value = entry.getValue();
                    // The original value goes in first, so entries that are skipped or cannot be
                    // resolved below keep their number.
                    idMapType.put(entry.getKey(), value);
                    // Share-rate entries hold a rate, not a dimension value, and are copied as
                    // they are.
                    if ("sharerate".equals(dimensionNumber)) {
                        continue;
                    }
                    // Unlike an unknown value, an unknown dimension aborts the conversion.
                    DynamicObject dim = dimensionMap.get(dimensionNumber);
                    if (dim == null) {
                        String error = isDetails ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方详情第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_37", "fi-pa-formplugin", new Object[]{})
                                : ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方限定组合第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_38", "fi-pa-formplugin", new Object[]{});
                        throw new ValidateException(String.format(error, stepIndex, name, i + 1, dimensionNumber));
                    }
                    // Only database and period dimensions (entity taken from the dimensionsource
                    // id) and assistant-data dimensions (bos_assistantdata_detail) have an entity
                    // to look up. Other types leave entityNumber null, so their value stays as
                    // entered.
                    DimensionTypeEnum dataType = DimensionTypeEnum.getCode(dim.getString("dimensiontype"));
                    String entityNumber = null;
                    switch (dataType) {
                        case DATABASE:
                        case PERIOD:
                            entityNumber = dim.getDynamicObject("dimensionsource").getString("id");
                            break;
                        case ASSISTANTDATA:
                            entityNumber = "bos_assistantdata_detail";
                            break;
                        default:
                            break;
                    }
                    if (StringUtils.isNotEmpty(entityNumber)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                        // The value is stringified before the lookup, so a JSON number 1001 is
                        // looked up as "1001". Unlike the sender and receiver pass, an unmatched
                        // number is not rejected: the lookup result replaces it as returned.
                        if (baseDataItem != null && value != null) {
                            Object id = baseDataItem.numberToIdMap.get(String.valueOf(value));
                            idMapType.put(entry.getKey(), id);
                        }
                    }
                }
                // The rebuilt map is serialised back into the same row.
                entryData[i][1] = JSON.toJSONString(idMapType);
            }
        }

        /**
         * 发送方、接收方编码转换成ID
         */
        private void sendAndReceiveNumberConvertId(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap, boolean isSend) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                // Column 5 names the base-data entity of the row's dimension; a row with an empty
                // entity is left untouched.
                String key = entryData[i][5];
                if (StringUtils.isNotEmpty(key)) {
                    BaseDataItem baseDataItem = baseDataItemMap.get(key);
                    // An entity absent from the map means none of its values were gathered, so the
                    // row cannot be converted.
                    if (baseDataItem == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("业务规则：分摊规则%1$s赋值到发送方或接收方第%2$d行，维度值找不到对应的基础资料。",
                                "PABusinessRuleExportAndImportListPlugin_26", "fi-pa-formplugin", new Object[]{}), name, i + 1));
                    }
                    // Column 4, a JSON map keyed by value numbers, takes priority. Column 3, a
                    // comma list, is converted only when column 4 is empty.
                    if (StringUtils.isNotEmpty(entryData[i][4])) {
                        Map<String, String> numberMap = JSON.parseObject(entryData[i][4],new TypeReference<Map<String, String>>() {});
                        Map<String, String> idMap = new HashMap<>(numberMap.size());
                        // Copy of i, because the lambda may only capture effectively final locals.
                        int finalI = i;
                        numberMap.forEach((k, v) -> {
                            Object id = baseDataItem.numberToIdMap.get(k);
                            if (id == null) {
                                String error = isSend ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度值。",
                                        "PABusinessRuleExportAndImportListPlugin_29", "fi-pa-formplugin", new Object[]{})
                                        : ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方条件第%3$s行找不到编号为%4$s的维度值。",
                                        "PABusinessRuleExportAndImportListPlugin_27", "fi-pa-formplugin", new Object[]{});
                                throw new ValidateException(String.format(error, stepIndex, name, finalI + 1, k));
                            }
                            // Only the keys change. Each number key becomes its ID text and its
                            // mapped value is kept, so {"A01":"x"} becomes {"1001":"x"} when A01
                            // maps to 1001.
                            idMap.put(String.valueOf(id), v);
                        });
                        entryData[i][4] = JSON.toJSONString(idMap);
                    } else if (StringUtils.isNotEmpty(entryData[i][3])) {
                        // Empty segments are skipped, so "A01,,A02" becomes "1001,1002" with the
                        // IDs in input order. Any unknown number aborts the whole conversion.
                        String[] numbers = entryData[i][3].split(",");
                        List<String> idList = new ArrayList<>(numbers.length);
                        for (String number : numbers) {
                            if (StringUtils.isNotEmpty(number)) {
                                Object id = baseDataItem.numberToIdMap.get(number);
                                if (id == null) {
                                    String error = isSend?  ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度值。",
                                            "PABusinessRuleExportAndImportListPlugin_29", "fi-pa-formplugin", new Object[]{})
                                            : ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方条件第%3$s行找不到编号为%4$s的维度值。",
                                            "PABusinessRuleExportAndImportListPlugin_27", "fi-pa-formplugin", new Object[]{});
                                    error = String.format(error, stepIndex, name, i + 1, number);
                                    throw new ValidateException(error);
                                }
                                idList.add(String.valueOf(id));
                            }
                        }
                        entryData[i][3] = String.join(",", idList);
                    }
                }
            }
        }

        /**
         * 分摊标识编码转换成ID
         */
        private void flagNumberConvertId(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
            // Null tables are allowed and mean the step has no flag settings.
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String value = entryData[i][3];
                if (StringUtils.isNotEmpty(value)) {
                    // Column 0 is the dimension that records the flag and column 3 its constant
                    // value; rows with an empty value were skipped above.
                    String targetDimNumber = entryData[i][0];
                    DynamicObject targetDimDy = dimensionMap.get(targetDimNumber);
                    if (targetDimDy == null) {
                        throw new ValidateException(String.format(
                                ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行找不到编号为%4$s的维度，请检查记录分摊标识维度。",
                                        "PABusinessRuleExportAndImportListPlugin_56", "fi-pa-formplugin", new Object[]{}),
                                stepIndex, name, i + 1, targetDimNumber));
                    }
                    DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(targetDimDy.getString("dimensiontype"));
                    // Only database-type dimensions have their value converted; for other types
                    // column 3 stays as entered.
                    if (DimensionTypeEnum.isDataBaseType(dimType)) {
                        String entityNumber = achieveBaseEntity(targetDimDy);
                        BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                        if (baseDataItem == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$d行，记录分摊标识维度编号为%4$s找不到对应的基础资料。",
                                    "PABusinessRuleExportAndImportListPlugin_62", "fi-pa-formplugin", new Object[]{}),
                                    stepIndex, name, i + 1, targetDimNumber));
                        }
                        // The value in column 3 is used directly as the number key.
                        Object id = baseDataItem.numberToIdMap.get(value);
                        if (id == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行找不到编号为%4$s的常量。",
                                    "PABusinessRuleExportAndImportListPlugin_61", "fi-pa-formplugin", new Object[]{}), stepIndex, name, i + 1, value));
                        }
                        // The resolved ID replaces the number as text.
                        entryData[i][3] = String.valueOf(id);
                    }
                }
            }
        }

        /**
         * 明细、限定组合ID转换成编码
         */
        private void detailsAndLimitIdConvertNumber(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap,
                                                    boolean isDetails) {
            // Mirror of detailsAndLimitNumberConvertId, used to turn stored IDs back into numbers.
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String jsonStr = entryData[i][1];
                Map<String, Object> mapType = JSON.parseObject(jsonStr, new TypeReference<Map<String, Object>>() {});
                Map<String, Object> numberMapType = new HashMap<>(16);
                for (Map.Entry<String, Object> entry : mapType.entrySet()) {
                    // Same split as on import: the text before the last underscore is the
                    // dimension number.
                    String dimensionNumber = entry.getKey().substring(0, entry.getKey().lastIndexOf("_"));
                    Object value = entry.getValue();
                    numberMapType.put(entry.getKey(), value);
                    if ("sharerate".equals(dimensionNumber)) {
                        continue;
                    }
                    DynamicObject dim = dimensionMap.get(dimensionNumber);
                    if (dim == null) {
                        String error = isDetails ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方详情第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_37", "fi-pa-formplugin", new Object[]{})
                                : ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方限定组合第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_38", "fi-pa-formplugin", new Object[]{});
                        throw new ValidateException(String.format(error, stepIndex, name, i + 1, dimensionNumber));
                    }
                    DimensionTypeEnum dataType = DimensionTypeEnum.getCode(dim.getString("dimensiontype"));
                    String entityNumber = null;
                    switch (dataType) {
                        case DATABASE:
                        case PERIOD:
                            entityNumber = dim.getDynamicObject("dimensionsource").getString("id");
                            break;
                        case ASSISTANTDATA:
                            entityNumber = "bos_assistantdata_detail";
                            break;
                        default:
                            break;
                    }
                    if (StringUtils.isNotEmpty(entityNumber)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                        // The parsed JSON value is the lookup key as it stands, without the String
                        // or Long conversion that the other ID-to-number methods apply. Share-rate
                        // keys and non-base-data dimensions keep their value.
                        if (baseDataItem != null && value != null) {
                            String number = baseDataItem.idToNumberMap.get(value);
                            numberMapType.put(entry.getKey(), number);
                        }
                    }
                }
                // Written back in place, so the row now holds numbers instead of IDs.
                entryData[i][1] = JSON.toJSONString(numberMapType);
            }
        }

        /**
         * 发送方、接收方ID转换成编码
         */
        private void sendAndReceiveIdConvertNumber(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap) {
            // Null tables are allowed; nothing is converted.
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String key = entryData[i][5];
                if (StringUtils.isNotEmpty(key)) {
                    BaseDataItem baseDataItem = baseDataItemMap.get(key);
                    // Rows whose entity has no gathered item keep their IDs and raise no error.
                    if (baseDataItem != null) {
                        // Whether the entity's primary key is a string decides if IDs stay text or
                        // are parsed to Long, the same typing processSendAndReceive used when it
                        // stored them. A non-numeric ID for a Long key throws
                        // NumberFormatException.
                        boolean isString = PADimensionModel.isStringPrimaryKeyType(key);

                        if (StringUtils.isNotEmpty(entryData[i][4])) {
                            Map<String, String> idMap = JSON.parseObject(entryData[i][4],new TypeReference<Map<String, String>>() {});
                            Map<String, String> numberMap = new HashMap<>(idMap.size());

                            idMap.forEach((k, v) -> {
                                // Each ID key is typed as above before the lookup, so "1001" is
                                // looked up as 1001L for a numeric key.
                                Object id = isString? k : Long.valueOf(k);
                                String number = baseDataItem.idToNumberMap.get(id);
                                numberMap.put(number, v);
                            });
                            // Only the keys are replaced; the mapped values pass through
                            // unchanged.
                            entryData[i][4] = JSON.toJSONString(numberMap);
                        } else if (StringUtils.isNotEmpty(entryData[i][3])) {
                            String[] ids = entryData[i][3].split(",");
                            List<String> numberList = new ArrayList<>(ids.length);
                            for (String id : ids) {
                                if (StringUtils.isNotEmpty(id)) {
                                    // Empty segments are skipped, and the numbers keep the order
                                    // of the IDs.
                                    Object pk = isString? id : Long.valueOf(id);
                                    String number = baseDataItem.idToNumberMap.get(pk);
                                    numberList.add(number);
                                }
                            }
                            // The comma list now holds numbers in place of IDs.
                            entryData[i][3] = String.join(",", numberList);
                        }
                    }
                }


            }
        }

        /**
         * 分摊标识ID转换成编码
         */
        private void flagIdConvertNumber(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
            // Null tables are allowed and leave nothing to convert.
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String value = entryData[i][3];
                if (StringUtils.isNotEmpty(value)) {
                    String targetDimNumber = entryData[i][0];
                    DynamicObject targetDimDy = dimensionMap.get(targetDimNumber);
                    // A missing dimension, an empty entity or a missing item all leave the row's
                    // ID as it is. Unlike flagNumberConvertId, nothing is thrown and the dimension
                    // type is not checked.
                    if (targetDimDy != null) {
                        String entityNumber = achieveBaseEntity(targetDimDy);
                        if (StringUtils.isNotEmpty(entityNumber)) {
                            BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                            if (baseDataItem != null) {
                                // Keys are typed as in the sender and receiver pass: text for
                                // string keys, Long otherwise.
                                boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
                                Object id = isString? value : Long.valueOf(value);
                                String number = baseDataItem.idToNumberMap.get(id);
                                // The looked-up number replaces the stored ID.
                                entryData[i][3] = number;
                            }
                        }
                    }

                }
            }
        }

        /**
         * 处理发送方和接收方维度值
         * 参数 isId为true取ID，为false取编码
         */
        private void processSendAndReceive(String[][] entryData, Map<String, DynamicObject> dimensionMap, Map<String, BaseDataItem> baseDataItemMap,
                                           boolean isId, boolean isSend) {
            // Gathers the values that the rows reference into baseDataItemMap, without resolving
            // them; isSend only picks the error wording.
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String key = entryData[i][5];
                String dimensionNumber = entryData[i][0];
                // Every row's dimension is checked, even a row with an empty entity key, so an
                // unknown dimension number fails the gathering pass.
                DynamicObject dimension = dimensionMap.get(dimensionNumber);
                if (dimension == null) {
                    String error = isSend ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
                            "PABusinessRuleExportAndImportListPlugin_30", "fi-pa-formplugin", new Object[]{})
                            : ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方条件第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
                            "PABusinessRuleExportAndImportListPlugin_36", "fi-pa-formplugin", new Object[]{});
                    throw new ValidateException(String.format(error, stepIndex, name, i + 1, dimensionNumber));
                }
                if (StringUtils.isNotEmpty(key)) {
                    BaseDataItem baseDataItem = baseDataItemMap.get(key);
                    // One BaseDataItem per entity, created on first sight and shared by every row
                    // and every later call that uses the same map. A value repeated across rows or
                    // steps becomes a single key.
                    if (baseDataItem == null) {
                        QFilter filter = null;
                        if (!isId) {
                            // Only number gathering builds a filter from the dimension; ID
                            // gathering uses the one-argument constructor.
                            filter = achieveDimensionTypeFilter(dimension);
                        }
                        baseDataItem = isId? new BaseDataItem(new HashMap(10)) : new BaseDataItem(new HashMap(10), filter);
                        baseDataItemMap.put(key, baseDataItem);
                    }

                    // Same key typing as the ID-to-number methods, so the stored keys match their
                    // later lookups.
                    boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                    if (StringUtils.isNotEmpty(entryData[i][4])) {
                        Map<String, String> map = JSON.parseObject(entryData[i][4],new TypeReference<Map<String, String>>() {});
                        BaseDataItem finalBaseDataItem = baseDataItem;
                        map.forEach((k, v) -> {
                            if (isId) {
                                // Each value is stored with a null entry, so after this pass the
                                // maps hold the full key set but no resolved values. They must be
                                // filled before the convert methods read them, or sender/receiver
                                // number conversion finds null and throws.
                                finalBaseDataItem.idToNumberMap.put(isString? k : Long.valueOf(k), null);
                            } else {
                                finalBaseDataItem.numberToIdMap.put(k, null);
                            }
                        });
                    } else if (StringUtils.isNotEmpty(entryData[i][3])) {
                        // Used only when column 4 is empty. Empty segments are skipped, as in the
                        // conversions.
                        String[] ids = entryData[i][3].split(",");
                        for (String id : ids) {
                            if (StringUtils.isNotEmpty(id)) {
                                if (isId) {
                                    baseDataItem.idToNumberMap.put(isString? id : Long.valueOf(id), null);
                                } else {
                                    baseDataItem.numberToIdMap.put(id, null);
                                }
                            }
                        }
                    }
                }

            }

        }

    }
}
