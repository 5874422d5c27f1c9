/*
 * Unchecked exception for failures in this code, so callers need no throws clause; it can wrap a
 * cause.
 */
package com.skt.metis.exceptions;

public class MetisException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MetisException(String msg) {
        super(msg);
    }

    public MetisException(String msg, Throwable th) {
        super(msg, th);
    }

    public MetisException(Throwable th) {
        super(th);
    }
}
