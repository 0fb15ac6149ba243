/*
 * Prepares and drives the Server Intelligence import. The base init checks the mode switches and
 * reads template and fragment files from six import subdirectories into name-pattern containers.
 * It turns those into DefaultInfoObject groups, can reset the existing model in devmode, loads the
 * existing ServerIntelligence deployment files into a new DeploymentFileModel on the context, and
 * records the CMS port placeholder. Subclasses then build an ordered list of step workflows from
 * those groups, init them in order and run them in order, stopping at the first negative result.
 * The WorkflowContext and the default-object fields filled by init are the state shared between
 * these stages.
 */
package com.torvevia.smartservers.workflow;

import com.torvevia.dfo.DFOPropertyBag;
import com.torvevia.foundation.fileutils.FileUtils;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredContainer;
import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;
import com.torvevia.smartservers.AppLauncher;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.DeploymentFileModel;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.dfofile.DFOFileList;
import com.torvevia.smartservers.dfofile.DFOFileMap;
import com.torvevia.smartservers.dfofile.DFTFile;
import com.torvevia.smartservers.dfofile.DefaultInfoObject;
import com.torvevia.smartservers.dfofile.IDFOFile;
import com.torvevia.smartservers.dfofile.IDFOFileContainer;
import com.torvevia.smartservers.dfofile.SimpleDFTFile;
import com.torvevia.smartservers.utils.NodeUtils;
import com.crystaldecisions.celib.misc.InetAddressHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.IInternalInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoStore;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Subclasses call the base init first, so the default-object getters are filled, and then put
 * their steps into m_steps. The inherited run executes those steps in insertion order.
 */
public abstract class InitSmartServersWorkflows implements IWorkflow
{
    /**
     * filterFiles fills this from the ServiceCategories subdirectory, and getDefaultObjects turns
     * it into one DefaultInfoObject per key. After the class and the integer, the arguments come
     * in pairs of a file name regular expression and a name template.
     */
    private DFOFileMap
        m_serviceCategoryDFOFileMap = 
            new DFOFileMap(
                SimpleDFTFile.class,
                1,
                "([A-Za-z0-9._-]+)ServiceCategory_dfo.xml",
                "ServerIntelligence_ServiceCategory_%0%",
                "([A-Za-z0-9._-]+)ServiceCategory_dfo_frag.([A-Za-z0-9._-]+).xml", 
                "ServerIntelligence_ServiceCategory_%0%");
    /**
     * Each list yields exactly one DefaultInfoObject through getFileLists. Its pattern pairs cover
     * the main template, numbered fragments, and the two extension fragment forms, with templates
     * that use the %INSTALL_NAME% and %NODE_NAME% placeholders.
     */
    private DFOFileList
        m_installDFTFileList = 
            new DFOFileList(
                DFTFile.class,
                "Install_dft.xml",
                "ServerIntelligence_%INSTALL_NAME%_dfo.xml",
                "Install_dft_frag.([A-Za-z0-9._-]+).xml", 
                "ServerIntelligence_%INSTALL_NAME%_dfo_frag.%1%.xml",
                "Install_([A-Za-z0-9._-]+)_dft_frag.xml", 
                "ServerIntelligence_%INSTALL_NAME%_Extensions_%1%_dfo_frag.xml",
                "Install_([A-Za-z0-9._-]+)_dft_frag.([A-Za-z0-9._-]+).xml", 
                "ServerIntelligence_%INSTALL_NAME%_Extensions_%1%_dfo_frag.%2%.xml"),
        m_enterpriseNodeDFTFileList = 
            new DFOFileList(
                DFTFile.class,
                "EnterpriseNode_dft.xml",
                "ServerIntelligence_%INSTALL_NAME%_%NODE_NAME%_dfo.xml",
                "EnterpriseNode_dft_frag.([A-Za-z0-9._-]+).xml",
                "ServerIntelligence_%INSTALL_NAME%_%NODE_NAME%_dfo_frag.%1%.xml",
                "EnterpriseNode_([A-Za-z0-9._-]+)_dft_frag.xml",
                "ServerIntelligence_%INSTALL_NAME%_%NODE_NAME%_Extensions_%1%_dfo_frag.xml",
                "EnterpriseNode_([A-Za-z0-9._-]+)_dft_frag.([A-Za-z0-9._-]+).xml",
                "ServerIntelligence_%INSTALL_NAME%_%NODE_NAME%_Extensions_%1%_dfo_frag.%2%.xml");
    /**
     * Three maps for the ServiceContainers, Services and OutOfBoxServers subdirectories. Like the
     * service category map, each is grouped per key by getDefaultObjects, so one file group
     * becomes one DefaultInfoObject.
     */
    private DFOFileMap
        m_serviceContainerDFOFileMap =
            new DFOFileMap(
                SimpleDFTFile.class, 
                1,
                "([A-Za-z0-9._-]+)ServiceContainer_dft.xml",
                "ServerIntelligence_ServiceContainer_%1%ServiceContainer_dfo.xml",
                "([A-Za-z0-9._-]+)ServiceContainer_dft_frag.([A-Za-z0-9._-]+).xml",
                "ServerIntelligence_ServiceContainer_%1%ServiceContainer_dfo_frag.%2%.xml"),
        m_serviceDFOFileMap =
            new DFOFileMap(
                SimpleDFTFile.class, 
                1,
                "([A-Za-z0-9._-]+)Service_dft.xml",
                "ServerIntelligence_Service_%1%Service_dfo.xml",
                "([A-Za-z0-9._-]+)Service_dft_frag.([A-Za-z0-9._-]+).xml",
                "ServerIntelligence_Service_%1%Service_dfo_frag.%2%.xml"),
        m_outOfBoxServerDFTFileMap =
            new DFOFileMap(
                SimpleDFTFile.class,
                1,
                "OutOfBox([A-Za-z0-9._-]+)Server_dft.xml",
                "ServerIntelligence_%INSTALL_NAME%_%NODE_NAME%_OutOfBox%SERVER_NAME%Server_dfo.xml",
                "OutOfBox([A-Za-z0-9._-]+)Server_dft_frag.([A-Za-z0-9._-]+).xml",
                "ServerIntelligence_%INSTALL_NAME%_%NODE_NAME%_OutOfBox%SERVER_NAME%Server_dfo_frag.%2%.xml",
                "OutOfBox([A-Za-z0-9._-]+)Server_([A-Za-z0-9._-]+)_dft_frag.xml", 
                "ServerIntelligence_%INSTALL_NAME%_%NODE_NAME%_OutOfBox%SERVER_NAME%Server_%2%_dfo_frag.xml");
    
