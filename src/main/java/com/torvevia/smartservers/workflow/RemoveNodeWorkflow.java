/*
 * Removes a named node in two phases. init checks the bootstrap file, the node object, the install
 * object found through the local _boe.install virtual id, and whether the node or its servers are
 * alive, and keeps the node and install it finds in fields. run then deletes info store objects,
 * the node's files and its CCM entry. Each failed check in init echoes a message and returns -1
 * unless force is set, in which case it carries on. run deletes objects only when init found both
 * a node and an install, so init must run first.
 */
package com.torvevia.smartservers.workflow;

import com.torvevia.foundation.fileutils.FileUtils;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.smartservers.AppLauncher;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.utils.DeploymentFileUtils;
import com.torvevia.smartservers.utils.NodeUtils;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RemoveNodeWorkflow implements IWorkflow
{
    /**
     * Set from the boolean "force" argument; when true, each failed check in init is reported but
     * does not stop the workflow.
     */
    private boolean m_force = false;
    private String m_nodeName = null;
    private String m_bootstrapFilePath = null;
    
    /**
     * Filled by init. Either stays null if its lookup fails or the info store is absent, and run
     * skips all object deletion unless both are set.
     */
    IEnterpriseNode m_node = null;
    IInstall m_install = null;
    
    /**
     * Returns -100 when the name argument is missing, -1 on the first failed check without force,
     * and 0 otherwise; checks run in order and stop at the first non-forced failure.
     */
    public int init(WorkflowContext context)
    {
        // init advances one of these steps at its end and run advances two.
        Console.setTotalDotSteps(4);
        
        m_nodeName = context.m_argsHelper.getArg("name");
        if(m_nodeName == null || m_nodeName.length() == 0)
        {
            Console.echo(RESID.USAGE_REMOVENODE);
            return -100;
        }

        m_bootstrapFilePath = EnterpriseNodeWorkflows.getBootstrapFilePath(context, m_nodeName);
        m_force = context.m_argsHelper.getBooleanArg("force");
        
        /**
         * Check the bootstrap file for consistency.
         * 
         * Methodology:
         *    1. Warn user if it doesn't exist
         *    2. Warn user if it's not readable / writeable
         *    3. Warn user if it's empty
         */
        int expectedInstallId = 0;
        
        /**
         * 1. 
         */
        File f = new File(m_bootstrapFilePath);
        // A missing path and a directory both count as not found.
        if(!f.exists() || !f.isFile())
        {
            Console.echo(RESID.BOOTSTRAP_FIND_FAILURE, m_bootstrapFilePath);
            if(!m_force)
                return -1;
        }

        /**
         * 2.
         */
        if(!f.canRead() || !f.canWrite())
        {
            Console.echo(RESID.BOOTSTRAP_INACCESSIBLE, m_bootstrapFilePath);
            if(!m_force)
                return -1;
        }

        String bootstrapFileContents = null;
        try 
        {
            // A read error is only echoed, so contents stay null and fall into the empty check
            // below, which reports the same inaccessible message.
            bootstrapFileContents = FileUtils.readFile(m_bootstrapFilePath);
        } 
        catch (IOException e)
        {
            Console.echo(e);
        }
        
        if(bootstrapFileContents == null || bootstrapFileContents.length() == 0)
        {
            Console.echo(RESID.BOOTSTRAP_INACCESSIBLE, m_bootstrapFilePath);
            if(!m_force)
                return -1;
        }

        /**
         * 4. Warn user if the node object doesn't exist
         */
        if(context.m_infostore != null)
        {
            try 
            {
                // Looks up the node object by name; its install id is kept so the install found
                // from the local file can be compared against it. expectedInstallId stays 0 if the
                // node is not found.
                String query = "select si_id, si_entnode_install from ci_systemobjs where si_obtype=59 and si_name='"
                        + m_nodeName + "'";
                IInfoObjects objs = context.m_infostore.query(query);

                // Zero matches and several matches both count as not found; with force, m_node
                // stays null, so run later deletes no objects.
                if(objs.size() == 1)
                {
                    m_node = (IEnterpriseNode) objs.get(0);
                    expectedInstallId = m_node.getInstallID();
                }
                else
                {
                    Console.echo(RESID.NODE_OBJECT_NOT_FOUND, m_nodeName);
                    if(!m_force)
                        return -1;
                }
            } 
            catch (SDKException e) 
            {
                Console.echo(e);
                if(!m_force)
                    return -1;
            }
        }
        
        /**
         * Read the _boe.install file, contains a VirtualId, if existing.
         */
        String installFile = context.BINDIR + "_boe.install";
        // The virtual id is the trimmed contents of _boe.install in BINDIR; trimming removes
        // surrounding whitespace such as a trailing newline.
        String installVirtualId = null;
        
        try
        {
            installVirtualId = FileUtils.readFile(installFile);
        
            if(installVirtualId != null)
                installVirtualId = installVirtualId.trim();
        }
        catch (IOException e)
        {
            // Log and ignore
            Console.echo(e);
        }

        // With force and no id, the install lookup below is skipped entirely, so m_install stays
        // null.
        if(installVirtualId == null || installVirtualId.length() == 0)
        {
            Console.echo(RESID.NO_INSTALL_ID_FOUND, installFile);
            if(!m_force)
                return -1;
        }
        else 
        {
            /**
             * Get the install object the node is registered against.
             * If the node has not been registered in the CMS, check for
             * an additional install object against the node id retrieved 
             * above.
             */
            if(context.m_infostore != null)
            {
                try 
                {
                    // Set when the virtual id lookup fails or finds an install other than the
                    // node's; it can only become true when force is set, because otherwise the
                    // method has already returned.
                    boolean findInstallByExpectedId = false;
                    
                    String query = "select si_cuid, si_install_entnode from ci_systemobjs where si_obtype=53 and si_virtual_id='"
                            + installVirtualId + "'";
                    IInfoObjects objs = context.m_infostore.query(query);
                    
                    if(!(objs.size() == 1))
                    {
                        Console.echo(RESID.NO_INSTALL_OBJECT_FOUND);
                        if(!m_force)
                            return -1;
                        findInstallByExpectedId = true;
                    }
                    else
                    {
                        m_install = (IInstall) objs.get(0);
                        // The local install must be the one the node is registered against; for
                        // example, a node install id of 1200 and a local install id of 1305 means
                        // the node is not registered against this machine's install.
                        if(m_install.getID() != expectedInstallId)
                        {
                            Console.echo(RESID.CAD_OBJECT_IS_NOT_LOCAL);
                            if(!m_force)
                                return -1;
                            findInstallByExpectedId = true;
                        }
                    }
                    
                    if(findInstallByExpectedId)
                    {
                        /**
                         * We can get here only if --force was passed to this workflow. 
                         */
                        
                        /**
                         * Get the install object based on the id retrieved when verifying that 
                         * the enterprise node exists.
                         */

                        query = "select si_cuid, si_install_entnode from ci_systemobjs where si_obtype=53 and si_id="
                                + expectedInstallId;
                        objs = context.m_infostore.query(query);
                        
                        // If this lookup also fails, m_install keeps whatever the virtual id query
                        // set, which is either null or the install that did not match.
                        if(objs.size() == 1)
                            m_install = (IInstall) objs.get(0);
                        else
                            Console.echo(RESID.NO_INSTALL_OBJECT_FOUND);
                    }
                }
                catch (SDKException e) 
                {
                    Console.echo(e);
                    if(!m_force)
                        return -1;
                }
            }
        }
        
        /**
         * If the SIA or the servers corresponding to this node are alive,
         * the workflow fails unless --force is specified.
         */
        if(context.m_infostore != null)
        {
            try
            {
                // Selects alive objects that are either the node object with this name or match
                // the children clause keyed on the node name, meaning the node's servers.
                String query = "select si_cuid from ci_systemobjs where (si_server_is_alive != 0) and ((si_obtype = 59 and si_name = '"
                        + m_nodeName + "') or (children (\"si_name='EnterpriseNode-Server'\", \"si_name='"
                        + m_nodeName + "'\")))";
                
                IInfoObjects nodesAndRunningServers = context.m_infostore.query(query);
                
                // Every alive match is echoed before the decision below, so the user sees the full
                // list of running servers even when init then fails.
                for(Object objObj : nodesAndRunningServers)
                {
                    IInfoObject obj = (IInfoObject)objObj;
                    if(obj instanceof IEnterpriseNode)
                    {
                        Console.echo(RESID.REMOVE_ERROR_SIA_RUNNING, obj.getTitle());
                    }
                    else
                    {
                        Console.echo(RESID.REMOVE_ERROR_SERVER_RUNNING, obj.getTitle());
                    }
                }
                
                if(nodesAndRunningServers.size() > 0)
                {
                    if(!m_force)
                        return -1;
                }
            }
            catch (SDKException e) 
            {
                Console.echo(e);
                if(!m_force)
                    return -1;
            }
        }
        
        Console.nextDotStep();
        return 0;
    }
    
    /**
     * Returns -1 if the object commit fails, otherwise the CCM entry result. A failure to delete
     * the bootstrap files is only reported and does not change the return value.
     */
    public int run(WorkflowContext context)
    {
        if(m_node != null && m_install != null)
        {
            /**
             * Remove the enterprise node's deployment file objects, and either the
             * node object or its install.
             * 
             * Methodology:
             * 
             *   1. Remove the deployment file objects related to the node
             *   2. If the install has only this node: also remove the install's
             *      deployment file objects and the install object.
             *   3. Otherwise remove the node object.
             * 
             */
            try
            {
                // All deletions are gathered in one collection and applied by the single commit
                // below.
                IInfoObjects objs = context.m_infostore.newInfoObjectCollection();
                List<IInfoObject> result = new ArrayList<IInfoObject>();
                String query = 
                    "select si_cuid, si_name " +
                    DeploymentFileUtils.getQueryClauseForNodeRelatedDepFiles(m_install, m_node);
                // Appends the deployment file objects related to this node to result.
                InitSmartServersWorkflows.query(context.m_infostore, query, result);

                // When this node is the install's only node, the install is deleted together with
                // its own deployment files, and the node object is not added separately; otherwise
                // only the node object is deleted.
                if(m_install.getEnterpriseNodes().size() == 1)
                {
                    String query2 = 
                        "select si_cuid, si_name " +
                        DeploymentFileUtils.getQueryClauseOnlyForInstallDepFiles(m_install);
                    InitSmartServersWorkflows.query(context.m_infostore, query2, result);
                    // Adding an object and then calling delete marks it for removal in the
                    // collection; nothing is removed until commit.
                    objs.add(m_install);
                    objs.delete(m_install);
                }
                else
                {
                    objs.add(m_node);
                    objs.delete(m_node);
                }

                for (IInfoObject obj : result) 
                {
                    objs.add(obj);
                    objs.delete(obj);
                }

                Console.echo(RESID.REMOVING_NODE_OBJECTS_FILES);
                context.m_infostore.commit(objs, true);        
                Console.echo(RESID.REMOVE_NODE_OBJECTS_FILES_SUCCESS);
                
            }
            catch (SDKException e) 
            {
                Console.echo(e);
                Console.echo(RESID.REMOVE_NODE_OBJECTS_FILES_FAILURE);
                return -1;
            } 
        }

        Console.nextDotStep();
        
        Console.echo(RESID.DELETING_BOOTSTRAP_FILES);
        // A negative value means failure. It is only reported, and result is overwritten by the
        // CCM step.
        int result = NodeUtils.deleteNodeFiles(m_bootstrapFilePath);
        if(result >= 0)
            Console.echo(RESID.DELETE_BOOTSTRAP_FILES_SUCCESS);
        else
            Console.echo(RESID.DELETE_BOOTSTRAP_FILES_FAILURE);
        
        try
        {
            Console.echo(RESID.REMOVING_CCMENTRY);
            // The entry config is built from the context and node name, and deletion goes through
            // the platform-specific NodeUtils for context.m_platform.
            NodeUtils.CCMEntryConfig config = EnterpriseNodeWorkflows.newCCMEntryConfig(context, m_nodeName);
            result = NodeUtils.getNodeUtils(context.m_platform).deleteCCMEntry(config);
        }
        catch (IOException e)
        {
            // Log and ignore, will report a failure later.
            Console.echo(e);
            // An I/O error is treated as a failure, which reports failure below and stops run
            // before the launcher.
            result = -1;
        }
        
        if(result >= 0)
            Console.echo(RESID.REMOVE_CCMENTRY_SUCCESS);
        else
            Console.echo(RESID.REMOVE_CCMENTRY_FAILURE);

        Console.nextDotStep();
        
        // Only the CCM entry result decides whether the launcher runs; the launcher's own outcome
        // is not checked, and result is returned as is.
        if(result < 0)
            return result;
        
        AppLauncher.BOBJSLDDSLauncher.run(context);
        return result;
    }
}
