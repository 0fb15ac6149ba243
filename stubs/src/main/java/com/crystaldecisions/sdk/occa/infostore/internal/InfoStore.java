// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

public class InfoStore implements IInfoStore {
    public IInternalInfoStore getInternalInfoStore() {
        throw new UnsupportedOperationException("not yet written");
    }

    public IInfoObjects query(String query) throws SDKException {
        throw new UnsupportedOperationException("not yet written");
    }

    public IInfoObjects newInfoObjectCollection() {
        throw new UnsupportedOperationException("not yet written");
    }

    public void commit(IInfoObjects objs) throws SDKException {
        throw new UnsupportedOperationException("not yet written");
    }

    public void commit(IInfoObjects objs, boolean requiresRefresh) throws SDKException {
        throw new UnsupportedOperationException("not yet written");
    }
}