    /**
     * These start as null and are set by init as each subdirectory is accepted. If init fails
     * partway, the later fields keep their previous values.
     */
    private List<DefaultInfoObject>
        m_serviceCategoryDefaultObjects = null;
    private DefaultInfoObject
        m_installDefaultObject = null;
    private List<DefaultInfoObject>
        m_serviceContainerDefaultObjects = null;
    private List<DefaultInfoObject>
        m_serviceDefaultObjects = null;
    private DefaultInfoObject
        m_enterpriseNodeDefaultObject = null;
    private List<DefaultInfoObject>
        m_outOfBoxServerDefaultObjects = null;
    
    /**
     * These names are appended directly to the normalized import directory, and no separator is
     * inserted here.
     */
    private static final String
        SERVICECATEGORIES_DIR = "ServiceCategories",
        INSTALL_DIR = "Install",
        ENTERPRISENODE_DIR = "EnterpriseNode",
        SERVICECONTAINERS_DIR = "ServiceContainers",
        SERVICES_DIR = "Services",
        OUTOFBOXSERVERS_DIR = "OutOfBoxServers";
    
    /**
     * Returns 0 on success. It returns ERROR_USAGE for a disallowed switch combination and -1 for
     * any import directory, file or query failure. AutoUpdateWorkflow calls it once per node on
     * the same instance, so every container and the deployment file model are rebuilt on each
     * call.
     */
    public int init(WorkflowContext context)
    {
        // Get arguments that are boolean switches.
        boolean
            isAdoptMode = (context.m_argsHelper.getArg("adopt") != null),
            isUpdateMode = (context.m_argsHelper.getArg("update") != null),
            isDevMode = (context.m_argsHelper.getArg("devmode") != null);
        
        // Both rejected combinations return ERROR_USAGE rather than -1.
        if (isAdoptMode && isDevMode)
        {
            Console.echo(RESID.DEVMODE_ADOPT_COMBO_DISALLOWED);
            return ERROR_USAGE;
        }
        
        if (isUpdateMode && isDevMode)
        {
            Console.echo(RESID.DEVMODE_UPDATE_COMBO_DISALLOWED);
            return ERROR_USAGE;
        }
        
        // Filter the files of each import subdirectory and add them to the matching file container.
        
        String importDir = context.m_argsHelper.getArg("importdir");
        // A missing or empty importdir argument falls back to the smartservers directory under
        // BINDIR.
        if ((importDir == null) || (importDir.length() == 0))
            importDir = context.BINDIR + "smartservers/";
        
        importDir = FileUtils.getNormalizedPath(importDir);
        if (importDir == null)
        {
            // The raw argument is echoed, which is null when the default directory was the one
            // that failed normalization.
            Console.echo(RESID.IMPORTDIR_IS_EMPTY_OR_INVALID, context.m_argsHelper.getArg("importdir"));
            return -1;
        }
        
        // Clearing is needed because init can run again on the same instance; without it, files
        // from an earlier call would stay in the containers and produce duplicate default objects.
        m_serviceCategoryDFOFileMap.clear();

        m_installDFTFileList.clear();
        m_enterpriseNodeDFTFileList.clear();
        
        m_serviceContainerDFOFileMap.clear();

        m_serviceDFOFileMap.clear();
        
        m_outOfBoxServerDFTFileMap.clear();
        
        // A fresh model per call, so deployment files registered by a previous init are dropped
        // before the query below re-adds them.
        context.m_depFileModel = new DeploymentFileModel();
        
        // Each subdirectory must list at least one file and have at least one file accepted by its
        // patterns. Otherwise init returns -1 at that point and skips the remaining
        // subdirectories.
        if (filterFiles(importDir + SERVICECATEGORIES_DIR, m_serviceCategoryDFOFileMap) < 0)
            return -1;
        m_serviceCategoryDefaultObjects = getDefaultObjects(m_serviceCategoryDFOFileMap, RESID.SERVICECATEGORY_CAPTION);

        if (filterFiles(importDir + INSTALL_DIR, m_installDFTFileList) < 0)
            return -1;
        // Install and EnterpriseNode each get a single default object named after their
        // subdirectory rather than one per map key.
        m_installDefaultObject = new DefaultInfoObject(INSTALL_DIR, RESID.INSTALL_CAPTION, m_installDFTFileList.getFileLists());

        if (filterFiles(importDir + ENTERPRISENODE_DIR, m_enterpriseNodeDFTFileList) < 0)
            return -1;
        m_enterpriseNodeDefaultObject = new DefaultInfoObject(ENTERPRISENODE_DIR, RESID.ENTERPRISENODE_CAPTION, m_enterpriseNodeDFTFileList.getFileLists());
        
        if (filterFiles(importDir + SERVICECONTAINERS_DIR, m_serviceContainerDFOFileMap) < 0)
            return -1;
        m_serviceContainerDefaultObjects = getDefaultObjects(m_serviceContainerDFOFileMap, RESID.SERVICECONTAINER_CAPTION);
        
        if (filterFiles(importDir + SERVICES_DIR, m_serviceDFOFileMap) < 0)
            return -1;
        m_serviceDefaultObjects = getDefaultObjects(m_serviceDFOFileMap, RESID.SERVICE_CAPTION);

        if (filterFiles(importDir + OUTOFBOXSERVERS_DIR, m_outOfBoxServerDFTFileMap) < 0)
            return -1;
        m_outOfBoxServerDefaultObjects = getDefaultObjects(m_outOfBoxServerDFTFileMap, RESID.OUTOFBOXSERVER_CAPTION);
        
        // If devmode, reset the Server Intelligence model.
        if (context.m_argsHelper.getBooleanArg("devmode"))
            deleteServerIntelligenceInfoObjects(context);

        // Get all deployment files that begin with the name ServerIntelligence.
        List<IInfoObject> depFiles = new ArrayList<IInfoObject>();
        // The query must keep a where clause, because query() appends its paging condition with "
        // and".
        String query = "select si_name, si_dfo_cuid from ci_systemobjects where (si_name like 'ServerIntelligence%')"
            + " and (si_kind = 'DeploymentFile')";
        // A failed query aborts init, although the default objects built above stay set.
        if (query(context.m_infostore, query, depFiles) < 0)
            return -1;
        Console.echo(RESID.FOUND_N_DEPLOYMENTFILES, depFiles.size());
        
        // Look for existing Deployment files.
        for (IInfoObject obj : depFiles)
        {
            // The cast relies on the si_kind filter in the query to return only deployment file
            // objects.
            IDeploymentFile depFile = (IDeploymentFile)obj;
            context.m_depFileModel.addDeploymentFile(depFile);
        }
        
        // For debugging.
        context.m_depFileModel.dumpModel();
        
        // If cmsport is not specified, use the default one.
        String cmsBindSpec = context.m_argsHelper.getArg("cmsport");
        // With no cmsport argument, the port is taken from the CMS spec. For example,
        // "cmshost:6401" gives a port index of 7, and substring(8) yields "6401". A spec with no
        // port falls back to "6400".
        if ((cmsBindSpec == null) || (cmsBindSpec.length() == 0))
        {
            cmsBindSpec = context.m_argsHelper.getCMS();
            int idx = InetAddressHelper.findPortIndex(cmsBindSpec);
            if (idx == -1)
                cmsBindSpec = "6400";
            else
                cmsBindSpec = cmsBindSpec.substring(idx + 1);
            Console.echo(RESID.DEFAULT_ARGUMENT_USED, "cmsport", cmsBindSpec);
        }
        
        // The chosen port, whether given or derived, is stored under CMS_BINDSPEC in the
        // placeholder map on the context.
        context.m_dfoPlaceholders.put("CMS_BINDSPEC", cmsBindSpec);
        
        return 0;
    }
    
