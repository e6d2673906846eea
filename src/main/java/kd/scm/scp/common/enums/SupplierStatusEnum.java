package kd.scm.scp.common.enums;

/**
 * 供应商响应状态
 */
public enum SupplierStatusEnum {
	/**
	 * 待报价
	 */
	PENDING_QUOTE("Y"),
	/**
	 * 未参与
	 */
	NOT_INVOLVE("Z");

	private final String val;

	SupplierStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
