/*
 * Backs up, restores and copies server-intelligence configuration objects between repositories
 * through the BIAR export, import and object-manager API. Backup queries the matching objects and
 * writes them to an archive file. Restore reads an archive into an object manager, strips or moves
 * aside some objects, deletes destination objects the archive lacks, then commits in three steps:
 * other objects in one batch, servers one by one, then deployment files. RepointNode checks a
 * series of preconditions, then copies a node (and its install when the destination lacks one)
 * through RepointNodeInternal passes, each rewriting objects with an IRepointNodeInternalCallback
 * before export. Progress and failures go to the caller's callback, and the public operations
 * return 0 or a negative value, with commitResultCallback turning commit results into that code.
 */
package com.torvevia.smartservers.utils;

import com.torvevia.foundation.stringutils.StringUtils;
import com.torvevia.sdk.biar.BIARException;
import com.torvevia.sdk.biar.BIARFactory;
import com.torvevia.sdk.biar.BIAROutput;
import com.torvevia.sdk.biar.ICommitOptions;
import com.torvevia.sdk.biar.IExportCallback;
import com.torvevia.sdk.biar.IExportOptions;
import com.torvevia.sdk.biar.IExporter;
import com.torvevia.sdk.biar.IImportCallback;
import com.torvevia.sdk.biar.IImportOptions;
import com.torvevia.sdk.biar.ILiveToLivePipe;
import com.torvevia.sdk.biar.exception.XSDException;
import com.torvevia.sdk.biar.internal.CommonOptions;
import com.torvevia.sdk.biar.internal.IEventHandler;
import com.torvevia.sdk.biar.internal.Settings;
import com.torvevia.sdk.biar.om.IManagedObjectIterator;
import com.torvevia.sdk.biar.om.IObjectManager;
import com.torvevia.sdk.biar.om.OMException;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredContainer;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredService;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredServices;
import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.sdk.plugin.desktop.service.IService;
import com.torvevia.sdk.plugin.desktop.servicecontainer.IServiceContainer;
import com.torvevia.smartservers.DeploymentFileModel;
import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.CommitMode;
import com.crystaldecisions.sdk.occa.infostore.ICommitResult;
import com.crystaldecisions.sdk.occa.infostore.ICommitResultInfo;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.IInternalInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoStore;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Holds no instance state; every method and nested class is static, and callers observe progress
 * only through the nested callback interfaces.
 */
public class SmartServerUtils
{
    /**
     * Shared by all calls and filled once by the static initializer; the same ids serve as
     * si_parentid values in the paged queries and as SI_OBTYPE values in
     * isServerIntelligenceInfoObject, so an entry changes both what is selected and what Restore
     * keeps.
     */
    private static Set<Integer> s_serverIntelligenceTypeIds = new HashSet<Integer>();
    
    /**
     * commitResultCallback calls commitException even when the commit had no fatal exception, so
     * implementations must accept a null exception; severity is one of the two constants here.
     */
    public interface ICommitResultCallback {
    	int WARNING = 1;
    	int ERROR = 2;
    	void commitException(final SDKException sdkException, int severity);
    	void commitResultInfo(final ICommitResultInfo commitResultInfo, int severity);
    }

    /**
     * Backup sets the implementation as both the BIAR export callback and, when the options allow
     * it, the event handler; init receives the queried collection before export, and
     * expectedIdsNotExported receives only ids that were queried but missing from the export.
     */
    public interface IBackupCallback extends IExportCallback, IEventHandler {
    	void init(final IInfoObjects objs);
    	void expectedIdsNotExported(final Set<Integer> expectedIdsNotExported);
    }
    
    /**
     * Restore calls these in this order: importing, imported, showBIARContent, disregardObjects,
     * then committing/committed up to three times; getResult is consulted only when every earlier
     * step returned 0.
     */
    public interface IRestoreCallback extends IImportCallback, IEventHandler, ICommitResultCallback {
    	void importing();
    	void imported(final Set<Integer> importedIds);
    	void disregardObjects(final Set<Integer> objects);
    	void showBIARContent(final Map<Integer, List<String>> newNodeNameToServerNames, final Map<Integer, IEnterpriseNode> oldNodeIdNameToNodeObjs);
    	void committing(int numObjs);
    	void committed();
    	int getResult();
    }
    
    /**
     * RepointNode returns -1 at once when this callback is null; each failed precondition is
     * reported through its own method before returning -1, and init, committing and committed run
     * once for each of the three or four copy passes.
     */
    public interface IRepointNodeCallback extends IImportCallback, IExportCallback, IEventHandler, ICommitResultCallback {
    	void init(final IInfoObjects objs);
    	void committing(int numObjs);
    	void committed();
    	int getResult();
    	void expectedIdsNotExported();
    	void timeout(final java.util.concurrent.TimeoutException toException);
    	void executionException(final java.util.concurrent.ExecutionException executionException);
    	void cancelled(final java.util.concurrent.CancellationException cancellationException);
    	void clusterGuidNotFound();
    	void sourceDestClustersAreIdentical();
    	String getInstallVirtualId();
    	void installNotFoundInSource();
    	void setSourceInstall(final IInstall sourceInstall);
    	void setSourceNode(final IEnterpriseNode sourceNode);
    	void setDestinationInstall(final IInstall destInstall);
    	void nodeNotFoundInSource();
    	void nodeNotFoundInDest();
    	void serversAreRunning(final IInfoObjects runningServers);
    	void sourceNodeIsNotLocal();
    	void nodeAlreadyExistsInDest();
    	void installNotFoundInDest();
    	void failedToCommit(final SDKException sdkException, int severity);
    }
    
    static {
        // Each id listed here is both queried as a parent id and accepted as an object type during
        // restore filtering.
        s_serverIntelligenceTypeIds.add(16);
        s_serverIntelligenceTypeIds.add(52); 
        s_serverIntelligenceTypeIds.add(53); 
        s_serverIntelligenceTypeIds.add(55); 
        s_serverIntelligenceTypeIds.add(59); 
        s_serverIntelligenceTypeIds.add(61);
    }
    
    /**
     * RepointNodeInternal calls beforeExport for every queried source object before anything is
     * exported; the object may be edited in place, and a negative return makes the pass return
     * that value after all objects were visited, without exporting.
     */
    public interface IRepointNodeInternalCallback
    {
    	int beforeExport(final IInfoObject obj);
    }
    
    /**
     * Used only in the node pass when the destination lacks the install, so that feature objects
     * already present in the destination keep their destination configuration.
     */
    private static final class FeaturesRepointNodeInternalCallback implements IRepointNodeInternalCallback
    {
    	private IEnterpriseSession m_destSession = null;
    	/**
    	 * Holds the same parent ids as the destination query below, so only objects of these types
    	 * are compared against that query's CUIDs.
    	 */
    	private static Set<Integer> m_featuresTypeIds = new HashSet<Integer>();
    	static
    	{
    		m_featuresTypeIds.add(52);
    		m_featuresTypeIds.add(55);
    	}
    	
		/**
		 * Stays null until the first feature object is seen, then is loaded once per instance;
		 * RepointNode creates a new instance per call, so it reflects the destination as it was at
		 * that time.
		 */
		private Set<String> m_destFeaturesCuids = null;
    	
		public FeaturesRepointNodeInternalCallback(final IEnterpriseSession destSession)
		{
			m_destSession = destSession;
    	}

