package kd.fi.pa.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Batch updates of data adjustment bills (pa_dataadjust) and their stored after-adjustment values
 * (pa_dataadjust_after, one row per bill and field key).
 */
public class DataAdjustHelper {
    /**
     * Moves the bills to the target period: the header period, and the stored values of the
     * period field (periodFieldKey, the period dimension number plus "_p").
     */
    public static void batchUpdatePeriod(List<Object> billIds, String periodFieldKey, Long targetPeriod) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("pa_dataadjust", "id,period",
                new QFilter[]{new QFilter("id", "in", billIds)});
        for (DynamicObject bill : bills) {
            bill.set("period", targetPeriod);
        }
        DynamicObject[] periodValues = BusinessDataServiceHelper.load("pa_dataadjust_after", "id,fieldvalue",
                new QFilter[]{new QFilter("billid", "in", billIds), new QFilter("fieldkey", "=", periodFieldKey)});
        for (DynamicObject value : periodValues) {
            value.set("fieldvalue", String.valueOf(targetPeriod));
        }
        SaveServiceHelper.save(bills);
        SaveServiceHelper.save(periodValues);
    }
}
