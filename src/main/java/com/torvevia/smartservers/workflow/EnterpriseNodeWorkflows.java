/*
 * Creates or updates an enterprise node object in the infostore, then builds its deployment files
 * and commits them. Callers run the public init, which checks the "name" argument, and then the
 * protected init overload. That overload looks the node up by name, refuses it if any of its
 * servers are alive, and then either creates the node or takes the existing one. It stores the
 * node and its name and CUID placeholders in the WorkflowContext. run reads that state, adds the
 * auth id placeholder, expands the default info object into deployment file objects and commits
 * them, so both init stages must succeed before run. CreateWorkflow adds bootstrap-file and port
 * checks, optional adoption and a CCM entry, while UpdateWorkflow requires an existing bootstrap
 * file and node.
 */
package com.torvevia.smartservers.workflow;

import com.torvevia.foundation.platform.Platform;
import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.dfofile.DefaultInfoObject;
import com.torvevia.smartservers.dfofile.IDFOFile;
import com.torvevia.smartservers.utils.NodeUtils;
import com.torvevia.smartservers.utils.SmartServerUtils;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.properties.IProperty;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * This is the base class that all our different enterprise node workflows will
 * inherit from - add-node, update-node, etc.
 *
 */
public abstract class EnterpriseNodeWorkflows implements IWorkflow
{
    /**
     * The default info object whose deployment files run generates and commits; set once by the
     * constructor.
     */
    protected DefaultInfoObject m_defObj = null;
    /**
     * Set by init from the mere presence of the "adopt" argument; its value is never read.
     */
    protected boolean m_isAdoptMode = false;
    protected boolean m_isDevMode = false;
    /**
     * After init returns 0 this is non-empty and accepted by isValidNodeName; it feeds the
     * infostore lookups and the bootstrap file path.
     */
    protected String m_nodeName = null;

    /**
     * Keys into context.m_dfoPlaceholders: the protected init stores the node name and CUID, and
     * run stores the auth id, for the deployment files to substitute.
     */
    public static final String NODE_NAME_PLACEHOLDER = "NODE_NAME";
    public static final String NODE_CUID_PLACEHOLDER = "NODE_CUID";
    public static final String NODE_AUTHID_PLACEHOLDER = "NODE_AUTHID";

    /**
     * public constructor used by higher objects to create this.
     *
     */
    public EnterpriseNodeWorkflows(DefaultInfoObject defObj)
    {
        m_defObj = defObj;
    }

    /**
     * First validation stage shared by both subclasses; it reads only arguments. It returns
     * ERROR_USAGE when the name is missing or empty, -1 when isValidNodeName rejects it, and 0
     * otherwise.
     */
    public int init(WorkflowContext context)
    {
        m_isAdoptMode = (context.m_argsHelper.getArg("adopt") != null);
        m_isDevMode = (context.m_argsHelper.getArg("devmode") != null);

        m_nodeName = context.m_argsHelper.getArg("name");
        // Null and the empty string are both treated as a missing name, so "name" given with no
        // value ends with the usage text.
        if ((m_nodeName == null) || (m_nodeName.length() == 0))
        {
            Console.echo(RESID.USAGE_ADDNODE);
            return ERROR_USAGE;
        }
        else
        {
            if (NodeUtils.getDefaultNodeUtils().isValidNodeName(m_nodeName) == false)
            {
                Console.echo(RESID.VALID_NODENAME);
                return -1;
            }
        }

        return 0;
    }

