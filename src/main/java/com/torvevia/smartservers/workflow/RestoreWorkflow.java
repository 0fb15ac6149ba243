/*
 * Restores the repository from the file named by the "restore" argument, or, with "showcontent",
 * only reads the file and prints the nodes and servers it holds. init checks the arguments and,
 * for a real restore, refuses to go on while any matching server or container is still alive. It
 * then builds the callback and sets the progress step total. run hands the session, file name and
 * callback to SmartServerUtils.Restore, which reports progress back through the callback's
 * methods. init must return 0 before run is called, because run uses the file name and callback
 * that init sets.
 */
package com.torvevia.smartservers.workflow;

import com.torvevia.sdk.biar.internal.IEventHandler;
import com.torvevia.sdk.plugin.desktop.enterprisenode.IEnterpriseNode;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.utils.SmartServerUtils;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.ICommitResultInfo;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

import java.io.PrintStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RestoreWorkflow implements IWorkflow {
    
    /**
     * Step total given to Console; the callback advances a step in importing, imported and
     * committed.
     */
    private static final int TOTAL_STEPS = 4;
    
    private String m_fileName = null;
    private boolean m_bShowContentOnly = false;

    /**
     * Stays null until init passes its checks, so run depends on a successful init.
     */
    private SmartServerUtils.IRestoreCallback m_callback;

    /**
     * Returns -100 when the file argument is missing, -1 when something is still alive or the
     * query fails, and 0 when run may proceed.
     */
    public int init(WorkflowContext context) {
        m_fileName = context.m_argsHelper.getArg("restore");
        // An empty argument is treated the same as an absent one.
        if (m_fileName == null || m_fileName.length() == 0) {
            Console.echo(RESID.USAGE_RESTORE);
            return -100;
        }

        m_bShowContentOnly = context.m_argsHelper.getBooleanArg("showcontent");

        // Ensure all servers and service containers (except the CMS) are currently down
        if (!m_bShowContentOnly) {
            try {
                // Selects objects of the two listed object types that are alive, excluding the
                // named server kind; any row means the restore must not start.
                String query =
                    "select si_name, si_obtype, si_server_kind, si_server_is_alive from ci_systemobjects "
                    + "where (si_obtype in (16, 59)) "
                    + "and (si_server_kind != 'aps') "
                    + "and (si_server_is_alive != 0)";
                IInfoObjects objs = context.m_infostore.query(query);
                // For example, one live server gives a size of 1, so its name is printed, -1 is
                // returned and no callback is built.
                if (objs.size() > 0) {
                    Console.echo(RESID.NODE_IS_ALIVE_WITH_DETAIL, SmartServerUtils.constructListOfInfoObjectNames(objs));
                    return -1;
                }
            } catch (com.crystaldecisions.sdk.exception.SDKException ex) {
                Console.echo(ex);
                return -1;
            }
        }
		
        m_callback = new RestoreCallback(m_fileName, m_bShowContentOnly);
		
        // Set before run so the dot-step progress output has its total.
        Console.setTotalDotSteps(TOTAL_STEPS);
		
        return 0;
    }

    /**
     * Returns a negative Restore result unchanged, a non-negative one after the success message,
     * or -1 if anything throws.
     */
    public int run(WorkflowContext context) {
        int result = 0;
        try {
            Console.echo(!m_bShowContentOnly ? RESID.INITIALIZING_RESTORE : RESID.INITIALIZING_RESTORE_SHOWCONTENT);
            result = SmartServerUtils.Restore( context.m_entsession, m_fileName, m_callback, m_bShowContentOnly);
            if (result < 0) {
                return result;
            }
			
            // The success message is skipped in show-content mode because nothing was written.
            if (!m_bShowContentOnly) {
                Console.echo(RESID.RESTORED_FROM_FILE, m_fileName);
            }
			
            return result;
	
        }catch(Exception e) {
            Console.echo(e);
        }
        return -1;	
    }
	
    //restore call back object
    private static class RestoreCallback implements SmartServerUtils.IRestoreCallback {

        private String m_fileName;
        private boolean m_bShowContentOnly;
        /**
         * Starts at 0 and becomes -1 once handleEvent has run; getResult exposes it.
         */
        private int m_result = 0;
		
        public RestoreCallback(String fileName, boolean bShowContentOnly) {
            m_fileName = fileName;
            m_bShowContentOnly = bShowContentOnly;
        }
		
        /**
         * This is called when the process of importing a BIAR file is started.
         */
        public void importing() {
            Console.nextDotStep();
            Console.echo(!m_bShowContentOnly ? RESID.IMPORTING : RESID.READING, m_fileName);
        }

        /**
         * This is called when the objects have been imported into the session.
         */
        public void imported(Set<Integer> ids) {
            Console.nextDotStep();
            // The count printed is the number of object ids passed in.
            Console.echo(!m_bShowContentOnly ? RESID.IMPORTED_OBJECTS : RESID.READ_OBJECTS, ids.size(), m_fileName);
        }

        /**
         * This is called when some objects are exclude from import or restore.
         */
        public void disregardObjects(Set<Integer> ids){
            Console.echo(RESID.DISREGARD_OBJECTS, ids.size(), m_fileName);
        }

        /**
         * This is called when updating the import progress.
         */ 
        public void onProgressUpdate(float fractionComplete) {
            // Scales the fraction to a percentage, e.g. 0.25 is shown as 25.0.
            Console.echo(!m_bShowContentOnly ? RESID.IMPORT_PROGRESS : RESID.READ_PROGRESS, fractionComplete * 100.0);
        }

        /**
         * This is called when it has queried the BIAR file to determine the nodes, servers, and containers
         * that it contains.
         */
        public void showBIARContent(Map<Integer, List<String>> nodeIdToServerNames, Map<Integer, IEnterpriseNode> nodeIdToNodeObj) {
			
            // With no print stream nothing is printed, including the markers.
            PrintStream out = Console.getPrintStream();
            if (out == null)
                return;
			
            // In show-content mode the marker frames the listing, printed once before and once
            // after it.
            final String SHOW_CONTENT_EXCERPT_MARKER = "**********";
            if (m_bShowContentOnly)
                out.println(SHOW_CONTENT_EXCERPT_MARKER);
			
            out.println(RESID.RESTORE_SHOWCONTENT_LABEL_HEADER);
			
            out.println();
			
            // Only node ids present in the node-object map are visited, so servers listed under
            // any other id are not printed.
            for (Integer nodeId : nodeIdToNodeObj.keySet())
            {
                // Display properties of the node
                IEnterpriseNode nodeObj = nodeIdToNodeObj.get(nodeId);
				
                if (nodeObj != null)
                {
                    StringBuilder sb = new StringBuilder();
					
                    sb.append(RESID.RESTORE_SHOWCONTENT_LABEL_NODE);
                    sb.append(" ");
                    sb.append(nodeObj.getTitle());
					
                    // Uses an explicit CRLF plus tab on every platform, so each node property goes
                    // on its own indented line.
                    sb.append("\r\n\t");
                    sb.append(RESID.RESTORE_SHOWCONTENT_LABEL_HOSTNAME);
                    sb.append(" ");
                    sb.append(nodeObj.getHostName());
					
                    sb.append("\r\n\t");
                    sb.append(RESID.RESTORE_SHOWCONTENT_LABEL_INSTALL_LOCATION);
                    sb.append(" ");
                    sb.append(nodeObj.getPlaceholders().getValue("INSTALLROOTDIR"));
					
                    out.println(sb.toString());
                }
				
                // A node whose object is null still gets its server list printed.
                List<String> serverNames = nodeIdToServerNames.get(nodeId);
				
                if (serverNames != null)
                {
                    out.print("\t");
                    out.println(RESID.RESTORE_SHOWCONTENT_LABEL_SERVERS);
					
                    for(String serverName : serverNames)
                        out.println("\t\t" + serverName);
                }
				
                // A blank line separates each node's block from the next.
                out.println();
            }

            if (m_bShowContentOnly)
                out.println(SHOW_CONTENT_EXCERPT_MARKER);
        }	
		
        public void committing(int nobjs) {
            Console.echo(RESID.RESTORING, nobjs);
        }		

        public void committed() {
            Console.nextDotStep();
        }

        /**
         * This is called when an event message was received during the restore.
         */
        public void handleEvent(com.torvevia.sdk.biar.internal.IEventHandler.EventType type, Object[] info) {
            // Every event marks the restore as failed, whatever its type.
            m_result = -1;

            StringBuilder s = new StringBuilder();
            s.append(type.toString());
            s.append(' ');
            // Null entries are skipped and each printed piece is followed by a space, e.g. type X
            // with info {"a", null, 5} prints "X a 5 ".
            for (Object o : info) {
                if (o != null) {
                    s.append(o.toString());
                    s.append(' ');
                }
            }
            Console.echo(s.toString());
        }

        public void commitException(SDKException e, int severity) {
            if (e != null)
                Console.echo(e);
        }

        public void commitResultInfo(ICommitResultInfo commitResultInfo, int severity) {
            if (commitResultInfo == null)
                return;

            // Prints the CMS message first, then the message localized for the JVM's default
            // locale.
            Locale locale = Locale.getDefault();
            Console.echo(commitResultInfo.getCMSMessage());
            Console.echo(commitResultInfo.getLocalizedMessage(locale));
        }
		
        public int getResult() {
            return m_result;
        }
    }	

}
