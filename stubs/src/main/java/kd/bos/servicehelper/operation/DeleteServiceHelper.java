// Stand-in for the host platform's DeleteServiceHelper: removes the records that pass the filters from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject o : Store.current().find(entity, filters)) {
            if (Store.current().delete(entity, o.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