    /**
     * Needs context.m_node from the protected init. If that node has no auth id, run returns -1
     * before any deployment file object is built.
     */
    public int run(WorkflowContext context)
    {
        // Declared outside the try so that the catch block can see the one-object collection whose
        // commit was in progress.
        IInfoObjects infoObjsToCommit = null;
        try
        {
            String nodeAuthId = getNodeAuthId(context.m_node);
            if ((nodeAuthId == null) || (nodeAuthId.length() == 0))
            {
                Console.echo("Error: there is no node auth id on your Enterprise Node infoobject");
                return -1;
            }
            else
            {
                // Stored before toDeploymentFileInfoObjects runs, so the generated files can
                // substitute the auth id.
                context.m_dfoPlaceholders.put(NODE_AUTHID_PLACEHOLDER, nodeAuthId);
            }

            String defObjName = m_defObj.getCaption();
            Console.echo(RESID.GENERATING_DFO_FILES, defObjName);
            IInfoObjects objs = context.m_infostore.newInfoObjectCollection();
            // A negative result means generation failed; nothing is committed, and objects already
            // added to objs are dropped with the local collection.
            if (m_defObj.toDeploymentFileInfoObjects(context, objs) >= 0)
            {
                // commit one object at a time so that, if something fails,
                // we know which one it was
                Console.echo(RESID.COMMITTING_DFOFILES, defObjName);
                for (Object objVal : objs)
                {
                    infoObjsToCommit = context.m_infostore.newInfoObjectCollection();
                    infoObjsToCommit.add(objVal);
                    context.m_infostore.commit(infoObjsToCommit, true);
                }
                Console.echo(RESID.COMMIT_DFOFILES_SUCCESS, defObjName);
            }
            else
            {
                Console.echo(RESID.COMMIT_DFOFILES_ABORT, defObjName);
                return -1;
            }
            return 0;
        }
        catch (Exception e)
        {
            Console.echo(e);
            // Each commit collection holds exactly one object, so a size of 1 means a commit had
            // started. Null means the failure came earlier, so there is no content to dump. The
            // cast expects every generated object to be a deployment file.
            if ((infoObjsToCommit != null) && (infoObjsToCommit.size() == 1))
            {
                Console.echoDFOContent((IDeploymentFile) infoObjsToCommit.get(0));
            }
            return -1;
        }
        finally
        {
            // A blank line is printed on every exit path: success, failure return or caught
            // exception.
            Console.echo("");
        }
    }

    /**
     * Returns the full path to the bootstrap file for the given nodeName.
     *
     * @param context
     * @return full path of the bootstrap file.
     */
    public static String getBootstrapFilePath(WorkflowContext context, String nodeName)
    {
        // Plain concatenation with no separator added, so BINDIR must already end with one.
        return context.BINDIR + NodeUtils.getDefaultNodeUtils().getBootstrapFileName(nodeName);
    }

    /**
     * Returns full path to the node config file.
     *
     * @param context
     * @return full path to the node config
     */
    public static String getDBInfoFilePath(WorkflowContext context, String nodeName)
    {
        return context.BINDIR + NodeUtils.getDefaultNodeUtils().getDBInfoFileName(nodeName);
    }

    /**
     * Writes the bootstrap file for the node named by the "name" argument.
     *
     * @param context
     * @param bootstrapFilePath
     *            - this will contain the bootstrap file path upon successful return.
     * @return
     * @throws IOException
     */
    public static int writeBootstrapFile(WorkflowContext context, StringBuilder bootstrapFilePath) throws IOException
    {
        // The method is static, so the name is read again from the arguments instead of
        // m_nodeName, and it is not validated here.
        NodeUtils.BootstrapFileConfig config = new NodeUtils.BootstrapFileConfig();
        String nodeName = context.m_argsHelper.getArg("name");
        config.m_bootstrapFilePath = getBootstrapFilePath(context, nodeName);
        config.m_nodeId = context.m_node.getID();
        config.m_nodeName = nodeName;
        // If a placeholder key is absent, get returns null and the config field stays null.
        config.m_cmsCuid = context.m_dfoPlaceholders.get("CMS_CUID");
        config.m_cmsBindSpec = context.m_dfoPlaceholders.get("CMS_BINDSPEC");
        config.m_binDir = context.BINDIR;
        // The CMS working directory is the same binary directory.
        config.m_cmsWorkingDir = context.BINDIR;
        config.m_cmsLoggingDir = context.DEFAULTLOGGINGDIR;
        config.m_infostore = context.m_infostore;
        // Autoboot keeps the config default unless the placeholder exists; parseBoolean yields
        // true only for "true" in any case, so "yes" gives false.
        String str_autoboot = context.m_dfoPlaceholders.get(context.AUTOBOOT);
        if (str_autoboot != null)
        {
            config.m_autoboot = Boolean.parseBoolean(str_autoboot);
        }
        // Out parameter: it is cleared and then refilled so the caller sees exactly the path that
        // was configured; passing null skips it.
        if (bootstrapFilePath != null)
        {
            bootstrapFilePath.delete(0, bootstrapFilePath.length());
            bootstrapFilePath.append(config.m_bootstrapFilePath);
        }

        return NodeUtils.getNodeUtils(context.m_platform).writeBootstrapFile(config);
    }

