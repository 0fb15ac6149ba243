// Stand-in for the platform's interface of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

import java.util.List;

/**
 * A list of info objects, as a query returns them or as they are gathered for a commit.
 */
@SuppressWarnings("rawtypes")
public interface IInfoObjects extends List {
    /** Adds a new object of the given kind and returns it. */
    IInfoObject add(String kind) throws SDKException;

    /** Marks the object to be deleted by the next commit. */
    void delete(IInfoObject obj) throws SDKException;

    int getResultSize() throws SDKException;
}
