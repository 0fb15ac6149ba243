// Stand-in for the platform's class of that name, written from this program's calls.
package com.torvevia.sdk.biar.exception;

public class XSDException extends Exception {
    private static final long serialVersionUID = 1L;

    public XSDException(String message) {
        super(message);
    }
}