    /**
     * Second init stage. updateMode chooses the rule: without it an existing node is an error
     * unless adopt mode is on, and with it a missing node is an error. The four RESIDs let each
     * subclass print its own messages. On success context.m_node is set. Only SDKException is
     * caught, so other exceptions propagate to the caller.
     */
    protected int init(WorkflowContext context, boolean updateMode, RESID generalFailureResId, RESID specificFailureResId,
            RESID nodeNotLocalResId, RESID nodeIsAliveResId)
    {
        IInfoObjects objs = null;

        try
        {

            /**
             * Check if INFOSTORE in FIPS mode
             *
             */

            String query = "select si_fips_mode from ci_systemobjs where si_id=4";
            objs = context.m_infostore.query(query);

            // The FIPS flag changes only when exactly one row comes back; otherwise the context
            // keeps its earlier value.
            if (objs.getResultSize() == 1)
            {
                IInfoObject clusterObject = (IInfoObject) objs.get(0);
                context.m_fipsMode = clusterObject.properties().getBoolean("SI_FIPS_MODE");

            }

            // Lookup by node name: more than one match is an error, one match is an existing node,
            // and none means a new node.
            query = "select si_cuid, si_filename, si_default_object_fragments, si_node_auth_id, si_entnode_install from ci_systemobjs where si_kind='EnterpriseNode' and si_name='"
                    + m_nodeName + "'";
            objs = context.m_infostore.query(query);

            if (objs.getResultSize() > 1)
            {
                Console.echo(RESID.DUPLICATED_NODE_OBJECTS_FOUND);
                return -1;
            }
            else
            {
                if (objs.getResultSize() == 1)
                {
                    // This flag is set as soon as a match is found, even if init fails later, for
                    // example because the node is alive.
                    context.m_nodeAlreadyExistsInCluster = true;
                    if (m_isAdoptMode)
                    {
                        // In adopt mode, when we found the object, we use it and bypass
                        // most of the subsequent logics
                        context.m_node = (IEnterpriseNode) objs.get(0);
                    }
                    else
                    {
                        // In normal mode, the logic for add-node and update-node are
                        // completely different, so we have to differentiate them.
                        if (!updateMode)
                        {
                            Console.echo(generalFailureResId);
                            Console.echo(specificFailureResId, m_nodeName);
                            return -1;
                        }
                        else
                        {
                            // Update mode accepts only a node owned by this install; for example,
                            // a node with install id 12 under local install 15 ends with
                            // nodeNotLocalResId.
                            context.m_node = (IEnterpriseNode) objs.get(0);
                            if (context.m_node.getInstallID() != context.m_install.getID())
                            {
                                Console.echo(generalFailureResId);
                                Console.echo(nodeNotLocalResId);
                                return -1;
                            }
                        }
                    }

                    // Runs for both adopted and updated nodes. Any live server that shares the
                    // node's CUID or sits under it as a child blocks the workflow, and the
                    // servers' names are listed.
                    String nodeCuid = context.m_node.getCUID();
                    query = "select si_id, si_name from ci_systemobjects "
                            + "where (si_server_kind != 'aps') and (si_server_is_alive != 0) and (si_obtype in (16, 59)) and "
                            // a server managed by the enterprise node may carry
                            // that node's CUID as its CUID
                            + "((si_cuid = '" + nodeCuid + "') or "
                            // or the enterprise node manages its servers as parents
                            + "(children (\"si_name='EnterpriseNode-Server'\", \"(si_cuid = '" + nodeCuid + "')\"))" + ")";
                    objs = context.m_infostore.query(query);

                    if (objs.getResultSize() > 0)
                    {
                        Console.echo(generalFailureResId);
                        Console.echo(nodeIsAliveResId, SmartServerUtils.constructListOfInfoObjectNames(objs));
                        return -1;
                    }
                }
                else
                {
                    // With no match, update mode fails and add mode goes on to create the node.
                    if (updateMode)
                    {
                        Console.echo(generalFailureResId);
                        Console.echo(specificFailureResId, m_nodeName);
                        return -1;
                    }

                    // The new node is built in a fresh collection and committed straight away,
                    // before its CUID is read for the placeholders below.
                    objs = context.m_infostore.newInfoObjectCollection();
                    context.m_node = (IEnterpriseNode) objs.add("EnterpriseNode");
                    context.m_node.setTitle(m_nodeName);
                    context.m_node.setParentID(59);
                    context.m_node.setInstallID(context.m_install.getID());

                    // Only newly created nodes get a fresh auth id. Existing nodes keep the one
                    // they have, and run fails if theirs is missing.
                    String nodeAuthId = InitSmartServersWorkflows.generateCuid(context);
                    setNodeAuthId(context.m_node, nodeAuthId);

                    Console.echo(RESID.COMMITTING_INFOOBJECT, m_nodeName);
                    context.m_infostore.commit(objs, true);

                    Console.echo(RESID.COMMIT_INFOOBJECT_SUCCESS, m_nodeName);
                    Console.echo("");
                }
            }

            // "placeholders" is used by the DeploymentFile to replace any variable we
            // told it to
            context.m_dfoPlaceholders.put(NODE_NAME_PLACEHOLDER, context.m_node.getTitle());
            // The stored title is used rather than m_nodeName, so for an existing node the
            // infostore's title is what the deployment files receive.
            context.m_dfoPlaceholders.put(NODE_CUID_PLACEHOLDER, context.m_node.getCUID());
        }
        catch (SDKException e)
        {
            Console.echo(e);
            return -1;
        }
        finally
        {
            Console.echo("");
        }
        return 0;
    }

