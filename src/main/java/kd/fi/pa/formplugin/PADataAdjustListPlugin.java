package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.pa.dataadjust.DataAdjustBaseInfo;
import kd.fi.pa.formplugin.dataadjust.PADataadjustBizformPlugin;

/**
 * List plugin of the adjustment bills: a bill that switched its analysis model comes back here
 * with its head, and a new bill for that model opens.
 */
public class PADataAdjustListPlugin extends AbstractListPlugin {

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (PADataadjustBizformPlugin.SWITCHANALYSISMODEL_CONFIRM_CALLBACK.equals(e.getActionId()) && e.getReturnData() instanceof DataAdjustBaseInfo) {
            DataAdjustBaseInfo baseInfo = (DataAdjustBaseInfo) e.getReturnData();
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("pa_dataadjust");
            parameter.setCustomParam(PADataadjustBizformPlugin.DATAADJUSTBASEINFO_PARAM, JSON.toJSONString(baseInfo));
            parameter.setCustomParam("ANALYSISMODELPK", baseInfo.getAnalysismodel());
            getView().showForm(parameter);
        }
    }
}
