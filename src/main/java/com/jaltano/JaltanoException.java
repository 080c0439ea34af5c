/*
 * Unchecked base exception for the package's errors, with or without a cause.
 */
package com.jaltano;

public class JaltanoException extends RuntimeException {

    public JaltanoException(String msg) {
        super(msg);
    }

    public JaltanoException(String msg, Throwable t) {
        super(msg, t);
    }

}