		public int beforeExport(IInfoObject obj)
		{
			try
			{
				// SI_OBTYPE must be among the queried properties; the NoSuchElementException is
				// unchecked and is not caught by the SDKException handler, so it leaves
				// beforeExport.
				Integer typeId = (Integer) obj.properties().getInt(PropertyIDs.SI_OBTYPE);
				if (typeId == null)
				{
					throw new NoSuchElementException("SI_OBTYPE was not included in the query for your infoobject.");
				}
				
				if (m_featuresTypeIds.contains(typeId))
				{
					// Destination features will be preserved.
					if (m_destFeaturesCuids == null)
					{
						m_destFeaturesCuids = new HashSet<String>();
						// Collects destination CUIDs under the same two parent ids as
						// m_featuresTypeIds.
						String destQuery = "select si_cuid from ci_systemobjects where si_parentid in (52, 55)";
						IInfoStore destInfoStore = (IInfoStore) m_destSession.getService("InfoStore");
						IInfoObjects destFeatureObjs = destInfoStore.query(destQuery);
						Iterator iter = destFeatureObjs.iterator();
						while (iter.hasNext())
						{
							IInfoObject destFeatureObj = (IInfoObject) iter.next();
							m_destFeaturesCuids.add(destFeatureObj.getCUID());
						}
					}
					
					// Only objects whose CUID already exists in the destination lose these three
					// properties in the exported copy; feature objects new to the destination are
					// exported with all their properties.
					if (m_destFeaturesCuids.contains(obj.getCUID()))
					{
						obj.properties().removeLocal(PropertyIDs.SI_CONFIG);
						obj.properties().removeLocal(PropertyIDs.SI_DEFAULT_OBJECT_FRAGMENTS);
						obj.properties().removeLocal(PropertyIDs.SI_RELATIONSHIPS);
					}
				}

			} catch (SDKException e) {
				// Any SDKException from the destination query or a property read becomes -1, which
				// RepointNodeInternal keeps and uses to abandon the pass.
				return -1;
			}
			
			return 0;
		}
    }
    
    /**
     * Used in the server pass: strips three server properties, renames deployment file names from
     * the source install to the destination install, and applies useCustomConfigProps to the
     * container and each hosted service.
     */
    private static final class ServerRepointNodeInternalCallback implements IRepointNodeInternalCallback
    {
    	private IInstall m_sourceInstall = null;
    	private IInstall m_destInstall = null;
    	
    	public ServerRepointNodeInternalCallback(final IInstall sourceInstall, final IInstall destInstall) throws SDKException
    	{
    		m_sourceInstall = sourceInstall;
    		m_destInstall = destInstall;
    	}

    	public int beforeExport(IInfoObject obj)
    	{
    		// These are removed from the local copy before export, so the copied server carries
    		// none of these three values into the destination commit.
    		obj.properties().removeLocal(PropertyIDs.SI_DISABLED);
    		obj.properties().removeLocal(PropertyIDs.SI_SERVER_NAME);
    		obj.properties().removeLocal(PropertyIDs.SI_REGISTER_TO_APS);
    		try {
    			// The server query selects only parent id 16 objects and this cast assumes each is
    			// an IServer; a ClassCastException is not caught here.
    			IServer server = (IServer) obj;
    			RepointDepFilenames(server, m_sourceInstall, m_destInstall);
    			IConfiguredContainer container = server.getContainer();
    			if (container != null)
    			{
    				container.useCustomConfigProps();
    			}
    			// Either the container or the hosted services may be null and is then skipped; a
    			// null service returned for a configured id is skipped as well.
    			IConfiguredServices services = server.getHostedServices();
    			if (services != null)
    			{
    				Iterator in_iter = services.getConfiguredServiceIDs().iterator();
    				while (in_iter.hasNext())
    				{
    					IConfiguredService service = services.get((Integer) in_iter.next());
    					if (service != null)
    					{
    						service.useCustomConfigProps();
    					}
    				}
    			}
    		} catch (SDKException e) {
    			return -1;
    		}
    		return 0;
    	}
    }
    
    /**
     * Rewrites deployment file titles and content from the source install name and CUID to the
     * destination's; the constructor works out once which of the two changed, so beforeExport only
     * makes the needed replacements.
     */
    private static final class DeploymentFileRepointNodeInternalCallback implements IRepointNodeInternalCallback
    {
    	private String m_sourceInstallName = null;
    	private String m_destInstallName = null;
    	private String m_sourceInstallCuid = null;
    	private String m_destInstallCuid = null;
    	/**
    	 * Set only when the names differ, and read only under m_fileNameChanged, so it is never
    	 * used while null.
    	 */
    	private String m_sourceInstallDFOFileName = null;
    	private boolean m_fileNameChanged = false;
    	private boolean m_cuidChanged = false;
    	
    	public DeploymentFileRepointNodeInternalCallback(final IInstall sourceInstall, final IInstall destInstall) throws SDKException
    	{
    		m_sourceInstallName = sourceInstall.getTitle();
    		m_destInstallName = destInstall.getTitle();
    		m_sourceInstallCuid = sourceInstall.getCUID();
    		m_destInstallCuid = destInstall.getCUID();
    		// Names that differ only in case count as unchanged, so no renaming happens; for
    		// example "A" and "a" give false.
    		m_fileNameChanged = (! m_sourceInstallName.equalsIgnoreCase(m_destInstallName));
    		if (m_fileNameChanged)
    		{
    			// For a source install named A this is "ServerIntelligence_A_dfo.xml", the
    			// install's own file, matched case-insensitively below.
    			m_sourceInstallDFOFileName = "ServerIntelligence_" + m_sourceInstallName + "_dfo.xml";
    		}
    		// CUIDs are compared exactly, unlike the names.
    		m_cuidChanged = (! m_sourceInstallCuid.equals(m_destInstallCuid));
    	}

    	public int beforeExport(IInfoObject obj)
    	{
    		// Every object from the deployment file queries is cast here, so those queries must
    		// return only IDeploymentFile objects.
    		IDeploymentFile depFile = (IDeploymentFile) obj;
    		String dfoFileName = depFile.getTitle();
    		String dfoContent = depFile.getDFOContent();
    		
    		if (m_fileNameChanged)
    		{
    			// Only the install's own file has its first >name< element text replaced; for
    			// source A and destination B, "<n>A</n>" becomes "<n>B</n>".
    			if (dfoFileName.equalsIgnoreCase(m_sourceInstallDFOFileName))
    			{
    				dfoContent = dfoContent.replaceFirst(">" + m_sourceInstallName + "<", ">" + m_destInstallName + "<");
    			}
    			// For A to B, "ServerIntelligence_A_X_To_A_dfo_frag.xml" becomes
    			// "ServerIntelligence_B_X_To_B_dfo_frag.xml" through the prefix and suffix
    			// replacements.
    			dfoFileName = StringUtils.Replace(dfoFileName, "ServerIntelligence_" + m_sourceInstallName + "_", "ServerIntelligence_" + m_destInstallName + "_");
    			dfoFileName = StringUtils.Replace(dfoFileName, "_To_" + m_sourceInstallName + "_dfo_frag.xml", "_To_" + m_destInstallName + "_dfo_frag.xml");
    			depFile.setTitle(dfoFileName);
    		}
    		
    		if (m_cuidChanged)
    		{
    			// The source install CUID is replaced wherever it appears as element text between
    			// > and <.
    			dfoContent = StringUtils.Replace(dfoContent, ">" + m_sourceInstallCuid + "<", ">" + m_destInstallCuid + "<");
    		}
    		// Content is written back even when nothing changed, and this callback never reports
    		// failure.
    		depFile.setDFOContent(dfoContent);
    		return 0;
    	}
    }
    
    /**
     * Runs two paged queries with the same select list: deployment files matched by the
     * DeploymentFileUtils where clause, then objects whose parent id is in
     * s_serverIntelligenceTypeIds, minus temporary CMS servers; the second set is appended to the
     * first collection, which is returned.
     */
    private static IInfoObjects queryForServerIntelligenceObjects(final IInfoStore infostore, final String properties) throws SDKException
    {
        String query = "select " + properties + " from ci_systemobjects, ci_infoobjects, ci_appobjects where " + DeploymentFileUtils.getWhereClauseForServerIntelligenceDepFiles();
        IInfoObjects backupColl = SmartServerUtils.query(infostore, query);
        
        // The ids are joined with ", " into the IN list; the HashSet order does not matter for an
        // IN clause.
        query = "select " + properties + " from ci_systemobjects, ci_infoobjects, ci_appobjects where si_parentid in (" + StringUtils.CollectionToString(s_serverIntelligenceTypeIds, ", ") + ")";
        IInfoObjects siObjects = SmartServerUtils.query(infostore, query);
        Iterator iter = siObjects.iterator();
        while (iter.hasNext()) {
            IInfoObject obj = (IInfoObject) iter.next();
            // Temporary CMS servers are left out, so Backup never archives them and Restore never
            // marks them for deletion.
            if (isTemporaryCMS(obj)) {
                continue;
            }
            backupColl.add(obj);
        }
        
        return backupColl;
    }
    
