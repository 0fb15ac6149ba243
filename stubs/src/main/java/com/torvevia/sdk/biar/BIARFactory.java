// Stand-in for the platform's class of that name, written from this program's calls.
package com.torvevia.sdk.biar;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.torvevia.sdk.biar.internal.CommonOptions;
import com.torvevia.sdk.biar.om.IObjectManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Makes the options, object managers and live-to-live pipes of the archive API.
 */
public class BIARFactory {
    private static final BIARFactory s_factory = new BIARFactory();

    public static BIARFactory getFactory() {
        return s_factory;
    }

    public IExportOptions createExportOptions() {
        return new Options();
    }

    public IImportOptions createImportOptions() {
        return new Options();
    }

    public ICommitOptions createCommitOptions() {
        return new Options();
    }

    /** An empty object manager whose objects are matched with, and committed to, the session's CMS. */
    public IObjectManager createOM(IEnterpriseSession session) throws SDKException {
        return new ObjectManager(session);
    }

    /**
     * A pipe whose exporter takes objects of the source session and, on finish, hands them to an
     * object manager bound to the destination session: the pipe's result.
     */
    public ILiveToLivePipe createLiveToLivePipe(IEnterpriseSession source, IEnterpriseSession destination,
        IExportOptions exportOptions, IImportOptions importOptions) throws SDKException, BIARException {
        ObjectManager om = new ObjectManager(destination);
        List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
        Map<Integer, String> cuids = new HashMap<Integer, String>();
        CompletableFuture<IObjectManager> result = new CompletableFuture<IObjectManager>();
        IExporter exporter = new IExporter() {
            public void exportAll(IInfoObjects objs) throws SDKException {
                BIAROutput.export(source, objs, (Options)exportOptions, objects, cuids);
            }

            public void finish() {
                try {
                    om.load(objects, cuids, (Options)importOptions);
                    result.complete(om);
                } catch (SDKException e) {
                    result.completeExceptionally(e);
                }
            }

            public void close() {
            }
        };
        return new ILiveToLivePipe() {
            public IExporter getExporter() {
                return exporter;
            }

            public Future<IObjectManager> getResult() {
                return result;
            }

            public void dispose() {
                result.cancel(false);
            }
        };
    }

    /**
     * Export, import and commit options in one. Dependencies are never added to an export and the
     * stand-in CMS keeps no rights, so the dependency and security options change nothing; a
     * reference to an object that the destination lacks is kept as it is.
     */
    static final class Options extends CommonOptions implements IExportOptions, IImportOptions, ICommitOptions {
        boolean m_failUnresolvedIDs;
        IExportCallback m_exportCallback;
        IImportCallback m_importCallback;
        boolean m_atomic;
        int m_mode;
        String m_renamePattern;

        public void setFailUnresolvedIDs(boolean fail) {
            m_failUnresolvedIDs = fail;
        }

        public void setIncludeDependencies(boolean include) {
        }

        public void setIncludeSecurity(boolean include) {
        }

        public void setCallback(IExportCallback callback) {
            m_exportCallback = callback;
        }

        public void setFailUnresolvedCUIDs(boolean fail) {
        }

        public void setCallback(IImportCallback callback) {
            m_importCallback = callback;
        }

        public void setAtomicity(boolean atomic) {
            m_atomic = atomic;
        }

        public void setMode(int mode) {
            m_mode = mode;
        }

        public void setRenamePattern(String pattern) {
            m_renamePattern = pattern;
        }
    }
}
