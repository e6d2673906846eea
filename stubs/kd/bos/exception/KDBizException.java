// Stand-in for the Kingdee BOS platform: a business error shown to the user.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    /** The stack trace of a remote error; a local one has none. */
    public String getStackTraceMessage() {
        return "";
    }
}
