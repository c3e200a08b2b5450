/*
 * Exports a business rule and its ordered step rules as text, one line per object, each line being
 * the object's serialize key followed by its Base64 serialized form and a CRLF. Export loads the
 * analysis model, collects the base data referenced by the rule and by every step rule into one
 * map keyed by base entity number, looks up the numbers for all collected ids in one query per
 * entity, then has each step object replace its ids with numbers before it is serialized.
 * BaseDataItem holds one lookup direction for one entity: ids to numbers on export, or numbers to
 * ids on import. ExtendDynamicObject is the contract each rule wrapper fills: report its base
 * data, swap ids and numbers, and rebuild a DynamicObject on import.
 */
package kd.fi.pa.formplugin;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 业务规则导入、导出插件
 *
 */
public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

	/**
	 * 业务规则导入导出数据的处理
	 */
	private static class BizRuleDataExportAndImportHandler {

		/**
		 * 导出业务规则
		 */
		String export(DynamicObject bizRuleObj) {

			// Collects the output text: the step lines come first, in step entry order, and the
			// rule's own line is always last.
			StringBuilder sb = new StringBuilder();
			ExtendBizRuleDynamicObject bizRuleExtend = new ExtendBizRuleDynamicObject(bizRuleObj);

			// The model is loaded by primary key. Its dimension entries later supply the
			// number-to-dimension map used during conversion.
			Object modelId = bizRuleObj.getDynamicObject("analysismodel").getPkValue();
			DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");

			// With isId true, the returned items are keyed by base entity number and hold ids
			// whose numbers still have to be looked up. This map also collects the base data of
			// every step rule.
			Map<String, BaseDataItem> baseDataItemMap = bizRuleExtend.achieveBaseData(modelObj, true);

			DynamicObjectCollection stepEntry = bizRuleObj.getDynamicObjectCollection("stepentry");
			// When there is no step entry collection, only the rule's own line is written.
			if (stepEntry != null) {

				// index grows only for entries of type A to D, so it gives each recognised step
				// its position in the output. For example, entries A(11), C(30), A(12) give
				// stepIndexMap {11:0, 30:1, 12:2}, derivationIdList [11, 12] and
				// generateRuleIdList [30].
				int index = 0;
				Map<Long, Integer> stepIndexMap = new HashMap<>(stepEntry.size());
				List<Long> derivationIdList = new ArrayList<>(stepEntry.size());
				List<Long> shareRuleIdList = new ArrayList<>(stepEntry.size());
				List<Long> generateRuleIdList = new ArrayList<>(stepEntry.size());
				List<Long> computeRuleIdList = new ArrayList<>(stepEntry.size());

				ExtendDynamicObject[] stepDynamicObjects = new ExtendDynamicObject[stepEntry.size()];
				for (DynamicObject entryDynamicObject : stepEntry) {
					// cardhandletype A：推演规则 B：分摊规则 C：生成规则 D：计算规则
					String handType = entryDynamicObject.getString("cardhandletype");
					switch (handType) {
						case "A": {
							DynamicObject derivationObj = entryDynamicObject.getDynamicObject("cardderivationmodel");
							Long derivationId = derivationObj.getLong("id");
							derivationIdList.add(derivationId);
							stepIndexMap.put(derivationId, index++);
							break;
						}
						case "B": {
							DynamicObject shareRuleObj = entryDynamicObject.getDynamicObject("cardsharemodel");
							Long shareId = shareRuleObj.getLong("id");
							shareRuleIdList.add(shareId);
							stepIndexMap.put(shareId, index++);
							break;
						}
						case "C": {
							DynamicObject generateObj = entryDynamicObject.getDynamicObject("cardgeneratemodel");
							Long generateId = generateObj.getLong("id");
							generateRuleIdList.add(generateId);
							stepIndexMap.put(generateId, index++);
							break;
						}
						case "D": {
							DynamicObject computeObj = entryDynamicObject.getDynamicObject("cardcomputemodel");
							Long computeId = computeObj.getLong("id");
							computeRuleIdList.add(computeId);
							stepIndexMap.put(computeId, index++);
							break;
						}
					}
				}

				// Each rule type is loaded in one batch. The returned map's order does not follow
				// the step order, so every record is placed by looking up its id in stepIndexMap.
				if (!derivationIdList.isEmpty()) {
					Map<Object, DynamicObject> derivationMap = BusinessDataServiceHelper
							.loadFromCache("pa_derivationrule", new QFilter[]{
									new QFilter("id", "in", derivationIdList)
							});
					for (DynamicObject valueObj : derivationMap.values()) {
						Long id = valueObj.getLong("id");
						// 按步骤分录中的顺序放置记录
						int seq = stepIndexMap.get(id);
						stepDynamicObjects[seq] = new ExtendDerivationRuleDynamicObject(valueObj);
						// The step's base data is merged into the shared map, so each base entity
						// is queried only once, whichever steps reference it.
						mergeBaseDataItem(baseDataItemMap
								, stepDynamicObjects[seq].achieveBaseData(modelObj, true));
					}
				}

				if (!shareRuleIdList.isEmpty()) {
					Map<Object, DynamicObject> allocationMap = BusinessDataServiceHelper.loadFromCache(
							"pa_sharerulenew"
							, new QFilter[]{
									new QFilter("id", "in", shareRuleIdList)
							}
					);
					for (DynamicObject valueObj : allocationMap.values()) {
						Long id = valueObj.getLong("id");
						// 按步骤分录中的顺序放置记录
						int seq = stepIndexMap.get(id);
						stepDynamicObjects[seq] = new ExtendShareRuleDynamicObject(valueObj);
						mergeBaseDataItem(baseDataItemMap
								, stepDynamicObjects[seq].achieveBaseData(modelObj, true));
					}
				}

				if (!generateRuleIdList.isEmpty()) {
					Map<Object, DynamicObject> generateMap = BusinessDataServiceHelper
							.loadFromCache("pa_generaterule", new QFilter[]{
									new QFilter("id", "in", generateRuleIdList)
							});
					for (DynamicObject valueObj : generateMap.values()) {
						Long id = valueObj.getLong("id");
						// 按步骤分录中的顺序放置记录
						int seq = stepIndexMap.get(id);
						stepDynamicObjects[seq] = new ExtendGenerateRuleDynamicObject(valueObj);
						mergeBaseDataItem(baseDataItemMap
								, stepDynamicObjects[seq].achieveBaseData(modelObj, true));
					}
				}

				if (!computeRuleIdList.isEmpty()) {
					Map<Object, DynamicObject> computeMap = BusinessDataServiceHelper
							.loadFromCache("pa_computerule", new QFilter[]{
									new QFilter("id", "in", computeRuleIdList)
							});
					for (DynamicObject valueObj : computeMap.values()) {
						Long id = valueObj.getLong("id");
						// 按步骤分录中的顺序放置记录
						int seq = stepIndexMap.get(id);
						stepDynamicObjects[seq] = new ExtendComputeRuleDynamicObject(valueObj);
						mergeBaseDataItem(
								baseDataItemMap
								, stepDynamicObjects[seq].achieveBaseData(modelObj, true)
						);
					}
				}

				// queryNumber fills in each item's idToNumberMap in place, so the step objects see
				// the numbers once conversion runs.
				if (!baseDataItemMap.isEmpty()) {
					for (Map.Entry<String, PABusinessRuleExportAndImportListPlugin.BaseDataItem> BaseDataItemEntry : baseDataItemMap.entrySet()) {
						String baseEntityNumber = BaseDataItemEntry.getKey();
						PABusinessRuleExportAndImportListPlugin.BaseDataItem baseDataItem = BaseDataItemEntry.getValue();
						queryNumber(baseEntityNumber, baseDataItem);
					}
				}

				// Maps each dimension's number to its dimension object. Collectors.toMap throws
				// IllegalStateException if two entries have the same dimension number.
				DynamicObjectCollection dimEntryCols = modelObj.getDynamicObjectCollection("dimension_entry");
				Map<String, DynamicObject> numberToDimMap = dimEntryCols.stream()
						.map(rowData -> rowData.getDynamicObject("dimension"))
						.collect(Collectors.toMap(
								dimObj -> dimObj.getString("number")
								, dimObj -> dimObj
						)
				);

				// 将信息序列化
				for (ExtendDynamicObject stepDynamicObject : stepDynamicObjects) {
					// 将id转为number
					stepDynamicObject.idConvertNumber(baseDataItemMap, numberToDimMap);
					// The key written before the Base64 text tells a reader which
					// ExtendDynamicObject subtype the line holds. Ids have already been turned
					// into numbers here, so the text refers to records by number.
					sb.append(stepDynamicObject.serializeKey())
							.append(SerializationUtils.serializeToBase64(stepDynamicObject))
							.append("\r\n");
				}

			}
			// The rule itself is written after all its steps, even when it has no step entries.
			sb.append(bizRuleExtend.serializeKey())
					.append(SerializationUtils.serializeToBase64(bizRuleExtend))
					.append("\r\n");

			return sb.toString();
		}

		/**
		 * number转id
		 */
		void queryId(String baseEntityNumber, BaseDataItem baseDataItem) {
			// Nothing to resolve, so no query is run.
			if (baseDataItem.numberToIdMap.isEmpty()) {
				return;
			}
			// The cast needs the entity to be a basedata type; any other entity type throws
			// ClassCastException.
			final BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache
					.getDataEntityType(baseEntityNumber);
			final String numberProp = entityType.getNumberProperty();
			final String primaryKey = entityType.getPrimaryKey().getName();
			Object[] numbers = baseDataItem.numberToIdMap
					.keySet()
					.toArray(new Object[0]);
			// When present, groupFilters limits the match to one group range, so the same number
			// in another group is not picked up.
			final QFilter[] qFilters = baseDataItem.groupFilters == null ?
					new QFilter[]{new QFilter(numberProp, "in", numbers)}
					:
					new QFilter[]{new QFilter(numberProp, "in", numbers)
							, baseDataItem.groupFilters};
			// try-with-resources closes the DataSet even if reading a row fails. Numbers that
			// match no row keep whatever value they had before.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryNumber"
					, baseEntityNumber
					, primaryKey + "," + numberProp
					, qFilters
					, null)) {
				for (Row row : dataSet) {
					String number = row.getString(numberProp);
					Object primary = row.get(primaryKey);
					// If several rows share a number, the last row read decides the id.
					baseDataItem.numberToIdMap.put(number, primary);
				}
			}
		}

		/**
		 * id转number
		 */
		void queryNumber(String baseEntityNumber, BaseDataItem baseDataItem) {
			// With no ids collected, the query is skipped.
			if (baseDataItem.idToNumberMap.isEmpty()) {
				return;
			}
			final BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache
					.getDataEntityType(baseEntityNumber);
			final String numberProp = entityType.getNumberProperty();
			final String primaryKey = entityType.getPrimaryKey().getName();
			Object[] ids = baseDataItem.idToNumberMap
					.keySet()
					.toArray(new Object[0]);
			// Unlike queryId, no group filter is applied, because ids are unique.
			final QFilter[] qFilters = new QFilter[]{new QFilter(primaryKey, "in", ids)};
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryNumber"
					, baseEntityNumber
					, primaryKey + "," + numberProp
					, qFilters
					, null)) {
				for (Row row : dataSet) {
					String number = row.getString(numberProp);
					Object primary = row.get(primaryKey);
					// Ids not found in the query keep their previous value.
					baseDataItem.idToNumberMap.put(primary, number);
				}
			}
		}

		/**
		 * 将mergeMap基础资料map合并到baseMap中
		 */
		void mergeBaseDataItem(
				Map<String, PABusinessRuleExportAndImportListPlugin.BaseDataItem> baseMap
				, Map<String, PABusinessRuleExportAndImportListPlugin.BaseDataItem> mergeMap) {
			// A step that reports no base data leaves baseMap unchanged.
			if (mergeMap == null) {
				return;
			}
			// baseMap is changed in place. An entity seen for the first time adopts the incoming
			// item; otherwise mergeItem builds a new item that replaces the old one.
			mergeMap.forEach((k, v) -> {
				PABusinessRuleExportAndImportListPlugin.BaseDataItem bdi = baseMap.get(k);
				if (bdi == null) {
					baseMap.put(k, v);
				} else {
					PABusinessRuleExportAndImportListPlugin.BaseDataItem newBdi = bdi.mergeItem(v);
					baseMap.put(k, newBdi);
				}
			});
		}

	}

	/**
	 * 基础资料处理项
	 * numberToIdMap 与 idToNumberMap 只能存放一个，isId标志位为true时，numberToIdMap不存储数据
	 */
	private static class BaseDataItem {
		// 标识to编码（id转number使用）
		Map<Object, String> idToNumberMap;
		// 编码to标识（number转id使用）
		Map<String, Object> numberToIdMap;
		// 是否使用id标识
		boolean isId;
		// 基础资料（辅助资料）过滤条件[分组范围]，仅number转id时使用
		QFilter groupFilters;

		/**
		 * Export-direction item: only idToNumberMap is set, and numberToIdMap stays null.
		 */
		public BaseDataItem(Map<Object, String> idToNumberMap) {
			this.idToNumberMap = idToNumberMap;
			this.isId = true;
		}

		/**
		 * Import-direction item: only numberToIdMap is set, and idToNumberMap stays null.
		 */
		public BaseDataItem(Map<String, Object> numberToIdMap, QFilter groupFilters) {
			this.numberToIdMap = numberToIdMap;
			this.isId = false;
			this.groupFilters = groupFilters;
		}

		/**
		 * Used by mergeItem to build the combined result with both maps given explicitly.
		 */
		public BaseDataItem(Map<Object, String> idToNumberMap
				, Map<String, Object> numberToIdMap
				, boolean isId
				, QFilter groupFilters) {
			this.idToNumberMap = idToNumberMap;
			this.numberToIdMap = numberToIdMap;
			this.isId = isId;
			this.groupFilters = groupFilters;
		}

		// 合并基础资料至当前基础资料
		BaseDataItem mergeItem(BaseDataItem antherBaseDataItem) {
			// isId表示的值要一致
			if (this.isId && antherBaseDataItem.isId
					|| !this.isId && !antherBaseDataItem.isId) {
				// new一个新的，不影响原有的基础资料
				Map<Object, String> newIdToNumberMap = new HashMap<>(10);
				// Both maps are created, but only the one for the isId direction is filled. The
				// other is returned empty rather than null.
				Map<String, Object> newNumberToIdMap = new HashMap<>(10);
				// On duplicate keys the other item's entry overwrites this one's, because its
				// putAll runs second.
				if (this.isId) {
					if (this.idToNumberMap != null) {
						newIdToNumberMap.putAll(this.idToNumberMap);
					}
					if (antherBaseDataItem.idToNumberMap != null) {
						newIdToNumberMap.putAll(antherBaseDataItem.idToNumberMap);
					}
				} else {
					if (this.numberToIdMap != null) {
						newNumberToIdMap.putAll(this.numberToIdMap);
					}
					if (antherBaseDataItem.numberToIdMap != null) {
						newNumberToIdMap.putAll(antherBaseDataItem.numberToIdMap);
					}
				}
				// 先用当前的，如果为null就用另外一个的
				QFilter filter = null;
				// The group filter is taken from this item when it has one, otherwise from the
				// other item. The two filters are never combined.
				if (this.groupFilters != null) {
					filter = this.groupFilters;
				}
				if (filter == null) {
					filter = antherBaseDataItem.groupFilters;
				}
				return new BaseDataItem(
						newIdToNumberMap
						, newNumberToIdMap
						, this.isId
						, filter
				);
			} else {
				// Thrown when one item converts ids and the other converts numbers, for example
				// isId true merged with isId false.
				throw new KDBizException(ResManager.loadKDString("基础资料数据转换模式不正确，基础资料数据无法合并处理。"
						, "PABusinessRuleExportAndImportListPlugin_11"
						, "fi-pa-formplugin"
						, new Object[]{}));
			}
		}
	}

	/**
	 * 【扩展】动态对象
	 */
	abstract static class ExtendDynamicObject implements Serializable {

		/**
		 * The Base64 export text can only be deserialized into a class with the same
		 * serialVersionUID. Changing this value makes earlier export text unreadable.
		 */
		private static final long serialVersionUID = 7729625579792964779L;

		// 序列化数据的标识KEY
		abstract String serializeKey();

		// 获取基础资料
		abstract Map<String, BaseDataItem> achieveBaseData(DynamicObject analysisModel
						, boolean isId);

		/**
		 * 合并基础资料
		 */
		Map<String, BaseDataItem> mergeBaseData(
				Map<String, BaseDataItem> thatBaseDataMap
				, Map<String, BaseDataItem> antherBaseDataMap) {
			// Returns a new map and leaves both inputs unchanged. Entities present in only one
			// input share that input's item object, while entities present in both get a freshly
			// merged item.
			Map<String, BaseDataItem> newMap = new HashMap<>(10);
			if (thatBaseDataMap != null) {
				newMap.putAll(thatBaseDataMap);
			}
			if (antherBaseDataMap != null) {
				antherBaseDataMap.forEach((baseEntityNumber, baseDataItem) -> {
					BaseDataItem oldValue = newMap.get(baseEntityNumber);
					if (oldValue == null) {
						newMap.put(baseEntityNumber, baseDataItem);
					} else {
						BaseDataItem newValue = oldValue.mergeItem(baseDataItem);
						newMap.put(baseEntityNumber, newValue);
					}
				});
			}
			return newMap;
		}

		/**
		 * 获得基础资料字段 number 属性值
		 */
		protected String achieveNumber(DynamicObject bizRule, String field) {
			// Returns null when the field holds no base data.
			DynamicObject dynamicObject = bizRule.getDynamicObject(field);
			return dynamicObject == null ? null : dynamicObject.getString("number");
		}

		/**
		 * 将属性中的id转换为number
		 * @param baseDataItemMap 基础资料标识转换项，对应的基础资料 number-->*_id 只针对一张表来
		 *                        (默认已轮询所有的基础资料)
		 * @param dimensionMap 维度Map，number-->维度信息
		 */
		abstract void idConvertNumber(
				Map<String, BaseDataItem> baseDataItemMap
				, Map<String, DynamicObject> dimensionMap);

		/**
		 * 根据导入的信息创建动态对象
		 * @param baseDataItemMap 基础资料标识转换项，对应的基础资料 number-->*_id 只针对一张表来
		 * @param isAdd 是否新增
		 * @param analysisModel 分析模型
		 * @param seq 序号
		 * @return 生成后的动态对象
		 */
		abstract DynamicObject createDynamicObject(
				Map<String, BaseDataItem> baseDataItemMap
				, boolean isAdd
				, DynamicObject analysisModel
				, Long seq
		);

		/**
		 * 将属性中的number转换为id，使用属性字段 *_id 标志
		 * @param baseDataItemMap 基础资料标识转换项，对应的基础资料 number-->*_id 只针对一张表来
		 *                        (默认已轮询所有的基础资料)
		 * @param dimensionMap 维度Map，number-->维度信息
		 */
		abstract void numberConvertId(
				Map<String, BaseDataItem> baseDataItemMap
				, Map<String, DynamicObject> dimensionMap);

		/**
		 * 根据模型转换基础资料标识，默认不处理
		 */
		protected void numberConvertIdByModel(
				Map<String, BaseDataItem> baseDataItemMap
				, DynamicObject analysisModel) {
		}

		/**
		 * 设置基础数据ID标识
		 */
		protected void setBaseDataId(DynamicObject bizRuleObject, String field, Object pk) {
			// Writes straight to the reference's id property. For example, "creator" becomes
			// "creator_id".
			bizRuleObject.set(field + "_id", pk);
		}

		/**
		 * 填充固定字段值
		 */
		protected void fillFixFieldValue(DynamicObject bizRuleObj) {
			// Every imported object gets enable "1", status "A", the current user as creator and
			// the current time as createtime, whatever the export held.
			bizRuleObj.set("enable", "1");
			bizRuleObj.set("status", "A");
			RequestContext rc = RequestContext.get();
			setBaseDataId(bizRuleObj, "creator", rc.getCurrUserId());
			bizRuleObj.set("createtime", new Date());
		}

		/**
		 * 获得维度所属的过滤条件
		 */
		protected QFilter achieveDimensionTypeFilter(DynamicObject dimension) {
			// The returned filter has the same form as BaseDataItem.groupFilters, which queryId
			// adds when resolving numbers.
			DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(
					dimension.getString("dimensiontype"));
			QFilter qFilter = null;
			// 根据不同的维度，设置对应的分组范围条件
			// 只针对type字段去进行区分的维度，将该字段值过滤出来
			if (DimensionTypeEnum.DATABASE == dimType) {
				String typeField = dimension.getString("typefield");
				Object groupId = dimension.get("group_id");
				// A DATABASE dimension with an empty typefield gets no group filter, so its
				// numbers are matched across the whole entity.
				if (StringUtils.isNotEmpty(typeField)) {
					qFilter = new QFilter(typeField, "=", groupId);
				}
			} else if (DimensionTypeEnum.ASSISTANTDATA == dimType) {
				// 辅助资料以其来源ID作为“group”过滤条件
				Object groupId = dimension.get("assistantsource_id");
				// For ASSISTANTDATA, the "group" field is matched against the dimension's
				// assistantsource_id. Other dimension types return null.
				qFilter = new QFilter("group", "=", groupId);
			}
			return qFilter;
		}

	}

}
