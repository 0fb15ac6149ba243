/*
 * Backs up the repository to a file in two phases. init reads the target from the arguments and
 * rejects unwritable paths or directories. run then hands the session, the file name and a
 * progress callback to SmartServerUtils.Backup. The callback first receives the objects to back up
 * and remembers them by ID; it then advances a single dot-step progress bar on each per-object
 * success or failure and reports each object by title. The workflow returns 0 on success, -100 for
 * a usage error and -1 for other failures.
 */
package com.torvevia.smartservers.workflow;

import com.torvevia.foundation.stringutils.StringUtils;
import com.torvevia.sdk.biar.BIARException;
import com.torvevia.sdk.biar.internal.IEventHandler;
import com.torvevia.smartservers.Console;
import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.utils.SmartServerUtils;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * BackupWorkflow object.
 *
 * Backs up the current repository to a .biar file.
 */
public class BackupWorkflow implements IWorkflow {
    private String                           m_fileName = null;
    private SmartServerUtils.IBackupCallback m_callback = new BackupCallback();

    public BackupWorkflow(){
    }

    public int init(WorkflowContext context) {

        m_fileName = context.m_argsHelper.getArg("backup");
        // A missing or empty backup argument prints usage and returns -100, which is distinct from
        // the -1 used for an unwritable target.
        if (m_fileName == null || m_fileName.length() == 0) {
            Console.echo(RESID.USAGE_BACKUP);
            return -100;
        }


        File file = new File(m_fileName);
        // A file that does not exist yet passes this check, since only an existing file must be
        // writable; a path that is a directory is always refused.
        if ((file.exists() && !file.canWrite()) || file.isDirectory()) {
            Console.echo(RESID.CANT_WRITE_FILE, m_fileName);
            return -1;
        }

        // The whole backup is shown as one dot step, whose percentage the callback updates.
        Console.setTotalDotSteps(1);
        return 0;
    }

    public int run(WorkflowContext context){
        try
        {
            Console.echo(RESID.INITIALIZING_BACKUP);
            SmartServerUtils.Backup(context.m_entsession, m_fileName, m_callback);
            Console.echo(RESID.BACKEDUP_TO_FILE, m_fileName);
            return 0;
        }
        catch (Exception e)
        {
            Console.echo(e);
            return -1;
        }
    }


    /**
     * This class implements the SmartServerUtils.IBackupCallback interface and
     * is used to get notified of success and failure of the Backup method.
     */
    private static class BackupCallback implements SmartServerUtils.IBackupCallback {
            private Map<Integer,IInfoObject> m_map = new HashMap<Integer,IInfoObject>();
            int m_progress = 0;
            int m_nobjs = 0;

            public BackupCallback(){
            }

            /**
             * Clears earlier state so the same callback instance can serve a new backup; a null
             * list leaves the previous state untouched.
             */
            public void init(IInfoObjects objs) {
                if (objs == null) {
                    return;
                }

                m_map.clear();
                m_nobjs = objs.size();
                m_progress = 0;

                Console.echo(RESID.BACKINGUP, m_nobjs);

                for (Iterator iter = objs.iterator(); iter.hasNext(); ) {
                    IInfoObject obj = (IInfoObject)iter.next();
                    m_map.put(obj.getID(), obj);
                }
            }

            public void onSuccess(int id) {
                m_progress ++;
                // Failures also count as progress, so the bar reaches 100% once every object has
                // reported; for example, 3 of 4 objects done shows 75%.
                Console.setCurrDotStepPercentProgress(m_progress * 100. / m_nobjs);

                String title = getTitle(id);

                Console.echo(RESID.BACKUP_OBJECT_SUCCESS, title);
            }

            public void onFailure(int id, BIARException cause) {
                m_progress ++;
                Console.setCurrDotStepPercentProgress(m_progress * 100. / m_nobjs);

                String title = getTitle(id);

                Console.echo(RESID.BACKUP_OBJECT_FAILURE, title, cause.getLocalizedMessage());
            }

            private String getTitle(int id) {
                String title;
                IInfoObject obj = m_map.get(id);

                // An ID not seen in init falls back to a generic ID label instead of a title.
                if (obj == null)
                    title = RESID.INFOOBJECT_ID.toString(id);
                else
                    title = obj.getTitle();

                return title;
            }

            public void expectedIdsNotExported(Set<Integer> expectedIdsNotExported) {
                Console.echo(RESID.EXPECTED_OBJECTS_NOT_EXPORTED, StringUtils.CollectionToString(expectedIdsNotExported, " "));
            }

			public void handleEvent(IEventHandler.EventType type, Object[] info) {
            	StringBuilder s = new StringBuilder();
            	s.append(type.toString());
            	s.append(' ');
            	// Null entries in info are skipped, and the line is the event type followed by
            	// each value, separated by spaces.
            	for (Object o : info) {
            		if (o != null) {
            			s.append(o.toString());
            			s.append(' ');
            		}
            	}
            	Console.echo(s.toString());
            }

        }
}
