package kd.fi.pa.formplugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.common.enums.NegativeShareFactorTypeEnum;
import kd.fi.pa.common.enums.TailDifferenceTypeEnum;
import kd.fi.pa.common.enums.ZeroShareFactorTypeEnum;
import kd.fi.pa.enums.AllocationFlagEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.enums.StatusEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.impl.PADimensionModel;
import kd.fi.pa.rule.PAComputeRuleHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import org.apache.commons.io.IOUtils;

/**
 * 业务规则导入、导出插件
 *
 */
public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));

    @Override
    public void registerListener(EventObject e) {
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addUploadListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object op = args.getSource();
        if (op instanceof FormOperate) {
            String operate = ((FormOperate) op).getOperateKey();
            if ("exportdts".equals(operate)) {
                // 导出
                ListSelectedRowCollection selectedRows = args.getListSelectedData();
                if (selectedRows.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据进行导出。",
                            "PABusinessRuleExportAndImportListPlugin_0", "fi-pa-formplugin"));
                    args.setCancel(true);
                } else {
                    Object bizRuleId = args.getListSelectedData().get(0).getPrimaryKeyValue();
                    DynamicObject bizRuleObj = BusinessDataServiceHelper.loadSingleFromCache(bizRuleId,
                            "pa_businessrule");
                    if (validateData(bizRuleObj)) {
                        String url = downLoadDto(bizRuleObj);
                        this.getView().download(url);
                    } else {
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    private boolean validateData(DynamicObject bizRuleObj){
        String status = bizRuleObj.getString("status");
        String enable = bizRuleObj.getString("enable");
        if (StatusEnum.AUDITED.getCode().equals(status) && EnableStatusEnum.enable.getCodeString().equals(enable)){
            return true;
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("数据状态为“已审核”，启用状态为“可用”，方可导出，请检查数据状态和启用状态。", "PABusinessRuleExportAndImportListPlugin_2", "fi-pa-formplugin"));
            return false;
        }

    }

    private boolean checkPermission(String operationKey) {
        OperationResult operationResult = this.getView().invokeOperation(operationKey);
        if (operationResult == null) {
            return true;
        }
        if (operationResult.isSuccess()) {
            return true;
        }
        this.getView().showOperationResult(operationResult);
        return false;
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (checkPermission("importdts") && urls.length > 0) {
            String url = (String) urls[0];
            BizRuleDataExportAndImportHandler exportAndImportHandler = new BizRuleDataExportAndImportHandler();
            boolean isError = false;
            try {
                String orgIdStr = this.getPageCache().get("createOrg");
                Long org = StringUtils.isEmpty(orgIdStr) ? RequestContext.get().getOrgId() : Long.parseLong(orgIdStr);
                OperationResult result = exportAndImportHandler.importData(url, org);
                if (result != null) {
                    isError = true;
                    this.getView().showOperationResult(result);
                }
            } catch (ValidateException e) {
                isError = true;
                this.getView().showErrorNotification(e.getMessage());
            }
            if (!isError) {
                ((IListView) this.getView()).refresh();
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("导入成功。", "PABusinessRuleExportAndImportListPlugin_3", "fi-pa-formplugin"));
            }
        }
    }

    /**
     * 导出业务规则到临时文件，返回下载地址
     */
    public String downLoadDto(DynamicObject bizRuleObj) {
        LocalDate now = LocalDate.now();
        String dateStr = String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth());
        String fileName = String.format(
                ResManager.loadKDString("业务规则导出_%s.dts", "PABusinessRuleExportAndImportListPlugin_1", "fi-pa-formplugin"),
                dateStr);
        BizRuleDataExportAndImportHandler exportAndImportHandler = new BizRuleDataExportAndImportHandler();
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName,
                exportAndImportHandler.export(bizRuleObj).getBytes(StandardCharsets.UTF_8), 60);
        String tempFileId = UrlUtil.getParam(url, "id");
        Map<String, Object> refEntitiyMap = new HashMap<>(2);
        refEntitiyMap.put("appId", "pa");
        refEntitiyMap.put("entityNum", "pa_businessrule");
        refEntitiyMap.put("permissionItemId", "4730fc9f000004ae");
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
        return url;
    }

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
	/**
	 * 业务规则导入导出数据的处理
	 */
    private static class BizRuleDataExportAndImportHandler {

        OperationResult importData(String url, Long orgId) {

            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            InputStream is = null;
            List<String> contents;
            try {
                is = tempFileCache.getInputStream(url);
                contents = IOUtils.readLines(is, StandardCharsets.UTF_8);
            } catch (Throwable e) {
                throw new KDBizException(String.format(ResManager.loadKDString("业务规则导入数据失败：%s。",
                        "PABusinessRuleExportAndImportListPlugin_4", "fi-pa-formplugin"), e.getMessage()));
            } finally {
                IOUtils.closeQuietly(is);
            }
            if (contents.isEmpty()) {
                throw new ValidateException(ResManager.loadKDString("无法解析导入的文件，请检查文件内容是否被修改过。",
                        "PABusinessRuleExportAndImportListPlugin_5", "fi-pa-formplugin"));
            }

            ExtendDynamicObject[] steps = new ExtendDynamicObject[contents.size() - 1];
            ExtendBizRuleDynamicObject bizRuleObj = null;

            int stepIndex = 0;
            int index;
            String serializeKey;
            String dataStr;
            for (String content : contents) {

                if (StringUtils.isNotEmpty(content)) {
                    index = content.indexOf(':') + 1;
                    serializeKey = content.substring(0, index);
                    dataStr = content.substring(index);

                    try {
                        switch (serializeKey) {
                            case "bizrule:":
                                bizRuleObj = (ExtendBizRuleDynamicObject) deSerializeFromBase64(dataStr);
                                break;
                            case "derivationrule:":
                                ExtendDerivationRuleDynamicObject derivationRuleDynamicObject = (ExtendDerivationRuleDynamicObject) deSerializeFromBase64(dataStr);
                                steps[stepIndex++] = derivationRuleDynamicObject;
                                derivationRuleDynamicObject.setStepIndex(stepIndex);
                                break;
                            case "sharerule:":
                                ExtendShareRuleDynamicObject shareRuleDynamicObject = (ExtendShareRuleDynamicObject) deSerializeFromBase64(dataStr);
                                steps[stepIndex++] = shareRuleDynamicObject;
                                shareRuleDynamicObject.setStepIndex(stepIndex);
                                break;
                            case "generaterule:":
                                ExtendGenerateRuleDynamicObject generateRuleDynamicObject = (ExtendGenerateRuleDynamicObject) deSerializeFromBase64(dataStr);
                                steps[stepIndex++] = generateRuleDynamicObject;
                                generateRuleDynamicObject.setStepIndex(stepIndex);
                                break;
                            case "computerule:":
                                ExtendComputeRuleDynamicObject computeDynamicObject = (ExtendComputeRuleDynamicObject) deSerializeFromBase64(dataStr);
                                steps[stepIndex++] = computeDynamicObject;
                                computeDynamicObject.setStepIndex(stepIndex);
                                break;
                            default:
                                throw new ValidateException(String
                                        .format(
                                                ResManager.loadKDString("无法解析导入的文件，请检查文件内容是否被修改过。",
                                                        "PABusinessRuleExportAndImportListPlugin_5", "fi-pa-formplugin"),
                                                serializeKey));
                        }
                    } catch (RuntimeException e) {
                        throw new ValidateException(String
                                .format(
                                        ResManager.loadKDString("无法解析导入的文件，请检查文件内容是否被修改过。",
                                                "PABusinessRuleExportAndImportListPlugin_5", "fi-pa-formplugin"),
                                        serializeKey));
                    }
                }
            }

            if (bizRuleObj == null) {
                throw new KDBizException("data loss");
            }
            // 校验系统
            List<Object> systemIdList = QueryServiceHelper.queryPrimaryKeys("pa_anasystemsetting",
                    new QFilter[] { new QFilter("number", "=", bizRuleObj.getAnalysisSystemNumber()) }, null, 1);
            if (systemIdList.size() != 1) {
                throw new ValidateException(String.format(ResManager.loadKDString(
                        "当前系统中找不到编号为%s的分析体系，请检查分析体系配置。",
                        "PABusinessRuleExportAndImportListPlugin_6", "fi-pa-formplugin"), bizRuleObj.getAnalysisSystemNumber()));
            }
            Object systemId = systemIdList.get(0);
            // 校验模型
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache("pa_analysismodel",
                    new QFilter[] { new QFilter("analysis_system", "=", systemId),
                            new QFilter("number", "=", bizRuleObj.getAnalysisModelNumber()) });
            if (analysisModel == null) {
                throw new ValidateException(String.format(ResManager.loadKDString("当前系统中找不到编号为%s的分析模型，请检查分析模型配置。",
                        "PABusinessRuleExportAndImportListPlugin_7", "fi-pa-formplugin"), bizRuleObj.getAnalysisModelNumber()));
            }

            Map<String, BaseDataItem> baseDataItemMap = bizRuleObj.achieveBaseData(analysisModel, false);
            for (ExtendDynamicObject step : steps) {
                Map<String, BaseDataItem> stepBaseDataItemMap = step.achieveBaseData(analysisModel, false);
                mergeBaseDataItem(baseDataItemMap, stepBaseDataItemMap);
            }
            if (!baseDataItemMap.isEmpty()) {
                String baseEntityNumber;
                BaseDataItem baseDataItem;
                for (Map.Entry<String, BaseDataItem> baseDataItemEntry : baseDataItemMap.entrySet()) {
                    baseEntityNumber = baseDataItemEntry.getKey();
                    baseDataItem = baseDataItemEntry.getValue();
                    queryId(baseEntityNumber, baseDataItem);
                }
            }

            DynamicObject bizRuleObjDynamicObject = bizRuleObj.createDynamicObject(baseDataItemMap, false, analysisModel,
                    orgId);
            DynamicObject[] stepDynamicObject = new DynamicObject[steps.length];

            int i = 0;
            for (ExtendDynamicObject step : steps) {
                stepDynamicObject[i++] = step.createDynamicObject(baseDataItemMap, false, analysisModel, orgId);
            }
            DynamicObjectCollection stepEntry = bizRuleObjDynamicObject.getDynamicObjectCollection("stepentry");
            List<DynamicObject> derivationDataList = new ArrayList<>(stepEntry.size());
            List<DynamicObject> shareDataList = new ArrayList<>(stepEntry.size());
            List<DynamicObject> generateDataList = new ArrayList<>(stepEntry.size());
            List<DynamicObject> computeDataList = new ArrayList<>(stepEntry.size());

            DynamicObject rowObj;
            DynamicObject rule;
            String handType;
            for (i = 0; i < stepEntry.size(); i++) {
                rowObj = stepEntry.get(i);
                rule = stepDynamicObject[i];
                handType = rowObj.getString("cardhandletype");
                switch (handType) {
                    case "A":
                        rowObj.set("cardderivationmodel", rule);
                        derivationDataList.add(rule);
                        break;
                    case "B":
                        rowObj.set("cardsharemodel", rule);
                        shareDataList.add(rule);
                        break;
                    case "C":
                        rowObj.set("cardgeneratemodel", rule);
                        generateDataList.add(rule);
                        break;
                    case "D":
                        rowObj.set("cardcomputemodel", rule);
                        computeDataList.add(rule);
                        break;
                    default:
                        break;
                }
            }

            try (TXHandle h = TX.requiresNew()) {
                try {
                    if (!derivationDataList.isEmpty()) {
                        OperationResult result = OperationServiceHelper.executeOperate("save", "pa_derivationrule",
                                derivationDataList.toArray(new DynamicObject[0]), null);
                        if (!result.isSuccess()) {
                            h.markRollback();
                            return result;
                        }
                    }
                    if (!shareDataList.isEmpty()) {
                        OperationResult result = OperationServiceHelper.executeOperate("save", "pa_sharerulenew",
                                shareDataList.toArray(new DynamicObject[0]), null);
                        if (!result.isSuccess()) {
                            h.markRollback();
                            return result;
                        }
                    }
                    if (!generateDataList.isEmpty()) {
                        OperationResult result = OperationServiceHelper.executeOperate("save", "pa_generaterule",
                                generateDataList.toArray(new DynamicObject[0]), null);
                        if (!result.isSuccess()) {
                            h.markRollback();
                            return result;
                        }
                    }
                    if (!computeDataList.isEmpty()) {
                        OperationResult result = OperationServiceHelper.executeOperate("save", "pa_computerule",
                                computeDataList.toArray(new DynamicObject[0]), null);
                        if (!result.isSuccess()) {
                            h.markRollback();
                            return result;
                        }
                    }

                    OperationResult result = OperationServiceHelper.executeOperate("save", "pa_businessrule",
                            new DynamicObject[] { bizRuleObjDynamicObject }, null);
                    if (result.isSuccess()) {
                        return null;
                    } else {
                        h.markRollback();
                        return result;
                    }
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
        }

		/**
		 * The classes an imported file may hold: the rule snapshots and the values they hold (an
		 * array passes as its element type). Any other class is refused before it is created.
		 */
		private static final ObjectInputFilter IMPORT_FILTER = ObjectInputFilter.Config.createFilter(
				PABusinessRuleExportAndImportListPlugin.class.getName()
						+ "$Extend*;java.lang.String;java.lang.Boolean;java.lang.Number;java.math.BigDecimal;java.math.BigInteger;!*");

		/**
		 * Reads one object of an imported file through IMPORT_FILTER.
		 */
		private static Object deSerializeFromBase64(String dataStr) {
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(dataStr)))) {
				in.setObjectInputFilter(IMPORT_FILTER);
				return in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}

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
				// its position in the output. For example, entries A(11), C(30), A(12), A(11) give
				// stepIndexMap {11:[0, 3], 30:[1], 12:[2]}, derivationIdList [11, 12, 11] and
				// generateRuleIdList [30]; a rule used by two steps is written for each of them.
				int index = 0;
				Map<Long, List<Integer>> stepIndexMap = new HashMap<>(stepEntry.size());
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
							stepIndexMap.computeIfAbsent(derivationId, k -> new ArrayList<>()).add(index++);
							break;
						}
						case "B": {
							DynamicObject shareRuleObj = entryDynamicObject.getDynamicObject("cardsharemodel");
							Long shareId = shareRuleObj.getLong("id");
							shareRuleIdList.add(shareId);
							stepIndexMap.computeIfAbsent(shareId, k -> new ArrayList<>()).add(index++);
							break;
						}
						case "C": {
							DynamicObject generateObj = entryDynamicObject.getDynamicObject("cardgeneratemodel");
							Long generateId = generateObj.getLong("id");
							generateRuleIdList.add(generateId);
							stepIndexMap.computeIfAbsent(generateId, k -> new ArrayList<>()).add(index++);
							break;
						}
						case "D": {
							DynamicObject computeObj = entryDynamicObject.getDynamicObject("cardcomputemodel");
							Long computeId = computeObj.getLong("id");
							computeRuleIdList.add(computeId);
							stepIndexMap.computeIfAbsent(computeId, k -> new ArrayList<>()).add(index++);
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
						for (int seq : stepIndexMap.get(id)) {
							stepDynamicObjects[seq] = new ExtendDerivationRuleDynamicObject(valueObj);
							// The step's base data is merged into the shared map, so each base entity
							// is queried only once, whichever steps reference it.
							mergeBaseDataItem(baseDataItemMap
									, stepDynamicObjects[seq].achieveBaseData(modelObj, true));
						}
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
						for (int seq : stepIndexMap.get(id)) {
							stepDynamicObjects[seq] = new ExtendShareRuleDynamicObject(valueObj);
							mergeBaseDataItem(baseDataItemMap
									, stepDynamicObjects[seq].achieveBaseData(modelObj, true));
						}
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
						for (int seq : stepIndexMap.get(id)) {
							stepDynamicObjects[seq] = new ExtendGenerateRuleDynamicObject(valueObj);
							mergeBaseDataItem(baseDataItemMap
									, stepDynamicObjects[seq].achieveBaseData(modelObj, true));
						}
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
						for (int seq : stepIndexMap.get(id)) {
							stepDynamicObjects[seq] = new ExtendComputeRuleDynamicObject(valueObj);
							mergeBaseDataItem(
									baseDataItemMap
									, stepDynamicObjects[seq].achieveBaseData(modelObj, true)
							);
						}
					}
				}

				// queryNumber fills in each item's idToNumberMap in place, so the step objects see
				// the numbers once conversion runs.
				if (!baseDataItemMap.isEmpty()) {
					for (Map.Entry<String, BaseDataItem> baseDataItemEntry : baseDataItemMap.entrySet()) {
						String baseEntityNumber = baseDataItemEntry.getKey();
						BaseDataItem baseDataItem = baseDataItemEntry.getValue();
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
				Map<String, BaseDataItem> baseMap
				, Map<String, BaseDataItem> mergeMap) {
			// A step that reports no base data leaves baseMap unchanged.
			if (mergeMap == null) {
				return;
			}
			// baseMap is changed in place. An entity seen for the first time adopts the incoming
			// item; otherwise mergeItem builds a new item that replaces the old one.
			mergeMap.forEach((k, v) -> {
				BaseDataItem bdi = baseMap.get(k);
				if (bdi == null) {
					baseMap.put(k, v);
				} else {
					baseMap.put(k, bdi.mergeItem(v));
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
		BaseDataItem mergeItem(BaseDataItem anotherBaseDataItem) {
			// isId表示的值要一致
			if (this.isId && anotherBaseDataItem.isId
					|| !this.isId && !anotherBaseDataItem.isId) {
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
					if (anotherBaseDataItem.idToNumberMap != null) {
						newIdToNumberMap.putAll(anotherBaseDataItem.idToNumberMap);
					}
				} else {
					if (this.numberToIdMap != null) {
						newNumberToIdMap.putAll(this.numberToIdMap);
					}
					if (anotherBaseDataItem.numberToIdMap != null) {
						newNumberToIdMap.putAll(anotherBaseDataItem.numberToIdMap);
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
					filter = anotherBaseDataItem.groupFilters;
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
				, Map<String, BaseDataItem> anotherBaseDataMap) {
			// Returns a new map and leaves both inputs unchanged. Entities present in only one
			// input share that input's item object, while entities present in both get a freshly
			// merged item.
			Map<String, BaseDataItem> newMap = new HashMap<>(10);
			if (thatBaseDataMap != null) {
				newMap.putAll(thatBaseDataMap);
			}
			if (anotherBaseDataMap != null) {
				anotherBaseDataMap.forEach((baseEntityNumber, baseDataItem) -> {
					BaseDataItem oldValue = newMap.get(baseEntityNumber);
					if (oldValue == null) {
						newMap.put(baseEntityNumber, baseDataItem);
					} else {
						newMap.put(baseEntityNumber, oldValue.mergeItem(baseDataItem));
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
			bizRuleObj.set("enable", EnableStatusEnum.enable.getCodeString());
			bizRuleObj.set("status", StatusEnum.STORAGE.getCode());
			setBaseDataId(bizRuleObj, "creator", RequestContext.get().getCurrUserId());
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

	/*
	 * Snapshots pa business rules and derivation rules into plain strings and string arrays.
	 * Referenced base data is replaced by what achieveNumber returns, so the snapshot holds no ids. On
	 * import, achieveBaseData lists the numbers that must be resolved for each base data entity, in
	 * BaseDataItem maps whose id slots start as null. createDynamicObject then builds a new
	 * pa_businessrule from those maps. The slots must be filled between the two calls:
	 * createDynamicObject reads them and throws ValidateException for any number still mapped to null.
	 */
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
			bizRuleObject.set("id", DB.genGlobalLongId());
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
				if (periodTypeItem == null || periodTypeItem.numberToIdMap.get(periodTypeNumber) == null) {
					throw new ValidateException(String.format(ResManager.loadKDString("\u4e1a\u52a1\u89c4\u5219\uff1a%s\u5bf9\u5e94\u7684\u671f\u95f4\u7c7b\u578b\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u671f\u95f4\u7c7b\u578b\u914d\u7f6e\u3002",
							"PABusinessRuleExportAndImportListPlugin_12", "fi-pa-formplugin", new Object[0]),
							periodTypeNumber));
				}
				setBaseDataId(bizRuleObject, "periodtype", periodTypeItem.numberToIdMap.get(periodTypeNumber));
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
				FilterCondition filterCondition = SerializationUtils.fromJsonString(accountFilter,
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

        /*
         * Implements the import and export of business rules in a list plugin. The nested step class holds
         * one derivation step's entry rows as string arrays and works in two passes over them.
         * achieveBaseData scans every row and groups the base-data keys it references by entity, keeping
         * ids when exporting and numbers when importing; every map value is left null. Once those values
         * are filled, idConvertNumber walks the same rows again and writes the resolved numbers back into
         * the same cells. The two passes must read the same rows with the same column layout, because the
         * second pass looks up exactly the keys the first one stored.
         */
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
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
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
                                // with 100 and 101 both mapped to "D01" ends as {"D01":"y"}. An id
                                // with no number keeps its key.
                                String number = baseDataItem.idToNumberMap.get(id);
                                numberMap.put(number == null ? k : number, v);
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
                            String number = baseDataItem.idToNumberMap.get(id);
                            // The id in column 2 is overwritten, and stays if the lookup found
                            // nothing.
                            if (number != null) {
                                this.targetEntryEntity[i][2] = number;
                            }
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
                            if (number != null) {
                                this.mtTargetEntryEntity[i][4] = number;
                            }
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
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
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
                                        // FilterValue; an id with no match stays.
                                        if (number != null) {
                                            filterValue.setValue(number);
                                        }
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
                                    if (number != null) {
                                        this.customEntryEntity[i][11] = number;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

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
            String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy("pa_derivationrule", String.valueOf(orgId));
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
                        setBaseDataId(rowData, "sourcedim", dimObj.getPkValue());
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
                    setBaseDataId(rowData, "targetdim", dimObj.getPkValue());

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
            // 接收方目标维度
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
                                    "执行顺序为%1$s的步骤%2$s：接收方目标维度第%3$s行找不到编号为%4$s的默认值。",
                                    "PABusinessRuleExportAndImportListPlugin_17", "fi-pa-formplugin",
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
                                            String number = String.valueOf(filterValue.getValue());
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

    /*
     * Converts the number and id references held in business rule rows, in both directions.
     * ExtendShareRuleDynamicObject gathers, per base data entity, the BaseDataItem entries its rows
     * refer to, and rewrites stored ids as numbers. ExtendDerivationRuleDynamicObject rewrites numbers
     * back into ids and checks each one. Both work over one shared map from entity number to a
     * BaseDataItem, whose numberToIdMap pairs numbers with ids. That map must be filled before any
     * conversion runs, and an id that is still null counts as not found and raises ValidateException
     * naming the step.
     */
    /**
     * Share rule model: its array fields hold table rows as string columns, and its overrides
     * gather the base data each row refers to and turn stored ids back into numbers.
     */
    private static class ExtendShareRuleDynamicObject extends ExtendDynamicObject {

        private static final long serialVersionUID = 5282475696874233941L;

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
                shareRule.set("accountfilter_tag", SerializationUtils.toJsonString(filterCondition));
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
                    saveSubLimit.set("subdataidlimit", String.join(",", ids));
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
                    DimensionTypeEnum dataType = DimensionTypeEnum.getEnum(dim.getString("dimensiontype"));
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
                        // number is not rejected: it keeps its number.
                        if (baseDataItem != null && value != null) {
                            Object id = baseDataItem.numberToIdMap.get(String.valueOf(value));
                            if (id != null) {
                                idMapType.put(entry.getKey(), id);
                            }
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
                                    throw new ValidateException(String.format(error, stepIndex, name, i + 1, number));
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
                    DimensionTypeEnum dataType = DimensionTypeEnum.getEnum(dim.getString("dimensiontype"));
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
                        // keys, non-base-data dimensions and IDs with no number keep their value.
                        if (baseDataItem != null && value != null) {
                            String number = baseDataItem.idToNumberMap.get(value);
                            if (number != null) {
                                numberMapType.put(entry.getKey(), number);
                            }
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
                                numberMap.put(number == null ? k : number, v);
                            });
                            // Only the keys are replaced, an ID with no number staying as it is;
                            // the mapped values pass through unchanged.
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
                                    numberList.add(number == null ? id : number);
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
                                // The looked-up number replaces the stored ID; an ID with no number stays.
                                if (number != null) {
                                    entryData[i][3] = number;
                                }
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

        /*
         * Flattens saved business rules into plain fields and rebuilds rules from them: nested classes
         * copy a share rule or a generate rule into strings, string rows and numbers, with every
         * referenced base data item held by its number. Rebuilding works in steps. First the rule lists
         * each referenced number or id in a map keyed by entity number, with null placeholder values
         * (achieveBaseData, processDetailsAndLimit, processFlagEntry). Those placeholders must be resolved
         * before createDynamicObject builds the new record and looks each id up again. A reference that
         * cannot be matched raises ValidateException, whose message names the rule's step index and name.
         */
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
                    DimensionTypeEnum dataType = DimensionTypeEnum.getEnum(dim.getString("dimensiontype"));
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

    /*
     * Carries a profit-analysis compute rule through export and import as plain strings, so the rule
     * can be rebuilt against another analysis model. The constructor copies a rule record into
     * numbers, flags and string arrays. On import, achieveBaseData first gathers every base-data
     * number the rule refers to, grouped by source entity, with ids still unset. Once those ids are
     * filled in, createDynamicObject calls numberConvertIdByModel to write the ids into the stored
     * scope JSON and then builds a new pa_computerule record. Any reference that cannot be resolved
     * stops the import with a ValidateException whose message names the step's order and name.
     */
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
                Set<Tuple<String, String>> entries = scopeMap.entrySet().stream().filter(t->baseDataSet.contains(t.getKey()))
                        .flatMap(t -> t.getValue().stream().distinct().map(w -> Tuple.create(t.getKey(), w.toString()))).map(
                        t -> Tuple.create(t.item1.substring(0, t.item1.length() - 7), t.item2)).collect(Collectors.toSet());
                achieveDimension(entries, dimensionMap, baseDataItemMap);
            }
            
            if (null != conditionDimension) {
                // Only rows with member text JSON count, and only its "number" list is used. A row
                // for dimension D with text {"number":["A","B"]} yields (D,"A") and (D,"B").
                Set<Tuple<String, String>> entries = Arrays.stream(conditionDimension)
                        .filter(t -> StringUtils.isNotEmpty(t[4]))
                        .flatMap(t -> PAComputeRuleHelper.fromJsonDimension(t[4]).entrySet().stream()
                                .filter(w -> "number".equals(w.getKey()))
                                .flatMap(w -> w.getValue().stream().map(x -> Tuple.create(t[0], x.toString()))))
                        .collect(Collectors.toSet());
                achieveDimension(entries, dimensionMap, baseDataItemMap);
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
