// Stand-in for the Kingdee BOS platform: function permissions, from the grant records (perm_grant) in the host's store.
package kd.bos.servicehelper.permission;

import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {

    /** True when a grant record gives the user that permission item on the entity of the app in the org. */
    public static boolean checkPermission(Long userId, Long orgId, String appId, String entity, String permItem) {
        QFilter filter = new QFilter("user", "=", userId).and("org", "=", orgId).and("app", "=", appId)
                .and("entity", "=", entity).and("permitem", "=", permItem);
        return !Store.select("perm_grant", new QFilter[] {filter}, null).isEmpty();
    }
}
