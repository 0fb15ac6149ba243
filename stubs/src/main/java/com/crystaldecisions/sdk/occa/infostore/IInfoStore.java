// Stand-in for the platform's interface of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IInfoStore {
    IInfoObjects query(String query) throws SDKException;

    IInfoObjects newInfoObjectCollection();

    void commit(IInfoObjects objs) throws SDKException;

    void commit(IInfoObjects objs, boolean requiresRefresh) throws SDKException;
}
