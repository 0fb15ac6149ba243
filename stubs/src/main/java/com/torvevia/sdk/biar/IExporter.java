// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.biar;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

public interface IExporter {
    void exportAll(IInfoObjects objs) throws SDKException, BIARException;

    void finish() throws BIARException;

    void close() throws BIARException;
}