    /**
     * Returns how many file names the container accepted. Rejected names are only echoed and do
     * not count as errors, so a return of 0 means none matched any pattern.
     */
    private static int filterFiles(String[] fileList, IDFOFileContainer fileContainer)
    {
        int nAccepted = 0;
        for (String fileName : fileList)
        {
            if (fileContainer.addFile(fileName))
                nAccepted++;
            else
                Console.echo(RESID.FILE_UNACCEPTED_BY_FILTERS, fileName);
        }
        return nAccepted;
    }
    /**
     * Returns -1 with the same message whether the directory listing is null, empty, or has no
     * accepted file, and 0 otherwise.
     */
    private static int filterFiles(String dir, IDFOFileContainer fileContainer)
    {
        String[] fileList = FileUtils.getRecursiveFileList(dir);
        if ((fileList == null) || (fileList.length == 0))
        {
            Console.echo(RESID.IMPORTDIR_IS_EMPTY_OR_INVALID, dir);
            return -1;
        }
        
        if (filterFiles(fileList, fileContainer) == 0)
        {
            Console.echo(RESID.IMPORTDIR_IS_EMPTY_OR_INVALID, dir);
            return -1;
        }
        
        return 0;
    }
    
    /**
     * Runs the steps that the subclass init placed in m_steps, stopping at the first negative
     * result.
     */
    public int run(WorkflowContext context)
    {
        return runWorkflowSteps(context, m_steps);
    }
    