    private static IInfoObjects queryForServerIntelligenceObjects(final IInfoStore infostore) throws SDKException
    {
        // Selects "static" plus the install, container, service and node relation properties, so
        // exported objects carry those links.
        return SmartServerUtils.queryForServerIntelligenceObjects(infostore, "static, si_entnode_install, si_installed_containers, si_installed_services, si_servicec4service, si_service_categories, si_service_dependencies, si_enterprisenode, si_configured_containers, si_hosted_services");
    }
    
    /**
     * Returns 0 on success or -1 when the exported id set differs from the queried one; the
     * archive is still finished in that case, the output is closed even on exceptions, and
     * exceptions propagate.
     */
    public static int Backup(final IEnterpriseSession entsession, final String biarFileName, final IBackupCallback callback) throws SDKException, XSDException, BIARException
    {
        final Settings biarSettings = Settings.getSettings();
        // Registers the calling application in the shared BIAR settings before the export options
        // are created.
        biarSettings.setCurrentApp("Server Management Scripts", "YOUR_APP_ID");
        
        final IExportOptions exportOptions = BIARFactory.getFactory().createExportOptions();
        exportOptions.setFailUnresolvedIDs(true);
        // Unresolved ids fail the export and dependencies are excluded, so only the queried
        // objects are exported and the id comparison below compares like with like.
        exportOptions.setIncludeDependencies(false);
        exportOptions.setIncludeSecurity(true);
        exportOptions.setCallback(callback);
        // The event handler can be attached only when the options object is a CommonOptions.
        if (exportOptions instanceof CommonOptions) {
            ((CommonOptions) exportOptions).setEventHandler(callback);
        }
        
        final IInfoStore infostore = (IInfoStore) entsession.getService("InfoStore");
        final IInfoObjects backupColl = queryForServerIntelligenceObjects(infostore);
        
        // The expected ids are taken from the query result before export, for comparison
        // afterwards.
        Set<Integer> expectedExportedIds = new HashSet<Integer>();
        Iterator iter = backupColl.iterator();
        while (iter.hasNext()) {
            IInfoObject obj = (IInfoObject) iter.next();
            expectedExportedIds.add(obj.getID());
        }
        
        int result = 0;
        BIAROutput biarOutput = null;
        try {
            if (callback != null) {
                callback.init(backupColl);
            }
            biarOutput = new BIAROutput(entsession, biarFileName, exportOptions);
            Set actualExportedIds = biarOutput.exportAll(backupColl);
            // Any difference, missing or extra ids, gives -1, but the callback is told only the
            // missing ones; for example expected {1, 2, 3} and exported {1, 3} reports {2}.
            if (! actualExportedIds.equals(expectedExportedIds)) {
            	if (callback != null) {
            		Set<Integer> expectedIdsNotExported = new HashSet<Integer>(expectedExportedIds);
            		expectedIdsNotExported.removeAll(actualExportedIds);
                	callback.expectedIdsNotExported(expectedIdsNotExported);
            	}
                result = -1;
            }
            // finish is skipped when exportAll throws, while close in the finally block still
            // runs.
            biarOutput.finish();
        }
        finally {
            if (biarOutput != null) {
                biarOutput.close();
            }
        }
        return result;
    }
    
    /**
     * With bShowContentOnly the archive is imported and preprocessed so the callback can show its
     * content, but nothing is committed and security is not imported; otherwise the destination is
     * brought in line with the archive; returns a negative value on failure, else the callback's
     * result.
     */
    public static int Restore(final IEnterpriseSession entsession, final String biarFileName, final IRestoreCallback callback, final boolean bShowContentOnly) throws SDKException, XSDException, BIARException, OMException
    {
        // read the BIAR file into an OM.
        final IImportOptions importOptions = BIARFactory.getFactory().createImportOptions();
        
        // Unresolved CUIDs make the import fail rather than leaving dangling references.
        importOptions.setFailUnresolvedCUIDs(true);
        importOptions.setIncludeSecurity(! bShowContentOnly);
        importOptions.setCallback(callback);
        if (importOptions instanceof CommonOptions) {
            ((CommonOptions) importOptions).setEventHandler(callback);
        }
        
        IObjectManager om = null;

        int result = 0;
        InfoStore infostore = (InfoStore) entsession.getService("InfoStore");
        
        // Filled by preprocessInfoObjectsInDestination and deleted in the same commit as the
        // non-server objects.
        List<IInfoObject> objsToDelete = new ArrayList<IInfoObject>();
        
        try {
            // Read BIAR file into object manager om.
            om = BIARFactory.getFactory().createOM(entsession);
            if (callback != null) {
                callback.importing();
            }
            om.importArchive(biarFileName, importOptions);
            if (callback != null) {
                // Reports every imported id, before non-server-intelligence objects are filtered
                // out.
                callback.imported(om.getIdSet());
            }
            List<IServer> serversToAdd = new ArrayList<IServer>();
            Set<String> importedCuids = new HashSet<String>();
            Map<String, IDeploymentFile> depFiles = new HashMap<String, IDeploymentFile>();
            // Afterwards om holds only kept objects other than servers and deployment files;
            // servers are in serversToAdd, deployment files are in depFiles by title, and
            // importedCuids has the CUIDs of all kept objects.
            preprocessInfoObjectsInBIARFile(om, callback, importedCuids, depFiles, serversToAdd);
            
            if (! bShowContentOnly) {
                DeploymentFileModel depFileModel = new DeploymentFileModel();
                // On failure the early return still disposes om through the finally block.
                result = preprocessInfoObjectsInDestination(om, infostore, callback, importedCuids, depFiles, depFileModel, objsToDelete);
                if (result < 0) {
                    return result;
                }
                
                // Commit objects other than servers.
                if (callback != null) {
                    // The count is om.size(), so the deletions added to the same commit are not
                    // included.
                    callback.committing(om.size());
                }
                Set<Integer> deletedObjIds = new HashSet<Integer>();
                IInfoObjects objs = infostore.newInfoObjectCollection();
                // Each deletion is added and then marked deleted in the commit collection, and its
                // id is recorded so imported objects can drop deletion edges to it.
                for (IInfoObject objToDelete : objsToDelete) {
                    objs.add(objToDelete);
                    objs.delete(objToDelete);
                    deletedObjIds.add(objToDelete.getID());
                }
                IManagedObjectIterator iter = om.readAll();
                try {
                    while (iter.hasNext()) {
                        IInfoObject obj = iter.next();
                        objs.add(obj);
                        // Drops entries in each imported object's deletion-relation bags that
                        // point at objects deleted in this same commit.
                        removeDelRelEdgesToDeletedObjects(obj, deletedObjIds);
                    }
                }
                finally {
                    iter.close();
                    iter = null;
                }
                // om is disposed and nulled before committing, so the finally block does not
                // dispose it a second time.
                om.dispose();
                om = null;
                IInternalInfoStore internalInfostore = infostore.getInternalInfoStore();
                // One strict commit carries the deletions and every non-server object; a failure
                // ends Restore before any server is committed.
                ICommitResult commitResult = internalInfostore.commit(objs, true, CommitMode.STRICT);
                if (callback != null) {
                    callback.committed();
                }
                
                result = commitResultCallback(commitResult, callback);
                if (result < 0) {
                    return result;
                }
                
                // Commit servers one-by-one.
                int nerrors = 0;
                if (callback != null) {
                    callback.committing(serversToAdd.size());
                }
                // Each server gets its own commit collection, so one failing server does not stop
                // the others; its failures are reported through the callback and counted.
                for (IServer server : serversToAdd) {
                    objs = infostore.newInfoObjectCollection();
                    objs.add(server);
                    removeDelRelEdgesToDeletedObjects(server, deletedObjIds);
                    commitResult = internalInfostore.commit(objs, true, CommitMode.STRICT);
                    int this_result = commitResultCallback(commitResult, callback);
                    if (this_result < 0) {
                        ++nerrors;
                    }
                }
                if (callback != null) {
                    callback.committed();
                }

                // The result is -1 only when every server failed; with 3 servers and 1 failure it
                // stays 0, with 3 failures it becomes -1, and an empty list leaves it unchanged.
                if (serversToAdd.size() != 0 && nerrors == serversToAdd.size()) {
                    result = -1;
                }

                // Commit deployment files.
                objs = infostore.newInfoObjectCollection();
                // The model holds imported files matched by CUID, existing destination files
                // matched by title with the imported content, and imported files with no
                // destination counterpart.
                depFileModel.addAllDepFilesToCollection(objs);
                Iterator iter2 = objs.iterator();
                while (iter2.hasNext()) {
                    IDeploymentFile depFile = (IDeploymentFile) iter2.next();
                    // Every top-level property is flagged by markAllTopLevelPropsDirty and
                    // SI_FORCE_UPDATE_CONTENT is set before the deployment files are committed.
                    SmartServerUtils.markAllTopLevelPropsDirty(depFile);
                    depFile.properties().setProperty(PropertyIDs.SI_FORCE_UPDATE_CONTENT, true);
                }
                if (callback != null) {
                    callback.committing(objs.size());
                }
                commitResult = internalInfostore.commit(objs, true, CommitMode.STRICT);
                int this_result = commitResultCallback(commitResult, callback);
                if (callback != null) {
                    callback.committed();
                }
                // A failed deployment file commit makes the result -1, but only after servers and
                // other objects were already committed.
                if (this_result < 0) {
                    result = -1;
                }
            }
        }
        finally {
            if (om != null) {
                om.dispose();
            }
        }
        
        // The callback's own result is used only when nothing failed; in show-content-only mode
        // this is always the case.
        if (result == 0 && callback != null) {
            result = callback.getResult();
        }
        
        return result;
    }
    
