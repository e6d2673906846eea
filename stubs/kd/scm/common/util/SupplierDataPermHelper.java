// Stand-in for Kingdee's SCM common library: a supplier user's data permission on a bill.
package kd.scm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SupplierDataPermHelper {

    /** Succeeds when one of the user's suppliers stands in the bill's supplier entry. */
    public static Map<String, Object> verifySupplierEntryDataPerm(String entity, Object pk) {
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entity);
        boolean named = bill != null && bill.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(row -> suppliers.contains(row.getLong("supplier_id")));
        Map<String, Object> result = new HashMap<>(2);
        result.put("succed", named);
        result.put("message", named ? null : "您的供应商不在该单据中，无权查看。");
        return result;
    }
}
