/*
 * Carries a profit-analysis compute rule through export and import as plain strings, so the rule
 * can be rebuilt against another analysis model. The constructor copies a rule record into
 * numbers, flags and string arrays. On import, achieveBaseData first gathers every base-data
 * number the rule refers to, grouped by source entity, with ids still unset. Once those ids are
 * filled in, createDynamicObject calls numberConvertIdByModel to write the ids into the stored
 * scope JSON and then builds a new pa_computerule record. Any reference that cannot be resolved
 * stops the import with a ValidateException whose message names the step's order and name.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.rule.PAComputeRuleHelper;

/**
 * 业务规则导出及导入列表插件
 */
public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

    /**
     * 可序列化的计算公式对象
     */
    private static class ExtendComputeRuleDynamicObject extends ExtendDynamicObject {
        /** serialVersionUID */
        private static final long serialVersionUID = -39314022834665661L;
        /**
         * Execution order of the step. It appears only in error messages; the constructor never
         * sets it, so it stays 0 until setStepIndex is called.
         */
        private int stepIndex;
        /** 公式名称 */
        private String name;
        /** 计算方式 */
        private String computeWay;
        /** 计算指标 */
        private String computeIndex;
        /** 科目类型 */
        private String accountClassType;
        /** 结果科目 */
        private String resultAccount;
        /** 结果度量 */
        private String resultMeasure;
        /** 是否按计算条件取值 */
        private boolean conditionScope;
        
        /** 计算维度，格式为：维度编码、维度类型 */
        private String[][] dimensionNumberList;
        /** 计算范围 */
        private String computeDimensionScope;
        /**
         * 计算条件维度，格式为：维度编码、维度类型、维度条件、维度成员、维度成员文本
         */
        private String[][] conditionDimension;
        
        /**
         * 构造方法
         * 
         * @param rule 公式数据
         */
        public ExtendComputeRuleDynamicObject(DynamicObject rule) {
            // Reference fields are reduced to strings by achieveNumber. These strings are later
            // used as keys in numberToIdMap, so on import they are matched by number, not by id.
            name = rule.getString("name");
            computeWay = rule.getString("computeway");
            computeIndex = achieveNumber(rule, "computeindex");
            accountClassType = rule.getString("accountclasstype");
            resultAccount = achieveNumber(rule, "resultaccount");
            resultMeasure = achieveNumber(rule, "resultmeasure");

            conditionScope = rule.getBoolean("isconditionscope");

            // Only one scope form is kept. With condition scope on, the condition rows are stored
            // and dimensionNumberList stays null; otherwise the reverse holds, and
            // conditionDimension stays null.
            if (conditionScope) {
                // Each condition row becomes {dimension number, dimension type, condition, member
                // value, member text JSON}. Later code reads these by position, so index 0 is the
                // dimension number and index 4 is the JSON.
                conditionDimension = rule.getDynamicObjectCollection("conditiondimentry").stream().map(t -> new String[] {
                        t.getDynamicObject("condimension").getString("number"),
                        t.getDynamicObject("condimension").getString("dimensiontype"), t.getString("concondition"),
                        t.getString("condimvalue"), t.getString("condimensiontext_tag") }).toArray(String[][]::new);
            } else {
                // Each compute dimension becomes {number, dimensiontype}. createDynamicObject
                // checks both against the target model before the row is added again.
                dimensionNumberList = rule.getDynamicObjectCollection("computedimension").stream().map(
                        t -> t.getDynamicObject("fbasedataid")).map(t -> new String[] { t.getString("number"), t.getString("dimensiontype") })
                        .toArray(String[][]::new);
                // The scope JSON is kept with number keys of the form "<dim>.number".
                // numberConvertIdByModel later adds id lists beside them.
                computeDimensionScope = rule.getString("computedimensionscope_tag");
            }
   
        }

        @Override
        String serializeKey() {
            // Returns the same constant for every instance of this class.
            return "computerule:";
        }
        
        @Override
        Map<String, BaseDataItem> achieveBaseData(DynamicObject analysisModel, boolean isId) {
            // With isId set, no number lookups are gathered, and an empty map is returned.
            if (isId) {
                return new HashMap<>(1);
            }
            Map<String, BaseDataItem> baseDataItemMap = new HashMap<>();
            
            // 计算指标
            if (StringUtils.isNotEmpty(computeIndex)) {
                // Index lookups are limited to indexes of the model's own analysis system.
                long systemId = analysisModel.getLong("analysis_system.id");
                BaseDataItem dataItem = new BaseDataItem(new HashMap(2),
                        new QFilter("system", "=", systemId));
                // A null value marks the number as still to be resolved. createDynamicObject
                // treats an id that is still null as not found.
                dataItem.numberToIdMap.put(computeIndex, null);
                baseDataItemMap.put("pa_fasindex", dataItem);
            }
            
            AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
            Map<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
            if (StringUtils.isNotEmpty(resultAccount)) {
                Dimension accountDim =  analysisModelDimension.getAccountDim();
                DynamicObject accountDimDy = accountDim.getDimensionDy();
                DynamicObject accountTable = accountDimDy.getDynamicObject("group");
                // The result account can only be resolved when the model's account dimension has a
                // group. Without one, the step fails here, before any lookup.
                if (null == accountTable) {
                    throw new ValidateException(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分析模型的科目表为空。",
                            "PABusinessRuleExportAndImportListPlugin_78", "fi-pa-formplugin",
                            stepIndex, name));
                }
                // The result account is paired with the account dimension's number, so
                // achieveDimension files it under that dimension's source entity.
                achieveDimension(Collections.singleton(Tuple.create(accountDim.getNumber(),resultAccount)), dimensionMap, baseDataItemMap);
            }
                
            if (StringUtils.isNotEmpty(computeDimensionScope)) {
                // These are the scope keys worth resolving: only dimensions of base-data type,
                // named as they appear in the scope JSON, e.g. "customer.number".
                Set<String> baseDataSet =  dimensionMap.values().stream().filter(t -> t.getDimensionType().isDataBaseType()).map(t-> t.getNumber() + ".number").collect(Collectors.toSet());
                Map<String, List<Object>> scopeMap = PAComputeRuleHelper.fromJsonDimension(computeDimensionScope);
                // 键去掉“.number”后缀即为维度编码
                Set<Tuple<String, String>> entrys = scopeMap.entrySet().stream().filter(t->baseDataSet.contains(t.getKey()))
                        .flatMap(t -> t.getValue().stream().distinct().map(w -> Tuple.create(t.getKey(), w.toString()))).map(
                        t -> Tuple.create(t.item1.substring(0, t.item1.length() - 7), t.item2)).collect(Collectors.toSet());
                achieveDimension(entrys, dimensionMap, baseDataItemMap);
            }
            
            if (null != conditionDimension) {
                // Only rows with member text JSON count, and only its "number" list is used. A row
                // for dimension D with text {"number":["A","B"]} yields (D,"A") and (D,"B").
                Set<Tuple<String, String>> entrys = Arrays.stream(conditionDimension)
                        .filter(t -> StringUtils.isNotEmpty(t[4]))
                        .flatMap(t -> PAComputeRuleHelper.fromJsonDimension(t[4]).entrySet().stream()
                                .filter(w -> "number".equals(w.getKey()))
                                .flatMap(w -> w.getValue().stream().map(x -> Tuple.create(t[0], x.toString()))))
                        .collect(Collectors.toSet());
                achieveDimension(entrys, dimensionMap, baseDataItemMap);
            }
            return baseDataItemMap;
            
        }
        
        /**
         * Groups (dimension number, member number) pairs by the dimension's source entity.
         * Dimensions with no source entity are skipped, and an unknown dimension number aborts the
         * step.
         */
        private void achieveDimension(Set<Tuple<String, String>> entryDataList, Map<String, Dimension> dimensionMap,
                Map<String, BaseDataItem> baseDataItemMap) {
            for (Tuple<String, String> entryData : entryDataList) {
                String dimensionNumber = entryData.item1;
                Dimension dimension = dimensionMap.get(dimensionNumber);
                if (dimension == null) {
                    String error = ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：找不到编号为%3$s的维度，请检查维度配置。",
                            "PABusinessRuleExportAndImportListPlugin_79",
                            "fi-pa-formplugin");
                    throw new ValidateException(String.format(error, stepIndex, name,dimensionNumber));
                }
                String srcEntityNum = dimension.getSrcEntityNum();
                if (StringUtils.isNotEmpty(srcEntityNum)) {
                    BaseDataItem baseDataItem = baseDataItemMap.get(srcEntityNum);
                    if (baseDataItem == null) {
                        // The first dimension seen for a source entity sets the item's filter.
                        // Later dimensions that share the same entity add their numbers to that
                        // item and keep that filter.
                        QFilter filter = achieveDimensionTypeFilter(dimension.getDimensionDy());
                        baseDataItem = new BaseDataItem(new HashMap(10), filter);
                        baseDataItemMap.put(srcEntityNum, baseDataItem);
                    }
                    // Putting the same number again leaves a single key, so a number used by
                    // several rows is looked up only once.
                    baseDataItem.numberToIdMap.put(entryData.item2, null);
                }
            }
        }

        /**
         * Left empty, so this call does nothing for compute rules. Number-to-id work for this
         * class happens in numberConvertIdByModel instead.
         */
        @Override
        void idConvertNumber(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
        }

        @Override
        DynamicObject createDynamicObject(Map<String, BaseDataItem> baseDataItemMap, boolean isId,
                DynamicObject analysisModel, Long orgId) {
            DynamicObjectCollection dimEntryCols = analysisModel.getDynamicObjectCollection("dimension_entry");
            // Target-model dimensions and measures are indexed by number. With Collectors.toMap,
            // two entries sharing a number throw IllegalStateException.
            Map<String, DynamicObject> dimensionMap =
                dimEntryCols.stream().map(rowData -> rowData.getDynamicObject("dimension"))
                    .collect(Collectors.toMap(dimObj -> dimObj.getString("number"), dimObj -> dimObj));
            DynamicObjectCollection measureCols = analysisModel.getDynamicObjectCollection("measure_entry");
            Map<String, DynamicObject> measureMap =
                measureCols.stream().map(rowData -> rowData.getDynamicObject("measure"))
                    .collect(Collectors.toMap(measureObj -> measureObj.getString("number"), measureObj -> measureObj));
            // Must run before the scope fields are copied below. It rewrites computeDimensionScope
            // and each conditionDimension[4] so they hold the resolved ids as well as the numbers.
            numberConvertIdByModel(baseDataItemMap, analysisModel);
            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("pa_computerule");
            // The imported rule always gets a fresh global id, so it never reuses the exported
            // record's id.
            rule.set("id", DB.genGlobalLongId());
            rule.set("name", name);
            // The analysis system is taken from the target model, not from the exported data.
            rule.set("analysissystem", analysisModel.get("analysis_system"));
            rule.set("analysismodel", analysisModel);
            // The creating organisation comes from the orgId argument.
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            rule.set("createorg", orgObj);
            rule.set("computeway", computeWay);
            if (StringUtils.isNotEmpty(computeIndex)) {
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_fasindex");
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(computeIndex) == null) {
                    throw new ValidateException(String
                        .format(ResManager.loadKDString("执行顺序为“%1$s”的步骤“%2$s”：当前系统中找不到编号为“%3$s”的指标，请检查指标配置。",
                            "PABusinessRuleExportAndImportListPlugin_63", "fi-pa-formplugin"), stepIndex, name, computeIndex));
                }
                setBaseDataId(rule, "computeindex", baseDataItem.numberToIdMap.get(computeIndex));
            }
            
            if (StringUtils.isNotEmpty(accountClassType) && StringUtils.isNotEmpty(resultAccount)) {
                rule.set("accountclasstype", accountClassType);
                // The account id is looked up under the key accountClassType. It resolves only if
                // achieveBaseData filed the account under that same key.
                BaseDataItem baseDataItem = baseDataItemMap.get(accountClassType);
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(resultAccount) == null) {
                    throw new ValidateException(String
                        .format(
                            ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的科目，请检查存储结果科目配置。",
                                "PABusinessRuleExportAndImportListPlugin_72", "fi-pa-formplugin"),
                            stepIndex, name, resultAccount));
                }
                setBaseDataId(rule, "resultaccount", baseDataItem.numberToIdMap.get(resultAccount));
            }
            if (StringUtils.isNotEmpty(resultMeasure)) {
                // Measures are matched against the target model's measure entries, not through the
                // base-data map.
                DynamicObject measure = measureMap.get(resultMeasure);
                if (null == measure) {
                    throw new ValidateException(String
                        .format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的度量，请检查度量配置。",
                            "PABusinessRuleExportAndImportListPlugin_24", "fi-pa-formplugin"), stepIndex, name,
                            resultMeasure));
                }
                setBaseDataId(rule, "resultmeasure", measure.getPkValue());
            }
            rule.set("isconditionscope", conditionScope);
            if (conditionScope && null != conditionDimension) {
                DynamicObjectCollection conDimensionList = rule.getDynamicObjectCollection("conditiondimentry");
                // Messages report rows from 1, so array index i is shown as i+1.
                for(int i = 0; i < conditionDimension.length; i++) {
                    String[] conArr = conditionDimension[i];
                    DynamicObject dimObj = dimensionMap.get(conArr[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(
                                ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：计算范围第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
                                        "PABusinessRuleExportAndImportListPlugin_74", "fi-pa-formplugin"), stepIndex, name, i+1, conArr[0]));
                    } else if (!dimObj.getString("dimensiontype").equals(conArr[1])) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：计算范围第%3$s行编号为%4$s的维度，维度类型不一致，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_75", "fi-pa-formplugin"), stepIndex, name, i+1, conArr[0]));
                    }
                    // Entries are added in exported order, and the converted member text is
                    // written as it is.
                    DynamicObject entry = conDimensionList.addNew();
                    entry.set("condimension", dimObj);
                    entry.set("concondition", conArr[2]);
                    entry.set("condimvalue", conArr[3]);
                    entry.set("condimensiontext_tag", conArr[4]);
                }
            } else if (StringUtils.isNotEmpty(computeDimensionScope) && null != dimensionNumberList) {
                DynamicObjectCollection dimList = rule.getDynamicObjectCollection("computedimension");
                for (String[] comDim : dimensionNumberList) {
                    DynamicObject dimObj = dimensionMap.get(comDim[0]);
                    if (dimObj == null) { // 计算维度找不到编号为xxx的维度，请检查维度配置。
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：计算维度找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_76", "fi-pa-formplugin"), stepIndex, name, comDim[0], comDim[0]));
                    } else if (!dimObj.getString("dimensiontype").equals(comDim[1])) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：计算维度编号为%4$s的维度，维度类型不一致，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_77", "fi-pa-formplugin"), stepIndex, name, comDim[0], comDim[0]));
                    }
                    DynamicObject dimRow = dimList.addNew();
                    // The row stores the target model's dimension by its primary key, not by the
                    // exported number.
                    setBaseDataId(dimRow, "fbasedataid", dimObj.getPkValue());
                }
                // This scope string is the one rewritten by numberConvertIdByModel, so it already
                // carries the ids.
                rule.set("computedimensionscope_tag", computeDimensionScope);
            }
            return rule;
        }
        
        /**
         * Left empty; createDynamicObject calls numberConvertIdByModel directly instead.
         */
        @Override
        void numberConvertId (Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {}

        @Override
        public void numberConvertIdByModel(Map<String, BaseDataItem> baseDataItemMap, DynamicObject analysisModel) {
            AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
            Map<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
            if (StringUtils.isNotEmpty(computeDimensionScope)) {
                Map<String, List<Object>> scopeMap = PAComputeRuleHelper.fromJsonDimension(computeDimensionScope);
                // Only base-data dimensions are converted. For dimension "customer", the values
                // under "customer.number" are resolved, and the ids are stored under "customer",
                // next to the numbers.
                for (String[] dim : dimensionNumberList) { // 遍历维度列表,查找基础资料类型维度,编号转id
                    boolean isBaseData = PADimensionTypeEnum.getEnum(dim[1]).isDataBaseType();
                    if (isBaseData) {
                        // The scope JSON must hold a "<dim>.number" list for every base-data
                        // dimension in dimensionNumberList.
                        List<String> dimValList = scopeMap.get(dim[0] + ".number").stream().map(Object::toString).collect(Collectors.toList());
                        List<Object> dimIds = getDimIds(baseDataItemMap, dimensionMap, dim, dimValList);
                        scopeMap.put(dim[0], dimIds);
                    }
                }
                // The changed map replaces the stored string, so this method changes state. It is
                // meant to be called once, before the rule is built.
                computeDimensionScope = SerializationUtils.toJsonString(scopeMap);
            }
            if (null != conditionDimension) {
                for (String[] dimArr : conditionDimension) {
                    boolean isBaseData = PADimensionTypeEnum.getEnum(dimArr[1]).isDataBaseType();
                    // Rows that are not base-data, or that have empty member text, keep their text
                    // as it is.
                    if (isBaseData && StringUtils.isNotEmpty(dimArr[4])) {
                        Map<String, List<Object>> scopeMap = PAComputeRuleHelper.fromJsonDimension(dimArr[4]);
                        List<String> dimValList = scopeMap.get("number").stream().map(Object::toString).collect(Collectors.toList());
                        List<Object> dimIds = getDimIds(baseDataItemMap, dimensionMap, dimArr, dimValList);
                        // The numbers stay under "number", and the matching ids are added under
                        // "id" in the same order. For example, numbers ["A","B"] resolving to ids
                        // 11 and 12 give "id":[11,12].
                        scopeMap.put("id", dimIds);
                        dimArr[4] = SerializationUtils.toJsonString(scopeMap);
                    }
                }
            }
        }

        private List<Object> getDimIds(Map<String, BaseDataItem> baseDataItemMap, Map<String, Dimension> dimensionMap,
                String[] dim, List<String> dimValList) {
            // Ids are returned in the same order as dimValList. The first value with no resolved
            // id, or whose source entity has no item, ends the step with an error.
            List<Object> dimIds = new ArrayList<>(dimValList.size());
            Dimension dimension = dimensionMap.get(dim[0]);
            BaseDataItem baseDataItem = baseDataItemMap.get(dimension.getSrcEntityNum());
            for (String dimVal : dimValList) {
                if (null != baseDataItem && null != baseDataItem.numberToIdMap.get(dimVal)) {
                    dimIds.add(baseDataItem.numberToIdMap.get(dimVal));
                    continue;
                }
                throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的维度基础资料或辅助资料值，请检查配置。", "PABusinessRuleExportAndImportListPlugin_73", "fi-pa-formplugin"), stepIndex, name, dimVal));
            }
            return dimIds;
        }
        
        /**
         * Plain accessors follow. The setters let the caller supply stepIndex, which no other code
         * here assigns.
         */
        public int getStepIndex() {
            return stepIndex;
        }

        public void setStepIndex(int stepIndex) {
            this.stepIndex = stepIndex;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getComputeWay() {
            return computeWay;
        }

        public void setComputeWay(String computeWay) {
            this.computeWay = computeWay;
        }

        public String getComputeIndex() {
            return computeIndex;
        }

        public void setComputeIndex(String computeIndex) {
            this.computeIndex = computeIndex;
        }

        public String getAccountClassType() {
            return accountClassType;
        }

        public void setAccountClassType(String accountClassType) {
            this.accountClassType = accountClassType;
        }

        public String getResultAccount() {
            return resultAccount;
        }

        public void setResultAccount(String resultAccount) {
            this.resultAccount = resultAccount;
        }

        public String getResultMeasure() {
            return resultMeasure;
        }

        public void setResultMeasure(String resultMeasure) {
            this.resultMeasure = resultMeasure;
        }

        public boolean isConditionScope() {
            return conditionScope;
        }

        public void setConditionScope(boolean conditionScope) {
            this.conditionScope = conditionScope;
        }

        public String[][] getDimensionNumberList() {
            return dimensionNumberList;
        }

        public void setDimensionNumberList(String[][] dimensionNumberList) {
            this.dimensionNumberList = dimensionNumberList;
        }

        public String getComputeDimensionScope() {
            return computeDimensionScope;
        }

        public void setComputeDimensionScope(String computeDimensionScope) {
            this.computeDimensionScope = computeDimensionScope;
        }

        public String[][] getConditionDimension() {
            return conditionDimension;
        }

        public void setConditionDimension(String[][] conditionDimension) {
            this.conditionDimension = conditionDimension;
        }

    }
    /**
     * 模型校验异常
     */
    private static class ValidateException extends KDBizException {

        /** serialVersionUID */
        private static final long serialVersionUID = 6116024770916341768L;

        /**
         * 构造器
         * 
         * @param message 错误信息
         */
        public ValidateException(String message) {
            // Callers pass a message that is already localized and formatted. The exception adds
            // nothing more.
            super(message);
        }
    }
}
