package kd.scm.scp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;

/** The quote tool, the input form, submitting and leaving. */
class QuoteToolTest extends PortalTestBase {

    @Test
    void toolOpensWithTheInquiryItsSuppliersAndRows() throws Exception {
        Date noon = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2099-01-02 12:30:00");
        update(1, bill -> bill.set("enddate", noon));
        FormView tool = openTool(1);
        DataModel model = tool.getModel();
        assertEquals("INQ-001", model.getValue("billno"));
        assertEquals("紧固件询价", model.getValue("quotetitle"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), model.getValue("billdateview"));
        assertEquals(ids.get("org"), model.getValue("org_id"));
        assertEquals(ids.get("curr"), model.getValue("curr_id"));
        assertEquals("2", model.getValue("supscope"));
        assertEquals(false, model.getValue("totalinquiry"));
        assertEquals(noon, model.getValue("enddate"));
        assertEquals(ids.get("supplier"), model.getEntryEntity("quoinfoentry").get(0).get("supplier_id"));
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(materialRow(inquiry(1), 1).getPkValue(), rows.get(1).get("entryid"));
        assertEquals(new BigDecimal("20"), rows.get(1).getBigDecimal("qty"));
        assertEquals("千克", rows.get(1).getString("unit.name"));
        assertEquals(false, tool.visible.get("errtipsentryflex#1"));
        tool.click("down");
        assertEquals(true, tool.visible.get("downflex"));
        tool.click("up");
        assertEquals(false, tool.visible.get("downflex"));
    }

    @Test
    void rowsOfEarlierRoundsKeepTheLastAuditedPriceAndAreNotEditable() {
        quote(1, "C", "2.26");
        update(1, bill -> {
            bill.set("turns", "2");
            supplierRow(bill).set("entryturns", 2);
            materialRow(bill, 1).set("newestturns", "2");
        });
        FormView tool = openTool(1);
        DynamicObjectCollection rows = tool.getModel().getEntryEntity("entryentity");
        assertEquals(new BigDecimal("2.26"), rows.get(0).getBigDecimal("taxprice"));
        assertEquals(ids.get("taxrate"), rows.get(0).get("taxrateid_id"));
        assertNull(rows.get(1).getDynamicObject("taxrateid"));
        tool.click("enter");
        assertEquals(false, tool.shownForm.enabled.get("flexpanelap"));
        tool.shownForm.click("next");
        assertEquals(true, tool.shownForm.enabled.get("flexpanelap"));
    }

    @Test
    void inputShowsThePickedRowAndKeepsWhatWasTyped() {
        FormView tool = openTool(1);
        tool.getModel().setEntryCurrentRowIndex("entryentity", 1);
        tool.click("enter");
        FormView input = tool.shownForm;
        assertEquals(new BigDecimal("20"), input.getModel().getValue("qty"));
        assertEquals("20", input.properties.get("qtylabel").get("text"));
        assertEquals("千克", input.properties.get("unitlabel").get("text"));
        input.getModel().setValue("taxprice", new BigDecimal("95.5"));
        input.click("last");
        assertEquals(new BigDecimal("100"), input.getModel().getValue("qty"));
        input.click("next");
        assertEquals(new BigDecimal("95.5"), input.getModel().getValue("taxprice"));
    }

    @Test
    void inputButtonsFollowThePositionOfTheRow() {
        update(1, bill -> {
            DynamicObject third = bill.getDynamicObjectCollection("materialentry").addNew();
            third.set("material", materialRow(bill, 0).get("material"));
            third.set("unit", materialRow(bill, 0).get("unit"));
            third.set("qty", BigDecimal.ONE);
        });
        FormView tool = openTool(1);
        tool.click("enter");
        FormView input = tool.shownForm;
        assertButtons(input, "last", false, true, "next", true, true, "back", true, true, "finish", null, false);
        input.click("next");
        assertButtons(input, "last", true, true, "next", true, true, "back", true, true, "finish", null, false);
        input.click("next");
        assertButtons(input, "last", true, true, "next", false, true, "back", true, false, "finish", true, true);

        update(2, bill -> bill.getDynamicObjectCollection("materialentry").remove(1));
        tool = openTool(2);
        tool.click("enter");
        assertButtons(tool.shownForm, "last", false, true, "next", false, true, "back", null, false, "finish", true,
                true);
        assertEquals("#999999", tool.shownForm.properties.get("next").get("backcolor"));
    }

