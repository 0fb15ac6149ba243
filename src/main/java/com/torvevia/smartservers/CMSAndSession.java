package com.torvevia.smartservers;

import com.torvevia.smartservers.bootstrap.BootstrapManager;
import com.torvevia.smartservers.cmslaunch.CMSLauncher;
import com.torvevia.smartservers.utils.SmartServerUtils;
import com.torvevia.smartservers.workflow.WorkflowContext;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.ICommitResultInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Helper class to provide a "view" of the CMS & Session of a WorkflowContext.
 * 
 * Takes care of logging on to an existing CMS (if the appropriate flags in WC
 * are set), or launching a temporary CMS and logging on to it.
 */
public class CMSAndSession
{
    // member variables

    private final CMSLauncher _cmsLauncher = new CMSLauncher();
    private final WorkflowContext _wc;
    private final CMSAndSessionPolicy _policy;
    private final RESID _helpUsageResId;
    
    /**
     * Logs on according to the given policy, launching a temporary CMS if needed
     * 
     * @param wc the WorkflowContext
     * @param policy the logon-and-logoff policy to use
     * @param helpUsageResId the resource ID for the Usage string
     * 
     */
    static CMSAndSession createTempCMSAndLogon(WorkflowContext wc, CMSAndSessionPolicy policy, RESID helpUsageResId)
    {
        // Logon runs inside the constructor and may end the process via System.exit.
        return new CMSAndSession(wc, policy, helpUsageResId) ;
    }

    public boolean isUsingTemporaryCMS()
    {
        // True only if this instance's launcher started a CMS, not one started elsewhere.
        return _cmsLauncher.hasStartedCMS();
    }
    
    // Constructor
    
    private CMSAndSession(WorkflowContext wc, CMSAndSessionPolicy policy, RESID helpUsageResId)
    {
        // *Always* set the wc
        _wc = wc ;
        // All fields must be set before logon(), which reads them.
        _policy = policy ;
        _helpUsageResId = helpUsageResId ;
        logon();
        
        // During the logon, we might need to start a CMS; thusly defer the assignment of the
        //  wc.m_cmsAndSession until the logon has been attempted
        _wc.setCMSAndSession(this) ;
    }
    
    /**
     * Do a logon
     */
    private void logon()
    {
        ArgsHelper argsHelper = _wc.m_argsHelper;

        // Whether logon succeeded is judged by _wc.m_infostore being non-null, not by return
        // values.
        switch (_policy)
        {
            case LOCAL_CMS_FIRST:
                // The named CMS is tried only when -cms was given; its errors are dropped so the
                // later attempts can run.
                if (argsHelper.getBooleanArg(ArgsHelper.CMDLINE_CMS))
                    _wc.logon(WorkflowContext.LogonAcceptanceCriteria.DROP_ERROR_MESSAGE);
                
                if (null != _wc.m_infostore)
                    break;
                
                // try to launch a temporary CMS from the local CMS specs
                Collection<BootstrapManager.CMSSpec> cmsSpecs = new LinkedList<BootstrapManager.CMSSpec>(_wc.m_bootstrapManager.getLocalCMSSpecs());
                // The launch result is ignored; success is checked through m_infostore on the next
                // line.
                if( argsHelper.getBooleanArg(ArgsHelper.CMDLINE_USETEMPCMS) && !(cmsSpecs.isEmpty()) )
                {
                    _cmsLauncher.setCMSSpecs(cmsSpecs);
                    _cmsLauncher.launchAndLogonToCMS(_wc, _helpUsageResId);
                }
                
                // we have a 2nd attempt: a fallback CMS
                if (null != _wc.m_infostore)
                    break;
                
                String fallbackCMS = argsHelper.getArg(ArgsHelper.CMDLINE_FALLBACK_CMS); // e.g. CMDLINE_FALLBACK_CMS: might be "someOtherCMSInTheCluster:6400" or "someStandAloneCMS:6400"
                // With no fallback given, this case can end with m_infostore still null and
                // without exiting.
                if (null != fallbackCMS)
                {
                    WorkflowContext.LogonResult logonResult = _wc.logon(fallbackCMS, WorkflowContext.LogonAcceptanceCriteria.NORMAL);
                    exitIfLogonResultHasError(logonResult);
                }
                break ;
                
            case TEMP_CMS_LAST:
                // Any result other than SUCCESS exits unless -force is set. A temp CMS is tried
                // only afterwards, and only if there is still no infostore and -usetempcms was
                // given.
                WorkflowContext.LogonResult logonResult = _wc.logon(WorkflowContext.LogonAcceptanceCriteria.ALLOW_TEMP_CMS_FALLBACK);
                exitIfLogonResultHasError(logonResult);
                
                if ((_wc.m_infostore == null) && (_wc.m_argsHelper.getArg(ArgsHelper.CMDLINE_USETEMPCMS) != null))
                {
                    // see if we can launch a temporary CMS for this operation
                    int res = _cmsLauncher.launchAndLogonToCMS(_wc, _helpUsageResId);
                    // A negative launch result ends the process unless -force is set.
                    if( 0 > res && !_wc.m_argsHelper.getBooleanArg(ArgsHelper.CMDLINE_FORCE) )
                    {
                        //exit program
                        System.exit(-1);
                    }
                }
                break ;
                
            default:
                // Every new policy constant needs its own case, or construction throws here.
                throw new IllegalArgumentException(_policy.name()) ;
        }
    }

