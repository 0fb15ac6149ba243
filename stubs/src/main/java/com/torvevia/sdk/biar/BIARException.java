// Stand-in for the platform's class of that name, written from this program's calls.
package com.torvevia.sdk.biar;

public class BIARException extends Exception {
    private static final long serialVersionUID = 1L;

    public BIARException(String message) {
        super(message);
    }

    public BIARException(String message, Throwable cause) {
        super(message, cause);
    }
}
