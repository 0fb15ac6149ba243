// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.biar.om;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.torvevia.sdk.biar.BIARException;

public interface IManagedObjectIterator {
    boolean hasNext() throws BIARException;

    IInfoObject next() throws SDKException, BIARException;

    void close() throws BIARException;
}
