// Stand-in for the host platform's ORM: id generation from the in-memory store.
package kd.bos.orm;

import kd.bos.db.DB;

public class ORM {
    private static final ORM INSTANCE = new ORM();

    public static ORM create() {
        return INSTANCE;
    }

    public long[] genLongIds(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, int count) {
        return DB.genGlobalLongIds(count);
    }
}
