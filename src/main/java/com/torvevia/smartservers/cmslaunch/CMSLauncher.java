package com.torvevia.smartservers.cmslaunch;

import com.torvevia.foundation.platform.Platform;
import com.torvevia.foundation.stringutils.StringUtils;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.bootstrap.BootstrapManager;
import com.torvevia.smartservers.utils.NetUtils;
import com.torvevia.smartservers.workflow.EnterpriseNodeWorkflows;
import com.torvevia.smartservers.workflow.WorkflowContext;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Launch a CMS with specified parameters, and logon to it.
 * The result of the logon can be accessed from the workflow context.
 */
public class CMSLauncher {
    /**
     * CMS special exit code 5 signals that the specified port is in use
     */
    private static final int CMS_PORT_ERROR = 5;

    // CMS specific params 
    private Collection<BootstrapManager.CMSSpec> _cmsSpecs;    

    /**
     * Wait thread of the CMS started most recently. It is null until the first launch and is reset
     * to null before a port-conflict relaunch.
     */
    private CMSWaitThread _cms = null;    

    public CMSLauncher() {
        // Installs the single null spec, so launchAndLogonToCMS always makes at least one launch
        // attempt.
        setCMSSpecs(null);
    }

    public boolean hasStartedCMS() {
        return _cms != null && _cms.isAlive();
    }
    
    /**
     * Set a list of possible combinations of repository locations to try out.
     * CMSLauncher will try to start and log on to a CMS for each repository specification as they appear
     * in the list.
     *
     * If null or an empty list is passed,
     * the CMS will be started with the -dbinfo and -port taken from the
     * command line arguments or their defaults.
     * @param cmsSpecs
     */
    public void setCMSSpecs(Collection<BootstrapManager.CMSSpec> cmsSpecs) {
        // The singleton holding null gives exactly one loop pass with a null spec. That pass means
        // "use -dbinfo and -port from the arguments or their defaults".
        if (cmsSpecs!=null && !cmsSpecs.isEmpty())
            _cmsSpecs = cmsSpecs;
        else
            _cmsSpecs = Collections.singleton(null);
    }

