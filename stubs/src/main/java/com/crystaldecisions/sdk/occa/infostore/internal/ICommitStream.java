// Stand-in for the platform's interface of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

/**
 * The objects of a commit, handed over one at a time.
 */
public interface ICommitStream {
    int getBufferSize();

    int getSize();

    boolean hasNext();

    IInfoObject next();

    void onUpdate(IInfoObject obj);

    void reset();
}
