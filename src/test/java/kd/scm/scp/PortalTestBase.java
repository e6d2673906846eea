package kd.scm.scp;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The shared fixture: the start's store (a signed-in supplier user, two inquiries) and the user's actions. */
abstract class PortalTestBase {
    protected Map<String, Object> ids;

    @BeforeEach
    void seed() {
        ids = Start.seed();
    }

    protected DynamicObject inquiry(int number) {
        return BusinessDataServiceHelper.loadSingle(ids.get("inquiry" + number), "quo_inquiry");
    }

    protected void update(int number, Consumer<DynamicObject> change) {
        DynamicObject bill = inquiry(number);
        change.accept(bill);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    protected static DynamicObject supplierRow(DynamicObject inquiry) {
        return inquiry.getDynamicObjectCollection("entryentity").get(0);
    }

    protected static DynamicObject materialRow(DynamicObject inquiry, int row) {
        return inquiry.getDynamicObjectCollection("materialentry").get(row);
    }

    /** A quote bill of the user's supplier for the inquiry's first row. */
    protected DynamicObject quote(int number, String billStatus, String taxPrice) {
        String inquiryNo = inquiry(number).getString("billno");
        DynamicObject source = materialRow(inquiry(number), 0);
        DynamicObject quote = Start.set(BusinessDataServiceHelper.newDynamicObject("quo_quote"), "billno",
                inquiryNo + "-Q", "inquiryno", inquiryNo, "turns", "1", "billstatus", billStatus, "supplier",
                ids.get("supplier"), "bizpartner", ids.get("partner"), "curr", ids.get("curr"));
        Start.set(quote.getDynamicObjectCollection("materialentry").addNew(), "srcentryid", source.getString("id"),
                "entrystatus", "A", "quoturns", "1", "taxrateid", ids.get("taxrate"), "taxrate", new BigDecimal("13"),
                "taxprice", new BigDecimal(taxPrice), "price", new BigDecimal("2.00"), "quotecurr", ids.get("curr"),
                "exrate", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[] {quote});
        return quote;
    }

    protected static DynamicObject[] quotesOf(String inquiryNo) {
        return BusinessDataServiceHelper.load("quo_quote", "id", new QFilter[] {new QFilter("inquiryno", "=", inquiryNo)});
    }

    /** The list the last tool was opened from. */
    protected FormView list;

    protected FormView openTool(int number) {
        list = Start.openList();
        list.runListOperation("quote", ids.get("inquiry" + number));
        return list.shownForm;
    }

    /** In the tool: enter from the first row, type each row's tax rate and tax price (null: none), finish. */
    protected FormView enterPrices(FormView tool, String... taxPrices) {
        tool.getModel().setEntryCurrentRowIndex("entryentity", 0);
        tool.click("enter");
        FormView input = tool.shownForm;
        for (int row = 0; row < taxPrices.length; row++) {
            if (taxPrices[row] != null) {
                input.getModel().setValue("taxrateid", ids.get("taxrate"));
                input.getModel().setValue("taxrate", new BigDecimal("13"));
                input.getModel().setValue("taxprice", new BigDecimal(taxPrices[row]));
            }
            input.click(row + 1 < taxPrices.length ? "next" : "finish");
        }
        return input;
    }

    protected static String lastNotification(FormView view) {
        return view.notifications.isEmpty() ? null : view.notifications.get(view.notifications.size() - 1);
    }

    protected static List<String> billNos(FormView list) {
        return Arrays.stream(list.listRows).map(row -> row.getString("billno")).collect(Collectors.toList());
    }
}
