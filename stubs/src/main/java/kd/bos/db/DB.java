// Stand-in for the host platform's DB: ids from the in-memory store's sequence.
package kd.bos.db;

import kd.bos.host.Store;

public class DB {
    public static long genGlobalLongId() {
        return Store.current().newId();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.current().newId();
        }
        return ids;
    }
}
