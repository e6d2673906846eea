// Stand-in for Kingdee's SCM common library: an inquiry's quote results.
package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

public class InquiryUtil {

    /** Counts, per supplier row, the supplier's audited quotes of the inquiry that hold a valid row; the caller saves. */
    public static void updateInquiryQuoResult(DynamicObject[] inquiries, List<String> billNos) {
        for (DynamicObject inquiry : inquiries) {
            for (DynamicObject row : inquiry.getDynamicObjectCollection("entryentity")) {
                QFilter filter = new QFilter("inquiryno", "=", inquiry.getString("billno"))
                        .and("supplier", "=", row.getLong("supplier_id"))
                        .and("billstatus", "=", BillStatusEnum.AUDIT.getVal())
                        .and("materialentry.entrystatus", "=", "A");
                row.set("entrycount", BusinessDataServiceHelper.load("quo_quote", "id", new QFilter[] {filter}).length);
            }
        }
    }
}
