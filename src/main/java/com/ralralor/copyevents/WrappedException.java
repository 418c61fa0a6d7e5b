/*
 * Unchecked exception that carries another throwable as its cause.
 */
package com.ralralor.copyevents;

public class WrappedException extends RuntimeException {
    public WrappedException(Throwable cause) {
        super(cause);
    }
}
