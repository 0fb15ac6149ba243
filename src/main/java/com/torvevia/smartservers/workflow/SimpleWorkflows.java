/*
 * Builds deployment-file info objects in memory for each default object and commits them to the
 * repository one at a time, reporting progress on the console. A failure in one default object is
 * reported and the loop moves on to the next one. The create and update subclasses only pass their
 * list to this constructor.
 */
package com.torvevia.smartservers.workflow;

import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.dfofile.DefaultInfoObject;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

import java.util.List;

//abstract simple workflow class that generates and commits the deployment files of default objects,
//with CreateWorkflow and UpdateWorkflow as sub classes
public abstract class SimpleWorkflows implements IWorkflow {
	
    /**
     * Iterated directly by run, so it must not be null.
     */
    protected List<DefaultInfoObject> m_defObjs = null;
	
    public SimpleWorkflows(List<DefaultInfoObject> defObjs) {
        m_defObjs = defObjs;
    }

    public int init(WorkflowContext context) {
        return 0;
    }

    public int run(WorkflowContext context) {
        int result = 0;
        IInfoObjects infoObjsToCommit = null;

        for(DefaultInfoObject defObj : m_defObjs) {
            // Reset for each object so that the catch only dumps a file that belongs to this
            // object.
            infoObjsToCommit = null;
            try {
                String caption = defObj.getCaption();
				
                // Build the deployment files in memory
                Console.echo(RESID.GENERATING_DFO_FILES, caption);
                IInfoObjects objs = context.m_infostore.newInfoObjectCollection();
                // A negative result skips the commit for this object only.
                if (defObj.toDeploymentFileInfoObjects(context, objs) < 0) {
                    Console.echo(RESID.COMMIT_DFOFILES_ABORT, caption);
                    continue;
                }
				
                // Commit the deployment files to the repository
                Console.echo(RESID.COMMITTING_DFOFILES, caption);
                // Commit each DFO file individually
                for (Object obj : objs) {
                    // A one-element collection per file lets a failed commit name that exact file;
                    // files already committed for this object stay committed.
                    infoObjsToCommit = context.m_infostore.newInfoObjectCollection();
                    infoObjsToCommit.add(obj);
                    context.m_infostore.commit(infoObjsToCommit, true);	
                }
				
                Console.echo(RESID.COMMIT_DFOFILES_SUCCESS, caption);
			
            } catch(com.crystaldecisions.sdk.exception.SDKException ex) {
                // Dumps the deployment file that was being committed; if the error came before any
                // commit, the collection is null and nothing is dumped.
                Console.echo(ex);
                // Echo contents of the deployment file
                if (infoObjsToCommit != null && infoObjsToCommit.size() == 1)
                    Console.echoDFOContent((IDeploymentFile)infoObjsToCommit.get(0));
            } catch (Exception e) {
                Console.echo(e);
            }
            finally {
                // Prints a blank line after every object, whether it succeeded or failed.
                Console.echo("");
            }
        }

        // Returns 0 even when objects failed; failures are only reported on the console.
        return result;
    }
	
    public static class CreateWorkflow extends SimpleWorkflows{
        public CreateWorkflow(List<DefaultInfoObject> defObjs) {
            super(defObjs);
        }
	
				
    }
	
	
    public static class UpdateWorkflow extends SimpleWorkflows {
        public UpdateWorkflow(List<DefaultInfoObject> defObjs) {
            super(defObjs);
        }
    }
	
}
