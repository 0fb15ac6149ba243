// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.enterprise.ocaframework;

/**
 * Raised when the central management server cannot be reached.
 */
public class OCAFrameworkException extends Exception {
    private static final long serialVersionUID = 1L;

    public OCAFrameworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
