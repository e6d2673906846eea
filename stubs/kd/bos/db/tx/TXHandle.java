// Stand-in for the Kingdee BOS platform: a transaction; closed after markRollback it puts the store back.
package kd.bos.db.tx;

import kd.bos.orm.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot;
    private boolean rollback;

    TXHandle(Object snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
