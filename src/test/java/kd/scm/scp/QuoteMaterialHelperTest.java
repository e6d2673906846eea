package kd.scm.scp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Start;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.scp.helper.QuoteMaterialHelper;

/** The last round's prices of the supplier's audited quotes. */
class QuoteMaterialHelperTest extends PortalTestBase {

    @Test
    void pricesComeFromTheSuppliersAuditedValidQuotes() {
        quote(1, "C", "2.26");
        quote(1, "A", "9.99");
        String source = materialRow(inquiry(1), 0).getString("id");
        Map<String, Map<String, Object>> prices = QuoteMaterialHelper.getPriceInfoMap("INQ-001", null);
        assertEquals(Set.of(source), prices.keySet());
        Map<String, Object> price = prices.get(source);
        assertEquals(new BigDecimal("2.26"), price.get("taxprice"));
        assertEquals(new BigDecimal("2.00"), price.get("price"));
        assertEquals(new BigDecimal("13"), price.get("taxrate"));
        assertEquals(ids.get("taxrate"), ((DynamicObject) price.get("taxrateid")).getPkValue());
        assertEquals(BigDecimal.ONE, price.get("exrate"));
        assertEquals("0", price.get("entryquotation"));
        assertEquals("1", price.get("quoturns"));
        assertEquals(prices.keySet(), QuoteMaterialHelper.getPriceInfoMap("INQ-001", (Long) ids.get("supplier")).keySet());

        RequestContext.get().setUserId(Start.save("bos_user", "name", "其他用户").getLong("id"));
        assertTrue(QuoteMaterialHelper.getPriceInfoMap("INQ-001", null).isEmpty());
    }

    @Test
    void theLatestAuditedRoundWins() {
        DynamicObject first = quote(1, "C", "2.26");
        first.set("billdate", new Date(System.currentTimeMillis() - 86_400_000L));
        SaveServiceHelper.save(new DynamicObject[] {first});
        DynamicObject latest = quote(1, "C", "2.10");
        latest.set("billdate", new Date());
        latest.getDynamicObjectCollection("materialentry").get(0).set("quoturns", "2");
        SaveServiceHelper.save(new DynamicObject[] {latest});
        Map<String, Object> price = QuoteMaterialHelper.getPriceInfoMap("INQ-001", null)
                .get(materialRow(inquiry(1), 0).getString("id"));
        assertEquals(new BigDecimal("2.10"), price.get("taxprice"));
        assertEquals("2", price.get("quoturns"));
    }

    @Test
    void aDisabledTaxRateOrAMissingCurrencySkipsOnlyThatRow() {
        DynamicObject quote = quote(1, "C", "2.26");
        setEnable("bd_taxrate", ids.get("taxrate"), false);
        assertTrue(QuoteMaterialHelper.getPriceInfoMap("INQ-001", null).isEmpty());
        setEnable("bd_taxrate", ids.get("taxrate"), true);
        setEnable("bd_currency", ids.get("curr"), false);
        assertTrue(QuoteMaterialHelper.getPriceInfoMap("INQ-001", null).isEmpty());
        setEnable("bd_currency", ids.get("curr"), true);
        String second = withSecondRow(quote, null);
        assertEquals(Set.of(second), QuoteMaterialHelper.getPriceInfoMap("INQ-001", null).keySet());
    }

    @Test
    void aForeignCurrencyNeedsAnExchangeRate() {
        Object usd = Start.save("bd_currency", "name", "美元", "enable", true).getPkValue();
        Object table = Start.save("bd_exratetable", "name", "基本汇率表").getPkValue();
        DynamicObject quote = quote(1, "C", "2.26");
        quote.set("exchtype", table);
        DynamicObject row = quote.getDynamicObjectCollection("materialentry").get(0);
        String second = withSecondRow(quote, usd);
        assertEquals(Set.of(second), QuoteMaterialHelper.getPriceInfoMap("INQ-001", null).keySet());

        Start.save("bd_exrate", "exratetable", table, "fromcurr", usd, "tocurr", ids.get("curr"), "excval",
                new BigDecimal("7.10"), "effectdate", new Date(System.currentTimeMillis() - 86_400_000L));
        assertEquals(new BigDecimal("7.10"), QuoteMaterialHelper.dealExrateInfo(row, quote, new HashMap<>()));
        assertEquals(2, QuoteMaterialHelper.getPriceInfoMap("INQ-001", null).size());
        row.set("quotecurr", ids.get("curr"));
        assertEquals(BigDecimal.ONE, QuoteMaterialHelper.dealExrateInfo(row, quote, new HashMap<>()));
    }

    /** Sets the quote's first row to the currency and adds a row for the inquiry's second row; its source id. */
    private String withSecondRow(DynamicObject quote, Object firstCurrency) {
        DynamicObjectCollection rows = quote.getDynamicObjectCollection("materialentry");
        rows.get(0).set("quotecurr", firstCurrency);
        String source = materialRow(inquiry(1), 1).getString("id");
        Start.set(rows.addNew(), "srcentryid", source, "entrystatus", "A", "quotecurr", ids.get("curr"));
        SaveServiceHelper.save(new DynamicObject[] {quote});
        return source;
    }

    private static void setEnable(String entity, Object pk, boolean enable) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, entity);
        data.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[] {data});
    }
}
