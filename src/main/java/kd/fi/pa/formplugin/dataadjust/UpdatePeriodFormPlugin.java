/*
 * Runs a dialog that moves a batch of data adjustment bills to a new period. When the target
 * period lookup opens, it is narrowed to the model's period type. When the "updateperiod"
 * operation runs, each selected bill is loaded and checked. Bills that pass are updated together,
 * and rejected bills are reported as errors. Both handlers read the model id "analmodelid" (and
 * "billids" for the update) from the show parameters that the opener of the dialog supplies.
 */
package kd.fi.pa.formplugin.dataadjust;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.helper.DataAdjustHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.servicehelper.PeriodServiceHelper;

/**
 * 修改调整单期间插件
 */
public class UpdatePeriodFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Adds this plugin as the F7 listener of the targetperiod field while controls are being
        // registered, so beforeF7Select already applies the first time the user opens that lookup.
        super.registerListener(e);
        BasedataEdit targetPeriod = 	this.getView().getControl("targetperiod");
        targetPeriod.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Only the targetperiod lookup is filtered; any other F7 field that reached this listener
        // would open unfiltered.
        if ("targetperiod".equals(fieldKey)) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Long modelId = showParameter.getCustomParam("analmodelid");
            // Without a model id the lookup keeps its default list, because there is no model to
            // take a period type from.
            if (modelId == null) {
                return;
            }
		    AnalysisModelTable analysisModelTable = new AnalysisModelTable(modelId);
            DynamicObject modelDy = analysisModelTable.getAnalysisModelDy();
            // The candidate periods are limited to the model's period type, and only periods whose
            // isadjustperiod flag is '0' are kept.
            Long periodTypeId = modelDy.getLong("periodtype_id");
		    QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
		    QFilter adjustFilter = new QFilter("isadjustperiod", "=", '0');
            evt.addCustomQFilter(periodTypeFilter);
            evt.addCustomQFilter(adjustFilter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Every other operation key falls through with only the superclass handling.
        if (operateKey.equals("updateperiod")) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            List<Object> pks = showParameter.getCustomParam("billids");
            // If the caller passed no bill ids or no model id, the operation ends with no update
            // and no message.
            if (pks == null) {
                return;
            }
            Long modelId = showParameter.getCustomParam("analmodelid");
            if (modelId == null) {
                return;
            }
            // The target period id comes from the dialog's own data model, which is the value
            // chosen in the filtered lookup.
            Long targetPeriod = (Long)this.getModel().getValue("targetperiod_id");
		    AnalysisModelDimension dimension = new AnalysisModelDimension(modelId);
            // Both keys are the dimension number plus "_p". For an org dimension numbered "org",
            // for example, orgFieldKey is "org_p". That key finds the org values in the
            // pa_dataadjust_after rows, and periodFieldKey names the column that the batch update
            // writes.
            String orgFieldKey = dimension.getOrgDim().getNumber() + "_p";
            String periodFieldKey = dimension.getPeriodDim().getNumber() + "_p";
            String selectFields = String.join(",", "id","analysismodel", "billno", "period", "periodtype", "summaryentry.adjtype");
            QFilter[] idQFilters = new QFilter[] { new QFilter("id", "in", pks)};
		    // Only the header fields and summaryentry.adjtype are loaded, which is all the checks
		    // below read.
		    DynamicObject[] dataEntities = BusinessDataServiceHelper.load("pa_dataadjust", selectFields ,idQFilters);
            // The map is keyed by bill number, so two bills with the same number leave a single
            // error message.
            Map<String,String> notAllowBill = new HashMap<>(dataEntities.length);
            List<Object> allowedIds = new ArrayList<>();
            for (DynamicObject billEntity : dataEntities) {
                Object pk = billEntity.getPkValue();
                DynamicObjectCollection summaryEntry = billEntity.getDynamicObjectCollection("summaryentry");
                // A bill whose summary entry is null or empty is neither updated nor added to
                // notAllowBill, so it produces no message.
                if (summaryEntry != null && !summaryEntry.isEmpty()) {
                    // A single summary row with adjtype "0" is enough to reject the whole bill.
                    boolean isExistAdj = summaryEntry.stream().anyMatch(p -> p.getString("adjtype").equals("0"));
                    if (!isExistAdj){
                        // 查询组织
                        Set<Long> orgIds = this.getOrgList(pk, orgFieldKey);
                        // The bill passes only when the period check accepts every org recorded on
                        // it for the target period.
                        boolean isPass = this.checkPeriod(modelId, orgIds, targetPeriod);
                        if (isPass){
                            allowedIds.add(pk);
                        }else {
                            String billNo = billEntity.getString("billno");
                            notAllowBill.put(billNo,ResManager.loadKDString("\u671f\u95f4\u5df2\u5173\u95ed\uff0c\u4e0d\u80fd\u4fee\u6539\u671f\u95f4", "UpdatePeriodFormPlugin_0", "fi-pa-formplugin", new Object[0]));
                        }
                    }else {
                        String billNo = billEntity.getString("billno");
                        notAllowBill.put(billNo,ResManager.loadKDString("\u8c03\u6574\u5355\u5b58\u5728\u5728\u7c7b\u578b\u4e3a\u8c03\u6574\u7684\u5361\u7247\uff0c\u4e0d\u80fd\u4fee\u6539\u671f\u95f4", "UpdatePeriodFormPlugin_1", "fi-pa-formplugin", new Object[0]));
                    }
                }
            }
            // The bill count reported is the number of ids requested, not the number of bills
            // actually loaded.
            args.getOperationResult().setBillCount(pks.size());
            if (!allowedIds.isEmpty()){
                // All allowed bills are written in one batch call, before any result is reported.
                DataAdjustHelper.batchUpdatePeriod(allowedIds,periodFieldKey, targetPeriod);
                // When every loaded bill was allowed, the dialog simply closes and no per-bill
                // messages are shown.
                if (allowedIds.size() == dataEntities.length){
                    this.getView().close();
                }else {
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String,String> m : notAllowBill.entrySet()){
                        // The builder is reset on each pass, so each error message reads "billno :
                        // reason" for exactly one rejected bill.
                        sb.setLength(0);
                        String key = m.getKey();
                        String value = m.getValue();
                        sb.append(key);
                        sb.append(" : ");
                        sb.append(value);
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setLevel(ErrorLevel.Error);
                        errorInfo.setMessage(sb.toString());
                        args.getOperationResult().addErrorInfo(errorInfo);
                    }
                    // Adding the updated ids as success pks lets the operation result show the
                    // partial success next to the errors.
                    for (Object o : allowedIds) {
                        args.getOperationResult().addSuccessPkId(o);
                    }
                }
            }else {
                // When no bill qualifies, nothing is written and only a tip is shown; no error
                // info is added to the result.
                String msg = ResManager.loadKDString("\u6240\u9009\u5355\u636e\u90fd\u65e0\u6cd5\u66f4\u65b0\u671f\u95f4\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9", "UpdatePeriodFormPlugin_2", "fi-pa-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
            }
        }
    }

    private Set<Long> getOrgList(Object adjustBillId, String orgFieldName) {
        // Collects the org ids recorded for one bill. It reads the fieldvalue of every
        // pa_dataadjust_after row whose billid matches and whose fieldkey equals the org key. The
        // set collapses duplicate orgs, and try-with-resources closes the DataSet even if reading
        // fails.
        Set<Long> orgSet = new HashSet<>();
        QFilter idFilter = new QFilter("billid", "=", adjustBillId);
        QFilter fieldFilter = new QFilter("fieldkey", "=", orgFieldName);
        QFilter[] qFilters = {idFilter, fieldFilter};
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("pa.query.adjafter.org", "pa_dataadjust_after", "id, fieldkey, fieldvalue", qFilters,"")){
			for (Row row : dataSet) {
                orgSet.add(row.getLong("fieldvalue"));
			}
		}
        return orgSet;
    }

    /**
     * 检查集合中的组织下的期间是否可以使用
     * @param modelId 模型id
     * @param orgSet 组织集合
     * @param targetPeriod 目标期间
     * @return 是否
     */
    private boolean checkPeriod(Long modelId, Set<Long> orgSet, Long targetPeriod){
        // Pairs every org with the same target period. Orgs {101, 102} with period 7, for example,
        // give [(101,7), (102,7)], and all the pairs are checked in one service call.
        List<Tuple<Long,Long>> orgPeriodTupleList = new ArrayList<>(8);
        for (Long orgId : orgSet) {
            orgPeriodTupleList.add(new Tuple<>(orgId, targetPeriod));
        }
        // A bill with no org rows yields an empty list and is treated as failing, so it is
        // reported with the closed-period message.
        if (!orgPeriodTupleList.isEmpty()) {
            return PeriodServiceHelper.checkPeriodOrgTuple(modelId, orgPeriodTupleList, true);
        }
        return false;
    }
}