    /**
     * A null commit result gives -1 even without a callback; a null callback gives 0 without
     * inspecting the result; otherwise the result is -1 on a fatal exception or any error, and
     * warnings are reported without affecting it.
     */
    public static int commitResultCallback(final ICommitResult commitResult, final ICommitResultCallback callback)
    {
        if (commitResult == null) {
            return -1;
        }
        
        if (callback == null) {
            return 0;
        }
        
        int result = 0;
        
        final SDKException e = commitResult.getFatalException();
        // Called with the fatal exception even when it is null.
        callback.commitException(e, ICommitResultCallback.ERROR);
        if (e != null) {
            result = -1;
        }
        
        int this_result = commitResultInfoCallback(commitResult.getErrors(), ICommitResultCallback.ERROR, callback);
        if (this_result < 0) {
            result = this_result;
        }
        
        // The return value is discarded, so warnings never make the commit count as failed.
        commitResultInfoCallback(commitResult.getWarnings(), ICommitResultCallback.WARNING, callback);
        
        return result;
    }
    
    /**
     * Reports each entry with the given severity and returns -1 when the list has at least one
     * entry, 0 when it is null or empty; for two errors the callback is called twice and -1 is
     * returned; callback must not be null when the list has entries.
     */
    public static int commitResultInfoCallback(final List<ICommitResultInfo> commitResultInfoList, final int severity, final ICommitResultCallback callback)
    {
        if (commitResultInfoList == null) {
            return 0;
        }
        
        int nmsgs = 0;
        int result = 0;
        
        for (final Iterator<ICommitResultInfo> iter = commitResultInfoList.iterator(); iter.hasNext(); ) {
            final ICommitResultInfo commitResultInfo = iter.next();
            callback.commitResultInfo(commitResultInfo, severity);
            nmsgs++;
        }
        if (result < 0) {
            return result;
        }
        return (nmsgs > 0 ? -1 : 0);
    }
    
    /**
     * Type membership test against s_serverIntelligenceTypeIds; the object must have been read
     * with SI_OBTYPE or an unchecked NoSuchElementException is thrown.
     */
    private static boolean isServerIntelligenceInfoObject(final IInfoObject obj) {
        Integer typeId = (Integer) obj.properties().getInt(PropertyIDs.SI_OBTYPE);
        if (typeId == null)
        {
        	throw new NoSuchElementException("SI_OBTYPE was not included in the query for your infoobject.");
        }
        
        return SmartServerUtils.s_serverIntelligenceTypeIds.contains(typeId);
    }
    
    /**
     * Accepts server-intelligence types, plus deployment files that DeploymentFileUtils
     * recognises; everything else is dropped from a restore.
     */
    private static boolean isServerIntelligenceBackupRestoreInfoObject(final IInfoObject obj) {
        if (isServerIntelligenceInfoObject(obj)) {
            return true;
        }
        
        if (obj instanceof IDeploymentFile) {
            return DeploymentFileUtils.isServerIntelligenceDepFile((IDeploymentFile) obj);
        }
        
        return false;
    }
    
    /**
     * True only for an IServer whose kind equals "aps" ignoring case and whose enterprise node id
     * is 0; non-servers and any SDKException give false, and an aps server on node 5 gives false.
     */
    public static boolean isTemporaryCMS(IInfoObject obj) {
        if (! (obj instanceof IServer)) {
            return false;
        }
        IServer server = (IServer) obj;
        boolean isTemporaryCMSLocal = false;
        try {
            isTemporaryCMSLocal = (server.getServerKind().equalsIgnoreCase("aps") && server.getEnterpriseNodeID() == 0);
        }
        catch (SDKException e) {
            return false;
        }
        return isTemporaryCMSLocal;
    }
    
    /**
     * The three o_ parameters are outputs filled here; servers and deployment files are moved out
     * of om, non-server-intelligence objects are removed from om at the end, and the remaining
     * services, containers and nodes are edited and written back into om.
     */
    private static void preprocessInfoObjectsInBIARFile(final IObjectManager om, final IRestoreCallback callback, final Set<String> o_importedCuids, final Map<String, IDeploymentFile> o_depFiles, final List<IServer> o_serversToAdd) throws SDKException, OMException {
        Set<Integer> ids = om.getIdSet();
        Set<Integer> idsToRemove = new HashSet<Integer>();
        // Linked maps keep the order in which nodes and servers were first met, for
        // showBIARContent.
        Map<Integer, IEnterpriseNode> nodeIdToNodeObj = new LinkedHashMap<Integer, IEnterpriseNode>();
        Map<Integer, List<String>> nodeIdToServerNames = new LinkedHashMap<Integer, List<String>>();
        
        for (Integer id : ids) {
            IInfoObject obj = om.read(id);
            // An id whose read returns null is skipped; it stays in om and out of idsToRemove.
            if (obj == null) {
                continue;
            }
            
            if (! isServerIntelligenceBackupRestoreInfoObject(obj)) {
                idsToRemove.add(id);
                continue;
            }
            
            o_importedCuids.add(obj.getCUID());
            
            if (obj instanceof IService) {
                // The three properties are removed and the edited object is written back, so the
                // later batch commit uses the stripped copy.
                obj.properties().removeLocal(PropertyIDs.SI_SERVICE_HOSTS);
                obj.properties().removeLocal(PropertyIDs.SI_ADM_ADD_SI_SERVER);
                obj.properties().removeLocal(PropertyIDs.SI_ADM_UPD_SI_SERVER);
                om.write(obj);
            }
            else if (obj instanceof IServiceContainer) {
                obj.properties().removeLocal(PropertyIDs.SI_CONTAINER_INSTANCES);
                obj.properties().removeLocal(PropertyIDs.SI_ADM_ADD_SI_SERVER2SC);
                obj.properties().removeLocal(PropertyIDs.SI_ADM_UPD_SI_SERVER2SC);
                om.write(obj);
            }
            else if (obj instanceof IEnterpriseNode) {
                // Nodes are recorded by id for showBIARContent, then their server relation
                // properties are removed and the copy written back.
                nodeIdToNodeObj.put(obj.getID(), (IEnterpriseNode) obj);
                obj.properties().removeLocal(PropertyIDs.SI_SERVER4ENTNODE);
                obj.properties().removeLocal(PropertyIDs.SI_ADM_ADD_SI_SERVER4ENTNODE);
                om.write(obj);
            }
            else if (obj instanceof IServer) {
                // Server names are grouped by their node id; a group may refer to a node id absent
                // from the archive.
                Integer serverNodeId = ((IServer) obj).getEnterpriseNodeID();
                List<String> serverNames = nodeIdToServerNames.get(serverNodeId);
                if (serverNames == null) {
                    serverNames = new ArrayList<String>();
                    nodeIdToServerNames.put(serverNodeId, serverNames);
                }
                serverNames.add(obj.getTitle());
                // Servers are committed separately, one by one.
                obj.properties().removeLocal(PropertyIDs.SI_DISABLED);
                // Together with SI_DISABLED, these are removed so the server is committed without
                // the archived values.
                obj.properties().removeLocal(PropertyIDs.SI_SERVER_IOR);
                obj.properties().removeLocal(PropertyIDs.SI_PID);
                o_serversToAdd.add((IServer) obj);
                // Removing the server from om keeps it out of the batch commit; the object itself
                // stays in o_serversToAdd.
                om.delete(id);
            }
            else if (obj instanceof IDeploymentFile) {
                om.delete(id);
                // Keyed by title, so of two archived files with the same title only the later one
                // is kept.
                o_depFiles.put(obj.getTitle(), (IDeploymentFile) obj);
            }
        }
        if (callback != null) {
            // Both notifications come before the filtered ids are actually removed from om.
            callback.showBIARContent(nodeIdToServerNames, nodeIdToNodeObj);
            callback.disregardObjects(idsToRemove);
        }
        om.deleteAllIds(idsToRemove.iterator());
    }
    