    /**
     * CreateWorkflow and UpdateWorkflow only append to this list in init, while AutoUpdateWorkflow
     * clears and refills it for each node.
     */
    protected List<IWorkflow> m_steps = new ArrayList<IWorkflow>();
    
    /**
     * Inits the steps in list order and returns the first negative result unchanged. Steps before
     * the failing one stay initialized, and the steps after it are not touched.
     */
    protected static int initWorkflowSteps(WorkflowContext context, List<IWorkflow> steps)
    {
        for (IWorkflow step : steps)
        {
            int result = step.init(context);
            if (result < 0)
                return result;
        }
        return 0;
    }
    
    /**
     * The blank line and the progress dot advance after every step that runs, including a failing
     * one, before its negative result is returned.
     */
    protected static int runWorkflowSteps(WorkflowContext context, List<IWorkflow> steps)
    {
        for (IWorkflow step : steps)
        {
            int result = step.run(context);
            Console.echo("");
            Console.nextDotStep();
            if (result < 0)
                return result;
        }
        return 0;
    }
    
    /**
     * Builds one DefaultInfoObject per map key, each holding that key's file lists, in keySet
     * iteration order. An empty map gives an empty list.
     */
    private List<DefaultInfoObject> getDefaultObjects(DFOFileMap fileMap, RESID caption_resid)
    {
        List<DefaultInfoObject> defObjs = new ArrayList<DefaultInfoObject>();
        for (String name: fileMap.keySet())
        {
            List<IDFOFile>[] fileLists = fileMap.get(name);
            defObjs.add(new DefaultInfoObject(name, caption_resid, fileLists));
        }
        return defObjs;
    }
    
    /**
     * These getters return the fields set by init, which are null before init has filled them.
     */
    protected List<DefaultInfoObject> getServiceCategoryDefaultObjects()
    {
        return m_serviceCategoryDefaultObjects;
    }
    
    protected DefaultInfoObject getInstallDefaultObject()
    {
        return m_installDefaultObject;
    }
    
    protected List<DefaultInfoObject> getServiceContainerDefaultObjects()
    {
        return m_serviceContainerDefaultObjects;
    }
    
    protected List<DefaultInfoObject> getServiceDefaultObjects()
    {
        return m_serviceDefaultObjects;
    }
    
    protected DefaultInfoObject getEnterpriseNodeDefaultObject()
    {
        return m_enterpriseNodeDefaultObject;
    }
    
    protected List<DefaultInfoObject> getOutOfBoxServerDefaultObjects()
    {
        return m_outOfBoxServerDefaultObjects;
    }
    
    /**
     * Reads CUIDs from the SI_RELATIONSHIPS bag. It uses the first given property id that has a
     * bag, then adds the entries keyed "1" through SI_TOTAL to the output set. For example, with
     * ids (A, B) where only B exists and has a total of 2, it reads "1" and "2" from B. It returns
     * without changes when either bag is missing.
     */
    static void extractCUIDsFromAttrEdges(IProperties properties, Set<String> o_cuidsFromEdges, Integer... propIds)
    {
        DFOPropertyBag relationshipsPropBag = (DFOPropertyBag)properties.getProperties(PropertyIDs.SI_RELATIONSHIPS);
        if (relationshipsPropBag == null)
            return;
        
        DFOPropertyBag
            attrEdge = null;
        // Argument order decides the priority; later ids are ignored once one matches.
        for (Integer propId : propIds)
        {
            attrEdge = (DFOPropertyBag)relationshipsPropBag.getPropertyBag(propId);
            if (attrEdge != null)
                break;
        }
        if (attrEdge == null)
            return;
        
        // A total of 0 or less skips the loop, so nothing is added.
        int
            total = attrEdge.getInt(PropertyIDs.SI_TOTAL);
        String 
            str_idx, cuid;
        for (int j = 1; j <= total; j++)
        {
            str_idx = Integer.toString(j);
            cuid = attrEdge.getString(str_idx);
            
            // Check the CUID, for debugging.
            if ((cuid == null) || (cuid.length() == 0))
            {
                // An empty or missing entry is reported and skipped, and the remaining entries are
                // still read.
                Console.echoError("Internal error! The CUID is empty in this array entry!");
                continue;
            }
            
            o_cuidsFromEdges.add(cuid);
        }
    }
    
