/*
 * Finds service containers and services linked to the current install whose CUIDs are not among
 * the imported feature CUIDs, and removes them from the repository. run loads every installed
 * feature, indexes it by id and marks essential services. It then strips the install edges to
 * features that were not imported and collects their deployment files. If anything was removed, it
 * updates or deletes the servers under the install, deletes the collected deployment files, and
 * commits that collection before committing the install. Last, it clears leftover install edges
 * from features that have no deployment-file list. The member collections are filled during run in
 * that order and are never cleared.
 */
package com.torvevia.smartservers.workflow;

import com.torvevia.sdk.plugin.desktop.common.IConfiguredContainer;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredServices;
import com.torvevia.sdk.plugin.desktop.common.IInstalledObjects;
import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.sdk.plugin.desktop.service.IService;
import com.torvevia.sdk.plugin.desktop.servicecontainer.IServiceContainer;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UninstallFeaturesWorkflow implements IWorkflow {
    /**
     * Filled in run from the feature query; the two apply methods and the edge cleanup look
     * features up here.
     */
    private Map<Integer, IInfoObject> m_installedFeatureIdToInfoObjectMap = new HashMap<Integer, IInfoObject>();
    /**
     * Ids whose install edge was removed; a non-empty set triggers the server pass and both
     * commits in run.
     */
    private Set<Integer> m_uninstalledFeatureIds = new HashSet<Integer>();
    /**
     * Services whose service class is one of the two values tested in run; the server pass uses
     * this set to decide between updating and deleting a server.
     */
    private Set<Integer> m_essentialServiceIds = new HashSet<Integer>();
    /**
     * Collected from uninstalled features and from deleted servers, then marked for deletion
     * together in run.
     */
    private Set<IDeploymentFile> m_depFilesToUninstall = new HashSet<IDeploymentFile>();

    public int init(WorkflowContext context) {
        return 0;
    }

    /**
     * Returns 0 on success or when skipped, and -1 when an SDKException is thrown.
     */
    public int run(WorkflowContext context) {
        //check to see if the install is the same as the original install
        if (context.m_originalInstall != null) {
            // When an original install exists and its title differs from the current one, ignoring
            // case, nothing is changed and 0 is returned.
            String originalInstallName = context.m_originalInstall.getTitle();
            String newInstallName = context.m_install.getTitle();
            if (!originalInstallName.equalsIgnoreCase(newInstallName)) {
                return 0;
            }
        }
		
        //we need the list of installed service containers and services to loop through
        String query = "select si_name, si_cuid, si_id, si_obtype, si_filename, si_service_class, si_relationships from ci_systemobjs where (si_obtype in (52, 55))";
        // The query fills the list with objects of both listed types, along with their
        // relationships and file names.
        List<IInfoObject> installedFeatures = new ArrayList<IInfoObject>();
        InitSmartServersWorkflows.query(context.m_infostore, query, installedFeatures);
		
        //create a map for easier lookup and separate up the essential services from non-essential services
        for(IInfoObject obj : installedFeatures) {
            // Every feature is indexed here, containers as well as services.
            m_installedFeatureIdToInfoObjectMap.put(Integer.valueOf(obj.getID()), obj);
			
            if (obj instanceof IService) {
                IService service = (IService)obj;
                int serviceClass = service.getServiceClass();
                if (serviceClass == 0 || serviceClass == 2)
                    m_essentialServiceIds.add(Integer.valueOf(service.getID()));
            }
        }
		
        //now we start establishing relationships that need to be uninstalled
        try{
            Console.echo(RESID.COMPARE_REPOSITORY_WITH_DEPFILES);

            IInstall install = context.m_install;
            // Collects server updates, server deletions and deployment-file deletions so they all
            // go in one commit.
            IInfoObjects coll = context.m_infostore.newInfoObjectCollection();

            //delete unneeded relationships that need deletion from install
            IInstalledObjects installEdgesToContainers = install.getInstalledContainers();
            // Containers are processed before services; both passes add to the same shared sets.
            Set<Integer> installedServiceContainerIds = installEdgesToContainers.getInstalledObjectIDs();
            applyUninstalledFeaturesToServerIntelligenceModel(context, installEdgesToContainers, installedServiceContainerIds, coll);

            IInstalledObjects installEdgesToServices = install.getInstalledServices();
            Set<Integer> installedServiceIds = installEdgesToServices.getInstalledObjectIDs();
            applyUninstalledFeaturesToServerIntelligenceModel(context, installEdgesToServices, installedServiceIds, coll);			
			
            //nothing uninstalled means the repository matches the depfiles
            if (m_uninstalledFeatureIds.size() == 0)
                Console.echo(RESID.REPOSITORY_MATCH_DEPFILES);
            else {
                //update or delete the servers affected by the uninstalled features
                applyUninstalledFeaturesToServers(context, coll);

                //delete all the depfiles from the repository
                for(IDeploymentFile depFile : m_depFilesToUninstall) {
                    Console.echo(RESID.PREPARING_TO_DELETE_DEPFILE, depFile.getTitle());
                    // Adding the file and then calling delete marks it for removal when the
                    // collection is committed.
                    coll.add(depFile);
                    coll.delete(depFile);
                }
				
                Console.echo(RESID.COMMITTING);
                // If this commit throws, the install below is not committed and its edge removals
                // are lost.
                context.m_infostore.commit(coll, true);
				
                //commit the updated install edges
                coll = context.m_infostore.newInfoObjectCollection();
                // The install is committed in its own collection so that its edges removed in
                // memory are saved.
                coll.add(install);
                context.m_infostore.commit(coll, true);				
				
                Console.echo(RESID.COMMIT_SUCCESS);
            }
			
            //Remove left over edges to this install from features that are no longer installed.
            cleanUpRelationshipEdges(context, install);
			
            // Edge cleanup runs whether or not anything was uninstalled.
            return 0;
		
        }catch(com.crystaldecisions.sdk.exception.SDKException ex) {
            Console.echo(ex);
        }	
		
        return -1;
    }

    /**
     * For each feature whose CUID has no deployment-file list, finds the install relationship bag
     * that matches its type. It removes entries whose SI_ID string equals this install's CUID and
     * then commits every changed feature in one call.
     */
    private void cleanUpRelationshipEdges(WorkflowContext context, IInstall install) throws SDKException{
        Console.echo("Post processing relationship edges.");
		
        String installCuid = install.getCUID();
		
        IInfoObjects infoObjsToClean = context.m_infostore.newInfoObjectCollection();
		
        for (Map.Entry<Integer, IInfoObject> featureEntry : m_installedFeatureIdToInfoObjectMap.entrySet())
        {
            IInfoObject featureInfoObj = featureEntry.getValue();
            String featureCuid = featureInfoObj.getCUID();

            // Features that still have a deployment-file list are left alone.
            if (!context.m_cuidToDFOFileLists.containsKey(featureCuid))
            {
                SDKPropertyBag relationshipProps = (SDKPropertyBag) featureInfoObj.properties().getProperties(PropertyIDs.SI_RELATIONSHIPS);
                if (relationshipProps != null)
                {
                    SDKPropertyBag edgeToInstallPropBag = null;
					
                    // Features that are neither services nor containers leave the bag null and are
                    // skipped.
                    if (featureInfoObj instanceof IService)
                        edgeToInstallPropBag = (SDKPropertyBag) relationshipProps.getProperties(PropertyIDs.SI_ADM_SET_SI_SERVICE_INSTALL);
                    else if (featureInfoObj instanceof IServiceContainer)
                        edgeToInstallPropBag = (SDKPropertyBag) relationshipProps.getProperties(PropertyIDs.SI_ADM_SET_CONTAINER_INSTALL);
					
                    if (edgeToInstallPropBag!= null)
                    {
                        int propTotal = edgeToInstallPropBag.getInt(PropertyIDs.SI_TOTAL);
                        int newPropTotal = propTotal;
						
                        @SuppressWarnings("unchecked")
                                PropertyArrayHelper<SDKPropertyBag> edgeToInstallPropertyHelper = new PropertyArrayHelper<SDKPropertyBag>(edgeToInstallPropBag, PropertyIDs.SI_TOTAL);
						
                        // The bound shrinks with each removal, and i is stepped back so that the
                        // entry shifted into slot i is checked. For example, with 3 entries and a
                        // match at index 1, the total becomes 2 and index 1 is checked again, now
                        // holding the former third entry.
                        for(int i = 0; i < newPropTotal; i++)
                        {
                            String theirInstallCuid = edgeToInstallPropertyHelper.get(i).getString(PropertyIDs.SI_ID);
							
                            if (theirInstallCuid.equals(installCuid))
                            {
                                Console.echo("Removing and committing left over edge to install property from: " + featureInfoObj.getTitle() + ".");
								
                                edgeToInstallPropertyHelper.remove(i);
                                newPropTotal--;
                                i--;
                            }
                        }
						
                        // Only features that lost at least one entry are committed.
                        if (newPropTotal != propTotal)
                            infoObjsToClean.add(featureInfoObj);
                    }
                }
            }
        }
		
        // No commit is made when nothing changed.
        if (!infoObjsToClean.isEmpty())
        {
            context.m_infostore.commit(infoObjsToClean, true);
            Console.echo("Left over edge to install removal successfully completed.");
        }
    }
	
    /**
     * Works in two passes. The first gathers install-edge ids whose feature CUID was not imported.
     * The second removes those edges from the install in memory and collects the deployment files
     * for those features.
     */
    private void applyUninstalledFeaturesToServerIntelligenceModel(WorkflowContext context, IInstalledObjects installEdgesToFeatures, Set<Integer> installedFeatureIds, IInfoObjects o_coll) throws SDKException {
        Set<Integer> uninstalledFeatureids = new HashSet<Integer>();
        for(Integer installedFeatureId : installedFeatureIds) {
            //first verify if the relationship is still ok, if not then delete it from the install
            IInfoObject obj = m_installedFeatureIdToInfoObjectMap.get(installedFeatureId);
            // An edge id with no queried feature is reported and skipped, so it is not treated as
            // uninstalled.
            if (obj == null) {
                Console.echoError("Internal error: unable to find the main infoobject of a relationship endpoint.");
                continue;
            }
			
            //check to see if the feature was included in the imported depfiles
            String installedFeatureCuid = obj.getCUID();
            if (!context.m_importedFeatureCuids.contains(installedFeatureCuid)) {
                //needs to be removed from install
                uninstalledFeatureids.add(installedFeatureId);
            }
        }
		
        //additional processing for the matching featureids
        for(Integer uninstalledFeatureId : uninstalledFeatureids) {
            installEdgesToFeatures.remove(uninstalledFeatureId);
			
            //now we find all the depfiles and service configurations files
            //so we can completly remove this from the repository
            IInfoObject obj = m_installedFeatureIdToInfoObjectMap.get(uninstalledFeatureId);
            if (obj == null) {
                Console.echoError("Internal error: unable to find the main infoobject of a relationship endpoint.");
                continue;
            }
			
            // When no files are found the error is reported, but the id still goes into the shared
            // set below.
            List<IDeploymentFile> depFiles = context.m_depFileModel.getDepFilesForFeatureEdges(obj, context.m_install);
            if (depFiles == null) {
                Console.echoError("Internal error: unable to find deployment files for a default object.");
                continue;
            }
			
            m_depFilesToUninstall.addAll(depFiles);
        }
        // Merged after both loops, so ids whose deployment files were missing are included too.
        m_uninstalledFeatureIds.addAll(uninstalledFeatureids);
    }
	
    /**
     * Loads the servers found through the two named relations, down to depth 2, below this
     * install's id. A server is deleted when its container was uninstalled or when none of its
     * services is essential. Otherwise only its uninstalled services are removed.
     */
    private void applyUninstalledFeaturesToServers(WorkflowContext context, IInfoObjects o_coll) throws SDKException {
        String query = "select si_name, si_cuid, si_id, si_obtype, si_configured_containers, si_hosted_services, si_filename from ci_systemobjs where (si_obtype=16) and descendants (\"si_name in ('Install-EnterpriseNode', 'EnterpriseNode-Server')\", 'si_id = " + context.m_install.getID() + "', 2)";
        List<IInfoObject> servers = new ArrayList<IInfoObject>();
        InitSmartServersWorkflows.query(context.m_infostore, query, servers);
		
        for(IInfoObject obj : servers) {
            IServer server = (IServer)obj;
            boolean deleteServer = false;
			
            IConfiguredContainer container = server.getContainer();
            // A missing container, or one with id 0, is only reported; processing of the server
            // continues.
            if (container == null || container.getID() == 0)
                Console.echoError("Internal error: " + server.getTitle() + ": does not have a service container.");
			
            // An uninstalled container deletes the server, whatever services it hosts.
            if (container != null && m_uninstalledFeatureIds.contains(container.getID())) {
                deleteServer = true;
            } else {
                //look to see if this server will still work
                IConfiguredServices services = server.getHostedServices();
                if (services == null) { //this should never happen
                    Console.echoError("Internal error: " + server.getTitle() + ": does not have any services.");
                    continue;
                }
				
                Set<Integer> serviceIds = services.getConfiguredServiceIDs();
                if (serviceIds.size() == 0){ //this should never happen
                    Console.echoError("Internal error: " + server.getTitle() + ": does not have any services.");
                    continue;
                }
				
                Set<Integer> serviceIdsToRemove = new HashSet<Integer>();
				
                //check to see if this server contains essential services
                int nEssentialServices = 0;
                // A service that is both uninstalled and essential counts only as removed, because
                // the uninstalled test comes first.
                for(Integer serviceId : serviceIds) {
                    if (m_uninstalledFeatureIds.contains(serviceId))
                        serviceIdsToRemove.add(serviceId);
                    else if (m_essentialServiceIds.contains(serviceId))
                        nEssentialServices++;
                }
				
                // Example: services {A essential, B uninstalled} give a count of 1, so B is
                // removed and the server is updated. Services {B uninstalled, C not essential}
                // give 0, so the server is deleted. A server hosting only non-essential services
                // is also deleted, even when none of them was uninstalled.
                if (nEssentialServices != 0) {
                    // Essential services remain and nothing needs removing, so the server is left
                    // untouched.
                    if (serviceIdsToRemove.size() == 0)
                        continue;
					
                    //ok so nessentialservices != 0 so nothing is broken, just remove the services
                    for(Integer serviceIdToRemove : serviceIdsToRemove) {
                        server.getHostedServices().remove(serviceIdToRemove);
                    }
                    o_coll.add(server);
                }
                else {//no essential services so we need to delete it
                    deleteServer = true;
                }
            }
			
            if (deleteServer) {
                //delete the server and collect all its depfiles
                Console.echo(RESID.PREPARING_TO_DELETE_SERVER, server.getTitle());
				
                // The force-delete flag is set before the server is marked for deletion in the
                // shared collection.
                server.properties().setProperty(PropertyIDs.SI_FORCE_DELETE, true);
                o_coll.add(server);
                o_coll.delete(server);
				
                // A null list is skipped here without any error message.
                List<IDeploymentFile> depFiles = context.m_depFileModel.getDepFilesForServerAndEdges(server);
                if (depFiles != null)
                    m_depFilesToUninstall.addAll(depFiles);
            }
        }
    }
}
