// Stand-in for the platform's interface of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.ICommitResult;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

public interface IInternalInfoStore {
    ICommitResult commit(IInfoObjects objs, boolean requiresRefresh, int mode) throws SDKException;

    ICommitResult commit(ICommitStream stream, int flags, boolean requiresRefresh, int mode,
        String renamePattern, Object options) throws SDKException;

    String[] getNewCUIDs(int count) throws SDKException;
}
