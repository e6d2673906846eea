// Stand-in for Kingdee's SCM common library: the signed-in user's business partners (bos_bizpartneruser records
// link users and partners), their suppliers and their users.
package kd.scm.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Finds the signed-in user's business partners through bos_bizpartneruser, then those partners'
 * suppliers or users, each as a list of ids without duplicates.
 */
public class BizPartnerUtil {

    public static List<Long> getBizPartnerIds() {
        return ids("bos_bizpartneruser", new QFilter("user", "=", RequestContext.get().getUserId()), "bizpartner");
    }

    public static List<Long> getSupplierByUserOfBizPartner() {
        return ids("bd_supplier", new QFilter("bizpartner", "in", getBizPartnerIds()), "id");
    }

    public static List<Long> getSupUserIds() {
        return ids("bos_bizpartneruser", new QFilter("bizpartner", "in", getBizPartnerIds()), "user");
    }

    private static List<Long> ids(String entity, QFilter filter, String field) {
        return Arrays.stream(BusinessDataServiceHelper.load(entity, field, new QFilter[] {filter}))
                .map(found -> found.getLong(field)).distinct().collect(Collectors.toList());
    }
}
