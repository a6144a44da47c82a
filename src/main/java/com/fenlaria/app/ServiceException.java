package com.fenlaria.app;

/**
 * A progress service's failure, carrying the error code that the service reports.
 */
public class ServiceException extends Exception {

    public final int errorCode;


    public ServiceException(int errorCode) {
        this.errorCode = errorCode;
    }


    public ServiceException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }


    public ServiceException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