    /**
     * Builds a CCM entry config without a CAD port.
     */
    static NodeUtils.CCMEntryConfig newCCMEntryConfig(WorkflowContext context, String nodeName)
    {
        // -1 stands for "no CAD port" in newCCMEntryConfig.
        return newCCMEntryConfig(context, nodeName, -1);
    }

    /**
     * Pass the cadPort if you have one, otherwise pass -1. Working and pid directories
     * depend on whether it's running on windows or unix.
     */
    private static NodeUtils.CCMEntryConfig newCCMEntryConfig(WorkflowContext context, String nodeName, int cadPort)
    {
        // Fills every field from context directories and arguments; no field is validated here.
        NodeUtils.CCMEntryConfig config = new NodeUtils.CCMEntryConfig();
        config.m_nodeName = nodeName;
        config.m_port = cadPort;
        config.m_binDir = context.BINDIR;
        config.m_enterpriseDir = context.ENTERPRISEDIR;
        config.m_jreBinDir = context.JREBINDIR;
        config.m_commonJavaLibDir = context.COMMONJAVALIBDIR;
        config.m_bootstrapFilePath = getBootstrapFilePath(context, nodeName);
        // On Windows the working directory is BINDIR and pid files go under ENTERPRISEDIR; every
        // other platform uses fixed subfolders of INSTALLROOTDIR.
        if (context.m_platform instanceof Platform.WindowsPlatform)
        {
            config.m_ccmWorkingDir = context.BINDIR;
            config.m_pidDir = context.ENTERPRISEDIR + "serverpids/";
        }
        else
        {
            config.m_ccmWorkingDir = context.INSTALLROOTDIR + "sap_bobj/";
            config.m_pidDir = context.INSTALLROOTDIR + "sap_bobj/serverpids/";
        }
        config.m_dbinfoFilePath = getDBInfoFilePath(context, nodeName);
        String noauditor = context.m_argsHelper.getArg("noauditor");
        // Only the presence of "noauditor" matters; its value is ignored.
        config.m_noauditor = (noauditor != null);

        config.m_loggingDir = context.DEFAULTLOGGINGDIR;
        // The trace ini path is built from ENTERPRISEDIR32, not ENTERPRISEDIR.
        config.m_iniFilePath = context.ENTERPRISEDIR32 + "conf/BO_trace.ini";

        config.m_langPackDir = context.LANGUAGEPACKSDIR;
        // Copies the flag set by the protected init's FIPS query, so that stage must run first.
        config.m_fipsMode = context.m_fipsMode;

        // Get if the common jvm caching is configured
        IInstall install = context.m_install;
        // If there is no install or it has no placeholders, the shared memory segment field is
        // left unset.
        if (install != null && install.getPlaceholders() != null)
        {
            config.m_jvmSharedMemorySegment = install.getPlaceholders().getValue("JVM_SHARED_MEMORY_SEGMENT");
        }

        return config;
    }

    /**
     * An inherited class specifically for the "add-node" workflow - provides "init" and
     * "run" logic that is necessary only for this type of workflow.
     *
     */
    public static class CreateWorkflow extends EnterpriseNodeWorkflows
    {
        /**
         * Stays 0 when "siaport" is absent, and that 0, not -1, reaches newCCMEntryConfig.
         */
        private int m_cadPort = 0;

        public CreateWorkflow(DefaultInfoObject defObj)
        {
            super(defObj);
        }

