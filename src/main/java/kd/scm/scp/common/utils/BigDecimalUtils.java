package kd.scm.scp.common.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 数值工具类
 */
public class BigDecimalUtils {
	/**
	 * 千分位显示数值
	 *
	 * @param value 数值，为空时返回空串
	 * @param keepTrailingZeros false 时去掉小数末尾的 0
	 */
	public static String getThousandsSeparatedValue(BigDecimal value, boolean keepTrailingZeros) {
		if (value == null) {
			return "";
		}
		BigDecimal number = keepTrailingZeros ? value : value.stripTrailingZeros();
		DecimalFormat format = new DecimalFormat("#,##0");
		format.setMinimumFractionDigits(Math.max(number.scale(), 0));
		format.setMaximumFractionDigits(Math.max(number.scale(), 0));
		return format.format(number);
	}
}
