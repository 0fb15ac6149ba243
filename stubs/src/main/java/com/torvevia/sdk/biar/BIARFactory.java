// Stand-in for the platform's class of that name, written from this program's calls.
package com.torvevia.sdk.biar;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.torvevia.sdk.biar.om.IObjectManager;

public class BIARFactory {
    public static BIARFactory getFactory() {
        throw new UnsupportedOperationException("not yet written");
    }

    public IExportOptions createExportOptions() {
        throw new UnsupportedOperationException("not yet written");
    }

    public IImportOptions createImportOptions() {
        throw new UnsupportedOperationException("not yet written");
    }

    public ICommitOptions createCommitOptions() {
        throw new UnsupportedOperationException("not yet written");
    }

    public IObjectManager createOM(IEnterpriseSession session) throws SDKException {
        throw new UnsupportedOperationException("not yet written");
    }

    public ILiveToLivePipe createLiveToLivePipe(IEnterpriseSession source, IEnterpriseSession destination,
        IExportOptions exportOptions, IImportOptions importOptions) throws SDKException, BIARException {
        throw new UnsupportedOperationException("not yet written");
    }
}