        /**
         * Steps run in order: argument checks, the bootstrap-file check, the infostore stage, then
         * port parsing. A node created by the infostore stage stays committed even if the port
         * check then fails.
         */
        @Override
        public int init(WorkflowContext context)
        {
            int result = super.init(context);
            if (result < 0)
            {
                return result;
            }

            // outside adopt and devmode, an existing bootstrap file blocks add-node
            if ((!m_isAdoptMode) && (!m_isDevMode))
            {
                File file = new File(EnterpriseNodeWorkflows.getBootstrapFilePath(context, m_nodeName));
                if (file.isFile())
                {
                    Console.echo(RESID.CANNOT_CREATE_NODE);
                    Console.echo(RESID.CAD_BOOTFILE_ALREADY_EXISTS, m_nodeName, file.toString());
                    return -1;
                }
            }

            result = super.init(context, false, RESID.CANNOT_CREATE_NODE, RESID.CAD_OBJECT_ALREADY_EXISTS,
                    RESID.CAD_OBJECT_EXISTS_BUT_IS_NOT_LOCAL, RESID.NODE_IS_ALIVE_WITH_DETAIL);
            if (result < 0)
            {
                return result;
            }

            String str_cadPort = context.m_argsHelper.getArg("siaport");
            if (str_cadPort != null)
            {
                try
                {
                    // For example, "6410" gives 6410, while "abc" becomes -1 and "-5" stays
                    // negative. Both of those print the usage text and return -1, not ERROR_USAGE.
                    m_cadPort = Integer.parseInt(str_cadPort);
                }
                catch (NumberFormatException e)
                {
                    m_cadPort = -1;
                }
                if (m_cadPort < 0)
                {
                    Console.echo(RESID.USAGE_ADDNODE);
                    return -1;
                }
            }
            return 0;
        }

        /**
         * Negative results from adoption or the base run return at once. Only an exception or a
         * negative createCCMEntry result reaches the final block, where it is reported and then
         * turned into 0.
         */
        @Override
        public int run(WorkflowContext context)
        {
            int result = 0;
            try
            {
                // in adopt mode, move the existing node over to the current install first
                if (m_isAdoptMode)
                {
                    result = EnterpriseNodeWorkflows.adoptEnterpriseNode(context, m_defObj);
                    if (result < 0)
                    {
                        return result;
                    }
                }

                result = super.run(context);
                if (result < 0)
                {
                    return result;
                }

                // m_cadPort was checked in init, so it is 0 or a non-negative port.
                NodeUtils.CCMEntryConfig config = EnterpriseNodeWorkflows.newCCMEntryConfig(context, m_nodeName, m_cadPort);
                result = NodeUtils.getNodeUtils(context.m_platform).createCCMEntry(config);
            }
            catch (Exception e)
            {
                Console.echo(e);
                result = -1;
            }
            if (result >= 0)
            {
                Console.echo(RESID.REGISTER_CAD_WITH_CCM_SUCCESS);
            }
            else
            {
                Console.echo(RESID.REGISTER_CAD_WITH_CCM_FAILURE);
                // This is only a warning, not a failure.
                result = 0;
            }
            return result;
        }
    }

    /**
     * An inherited class specifically for the "update-node" workflow - provides "init"
     * and "run" logic that is necessary only for this type of workflow.
     *
     */
    public static class UpdateWorkflow extends EnterpriseNodeWorkflows
    {
        public UpdateWorkflow(DefaultInfoObject defObj)
        {
            super(defObj);
        }

        /**
         * The inverse of CreateWorkflow: adopt mode is refused and the bootstrap file must already
         * exist, both checked before any infostore query.
         */
        @Override
        public int init(WorkflowContext context)
        {
            int result = super.init(context);
            if (result < 0)
            {
                return result;
            }

            if (m_isAdoptMode)
            {
                Console.echo(RESID.ADOPT_UPDATE_COMBO_DISALLOWED);
                return -1;
            }

            File file = new File(EnterpriseNodeWorkflows.getBootstrapFilePath(context, m_nodeName));
            if (!file.isFile())
            {
                Console.echo(RESID.CANNOT_UPDATE_NODE);
                Console.echo(RESID.CAD_BOOTFILE_DOES_NOT_EXIST, m_nodeName, file.toString());
                return -1;
            }

            result = super.init(context, true, RESID.CANNOT_UPDATE_NODE, RESID.CAD_OBJECT_DOES_NOT_EXIST,
                    RESID.CAD_OBJECT_EXISTS_BUT_IS_NOT_LOCAL, RESID.NODE_IS_ALIVE_WITH_DETAIL);
            if (result < 0)
            {
                return result;
            }
            return 0;
        }

