/*
 * Holds a named group of IDFOFile lists together with a caption resource, and converts every file
 * in those lists into deployment InfoObjects.
 */
package com.torvevia.smartservers.dfofile;

import com.torvevia.smartservers.RESID;
import com.torvevia.smartservers.workflow.WorkflowContext;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

import java.util.List;

public class DefaultInfoObject {
    private String        m_name          = null;
    private RESID         m_caption_resid = null;

    private List<IDFOFile>[] m_dfoFileLists = null;

    public DefaultInfoObject (String name, RESID caption_resid, List<IDFOFile>... dfoFileLists) {
        m_name = name;
        m_caption_resid = caption_resid;
        m_dfoFileLists = dfoFileLists;
    }

    public int toDeploymentFileInfoObjects(WorkflowContext context, IInfoObjects objs) {
        if (objs == null) {
            return -1;
        }

        // Every file is tried even after one fails. The count covers files whose conversion
        // returned a negative value.
        int nerrors = 0;
        for (int i = 0; i < m_dfoFileLists.length; i++) {
            for (IDFOFile dfoFile : m_dfoFileLists[i]) {
                if (dfoFile.toDeploymentFileInfoObject(context, objs) < 0) {
                    nerrors++;
                }
            }
        }

        // The count is negated, so 0 means every file succeeded and three failures give -3; a null
        // objs gives -1 instead.
        return -1*nerrors;
    }


    public List<IDFOFile>[] getFileLists() {
        return m_dfoFileLists;
    }

    public String getName() {
        return m_name;
    }

    public String getCaption() {
        return m_caption_resid.toString(m_name);
    }
}
