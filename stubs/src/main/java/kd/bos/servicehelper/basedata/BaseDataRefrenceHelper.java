// Stand-in for the host platform's BaseDataRefrenceHelper: whether any stored record refers to a basedata record.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Store;

public class BaseDataRefrenceHelper {
    /** True when a basedata or multi-basedata field of another stored record (or of its entries) holds this pk. */
    public static boolean isRefrenced(String entity, Object pk) {
        for (String other : Store.current().entities()) {
            for (DynamicObject o : Store.current().all(other)) {
                if (!(other.equals(entity) && Store.normId(pk).equals(Store.normId(o.getPkValue()))) && refers(o, entity, pk)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject row, String entity, Object pk) {
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if (p instanceof MulBasedataProp) {
                if (entity.equals(((MulBasedataProp) p).getBaseEntityId())
                        && row.getDynamicObjectCollection(p.getName()).stream().anyMatch(r -> Store.normId(pk).equals(Store.normId(r.get("fbasedataid_id"))))) {
                    return true;
                }
            } else if (p instanceof EntryProp) {
                for (DynamicObject r : row.getDynamicObjectCollection(p.getName())) {
                    if (refers(r, entity, pk)) {
                        return true;
                    }
                }
            } else if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId())
                    && Store.normId(pk).equals(Store.normId(row.get(p.getName() + "_id")))) {
                return true;
            }
        }
        return false;
    }
}
