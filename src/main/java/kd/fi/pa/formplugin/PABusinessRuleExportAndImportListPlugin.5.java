/*
 * Turns imported business-rule step data, held as strings and string arrays, into new, unsaved
 * pa_derivationrule data objects for a given analysis model and organization.
 * ExtendDerivationRuleDynamicObject first maps the model's dimensions by number. It then creates
 * the rule and sets its id, system, model, organization and control strategy. Last, it copies each
 * group of imported rows into the matching entry collection. Every dimension or
 * mapping-relationship number is checked against the system as it is copied. The first miss or
 * type mismatch throws ValidateException, whose message names the step's execution order, its name
 * and, for rows, the 1-based row number.
 */
package kd.fi.pa.formplugin;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * List plugin that also registers as an upload listener; the shown code holds only the nested
 * types used to rebuild one rule from imported values.
 */
public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

    /**
     * 校验异常
     */
    private static class ValidateException extends KDBizException {

        /**
         * Fixed serial version so serialized instances of this exception stay compatible.
         */
        private static final long serialVersionUID = 6116024770916341768L;

        /**
         * The message is passed as already formatted text; every throw site builds it with
         * String.format from a localized pattern.
         */
        public ValidateException(String message) {
            super(message);
        }
    }

    /**
     * 扩展衍生规则对象
     */
    private static class ExtendDerivationRuleDynamicObject extends ExtendDynamicObject {
        /**
         * Used only inside error messages, to tell the user which step failed; it is not written
         * to the rule.
         */
        private int stepIndex; // 执行顺序
        private String name; // 名称
        /**
         * Each row is read as five columns: 0 is the dimension number, 1 goes to combofield, 2 is
         * the base-data type, 3 is the assistant-data type and 4 is the text tag.
         */
        private String[][] sendEntry; // 发送方分录
        private String derivationMode; // 运行方式
        private String mappingMap; // 接收方添加转换关系
        private String mappingMapType; // 接收方来源基础资料编码
        private String mappingRelationShipNumber; // 映射关系编码
        private String entityConditionTag;// 基础资料选择条件
        private String derivationMulVal; // 衍生多值型维度数据策略
        /**
         * One dimension number per row; each becomes a sourcefield row in source_entryentity.
         */
        private String[] sourceEntryEntity; // 接收方源维度
        /**
         * Each row is read as five columns: 0 is the dimension number, 1 and 2 are the default
         * text values, 3 is the base-data field type and 4 is the assistant-data field type.
         */
        private String[][] targetEntryEntity;// 接收方目标维度
        /**
         * Each row is read as seven columns: 0 is the source dimension number and 1 to 6 are
         * copied as they are into the mt_sourcefield and mt_m_sourcefield columns.
         */
        private String[][] mtSourceEntryEntity; // 接受方关联条件
        /**
         * Each row is read as eleven columns: 7 is the target dimension number, 0 to 6 go to the
         * mt_m_ fields, and 8 to 10 go to the mt_targetfield fields.
         */
        private String[][] mtTargetEntryEntity; // 接收方赋值到目标
        /**
         * Each row is read as twelve columns: 2 is an optional source dimension number and 6 is a
         * required target dimension number; the rest are copied as they are.
         */
        private String[][] customEntryEntity; // 自定义条件

        /**
         * Builds a new rule on analysisModel and the organization loaded from orgId, then fills
         * each entry from the fields above; a null array leaves its entry empty. The object is
         * only returned, never saved by this method, so the caller decides what to persist. Any
         * ValidateException stops the build part-way, and the half-filled object is dropped.
         */
        @Override
        DynamicObject createDynamicObject(Map<String, BaseDataItem> baseDataItemMap, boolean isId, DynamicObject analysisModel, Long orgId) {

            // number换成id
            DynamicObjectCollection dimEntryCols = analysisModel.getDynamicObjectCollection("dimension_entry");
            // Keyed by dimension number so imported numbers can be resolved to dimension objects;
            // Collectors.toMap throws IllegalStateException if the model holds two dimensions with
            // the same number.
            Map<String, DynamicObject> dimensionMap = dimEntryCols.stream().map(rowData -> rowData.getDynamicObject("dimension"))
                    .collect(Collectors.toMap(dimObj -> dimObj.getString("number"), dimObj -> dimObj));
            numberConvertId(baseDataItemMap, dimensionMap);

            // 新建数据包
            DynamicObject derivationRule = BusinessDataServiceHelper.newDynamicObject("pa_derivationrule");
            // A fresh global id is assigned up front, so the rule has its own key even before it
            // is stored.
            derivationRule.set("id", DB.genGlobalLongId());
            derivationRule.set("analysissystem", analysisModel.get("analysis_system"));
            derivationRule.set("analysismodel", analysisModel);

            fillFixFieldValue(derivationRule);

            // The one loaded organization fills all three organization fields: use, create and
            // owning.
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            derivationRule.set("useOrg", orgObj);
            derivationRule.set("createorg", orgObj);
            derivationRule.set("org", orgObj);

            // 基础资料控制策略，组织特殊赋值处理
            String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy("pa_businessrule", String.valueOf(orgId));
            if (StringUtils.isNotEmpty(ctrlStrategy)) {
                // 有一套及以上控制策略
                String[] ctrlStrategyArr = ctrlStrategy.split(",");
                if (ctrlStrategyArr.length > 1) {
                    // 取第一个非空的控制策略
                    for (String ctr : ctrlStrategyArr) {
                        if (StringUtils.isNotEmpty(ctr)) {
                            derivationRule.set("ctrlstrategy", ctr);
                            break;
                        }
                    }
                } else {
                    derivationRule.set("ctrlstrategy", ctrlStrategy);
                }
            }

            derivationRule.set("name", name); // 名称

            // 发送方分录
            DynamicObjectCollection sendEntryCols = derivationRule.getDynamicObjectCollection("sendentryentity");
            if (this.sendEntry != null) {
                // 1-based row counter, kept only so error messages match what the user sees in the
                // import.
                int index = 1;
                for (String[] sendEntry : this.sendEntry) {
                    // Column 0 must name a dimension of this model; otherwise the import stops
                    // with message _30.
                    DynamicObject dimObj = dimensionMap.get(sendEntry[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_30", "fi-pa-formplugin", new Object[0]), stepIndex, name, index, sendEntry[0]));
                    }
                    DynamicObject rowData = sendEntryCols.addNew();
                    setBaseDataId(rowData, "senddimension", dimObj.getPkValue());
                    rowData.set("combofield", sendEntry[1]);

                    // The row is already added to the entry before these type checks, but a failed
                    // check throws, so the partial row never reaches the caller.
                    DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
                    // A base-data type in column 2 is accepted only for DATABASE or PERIOD
                    // dimensions. For example, a filled column 2 on an ASSISTANTDATA dimension
                    // fails with message _41.
                    if (StringUtils.isNotEmpty(sendEntry[2]) && dimType != DimensionTypeEnum.DATABASE && dimType != DimensionTypeEnum.PERIOD) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行编号为%4$s的维度，维度类型不一致，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_41", "fi-pa-formplugin", new Object[0]), stepIndex, name, index, sendEntry[0]));
                    }
                    rowData.set("dimensiontype_basedata", sendEntry[2]);

                    // An assistant-data type in column 3 is accepted only when the dimension is
                    // ASSISTANTDATA.
                    if (StringUtils.isNotEmpty(sendEntry[3]) && dimType != DimensionTypeEnum.ASSISTANTDATA) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行编号为%4$s的维度，维度类型不一致，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_41", "fi-pa-formplugin", new Object[0]), stepIndex, name, index, sendEntry[0]));
                    }
                    rowData.set("dimensiontype_assistant", sendEntry[3]);
                    rowData.set("dimensiontext_tag", sendEntry[4]);
                    index++;
                }
            }

            derivationRule.set("derivationmode", derivationMode); // 运行方式
            derivationRule.set("mappingmap", mappingMap); // 接受方添加转换关系
            derivationRule.set("mappingmaptype", mappingMapType); // 接受方来源基础资料编码
            // The source base-data number is checked by a metadata lookup. Any exception from that
            // lookup becomes a ValidateException that names the number, so the original cause is
            // not passed on.
            if (StringUtils.isNotEmpty(mappingMapType)) {
                try {
                    EntityMetadataCache.getDataEntityType(mappingMapType);
                } catch (Exception e) {
                    throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方找不到编号为%3$s的来源基础资料。",
                            "PABusinessRuleExportAndImportListPlugin_39", "fi-pa-formplugin", new Object[0]), stepIndex, name, mappingMapType));
                }
            }

            // The mapping relationship number is resolved through the pa_mappingrelationship entry
            // of baseDataItemMap. A missing entry or an unknown number both fail with message _16.
            if (StringUtils.isNotEmpty(mappingRelationShipNumber)) {
                // 映射关系编码
                BaseDataItem baseDataItem = baseDataItemMap.get("pa_mappingrelationship");
                if (baseDataItem == null || baseDataItem.numberToIdMap.get(mappingRelationShipNumber) == null) {
                    throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：当前系统中找不到编号为%3$s的映射关系，请检查映射关系配置。",
                            "PABusinessRuleExportAndImportListPlugin_16", "fi-pa-formplugin", new Object[0]), stepIndex, name, mappingRelationShipNumber));
                }
                setBaseDataId(derivationRule, "mappingrelationship", baseDataItem.numberToIdMap.get(mappingRelationShipNumber));
            }

            derivationRule.set("entitycondtionjson_tag", entityConditionTag);

            // An empty or null strategy defaults to "A". The field itself is overwritten, so a
            // second call on the same object also sees "A".
            derivationMulVal = StringUtils.isEmpty(derivationMulVal)? "A":derivationMulVal;
            derivationRule.set("derivationmulval", derivationMulVal);
            // 接收方源维度
            DynamicObjectCollection sourceEntryCols = derivationRule.getDynamicObjectCollection("source_entryentity");
            if (sourceEntryEntity != null) {
                for (int i = 0; i < sourceEntryEntity.length; i++) {
                    // Row numbers in messages are i + 1, so the first array element is reported as
                    // row 1.
                    DynamicObject dimObj = dimensionMap.get(sourceEntryEntity[i]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方源维度第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_33", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, sourceEntryEntity[i]));
                    }
                    DynamicObject rowData = sourceEntryCols.addNew();
                    setBaseDataId(rowData, "sourcefield", dimObj.getPkValue());
                }
                // The filled collection is set back on the rule; the same is done after each entry
                // below.
                derivationRule.set("source_entryentity", sourceEntryCols);
            }

            // 接收方目标维度
            DynamicObjectCollection targetEntryCols = derivationRule.getDynamicObjectCollection("target_entryentity");
            if (targetEntryEntity != null) {
                for (int i = 0; i < targetEntryEntity.length; i++) {
                    String[] targetRow = targetEntryEntity[i];
                    // Column 0 must resolve to a model dimension before any row is added;
                    // otherwise message _31 is thrown.
                    DynamicObject dimObj = dimensionMap.get(targetRow[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方目标维度第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_31", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, targetRow[0]));
                    }
                    DynamicObject rowData = targetEntryCols.addNew();
                    setBaseDataId(rowData, "targetfield", dimObj.getPkValue());
                    rowData.set("default_text_e", targetRow[1]);
                    rowData.set("default_text", targetRow[2]);

                    DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
                    // Same type rules as the sender entry: column 3 needs a DATABASE or PERIOD
                    // dimension and column 4 needs an ASSISTANTDATA dimension, otherwise message
                    // _42 is thrown.
                    if (StringUtils.isNotEmpty(targetRow[3]) && dimType != DimensionTypeEnum.DATABASE && dimType != DimensionTypeEnum.PERIOD) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方目标维度第%3$s行编号为%4$s的维度，维度类型不一致，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_42", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, targetRow[0]));
                    }
                    rowData.set("fieldtype_basedata", targetRow[3]);

                    if (StringUtils.isNotEmpty(targetRow[4]) && dimType != DimensionTypeEnum.ASSISTANTDATA) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方目标维度第%3$s行编号为%4$s的维度，维度类型不一致，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_42", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, targetRow[0]));
                    }
                    rowData.set("fieldtype_assistant", targetRow[4]);
                }
                derivationRule.set("target_entryentity", targetEntryCols);
            }

            // 接受方关联条件
            DynamicObjectCollection mtSourceEntryCols = derivationRule.getDynamicObjectCollection("mt_source_entryentity");
            if (mtSourceEntryEntity != null) {
                for (int i = 0; i < mtSourceEntryEntity.length; i++) {
                    String[] mtSourceRow = mtSourceEntryEntity[i];
                    // Only column 0 is resolved to a dimension; columns 1 to 6 are stored as plain
                    // text without any check.
                    DynamicObject dimObj = dimensionMap.get(mtSourceRow[0]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方关联条件第%3$s行找不到编号为%4$s的源维度，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_34", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, mtSourceRow[0]));
                    }
                    DynamicObject rowData = mtSourceEntryCols.addNew();
                    setBaseDataId(rowData, "mt_source", dimObj.getPkValue());
                    rowData.set("mt_sourcefield", mtSourceRow[1]);
                    rowData.set("mt_sourcefield_number", mtSourceRow[2]);
                    rowData.set("mt_sourcefield_type", mtSourceRow[3]);
                    rowData.set("mt_m_sourcefield", mtSourceRow[4]);
                    rowData.set("mt_m_sourcefield_number", mtSourceRow[5]);
                    rowData.set("mt_m_sourcefield_type", mtSourceRow[6]);
                }
                derivationRule.set("mt_source_entryentity", mtSourceEntryCols);
            }

            // 接收方赋值到目标
            DynamicObjectCollection mtTargetEntryCols = derivationRule.getDynamicObjectCollection("mt_target_entryentity");
            if (mtTargetEntryEntity != null) {
                for (int i = 0; i < mtTargetEntryEntity.length; i++) {
                    String[] mtTargetRow = mtTargetEntryEntity[i];
                    // The target dimension number sits in column 7, not column 0. The columns on
                    // either side of it are copied as they are, with no type check against the
                    // dimension.
                    DynamicObject dimObj = dimensionMap.get(mtTargetRow[7]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方赋值到目标维度第%3$s行找不到编号为%4$s的目标维度，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_32", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, mtTargetRow[7]));
                    }

                    DynamicObject rowData = mtTargetEntryCols.addNew();

                    rowData.set("mt_m_targetfield", mtTargetRow[0]);
                    rowData.set("mt_m_targetfield_number", mtTargetRow[1]);
                    rowData.set("mt_m_targetfield_type", mtTargetRow[2]);

                    rowData.set("mt_m_default_text_e", mtTargetRow[3]);
                    rowData.set("mt_m_default_text", mtTargetRow[4]);
                    rowData.set("mt_m_fieldtype_basedata", mtTargetRow[5]);
                    rowData.set("mt_m_fieldtype_assistant", mtTargetRow[6]);

                    // The dimension reference is set after the mt_m_ fields, but the lookup above
                    // has already succeeded, so this cannot fail for a missing dimension.
                    setBaseDataId(rowData, "mt_target", dimObj.getPkValue());

                    rowData.set("mt_targetfield", mtTargetRow[8]);
                    rowData.set("mt_targetfield_number", mtTargetRow[9]);
                    rowData.set("mt_targetfield_type", mtTargetRow[10]);
                }
                derivationRule.set("mt_target_entryentity", mtTargetEntryCols);
            }

            // 自定义条件
            DynamicObjectCollection customEntryEntityCols = derivationRule.getDynamicObjectCollection("custom_entryentity");
            if (customEntryEntity != null) {
                for (int i = 0; i < customEntryEntity.length; i++) {
                    DynamicObject rowData = customEntryEntityCols.addNew();
                    rowData.set("filtercondition", customEntryEntity[i][0]);
                    rowData.set("filterconditionjson_tag", customEntryEntity[i][1]);
                    // The source dimension is optional. An empty column 2 leaves sourcedim unset,
                    // while a number that is given but unknown fails with message _46.
                    if (StringUtils.isNotEmpty(customEntryEntity[i][2])) {
                        DynamicObject dimObj = dimensionMap.get(customEntryEntity[i][2]);
                        if (dimObj == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的源维度，请检查维度配置。",
                                    "PABusinessRuleExportAndImportListPlugin_46", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, customEntryEntity[i][2]));
                        }
                        // Stores the primary key value directly rather than through setBaseDataId,
                        // unlike the other entries.
                        rowData.set("sourcedim", dimObj.getPkValue());
                    }

                    rowData.set("sourcedimfield", customEntryEntity[i][3]);
                    rowData.set("sourcedimfieldnum", customEntryEntity[i][4]);
                    rowData.set("sourcedimfieldtype", customEntryEntity[i][5]);

                    // The target dimension in column 6 is required. Empty or unknown values both
                    // miss the map and fail with message _47.
                    DynamicObject dimObj = dimensionMap.get(customEntryEntity[i][6]);
                    if (dimObj == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的目标维度，请检查维度配置。",
                                "PABusinessRuleExportAndImportListPlugin_47", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, customEntryEntity[i][6]));
                    }
                    rowData.set("targetdim", dimObj.getPkValue());

                    rowData.set("targetdimfield", customEntryEntity[i][7]);
                    rowData.set("targetdimfieldnum", customEntryEntity[i][8]);
                    rowData.set("targetdimfieldtype", customEntryEntity[i][9]);
                    rowData.set("defaulttext", customEntryEntity[i][10]);
                    rowData.set("defaulttextvalue", customEntryEntity[i][11]);
                }
                derivationRule.set("custom_entryentity", customEntryEntityCols);
            }
            // The returned rule carries the generated id, and each entry holds only the rows whose
            // arrays were non-null.
            return derivationRule;
        }
    }

}
