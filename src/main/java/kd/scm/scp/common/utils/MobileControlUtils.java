package kd.scm.scp.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * 移动端控件工具类
 */
public class MobileControlUtils {
	/**
	 * 设置控件的前景色和背景色
	 */
	public static void controlSetFrontAndBackColor(Control control, String foreColor, String backColor) {
		Map<String, Object> colors = new HashMap<>(2);
		colors.put("forecolor", foreColor);
		colors.put("backcolor", backColor);
		control.getView().updateControlMetadata(control.getKey(), colors);
	}
}