    /**
     * Launches CMS, and if successful, tries to logon to it, using the credentials in the context.
     *
     * This method iterates through each <code>CMSSpec</code>provided by a call to
     * setCMSSpecs, in sequence, trying to launch a server and logon to it using the
     * provided repository information.
     * The CMS is started in temporary mode in the foreground,
     * as a child process, and this method waits until the CMS can be logged into.
     * 
     * Note: The helpUsageResId param is only used to deal with a strange special case
     * when starting the CMS: if this command is invoked without a specified "-name"
     * parameter, and without specifying any command that is compatible with the
     * auto-detection of the CMS name by NodeControl (which is performed later on),
     * we have no choice but to display a usage message. You can declare which kind
     * of usage message to show by passing a RID.
     * Only used when wc.m_argsHelper.getArg("name") is not specified and we know
     * we will need a "-name" parameter later but we don't know it yet.
     *
     * @param wc the workflow context for this, containing credentials for logging on to the cms.
     * @param helpUsageResId
     * @return 0 for successfully launching and starting CMS
     */
    public int launchAndLogonToCMS(WorkflowContext wc, RESID helpUsageResId) {
        // number of attempts to reach the cms repository...
        // we will try up to TIMEOUT times, sleeping TICKINTERVAL seconds between attempts.
        // So, total timeout is about TIMEOUT * TICKINTERVAL seconds
        final int TIMEOUT = 150;   
        // With 150 tries and 5 seconds between them, each launch waits up to about 750 seconds for
        // a logon.
        final int TICKINTERVAL = 5;

        // Counts every launch, including port-conflict relaunches, so the "index of max" message
        // can show an index greater than max.
        int i = 0;
        int max = _cmsSpecs.size();
        for (BootstrapManager.CMSSpec cmsSpec : _cmsSpecs) {

            // By default, CMS will use the repository and port from the arguments or their defaults
            String cms = NetUtils.getHostNameOrDefault();
            String dbInfo;
            String port;
            // A null spec passes null overrides, so startCMS falls back to the command-line
            // values.
            if (null == cmsSpec) {
                dbInfo = null;
                port = null;
            }
            else {
                // Try the next repository
                dbInfo = cmsSpec.getDBInfoFilePath();
                port = cmsSpec.getPort();
                // An all-digit port is appended to this host, e.g. "6401" gives "<host>:6401". Any
                // other value is taken as the full CMS name.
                if (null != port && port.length() > 0) {
                    if (StringUtils.isAllNumbers(port))
                        cms += ":" + port;
                    else // CMS name&port
                        cms = port;
                }
            }

            // Start the CMS...
            final int MAX_LAUNCH_ATTEMPTS = 5;
            int numLaunchAttempts = 0;
            boolean retryCMSLaunch = true;
            // Relaunch only when all of these hold: logon failed, the CMS process has already
            // exited, and it exited with code 5 (port in use). At most 5 relaunches are made, so a
            // spec gets up to 6 launches.
            while (retryCMSLaunch) {
                i++;
                startCMS(wc, dbInfo, port, helpUsageResId, i, max);

                // Test to see if there was a CMS configuration issue when trying to launch the CMS.
                if (!waitForCMS(wc, wc.m_argsHelper.getArg("cms"), TIMEOUT, TICKINTERVAL) && _cms != null && !_cms.isAlive()
                    && CMS_PORT_ERROR == _cms.getCMSExitCode() && numLaunchAttempts < MAX_LAUNCH_ATTEMPTS)
                {
                    // There is a problem with the ports. Wait for the ports to be freed up and then retry.
                    _cms = null;
                    // The failed thread is dropped here; the next startCMS replaces it.
                    numLaunchAttempts++;
                    try {
                        // Wait for 60 secs for any system level socket caching to flush.
                        Console.echo(RESID.SLEEPING, 60);
                        // Pause before relaunching. An interrupt just relaunches sooner.
                        Thread.sleep(60 * 1000);
                    }
                    catch(InterruptedException ex) {
                        // just loop around.
                    }
                }
                else {
                    retryCMSLaunch = false;
                }
            }

            // A non-null infostore means the logon succeeded. The remaining specs are skipped and
            // this CMS is left running.
            if (wc.m_infostore != null)
                break; // we've got the local cms up and we've logged on.
            else if (_cms!=null && _cms.isAlive()) {
                // There are other repository combinations to try out,
                // so let's stop this cms, and we'll start the next one...
                _cms.stopCMS();
                try {
                    // Joining makes sure the wait thread has ended. stoppedManually() throws while
                    // that thread is alive, and it is called below.
                    _cms.join();  // Wait for the CMS to actually stop
                }
                catch (InterruptedException ie) {} // don't care
            }
        }

        // All repository have been tried out, and there is an active local cms
        // that we are now logged onto. This cms is now in charge of the lifetime
        // of this process.
        // Or, the cms was not started, or it stopped early on for whatever reason.

        if ( (_cms!=null && _cms.isAlive()) ) {
            // From now on, an exit of the CMS also terminates this process.
            _cms.setQuitOnCMSExit(true);
            return 0; // all good, all good
        }

        // We couldn't start/PERSIST a local cms,
        // or logon to any of the repositories provided
        if (_cms!=null && !_cms.stoppedManually()) {
            Console.echo("");
            Console.echo(RESID.CMS_ALL_NOT_REACHABLE);
            Console.echo(RESID.CMS_TERMINATED_UNEXPECTEDLY, _cms.getCMSExitCode());
        }

        // Also returned when every spec failed to log on.
        return -1;
    }

    /**
     * Stop the CMS which was previously launched by this launcher..
     */
    public int stopCMS() {
        // Does nothing if no CMS was started.
        if (_cms!=null)
        {
            // Cleared before stopping. Otherwise the wait thread would call System.exit when the
            // process ends.
            _cms.setQuitOnCMSExit(false);
            _cms.stopCMS();
        }
        return 0;
    }

