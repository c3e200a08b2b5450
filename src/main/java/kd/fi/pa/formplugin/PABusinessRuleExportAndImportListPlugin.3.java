/*
 * Snapshots pa business rules and derivation rules into plain strings and string arrays.
 * Referenced base data is replaced by what achieveNumber returns, so the snapshot holds no ids. On
 * import, achieveBaseData lists the numbers that must be resolved for each base data entity, in
 * BaseDataItem maps whose id slots start as null. createDynamicObject then builds a new
 * pa_businessrule from those maps. The slots must be filled between the two calls:
 * createDynamicObject reads them and throws ValidateException for any number still mapped to null.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.formplugin.util.FormPluginUtil;

/**
 *
 * 导出：业务实体中的 id ==》编号
 * 导入：编号==》业务实体中的 id
 *
 */
public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

	/**
	 * Thrown by createDynamicObject when an exported number has no matching id. Its message is a
	 * localized text formatted with the missing number.
	 */
	private static class ValidateException extends KDBizException {

		private static final long serialVersionUID = 6116024770916341768L;

		public ValidateException(String message) {
			super(message);
		}
	}

	/**
	 * 业务规则
	 *
	 */
	private static class ExtendBizRuleDynamicObject extends ExtendDynamicObject {

		private static final long serialVersionUID = 5520497642644106070L;
		/**
		 * Each *Number field holds achieveNumber's result for the reference field of the same
		 * name, so the snapshot can move to an environment where the ids differ.
		 */
		private String analysisSystemNumber;
		private String analysisModelNumber;
		private String name;
		private String number;
		private String periodTypeNumber;
		private String startPeriodNumber;
		private String endPeriodNumber;
		private String accountTypeNumber;
		/**
		 * Raw serialized filter from accountfilter_tag. It can still carry base data ids until
		 * createDynamicObject clears them on import.
		 */
		private String accountFilter;
		private String desc;
		// 每行：序号、处理类型、步骤名称
		private String[][] stepMessage;

		/**
		 * Reads every value eagerly from the given rule, so later changes to that DynamicObject do
		 * not reach the snapshot.
		 */
		public ExtendBizRuleDynamicObject(DynamicObject bizRule) {
			analysisSystemNumber = achieveNumber(bizRule, "analysissystem");
			analysisModelNumber = achieveNumber(bizRule, "analysismodel");
			name = bizRule.getString("name");
			number = bizRule.getString("number");
			periodTypeNumber = achieveNumber(bizRule, "periodtype");
			startPeriodNumber = achieveNumber(bizRule, "startperiod");
			endPeriodNumber = achieveNumber(bizRule, "endperiod");
			accountTypeNumber = achieveNumber(bizRule, "accounttype");
			accountFilter = bizRule.getString("accountfilter_tag");
			desc = bizRule.getString("desc");
			DynamicObjectCollection stepEntry = bizRule.getDynamicObjectCollection("stepentry");
			if (stepEntry != null) {
				// A null step collection leaves stepMessage null and an empty one gives a
				// zero-length array. Either way, no step rows are written on import.
				stepMessage = new String[stepEntry.size()][3];
				int index = 0;
				for (DynamicObject stepRow : stepEntry) {
					String[] stepValues = new String[3];
					// Column 0 is the row position as text; for example, three steps give "0", "1"
					// and "2". Import reads only columns 1 and 2, so step order comes from array
					// order alone.
					stepValues[0] = String.valueOf(index);
					stepValues[1] = stepRow.getString("cardhandletype");
					stepValues[2] = stepRow.getString("cardstepname");
					stepMessage[index++] = stepValues;
				}
			}
		}

		@Override
		String serializeKey() {
			return "bizrule:";
		}

		@Override
		Map<String, BaseDataItem> achieveBaseData(DynamicObject analysisModel, boolean isId) {
			// In id mode nothing needs resolving, so an empty map comes back. createDynamicObject
			// will then throw for any period type, period or account type number that is set.
			if (isId) {
				return new HashMap<>(1);
			}
			Map<String, BaseDataItem> baseDataItemMap = new HashMap<>();
			if (StringUtils.isNotEmpty(accountTypeNumber)) {
				BaseDataItem accountTypeItem = new BaseDataItem(new HashMap<>(2), null);
				accountTypeItem.numberToIdMap.put(accountTypeNumber, null);
				baseDataItemMap.put("pa_accounttype", accountTypeItem);
			}
			if (StringUtils.isNotEmpty(periodTypeNumber)) {
				BaseDataItem periodTypeItem = new BaseDataItem(new HashMap<>(2), null);
				periodTypeItem.numberToIdMap.put(periodTypeNumber, null);
				baseDataItemMap.put("bd_period_type", periodTypeItem);
			}
			// Start and end periods share one bd_period item. If both numbers are equal, the map
			// holds a single key and both lookups later return the same id.
			if (StringUtils.isNotEmpty(startPeriodNumber) || StringUtils.isNotEmpty(endPeriodNumber)) {
				DynamicObject dimension = FormPluginUtil.getDimension(analysisModel, "1");
				// The period lookup carries a filter derived from the target analysis model's
				// dimension, so which periods match depends on the model the rule is imported
				// into.
				QFilter qFilter = achieveDimensionTypeFilter(dimension);
				BaseDataItem periodItem = new BaseDataItem(new HashMap<>(2), qFilter);
				if (StringUtils.isNotEmpty(startPeriodNumber)) {
					periodItem.numberToIdMap.put(startPeriodNumber, null);
				}
				if (StringUtils.isNotEmpty(endPeriodNumber)) {
					periodItem.numberToIdMap.put(endPeriodNumber, null);
				}
				baseDataItemMap.put("bd_period", periodItem);
			}
			return baseDataItemMap;
		}

		@Override
		void idConvertNumber(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
		}

		@Override
		DynamicObject createDynamicObject(Map<String, BaseDataItem> baseDataItemMap, boolean isId,
				DynamicObject analysisModel, Long orgId) {
			numberConvertId(null, null);
			DynamicObject bizRuleObject = BusinessDataServiceHelper.newDynamicObject("pa_businessrule");
			// A fresh global id is generated, so the exported rule's id is never reused.
			bizRuleObject.set("id", Long.valueOf(DB.genGlobalLongId()));
			// The analysis system comes from the target model, not from analysisSystemNumber.
			bizRuleObject.set("analysissystem", analysisModel.get("analysis_system"));
			bizRuleObject.set("analysismodel", analysisModel);
			DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
			bizRuleObject.set("useOrg", orgObj);
			bizRuleObject.set("createorg", orgObj);
			bizRuleObject.set("org", orgObj);
			// The control strategy for the target org can be a comma-separated list.
			String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy("pa_businessrule", String.valueOf(orgId));
			if (StringUtils.isNotEmpty(ctrlStrategy)) {
				String[] ctrlStrategyArr = ctrlStrategy.split(",");
				// For example, ",5" splits into "" and "5", so "5" is stored. "5," splits into one
				// element because trailing empties are dropped, so the else branch stores "5,"
				// unchanged.
				if (ctrlStrategyArr.length > 1) {
					// 多个管控策略时取第一个非空值
					for (String strategy : ctrlStrategyArr) {
						if (StringUtils.isNotEmpty(strategy)) {
							bizRuleObject.set("ctrlstrategy", strategy);
							break;
						}
					}
				} else {
					bizRuleObject.set("ctrlstrategy", ctrlStrategy);
				}
			}
			fillFixFieldValue(bizRuleObject);
			bizRuleObject.set("name", name);
			// The number is prefixed so the new rule is marked as imported; "R01" becomes
			// "IMPORT_R01", and a null number becomes "IMPORT_null" through string concatenation.
			bizRuleObject.set("number", "IMPORT_" + number);
			bizRuleObject.set("periodbasetype", "bd_period");
			if (StringUtils.isNotEmpty(periodTypeNumber)) {
				BaseDataItem periodTypeItem = baseDataItemMap.get("bd_period_type");
				// Only the existence of an id for the period type is checked here.
				if (periodTypeItem == null || periodTypeItem.numberToIdMap.get(periodTypeNumber) == null) {
					throw new ValidateException(String.format(ResManager.loadKDString("\u4e1a\u52a1\u89c4\u5219\uff1a%s\u5bf9\u5e94\u7684\u671f\u95f4\u7c7b\u578b\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u671f\u95f4\u7c7b\u578b\u914d\u7f6e\u3002",
							"PABusinessRuleExportAndImportListPlugin_12", "fi-pa-formplugin", new Object[0]),
							periodTypeNumber));
				}
			}
			if (StringUtils.isNotEmpty(startPeriodNumber) || StringUtils.isNotEmpty(endPeriodNumber)) {
				BaseDataItem periodItem = baseDataItemMap.get("bd_period");
				// periodItem is missing when achieveBaseData ran in id mode or the map lost the
				// bd_period key.
				if (periodItem == null) {
					throw new ValidateException(ResManager.loadKDString("\u4e1a\u52a1\u89c4\u5219\uff1a\u671f\u95f4\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u671f\u95f4\u914d\u7f6e\u3002",
							"PABusinessRuleExportAndImportListPlugin_13", "fi-pa-formplugin", new Object[0]));
				}
				if (StringUtils.isNotEmpty(startPeriodNumber)) {
					Object startPeriodId = periodItem.numberToIdMap.get(startPeriodNumber);
					if (startPeriodId == null) {
						throw new ValidateException(String.format(ResManager.loadKDString("\u5f53\u524d\u7cfb\u7edf\u4e2d\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%s\u7684\u8d77\u59cb\u671f\u95f4\uff0c\u8bf7\u68c0\u67e5\u671f\u95f4\u914d\u7f6e\u3002",
								"PABusinessRuleExportAndImportListPlugin_14", "fi-pa-formplugin", new Object[0]),
								startPeriodNumber));
					}
					setBaseDataId(bizRuleObject, "startperiod", startPeriodId);
				}
				if (StringUtils.isNotEmpty(endPeriodNumber)) {
					Object endPeriodId = periodItem.numberToIdMap.get(endPeriodNumber);
					if (endPeriodId == null) {
						throw new ValidateException(String.format(ResManager.loadKDString("\u5f53\u524d\u7cfb\u7edf\u4e2d\u627e\u4e0d\u5230\u7f16\u53f7\u4e3a%s\u7684\u7ed3\u675f\u671f\u95f4\uff0c\u8bf7\u68c0\u67e5\u671f\u95f4\u914d\u7f6e\u3002",
								"PABusinessRuleExportAndImportListPlugin_28", "fi-pa-formplugin", new Object[0]),
								endPeriodNumber));
					}
					setBaseDataId(bizRuleObject, "endperiod", endPeriodId);
				}
			}
			if (StringUtils.isNotEmpty(accountTypeNumber)) {
				BaseDataItem accountTypeItem = baseDataItemMap.get("pa_accounttype");
				if (accountTypeItem == null || accountTypeItem.numberToIdMap.get(accountTypeNumber) == null) {
					throw new ValidateException(String.format(ResManager.loadKDString("\u4e1a\u52a1\u89c4\u5219\uff1a%s\u5bf9\u5e94\u7684\u79d1\u76ee\u8868\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u79d1\u76ee\u8868\u914d\u7f6e\u3002",
							"PABusinessRuleExportAndImportListPlugin_15", "fi-pa-formplugin", new Object[0]),
							accountTypeNumber));
				}
				// The same lookup that passed the check supplies the id, so a non-null id is
				// guaranteed at this point.
				setBaseDataId(bizRuleObject, "accounttype", accountTypeItem.numberToIdMap.get(accountTypeNumber));
			}
			if (StringUtils.isNotEmpty(accountFilter)) {
				FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(accountFilter,
						FilterCondition.class);
				// Only the base data ids are reset. Every other part of each row stays as
				// serialized, and the filter is written back as JSON.
				List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
				// 清空过滤行中的基础数据 id，目标环境的 id 不同
				for (SimpleFilterRow filterRow : filterRows) {
					filterRow.setBaseDataIds(new ArrayList<>(0));
				}
				bizRuleObject.set("accountfilter_tag", SerializationUtils.toJsonString(filterCondition));
			}
			bizRuleObject.set("desc", desc);
			// New rows are appended through addNew in stepMessage order. Both null and zero-length
			// arrays skip this block.
			if (stepMessage != null && stepMessage.length > 0) {
				DynamicObjectCollection stepEntry = bizRuleObject.getDynamicObjectCollection("stepentry");
				for (int i = 0; i < stepMessage.length; i++) {
					String[] stepRow = stepMessage[i];
					DynamicObject rowObj = stepEntry.addNew();
					rowObj.set("cardhandletype", stepRow[1]);
					rowObj.set("cardstepname", stepRow[2]);
				}
				bizRuleObject.set("stepentry", stepEntry);
			}
			bizRuleObject.set("stepname", "xxx");
			bizRuleObject.set("handletype", "xxx");
			return bizRuleObject;
		}

		@Override
		void numberConvertId(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
		}

		public String getNumber() {
			return number;
		}

		public void setNumber(String number) {
			this.number = number;
		}

		public String getAnalysisSystemNumber() {
			return analysisSystemNumber;
		}

		public void setAnalysisSystemNumber(String analysisSystemNumber) {
			this.analysisSystemNumber = analysisSystemNumber;
		}

		public String getAnalysisModelNumber() {
			return analysisModelNumber;
		}

		public void setAnalysisModelNumber(String analysisModelNumber) {
			this.analysisModelNumber = analysisModelNumber;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPeriodTypeNumber() {
			return periodTypeNumber;
		}

		public void setPeriodTypeNumber(String periodTypeNumber) {
			this.periodTypeNumber = periodTypeNumber;
		}

		public String getStartPeriodNumber() {
			return startPeriodNumber;
		}

		public void setStartPeriodNumber(String startPeriodNumber) {
			this.startPeriodNumber = startPeriodNumber;
		}

		public String getEndPeriodNumber() {
			return endPeriodNumber;
		}

		public void setEndPeriodNumber(String endPeriodNumber) {
			this.endPeriodNumber = endPeriodNumber;
		}

		public String getAccountTypeNumber() {
			return accountTypeNumber;
		}

		public void setAccountTypeNumber(String accountTypeNumber) {
			this.accountTypeNumber = accountTypeNumber;
		}

		public String getAccountFilter() {
			return accountFilter;
		}

		public void setAccountFilter(String accountFilter) {
			this.accountFilter = accountFilter;
		}

		/**
		 * Returns the array itself, so a caller that changes it changes the snapshot.
		 */
		public String[][] getStepMessage() {
			return stepMessage;
		}

		public void setStepMessage(String[][] stepMessage) {
			this.stepMessage = stepMessage;
		}
	}

	/**
	 * 派生规则
	 *
	 */
	private static class ExtendDerivationRuleDynamicObject extends ExtendDynamicObject {

		private static final long serialVersionUID = -5260449199283975531L;
		private int stepIndex;
		private String name;
		/**
		 * Each row has 5 columns. Column 0 is the number of senddimension, and columns 1 to 4 are
		 * the combo field, the two dimension type strings and the dimension text tag.
		 */
		private String[][] sendEntry;
		private String derivationMode;
		private String mappingMap;
		private String mappingMapType;
		private String mappingRelationShipNumber;
		private String entityConditionTag;
		private String derivationMulVal;
		private String[] sourceEntryEntity;
		private String[][] targetEntryEntity;
		private String[][] mtSourceEntryEntity;
		private String[][] mtTargetEntryEntity;
		private String[][] customEntryEntity;

		/**
		 * Flattens the derivation rule's header fields and its entries into fixed-width string
		 * arrays. Array positions follow the collections' iteration order.
		 */
		public ExtendDerivationRuleDynamicObject(DynamicObject derivationRule) {
			name = derivationRule.getString("name");
			DynamicObjectCollection sendEntryRows = derivationRule.getDynamicObjectCollection("sendentryentity");
			if (sendEntryRows != null) {
				// A null sendentryentity leaves sendEntry null, while an empty one gives a
				// zero-length array.
				sendEntry = new String[sendEntryRows.size()][5];
				int index = 0;
				for (DynamicObject sendRow : sendEntryRows) {
					String[] sendValues = new String[5];
					sendValues[0] = achieveNumber(sendRow, "senddimension");
					sendValues[1] = sendRow.getString("combofield");
					sendValues[2] = sendRow.getString("dimensiontype_basedata");
					sendValues[3] = sendRow.getString("dimensiontype_assistant");
					sendValues[4] = sendRow.getString("dimensiontext_tag");
					sendEntry[index++] = sendValues;
				}
			}
			derivationMode = derivationRule.getString("derivationmode");
			mappingMap = derivationRule.getString("mappingmap");
			mappingMapType = derivationRule.getString("mappingmaptype");
			mappingRelationShipNumber = achieveNumber(derivationRule, "mappingrelationship");
			entityConditionTag = derivationRule.getString("entitycondtionjson_tag");
			derivationMulVal = derivationRule.getString("derivationmulval");
			DynamicObjectCollection sourceRows = derivationRule.getDynamicObjectCollection("source_entryentity");
			if (sourceRows != null) {
				// Source rows hold one value each, the number of sourcefield, so this array is
				// one-dimensional.
				sourceEntryEntity = new String[sourceRows.size()];
				int index = 0;
				for (DynamicObject sourceRow : sourceRows) {
					sourceEntryEntity[index++] = achieveNumber(sourceRow, "sourcefield");
				}
			}
			DynamicObjectCollection targetRows = derivationRule.getDynamicObjectCollection("target_entryentity");
			if (targetRows != null) {
				// Column 0 is the target field's number. Columns 1 to 4 keep the default texts and
				// field type strings as stored.
				targetEntryEntity = new String[targetRows.size()][5];
				int index = 0;
				for (DynamicObject targetRow : targetRows) {
					String[] targetValues = new String[5];
					targetValues[0] = achieveNumber(targetRow, "targetfield");
					targetValues[1] = targetRow.getString("default_text_e");
					targetValues[2] = targetRow.getString("default_text");
					targetValues[3] = targetRow.getString("fieldtype_basedata");
					targetValues[4] = targetRow.getString("fieldtype_assistant");
					targetEntryEntity[index++] = targetValues;
				}
			}
			DynamicObjectCollection mtSourceRows = derivationRule.getDynamicObjectCollection("mt_source_entryentity");
			if (mtSourceRows != null) {
				// Only column 0 goes through achieveNumber. Columns 1 to 6 are copied as strings,
				// including the stored field numbers.
				mtSourceEntryEntity = new String[mtSourceRows.size()][7];
				int index = 0;
				for (DynamicObject mtSourceRow : mtSourceRows) {
					String[] mtSourceValues = new String[7];
					mtSourceValues[0] = achieveNumber(mtSourceRow, "mt_source");
					mtSourceValues[1] = mtSourceRow.getString("mt_sourcefield");
					mtSourceValues[2] = mtSourceRow.getString("mt_sourcefield_number");
					mtSourceValues[3] = mtSourceRow.getString("mt_sourcefield_type");
					mtSourceValues[4] = mtSourceRow.getString("mt_m_sourcefield");
					mtSourceValues[5] = mtSourceRow.getString("mt_m_sourcefield_number");
					mtSourceValues[6] = mtSourceRow.getString("mt_m_sourcefield_type");
					mtSourceEntryEntity[index++] = mtSourceValues;
				}
			}
			DynamicObjectCollection mtTargetRows = derivationRule.getDynamicObjectCollection("mt_target_entryentity");
			if (mtTargetRows != null) {
				// Columns 0 to 6 describe the m-side target and columns 7 to 10 the mt_target
				// side. Only column 7 goes through achieveNumber.
				mtTargetEntryEntity = new String[mtTargetRows.size()][11];
				int index = 0;
				for (DynamicObject mtTargetRow : mtTargetRows) {
					String[] mtTargetValues = new String[11];
					mtTargetValues[0] = mtTargetRow.getString("mt_m_targetfield");
					mtTargetValues[1] = mtTargetRow.getString("mt_m_targetfield_number");
					mtTargetValues[2] = mtTargetRow.getString("mt_m_targetfield_type");
					mtTargetValues[3] = mtTargetRow.getString("mt_m_default_text_e");
					mtTargetValues[4] = mtTargetRow.getString("mt_m_default_text");
					mtTargetValues[5] = mtTargetRow.getString("mt_m_fieldtype_basedata");
					mtTargetValues[6] = mtTargetRow.getString("mt_m_fieldtype_assistant");
					mtTargetValues[7] = achieveNumber(mtTargetRow, "mt_target");
					mtTargetValues[8] = mtTargetRow.getString("mt_targetfield");
					mtTargetValues[9] = mtTargetRow.getString("mt_targetfield_number");
					mtTargetValues[10] = mtTargetRow.getString("mt_targetfield_type");
					mtTargetEntryEntity[index++] = mtTargetValues;
				}
			}
			DynamicObjectCollection customRows = derivationRule.getDynamicObjectCollection("custom_entryentity");
			// Unlike the other entries, an empty custom collection is treated like null, so
			// customEntryEntity stays null instead of becoming a zero-length array.
			if (CollectionUtils.isNotEmpty(customRows)) {
				// Each row has 12 columns. Columns 2 and 6 are the source and target dimension
				// numbers, and the rest, including the filter condition JSON, are copied as
				// strings.
				customEntryEntity = new String[customRows.size()][12];
				int index = 0;
				for (DynamicObject customRow : customRows) {
					String[] customValues = new String[12];
					customValues[0] = customRow.getString("filtercondition");
					customValues[1] = customRow.getString("filterconditionjson_tag");
					customValues[2] = achieveNumber(customRow, "sourcedim");
					customValues[3] = customRow.getString("sourcedimfield");
					customValues[4] = customRow.getString("sourcedimfieldnum");
					customValues[5] = customRow.getString("sourcedimfieldtype");
					customValues[6] = achieveNumber(customRow, "targetdim");
					customValues[7] = customRow.getString("targetdimfield");
					customValues[8] = customRow.getString("targetdimfieldnum");
					customValues[9] = customRow.getString("targetdimfieldtype");
					customValues[10] = customRow.getString("defaulttext");
					customValues[11] = customRow.getString("defaulttextvalue");
					customEntryEntity[index++] = customValues;
				}
			}
		}

		@Override
		String serializeKey() {
			return "derivationrule:";
		}
	}

}
