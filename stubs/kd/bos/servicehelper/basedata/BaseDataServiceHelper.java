// Stand-in for the Kingdee BOS platform: exchange rates, from the rate records (bd_exrate) in the host's store.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The latest rate of the table from one currency to another that is in effect on the date; null for none. */
    public static BigDecimal getExchangeRate(long table, long fromCurr, long toCurr, Date date) {
        QFilter filter = new QFilter("exratetable", "=", table).and("fromcurr", "=", fromCurr).and("tocurr", "=", toCurr);
        return Store.select("bd_exrate", new QFilter[] {filter}, null).stream().map(found -> found[0])
                .filter(rate -> !rate.getDate("effectdate").after(date))
                .max(Comparator.comparing(rate -> rate.getDate("effectdate")))
                .map(rate -> rate.getBigDecimal("excval")).orElse(null);
    }
}
