// Stand-in for the platform's class of that name, written from this program's calls.
package com.torvevia.sdk.biar.om;

public class OMException extends Exception {
    private static final long serialVersionUID = 1L;

    public OMException(String message) {
        super(message);
    }
}
