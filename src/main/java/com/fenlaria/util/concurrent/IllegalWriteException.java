/*
 * Checked exception that ConcurrentResource.write throws when a write is nested inside a read of a
 * separate read-only object; each constructor passes its arguments to Exception.
 */
package com.fenlaria.util.concurrent;

public class IllegalWriteException extends Exception {

    private static final long serialVersionUID = -7079941065953119951L;


    public IllegalWriteException() {
        super();
    }


    public IllegalWriteException(String detailMessage) {
        super(detailMessage);
    }


    public IllegalWriteException(Throwable throwable) {
        super(throwable);
    }


    public IllegalWriteException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