    /**
     * Start a CMS with the specified parameters.
     * The CMS is started in temporary mode in the foreground,
     * as a child process.
     *
     * The parameters can either be passed explicitly (as non-null and non-empty values),
     * or passed via the context (wc.m_argsHelper)
     *
     * @param context
     * @param dbInfoPathOverride
     * @param portOverride
     * @param helpUsageResId
     * @param index Index of this cms being started among several.
     * @param max   Total number of cms to start. Used by the logger.
     */
    private void startCMS(WorkflowContext context, String dbInfoPathOverride, String portOverride, RESID helpUsageResId,
                          int index, int max)
    {
        ProcessBuilder builder = new ProcessBuilder();

        // tell the ProcessBuilder to redirect stderr to stdout
        builder.redirectErrorStream(true);

        // Change the CMS working directory to the cmsdir specified in the context
        String cmsWorkDir = context.m_argsHelper.getArg("cmsdir");
        // A missing or empty cmsdir falls back to DEFAULTWORKINGDIR.
        if (cmsWorkDir == null || cmsWorkDir.length() == 0) {
            cmsWorkDir = context.DEFAULTWORKINGDIR;
        }
        builder.directory(new File(cmsWorkDir));

        // The command line; it is echoed with sensitive values masked.
        List<String> cmsArgs = new ArrayList<String>();
        
        // By default, we will start the cms out of BINDIR, if not
        // otherwise specified.
        String cmsFilePath = context.m_argsHelper.getArg("cmspath");
        if (cmsFilePath == null ||  cmsFilePath.length() == 0) {
            // BINDIR is concatenated directly with the executable name, so it must end with a path
            // separator.
            if (context.m_platform instanceof Platform.WindowsPlatform)
                cmsFilePath = context.BINDIR+"CMS.exe";
            else                
                cmsFilePath = context.BINDIR+"boe_cmsd";
        }
        
        cmsArgs.add(cmsFilePath);

        // start with a temp name based off of current name and time
        cmsArgs.add("-name");
        
        String nodeName = context.m_argsHelper.getArg("name");
        // Without -name, only autoupdate, deployfiles, backup or restore may proceed, using the
        // host name. Anything else prints usage and ends the process.
        if (nodeName == null || nodeName.length() == 0) {        	
            // We could not find a specified name, but our machine host name might be used as a name
            // if we are just running install/restore task
            if (context.m_argsHelper.getBooleanArg("autoupdate")
                || context.m_argsHelper.getBooleanArg("deployfiles")
                || context.m_argsHelper.getBooleanArg("backup")
                || context.m_argsHelper.getBooleanArg("restore"))
            {
            	// it doesn't matter at this point
            	// we assume that the node that is being worked on
            	// is this machine      	
            	// so use any hostname to initialize this node name
            	// later on, nodecontrol will find out the real name
            	nodeName = NetUtils.getHostNameOrDefault();
            } 
            else {
                // Display usage and exit.
                Console.echo(helpUsageResId);
                // Exits the whole JVM, not just this launch.
                System.exit(-1);
            }
        }

        Date date = new Date();
        // The temporary name has the form <name>_temp_yyyyMMdd_HHmmss.cms. Locale.ENGLISH keeps
        // the stamp independent of the default locale. Two launches within the same second get the
        // same name.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        String cmsFriendlyName = nodeName + "_temp_" + dateFormat.format(date) +  ".cms";
        cmsArgs.add(cmsFriendlyName);

        // Add in a -dbinfo so we start on the central repository set up for this stack node 
        String dbinfo = dbInfoPathOverride;
        // Precedence for the repository file: spec override, then the -dbinfo argument, then the
        // path derived from the node name.
        if (dbinfo == null || dbinfo.length() == 0) {
        	dbinfo = context.m_argsHelper.getArg("dbinfo");
        }
        
        if (dbinfo == null || dbinfo.length() == 0) {
        	dbinfo = EnterpriseNodeWorkflows.getDBInfoFilePath(context, nodeName);
        }
             
        cmsArgs.add("-dbinfo");
        cmsArgs.add(dbinfo);

        // Add in a -port <port>, unless the port is empty
        String cmsPort;
        // A null override uses the cmsport argument, defaulting to 6400. An empty override or an
        // empty argument leaves out -port entirely.
        if (null == portOverride)
            cmsPort = context.m_argsHelper.getArg("cmsport", "6400"); // default is '6400'
        else
            cmsPort = portOverride;
        if (cmsPort.length() > 0) {
            cmsArgs.add("-port");
            cmsArgs.add(cmsPort);
        }
        
        // Add in other args when they are set by the user
        
        String loggingPath = context.m_argsHelper.getArg("loggingPath");
        if (loggingPath != null && loggingPath.length() > 0) {
            cmsArgs.add("-loggingPath");
            cmsArgs.add(loggingPath);
        }

        String trace = context.m_argsHelper.getArg("trace");
        // Only the presence of the argument counts; its value is ignored. The same holds for
        // reinitializedb and noauditor.
        if (trace != null) {
            cmsArgs.add("-trace");
        }

        String reinitializedb = context.m_argsHelper.getArg("reinitializedb");
        if (reinitializedb != null) {
            cmsArgs.add("-reinitializedb");
        }

        String dbdriver = context.m_argsHelper.getArg("dbdriver");
        if (dbdriver != null && dbdriver.length() > 0) {
            cmsArgs.add("-dbdriver");
            cmsArgs.add(dbdriver);
        }
        
        String connect = context.m_argsHelper.getArg("connect");
        if (connect != null && connect.length() > 0) {
            cmsArgs.add("-connect");
            cmsArgs.add(connect);
        }
  
        String auditdbdriver = context.m_argsHelper.getArg("auditdbdriver");
        if (auditdbdriver != null && auditdbdriver.length() > 0) {
            cmsArgs.add("-auditdbdriver");
            cmsArgs.add(auditdbdriver);
        }
                 
        String auditdbconnect = context.m_argsHelper.getArg("auditdbconnect");
        if (auditdbconnect != null && auditdbconnect.length() > 0) {
            cmsArgs.add("-auditdbconnect");
            cmsArgs.add(auditdbconnect);
        }
         
        String dbkey = context.m_argsHelper.getArg("dbkey");
        if (dbkey != null && dbkey.length() > 0) {
            cmsArgs.add("-dbkey");
            cmsArgs.add(dbkey);
        }
                
               
        String noauditor = context.m_argsHelper.getArg("noauditor");
        if (noauditor != null) {
            cmsArgs.add("-noauditor");
        }
        
        // These four flags are always passed, whatever the arguments say.
        cmsArgs.add("-noaudit");
            
        cmsArgs.add("-tempmode");
        cmsArgs.add("-fg");
        cmsArgs.add("-restart");

        try {
            builder.command(cmsArgs);

            // use execute as a child process so we can remote kill
            Console.echo("");Console.echo(RESID.STARTING_CMS, index, max);
            Console.echoSensitiveOutput(Console.getPrintStream(), cmsArgs);
            Console.echo(RESID.USING_WORKDIR, builder.directory());
            
            // The wait thread is started right after the process, so the exit code is captured
            // even if the CMS dies at once.
            _cms = new CMSWaitThread(builder.start());
            _cms.start();

            // Use host:port, or the port value itself when it is not numeric, as the cms to connect to
        	String cms = NetUtils.getHostNameOrDefault();
        	// Same host and port rule as in launchAndLogonToCMS, but applied to the effective
        	// port. The result is published as the "cms" argument.
        	if (cmsPort.length() > 0) {
        	    if (StringUtils.isAllNumbers(cmsPort))
        	        cms += ":" + cmsPort;
        	    else
        	        cms = cmsPort;
        	}        
            context.m_argsHelper.setArg("cms", cms);
        }
        catch (IOException e) {
            Console.echo(RESID.CMS_FAILED_TO_LAUNCH, e.getLocalizedMessage());
            System.exit(-1);
        } catch (Throwable e) {
            Console.echo(RESID.CMS_FAILED_TO_LAUNCH, e.getLocalizedMessage());
            System.exit(-1);
        }
    }
    