    /**
     * Asks the internal info store for one new CUID and returns null if none comes back. The cast
     * requires the context's info store to be the InfoStore implementation.
     */
    static String generateCuid(WorkflowContext context) throws SDKException
    {
        InfoStore infostore = (InfoStore)context.m_infostore;
        IInternalInfoStore internal_infostore = infostore.getInternalInfoStore();
        String[] cuids = internal_infostore.getNewCUIDs(1);
        if (cuids.length == 0)
            return null;
        else
            return cuids[0];
    }
    
    /**
     * Appends every matching object to o_objs by paging on si_id. It returns -1 on a null or empty
     * argument or an SDKException, and objects read before the exception stay in the list.
     */
    static int query(IInfoStore infostore, String query, List<IInfoObject> o_objs)
    {
        if ((infostore == null) || (query == null) || (query.length() == 0) || (o_objs == null))
            return -1;
        
        // Page through the results by the id of the last object found.
        int objectId = 0;
        while (true)
        {
            // The caller's query must already contain a where clause, since the paging condition
            // is appended with " and". Each round asks for ascending si_id and restarts after the
            // last id read.
            String pageQuery = query + " and si_id > " + objectId + " order by si_id";
            try
            {
                // Paging example: the first round asks for si_id > 0. If its last object has id
                // 812, the next round asks for si_id > 812, and the loop ends when a round returns
                // nothing.
                IInfoObjects objs = infostore.query(pageQuery);
                if (objs.size() == 0)
                    break;
                
                for (Iterator<IInfoObject> iter = objs.iterator(); iter.hasNext(); )
                {
                    IInfoObject obj = iter.next();
                    o_objs.add(obj);
                    // Because results are ordered by ascending si_id, the last id read is the
                    // highest one and is where the next page starts.
                    objectId = obj.getID();
                }
            }
            catch (SDKException e)
            {
                Console.echo(e);
                return -1;
            }
        }
        
        return 0;
    }
    