    @SuppressWarnings("unchecked")
	private static int preprocessInfoObjectsInDestination(final IObjectManager om, final IInfoStore infostore, final IRestoreCallback callback, final Set<String> importedCuids, final Map<String, IDeploymentFile> depFiles, final DeploymentFileModel depFileModel, List<IInfoObject> o_objsToDelete) throws OMException {
        try {
            // si_obtype feeds isServerIntelligenceInfoObject, and si_enterprisenode and
            // si_server_kind feed the temporary CMS filter inside the query helper.
            IInfoObjects objs = queryForServerIntelligenceObjects(infostore, "si_name, si_cuid, si_obtype, si_enterprisenode, si_server_kind");
            Iterator iter = objs.iterator();
            while (iter.hasNext()) {
                IInfoObject obj = (IInfoObject) iter.next();
                String cuid = obj.getCUID();
                if (isServerIntelligenceInfoObject(obj)) {
                    // Objects that are not imported are deleted from the destination.
                    if (! importedCuids.contains(cuid)) {
                        // For example a destination server whose CUID is not in the archive is
                        // force-deleted in the batch commit.
                        obj.properties().setProperty(PropertyIDs.SI_FORCE_DELETE, true);
                        o_objsToDelete.add(obj);
                    }
                }
                else if (obj instanceof IDeploymentFile) {
                    boolean cuidMatch = importedCuids.contains(cuid);
                    // The title entry is removed even on a CUID match, so the same file is not
                    // added again as new afterwards.
                    IDeploymentFile importedDepFile = depFiles.remove(obj.getTitle());
                    boolean nameMatch = (importedDepFile != null);
                    
                    if (cuidMatch) {
                        depFileModel.addDeploymentFile(importedDepFile);
                    }
                    else if (nameMatch) {
                        IDeploymentFile existingDepFile = (IDeploymentFile) obj;
                        existingDepFile.setDFOContent(importedDepFile.getDFOContent());
                        depFileModel.addDeploymentFile(existingDepFile);
                    }
                    else {
                        // Destination deployment files matched neither by CUID nor by title are
                        // deleted; unlike the other deletions no force-delete flag is set on them.
                        o_objsToDelete.add(obj);
                    }
                }
            }
        }
        catch (SDKException e) {
            if (callback != null) {
                callback.commitException(e, ICommitResultCallback.ERROR);
            }
            return -1;
        }
        // Imported deployment files without a counterpart in the destination are added as well.
        for (IDeploymentFile depFile : depFiles.values()) {
            depFileModel.addDeploymentFile(depFile);
        }
        return 0;
    }
    
    /**
     * Relation-deletion property bags checked on every object committed by Restore, so none keeps
     * an entry pointing at an object deleted in the same commit.
     */
    private static Integer[] s_delRelPropIds = {
        PropertyIDs.SI_ADM_DEL_SI_SERVER4ENTNODE,
        PropertyIDs.SI_ADM_DEL_SI_ENTNODE4SERVER,
        PropertyIDs.SI_ADM_DEL_INSTALLED_CONTAINER,
        PropertyIDs.SI_ADM_DEL_CONTAINER_INSTALL,
        PropertyIDs.SI_ADM_DEL_INSTALLED_SERVICE,
        PropertyIDs.SI_ADM_DEL_SI_SERVICE_INSTALL,
        PropertyIDs.SI_ADM_DEL_SI_MEMBER_SERVICES,
        PropertyIDs.SI_ADM_DEL_SI_SERVICE_CATEGORIES,
        PropertyIDs.SI_ADM_DEL_SI_SERVER2SC,
        PropertyIDs.SI_ADM_DEL_SI_SERVICECONTAINER,
        PropertyIDs.SI_ADM_DEL_SI_SERVER,
        PropertyIDs.SI_ADM_DEL_SI_SERVICE,
        PropertyIDs.SI_ADM_DEL_SI_SERVICE4SC,
        PropertyIDs.SI_ADM_DEL_SI_SERVICEC4SERVICE,
        PropertyIDs.SI_ADM_DEL_SI_SERVICE_DEPCHILD,
        PropertyIDs.SI_ADM_DEL_SI_SERVICE_DEPPARENT,
        PropertyIDs.SI_ADM_DEL_SI_INSTALL_ENTNODE,
        PropertyIDs.SI_ADM_DEL_SI_ENTNODE_INSTALL,
    };
    
    private static void removeDelRelEdgesToDeletedObjects(final IInfoObject obj, final Set<Integer> deletedObjIds) {
        for (Integer delRelPropId : s_delRelPropIds) {
            removeDelRelEdgeToDeletedObjects(obj, delRelPropId, deletedObjIds);
        }
    }

    /**
     * The bag is numbered 1..SI_TOTAL; kept ids are shifted down in order, the tail keys are
     * removed and SI_TOTAL is updated; for ids {10, 20, 30, 40} with 20 deleted the bag becomes
     * 1=10, 2=30, 3=40 with total 3.
     */
    private static void removeDelRelEdgeToDeletedObjects(final IInfoObject obj, final Integer delRelPropId, final Set<Integer> deletedObjIds) {
        IProperties props = obj.properties();
        IProperties delRelProp = props.getProperties(delRelPropId);
        // Objects without this bag are left alone.
        if (delRelProp == null) {
            return;
        }
        int total = delRelProp.getInt(PropertyIDs.SI_TOTAL);
        int new_total = 0;
        for (int i = 1; i <= total; ++i) {
            Integer objId = (Integer) delRelProp.getInt(Integer.toString(i));
            if (deletedObjIds.contains(objId)) {
                continue;
            }
            // Entries are rewritten only after the first removed one, because before that
            // new_total equals i.
            if (++new_total != i) {
                delRelProp.setProperty(Integer.toString(new_total), objId);
            }
        } 
        // A bag with nothing removed is not touched at all.
        if (total != new_total) {
            for (int i = new_total + 1; i <= total; ++i) {
                delRelProp.removeLocal(Integer.toString(i));
            }
            delRelProp.setProperty(PropertyIDs.SI_TOTAL, new_total);
        }
    }

