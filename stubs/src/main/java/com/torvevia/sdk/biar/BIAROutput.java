// Stand-in for the platform's class of that name, written from this program's calls.
package com.torvevia.sdk.biar;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.torvevia.sdk.biar.exception.XSDException;

import java.util.Set;

public class BIAROutput {
    public BIAROutput(IEnterpriseSession session, String fileName, IExportOptions options) {
        throw new UnsupportedOperationException("not yet written");
    }

    public Set<Integer> exportAll(IInfoObjects objs) throws SDKException, BIARException, XSDException {
        throw new UnsupportedOperationException("not yet written");
    }

    public void finish() throws BIARException, XSDException {
        throw new UnsupportedOperationException("not yet written");
    }

    public void close() throws BIARException {
        throw new UnsupportedOperationException("not yet written");
    }
}
