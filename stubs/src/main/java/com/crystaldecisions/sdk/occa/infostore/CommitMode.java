// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore;

public class CommitMode {
    /** Every object of the commit must succeed. */
    public static final int STRICT = 1;
}
