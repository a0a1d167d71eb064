/*
 * Carries a numeric code and subcode for a failed launch, either wrapping an underlying exception
 * or holding an optional message; the two-argument forms use subcode 0.
 */
package com.lanronix.apps;

public class LaunchException extends Exception {

    public final int code;
    public final int subcode;
    /**
     * True whenever a cause is wrapped; otherwise it holds the fatal flag passed to the
     * constructor.
     */
    public final boolean fromCause;

    public LaunchException(int code, int subcode, Exception e) {
        super(e);
        this.code = code;
        this.subcode = subcode;
        this.fromCause = true;
    }

    public LaunchException(int code, int subcode, boolean fatal) {
        this(code, subcode, fatal, (String) null);
    }

    public LaunchException(int code, int subcode, boolean fatal, String message) {
        super(message);
        this.code = code;
        this.subcode = subcode;
        this.fromCause = fatal;
    }

    public LaunchException(int code, Exception cause) {
        this(code, 0, cause);
    }

    public LaunchException(int code, boolean fatal) {
        this(code, 0, fatal);
    }

}
