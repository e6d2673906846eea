// Stand-in for Kingdee's SCM common library: a supplier's status on an inquiry.
package kd.scm.common.enums;

public enum SupInquiryStatusEnum {
    /** Declined to quote. */
    NOTQUOTEDPRICE("B"),
    /** Partly adopted. */
    PARTICALADOPTION("D");

    private final String val;

    SupInquiryStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
