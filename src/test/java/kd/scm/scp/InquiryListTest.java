package kd.scm.scp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.host.Start;
import kd.scm.scp.common.helper.InquiryBizHandleHelper;
import kd.scm.scp.formplugin.mobile.inquiry.ScpInquiryMobList;

/** The pending list, quote and decline from it, the supplier statuses of its rows. */
class InquiryListTest extends PortalTestBase {
    private static final Date PAST = new Date(System.currentTimeMillis() - 3600_000L);

    @Test
    void listShowsOnlyInquiriesStillToQuote() {
        assertEquals(List.of("INQ-001", "INQ-002"), billNos(Start.openList()));
        update(1, bill -> supplierRow(bill).set("supentrystatus", "B"));
        update(2, bill -> supplierRow(bill).set("deadline", PAST));
        assertEquals(List.of(), billNos(Start.openList()));
    }

    @Test
    void quoteOpensTheToolWithTheInquiry() {
        FormView list = Start.openList();
        list.runListOperation("quote", ids.get("inquiry1"));
        FormView tool = list.shownForm;
        assertEquals("scp_mobquotetool", tool.getFormShowParameter().getFormId());
        assertEquals(ShowType.Floating, tool.getFormShowParameter().getOpenStyle().getShowType());
        Map<?, ?> base = (Map<?, ?>) tool.getFormShowParameter().getCustomParam("baseinfocustparams");
        assertEquals("INQ-001", base.get("billno"));
        assertEquals(ids.get("org"), base.get("org"));
        assertEquals(List.of(ids.get("supplier")), tool.getFormShowParameter().getCustomParam("quoterinfocustparams"));
        assertEquals(2, ((List<?>) tool.getFormShowParameter().getCustomParam("itemdetailscustparams")).size());
        Map<?, ?> enable = (Map<?, ?>) tool.getFormShowParameter().getCustomParam("custom_material_entry_enable");
        assertEquals(Map.of(materialRow(inquiry(1), 0).getString("id"), true,
                materialRow(inquiry(1), 1).getString("id"), true), enable);

        update(1, bill -> materialRow(bill, 1).set("unit", null));
        list.runListOperation("quote", ids.get("inquiry1"));
        assertNull(list.shownForm.getModel().getEntryEntity("entryentity").get(1).get("unit"));
    }

    @Test
    void quoteIsRefusedOutOfQuotationWhenDeclinedOrPastDeadline() {
        assertEquals("error: 项目状态不是待报价，不允许报价。", refusedQuote(bill -> bill.set("bizstatus", "B")));
        assertEquals("error: 我的状态为不报价,不允许报价。", refusedQuote(bill -> {
            bill.set("bizstatus", "A");
            supplierRow(bill).set("supentrystatus", "B");
        }));
        assertEquals("error: 报价截止时间已过，不允许报价。", refusedQuote(bill -> {
            supplierRow(bill).set("supentrystatus", null);
            supplierRow(bill).set("deadline", PAST);
        }));
    }

    private String refusedQuote(Consumer<DynamicObject> change) {
        update(1, change);
        FormView list = Start.openList();
        list.runListOperation("quote", ids.get("inquiry1"));
        assertNull(list.shownForm);
        return lastNotification(list);
    }

    @Test
    void declineMarksTheSupplierAndVoidsItsOpenQuotes() {
        DynamicObject openQuote = quote(2, "A", "9.00");
        FormView list = Start.openList();
        list.runListOperation("unquote", ids.get("inquiry2"));
        assertNotNull(list.confirmMessage);
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("success: 不报价成功。", lastNotification(list));
        assertEquals(List.of("INQ-001"), billNos(list));
        DynamicObjectCollection rows = inquiry(2).getDynamicObjectCollection("entryentity");
        DynamicObject declined = rows.get(rows.size() - 1);
        assertEquals(ids.get("user"), declined.get("quoter"));
        assertEquals("B", declined.getString("supentrystatus"));
        assertNotNull(declined.getDate("quotedate"));
        assertEquals(0, declined.getInt("entrycount"));
        DynamicObject voided = quotesOf("INQ-002")[0];
        assertEquals(openQuote.getPkValue(), voided.getPkValue());
        assertEquals("B", voided.getDynamicObjectCollection("materialentry").get(0).getString("entrystatus"));
    }

