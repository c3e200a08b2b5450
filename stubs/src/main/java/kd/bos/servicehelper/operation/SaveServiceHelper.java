// Stand-in for the host platform's SaveServiceHelper: writes records to the in-memory store as they are, with no operation around them.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            Store.current().save(o.getDynamicObjectType().getName(), o);
        }
        return objs;
    }
}
