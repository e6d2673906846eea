// Stand-in for Kingdee's SCM common library: price calculation.
package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CalculateUtils {

    /** The price without tax: taxPrice / (1 + taxRate / 100), half up at the precision; null for no tax price. */
    public static BigDecimal calPrice(BigDecimal taxPrice, BigDecimal taxRate, int precision) {
        if (taxPrice == null) {
            return null;
        }
        BigDecimal divisor = BigDecimal.ONE.add(taxRate.movePointLeft(2));
        return taxPrice.divide(divisor, precision, RoundingMode.HALF_UP);
    }
}
