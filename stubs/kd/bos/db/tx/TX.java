// Stand-in for the Kingdee BOS platform: opens a transaction on the host's store.
package kd.bos.db.tx;

import kd.bos.orm.Store;

public class TX {

    public static TXHandle requiresNew(String name) {
        return new TXHandle(Store.snapshot());
    }
}
