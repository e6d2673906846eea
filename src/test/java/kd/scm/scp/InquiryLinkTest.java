package kd.scm.scp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormView;
import kd.bos.host.Start;

/** An inquiry opened by link in the mobile bill form, and its details folded. */
class InquiryLinkTest extends PortalTestBase {

    @Test
    void linkOpensTheInquiryAndFoldsItsDetails() {
        FormView bill = Start.openByLink(ids.get("inquiry1"));
        assertNull(bill.cancelMessage);
        assertEquals(Map.of("up", false, "downflex", false, "down", true), bill.visible);
        bill.click("down");
        assertEquals(Map.of("up", true, "downflex", true, "down", false), bill.visible);
        bill.click("up");
        assertEquals(Map.of("up", false, "downflex", false, "down", true), bill.visible);
    }

    @Test
    void linkIsCancelledWithoutBillOrgPermissionOrSupplier() {
        assertEquals("当前单据不存在或被删除，请检查。", Start.openByLink("").cancelMessage);

        update(2, bill -> bill.getDynamicObjectCollection("entryentity").clear());
        assertEquals("您的供应商不在该单据中，无权查看。", Start.openByLink(ids.get("inquiry2")).cancelMessage);

        update(1, bill -> bill.set("org", null));
        assertEquals("PC端单据“quo_inquiry-INQ-001”的主业务组织不能为空，请检查。",
                Start.openByLink(ids.get("inquiry1")).cancelMessage);

        RequestContext.get().setUserId(Start.save("bos_user", "name", "其他用户").getLong("id"));
        FormView bill = Start.openByLink(ids.get("inquiry2"));
        assertEquals("无“询价单”查询权限， 请联系管理员。", bill.cancelMessage);
        assertEquals(Map.of(), bill.visible);
    }
}