    @Test
    void declineIsRefusedWhenDeclinedQuotedOrPastDeadline() {
        FormView list = Start.openList();
        list.runListOperation("unquote", ids.get("inquiry2"));
        list.answerConfirm(MessageBoxResult.Yes);
        list.runListOperation("unquote", ids.get("inquiry2"));
        assertEquals("error: 您已做不报价处理,无需重复处理。", lastNotification(list));

        quote(1, "C", "2.26");
        list.runListOperation("unquote", ids.get("inquiry1"));
        assertEquals("error: 已有报价单,不能做不报价处理。", lastNotification(list));

        update(1, bill -> {
            bill.set("turns", "2");
            bill.set("enddate", PAST);
        });
        list.runListOperation("unquote", ids.get("inquiry1"));
        assertEquals("error: 报价截止日期已过,不能做不报价处理。", lastNotification(list));
        assertNull(list.confirmMessage);
        assertEquals(1, inquiry(1).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void supplierStatusFollowsTheSupplierRowTheStatusAndTheDeadline() {
        update(2, bill -> bill.set("enddate", PAST));
        DynamicObjectCollection rows = rows(inquiry(1), inquiry(2));
        InquiryBizHandleHelper.setSupplierStatus(rows);
        assertEquals("Y", rows.get(0).getString("supplierstatus"));
        assertEquals("Z", rows.get(1).getString("supplierstatus"));

        update(1, bill -> supplierRow(bill).set("supentrystatus", "C"));
        update(2, bill -> bill.set("bizstatus", "B"));
        rows = rows(inquiry(1), inquiry(2));
        InquiryBizHandleHelper.setSupplierStatus(rows);
        assertEquals("C", rows.get(0).getString("supplierstatus"));
        assertEquals("Z", rows.get(1).getString("supplierstatus"));
    }

    @Test
    void inquiryStatusComesFromTheSupplierRowOrElseTheInquiry() {
        update(1, bill -> {
            supplierRow(bill).set("supplierbizstatus", "C");
            supplierRow(bill).set("entryturns", 2);
            DynamicObject adopted = bill.getDynamicObjectCollection("entryentity").addNew();
            adopted.set("supplier", ids.get("supplier"));
            adopted.set("deadline", PAST);
            adopted.set("supentrystatus", "C");
        });
        update(2, bill -> {
            bill.getDynamicObjectCollection("entryentity").clear();
            bill.set("turns", "2");
            bill.set("bizstatus", "B");
            bill.getDynamicObjectCollection("entrylog").addNew().set("turns_log", "1");
            bill.getDynamicObjectCollection("entrylog").get(0).set("logdeadline", PAST);
        });
        DynamicObjectCollection rows = rows(inquiry(1), inquiry(2));
        InquiryBizHandleHelper.setInquiryStatus(rows);
        assertEquals("C", rows.get(0).getString("supplierprostatus"));
        assertEquals("C", rows.get(0).getString("supplierstatus"));
        assertTrue(rows.get(0).getDate("enddate").after(new Date()));
        assertEquals("2", rows.get(0).getString("turns"));
        assertEquals(PAST, rows.get(1).getDate("enddate"));
        assertEquals("B", rows.get(1).getString("supplierprostatus"));
        assertEquals("Z", rows.get(1).getString("supplierstatus"));
        assertEquals("1", rows.get(1).getString("turns"));
        assertTrue(ScpInquiryMobList.getInqMyStatusIds(rows).isEmpty());
    }

    private static DynamicObjectCollection rows(DynamicObject... bills) {
        DynamicObjectCollection rows = new DynamicObjectCollection(null);
        rows.addAll(List.of(bills));
        return rows;
    }
}
