/*
 * Flattens saved business rules into plain fields and rebuilds rules from them: nested classes
 * copy a share rule or a generate rule into strings, string rows and numbers, with every
 * referenced base data item held by its number. Rebuilding works in steps. First the rule lists
 * each referenced number or id in a map keyed by entity number, with null placeholder values
 * (achieveBaseData, processDetailsAndLimit, processFlagEntry). Those placeholders must be resolved
 * before createDynamicObject builds the new record and looks each id up again. A reference that
 * cannot be matched raises ValidateException, whose message names the rule's step index and name.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * 业务规则导出导入插件
 */
public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

    /**
     * 导入校验失败时抛出的异常
     */
    private static class ValidateException extends KDBizException {
        private static final long serialVersionUID = 6116024770916341768L;

        /**
         * Takes a message already formatted with the step index, the rule name and the missing
         * number; the checks below throw it when a referenced dimension or entity object cannot be
         * matched.
         */
        public ValidateException(String message) {
            super(message);
        }

    }

    /**
     * 分摊规则
     */
    private static class ExtendShareRuleDynamicObject extends ExtendDynamicObject {
        /**
         * 步骤号顺序
         */
        private int stepIndex;
        /**
         * 名称
         */
        private String name;
        /**
         * 分摊度量
         */
        private String[] shareMeasureNumbers;
        /**
         * 发送方
         */
        private String[][] sendEntryEntity;
        /**
         * 接收规则
         */
        private String receiveRule;
        /**
         * 分摊因子
         */
        private String shareFactorNumber;
        /**
         * 度量
         */
        private String measureNumber;
        /**
         * 发送比例取值
         */
        private String sendRateType;
        /**
         * 发送比例值
         */
        private BigDecimal sendRate;
        /**
         * 发送比例取值的FAS因子
         */
        private String fasIndexSendRateNumber;
        /**
         * 尾差处理方式
         */
        private String tailDifferenceType;
        /**
         * 核算明细过滤
         */
        private String accountFilter;
        /**
         * 关联组合
         */
        private String[] relationGroupDimNumbers;
        /**
         * 追加分摊标识
         */
        private Boolean addShareFlag;
        /**
         * FAS因子
         */
        private String fasIndexNumber;
        /**
         * 负分摊权重处理
         */
        private String negativeShareFactorType;
        /**
         * 0分摊权重处理
         */
        private String zeroShareFactorType;
        /**
         * 接收方
         */
        private String[][] receiveEntryEntity;
        /**
         * 手工输入比例
         */
        private boolean inputRatioBox;

        /**
         * 接收方详情
         */
        private String[][] saveSubFlexData;
        /**
         * 接收方限定
         */
        private boolean limitBox;
        /**
         * 限定类型
         */
        private String limitType;
        /**
         * 接收方限定组合
         */
        private String[][] saveSubLimit;
        /**
         * 分摊标识
         */
        private String[][] flagEntryEntity;


        /**
         * Copies one stored share rule into the flat fields, one field at a time. A missing entry
         * collection leaves its array null, and the process methods treat null as nothing to
         * register. Each row array keeps the collection's order.
         */
        public ExtendShareRuleDynamicObject(DynamicObject shareRule) {
            // stepIndex is not read from the rule; it stays 0 until setStepIndex is called, and it
            // only appears in error messages.
            name = shareRule.getString("name");
            DynamicObjectCollection measureCols = shareRule.getDynamicObjectCollection("mulbasedatafield");
            if (measureCols != null) {
                this.shareMeasureNumbers = new String[measureCols.size()];
                int index = 0;
                for (DynamicObject measureCol : measureCols) {
                    // Each multi-basedata row contributes the number of its fbasedataid, so the
                    // array length always equals the collection size.
                    this.shareMeasureNumbers[index++] = achieveNumber(measureCol, "fbasedataid");
                }
            }
            DynamicObjectCollection sendEntryCols = shareRule.getDynamicObjectCollection("sendentryentity");
            if (sendEntryCols != null) {
                int index = 0;
                // Send row layout: 0 send dimension number, 1 combofield, 2 dimension value, 3
                // dimension id, 4 dimension text tag, 5 send mate name, 6 send dimension type;
                // readers index these positions directly, so keep the order when adding columns.
                this.sendEntryEntity = new String[sendEntryCols.size()][7];
                for (DynamicObject sendEntryCol : sendEntryCols) {
                    String[] row = new String[7];
                    row[0] = achieveNumber(sendEntryCol, "senddimension");
                    row[1] = sendEntryCol.getString("combofield");
                    row[2] = sendEntryCol.getString("dimensionvalue");
                    row[3] = sendEntryCol.getString("dimensionid");
                    row[4] = sendEntryCol.getString("dimensiontext_tag");
                    row[5] = sendEntryCol.getString("sendmatename");
                    row[6] = sendEntryCol.getString("senddimtype");

                    this.sendEntryEntity[index++] = row;
                }
            }
            this.receiveRule = shareRule.getString("receiverule");
            // Single references (share factor, measure, FAS factors) are stored as numbers via
            // achieveNumber, while sendRate keeps its BigDecimal value unchanged.
            this.shareFactorNumber = achieveNumber(shareRule, "sharefactor");
            this.measureNumber = achieveNumber(shareRule, "measure");
            this.sendRateType = shareRule.getString("sendratetype");
            this.sendRate = shareRule.getBigDecimal("sendrate");
            this.fasIndexSendRateNumber = achieveNumber(shareRule, "fasindexsendrate");
            this.tailDifferenceType = shareRule.getString("taildifferencetype");
            this.accountFilter = shareRule.getString("accountfilter_tag");
            this.addShareFlag = shareRule.getBoolean("addshareflag");
            this.fasIndexNumber = achieveNumber(shareRule, "fasindex");
            this.negativeShareFactorType = shareRule.getString("negativesharefactortype");
            this.zeroShareFactorType = shareRule.getString("zerosharefactortype");
            DynamicObjectCollection relatedGroupDimCols = shareRule.getDynamicObjectCollection("relatedgroupdim");
            if (relatedGroupDimCols != null) {
                int index = 0;
                this.relationGroupDimNumbers = new String[relatedGroupDimCols.size()];
                for (DynamicObject relatedGroupDim : relatedGroupDimCols) {
                    // Reads the number straight from the fbasedataid reference rather than through
                    // achieveNumber.
                    String dimNumber = relatedGroupDim.getDynamicObject("fbasedataid").getString("number");
                    this.relationGroupDimNumbers[index++] = dimNumber;
                }
            }
            DynamicObjectCollection receiveEntryCols = shareRule.getDynamicObjectCollection("receiveentryentity");
            if (receiveEntryCols != null) {
                int index = 0;
                // Receive rows use the same seven-column layout as the send rows, taken from the
                // receive-side fields.
                this.receiveEntryEntity = new String[receiveEntryCols.size()][7];
                for (DynamicObject receiveEntryCol : receiveEntryCols) {
                    String[] row = new String[7];
                    row[0] = achieveNumber(receiveEntryCol, "receivedimension");
                    row[1] = receiveEntryCol.getString("comboreceive");
                    row[2] = receiveEntryCol.getString("receivedimvalue");
                    row[3] = receiveEntryCol.getString("receivedimid");
                    row[4] = receiveEntryCol.getString("receivedimensiontext_tag");
                    row[5] = receiveEntryCol.getString("receivematename");
                    row[6] = receiveEntryCol.getString("receivedimtype");
                    this.receiveEntryEntity[index++] = row;
                }
            }
            this.inputRatioBox = shareRule.getBoolean("inputratiobox");
            DynamicObjectCollection saveSubFlexDataCols = shareRule.getDynamicObjectCollection("savesubflexdata");
            if (saveSubFlexDataCols != null) {
                // Detail row layout: 0 subvalue, 1 subvalue_tag, 2 subdataid; column 1 holds the
                // JSON that processDetailsAndLimit parses.
                this.saveSubFlexData = new String[saveSubFlexDataCols.size()][3];
                int index = 0;
                for (DynamicObject saveSubFlexDataCol : saveSubFlexDataCols) {
                    String[] row = new String[3];
                    row[0] = saveSubFlexDataCol.getString("subvalue");
                    row[1] = saveSubFlexDataCol.getString("subvalue_tag");
                    row[2] = saveSubFlexDataCol.getString("subdataid");
                    this.saveSubFlexData[index++] = row;
                }
            }
            this.limitBox = shareRule.getBoolean("limitbox");
            this.limitType = shareRule.getString("limittype");
            DynamicObjectCollection saveSubLimitCols = shareRule.getDynamicObjectCollection("savesublimit");
            if (saveSubLimitCols != null) {
                // Limit rows share the three-column detail layout, so processDetailsAndLimit can
                // read both kinds through column 1.
                this.saveSubLimit = new String[saveSubLimitCols.size()][3];
                int index = 0;
                for (DynamicObject saveSubLimitCol : saveSubLimitCols) {
                    String[] row = new String[3];
                    row[0] = saveSubLimitCol.getString("subvaluelimit");
                    row[1] = saveSubLimitCol.getString("subvaluelimit_tag");
                    row[2] = saveSubLimitCol.getString("subdataidlimit");
                    this.saveSubLimit[index++] = row;
                }
            }
            DynamicObjectCollection flagEntryDyCol = shareRule.getDynamicObjectCollection("flagentryentity");
            if (flagEntryDyCol != null) {
                // Flag row layout: 0 target dimension number, 1 flag type, 2 value text, 3 value
                // (read by processFlagEntry), 4 source dimension number.
                this.flagEntryEntity = new String[flagEntryDyCol.size()][5];
                int index = 0;
                for (DynamicObject flagEntryDy : flagEntryDyCol) {
                    String[] row = new String[5];
                    row[0] = achieveNumber(flagEntryDy, "f_targetdim");
                    row[1] = flagEntryDy.getString("f_flagtype");
                    row[2] = flagEntryDy.getString("f_valuetext");
                    row[3] = flagEntryDy.getString("f_value");
                    row[4] = achieveNumber(flagEntryDy, "f_sourcedim");
                    this.flagEntryEntity[index++] = row;
                }
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getStepIndex() {
            return stepIndex;
        }

        /**
         * The only way stepIndex gets a value; set it before the process methods so their error
         * messages show the real execution order.
         */
        public void setStepIndex(int stepIndex) {
            this.stepIndex = stepIndex;
        }

        public String[] getShareMeasureNumbers() {
            return shareMeasureNumbers;
        }

        public void setShareMeasureNumbers(String[] shareMeasureNumbers) {
            this.shareMeasureNumbers = shareMeasureNumbers;
        }

        public String[][] getSendEntryEntity() {
            return sendEntryEntity;
        }

        public void setSendEntryEntity(String[][] sendEntryEntity) {
            this.sendEntryEntity = sendEntryEntity;
        }

        public String getReceiveRule() {
            return receiveRule;
        }

        public void setReceiveRule(String receiveRule) {
            this.receiveRule = receiveRule;
        }

        public String getShareFactorNumber() {
            return shareFactorNumber;
        }

        public void setShareFactorNumber(String shareFactorNumber) {
            this.shareFactorNumber = shareFactorNumber;
        }

        public String getMeasureNumber() {
            return measureNumber;
        }

        public void setMeasureNumber(String measureNumber) {
            this.measureNumber = measureNumber;
        }

        public String getFasIndexNumber() {
            return fasIndexNumber;
        }

        public void setFasIndexNumber(String fasIndexNumber) {
            this.fasIndexNumber = fasIndexNumber;
        }

        public String getNegativeShareFactorType() {
            return negativeShareFactorType;
        }

        public void setNegativeShareFactorType(String negativeShareFactorType) {
            this.negativeShareFactorType = negativeShareFactorType;
        }

        public String getZeroShareFactorType() {
            return zeroShareFactorType;
        }

        public void setZeroShareFactorType(String zeroShareFactorType) {
            this.zeroShareFactorType = zeroShareFactorType;
        }

        public BigDecimal getSendRate() {
            return sendRate;
        }

        public void setSendRate(BigDecimal sendRate) {
            this.sendRate = sendRate;
        }

        public String getSendRateType() {
            return sendRateType;
        }

        public void setSendRateType(String sendRateType) {
            this.sendRateType = sendRateType;
        }

        public String getFasIndexSendRateNumber() {
            return fasIndexSendRateNumber;
        }

        public void setFasIndexSendRateNumber(String fasIndexSendRateNumber) {
            this.fasIndexSendRateNumber = fasIndexSendRateNumber;
        }

        public String getTailDifferenceType() {
            return tailDifferenceType;
        }

        public void setTailDifferenceType(String tailDifferenceType) {
            this.tailDifferenceType = tailDifferenceType;
        }

        public String getAccountFilter() {
            return accountFilter;
        }

        public void setAccountFilter(String accountFilter) {
            this.accountFilter = accountFilter;
        }

        public String[] getRelationGroupDimNumbers() {
            return relationGroupDimNumbers;
        }

        public void setRelationGroupDimNumbers(String[] relationGroupDimNumbers) {
            this.relationGroupDimNumbers = relationGroupDimNumbers;
        }

        public Boolean getAddShareFlag() {
            return addShareFlag;
        }

        public void setAddShareFlag(Boolean addShareFlag) {
            this.addShareFlag = addShareFlag;
        }

        public String[][] getReceiveEntryEntity() {
            return receiveEntryEntity;
        }

        public void setReceiveEntryEntity(String[][] receiveEntryEntity) {
            this.receiveEntryEntity = receiveEntryEntity;
        }

        public boolean isInputRatioBox() {
            return inputRatioBox;
        }

        public void setInputRatioBox(boolean inputRatioBox) {
            this.inputRatioBox = inputRatioBox;
        }

        public String[][] getSaveSubFlexData() {
            return saveSubFlexData;
        }

        public void setSaveSubFlexData(String[][] saveSubFlexData) {
            this.saveSubFlexData = saveSubFlexData;
        }

        public boolean isLimitBox() {
            return limitBox;
        }

        public void setLimitBox(boolean limitBox) {
            this.limitBox = limitBox;
        }

        public String getLimitType() {
            return limitType;
        }

        public void setLimitType(String limitType) {
            this.limitType = limitType;
        }

        public String[][] getSaveSubLimit() {
            return saveSubLimit;
        }

        public void setSaveSubLimit(String[][] saveSubLimit) {
            this.saveSubLimit = saveSubLimit;
        }

        public String[][] getFlagEntryEntity() {
            return flagEntryEntity;
        }

        public void setFlagEntryEntity(String[][] flagEntryEntity) {
            this.flagEntryEntity = flagEntryEntity;
        }

        /**
         * Collects the base data values named in receive detail or limit rows into
         * baseDataItemMap, grouped by entity number, with null placeholders. isId chooses whether
         * values are registered as ids (to be turned into numbers) or as numbers (to be turned
         * into ids); isDetails only picks the error text.
         */
        private void processDetailsAndLimit(String[][] entryData, Map<String, DynamicObject> dimensionMap,
                                            Map<String, BaseDataItem> baseDataItemMap,
                                            boolean isId, boolean isDetails) {
            // A rule saved without these rows has a null array, which means there is nothing to
            // register.
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                // Column 1 is the tag JSON whose keys are dimension fields and whose values are
                // the selected base data.
                String jsonStr = entryData[i][1];
                Map<String, Object> mapType = JSON.parseObject(jsonStr, new TypeReference<Map<String, Object>>() {
                }, new Feature[0]);
                //去掉字段名中最后一个下划线及其后的内容
                Map<String, Object> changeNameMapType = new HashMap<>(16);
                for (Map.Entry<String, Object> entry : mapType.entrySet()) {
                    // Strips the suffix after the last underscore, e.g. key "dept_3" becomes
                    // "dept". Every key must contain an underscore, and keys that differ only
                    // after it collapse into one entry, with the later one in iteration order
                    // winning.
                    changeNameMapType.put(entry.getKey().substring(0, entry.getKey().lastIndexOf("_")), entry.getValue());
                }
                for (Map.Entry<String, Object> fieldToValueEntry : changeNameMapType.entrySet()) {
                    String dimensionNumber = fieldToValueEntry.getKey();
                    //忽略分摊比例项
                    if ("sharerate".equals(dimensionNumber)) {
                        continue;
                    }

                    Object value = fieldToValueEntry.getValue();
                    DynamicObject dim = dimensionMap.get(dimensionNumber);
                    // An unknown dimension fails the whole rule rather than being skipped, unlike
                    // processFlagEntry.
                    if (dim == null) {
                        String error = isDetails ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方详情第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_37", "fi-pa-formplugin", new Object[0])
                                : ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方限定组合第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_38", "fi-pa-formplugin", new Object[0]);
                        // Fills the four placeholders in order: step index, rule name, one-based
                        // row number (i + 1, so the first row reads 1), dimension number.
                        throw new ValidateException(String.format(error, stepIndex, name, i + 1, dimensionNumber));
                    }
                    // The dimension type decides which entity the value belongs to: database and
                    // period dimensions use the id of their dimension source, and assistant data
                    // uses bos_assistantdata_detail. Any other type leaves entityNumber null, and
                    // its values are then ignored.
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
                        // One BaseDataItem is kept per entity, so the first dimension that reaches
                        // an entity fixes its filter. In id mode no filter is attached; in number
                        // mode the dimension's type filter narrows the later number lookup.
                        if (baseDataItem == null) {
                            QFilter filter = achieveDimensionTypeFilter(dim);
                            baseDataItem = isId ? new BaseDataItem(new HashMap(10)) : new BaseDataItem(new HashMap(10), filter);
                            baseDataItemMap.put(entityNumber, baseDataItem);
                        }
                        // Null values are skipped. Putting the value as a map key with a null
                        // value deduplicates repeats across rows and marks it as still to be
                        // resolved.
                        if (value != null) {
                            if (isId) {
                                baseDataItem.idToNumberMap.put(value, null);
                            } else {
                                baseDataItem.numberToIdMap.put(String.valueOf(value), null);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Registers the value of each flag row, taken from column 3, under the entity of the row's
         * target dimension, using the same placeholder scheme as processDetailsAndLimit. Rows
         * whose target dimension is unknown or has no base entity are silently skipped.
         */
        private void processFlagEntry(String[][] entryData, Map<String, DynamicObject> dimensionMap,
                                      Map<String, BaseDataItem> baseDataItemMap, boolean isId) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String targetDimNumber = entryData[i][0];
                DynamicObject targetDimDy = dimensionMap.get(targetDimNumber);
                if (targetDimDy != null) {
                    // achieveBaseEntity maps the target dimension to its base data entity; an
                    // empty result means the flag value is not base data.
                    String entityNumber = achieveBaseEntity(targetDimDy);
                    if (StringUtils.isNotEmpty(entityNumber)) {

                        BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);

                        if (baseDataItem == null) {
                            if (isId) {
                                baseDataItem = new BaseDataItem(new HashMap(10));
                            } else {
                                QFilter filter = achieveDimensionTypeFilter(targetDimDy);
                                baseDataItem = new BaseDataItem(new HashMap(10), filter);
                            }
                            baseDataItemMap.put(entityNumber, baseDataItem);
                        }
                        // Column 3 is the flag value; empty values register nothing.
                        String value = entryData[i][3];
                        if (StringUtils.isNotEmpty(value)) {
                            boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
                            if (isId) {
                                // Ids are stored as Long unless PADimensionModel reports the
                                // entity as string-keyed, so in id mode a numeric-keyed value must
                                // parse as a long, e.g. "1001" becomes 1001L; otherwise
                                // Long.valueOf throws NumberFormatException.
                                baseDataItem.idToNumberMap.put(isString ? value : Long.valueOf(value), null);
                            } else {
                                baseDataItem.numberToIdMap.put(value, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 生成规则
     */
    private static class ExtendGenerateRuleDynamicObject extends ExtendDynamicObject {
        private static final long serialVersionUID = -3487906342135089620L;
        /**
         * 步骤号顺序
         */
        private int stepIndex;
        /**
         * 名称
         */
        private String name;

        /**
         * 跨组织
         */
        private Boolean crossOrg;
        /**
         * 模型过滤
         */
        private String modelFilter;

        /**
         * 数据来源
         */
        private String[][] dataSourceEntry;
        /**
         * 脚本配置
         */
        private String scriptContext;

        /**
         * Copies one stored generate rule into flat fields: name, cross-org flag, model filter and
         * script tags, plus one row per data source entry.
         */
        public ExtendGenerateRuleDynamicObject(DynamicObject rule) {
            // As in the share rule, stepIndex is left at 0 here and only set through its setter.
            name = rule.getString("name");
            this.crossOrg = rule.getBoolean("crossorg");
            this.modelFilter = rule.getString("modelfilter_tag");
            this.scriptContext = rule.getString("script_context_tag");
            DynamicObjectCollection entryList = rule.getDynamicObjectCollection("entryentity");
            if (null != entryList) {
                // Data source row layout: 0 data source entity number, 1 data field tag, 2
                // condition JSON tag.
                dataSourceEntry = new String[entryList.size()][3];
                int idx = 0;
                for (DynamicObject entry : entryList) {
                    dataSourceEntry[idx++] = new String[]{
                            achieveNumber(entry, "datasource"),
                            entry.getString("datafield_tag"),
                            entry.getString("conditionjson_tag")
                    };
                }
            }
        }

        @Override
        String serializeKey() {
            // Fixed key prefix that identifies generate rules among serialized rules.
            return "generaterule:";
        }

        /**
         * Lists what must be looked up before createDynamicObject can run. Only number mode needs
         * anything: the data source entity numbers, registered under bos_entityobject with null
         * ids. In id mode the result is an empty map.
         */
        @Override
        Map<String, BaseDataItem> achieveBaseData(DynamicObject analysisModel, boolean isId) {
            Map<String, BaseDataItem> baseDataItemMap = new HashMap<>(10);
            if (!isId && null != dataSourceEntry) {
                // Collecting into a set registers a data source used by several rows only once,
                // e.g. rows A, B, A register A and B.
                Set<String> dataSourceNumSet = Arrays.stream(dataSourceEntry).map(t -> t[0]).collect(Collectors.toSet());
                // No filter is attached, so the lookup searches all entity objects by number.
                BaseDataItem baseDataItem = baseDataItemMap.computeIfAbsent("bos_entityobject", k -> new BaseDataItem(new HashMap(10), null));
                dataSourceNumSet.forEach(t -> baseDataItem.numberToIdMap.put(t, null));
            }
            return baseDataItemMap;
        }

        /**
         * No-op: achieveBaseData registers nothing in id mode, so there are no ids to turn into
         * numbers.
         */
        @Override
        void idConvertNumber(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {

        }

        /**
         * Builds a fresh pa_generaterule record from the flat fields, tied to the given analysis
         * model and created under orgId. Each data source number must already map to a non-null id
         * in baseDataItemMap, or ValidateException is thrown.
         */
        @Override
        DynamicObject createDynamicObject(Map<String, BaseDataItem> baseDataItemMap, boolean isId, DynamicObject analysisModel,
                                          Long orgId) {
            DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("pa_generaterule");
            // A newly generated global id makes the record a new rule rather than an overwrite of
            // an existing one.
            rule.set("id", DB.genGlobalLongId());
            rule.set("name", name);
            // The analysis system is copied from the model, so both always stay consistent.
            rule.set("analysissystem", analysisModel.get("analysis_system"));
            rule.set("analysismodel", analysisModel);
            // A rule stored without the cross-org value is rebuilt with false instead of null.
            if (null == crossOrg) {
                rule.set("crossorg", Boolean.FALSE);
            } else {
                rule.set("crossorg", crossOrg);
            }
            rule.set("modelfilter_tag", modelFilter);
            rule.set("script_context_tag", scriptContext);
            // The creating organisation is loaded from the cache by orgId.
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            rule.set("createorg", orgObj);
            // Every rebuilt rule starts with the fixed run status code A.
            rule.set("runstatus", "A");
            if (null != dataSourceEntry) {
                DynamicObjectCollection entryList = rule.getDynamicObjectCollection("entryentity");
                for (String[] row : dataSourceEntry) {
                    // The entry row is added before the check; if the check fails, the exception
                    // abandons the whole record.
                    DynamicObject entry = entryList.addNew();
                    BaseDataItem baseDataItem = baseDataItemMap.get("bos_entityobject");
                    // A number whose placeholder is still null, or a map with no bos_entityobject
                    // item, means the entity object was not found. The message fills step index,
                    // rule name and the missing number.
                    if (null == baseDataItem || null == baseDataItem.numberToIdMap.get(row[0])) {
                        throw new ValidateException(String.format(ResManager.loadKDString(
                                "执行顺序为“%1$s”的步骤“%2$s”：当前系统中找不到编号为“%3$s”的实体对象，请检查实体对象配置。",
                                "PABusinessRuleExportAndImportListPlugin_71", "fi-pa-formplugin", new Object[0])
                                , stepIndex, name, row[0]));
                    }

                    // Links the entry to the resolved entity object id found for the row's number.
                    setBaseDataId(entry, "datasource", baseDataItem.numberToIdMap.get(row[0]));
                    entry.set("datafield_tag", row[1]);
                    entry.set("conditionjson_tag", row[2]);
                }
            }
            return rule;
        }

        /**
         * No-op: number-to-id resolution for generate rules happens outside this class. Any
         * placeholder it leaves null makes createDynamicObject throw.
         */
        @Override
        void numberConvertId(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
        }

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

        public Boolean getCrossOrg() {
            return crossOrg;
        }

        public void setCrossOrg(Boolean crossOrg) {
            this.crossOrg = crossOrg;
        }

        public String getModelFilter() {
            return modelFilter;
        }

        public void setModelFilter(String modelFilter) {
            this.modelFilter = modelFilter;
        }

        public String[][] getDataSourceEntry() {
            return dataSourceEntry;
        }

        public void setDataSourceEntry(String[][] dataSourceEntry) {
            this.dataSourceEntry = dataSourceEntry;
        }

        public String getScriptContext() {
            return scriptContext;
        }

        public void setScriptContext(String scriptContext) {
            this.scriptContext = scriptContext;
        }
    }

}
