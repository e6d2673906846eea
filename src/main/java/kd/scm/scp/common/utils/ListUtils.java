package kd.scm.scp.common.utils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 列表工具类
 */
public class ListUtils {
	/**
	 * 交集：第一个列表中同样存在于第二个列表的元素，保持第一个列表的顺序
	 */
	public static <T> List<T> intersect(List<T> first, List<T> second) {
		return first.stream().filter(second::contains).collect(Collectors.toList());
	}
}