        @Override
        public int run(WorkflowContext context)
        {
            // Negative results pass through unchanged; any non-negative result becomes 0.
            int result = super.run(context);
            if (result < 0)
            {
                return result;
            }
            return 0;
        }
    }

    /**
     * Return the Node Auth ID for the given node.
     *
     * @param node
     * @return the node auth id, or null if there is none
     */
    static String getNodeAuthId(IEnterpriseNode node)
    {
        // Returns null for a null node or a missing property. The cast expects the property value
        // to be a String.
        if (node == null)
        {
            return null;
        }
        String nodeAuthId = null;
        IProperty authProp = node.properties().getProperty("SI_NODE_AUTH_ID");
        if (authProp != null)
        {
            nodeAuthId = (String) authProp.getValue();
        }
        return nodeAuthId;
    }

    /**
     * Sets the Node Auth ID for the given node.
     *
     * @param node
     */
    private static void setNodeAuthId(IEnterpriseNode node, String nodeAuthId)
    {
        // A null node or a null or empty id does nothing at all, without any message.
        if (node == null || nodeAuthId == null || nodeAuthId.length() == 0)
        {
            return;
        }

        node.properties().setProperty("SI_NODE_AUTH_ID", nodeAuthId);

        return;
    }

    /**
     * To support the adoption of enterprise node objects from another CMS, this method
     * will modify the parent install object id in the to-be-added enterprise node, then
     * force a commit on this modification.
     *
     * @param context
     * @return 0 if everything is okay, negative values otherwise.
     */
    private static int adoptEnterpriseNode(WorkflowContext context, DefaultInfoObject defObj) throws SDKException
    {
        // Finds objects of type 53 whose parent, through the Install-EnterpriseNode relation, is
        // the node with the given name; exactly one is required.
        String query = "select si_name from ci_systemobjects where (si_obtype=53) and parents (\"si_name='Install-EnterpriseNode'\", \"si_name = '"
                + context.m_argsHelper.getArg("name") + "'\")";
        try
        {
            IInfoObjects objs = context.m_infostore.query(query);
            if (objs.getResultSize() > 1)
            {
                Console.echo(RESID.DUPLICATED_INSTALL_OBJECTS_FOUND);
                return -1;
            }
            else if (objs.getResultSize() == 1)
            {
                // Keeps the previous install, then updates every deployment file in every list
                // against context.m_node, which the protected init set in adopt mode.
                context.m_originalInstall = (IInstall) objs.get(0);
                // Update the deployment file map and info objects for every
                // deployment file of this default object.
                List<IDFOFile>[] dfoFileLists = defObj.getFileLists();
                if (dfoFileLists != null && dfoFileLists.length > 0)
                {
                    for (int i = 0; i < dfoFileLists.length; i++)
                    {
                        for (IDFOFile dfoFile : dfoFileLists[i])
                        {
                            InitSmartServersWorkflows.updateDeploymentFileMapAndInfoObjectPerDepFile(context, dfoFile, context.m_node);
                        }
                    }
                }
            }
            else
            // objs.getResultSize() == 0
            {
                Console.echo(RESID.NO_INSTALL_OBJECT_FOUND);
                return -1;
            }
        }
        catch (SDKException e)
        {
            Console.echo(e);
            return -1;
        }

        // The install id is committed only when it differs; for example, node install 7 under
        // local install 9 commits 9, and equal ids return 0 without a commit.
        int installId = context.m_install.getID();
        int nodeParentInstallId = context.m_node.getInstallID();
        // If installId is 0, don't adopt.
        if ((installId != 0) && installId != nodeParentInstallId)
        {
            try
            {
                context.m_node.setInstallID(installId);
                IInfoObjects objs = context.m_infostore.newInfoObjectCollection();
                objs.add(context.m_node);

                Console.echo(RESID.ADOPTING_NODE, context.m_node.getTitle());
                // This commit executes the actual adoption.
                context.m_infostore.commit(objs, true);

                Console.echo(RESID.COMMIT_INFOOBJECT_SUCCESS, context.m_node.getTitle());
                return 0;
            }
            catch (SDKException e)
            {
                Console.echo(e);
                return -1;
            }
        }

        return 0;
    }
}