    /**
     * Wipes the current model. Objects under the listed parents are force-deleted, except alive
     * servers of kind "aps", which are stripped of their default-object properties and kept. The
     * ServerIntelligence deployment files are then deleted. An SDKException while preparing either
     * batch stops the method before that batch is committed.
     */
    private void deleteServerIntelligenceInfoObjects(WorkflowContext context)
    {
        Console.echo("Preparing to reset the Server Intelligence model...");
        int nerrors = 0;
        
        List<IInfoObject> result = new ArrayList<IInfoObject>();
        String query = 
            "select si_name, si_cuid, si_id, si_obtype, si_autoboot, si_default_object, si_default_object_versioninfo,"
            + " si_default_object_fragments, si_filename, si_description,"
            + " si_ml_description, si_server_abbreviation, si_relationships, si_enterprisenode,"
            + " si_server_kind, si_server_is_alive, si_configured_containers"
            + " from ci_systemobjects where si_parentid in (16, 52, 53, 55, 59, 61)";
        // The query result code is ignored, so after a failed query only the objects already
        // collected are processed.
        query(context.m_infostore, query, result);
        
        // Delete all objects except running CMSs, which are reset.
        IInfoObjects
            objs = context.m_infostore.newInfoObjectCollection(),
            runningCMSs = context.m_infostore.newInfoObjectCollection();
        for (IInfoObject obj : result)
        {
            try
            {
                IServer server = null;
                boolean isRunningCMS = false;
                if (obj instanceof IServer)
                {
                    server = (IServer)obj;
                    // Only IServer objects can be running CMSs; every other object goes to the
                    // deletion batch.
                    isRunningCMS = 
                        server.getServerKind().equalsIgnoreCase("aps") && server.isAlive();
                }
                // If the CMS is running, clear its enterprise node and service container relations
                // and remove its default object properties instead of deleting it.
                if (isRunningCMS)
                {
                    // Setting SI_TOTAL to 0 empties the enterprise node relation of the kept CMS.
                    IProperties props = obj.properties().getProperties(PropertyIDs.SI_ENTERPRISENODE, true);
                    props.setProperty(PropertyIDs.SI_TOTAL, 0);
                    
                    IConfiguredContainer container = server.getContainer();
                    if (container != null)
                    {
                        // A container id of 0 is not recorded. Otherwise the id becomes entry "1"
                        // with a total of 1 under SI_ADM_DEL_SI_SERVICECONTAINER.
                        int serverContainerID = container.getID();
                        if (serverContainerID != 0)
                        {
                            props = obj.properties().getProperties(PropertyIDs.SI_ADM_DEL_SI_SERVICECONTAINER, true);
                            props.setProperty("1", serverContainerID);
                            props.setProperty(PropertyIDs.SI_TOTAL, 1);
                        }
                    }
                    
                    // Removing these properties detaches the CMS from the default objects and
                    // files that are about to be deleted.
                    obj.properties().remove(PropertyIDs.SI_DEFAULT_OBJECT);
                    obj.properties().remove(PropertyIDs.SI_DEFAULT_OBJECT_VERSIONINFO);
                    obj.properties().remove(PropertyIDs.SI_DEFAULT_OBJECT_FRAGMENTS);
                    obj.properties().remove(PropertyIDs.SI_FILENAME);
                    obj.properties().remove(PropertyIDs.SI_AUTOBOOT);
                    obj.properties().remove(PropertyIDs.SI_RELATIONSHIPS);
                    obj.properties().remove(PropertyIDs.SI_DESCRIPTION);
                    obj.properties().remove(PropertyIDs.SI_ML_DESCRIPTION);
                    obj.properties().remove(PropertyIDs.SI_SERVER_ABBREVIATION);
                    
                    runningCMSs.add(obj);
                }
                else
                {
                    // The object is marked for deletion in the collection, and it is removed only
                    // when that collection is committed below.
                    obj.properties().setProperty(PropertyIDs.SI_FORCE_DELETE, true);
                    objs.add(obj);
                    objs.delete(obj);
                }
            }
            catch (SDKException e)
            {
                Console.echo(e);
                nerrors++;
            }
        }
        
        // Any failure while preparing returns before either commit, so nothing has been changed in
        // the store at that point.
        if (nerrors > 0)
            return;
        
        try
        {
            Console.echo("Resetting running CMS infoobject(s)...");
            // The running CMSs are committed before the deletions. A failure in either commit is
            // only echoed, and processing continues.
            context.m_infostore.commit(runningCMSs, true);
        }
        catch (SDKException e)
        {
            Console.echo(e);
        }
        
        try
        {
            Console.echo("Deleting Server Intelligence infoobjects...");
            context.m_infostore.commit(objs, true);
        }
        catch (SDKException e)
        {
            Console.echo(e);
        }
        
        // Delete the deployment files.
        List<IInfoObject> depFiles = new ArrayList<IInfoObject>();
        // Deployment files are queried only after the object deletions have been committed.
        String depFileQuery =
            "select si_name, si_cuid, si_id, si_obtype from ci_systemobjects where (si_name like 'ServerIntelligence%')"
            + " and (si_kind = 'DeploymentFile')";
        query(context.m_infostore, depFileQuery, depFiles);
        
        IInfoObjects depFilesToDelete = context.m_infostore.newInfoObjectCollection();
        for (IInfoObject obj : depFiles)
        {
            try
            {
                depFilesToDelete.add(obj);
                depFilesToDelete.delete(obj);
            }
            catch (SDKException e)
            {
                Console.echo(e);
                nerrors++;
            }
        }
        // The earlier count is 0 here because of the return above, so only deployment file
        // failures stop the last commit.
        if (nerrors > 0)
            return;
        
        try
        {
            Console.echo("Deleting Server Intelligence deployment files...");
            context.m_infostore.commit(depFilesToDelete, true);
        }
        catch (SDKException e)
        {
            // A failed deletion of the deployment files returns before the success message.
            Console.echo(e);
            return;
        }
        
        Console.echo("The Server Intelligence model has been reset.");
    }
    
