// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.biar.om;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.ICommitResult;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.torvevia.sdk.biar.BIARException;
import com.torvevia.sdk.biar.ICommitOptions;
import com.torvevia.sdk.biar.IImportOptions;
import com.torvevia.sdk.biar.exception.XSDException;

import java.util.Iterator;
import java.util.Set;

public interface IObjectManager {
    void importArchive(String fileName, IImportOptions options)
        throws SDKException, BIARException, OMException, XSDException;

    Set<Integer> getIdSet() throws SDKException;

    int size() throws BIARException;

    IInfoObject read(Integer id) throws SDKException, OMException;

    IManagedObjectIterator readAll() throws BIARException;

    void write(IInfoObject obj) throws SDKException;

    void delete(Integer id) throws OMException;

    void deleteAllIds(Iterator<Integer> ids) throws OMException;

    void clear() throws BIARException;

    ICommitResult commit(ICommitOptions options) throws SDKException, BIARException;

    void dispose() throws BIARException;
}
