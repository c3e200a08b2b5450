package kd.fi.pa.formplugin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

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
        if ("C".equals(status) && "1".equals(enable)){
            return true;
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("数据状态为“已审核”，启用状态为“可用”，方可导出，请检查数据状态和启用状态。", "PABusinessRuleExportAndImportListPlugin_2", "fi-pa-formplugin"));
            return false;
        }

    }

    private boolean checkPerim(String operationKey) {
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
        if (checkPerim("importdts") && urls.length > 0) {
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
                return null;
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
                                bizRuleObj = (ExtendBizRuleDynamicObject) SerializationUtils.deSerializeFromBase64(dataStr);
                                break;
                            case "derivationrule:":
                                ExtendDerivationRuleDynamicObject derivationRuleDynamicObject = (ExtendDerivationRuleDynamicObject) SerializationUtils
                                        .deSerializeFromBase64(dataStr);
                                steps[stepIndex++] = derivationRuleDynamicObject;
                                derivationRuleDynamicObject.setStepIndex(stepIndex);
                                break;
                            case "sharerule:":
                                ExtendShareRuleDynamicObject shareRuleDynamicObject = (ExtendShareRuleDynamicObject) SerializationUtils
                                        .deSerializeFromBase64(dataStr);
                                steps[stepIndex++] = shareRuleDynamicObject;
                                shareRuleDynamicObject.setStepIndex(stepIndex);
                                break;
                            case "generaterule:":
                                ExtendGenerateRuleDynamicObject generateruleDynamicObject = (ExtendGenerateRuleDynamicObject) SerializationUtils
                                        .deSerializeFromBase64(dataStr);
                                steps[stepIndex++] = generateruleDynamicObject;
                                generateruleDynamicObject.setStepIndex(stepIndex);
                                break;
                            case "computerule:":
                                ExtendComputeRuleDynamicObject computeDynamicObject = (ExtendComputeRuleDynamicObject) SerializationUtils
                                        .deSerializeFromBase64(dataStr);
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
                for (Map.Entry<String, BaseDataItem> BaseDataItemEntry : baseDataItemMap.entrySet()) {
                    baseEntityNumber = BaseDataItemEntry.getKey();
                    baseDataItem = BaseDataItemEntry.getValue();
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

    }

    private static class ValidateException extends KDBizException {
        private static final long serialVersionUID = 6116024770916341768L;

        public ValidateException(String message) {
            super(message);
        }
    }

}
