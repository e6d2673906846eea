package kd.scm.scp.common.pojo;

import java.util.Map;

/**
 * 下推生成报价单的结果：行价格数据、下推结果映射及错误信息
 */
public class PushBillResultInfo {
	private String errorMsg;
	private Map<Long, Map<String, Object>> priceMaps;
	private Map<String, Object> pushResultMap;

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Map<Long, Map<String, Object>> getPriceMaps() {
		return priceMaps;
	}

	public void setPriceMaps(Map<Long, Map<String, Object>> priceMaps) {
		this.priceMaps = priceMaps;
	}

	public Map<String, Object> getPushResultMap() {
		return pushResultMap;
	}

	public void setPushResultMap(Map<String, Object> pushResultMap) {
		this.pushResultMap = pushResultMap;
	}
}
