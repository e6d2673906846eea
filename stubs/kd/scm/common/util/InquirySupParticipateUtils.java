// Stand-in for Kingdee's SCM common library: a supplier's process status on an inquiry.
package kd.scm.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.TimeServiceHelper;

public class InquirySupParticipateUtils {

    /** The supplier's business status when set; else "A" (open) while the deadline is unset or ahead, "B" (closed). */
    public static void setSupProStatus(DynamicObject row, Date deadline, String field, String supplierBizStatus) {
        if (!StringUtils.isBlank(supplierBizStatus)) {
            row.set(field, supplierBizStatus);
        } else {
            row.set(field, deadline == null || deadline.after(TimeServiceHelper.now()) ? "A" : "B");
        }
    }
}
