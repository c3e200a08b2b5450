/*
 * Rebuilds an allocation rule of type "pa_sharerulenew" from plain values held in a nested holder
 * class. Every dimension, measure, index and share-factor number is resolved against a target
 * analysis model and a number-to-id lookup map. createDynamicObject first indexes the model's
 * dimension and measure entries by number, then fills the header fields with defaults where a
 * value is null, then builds each entry collection row by row. Any number that cannot be resolved,
 * or a dimension whose type differs from the recorded one, stops the build with a
 * ValidateException naming the step order, the rule name and, for entry rows, the 1-based row
 * number.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.NegativeShareFactorTypeEnum;
import kd.fi.pa.common.enums.TailDifferenceTypeEnum;
import kd.fi.pa.common.enums.ZeroShareFactorTypeEnum;
import kd.fi.pa.enums.AllocationFlagEnum;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * Acts as a list plugin and an upload listener; the nested types below carry imported rule data
 * and check it.
 */
public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

    /**
     * Raised for every import check failure here, so the caller gets a message loaded through
     * ResManager instead of a generic error.
     */
    private static class ValidateException extends KDBizException {

        private static final long serialVersionUID = 6116024770916341768L;

        public ValidateException(String message) {
            super(message);
        }
    }

    /**
     * Holds one imported allocation step, with one field per rule setting. Two-dimensional string
     * arrays hold entry rows, one inner array per row with fixed column positions;
     * createDynamicObject turns the fields into a new rule object bound to a given analysis model.
     */
    private static class ExtendShareRuleDynamicObject extends ExtendDynamicObject {

        /**
         * Step order number; createDynamicObject never writes it to the rule and only quotes it in
         * error messages to locate the failing step.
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
         * 匹配接收方方式
         */
        private String receiveRule;

        /**
         * 分摊因子
         */
        private String shareFactorNumber;

        /**
         * 分摊发生额度量
         */
        private String measureNumber;

        /**
         * 发送方累计分摊百分比计算方式
         */
        private String sendRateType;

        /**
         * 指定百分比
         */
        private BigDecimal sendRate;

        /**
         * 根据指标确定比例
         */
        private String fasIndexSendRateNumber;

        /**
         * Number of the index that sets the total allocation ratio; it is resolved through the
         * "pa_fasindex" entry of the lookup map into the "fasindex" field, and an empty or null
         * value leaves that field unset.
         */
        private String fasIndexNumber;

        /**
         * 尾差分摊方式
         */
        private String tailDifferenceType;

        /**
         * 科目筛选条件
         */
        private String accountFilter;

        /**
         * 关联分组维度
         */
        private String[] relationGroupDimNumbers;

        /**
         * 追加金额
         */
        private Boolean addShareFlag;

        /**
         * Handling code for negative share factors; null falls back to the default type of
         * NegativeShareFactorTypeEnum.
         */
        private String negativeShareFactorType;
        /**
         * Handling code for zero or empty share factors; null falls back to the default type of
         * ZeroShareFactorTypeEnum.
         */
        private String zeroShareFactorType;

        /**
         * 接收方
         */
        private String[][] receiveEntryEntity;

        /**
         * 输入占比
         */
        private boolean inputRatioBox;

        /**
         * Subdivision rows: column 1 is the full value text and column 2 the data id; column 0 is
         * not read.
         */
        private String[][] saveSubFlexData;

        /**
         * 限制分摊
         */
        private boolean limitBox;

        /**
         * Amount type for limited allocation; it is stored as given, null included.
         */
        private String limitType;

        /**
         * Limit rows: column 1 is a JSON object whose keys end in "_" plus a position; column 0 is
         * not read.
         */
        private String[][] saveSubLimit;


        /**
         * Allocation flag rows in column order: target dimension number, value source type,
         * constant display text, constant value, sender dimension number.
         */
        private String[][] flagEntryEntity;

        /**
         * Each call creates a new object with its own fresh id, so building the same step twice
         * yields two separate rules. baseDataItemMap is keyed by entity name ("pa_fasindex",
         * "pa_sharefactor"). A missing key and an unknown number within a present key raise the
         * same error.
         */
        @Override
        DynamicObject createDynamicObject(Map<String, BaseDataItem> baseDataItemMap, boolean isId,
            DynamicObject analysisModel, Long orgId) {
            // Indexes the model's dimensions by number. Collectors.toMap throws
            // IllegalStateException when two entries share a number, so a model with duplicate
            // dimension numbers fails here, before any row is checked.
            DynamicObjectCollection dimEntryCols = analysisModel.getDynamicObjectCollection("dimension_entry");
            Map<String, DynamicObject> dimensionMap = dimEntryCols.stream().map(rowData -> rowData.getDynamicObject("dimension")).collect(
                Collectors.toMap(dimObj -> dimObj.getString("number"), dimObj -> dimObj));

            numberConvertId(baseDataItemMap, dimensionMap);


            // Indexes measures the same way; this one map serves both the share-measure list and
            // the single occurrence measure below.
            DynamicObjectCollection measureCols = analysisModel.getDynamicObjectCollection("measure_entry");
            Map<String, DynamicObject> measureMap = measureCols.stream().map(rowData -> rowData.getDynamicObject("measure")).collect(
                Collectors.toMap(measureObj -> measureObj.getString("number"), measureObj -> measureObj));

            DynamicObject shareRule = BusinessDataServiceHelper.newDynamicObject("pa_sharerulenew");
            // The primary key is assigned up front, so the returned object already carries its own
            // id.
            shareRule.set("id", DB.genGlobalLongId());
            shareRule.set("name", name);

            // The analysis system is copied from the model, which keeps the rule's system and
            // model consistent.
            shareRule.set("analysissystem", analysisModel.get("analysis_system"));
            shareRule.set("analysismodel", analysisModel);

            fillFixFieldValue(shareRule);

            //分摊度量设置
            DynamicObjectCollection shareMeasureCols = shareRule.getDynamicObjectCollection("mulbasedatafield");
            // A null array leaves the collection empty. Each number must be a key of measureMap,
            // otherwise the error quotes that number; the row is added before the check, but the
            // exception discards the whole object anyway.
            if (shareMeasureNumbers != null) {
                for (int i = 0; i < shareMeasureNumbers.length; i++) {
                    DynamicObject rowData = shareMeasureCols.addNew();
                    DynamicObject measureObj = measureMap.get(shareMeasureNumbers[i]);
                    if (measureObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的度量，请检查度量配置。", "PABusinessRuleExportAndImportListPlugin_24", "fi-pa-formplugin", new Object[0]), stepIndex, name, shareMeasureNumbers[i]));
                    }
                    setBaseDataId(rowData, "fbasedataid", measureObj.getPkValue());
                }
                shareRule.set("mulbasedatafield", shareMeasureCols);
            }

            //发送方累计分摊百分比计算方式设置
            if (sendRateType == null) {
                // A missing calculation type falls back to "A".
                shareRule.set("sendratetype", "A");
            } else {
                shareRule.set("sendratetype", sendRateType);
            }

            //指定百分比设置
            if (sendRate == null) {
                // A missing percentage defaults to 100; a given value such as 50 is stored
                // unchanged as 50.
                shareRule.set("sendrate", BigDecimal.valueOf(100));
            } else {
                shareRule.set("sendrate", sendRate);
            }
            //指标确定比例
            if (StringUtils.isNotEmpty(fasIndexSendRateNumber)) {
                // The same index lookup as for fasIndexNumber further down, but here the mapped id
                // goes into "fasindexsendrate".
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_fasindex");
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(fasIndexSendRateNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为“%1$s”的步骤“%2$s”：当前系统中找不到编号为“%3$s”的指标，请检查指标配置。", "PABusinessRuleExportAndImportListPlugin_63", "fi-pa-formplugin", new Object[0]), stepIndex, name, fasIndexSendRateNumber));
                }
                setBaseDataId(shareRule,"fasindexsendrate", baseDataItem.numberToIdMap.get(fasIndexSendRateNumber));
            }


            //尾差分摊方式设置
            if (tailDifferenceType == null) {
                // A missing tail-difference type falls back to MAX_RATE.
                shareRule.set("taildifferencetype", TailDifferenceTypeEnum.MAX_RATE.getType());
            } else {
                shareRule.set("taildifferencetype", tailDifferenceType);
            }


            //负数分摊因子时
            if (negativeShareFactorType == null) {
                shareRule.set("negativesharefactortype", NegativeShareFactorTypeEnum.getDefaultValue().getType());
            } else {
                shareRule.set("negativesharefactortype", negativeShareFactorType);
            }

            //零及空计算时
            if (zeroShareFactorType == null) {
                shareRule.set("zerosharefactortype", ZeroShareFactorTypeEnum.getDefaultValue().getType());
            } else {
                shareRule.set("zerosharefactortype", zeroShareFactorType);
            }

            //追加金额
            if (addShareFlag == null) {
                // The wrapper type lets a missing value (null) be told apart from an explicit
                // false; both end up stored as false.
                shareRule.set("addshareflag", Boolean.FALSE);
            } else {
                shareRule.set("addshareflag", addShareFlag);
            }


            //发送方
            DynamicObjectCollection sendEntryCols = shareRule.getDynamicObjectCollection("sendentryentity");

            // Send row columns: 0 dimension number, 1 combo value, 2 dimension value, 3 dimension
            // id, 4 text tag, 5 name, 6 dimension type. Each inner array needs at least seven
            // entries.
            if (sendEntryEntity != null) {
                for (int i = 0; i < sendEntryEntity.length; i++) {
                    String[] sendEntry = sendEntryEntity[i];
                    DynamicObject dimObj = dimensionMap.get(sendEntry[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_30", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, sendEntry[0]));
                    }
                    // The model's own type for this dimension is read so that it can be compared
                    // with the recorded type in column 6.
                    DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
                    DynamicObject rowData = sendEntryCols.addNew();
                    setBaseDataId(rowData, "senddimension", dimObj.getPkValue());
                    rowData.set("combofield", sendEntry[1]);
                    rowData.set("dimensionvalue", sendEntry[2]);
                    rowData.set("dimensionid", sendEntry[3]);
                    rowData.set("dimensiontext_tag", sendEntry[4]);
                    rowData.set("sendmatename", sendEntry[5]);
                    // The comparison runs only when column 6 is non-empty, so an empty recorded
                    // type is stored without a check. If the model says one type and column 6
                    // another, the error names row i + 1 and the dimension number.
                    if (StringUtils.isNotEmpty(sendEntry[6]) && dimType != DimensionTypeEnum.getEnum(sendEntry[6])) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行编号为%4$s的维度，维度类型不一致，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_41", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, sendEntry[0]));
                    }
                    rowData.set("senddimtype", sendEntry[6]);
                }
                shareRule.set("sendentryentity", sendEntryCols);
            }
            //匹配接收方方式
            shareRule.set("receiverule", receiveRule);


            //分摊因子
            if (StringUtils.isNotEmpty(shareFactorNumber)) {
                // The share factor must exist under "pa_sharefactor"; its mapped id is what the
                // rule stores, not the number.
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_sharefactor");
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(shareFactorNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的分摊因子，请检查分摊因子配置。", "PABusinessRuleExportAndImportListPlugin_25", "fi-pa-formplugin", new Object[0]), stepIndex, name, shareFactorNumber));
                }
                setBaseDataId(shareRule,"sharefactor", baseDataItem.numberToIdMap.get(shareFactorNumber));
            }

            //分摊发生额
            if (StringUtils.isNotEmpty(measureNumber)) {
                // The occurrence measure is looked up in the same measureMap as the share
                // measures.
                DynamicObject measureObj = measureMap.get(measureNumber);
                if (measureObj == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的度量，请检查度量配置。", "PABusinessRuleExportAndImportListPlugin_24", "fi-pa-formplugin", new Object[0]), stepIndex, name, measureNumber));
                }
                setBaseDataId(shareRule,"measure", measureObj.getPkValue());
            }

            //根据指标确定总分摊比例
            if (StringUtils.isNotEmpty(fasIndexNumber)) {
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_fasindex");
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(fasIndexNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为“%1$s”的步骤“%2$s”：当前系统中找不到编号为“%3$s”的指标，请检查指标配置。", "PABusinessRuleExportAndImportListPlugin_63", "fi-pa-formplugin", new Object[0]), stepIndex, name, fasIndexNumber));
                }
                setBaseDataId(shareRule, "fasindex", baseDataItem.numberToIdMap.get(fasIndexNumber));
            }

            //科目范围
            if (StringUtils.isNotEmpty(accountFilter)) {
                // The filter text is parsed and the base-data id list of every filter row is
                // emptied before the filter is serialized again. The stored filter therefore keeps
                // its conditions but no ids taken from the imported text.
                FilterCondition filterCondition = SerializationUtils.fromJsonString(accountFilter, FilterCondition.class);
                List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
                for (SimpleFilterRow filterRow : filterRowList) {
                    filterRow.setBaseDataIds(new ArrayList<>(0));
                }
                String filterStr = SerializationUtils.toJsonString(filterCondition);
                shareRule.set("accountfilter_tag", filterStr);
            }

            //接收方按关联维度分组
            if (relationGroupDimNumbers != null) {

                // Each relation group number must resolve in dimensionMap; rows are appended in
                // array order.
                DynamicObjectCollection relatedGroupDimCols = shareRule.getDynamicObjectCollection("relatedgroupdim");
                for (int i = 0; i < relationGroupDimNumbers.length; i++) {
                    DynamicObject dimObj = dimensionMap.get(relationGroupDimNumbers[i]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方找不到编号为%3$s的关联分组维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_35", "fi-pa-formplugin", new Object[0]), stepIndex, name, relationGroupDimNumbers[i]));
                    }

                    DynamicObject rowData = relatedGroupDimCols.addNew();
                    setBaseDataId(rowData, "fbasedataid", dimObj.getPkValue());
                }
                shareRule.set("relatedgroupdim", relatedGroupDimCols);
            }

            //接收方
            DynamicObjectCollection receiveEntryCols = shareRule.getDynamicObjectCollection("receiveentryentity");
            // Receiver rows use the same seven-column layout as sender rows. Here the type check
            // runs after the row's fields are set, with the same rule that an empty column 6 skips
            // it.
            if (receiveEntryEntity != null) {
                for (int i = 0; i < receiveEntryEntity.length; i++) {
                    String[] receiveEntry = receiveEntryEntity[i];
                    DynamicObject dimObj = dimensionMap.get(receiveEntry[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方条件第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_36", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, receiveEntry[0]));
                    }

                    DynamicObject rowData = receiveEntryCols.addNew();
                    setBaseDataId(rowData, "receivedimension", dimObj.getPkValue());
                    rowData.set("comboreceive", receiveEntry[1]);
                    rowData.set("receivedimvalue", receiveEntry[2]);
                    rowData.set("receivedimid", receiveEntry[3]);
                    rowData.set("receivedimensiontext_tag", receiveEntry[4]);
                    rowData.set("receivematename", receiveEntry[5]);
                    DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
                    if (StringUtils.isNotEmpty(receiveEntry[6]) && dimType != DimensionTypeEnum.getEnum(receiveEntry[6])) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方条件第%3$s行编号为%4$s的维度，维度类型不一致，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_43", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, receiveEntry[0]));
                    }
                    rowData.set("receivedimtype", receiveEntry[6]);
                }
                shareRule.set("receiveentryentity", receiveEntryCols);
            }
            //输入占比
            shareRule.set("inputratiobox", inputRatioBox);

            // Subdivision rows are copied without any lookup or validation.
            DynamicObjectCollection saveSubFlexDataCols = shareRule.getDynamicObjectCollection("savesubflexdata");
            if (this.saveSubFlexData != null) {
                for (int i = 0; i < this.saveSubFlexData.length; i++) {
                    String[] row = this.saveSubFlexData[i];
                    DynamicObject saveSubFlexData = saveSubFlexDataCols.addNew();
                    // The short field is capped at ten characters while the tag keeps the full
                    // text. For example, "ABCDEFGHIJKLM" (13 characters) becomes "ABCDEFGHIJ" in
                    // subvalue; a null or empty value is stored unchanged.
                    saveSubFlexData.set("subvalue", StringUtils.isNotEmpty(row[1]) && row[1].length() > 10 ? row[1].substring(0, 10) : row[1]);
                    saveSubFlexData.set("subvalue_tag", row[1]);
                    saveSubFlexData.set("subdataid", row[2]);
                }
                shareRule.set("savesubflexdata", saveSubFlexDataCols);
            }

            //限制分摊
            shareRule.set("limitbox", limitBox);

            //金额类型
            shareRule.set("limittype", limitType);
            DynamicObjectCollection saveSubLimitCols = shareRule.getDynamicObjectCollection("savesublimit");
            if (this.saveSubLimit != null) {
                //row[1] 为 JSON 对象，键以“_序号”结尾，按序号把各值依次拼接为 subdataidlimit
                for (int i = 0; i < this.saveSubLimit.length; i++) {
                    String[] row = this.saveSubLimit[i];
                    DynamicObject saveSubLimit = saveSubLimitCols.addNew();
                    // The ten-character cap works the same way as for subvalue above.
                    saveSubLimit.set("subvaluelimit", StringUtils.isNotEmpty(row[1]) && row[1].length() > 10 ? row[1].substring(0, 10) : row[1]);
                    saveSubLimit.set("subvaluelimit_tag", row[1]);
                    Map<String, Object> idMapType = JSON.parseObject(row[1], new TypeReference<Map<String, Object>>() {}, new Feature[0]);
                    // The array is sized to the key count, and each value is placed at the
                    // position given by its key suffix. The suffixes must therefore be exactly 0
                    // to size minus 1. Example: {"a_1":"B","a_0":"A"} fills ids as ["A","B"].
                    String[] ids = new String[idMapType.size()];
                    for (Map.Entry<String, Object> entry : idMapType.entrySet()) {
                        // The suffix is the text after the last "_". A key without "_" gives
                        // lastIndexOf -1, so the whole key is parsed as the number, and
                        // non-numeric text throws NumberFormatException.
                        int index = Integer.parseInt(entry.getKey().substring(entry.getKey().lastIndexOf("_") + 1));
                        ids[index] = String.valueOf(entry.getValue());
                    }
                    // The ids are joined in position order, so the example above stores "A,B"
                    // whatever the key order in the JSON.
                    String idsStr = String.join(",", ids);
                    saveSubLimit.set("subdataidlimit", idsStr);
                }
                shareRule.set("savesublimit", saveSubLimitCols);
            }

            //分摊标识
            DynamicObjectCollection flagEntryDyCol = shareRule.getDynamicObjectCollection("flagentryentity");
            // Each flag row is checked in a fixed order: the target dimension must be non-empty
            // and known, then the source type must be non-empty, then the checks for that type
            // run. The row is added to the collection before these checks.
            if (flagEntryEntity != null) {
                for (int i = 0; i < flagEntryEntity.length; i++) {
                    DynamicObject rowData = flagEntryDyCol.addNew();
                    String targetDimNumber = flagEntryEntity[i][0];
                    String type = flagEntryEntity[i][1];
                    String valueText = flagEntryEntity[i][2];
                    String value = flagEntryEntity[i][3];
                    String sourceDimNumber = flagEntryEntity[i][4];


                    // An empty target dimension is reported separately from an unknown one, so the
                    // message tells which case applies.
                    if (StringUtils.isEmpty(targetDimNumber)) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行记录分摊标识维度为空。", "PABusinessRuleExportAndImportListPlugin_55", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1));
                    }

                    DynamicObject targetDimDy = dimensionMap.get(targetDimNumber);
                    if (targetDimDy == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行找不到编号为%4$s的维度，请检查记录分摊标识维度。", "PABusinessRuleExportAndImportListPlugin_56", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, targetDimNumber));
                    }
                    setBaseDataId(rowData, "f_targetdim", targetDimDy.getPkValue());

                    if (StringUtils.isEmpty(type)) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行分摊标识值来源为空。", "PABusinessRuleExportAndImportListPlugin_57", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1));
                    }
                    // The type is stored before its own checks run; a later failure still aborts
                    // the whole build.
                    rowData.set("f_flagtype", type);

                    // A constant (VALUE) source needs both the display text and the value. Other
                    // types leave f_valuetext and f_value unset.
                    if (AllocationFlagEnum.VALUE.getCode().equals(type)) {
                        if (StringUtils.isEmpty(valueText) || StringUtils.isEmpty(value)) {
                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行常量为空。", "PABusinessRuleExportAndImportListPlugin_58", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1));
                        } else {
                            rowData.set("f_valuetext", valueText);
                            rowData.set("f_value", value);
                        }
                    }
                    // A SENDER source needs a sender dimension number that resolves in
                    // dimensionMap. The VALUE and SENDER branches are independent, and any other
                    // type code only gets the target dimension and type.
                    if (AllocationFlagEnum.SENDER.getCode().equals(type)) {
                        if (StringUtils.isEmpty(sourceDimNumber)) {
                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行发送方维度为空。", "PABusinessRuleExportAndImportListPlugin_59", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1));
                        }
                        DynamicObject sourceDimDy = dimensionMap.get(sourceDimNumber);
                        if (sourceDimDy == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行找不到编号为%4$s的维度，请检查发送方维度维度。", "PABusinessRuleExportAndImportListPlugin_60", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, sourceDimNumber));
                        }
                        setBaseDataId(rowData, "f_sourcedim", sourceDimDy.getPkValue());
                    }
                }
                shareRule.set("flagentryentity", flagEntryDyCol);
            }

            // Reached only when every check above has passed.
            return shareRule;
        }

    }


}
