/*
 * A JaltanoException that also keeps a numeric error code alongside its message text.
 */
package com.jaltano;

public class CodedException extends JaltanoException {

    private long errorCode;

    private String errorMessage;

    CodedException(long errorCode, String errMessage) {
        super(errMessage);
        this.errorCode = errorCode;
        this.errorMessage = errMessage;
    }

}
