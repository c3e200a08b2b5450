/*
 * Server side of the period-control dialog's "periodctrl" operation. The option variable "optkey"
 * ("openperiod" or "closeperiod") names the dialog field that holds the period. That period is
 * opened or closed for every organization that has a period state (pa_periodmanagement) under the
 * dialog's analysis model; the result message tells how many.
 */
package kd.fi.pa.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.servicehelper.PeriodServiceHelper;

/**
 * 期间打开和关闭操作插件.
 */
public class PAPeriodCtrlOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Defaults to "" when absent, which is neither open nor close, so the period stays null
        // and the check below fails.
        String optKey = this.getOption().getVariableValue("optkey", "");
        boolean open = "openperiod".equals(optKey);
        // Only the first data entity is read.
        DynamicObject ctrl = e.getDataEntities()[0];
        DynamicObject model = ctrl.getDynamicObject("analysismodel");
        // Only the two known keys are used as field names; any other key leaves the period null.
        DynamicObject period = open || "closeperiod".equals(optKey) ? ctrl.getDynamicObject(optKey) : null;
        if (model == null || period == null) {
            throw new KDBizException(ResManager.loadKDString("请选择分析模型和期间。", "PAPeriodCtrlOpPlugin_0", "fi-pa-opplugin"));
        }
        DynamicObject[] states = BusinessDataServiceHelper.load(PeriodServiceHelper.ENTITY_PERIODSTATE, "id,org,openperiods",
                new QFilter("analysismodel", QCP.equals, model.getPkValue()).toArray());
        // With no period states there is nothing to change, so the operation fails rather than
        // reporting zero organizations.
        if (states.length == 0) {
            throw new KDBizException(ResManager.loadKDString("分析模型“%s”下没有组织的期间状态。", "PAPeriodCtrlOpPlugin_1",
                    "fi-pa-opplugin", model.getString("name")));
        }
        long periodId = period.getLong("id");
        for (DynamicObject state : states) {
            DynamicObjectCollection openPeriods = state.getDynamicObjectCollection("openperiods");
            // Removing every row with the period's id first means opening leaves exactly one row
            // for it and closing clears all of them; the compare is on the referenced id in
            // "fbasedataid_id".
            openPeriods.removeIf(row -> row.getLong("fbasedataid_id") == periodId);
            if (open) {
                openPeriods.addNew().set("fbasedataid", period);
            }
        }
        // A single save writes all states after every one has been changed.
        SaveServiceHelper.save(states);
        // states.length counts every state of the model, including those where the period was
        // already open or already closed.
        String message = open ? ResManager.loadKDString("已打开期间“%1$s”，组织%2$s个。", "PAPeriodCtrlOpPlugin_2", "fi-pa-opplugin",
                period.getString("name"), states.length)
                : ResManager.loadKDString("已关闭期间“%1$s”，组织%2$s个。", "PAPeriodCtrlOpPlugin_3", "fi-pa-opplugin",
                period.getString("name"), states.length);
        this.getOperationResult().setMessage(message);
    }
}
