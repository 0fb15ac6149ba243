/*
 * Command-line entry point that picks one workflow from mode flags, runs it against a CMS session
 * and reports the outcome. It echoes the arguments with sensitive values masked, sets up console
 * output, builds a workflow context and rejects an unknown platform, an inaccessible temp dir or a
 * bad node name. It then logs on to a CMS, commits an optional license key and calls the
 * workflow's init and then its run, disposing of the session in a finally block. Errors that
 * Console recorded during the run are listed with their help actions before a final failed,
 * succeeded or completed-with-errors message. The process exits with -1 on failure or a usage
 * error, and otherwise with the workflow's exit code.
 */
package com.torvevia.smartservers;

import com.torvevia.smartservers.utils.NodeUtils;
import com.torvevia.smartservers.workflow.BackupWorkflow;
import com.torvevia.smartservers.workflow.DFUploadWorkflow;
import com.torvevia.smartservers.workflow.EnterpriseNodeWorkflows;
import com.torvevia.smartservers.workflow.IWorkflow;
import com.torvevia.smartservers.workflow.InitSmartServersWorkflows;
import com.torvevia.smartservers.workflow.RemoveNodeWorkflow;
import com.torvevia.smartservers.workflow.RepointNodeWorkflow;
import com.torvevia.smartservers.workflow.RestoreWorkflow;
import com.torvevia.smartservers.workflow.WorkflowContext;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.plugin.desktop.licensekey.ILicenseKey;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class Main
{
    private static final int EXITCODE_SUCCESS    = 0;

    public static void main( final String[] args )
    {
        // The arguments go to standard error before Console.init runs, so this listing is written
        // whether or not -dots is given, and values after sensitive switches such as -password
        // appear masked.
        final PrintStream ps = System.err;
        Console.echoSensitiveOutput( ps, Arrays.asList( args ) );
        ps.println();

        // Console.init must precede every Console.echo below, since it moves console text to
        // standard error under -dots and initialises RESID from the arguments.
        Console.init( args );

        final WorkflowContext context = new WorkflowContext( args );
        final ArgsHelper argsHelper = context.m_argsHelper;

        // A null platform or temp dir from the context ends the run with -1 before any CMS logon.
        if( context.m_platform == null )
        {
            Console.echo( RESID.UNRECOGNIZED_PLATFORM );
            System.exit( -1 );
        }

        if( context.m_tempdir == null )
        {
            Console.echo( RESID.TEMPDIR_IS_NOTACCESSIBLE );
            System.exit( -1 );
        }

        // Directory path where the language pack files can be found.
        System.setProperty( "bobj.product.languages.dir", context.LANGUAGEPACKSDIR );

        // The flags are read independently, but the if-else chain below gives them a fixed
        // precedence: backup, restore, movenode, removenode, update, autoupdate, deployfiles, and
        // with none of these the create workflow runs.
        final boolean isBackupMode;
        final boolean isRestoreMode;
        final boolean isRepointNode;
        final boolean isUpdateNode;
        final boolean isRemoveNode;
        final boolean isAutoUpdateNodes;
        final boolean isDFUploadMode;
        final boolean isHelpUsageMode;

        {
            isBackupMode = argsHelper.getBooleanArg( "backup" );
            isRestoreMode = argsHelper.getBooleanArg( "restore" );
            isRepointNode = argsHelper.getBooleanArg( "movenode" );
            isUpdateNode = argsHelper.getBooleanArg( "update" );
            isRemoveNode = argsHelper.getBooleanArg( "removenode" );
            isAutoUpdateNodes = argsHelper.getBooleanArg( "autoupdate" );
            isDFUploadMode = argsHelper.getBooleanArg( "deployfiles" );

            isHelpUsageMode = argsHelper.getBooleanArg( "help" );
        }

        // Each branch assigns the workflow and the four message ids used for the usage text and
        // the final status line.
        final IWorkflow workflow;
        final RESID succeededResId;
        final RESID completedWithErrorsResId;
        final RESID failedResId;
        final RESID helpUsageResId;

        if( isBackupMode )
        {
            workflow = new BackupWorkflow();

            succeededResId = RESID.BACKUP_SUCCEEDED;
            completedWithErrorsResId = RESID.BACKUP_COMPLETED_WITH_ERRORS;
            failedResId = RESID.BACKUP_FAILED;
            helpUsageResId = RESID.USAGE_BACKUP;
        }
        else if( isRestoreMode )
        {
            workflow = new RestoreWorkflow();

            // With -showcontent, only the reported messages change; the same RestoreWorkflow runs.
            if( !argsHelper.getBooleanArg( "showcontent" ) )
            {
                succeededResId = RESID.RESTORE_SUCCEEDED;
                completedWithErrorsResId = RESID.RESTORE_COMPLETED_WITH_ERRORS;
                failedResId = RESID.RESTORE_FAILED;
            }
            else
            {
                succeededResId = RESID.RESTORE_SHOWCONTENT_SUCCEEDED;
                completedWithErrorsResId = RESID.RESTORE_SHOWCONTENT_COMPLETED_WITH_ERRORS;
                failedResId = RESID.RESTORE_SHOWCONTENT_FAILED;
            }

            helpUsageResId = RESID.USAGE_RESTORE;
        }
        else if( isRepointNode )
        {
            workflow = new RepointNodeWorkflow();

            succeededResId = RESID.MOVENODE_SUCCEEDED;
            completedWithErrorsResId = RESID.MOVENODE_COMPLETED_WITH_ERRORS;
            failedResId = RESID.MOVENODE_FAILED;
            helpUsageResId = RESID.USAGE_MOVENODE;
        }
        else if( isRemoveNode )
        {
            workflow = new RemoveNodeWorkflow();

            succeededResId = RESID.REMOVE_NODE_SUCCESS;
            completedWithErrorsResId = RESID.REMOVE_NODE_COMPLETED_WITH_ERRORS;
            failedResId = RESID.REMOVE_NODE_FAILURE;
            helpUsageResId = RESID.USAGE_REMOVENODE;
        }
        else if( isUpdateNode )
        {
            // Update, autoupdate and the default create workflow all share the add-node messages
            // and usage text.
            workflow = new InitSmartServersWorkflows.UpdateWorkflow();

            succeededResId = RESID.ADDNODE_SUCCEEDED;
            completedWithErrorsResId = RESID.ADDNODE_COMPLETED_WITH_ERRORS;
            failedResId = RESID.ADDNODE_FAILED;
            helpUsageResId = RESID.USAGE_ADDNODE;
        }
        else if( isAutoUpdateNodes )
        {
            workflow = new InitSmartServersWorkflows.AutoUpdateWorkflow();

            succeededResId = RESID.ADDNODE_SUCCEEDED;
            completedWithErrorsResId = RESID.ADDNODE_COMPLETED_WITH_ERRORS;
            failedResId = RESID.ADDNODE_FAILED;
            helpUsageResId = RESID.USAGE_ADDNODE;
        }
        else if( isDFUploadMode )
        {
            workflow = new DFUploadWorkflow();

            succeededResId = RESID.DFUPLOAD_SUCCEEDED;
            completedWithErrorsResId = RESID.DFUPLOAD_COMPLETED_WITH_ERRORS;
            failedResId = RESID.DFUPLOAD_FAILED;
            helpUsageResId = RESID.USAGE_DFUPLOAD;
        }
        else
        {
            workflow = new InitSmartServersWorkflows.CreateWorkflow();

            succeededResId = RESID.ADDNODE_SUCCEEDED;
            completedWithErrorsResId = RESID.ADDNODE_COMPLETED_WITH_ERRORS;
            failedResId = RESID.ADDNODE_FAILED;
            helpUsageResId = RESID.USAGE_ADDNODE;
        }

        {
            // Node-name checks apply only outside backup and restore mode, and only when -name is
            // given.
            final String nodeName = argsHelper.getArg( "name" );
            if( (!isBackupMode) &&
                (!isRestoreMode) &&
                (nodeName != null))
            {
                    // Autoupdate and deployfiles do not accept -name: giving one prints that
                    // mode's usage and exits with -1.
                    if( isAutoUpdateNodes || isDFUploadMode )
                    {
                        Console.echo( helpUsageResId );
                        System.exit( -1 );
                    }

                    if (!NodeUtils.getDefaultNodeUtils().isValidNodeName(nodeName))
                    {
                        Console.echo(RESID.VALID_NODENAME);
                        System.exit(-1);
                    }
                    // Movenode, update and removenode work on an existing node, so its bootstrap
                    // file, at the path derived from the context and node name, must already
                    // exist.
                    if( isRepointNode || isUpdateNode || isRemoveNode )
                    {
                        final File file = new File( EnterpriseNodeWorkflows.getBootstrapFilePath( context, nodeName ) );
                        if( !file.isFile() )
                        {
                            Console.echo( RESID.CAD_BOOTFILE_DOES_NOT_EXIST, nodeName, file.toString() );
                            System.exit( -1 );
                        }
                    }
            }
        }

        // Help is checked after the node-name checks, so -help together with an invalid -name
        // exits with -1 instead of printing usage; a plain -help exits 0 before any CMS logon.
        if( isHelpUsageMode )
        {
            Console.echo( helpUsageResId );
            System.exit( EXITCODE_SUCCESS );
        }

        final CMSAndSession.CMSAndSessionPolicy cmsAndSessionPolicy;

        // Autoupdate and deployfiles use LOCAL_CMS_FIRST and every other mode uses TEMP_CMS_LAST;
        // the policy and the usage id are passed on to createTempCMSAndLogon.
        if( !isAutoUpdateNodes && !isDFUploadMode )
        {
            cmsAndSessionPolicy = CMSAndSession.CMSAndSessionPolicy.TEMP_CMS_LAST;
        }
        else
        {
            cmsAndSessionPolicy = CMSAndSession.CMSAndSessionPolicy.LOCAL_CMS_FIRST;
        }

        boolean failed = false;
        boolean usageError = false;

        int workflowExitCode = EXITCODE_SUCCESS;
        // The session is opened before the try block, so the finally block can dispose of it
        // whether the license key, init or run completes or throws.
        final CMSAndSession cmsAndSession = CMSAndSession.createTempCMSAndLogon( context, cmsAndSessionPolicy, helpUsageResId );

        try
        {
            {
                // The return value is ignored: a failed commit is only echoed, which records it
                // among Console's errors and leads to completed-with-errors rather than failed.
                addLicenseKey( argsHelper, context.m_infostore );
            }

            // ERROR_USAGE is tested before the general negative check, so it counts as a usage
            // error and not as a failure; run is called only when init returns zero or more.
            final int result = workflow.init( context );

            if( result == IWorkflow.ERROR_USAGE ) // usage error
            {
                usageError = true;
            }
            else if( result < 0 )
            {
                failed = true;
            }
            else
            {
                // In deployfiles mode a negative run code does not set failed; for example, -2
                // leads to the completed-with-errors message and then exit(-2).
                workflowExitCode = workflow.run( context );
                if( workflowExitCode < 0 && !isDFUploadMode )
                {
                    failed = true;
                }
            }
        }
        catch( final Exception e )
        {
            // Any exception from the license step, init or run marks the run failed; echoing it
            // also adds its message to Console's error list.
            failed = true;

            Console.echo( e );
        }
        finally
        {
            cmsAndSession.dispose();
        }

        // This prints any dots still owed up to 100%; without -dots, Console ignores the call.
        Console.setPercentProgress( 100 );

        // The map holds each error-level message echoed during the run, in echo order, with its
        // help action text or null.
        final Map<String,String> errorsToActions = Console.getErrors();

        if( errorsToActions.size() > 0)
        {
            Console.echo( "" );
            Console.echo( RESID.ERRORS_OCCURRED );

            for( Iterator<Map.Entry<String, String>> itr = errorsToActions.entrySet().iterator(); itr.hasNext(); )
            {
                Console.echo( "" );
                Map.Entry<String, String> e = itr.next();
                Console.echo( e.getKey() );
                if( e.getValue() != null )
                {
                    Console.echo( e.getValue() );
                }
            }
            Console.echo( "" );
        }

        // Failure takes precedence, then usage error, which exits with -1 and prints no further
        // message here.
        if( failed )
        {
            Console.echo( failedResId );
            System.exit( -1 );
        }
        else if( usageError )
        {
            System.exit( -1 );
        }
        else if( errorsToActions.size() <= 0 &&
                ( !isDFUploadMode || workflowExitCode >= 0 ) )
        {
                Console.echo( succeededResId );
        }
        else
        {
            Console.echo( completedWithErrorsResId );
        }

        // Outside deployfiles mode a negative run code has already exited with -1 above, so the
        // code that reaches this line is zero or more.
        System.exit( workflowExitCode );
    }

    /**
     * Adds the license key given by the "license" argument, if any.
     * @param argsHelper the command line arguments
     * @param infostore the InfoStore to commit the license key to
     * @return true if a license key was added
     */
    public static boolean addLicenseKey( final ArgsHelper argsHelper, final IInfoStore infostore )
    {
        // A missing or empty -license value returns false without touching the infostore.
        String licenseKey = argsHelper.getArg( "license" );
        if( licenseKey == null || licenseKey.length() == 0)
        {
            return false;
        }

        boolean added = false;

        try
        {
            // A new collection receives one "LicenseKey" object, which is cast to ILicenseKey to
            // set the key; nothing is stored until commit.
            final IInfoObjects coll = infostore.newInfoObjectCollection();
            final IInfoObject obj = coll.add( "LicenseKey" );
            final ILicenseKey licenseKeyObj = (ILicenseKey) obj;
            licenseKeyObj.setLicenseKey( licenseKey );

            // The key text is echoed to the console and the log before the commit is attempted.
            Console.echo( RESID.ADDING_LICENSE_KEY, licenseKey );

            infostore.commit( coll );

            Console.echo( RESID.COMMIT_INFOOBJECT_SUCCESS );

            added = true;
        }
        catch( final SDKException e )
        {
            // Only SDKException is caught here, so the method returns false; any other exception
            // propagates to main's catch block and marks the run failed.
            Console.echo( e );
        }

        return added;
    }
}
