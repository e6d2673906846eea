// Stand-in for the quo app's inquiry service: it runs the supplier portal's own rules on the host's store.
package kd.scm.quo.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.scp.common.helper.InquiryBizHandleHelper;
import kd.scm.scp.formplugin.mobile.inquiry.ScpInquiryMobList;

public class QuoInquiryServiceImpl implements IQuoInquiryService {

    /** The inquiries open to all suppliers or naming one of the user's, kept when the list's pending rule holds. */
    @Override
    public Map<String, Object> getInquiryTodoInfos() {
        DynamicObjectCollection rows = new DynamicObjectCollection(null);
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        for (DynamicObject inquiry : BusinessDataServiceHelper.load("quo_inquiry", "id", null)) {
            if (!"2".equals(inquiry.getString("supscope")) || inquiry.getDynamicObjectCollection("entryentity")
                    .stream().anyMatch(row -> suppliers.contains(row.getLong("supplier_id")))) {
                rows.add(inquiry);
            }
        }
        Map<String, Object> result = new HashMap<>(1);
        InquiryBizHandleHelper.setInquiryStatus(rows);
        result.put("ids1", ScpInquiryMobList.getInqMyStatusIds(rows));
        return result;
    }

    @Override
    public Map<String, Object> verifyUnQuote(Object pk) {
        return InquiryBizHandleHelper.verifyUnquote(BusinessDataServiceHelper.loadSingle(pk, "quo_inquiry"));
    }

    @Override
    public boolean confirmUnquote(Object pk) {
        InquiryBizHandleHelper.confirmUnquote(BusinessDataServiceHelper.loadSingle(pk, "quo_inquiry"));
        return true;
    }
}
