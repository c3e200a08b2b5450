// Stand-in for the host platform's OperationServiceHelper: runs an entity's operation on records without a form.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {
    /** "save": each record is stored unless another record of the entity already has its number. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"save".equals(operationKey)) {
            throw new IllegalArgumentException("operation not known here: " + operationKey);
        }
        for (DynamicObject obj : dataEntities) {
            if (obj.containsProperty("number") && obj.getString("number") != null && !Store.current().find(entityNumber,
                    new QFilter("number", "=", obj.getString("number")), new QFilter("id", "!=", obj.getPkValue())).isEmpty()) {
                result.addErrorInfo(new OperateErrorInfo("number " + obj.getString("number") + " already exists"));
            } else {
                Operations.save(entityNumber, obj, null, result);
            }
        }
        return result;
    }
}
