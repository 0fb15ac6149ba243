package com.torvevia.smartservers.workflow;

import com.torvevia.dfo.DFOInfoObject;
import com.torvevia.dfo.DFOPropertyBag;
import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.dfofile.DFOFileAdaptor;
import com.torvevia.smartservers.dfofile.DefaultInfoObject;
import com.torvevia.smartservers.dfofile.IDFOFile;
import com.torvevia.smartservers.utils.NodeUtils;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OutOfBoxServerWorkflows implements IWorkflow
{
	protected List<DefaultInfoObject> m_defObjs = null;
	public static final String CMS_CUID_PLACEHOLDER = "CMS_CUID";
	public static final String CMS_BINDSPEC_PLACEHOLDER = "CMS_BINDSPEC";
	public static final String CMS_SERVER_NAME = "CentralManagement";
	public static final String SERVER_CUID_PLACEHOLDER = "SERVER_CUID";
	public static final String SERVER_NAME_PLACEHOLDER = "SERVER_NAME";
	NodeCreateStyle         m_createStyle = NodeCreateStyle.BLANK;
	boolean					m_createServers = true;
	boolean					m_createCMS = true;

	public OutOfBoxServerWorkflows(List<DefaultInfoObject> defObjs)
	{
		m_defObjs = defObjs;
	}

	public OutOfBoxServerWorkflows(List<DefaultInfoObject> defObjs,
			                       NodeCreateStyle createStyle)
	{
		this(defObjs);
		m_createStyle = createStyle;
	}

	public int init(WorkflowContext context)
	{
		// "createservers" args it to say this a full servo setup (cms + other servers)
		if (context.m_argsHelper.getArg("createservers") != null)
		{
			m_createServers = true;
			m_createCMS = true;
		}
		// "noservers" args it to say this is a partial servo setup (only cmsm since there are probably existing servers)
		else if (context.m_argsHelper.getArg("noservers") != null)
		{
			m_createServers = false;
			m_createCMS = false;
		}
		// analyze createservers and noservers tokens for CMS only.. use createcms if you need to create a CMS even if the others exist
		if (context.m_argsHelper.getArg("createcms") != null)
		{
			m_createCMS = true;
		}
		else if (context.m_argsHelper.getArg("nocms") != null)
		{
			m_createCMS = false;
		}
		// adopting an existing node (create named servers once that point to this install (handle node dup checking only)
		if (context.m_argsHelper.getArg("adopt") != null && context.m_nodeAlreadyExistsInCluster)
		{
			m_createServers = false;
			m_createCMS = false;
		}
		else if (context.m_argsHelper.getBooleanArg("autoupdate"))
		{
			// In autoupdate mode the node create style alone decides: CMS_ONLY creates just the
			// CMS, DEFAULT_SERVERS creates both, and any other style creates neither.
			m_createCMS = (m_createStyle == NodeCreateStyle.CMS_ONLY) || (m_createStyle == NodeCreateStyle.DEFAULT_SERVERS);
			m_createServers = (m_createStyle == NodeCreateStyle.DEFAULT_SERVERS);
		}
		return 0;
	}

	public int run(WorkflowContext context)
	{
		if (!m_createServers && !m_createCMS)
		{
			return 0;
		}

		final int ITER0_MAINDFO = 0;
		final int ITER1_LANGDFTS = 1;
		final int ITER2_SERVICEDFTS = 2;
		for (DefaultInfoObject defObj : m_defObjs)
		{
			// Declared outside the try so the SDKException handler can dump the object whose
			// single-object commit was last batched.
			IInfoObjects infoObjsToCommit = null; // will eventually hold the objects that are passed into the infostore.commit call for use in error reporting
			try
			{
				int nerrors = 0;
				String caption = defObj.getCaption();
				IInfoObject serverObj = null;

				IInfoObjects deploymentAndSIObjs = context.m_infostore.newInfoObjectCollection();
				String serverName = defObj.getName();
				// The server name is written to the shared placeholder map before the CUID lookup.
				// It stays there even when this server is skipped.
				context.m_dfoPlaceholders.put(SERVER_NAME_PLACEHOLDER, serverName);

				// When a CUID exists, it must be in the placeholder map before any DFO file of
				// this server is converted below.
				String serverCuid = getServerCuid(context, defObj);
				// CMS_CUID is now in the map for the CMS. serverCuid is null when this server is not to be created
				if (serverCuid == null)
				{
					// no creation of servers if serverCuid not available
					continue;
				}

				context.m_dfoPlaceholders.put(SERVER_CUID_PLACEHOLDER, serverCuid);

				Console.echo(RESID.GENERATING_DFO_FILES, caption);
				Set<String> serviceContainerCuidsForEdges = new HashSet<String>();
				Set<String> serviceCuidsForEdges = new HashSet<String>();
				List<IDFOFile>[] dfoFileLists = defObj.getFileLists();
				for (int i = 0; i < dfoFileLists.length; i++)
				{
					List<IDFOFile> dfoFileList = dfoFileLists[i];
					for (IDFOFile dfoFile : dfoFileList)
					{
						try
						{
							if (context.m_originalInstall != null)
							{
								// The server object is looked up at most once per default object.
								// It stays null unless exactly one match comes back, and is then
								// passed as null to every file.
								if (serverObj == null)
								{
									String query = "select si_cuid, si_filename, si_default_object_fragments from ci_systemobjects where (si_obtype=16) and (si_cuid='" + serverCuid + "')";
									IInfoObjects objs = context.m_infostore.query(query);
									if (objs.getResultSize() == 1)
									{
										serverObj = (IInfoObject)objs.get(0);
									}
								}

								InitSmartServersWorkflows.updateDeploymentFileMapAndInfoObjectPerDepFile(context, dfoFile, serverObj);
							}

							// Only the first info object of each DFO file is read for edges and
							// converted.
							DFOInfoObject dfoObject = (DFOInfoObject)dfoFile.getInfoObjects(context).get(0);

							InitSmartServersWorkflows.extractCUIDsFromAttrEdges(dfoObject.properties(), serviceContainerCuidsForEdges, PropertyIDs.SI_ADM_SET_SI_SERVICECONTAINER, PropertyIDs.SI_ADM_ADD_SI_SERVICECONTAINER);
							InitSmartServersWorkflows.extractCUIDsFromAttrEdges(dfoObject.properties(), serviceCuidsForEdges, PropertyIDs.SI_ADM_SET_SI_SERVICE, PropertyIDs.SI_ADM_ADD_SI_SERVICE);

							// prevent relationship edges from SI_ADM_ADD_* or SI_ADM_* from being placed onto the server/homeserver
							removeRelEdges(dfoObject.properties(),
								PropertyIDs.SI_ADM_SET_SI_SERVICECONTAINER,
								PropertyIDs.SI_ADM_ADD_SI_SERVICECONTAINER,
								PropertyIDs.SI_ADM_SET_SI_SERVICE,
								PropertyIDs.SI_ADM_ADD_SI_SERVICE);

							// The third list (ITER2_SERVICEDFTS) produces no deployment file of
							// its own. It only contributes the edge CUIDs collected above.
							if (i == ITER0_MAINDFO)
							{
								DFOFileAdaptor dfoFileWrapper = new DFOFileAdaptor(dfoObject, dfoFile.getNewFileNamePattern(), dfoFile.getMatcher());
								if (dfoFileWrapper.toDeploymentFileInfoObject(context, deploymentAndSIObjs) < 0)
								{
									++nerrors;
								}
							}
							else if (i == ITER1_LANGDFTS)
							{
								if (dfoFile.toDeploymentFileInfoObject(context, deploymentAndSIObjs) < 0)
								{
									++nerrors;
								}
							}
						}
						catch (Exception e)
						{
							Console.echo(e);
							++nerrors;
						}
					}
				}

				// validate the services used by the container
				validateHostedServices(context, serviceContainerCuidsForEdges, serviceCuidsForEdges);

				// pull in service container dependent services
				pullInServiceDependenciesForServiceContainers(context, serviceContainerCuidsForEdges, serviceCuidsForEdges);

				// pull in service dependencies for the services used by the container
				pullInServiceDependenciesForServices(context, serviceCuidsForEdges);

				// handle relationship edges by adding all
				nerrors += toDeploymentFileInfoObjects(context, serviceContainerCuidsForEdges, context.m_cuidToDFOFileLists, deploymentAndSIObjs, serverCuid);
				nerrors += toDeploymentFileInfoObjects(context, serviceCuidsForEdges, context.m_cuidToDFOFileLists, deploymentAndSIObjs, serverCuid);

				// If serverObj exists it means we are extending an existing node package to the same install.
				// We need to add the corresponding server object to the set of objects to commit.  This ensures that
				// the extension node package doesn't try to create the server during the commit and consequently getting errors.
				if (serverObj != null)
				{
					deploymentAndSIObjs.add(serverObj);
					Console.echo("Adding the server object to the commit set for OutOfBoxServerWorkflows");
				}

				if (nerrors == 0)
				{
					Console.echo(RESID.COMMITTING_DFOFILES, caption);
					// Commit a single objects for Deploy Server and associated information objects each time
					// otherwise if there is a problem it is hard to tell which is the problematic File
					// Note that this is only done when we have no errors whatsofer. If we encounter errors
					// nothing gets committed since everything will potentially fail anyhow for the whole folder tree
					// since the data is reused.. and we generate warnings per file rather than one per tree today ;(
					for (Object obj : deploymentAndSIObjs)
					{
						infoObjsToCommit = context.m_infostore.newInfoObjectCollection();
						infoObjsToCommit.add(obj);
						context.m_infostore.commit(infoObjsToCommit, true);
					}
					Console.echo(RESID.COMMIT_DFOFILES_SUCCESS, caption);

					if (deploymentAndSIObjs.size() > 0)
					{
						// This assumes the first collected object is a deployment file. A
						// different type throws ClassCastException, which is caught by the generic
						// handler below.
						IDeploymentFile depFile = (IDeploymentFile)deploymentAndSIObjs.get(0);
						if (depFile == null)
						{
							Console.echo("FAILED: depFile == null [1/2]");
						}
						else
						{
							// Verification only: the deployment file is re-read by title, and its
							// DFO CUID must resolve to exactly one server. Any mismatch is only
							// logged.
							String query = "select * from ci_systemobjects where si_obtype = 66 and si_name = '" + depFile.getTitle() + "'";
							IInfoObjects results = context.m_infostore.query(query);
							if (results == null)
							{
								Console.echo("FAILED: results == null [1/2]");
							}
							else if (results.size() != 1)
							{
								Console.echo("FAILED: could not find depfile with name " + depFile.getTitle() + ". Query returned " + results.size() + " infoobject(s).");
							}
							else
							{
								depFile = (IDeploymentFile)results.get(0);
								if (depFile == null)
								{
									Console.echo("FAILED: depFile == null [2/2]");
								}
								else
								{
									String dfoCuid = depFile.properties().getString(PropertyIDs.SI_DFO_CUID);
									query = "select * from ci_systemobjects where si_cuid = '" + dfoCuid + "'";
									results = context.m_infostore.query(query);
									if (results == null)
									{
										Console.echo("FAILED: results == null [2/2]");
									}
									else if (results.size() != 1)
									{
										Console.echo("FAILED: could not find server with cuid " + dfoCuid + ". Query returned " + results.size() + " infoobject(s).");
									}
									else
									{
										IServer server = (IServer)results.get(0);
										Console.echo("SUCCESS: confirmed server: " + server.getTitle() + ", ID = " + server.getID() + ", CUID = " + server.getCUID());
									}
								}
							}
						}
					}
				}
				else
				{
					Console.echo(RESID.COMMIT_DFOFILES_ABORT, caption);
				}
			}
			catch (SDKException e)
			{
				Console.echo(e);
				// Only a one-object batch is dumped, as that is the collection built in the commit
				// loop, and only when that object is a deployment file rather than a server.
				if ((infoObjsToCommit != null) && (infoObjsToCommit.size() == 1) && (infoObjsToCommit.get(0) instanceof IDeploymentFile))
					Console.echoDFOContent((IDeploymentFile)infoObjsToCommit.get(0));
			}
			catch (Exception e)
			{
				Console.echo(e);
			}
			finally
			{
				Console.echo(""); // spacer
			}
		}

		return 0;
	}

	private void validateHostedServices(WorkflowContext context, Set<String> containerCuids, Set<String> serviceCuids)
	{
		for (String containerCuid : containerCuids)
		{
			WorkflowContext.ServiceContainerInfo containerInfo = context.m_containerCuidToServiceContainerInfoMap.get(containerCuid);
			// An uninstalled container ends the whole check, so later containers in the set are
			// not validated.
			if ((containerInfo == null) || (containerInfo.m_name == null))
			{
				Console.echo(RESID.SERVER_USING_NONINSTALLED_CONTAINER, containerCuid);
				return;
			}

			Set<String> hostableServices = containerInfo.m_hostableServiceCuids;
			for (String serviceCuid : serviceCuids)
			{
				WorkflowContext.ServiceInfo serviceInfo = context.m_serviceCuidToServiceInfoMap.get(serviceCuid);
				if ((serviceInfo == null) || (serviceInfo.m_name == null))
				{
					if (!hostableServices.contains(serviceCuid))
					{
						Console.echo(RESID.SERVER_USING_NONINSTALLED_UNHOSTABLE_SERVICE, containerInfo.m_name, serviceCuid);
					}
					else
					{
						Console.echo(RESID.SERVER_USING_NONINSTALLED_SERVICE, serviceCuid);
					}
					continue;
				}

				if (!hostableServices.contains(serviceCuid))
				{
					Console.echo(RESID.SERVER_USING_UNHOSTABLE_SERVICE, containerInfo.m_name, serviceInfo.m_name);
				}

				// Class 11 is also the class that is pulled in automatically as container support
				// in pullInServiceDependenciesForServiceContainers.
				if ((serviceInfo.m_serviceClass == 10) || (serviceInfo.m_serviceClass == 11))
				{
					// check for a ServiceContainer or container support services
					Console.echo(RESID.SERVER_USING_SUPPORT_SERVICE_DIRECTLY, serviceInfo.m_name);
				}
			}
		}
	}

	private void pullInServiceDependenciesForServiceContainers(WorkflowContext context, Set<String> containerCuids, Set<String> o_serviceCuids)
	{
		// This also warns on zero containers, and processing continues either way.
		if (containerCuids.size() != 1)
		{
			Console.echo(RESID.SERVER_USING_MULTIPLE_CONTAINERS, containerCuids.size());
		}

		// For each container, get all hostable services and determine Hostable container support services of the Hostable services
		// and insert them into the Set of service CUIDs.
		for (String containerCuid : containerCuids)
		{
			WorkflowContext.ServiceContainerInfo containerInfo = context.m_containerCuidToServiceContainerInfoMap.get(containerCuid);
			if ((containerInfo == null) || (containerInfo.m_name == null))
			{
				Console.echo(RESID.SERVER_USING_NONINSTALLED_CONTAINER, containerCuid);
				// As in validateHostedServices, one unknown container stops support services being
				// pulled in for every container after it.
				return;
			}

			Set<String> hostabledServices = containerInfo.m_hostableServiceCuids;
			for (String serviceCuid : hostabledServices)
			{
				WorkflowContext.ServiceInfo serviceInfo = context.m_serviceCuidToServiceInfoMap.get(serviceCuid);
				if ((serviceInfo == null) || (serviceInfo.m_name == null))
				{
					Console.echo(RESID.SERVER_USING_NONINSTALLED_SERVICE, serviceCuid);
					continue;
				}

				if (serviceInfo.m_serviceClass == 11)
				{
					Console.echo(RESID.PULLING_IN_CONTAINER_SUPPORT_SERVICE, containerInfo.m_name, serviceInfo.m_name);
					o_serviceCuids.add(serviceCuid);
				}
			}
		}
	}

	private void pullInServiceDependenciesForServices(WorkflowContext context, Set<String> io_serviceCuids)
	{
		String[] cuids = new String[0];
		// The snapshot is needed because the recursive call adds parents to io_serviceCuids.
		// Adding to a HashSet while iterating it would throw ConcurrentModificationException.
		// Parents added here are still handled, through the recursion.
		cuids = io_serviceCuids.toArray(cuids); // take a snapshot in time and iterate through.. the modified set is the result of the iteration handling dups however
		for (String serviceCuid : cuids)
		{
			pullInServiceDependenciesForService(context, serviceCuid, io_serviceCuids);
		}
	}

	private void pullInServiceDependenciesForService(WorkflowContext context, String serviceCuid, Set<String> o_serviceCuids)
	{
		WorkflowContext.ServiceInfo serviceInfo = context.m_serviceCuidToServiceInfoMap.get(serviceCuid);
		if ((serviceInfo == null) || (serviceInfo.m_name == null))
		{
			Console.echo(RESID.SERVER_USING_NONINSTALLED_SERVICE, serviceCuid);
			return;
		}

		Set<String> serviceParentCuidSet = serviceInfo.m_serviceParentCuids;
		for (String serviceParentCuid : serviceParentCuidSet)
		{
			// Skipping CUIDs already in the set stops the recursion on shared or cyclic parent
			// chains. Each parent is added before it recurses.
			if (o_serviceCuids.contains(serviceParentCuid))
			{
				continue;
			}

			WorkflowContext.ServiceInfo serviceParentInfo = context.m_serviceCuidToServiceInfoMap.get(serviceParentCuid);
			// A parent that is not installed is reported and left out of the set, so its own
			// parents are never visited.
			if ((serviceParentInfo == null) || (serviceParentInfo.m_name == null))
			{
				Console.echo(RESID.PULLING_IN_NONINSTALLED_PARENT_SERVICE, serviceCuid);
				continue;
			}

			Console.echo(RESID.PULLING_IN_PARENT_SERVICE, serviceInfo.m_name, serviceParentInfo.m_name);
			o_serviceCuids.add(serviceParentCuid);
			pullInServiceDependenciesForService(context, serviceParentCuid, o_serviceCuids);
		}
	}

	/**
	 * Remove the indicated relationship propertyIds from properties
	 */
	private void removeRelEdges(IProperties properties, Integer... propIds)
	{
		DFOPropertyBag relationshipsPropBag = (DFOPropertyBag)properties.getProperties(PropertyIDs.SI_RELATIONSHIPS);
		// Nothing is removed when the object has no relationship bag.
		if (relationshipsPropBag == null) return;
		for (Integer propId : propIds)
		{
			relationshipsPropBag.removeLocal(propId);
		}
	}

	private int toDeploymentFileInfoObjects(WorkflowContext context, Set<String> cuidsForEdges, Map<String, List<IDFOFile>> cuidToDFOFileList, IInfoObjects deploymentAndSIObjs, String serverCuid) throws Exception
	{
		int nerrors = 0;
		for (String cuid : cuidsForEdges)
		{
			IInfoObject featureObj = null;
			List<IDFOFile> dfoFiles = cuidToDFOFileList.get(cuid);
			// CUIDs with no DFO files registered are skipped without counting an error.
			if (dfoFiles == null)
			{
				continue;
			}

			for (IDFOFile dfoFile : dfoFiles)
			{
				try
				{
					// replace the install CUID with the server CUID
					dfoFile.getSearchAndReplaceMap().put(context.m_dfoPlaceholders.get("INSTALL_CUID"), serverCuid);

					if (context.m_originalInstall != null)
					{
						// The feature object is queried once per CUID and reused for all its
						// files. Each file adds it to the commit collection again.
						if (featureObj == null)
						{
							String query = "select si_cuid, si_filename, si_default_object_fragments from ci_systemobjects where (si_cuid='" + cuid + "')";

							IInfoObjects featureObjs = context.m_infostore.query(query);
							if (featureObjs.getResultSize() == 1)
							{
								featureObj = (IInfoObject)featureObjs.get(0);
							}
						}

						InitSmartServersWorkflows.updateDeploymentFileMapAndInfoObjectPerDepFile(context, dfoFile, featureObj);

						if (featureObj != null)
						{
							deploymentAndSIObjs.add(featureObj);
						}
					}

					if (dfoFile.toDeploymentFileInfoObject(context, deploymentAndSIObjs) < 0)
					{
						++nerrors;
					}
				}
				catch (Exception e)
				{
					Console.echo(e);
					++nerrors;
				}
			}
		}

		return nerrors;
	}

	private String getServerCuid(WorkflowContext context, DefaultInfoObject defObj) throws SDKException
	{
		String serverCuid = null;
		String serverName = defObj.getName();
		boolean isCMS = CMS_SERVER_NAME.equalsIgnoreCase(serverName);

		List<IDFOFile>[] dfoFileLists = defObj.getFileLists();
		// Only the first file of the first list decides whether a deployment file already exists
		// for this server.
		if ((dfoFileLists != null) && (dfoFileLists.length> 0))
		{
			List<IDFOFile> dfoFileList = dfoFileLists[0];
			if ((dfoFileList != null) && (dfoFileList.size() > 0))
			{
				IDFOFile dfoFile = dfoFileList.get(0);
				String dfoFileName = dfoFile.getDFOFileName(context);
				if (context.m_originalInstall != null)
				{
					String originalInstallName = context.m_originalInstall.getTitle();
					String newInstallName = context.m_install.getTitle();
					// When the install was renamed, the DFO file name is mapped back to the
					// original install's name so the existing deployment file is found.
					if (!originalInstallName.equalsIgnoreCase(newInstallName))
					{
						dfoFileName = NodeUtils.getOriginalDFOFilename(dfoFileName, newInstallName, originalInstallName);
					}
				}
				IDeploymentFile deployFile = context.m_depFileModel.getDepFile(dfoFileName);
				if (deployFile != null)
				{
					serverCuid = deployFile.properties().getString(PropertyIDs.SI_DFO_CUID);
				}
				// A CUID from an existing deployment file is reused even when creation is disabled
				// by the flags.
				if (serverCuid != null)
				{
					if (isCMS)
					{
						context.m_dfoPlaceholders.put(CMS_CUID_PLACEHOLDER, serverCuid);
					}
					return serverCuid;
				}
			}
		}

		// If there is no existing deployment file, find or generate the server CUID
		if (isCMS)
		{
			if (!m_createCMS) return null;
			Map<String, String> friendlyNameToCuidMap = new HashMap<String, String>();
			String nodeName = context.m_argsHelper.getArg("name");
			// For example, a name argument of "node1" gives "node1.cms". Without a name argument
			// the result is "null.cms".
			String cmsFriendlyName = nodeName + ".cms";
			String query = "select si_cuid, si_friendly_name, si_enterprisenode from ci_systemobjects where (si_obtype=16) and (si_server_kind='aps') and (si_friendly_name = '" + cmsFriendlyName + "')";
			IInfoObjects objs = context.m_infostore.query(query);
			for (Iterator iter = objs.iterator(); iter.hasNext();)
			{
				IServer cmsServer = (IServer)iter.next();
				friendlyNameToCuidMap.put(cmsServer.getFriendlyName(), cmsServer.getCUID());
			}
			// More than one CMS object with this friendly name is a duplicate, whether or not the
			// returned names differ in case.
			if (objs.size() > 1)
			{
				Console.echo(RESID.DUPLICATED_CMS_OBJECTS);
				return null;
			}
			// The lookup is exact, so a returned name that differs only in case gives null and a
			// new CUID is generated.
			serverCuid = friendlyNameToCuidMap.get(cmsFriendlyName);
            if (serverCuid != null)
			{
				Console.echo(RESID.USING_CMS_OBJECT, nodeName);
			}
			else
			{
				Console.echo(RESID.CREATING_CMS_OBJECT, nodeName);
				serverCuid = InitSmartServersWorkflows.generateCuid(context);
			}
			// Set for both the reused and the generated CUID, so CMS_CUID can be substituted into
			// DFO content.
			context.m_dfoPlaceholders.put(CMS_CUID_PLACEHOLDER, serverCuid);
		}
		else
		{
			// Non-CMS servers without a deployment file always get a fresh CUID. No existing
			// server is searched for.
			if (!m_createServers) return null;
			serverCuid = InitSmartServersWorkflows.generateCuid(context);
		}
		return serverCuid;
	}
}
