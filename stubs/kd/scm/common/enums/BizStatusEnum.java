// Stand-in for Kingdee's SCM common library: an inquiry's business statuses.
package kd.scm.common.enums;

public enum BizStatusEnum {
    /** In quotation. */
    ENROLMENT("A"),
    /** Ended. */
    END("B");

    private final String val;

    BizStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
