// Stand-in for the host platform's SaveServiceHelper: writes records to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pks[i] = Store.current().save(dataEntities[i].getDynamicObjectType().getName(), dataEntities[i]);
        }
        return pks;
    }
}
