// Stand-in for the host platform's TXHandle: markRollback() undoes what was written inside it.
package kd.bos.db.tx;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final Store store = Store.current();
    private boolean open = true;

    TXHandle() {
        store.begin();
    }

    public void markRollback() {
        if (open) {
            open = false;
            store.end(true);
        }
    }

    @Override
    public void close() {
        if (open) {
            open = false;
            store.end(false);
        }
    }
}
