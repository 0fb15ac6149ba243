/*
 * Moves a named node to a destination cluster. init logs on to the destination CMS named by
 * destcms and stores that session and its info store in the context. run passes both the source
 * and destination sessions to SmartServerUtils.RepointNode along with a callback. It then switches
 * the context to the destination session, rewrites the bootstrap file, optionally runs a database
 * selection launcher, and finally runs another launcher. The nested callback echoes progress and
 * errors, records failures as a result, supplies the local install virtual id, and writes source
 * node details into the context's placeholder map.
 */
package com.torvevia.smartservers.workflow;

import com.torvevia.foundation.fileutils.FileUtils;
import com.torvevia.foundation.stringutils.StringUtils;
import com.torvevia.sdk.biar.BIARException;
import com.torvevia.sdk.biar.internal.IEventHandler;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.sdk.plugin.desktop.install.IInstall;
import com.torvevia.smartservers.AppLauncher;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.utils.SmartServerUtils;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.ISessionMgr;
import com.crystaldecisions.sdk.occa.infostore.ICommitResultInfo;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.security.IEnterpriseLogonInformation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class RepointNodeWorkflow implements IWorkflow
{
    /**
     * run advances two of these steps itself, and the callback advances one step on each
     * committing and each committed notification.
     */
    private static final int TOTAL_STEPS = 11;
    private String m_nodeName = null;
    
    /**
     * Returns -100 if name or destcms is missing; a logon failure ends the process with
     * System.exit(-1) instead of returning.
     */
    public int init(WorkflowContext context)
    {
        m_nodeName = context.m_argsHelper.getArg("name");
        if(m_nodeName == null || m_nodeName.length() == 0)
        {
            Console.echo(RESID.USAGE_MOVENODE);
            return -100;
        }

        String cms = null;
        try 
        {
            cms = context.m_argsHelper.getArg("destcms");
            if(cms == null || cms.length() == 0)
            {
                Console.echo(RESID.USAGE_MOVENODE);
                return -100;
            }
            
            // Defaults are user Administrator, an empty password and secEnterprise authentication
            // when those arguments are absent.
            String uid = context.m_argsHelper.getArg("destusername", "Administrator");
            String pwd = context.m_argsHelper.getArg("destpassword", "");
            String auth = context.m_argsHelper.getArg("destauthentication", "secEnterprise");
        
            Console.echo(RESID.LOGGING_IN, cms, uid, auth);
            ISessionMgr sessionMgr = CrystalEnterprise.getSessionMgr();
            IEnterpriseLogonInformation logonInfo = sessionMgr.createLogonInfo();
            logonInfo.setClientType("AYFBL_32bxlMvKhR3gqBvEs");
            context.m_destEntsession = sessionMgr.logonEx(uid, pwd, cms, auth, logonInfo);
            // The destination info store comes from the session's "InfoStore" service; run later
            // copies it into the context's main info store field.
            context.m_destInfostore = (IInfoStore) context.m_destEntsession.getService("InfoStore");
            Console.echo(RESID.LOGGED_IN);
        }
        catch (SDKException e)
        {
            Console.echo(e);
            Console.echo(RESID.NO_CMS_CONNECTION, cms);
            System.exit(-1);
        }

        // Progress is set up only after a successful logon.
        Console.setTotalDotSteps(TOTAL_STEPS);
        return 0;
    }
    
    /**
     * Returns the first negative result from RepointNode, the bootstrap write or the database
     * launcher, and returns -1 for any exception. The destination session is logged off in finally
     * on every path.
     */
    public int run(WorkflowContext context)
    {
        int result = 0;
        try
        {
            Console.echo(RESID.INITIALIZING_MOVENODE);
            RepointCallback repointCallback = new RepointCallback(context, m_nodeName);
            // A negative result returns here, but the finally block still logs off the destination
            // session.
            result = SmartServerUtils.RepointNode(context.m_entsession, context.m_destEntsession, m_nodeName, repointCallback);
            if(result < 0)
                return result;
            
            // Update the bootstrap file.
            StringBuilder bootstrapPath = new StringBuilder();
            try
            {
                // The context now points at the destination session and info store, so the
                // bootstrap file is written against the cluster that owns the node; the source
                // references are overwritten from here on.
                context.m_entsession = context.m_destEntsession;
                context.m_infostore = context.m_destInfostore;
                result = EnterpriseNodeWorkflows.writeBootstrapFile(context, bootstrapPath);
            }
            catch (IOException e)
            {
                Console.echo(e);
                result = -1;
            }
            
            if(result >= 0)
            {
                Console.echo(RESID.BOOTSTRAP_WRITE_SUCCESS, bootstrapPath.toString());
                Console.echo(RESID.MOVED, m_nodeName);
            }
            else
            {
                Console.echo(RESID.BOOTSTRAP_WRITE_FAILURE, bootstrapPath.toString());
            }
            
            Console.nextDotStep();
            
            if(result < 0)
                return result;
            
            // Database reconfiguration runs only when all three destination database flags are
            // set; otherwise result keeps the bootstrap write result.
            if(context.m_argsHelper.getBooleanArg("destdbdriver") &&
               context.m_argsHelper.getBooleanArg("destconnect") &&
               context.m_argsHelper.getBooleanArg("destdbkey"))
            {
                // Names of the arguments handed to the database selection launcher.
                String[] args = {"name", "destdbdriver", "destconnect", "destdbkey"};
                result = AppLauncher.CCMSelectDBLauncher.run(context, args);
            }
            
            Console.nextDotStep();
            
            if(result < 0)
                return result;
            
            AppLauncher.BOBJSLDDSLauncher.run(context);
        }
        catch (Exception e)
        {
            Console.echo(e);
            e.printStackTrace();
            result = -1;
        }
        finally
        {
            // Logoff errors are swallowed so they cannot replace result. Once run reaches the
            // switch above, context.m_entsession refers to this same session.
            try { if(context.m_destEntsession != null) context.m_destEntsession.logoff(); } catch (Exception e) {}
        }
        return result;
    }
    
    /**
     * Callback for RepointNode. init fills a map from object id to object, which is used to title
     * the per-object success and failure messages, and counts processed objects to report
     * percentage progress. m_result starts at 0 and becomes -1 on any handleEvent call or on a
     * failedToCommit call with ERROR severity.
     */
    private static class RepointCallback implements SmartServerUtils.IRepointNodeCallback
    {
        private WorkflowContext m_context = null;
        private int m_result = 0;
        private Map<Integer, IInfoObject> m_map = new HashMap<Integer, IInfoObject>();
        private int m_progress = 0;
        private int m_nobjs = 0;
        private String m_nodeName = null;
        private int m_timeout = 0;
        
        public RepointCallback(WorkflowContext context, String nodeName)
        {
            m_context = context;
            m_nodeName = nodeName;
        }

        public void onProgressUpdate(float fractionComplete) 
        { 
            // The fraction is scaled to a percentage, so 0.25 is echoed as 25.0.
            Console.echo(RESID.MOVENODE_IMPORT_PROGRESS, 100.0*fractionComplete); 
        }
        
        /**
         * Resets the map and counters for a new batch; a null collection leaves the previous state
         * unchanged.
         */
        public void init(IInfoObjects objs) 
        {
            if(objs == null) return;
            m_map.clear();
            m_nobjs = objs.size();
            m_progress = 0;

            Console.echo(RESID.RETRIEVED, m_nobjs);
            
            Iterator iter = objs.iterator();
            while(iter.hasNext())
            {
                IInfoObject obj = (IInfoObject) iter.next();
                m_map.put(obj.getID(), obj);
            }
        }
        
        public void committing(int nobjs) 
        { 
            Console.nextDotStep();
            Console.echo(RESID.MOVING, nobjs);
        }
        public void committed() { Console.nextDotStep(); }

        public void onSuccess(int id)
        {
            m_progress++;
            // Gives the percentage of the batch processed; for example, the third notification out
            // of 12 objects gives 25.0. With m_nobjs at 0, the double division yields infinity
            // instead of throwing.
            Console.setCurrDotStepPercentProgress(100.0*m_progress/m_nobjs);
            String title = getTitle(id);
            Console.echo(RESID.RETRIEVED_OBJECT_SUCCESS, title);
        }

        public void onFailure(int id, BIARException cause)
        {
            m_progress++;
            Console.setCurrDotStepPercentProgress(100.0*m_progress/m_nobjs);
            String title = getTitle(id);
            Console.echo(RESID.RETRIEVED_OBJECT_FAILURE, title, cause.getLocalizedMessage());
        }

        /**
         * An id missing from the map is shown through the INFOOBJECT_ID resource formatted with
         * the id.
         */
        private String getTitle(int id)
        {
            String title = null;
            IInfoObject obj = m_map.get(id);
            if(obj == null)
                title = RESID.INFOOBJECT_ID.toString(id);
            else
                title = obj.getTitle();
            return title;
        }

        /**
         * Every event counts as a failure; the echoed line is the event type followed by the info
         * items separated by spaces.
         */
        public void handleEvent(IEventHandler.EventType type, Object[] info)
        {
            m_result = -1;

            StringBuilder s = new StringBuilder();
            s.append(type.toString());
            s.append(' ');
            s.append(StringUtils.ArrayToString(info, " "));

            Console.echo(s.toString());
        }

        public void expectedIdsNotExported() 
        {
            Console.echo(RESID.EXPECTED_OBJECTS_NOT_EXPORTED);
        }

        public void commitException(SDKException e, int severity) 
        { 
            if(e != null)
                Console.echo(e);
        }

        public void commitResultInfo(ICommitResultInfo commitResultInfo, int severity)
        {
            if(commitResultInfo == null) return;
            
            // The localized message uses the JVM default locale.
            Locale locale = Locale.getDefault();
            
            Console.echo(commitResultInfo.getCMSMessage());
            Console.echo(commitResultInfo.getLocalizedMessage(locale));
        }

        public int getResult() { return m_result; }
        
        /**
         * Each timeout increments a counter shown as the wait count, with the message appended in
         * parentheses when present; for example, a second timeout with message "wait" echoes 2 and
         * " (wait)".
         */
        public void timeout(TimeoutException e)
        {
            m_timeout++;
            
            String s = e.getLocalizedMessage();
            if(s == null)
                s = "";
            else
                s = " ("+s+")";
            
            Console.echo(RESID.MOVENODE_EXPORT_PROGRESS, m_timeout, s);
        }
        
        public void executionException(ExecutionException e)
        {
            Console.echo(RESID.MOVENODE_EXECUTION_FAILURE, e.getLocalizedMessage());
        }
        
        public void cancelled(CancellationException e)
        {
            Console.echo(RESID.MOVENODE_CANCELLED, e.getLocalizedMessage());
        }
        
        /**
         * Reads the virtual id from _boe.install in the same way as the remove workflow; on
         * failure it echoes the error and returns null or an empty string.
         */
        public String getInstallVirtualId()
        {
            String installFile = m_context.BINDIR + "_boe.install";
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
            
            if(installVirtualId == null || installVirtualId.length() == 0)
                Console.echo(RESID.NO_INSTALL_ID_FOUND, installFile);
            
            return installVirtualId;
        }

        public void clusterGuidNotFound() 
        { 
            Console.echo(RESID.CLUSTER_GUID_NOT_FOUND);
        }

        public void sourceDestClustersAreIdentical() 
        { 
            Console.echo(RESID.SOURCE_DEST_CLUSTERS_MUST_BE_DIFFERENT);
        }

        public void installNotFoundInSource() 
        { 
            Console.echo(RESID.NO_INSTALL_OBJECT_FOUND);
        }

        public void setSourceInstall(IInstall install)
        {
            // Do nothing
        }

        /**
         * Stores the source node in the context and adds NODE_CUID and NODE_AUTHID placeholders.
         * An SDK error during either lookup is only echoed, so any placeholder not yet added stays
         * missing.
         */
        public void setSourceNode(IEnterpriseNode node)
        {
            try 
            {
                m_context.m_node = node;
                m_context.m_dfoPlaceholders.put("NODE_CUID", m_context.m_node.getCUID());
                String nodeAuthId = EnterpriseNodeWorkflows.getNodeAuthId(node);
                m_context.m_dfoPlaceholders.put("NODE_AUTHID", nodeAuthId);
            } 
            catch (SDKException e) 
            {
                Console.echo(e);
            }
        }

        public void setDestinationInstall(IInstall install)
        {
            // Do nothing
        }

        public void nodeNotFoundInSource() 
        { 
            Console.echo(RESID.CAD_OBJECT_DOES_NOT_EXIST, m_nodeName);
        }

        public void nodeNotFoundInDest() 
        { 
            Console.echo(RESID.CAD_OBJECT_DOES_NOT_EXIST, m_nodeName);
        }

        public void serversAreRunning(IInfoObjects objs) 
        { 
            Console.echo(RESID.NODE_IS_ALIVE_WITH_DETAIL, SmartServerUtils.constructListOfInfoObjectNames(objs));
        }

        public void sourceNodeIsNotLocal() 
        { 
            Console.echo(RESID.CAD_OBJECT_EXISTS_BUT_IS_NOT_LOCAL);
        }

        public void nodeAlreadyExistsInDest() 
        { 
            Console.echo(RESID.CAD_OBJECT_ALREADY_EXISTS, m_nodeName);
        }

        public void installNotFoundInDest() 
        { 
            Console.echo(RESID.NO_INSTALL_OBJECT_FOUND);
        }

        /**
         * Only ERROR severity marks the result as failed; other severities are echoed only.
         */
        public void failedToCommit(SDKException e, int severity) 
        { 
            // Severity 2 is fatal
            if(severity == SmartServerUtils.ICommitResultCallback.ERROR)
                m_result = -1;
            
            Console.echo(RESID.FAILED_TO_COMMIT, e.getLocalizedMessage());
        }
    }
}