    /** key, enabled, visible; four times. */
    private static void assertButtons(FormView input, Object... expected) {
        for (int i = 0; i < expected.length; i += 3) {
            assertEquals(expected[i + 1], input.enabled.get(expected[i]), "enabled " + expected[i]);
            assertEquals(expected[i + 2], input.visible.get(expected[i]), "visible " + expected[i]);
        }
    }

    @Test
    void toolTakesThePricesBack() {
        FormView tool = openTool(1);
        FormView input = enterPrices(tool, "2.26", "95.50");
        assertTrue(input.closed);
        DynamicObjectCollection rows = tool.getModel().getEntryEntity("entryentity");
        assertEquals(new BigDecimal("226.00"), rows.get(0).getBigDecimal("taxamount"));
        assertEquals(new BigDecimal("1910.00"), rows.get(1).getBigDecimal("taxamount"));
        assertEquals(ids.get("taxrate"), rows.get(1).get("taxrateid_id"));
        assertEquals(new BigDecimal("2136.00"), tool.getModel().getValue("sumtaxamount"));
        assertEquals(true, tool.visible.get("taxamountcardentry#1"));
        assertEquals(Map.of("text", new BigDecimal("20")), tool.properties.get("qtylabel#1").get("qtylabel"));

        tool.click("enter");
        tool.shownForm.close();
        assertEquals(new BigDecimal("2136.00"), tool.getModel().getValue("sumtaxamount"));
    }

    @Test
    void wholeInquiryShowsTheUnpricedRowsAndRefusesToSubmitThem() {
        update(1, bill -> bill.set("totalinquiry", true));
        FormView tool = openTool(1);
        enterPrices(tool, "2.26", null);
        assertEquals(false, tool.visible.get("errtipsentryflex#0"));
        assertEquals(true, tool.visible.get("errtipsentryflex#1"));
        tool.click("submit");
        assertEquals("tip: 询价单是整单询价，请对全部商品进行报价。", lastNotification(tool));
        assertNull(tool.confirmMessage);
    }

    @Test
    void submitMakesAnAuditedQuoteAndRefreshesTheList() {
        FormView tool = openTool(1);
        enterPrices(tool, "2.26", "95.50");
        list.listRows = null;
        tool.click("submit");
        tool.answerConfirm(MessageBoxResult.Yes);
        assertEquals("success: 提交成功。", lastNotification(tool));
        assertTrue(tool.closed);
        assertNotNull(list.listRows);
        DynamicObject[] quotes = quotesOf("INQ-001");
        assertEquals(1, quotes.length);
        assertEquals("C", quotes[0].getString("billstatus"));
        assertEquals(ids.get("supplier"), quotes[0].get("supplier_id"));
        assertEquals(ids.get("partner"), quotes[0].get("bizpartner_id"));
        DynamicObject row = quotes[0].getDynamicObjectCollection("materialentry").get(1);
        assertEquals(materialRow(inquiry(1), 1).getString("id"), row.getString("srcentryid"));
        assertEquals(new BigDecimal("84.51"), row.getBigDecimal("price"));
        assertEquals(new BigDecimal("95.50"), row.getBigDecimal("taxprice"));
        assertEquals(new BigDecimal("13"), row.getBigDecimal("taxrate"));
        assertEquals(new BigDecimal("20"), row.getBigDecimal("qty"));
        assertEquals(ids.get("curr"), row.get("quotecurr_id"));
    }

    @Test
    void submitIsRefusedWithoutPricesAndRolledBackWhenThePushFails() {
        FormView tool = openTool(2);
        tool.click("submit");
        assertEquals("tip: 请至少对一个商品进行有效报价。", lastNotification(tool));
        assertNull(tool.confirmMessage);

        enterPrices(tool, "2.26", null);
        tool.getModel().setValue("billno", "INQ-404");
        tool.click("submit");
        tool.answerConfirm(MessageBoxResult.Yes);
        assertTrue(lastNotification(tool).startsWith("tip: 生成报价单失败，请稍后再试。错误为：Source bill INQ-404"));
        assertFalse(tool.closed);
        assertEquals(0, quotesOf("INQ-404").length + quotesOf("INQ-002").length);
    }

    @Test
    void backClosesTheToolWithoutSavingAndRefreshesTheList() {
        FormView tool = openTool(1);
        enterPrices(tool, "2.26", "95.50");
        list.listRows = null;
        tool.click("back");
        tool.answerConfirm(MessageBoxResult.Yes);
        assertTrue(tool.closed);
        assertEquals(List.of("INQ-001", "INQ-002"), billNos(list));
        assertEquals(0, quotesOf("INQ-001").length);
    }
}
