// Stand-in for Kingdee's SCM common library: the conversion of a source bill into a new target bill.
package kd.scm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillPushAssistUtil {

    /**
     * Makes and saves a target bill from the source bill, one row per source row named in {@code entryValues}
     * (which also gives that row's values); the supplier comes from {@code headValues}, or when 0 the user's first.
     *
     * @return the source bill number with the new bill's id
     */
    public static Map<String, Object> pushBill(String srcBillNo, String srcEntity, String tgtEntity,
            Map<Long, Map<String, Object>> entryValues, Map<String, Long> headValues) {
        QFilter byNo = new QFilter("billno", "=", srcBillNo);
        DynamicObject[] sources = BusinessDataServiceHelper.load(srcEntity, "id", new QFilter[] {byNo});
        if (sources.length == 0) {
            throw new KDBizException("Source bill " + srcBillNo + " of " + srcEntity + " does not exist.");
        }
        DynamicObject source = sources[0];
        int made = BusinessDataServiceHelper.load(tgtEntity, "id",
                new QFilter[] {new QFilter("inquiryno", "=", srcBillNo)}).length;
        Long supplierId = headValues.get("supplier");
        if (supplierId == null || supplierId == 0L) {
            List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
            if (suppliers.isEmpty()) {
                throw new KDBizException("The user has no supplier.");
            }
            supplierId = suppliers.get(0);
        }
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(tgtEntity);
        target.set("billno", srcBillNo + "-" + (made + 1));
        target.set("inquiryno", srcBillNo);
        target.set("turns", source.get("turns"));
        target.set("curr", source.get("curr"));
        target.set("org", source.get("org"));
        target.set("billstatus", "A");
        target.set("billdate", TimeServiceHelper.now());
        target.set("supplier", supplierId);
        target.set("bizpartner", target.get("supplier.bizpartner"));
        for (DynamicObject row : source.getDynamicObjectCollection("materialentry")) {
            Map<String, Object> values = entryValues.get(row.getLong("id"));
            if (values == null) {
                continue;
            }
            DynamicObject entry = target.getDynamicObjectCollection("materialentry").addNew();
            entry.set("srcentryid", row.getString("id"));
            entry.set("material", row.get("material"));
            entry.set("unit", row.get("unit"));
            entry.set("entrystatus", "A");
            entry.set("quoturns", source.getString("turns"));
            values.forEach(entry::set);
        }
        SaveServiceHelper.save(new DynamicObject[] {target});
        Map<String, Object> result = new HashMap<>(1);
        result.put(srcBillNo, target.getPkValue());
        return result;
    }
}