    /**
     * Sets the same flag on each top-level Property value; nested property bags are not visited,
     * and a null object is ignored.
     */
    private static void markAllTopLevelPropsDirty(final IInfoObject obj) {
        if (obj == null) {
            return;
        }
        Iterator iter = obj.properties().values().iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (o instanceof Property) {
                Property prop = (Property) o;
                prop.setFlag(536870912);
            }
        }
    }
    
    // Pages through the results in si_id order so that all matching objects are returned.
    private static IInfoObjects query(final IInfoStore infostore, final String query) throws SDKException {
    	// The query must already have a where clause, since " and si_id > n order by si_id" is
    	// appended; a null or empty query or infostore gives null.
    	if (infostore == null || query == null || query.length() == 0) {
    		return null;
    	}
    	IInfoObjects results = infostore.newInfoObjectCollection();
        // Starts at 0 and then holds the last id seen, so each page resumes after the previous
        // one; for example after a page ending at id 1000 the next query asks for si_id > 1000,
        // and an empty page ends the loop.
        int objectId = 0;
        while (true) {
        	String query2 = query + " and si_id > " + objectId + " order by si_id";
        	IInfoObjects objs = infostore.query(query2);
        	if (objs.size() == 0) {
        		return results;
        	}
        	Iterator iter = objs.iterator();
            while (iter.hasNext()) {
            	IInfoObject obj = (IInfoObject) iter.next();
            	results.add(obj);
            	objectId = obj.getID();
            }
        }
    }
    
    /**
     * Deletes each aps server that isTemporaryCMS accepts, one commit per server; a failed delete
     * is reported to cb and the loop continues, so cb must not be null when a commit fails.
     */
    public static void deleteTempCMSs(final IInfoStore infostore, final ICommitResultCallback cb) throws SDKException
    {
        IInfoObjects result = infostore.query("select si_name, si_cuid, si_id, si_obtype, si_enterprisenode, si_server_kind from ci_systemobjects where si_obtype = 16 and si_server_kind = 'aps'");
        Iterator iter = result.iterator();
        while (iter.hasNext()) {
            IInfoObject obj = (IInfoObject) iter.next();
            if (isTemporaryCMS(obj)) {
                try {
                    obj.properties().setProperty(PropertyIDs.SI_FORCE_DELETE, true);
                    IInfoObjects objsToDelete = infostore.newInfoObjectCollection();
                    objsToDelete.add(obj);
                    objsToDelete.delete(obj);
                    infostore.commit(objsToDelete);
                }
                catch (SDKException e) {
                    cb.commitException(e, ICommitResultCallback.ERROR);
                }
            }
        }
    }
    
    /**
     * Runs preconditions in order and stops at the first failure with -1: distinct clusters,
     * install and node found in the source, no live servers on the node in either cluster, node
     * bound to that install, no other node of that name in the destination; then copies the node,
     * repoints it to the destination install, copies servers and copies deployment files.
     */
    public static int RepointNode(final IEnterpriseSession sourceSession, final IEnterpriseSession destSession, final String nodeName, final IRepointNodeCallback callback) throws SDKException, XSDException, BIARException, OMException
    {
        if (callback == null)
        {
            return -1;
        }
        
        IInfoStore sourceInfostore = (IInfoStore) sourceSession.getService("InfoStore");
        IInfoStore destInfostore = (IInfoStore) destSession.getService("InfoStore");
        
        String sourceClusterGuid = null;
        String destClusterGuid = null;
        {
            // The same fixed-id object is read in both clusters and its GUID taken only when
            // exactly one object comes back.
            String query = "select si_name, si_cuid, si_id, si_obtype, si_guid from ci_systemobjs where si_id = 4";
            IInfoObjects objs = sourceInfostore.query(query);
            if (objs.size() == 1)
            {
                sourceClusterGuid = ((IInfoObject) objs.get(0)).getGUID();
            }            
            IInfoObjects objs1 = destInfostore.query(query);
            if (objs1.size() == 1)
            {
                destClusterGuid = ((IInfoObject) objs1.get(0)).getGUID();
            }
        }
        
        // Either GUID missing means the clusters cannot be compared.
        if (sourceClusterGuid == null || destClusterGuid == null)
        {
            callback.clusterGuidNotFound();
            return -1;
        }
        
        // Equal GUIDs mean source and destination are the same cluster, which is refused.
        if (sourceClusterGuid.equals(destClusterGuid))
        {
            callback.sourceDestClustersAreIdentical();
            return -1;
        }

        int result = 0;
        
        String installVirtualId = null;
        
        IInstall sourceInstall = null;
        IInstall destInstall = null;
        IEnterpriseNode sourceNode = null;
        
        String nodeCuid = null;
        
        // Determine install virtual id of source and dest.
        installVirtualId = callback.getInstallVirtualId();
        // An empty or null virtual id returns -1 without any callback notification.
        if (installVirtualId == null || installVirtualId.length() == 0)
        {
            return -1;
        }
        
        // Make sure install and node exist in source CMS.
        String query = "select static from ci_systemobjs where si_obtype=53 and si_virtual_id='" + quoteLiteral(installVirtualId) + "'";
        // The install must match exactly one object; quoteLiteral doubles quotes in the virtual id
        // for the literal.
        IInfoObjects objs = sourceInfostore.query(query);
        if (objs.size() != 1) {
        	callback.installNotFoundInSource();
        	return -1;
        }
        sourceInstall = (IInstall) objs.get(0);
        callback.setSourceInstall(sourceInstall);
        
        query = "select si_name, si_cuid, si_id, si_obtype, si_entnode_install, si_node_auth_id from ci_systemobjs where si_obtype=59 and si_name='" + quoteLiteral(nodeName) + "'";
        IInfoObjects objs2 = sourceInfostore.query(query);
        // When several nodes share the name, the first result is used.
        if (objs2.getResultSize() == 0) {
            callback.nodeNotFoundInSource();
            return -1;
        }
        
        sourceNode = (IEnterpriseNode) objs2.get(0);
        callback.setSourceNode(sourceNode);
        nodeCuid = sourceNode.getCUID();
        
        // Any live non-aps server on the node, or the node itself when live, aborts the repoint;
        // the CUID comes from the repository and is inserted unquoted.
        query = "select si_name, si_cuid, si_id, si_obtype from ci_systemobjects, ci_appobjects, ci_infoobjects where (si_server_is_alive != 0) and (si_server_kind != 'aps') and (si_obtype in (16, 59)) and ((si_cuid = '" + nodeCuid + "') or (children (\"si_name='EnterpriseNode-Server'\", \"(si_cuid = '" + nodeCuid + "')\")))";
        objs2 = sourceInfostore.query(query);
        if (objs2.getResultSize() > 0) {
            callback.serversAreRunning(objs2);
            return -1;
        }
        
        // The node must belong to the install found by virtual id.
        if (sourceNode.getInstallID() != sourceInstall.getID()) {
        	callback.sourceNodeIsNotLocal();
        	return -1;
        }
        
        // Make sure node does not exist in destination CMS.
        query = "select si_name, si_cuid, si_id, si_obtype from ci_systemobjs where si_obtype=59 and si_name='" + quoteLiteral(nodeName) + "' and si_cuid != '" + nodeCuid + "'";
        // A destination node with the same name but another CUID is a conflict; one with the same
        // CUID is allowed.
        IInfoObjects objs4 = destInfostore.query(query);
        if (objs4.getResultSize() != 0) {
            callback.nodeAlreadyExistsInDest();
            return -1;
        }
        
        query = "select si_name, si_cuid, si_id, si_obtype from ci_systemobjects, ci_appobjects, ci_infoobjects where (si_server_is_alive != 0) and (si_server_kind != 'aps') and (si_obtype in (16, 59)) and ((si_cuid = '" + nodeCuid + "') or (children (\"si_name='EnterpriseNode-Server'\", \"(si_cuid = '" + nodeCuid + "')\")))";
        // The same liveness check is repeated in the destination, where a node with this CUID may
        // already exist.
        objs4 = destInfostore.query(query);
        if (objs4.getResultSize() > 0) {
            callback.serversAreRunning(objs4);
            return -1;
        }
        
        // Look up the install in the destination CMS.
        query = "select si_name, si_cuid, si_id, si_obtype from ci_systemobjs where si_obtype=53 and si_virtual_id='" + quoteLiteral(installVirtualId) + "'";
        IInfoObjects objs5 = destInfostore.query(query);
        // The destination install is reused only when exactly one matches; otherwise it stays null
        // and is copied along with the node.
        if (objs5.size() == 1)
        {
        	// Repoint node to install that already exists in destination CMS.
        	destInstall = (IInstall) objs5.get(0);
        }

        // copy/rename node
        String relProperties = "";
        // The node itself is always copied; the clause is widened below when the install must be
        // copied too.
        String whereClause = "(si_cuid = '" + nodeCuid + "')";
        FeaturesRepointNodeInternalCallback featuresRepointNodeInternalCallback = null;
        if (destInstall == null)
        {
        	// The install and its related objects are copied as well when the install is missing in the destination.
            relProperties += ", si_entnode_install, si_installed_containers, si_installed_services, si_servicec4service, si_service_categories, si_service_dependencies";
        	// Adds objects under parent ids 52, 55 and 61 and the install linked to the node, with
        	// the features callback keeping destination configuration for feature objects that
        	// already exist.
        	whereClause += " or si_parentid in (52, 55, 61) or (parents (\"si_name='Install-EnterpriseNode'\", \"(si_cuid = '" + nodeCuid + "')\"))";
        	featuresRepointNodeInternalCallback = new FeaturesRepointNodeInternalCallback(destSession);        	
        }
        query = "select static" + relProperties + " from ci_systemobjects, ci_infoobjects, ci_appobjects where (" + whereClause + ")";
        // The node pass commits all objects at once with auto-rename enabled.
        result = RepointNodeInternal(sourceSession, destSession, sourceInfostore, query, false, true, callback, featuresRepointNodeInternalCallback);
        if (result < 0)
        {
        	return result;
        }
        
        boolean repointedDestInstall = false;
        if (destInstall != null)
        {
            // The copied node is found in the destination by CUID and must be unique there before
            // its file names and install id are repointed.
            query = "select si_name, si_cuid, si_id, si_obtype, si_entnode_install, si_filename, si_default_object_fragments from ci_systemobjs where si_cuid = '" + nodeCuid + "'";
            IInfoObjects objs6 = destInfostore.query(query);
            if (objs6.size() != 1)
            {
                callback.nodeNotFoundInDest();
                return -1;
            }
            try
            {
            	IEnterpriseNode node = (IEnterpriseNode) objs6.get(0);
            	// Repoint dep file names to the destination install.
                RepointDepFilenames(node, sourceInstall, destInstall);
                
            	// Re-point node properties.
                node.setInstallID(destInstall.getID());
            	destInfostore.commit(objs6);
            }
            catch (SDKException e)
            {
                callback.failedToCommit(e, ICommitResultCallback.ERROR);
                return -1;
            }
            callback.setDestinationInstall(destInstall);
        }
        else
        {
            repointedDestInstall = true;

        	// Install does not exist in destination CMS.
        	// Copy AND RE-POINT to INSTALL object.
        	query = "select si_name, si_cuid, si_id, si_obtype, si_filename, si_default_object_fragments from ci_systemobjs where (si_obtype=53 and si_virtual_id='" + quoteLiteral(installVirtualId) + "') or (si_cuid = '" + nodeCuid + "') order by si_obtype asc";
            // Ordering by si_obtype puts the install (53) before the node (59), which the casts at
            // index 0 and 1 rely on; exactly two results are required.
            IInfoObjects objs6 = destInfostore.query(query);
            if (objs6.size() != 2)
            {
                callback.installNotFoundInDest();
                return -1;
            }
        	// The install was just copied from the source, so its own file names are still the
        	// source's and are repointed too.
        	destInstall = (IInstall) objs6.get(0);
        	callback.setDestinationInstall(destInstall);
        	// Since we just created this one ourselves, change the names in the dep files:
        	RepointDepFilenames(destInstall, sourceInstall, destInstall);
            IEnterpriseNode node = (IEnterpriseNode) objs6.get(1);
            // Repoint dep file names to the destination install.
            RepointDepFilenames(node, sourceInstall, destInstall);
	        try
	        {
	        	destInfostore.commit(objs6);
	        }
	        catch (SDKException e)
	        {
	        	callback.failedToCommit(e, ICommitResultCallback.ERROR);
	            return -1;
	        }
        }

        // copy/rename servers
        query = "select static, si_enterprisenode, si_configured_containers, si_hosted_services from ci_systemobjects, ci_infoobjects, ci_appobjects where si_parentid in (16) and (children (\"si_name='EnterpriseNode-Server'\", \"(si_cuid = '" + nodeCuid + "')\"))";
        // Built with the final destination install, whether reused or just copied.
        ServerRepointNodeInternalCallback serverRepointInternalCallback = new ServerRepointNodeInternalCallback(sourceInstall, destInstall);
        // Servers are committed one by one with auto-rename, so one failing server does not block
        // the rest.
        result = RepointNodeInternal(sourceSession, destSession, sourceInfostore, query, true, true, callback, serverRepointInternalCallback);
        if (result < 0)
        {
            return result;
        }
        
        // The install's own deployment files are copied only when the install itself was copied in
        // this call.
        if (repointedDestInstall)
        {
	        // set deployment configuration:
	        DeploymentFileRepointNodeInternalCallback deploymentFileRepointInternalCallback = new DeploymentFileRepointNodeInternalCallback(sourceInstall, destInstall);
	        // Deployment files are committed together without auto-rename, keeping titles as
	        // rewritten by the callback.
	        query = "select static " + DeploymentFileUtils.getQueryClauseOnlyForInstallDepFiles(sourceInstall);
	        result = RepointNodeInternal(sourceSession, destSession, sourceInfostore, query, false, false, callback, deploymentFileRepointInternalCallback);
	        if (result < 0)
	        {
	            return result;
	        }
        }
        
        // copy/rename node dep files
        DeploymentFileRepointNodeInternalCallback deploymentFileRepointInternalCallback = new DeploymentFileRepointNodeInternalCallback(sourceInstall, destInstall);
        
        // Node-related deployment files are copied in every case, renamed to the destination
        // install by the callback.
        query = "select static " + DeploymentFileUtils.getQueryClauseForNodeRelatedDepFiles(sourceInstall, sourceNode);
        result = RepointNodeInternal(sourceSession, destSession, sourceInfostore, query, false, false, callback, deploymentFileRepointInternalCallback);
        if (result < 0)
        {
            return result;
        }
        
        return 0;
    }
    
    /**
     * Replaces the "ServerIntelligence_<source>_" prefix in SI_FILENAME of the object and of each
     * entry in SI_DEFAULT_OBJECT_FRAGMENTS; a null argument or names equal ignoring case leave
     * everything unchanged; for A to B, "ServerIntelligence_A_x.xml" becomes
     * "ServerIntelligence_B_x.xml".
     */
    private static void RepointDepFilenames(final IInfoObject obj, final IInstall sourceInstall, final IInstall destInstall)
    {
    	if (obj == null || sourceInstall == null || destInstall == null)	
    	{
    		return;
    	}
    	String sourceInstallName = sourceInstall.getTitle();
    	String destInstallName = destInstall.getTitle();
    	if (sourceInstallName.equalsIgnoreCase(destInstallName))
    	{
    		return;
    	}
        String sourceDepFilenamePrefix = "ServerIntelligence_" + sourceInstallName + "_";
        String destDepFilenamePrefix = "ServerIntelligence_" + destInstallName + "_";
        RepointDepFilename(obj.properties(), sourceDepFilenamePrefix, destDepFilenamePrefix);
        IProperties defObjFrags = obj.properties().getProperties(PropertyIDs.SI_DEFAULT_OBJECT_FRAGMENTS);
        if (defObjFrags == null)
        {
            return;
        }
        // Fragments are numbered 1..SI_TOTAL in the bag.
        int total = defObjFrags.getInt(PropertyIDs.SI_TOTAL);
        for (int i = 1; i <= total; ++i)
        {
            IProperties defObjFrag = defObjFrags.getProperties(Integer.toString(i));
            RepointDepFilename(defObjFrag, sourceDepFilenamePrefix, destDepFilenamePrefix);
        } 
    }
    
    /**
     * Doubles each single quote so the value can sit inside a quoted query literal; for example
     * "a'b" becomes "a''b", and null stays null.
     */
    static String quoteLiteral(final String value)
    {
        return (value == null) ? null : value.replace("'", "''");
    }
    
    /**
     * A missing SI_FILENAME leaves the properties untouched; otherwise the replaced name is
     * written back.
     */
    private static void RepointDepFilename(final IProperties props, final String sourceDepFilenamePrefix, final String destDepFilenamePrefix)
    {
    	String filename = props.getString(PropertyIDs.SI_FILENAME);
    	if (filename == null)
    	{
    		return;
    	}
    	filename = StringUtils.Replace(filename, sourceDepFilenamePrefix, destDepFilenamePrefix);
    	props.setProperty(PropertyIDs.SI_FILENAME, filename);
    }
    
    /**
     * One copy pass: queries the source with paging, lets internalCallback edit each object,
     * exports through a live-to-live pipe, waits for the resulting object manager, checks the
     * object count, commits to the destination and disposes the pipe and manager; returns -1 or a
     * commit failure, else the callback's result.
     */
    private static int RepointNodeInternal(final IEnterpriseSession sourceSession, final IEnterpriseSession destSession, final IInfoStore sourceInfoStore, final String query, final boolean commitOneByOne, final boolean autoRename, final IRepointNodeCallback callback, final IRepointNodeInternalCallback internalCallback) throws SDKException, BIARException
    {
        final IExportOptions readFromSourcecCMSOptions = BIARFactory.getFactory().createExportOptions();
        readFromSourcecCMSOptions.setFailUnresolvedIDs(true);
        readFromSourcecCMSOptions.setIncludeDependencies(false);
        readFromSourcecCMSOptions.setIncludeSecurity(true);
        readFromSourcecCMSOptions.setCallback(callback);
        if (readFromSourcecCMSOptions instanceof CommonOptions) {
            ((CommonOptions) readFromSourcecCMSOptions).setEventHandler(callback);
        }
        final IImportOptions writeToOMOptions = BIARFactory.getFactory().createImportOptions();
        writeToOMOptions.setFailUnresolvedCUIDs(true);
        writeToOMOptions.setIncludeSecurity(true);
        writeToOMOptions.setCallback(callback);
        if (writeToOMOptions instanceof CommonOptions) {
            ((CommonOptions) writeToOMOptions).setEventHandler(callback);
        }
        
        ICommitOptions omToDestCMSOptions = BIARFactory.getFactory().createCommitOptions();
        // Each commit is atomic and strict.
        omToDestCMSOptions.setAtomicity(true);
        omToDestCMSOptions.setMode(CommitMode.STRICT);
        String renamePattern = null;
        // The rename pattern is passed only when autoRename is set; otherwise null is passed.
        if (autoRename) {
            renamePattern = "%1%2";
        }
        omToDestCMSOptions.setRenamePattern(renamePattern);
        
        Set<Integer> expectedExportedIds = new HashSet<Integer>();
        ILiveToLivePipe pipe = null;
        int result = 0;
        try {
            // The pipe is created before the query, so the finally block disposes it even when the
            // pass aborts early.
            pipe = BIARFactory.getFactory().createLiveToLivePipe(sourceSession, destSession, readFromSourcecCMSOptions, writeToOMOptions);
            // query the source CMS
            IInfoObjects objs = query(sourceInfoStore, query);
            // init receives the queried collection before the internal callback edits its objects.
            callback.init(objs);
            
            Iterator iter = objs.iterator();
            while (iter.hasNext())
            {
                IInfoObject obj = (IInfoObject) iter.next();
                expectedExportedIds.add(obj.getID());
                
                if (internalCallback != null)
                {
	                // Every object is visited even after a failure, and the last negative value is
	                // kept.
	                int this_result = internalCallback.beforeExport(obj);
	                if (this_result < 0)
	                {
	                	result = this_result;
	                }
                }
            }
            // A failed edit stops the pass before anything is exported.
            if (result < 0)
            {
            	return result;
            }
            
            final IExporter exporter = pipe.getExporter();
            // The exporter is finished and closed before the result is awaited.
            exporter.exportAll(objs);
            exporter.finish();
            exporter.close();
            Future<IObjectManager> futureOM = pipe.getResult();
            IObjectManager om = null;
            while (true) {
                try {
                    // Waits in one-second steps; each timeout is reported and the wait repeats,
                    // and an interrupt also retries, so the loop ends only with a result,
                    // cancellation, an execution failure or an exception.
                    om = futureOM.get(1L, TimeUnit.SECONDS);
                    try {
                        Set<Integer> actualExportedIds = om.getIdSet();
                        
                        // Only counts are compared, not ids; for example 5 expected and 4 received
                        // gives -1.
                        if (actualExportedIds.size() != expectedExportedIds.size()) {
                            callback.expectedIdsNotExported();
                            return -1;
                        }
                        callback.committing(om.size());
                        if (commitOneByOne)
                        {
                        	// Commit objects one-by-one.
                            List<IInfoObject> objList = new ArrayList<IInfoObject>();
                            // All objects are read out first, because om is cleared before each
                            // single commit below.
                            IManagedObjectIterator iter1 = om.readAll();
                            try {
                                while (iter1.hasNext()) {
                                    IInfoObject obj = iter1.next();
                                    objList.add(obj);
                                }
                            }
                            finally {
                                iter1.close();
                                iter1 = null;
                            }
                            int nerrors = 0;
                            for (IInfoObject obj : objList)
                            {
                            	// Clearing and writing one object makes each commit contain only
                            	// that object.
                            	om.clear();
                            	om.write(obj);
                                ICommitResult commitResult = om.commit(omToDestCMSOptions);
                                int this_result = commitResultCallback(commitResult, callback);
                                if (this_result < 0)
                                {
                                	++nerrors;
                                }
                            }
                            // -1 only when every object failed, as in Restore's server loop;
                            // partial failures are reported through the callback only.
                            if (objList.size() != 0 && nerrors == objList.size())
                            {
                            	result = -1;
                            }
                        }
                        else
                        {
                        	// Commit all objects at once.
                            ICommitResult commitResult = om.commit(omToDestCMSOptions);
                        	// The whole batch succeeds or fails as one commit result.
                        	result = commitResultCallback(commitResult, callback);
                        }
                        callback.committed();
                    }
                    finally {
                        if (om != null) {
                            om.dispose();
                        }
                    }
                    // Leaves the wait loop once the result was processed, after om was disposed.
                    break;
                }
                catch (final InterruptedException e) {}
                catch (final TimeoutException toException) {
                    callback.timeout(toException);
                }
                catch (final CancellationException cancellationException) {
                    callback.cancelled(cancellationException);
                    return -1;
                }
                catch (final ExecutionException executionException) {
                    callback.executionException(executionException);
                    return -1;
                }
            } 
        }
        finally {
            if (pipe != null) {
                pipe.dispose();
            }
        }

        if (result == 0)
        {
        	// The callback's own result decides only when nothing failed.
        	result = callback.getResult();
        }
        
        return result;
    }
    
    /**
     * Joins the titles with ", " in iteration order; for titles A and B it gives "A, B", and an
     * empty collection gives an empty string.
     */
    public static String constructListOfInfoObjectNames(final IInfoObjects objs)
    {
        StringBuilder listOfObjNames = new StringBuilder();
        for (final java.util.Iterator<IInfoObject> iter = objs.iterator(); iter.hasNext(); ) {
            if (listOfObjNames.length() > 0) {
                listOfObjNames.append(", ");
            }
            IInfoObject obj = iter.next();
            listOfObjNames.append(obj.getTitle());
        }
        return listOfObjNames.toString();
    }
}
