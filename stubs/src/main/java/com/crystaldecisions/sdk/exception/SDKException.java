// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.sdk.exception;

public class SDKException extends Exception {
    private static final long serialVersionUID = 1L;

    public SDKException(String message) {
        super(message);
    }

    public SDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