    /**
     * Delegates to EnterpriseNodeWorkflows, which fills bootstrapPath, and treats an IOException
     * as -1. The success or failure message shows whatever path was written into the builder,
     * which may be empty.
     */
    public static int writeBootstrapFile(WorkflowContext context)
    {
        StringBuilder bootstrapPath = new StringBuilder();
        
        int result;
        try
        {
            result = EnterpriseNodeWorkflows.writeBootstrapFile(context, bootstrapPath);
        }
        catch (IOException e)
        {
            Console.echo(e);
            result = -1;
        }
        
        if (result >= 0)
            Console.echo(RESID.BOOTSTRAP_WRITE_SUCCESS, bootstrapPath.toString());
        else
            Console.echo(RESID.BOOTSTRAP_WRITE_FAILURE, bootstrapPath.toString());
        
        return result;
    }
    /**
     * Handles an install whose title has changed. It maps the DFO file name built with the new
     * install name back to the original name through NodeUtils, removes the deployment file
     * registered under that original name and re-adds it to the model. It then points obj's
     * SI_FILENAME, or one matching fragment's file name, at the new name.
     */
    static void updateDeploymentFileMapAndInfoObjectPerDepFile(final WorkflowContext context, IDFOFile dfoFile, IInfoObject obj) {
        if (context.m_originalInstall == null || context.m_install == null) return;
        
        String originalInstallName = context.m_originalInstall.getTitle();
        String newInstallName = context.m_install.getTitle();
        // Titles that differ only in letter case count as unchanged, and nothing is updated.
        if (originalInstallName.equalsIgnoreCase(newInstallName)) return;

        String dfoFileName = dfoFile.getDFOFileName(context);
        String originalDfoFileName = NodeUtils.getOriginalDFOFilename(dfoFileName, newInstallName, originalInstallName);
        // Equal names mean the install name does not appear in this file name, so there is nothing
        // to remap.
        if (dfoFileName.equals(originalDfoFileName)) return;
        // Update deployment file map
        IDeploymentFile deployFile = context.m_depFileModel.removeDepFileFromMap(originalDfoFileName);
        if (deployFile != null) {
            context.m_depFileModel.addDeploymentFile(deployFile);
            // Without an object there is no si_filename to update.
            if (obj == null) return;
            // update object's si_filename
            String objFileName = obj.properties().getString(PropertyIDs.SI_FILENAME);
            // The object's own file name is replaced only when it equals the original name.
            // Otherwise the fragments are searched.
            if (objFileName != null && dfoFileName.length() > 0 && objFileName.equals(originalDfoFileName)) {
                obj.properties().setProperty(PropertyIDs.SI_FILENAME, dfoFileName);    
            } else {
                // Fragments are read as entries "1" through SI_TOTAL, and only the first fragment
                // whose file name equals the original name is renamed.
                IProperties defObjFragments = obj.properties().getProperties(PropertyIDs.SI_DEFAULT_OBJECT_FRAGMENTS);
                if (defObjFragments != null) {
                    int total = defObjFragments.getInt(PropertyIDs.SI_TOTAL);
                    for (int i = 1; i <= total; i++) {
                        IProperties defObjFragment = defObjFragments.getProperties(Integer.toString(i));
                        if (defObjFragment != null) {
                            String fragmentFilename = defObjFragment.getString(PropertyIDs.SI_FILENAME);
                            if (fragmentFilename != null && fragmentFilename.length() > 0 
                                && fragmentFilename.equals(originalDfoFileName)) {
                                defObjFragment.setProperty(PropertyIDs.SI_FILENAME, dfoFileName);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Builds a new model. After the base init it adds six steps in a fixed order, from service
     * categories, install and enterprise node through service containers, services and out-of-box
     * servers. After those steps run, it writes the bootstrap file and launches the helper
     * applications.
     */
    public static class CreateWorkflow extends InitSmartServersWorkflows
    {
        @Override
        public int init(WorkflowContext context)
        {
            int result = super.init(context);
            if (result < 0)
                return result;
            
            m_steps.add(new SimpleWorkflows.CreateWorkflow(getServiceCategoryDefaultObjects()));
            m_steps.add(new InstallWorkflows.CreateWorkflow(getInstallDefaultObject()));
            m_steps.add(new EnterpriseNodeWorkflows.CreateWorkflow(getEnterpriseNodeDefaultObject()));
            m_steps.add(FeatureWorkflows.newServiceContainerWorkflow(getServiceContainerDefaultObjects()));
            m_steps.add(FeatureWorkflows.newServiceWorkflow(getServiceDefaultObjects()));
            m_steps.add(new OutOfBoxServerWorkflows(getOutOfBoxServerDefaultObjects()));
            // The 3 extra dots cover the bootstrap write, the database selection and the SLD
            // launch in run. With six steps the total is 9.
            Console.setTotalDotSteps(m_steps.size() + 3);
            
            result = initWorkflowSteps(context, m_steps);
            return result;
        }
        
        @Override
        public int run(WorkflowContext context)
        {
            // A failing step stops the run before the bootstrap file is written.
            int result = super.run(context);
            if (result < 0)
                return result;
            
            result = InitSmartServersWorkflows.writeBootstrapFile(context);
            Console.nextDotStep();
            if (result < 0)
                return result;
            
            // Unless a temporary CMS is used, launch the CMS database selection when dbdriver, connect and dbkey
            // are given.
            if (!context.m_argsHelper.getBooleanArg("usetempcms") && 
                context.m_argsHelper.getBooleanArg("dbdriver") &&
                context.m_argsHelper.getBooleanArg("connect") &&
                context.m_argsHelper.getBooleanArg("dbkey"))
            {
                // Passes these four argument names to the database selection launcher. When the
                // conditions are not met, result keeps the bootstrap result.
                result = AppLauncher.CCMSelectDBLauncher.run(context, new String[]{ "name", "dbdriver", "connect", "dbkey" });
            }
            // The dot advances whether or not the launcher ran.
            Console.nextDotStep();
            if (result < 0)
                return result;
            
            // Launch the BOBJSLDDSLauncher.
            AppLauncher.BOBJSLDDSLauncher.run(context);
            // The SLD launcher's result is not checked, so the returned value comes from the
            // bootstrap write or the database selection.
            Console.nextDotStep();
            
            return result;
        }
    }
    
    /**
     * Same step order as CreateWorkflow but with the Update variants, plus a trailing
     * UninstallFeaturesWorkflow. Its run adds no extra progress dots, so the total equals the step
     * count.
     */
    public static class UpdateWorkflow extends InitSmartServersWorkflows
    {
        @Override
        public int init(WorkflowContext context)
        {
            int result = super.init(context);
            if (result < 0)
                return result;
            
            m_steps.add(new SimpleWorkflows.UpdateWorkflow(getServiceCategoryDefaultObjects()));
            m_steps.add(new InstallWorkflows.UpdateWorkflow(getInstallDefaultObject()));
            m_steps.add(new EnterpriseNodeWorkflows.UpdateWorkflow(getEnterpriseNodeDefaultObject()));
            m_steps.add(FeatureWorkflows.newServiceContainerWorkflow(getServiceContainerDefaultObjects()));
            m_steps.add(FeatureWorkflows.newServiceWorkflow(getServiceDefaultObjects()));
            m_steps.add(new OutOfBoxServerWorkflows(getOutOfBoxServerDefaultObjects()));
            m_steps.add(new UninstallFeaturesWorkflow());
            Console.setTotalDotSteps(m_steps.size());
            
            result = initWorkflowSteps(context, m_steps);
            return result;
        }
        
        @Override
        public int run(WorkflowContext context)
        {
            int result = super.run(context);
            if (result < 0)
                return result;
            
            return 0;
        }
    }
    
    /**
     * Updates each local enterprise node in turn. Init only trims the non-local nodes from the
     * bootstrap manager and sizes the progress, while run repeats the base init and a fresh step
     * list for every node.
     */
    public static class AutoUpdateWorkflow extends InitSmartServersWorkflows
    {
        @Override
        public int init(WorkflowContext context)
        {
            int res;
            res = context.m_bootstrapManager.removeNonLocalNodes(context, true, RESID.BOOTSTRAP_IGNORE_NODE_AUTOUPDATE);
            if (res < 0)
                return res;
            
            Set<String> nodeNames = context.m_bootstrapManager.getEntNodeNames();
            // For example, two nodes give 4 + 4 * 2 = 12 dot steps.
            Console.setTotalDotSteps(4 + 4 * nodeNames.size());
            
            return 0;
        }
        
        @Override
        public int run(WorkflowContext context)
        {
            int result;
            boolean initial = true;
            Set<String> nodeNames = context.m_bootstrapManager.getEntNodeNames();
            for (String nodeName : nodeNames)
            {
                // Overwrites the name argument with the current node. NotifyWorkflow echoes it as
                // that node's first step.
                context.m_argsHelper.setArg("name", nodeName);
                // The base init rebuilds the containers, default objects and deployment file model
                // for every node.
                result = super.init(context);
                if (result < 0)
                    return result;
                
                // Get the server create style to use for this enterprisenode.
                NodeCreateStyle createStyle = context.m_bootstrapManager.getNodeCreateStyle(nodeName, context);
                // A node without a create style aborts the run with -1, and the nodes already
                // processed stay updated.
                if (createStyle == null)
                    return -1;
                
                // Add the workflow steps.
                m_steps.clear();
                m_steps.add(new InitSmartServersWorkflows.NotifyWorkflow());
                if (initial)
                {
                    // Service categories and install are updated only for the first node. Later
                    // nodes get four steps: notify, enterprise node, out-of-box servers and
                    // uninstall features. The first node gets seven.
                    m_steps.add(new SimpleWorkflows.UpdateWorkflow(getServiceCategoryDefaultObjects()));
                    m_steps.add(new InstallWorkflows.UpdateWorkflow(getInstallDefaultObject()));
                }
                m_steps.add(new EnterpriseNodeWorkflows.UpdateWorkflow(getEnterpriseNodeDefaultObject()));
                if (initial)
                {
                    m_steps.add(FeatureWorkflows.newServiceContainerWorkflow(getServiceContainerDefaultObjects()));
                    m_steps.add(FeatureWorkflows.newServiceWorkflow(getServiceDefaultObjects()));
                }
                // Unlike the other workflows, the out-of-box server step receives the node's
                // create style.
                m_steps.add(new OutOfBoxServerWorkflows(getOutOfBoxServerDefaultObjects(), createStyle));
                m_steps.add(new UninstallFeaturesWorkflow());
                
                initial = false;
                
                result = initWorkflowSteps(context, m_steps);
                if (result < 0)
                    return result;
                
                // Runs this node's steps, and a failure stops the remaining nodes.
                result = super.run(context);
                if (result < 0)
                    return result;
            }
            
            return 0;
        }
    }
    
    /**
     * A no-op init plus a run that echoes the node currently held in the name argument, always
     * returning 0.
     */
    private static class NotifyWorkflow implements IWorkflow {
        public int init(WorkflowContext context) {
            return 0;
        }

        public int run(WorkflowContext context) {
            Console.echo(RESID.AUTOUPDATE_NODE, context.m_argsHelper.getArg("name"));
            return 0;
        }
    }
}
