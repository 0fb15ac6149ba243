/*
 * Uploads a deployment folder. init validates the arguments, and run passes a positional argument
 * list to InstallEntDfoWrapper.run together with the current session. The wrapper's exit code
 * becomes the workflow result. Bit value 8 is set on that code afterwards when the bit is clear, a
 * temporary CMS is in use and an install-count query returns exactly 1.
 */
package com.torvevia.smartservers.workflow;

import com.torvevia.setup.InstallEntDfoWrapper;
import com.torvevia.smartservers.ArgsHelper;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.bootstrap.BootstrapManager;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.CePropertyID;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DFUploadWorkflow implements IWorkflow {

    public DFUploadWorkflow(){
    }

    public int init(WorkflowContext context) {

        // remove all nodes other than the local nodes from the bootstrap manager
        int res = context.m_bootstrapManager.removeNonLocalNodes(context, true, null);
        // A negative result aborts init, while the dropped-node code only adds a notice and init
        // continues.
        if ( res < 0)
            return res;
        if ( BootstrapManager.NON_LOCAL_NODE_DROPPED == res)
            Console.echo(RESID.BOOTSTRAP_IGNORE_NODE_DFUPLOAD);

        String deploymentFolderPath = context.m_argsHelper.getArg("deploydir");
        // Passing cmsport or omitting deploydir is a usage error, returned as -100.
        if(context.m_argsHelper.getBooleanArg("cmsport") || null == deploymentFolderPath)
        {
            Console.echo("");
            Console.echo(RESID.USAGE_DFUPLOAD);
            Console.echo("");
            return -100;
        }

        boolean isDeploymentFolderValid = false;
        File deploymentFolder = new File(deploymentFolderPath);
        if(deploymentFolder.isDirectory())
        {
            String[] childPaths = deploymentFolder.list();
            // The folder must be a directory with at least one entry; list() returns null on an
            // I/O error, which also counts as invalid.
            isDeploymentFolderValid = null != childPaths && childPaths.length > 0;
        }

        if(!isDeploymentFolderValid)
        {
            Console.echo("");
            Console.echo(RESID.DEPLOYDIR_IS_EMPTY_OR_INVALID);
            Console.echo("");
            return -1;
        }

        return 0;
    }

    public int run(WorkflowContext context){

        List<String> dfoWrapperArgs = new ArrayList<String>(6);

        ArgsHelper argsHelper = context.m_argsHelper;
        dfoWrapperArgs.add(argsHelper.getCMS());
        dfoWrapperArgs.add(argsHelper.getArg("username", "Administrator"));
        dfoWrapperArgs.add(argsHelper.getArg("password", ""));
        dfoWrapperArgs.add(argsHelper.getArg("authentication", "secEnterprise"));
        // The wrapper reads its arguments by position, so AutoDelete is inserted before the folder
        // path only when requested, giving five or six entries.
        if (argsHelper.getBooleanArg("autodelete"))
            dfoWrapperArgs.add("AutoDelete");
        dfoWrapperArgs.add(argsHelper.getArg("deploydir"));

        String[] args = dfoWrapperArgs.toArray(new String[dfoWrapperArgs.size()]);

        int wrapperExitCode = InstallEntDfoWrapper.run(args, context.m_entsession);

        // A query failure is only echoed and leaves the wrapper code unchanged.
        try {
            if(isCMSRestartRequired(wrapperExitCode) &&
               context.getCMSAndSession().isUsingTemporaryCMS() &&
               1 == getInstallCount(context))
                wrapperExitCode |= 8;

        } catch(SDKException e) {
            Console.echo(e);
        }
        
        return wrapperExitCode;
    }

    private boolean isCMSRestartRequired(int wrapperExitCode) {
        return  0 == (8 & wrapperExitCode);
    }

    private int getInstallCount(WorkflowContext context) throws SDKException {
        List<IInfoObject> countObjs = context.m_infostore.query("select COUNT(SI_ID) from CI_SYSTEMOBJECTS where SI_PARENTID=53");
        // The aggregate query returns one object, whose SI_AGGREGATE_COUNT property bag holds the
        // count under SI_ID.
        IInfoObject countObj = countObjs.get(0);
        return countObj.properties().getProperties(CePropertyID.SI_AGGREGATE_COUNT).getInt(CePropertyID.SI_ID);
    }
}
