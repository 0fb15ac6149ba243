package com.torvevia.smartservers.workflow;

/**
 * Interface for our workflow (add-node, add-install, etc) objects.
 *
 */
public interface IWorkflow
{
    /**
     * We return this when the logic detects problems that have to do with user arguments.
     * We also echo an appropriate error message to the user.
     */
    public static final int ERROR_USAGE = -100;

    /**
     * To allow each class to do whatever initialization they need to do (check for
     * nodename, check for things that are necessary but missing, etc). For usage or
     * argument errors, you must return "ERROR_USAGE" and echo the error. For other
     * errors, you must echo "console" error messages. The return is used and defined
     * however you want.
     */
    public int init(WorkflowContext context);

    /**
     * Entry point for workflow actions. Whatever needs to get done to create the
     * workflow type is done here. For usage or argument errors, you must return
     * "ERROR_USAGE" and echo the error. For other errors, you must
     * echo "console" error messages. The return is used and defined however you want.
     */
    public int run(WorkflowContext context);
}