    /**
     * close the connection if it had been started
     */
    void dispose()
    {
        try
        {
            // Temporary CMS objects are deleted while the session is still open, so this step must
            // precede logoff.
            if (_cmsLauncher.hasStartedCMS() && (_wc.m_infostore != null))
                SmartServerUtils.deleteTempCMSs(_wc.m_infostore, new SmartServerUtils.ICommitResultCallback()
                {
                    /* (non-Javadoc)
                     * @see com.torvevia.smartservers.utils.SmartServerUtils.ICommitResultCallback#commitResultInfo(com.crystaldecisions.sdk.occa.infostore.ICommitResultInfo, int)
                     */
                    public void commitResultInfo(ICommitResultInfo results, int commitPosition)
                    {
                        // do nothing!
                    }
                    
                    /* (non-Javadoc)
                     * @see com.torvevia.smartservers.utils.SmartServerUtils.ICommitResultCallback#commitException(com.crystaldecisions.sdk.exception.SDKException, int)
                     */
                    public void commitException(SDKException ex, int commitPosition)
                    {
                        Console.echo(ex);
                    }
                });
        }
        catch(SDKException e)
        {
            Console.echo(e);
        }
        catch (Exception e)
        {
            // should never be there!
            // just ignore
        }

        // Logs off before stopCMS, while the CMS this session may be using is still running.
        if(_wc.m_entsession != null)
            _wc.m_entsession.logoff();
        
        if (_cmsLauncher.hasStartedCMS())
            _cmsLauncher.stopCMS();
        
        // dispose of this particular reference of the CMSAndSession
        _wc.clearCMSAndSession() ;
    }

    /**
     * Utility function to exit if the logon was not successful and the "force" command line argument was not provided
     * @param logonResult the result of the logon attempt
     */
    private void exitIfLogonResultHasError(WorkflowContext.LogonResult logonResult)
    {
        // Any result other than SUCCESS counts as an error.
        if( logonResult != WorkflowContext.LogonResult.SUCCESS && !_wc.m_argsHelper.getBooleanArg(ArgsHelper.CMDLINE_FORCE) )
        {
            //exit program
            System.exit(-1);
        }
    }

    /**
     * Quick (an simple) port checking algorithm in order to figure out if the given CMS would start on its given port, by binding to the
     * socket of interest via plain Java socket-programming
     * 
     * @param cmsSpec the CMSSpec that has a given port
     *
     * @return <code>true</code> if the port is indeed in use, <code>false</code> if the port is not in use
     */
    private static boolean isPortInUse(BootstrapManager.CMSSpec cmsSpec)
    {
        // An unparsable port returns false and leaves handling to the launcher.
        String portStr = cmsSpec.getPort() ;
        int port ;
        
        try
        { port = Integer.parseInt(portStr) ; }
        catch (NumberFormatException e )
        { return false ; }      // just tell the calling code that the port is not in use, and let the launcher to take the necessary action for this
        
        try
        {
            // Any bind failure, including one caused by permissions rather than another listener,
            // is reported as in use.
            ServerSocket svrSocket = new ServerSocket(port) ;
            // Closed at once so the check itself does not keep the port bound.
            svrSocket.close(); // free the port  
        }
        catch(IOException e)
        { return true ; }
        
        return false ;
    }

    /**
     * An optional policy for the CMSAndSession
     */
    public enum CMSAndSessionPolicy {
        /** log on first, launch the temp CMS <B>last</B> */
        TEMP_CMS_LAST,
        /** try the local CMS first, then a temp CMS, then the fallback CMS */
        LOCAL_CMS_FIRST,
    };
}