    /**
     * Try to log onto the local CMS as the specified user.
     * This method exits when success is reached or the local cms is no longer running and
     * we should give up, or when the max number of attempts is reached.
     *
     * @param context
     * @param cms specify the host name or the <host>:<port> to use, but not
     *            just the port to use.
     * @param numTries
     * @param sleep_sec
     * @return <code>true</code> logging on was successful, <code>false</code> otherwise
     */
     private boolean waitForCMS(WorkflowContext context, String cms, int numTries, int sleep_sec)
     {
         // loop attempting to connect
         int i = 0;

         // A negative numTries retries without limit. The loop also ends as soon as the CMS
         // process exits.
         while ( _cms.isAlive() && (numTries < 0 || i < numTries) ) 
         {
        	// SUCCESS stops the loop and FAILURE gives up at once. Any other result sleeps and
        	// retries.
        	WorkflowContext.LogonResult logonResult = context.logon(cms, WorkflowContext.LogonAcceptanceCriteria.WAITING_FOR_CMS);
            if (WorkflowContext.LogonResult.SUCCESS == logonResult)
                break; // logged on successfully
            else if (WorkflowContext.LogonResult.FAILURE == logonResult)
                return false; // no sense in retrying if the logon failed
            
            i++;
            try {
                Console.echo(RESID.SLEEPING, sleep_sec);
                Thread.sleep(sleep_sec * 1000);
            } catch (InterruptedException ie) { } // don't care
         }
         
         // The result comes from the infostore, not from the loop. This also covers the case where
         // the CMS was already dead and no logon was tried.
         return context.m_infostore != null;
     }

}
