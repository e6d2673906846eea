package kd.scm.scp.common.utils;

import kd.bos.entity.EntityMetadataCache;

/**
 * 元数据工具类
 */
public class MetaUtils {
	/**
	 * 获取实体元数据所属的应用
	 */
	public static String getPcAppId(String entity) {
		return EntityMetadataCache.getDataEntityType(entity).getAppId();
	}
}
