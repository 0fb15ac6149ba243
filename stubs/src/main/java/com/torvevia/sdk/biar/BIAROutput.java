// Stand-in for the platform's class of that name, written from this program's calls.
package com.torvevia.sdk.biar;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import standin.cms.Wire;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Writes an archive file: the exported objects (a list of maps keyed by property name, as the CMS
 * protocol carries them), then the CUID of each object they name by id (a map), both Java-serialised.
 */
public class BIAROutput {
    private final IEnterpriseSession m_session;
    private final String m_fileName;
    private final BIARFactory.Options m_options;
    private final ArrayList<Map<String, Object>> m_objects = new ArrayList<Map<String, Object>>();
    private final HashMap<Integer, String> m_cuids = new HashMap<Integer, String>();

    public BIAROutput(IEnterpriseSession session, String fileName, IExportOptions options) {
        m_session = session;
        m_fileName = fileName;
        m_options = (BIARFactory.Options)options;
    }

    /** Exports the objects as they are; returns the ids of the ones exported. */
    public Set<Integer> exportAll(IInfoObjects objs) throws SDKException {
        return export(m_session, objs, m_options, m_objects, m_cuids);
    }

    public void finish() throws BIARException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(m_fileName))) {
            out.writeObject(m_objects);
            out.writeObject(m_cuids);
        } catch (IOException e) {
            throw new BIARException("Cannot write the archive " + m_fileName + ": " + e.getMessage(), e);
        }
    }

    public void close() {
    }

    /**
     * Adds each object's properties to o_objects and the CUIDs of the objects they name (theirs and
     * those their relations name, looked up in the session) to o_cuids; the callback hears of each
     * object. With failUnresolvedIDs, an object naming an id that the session does not have fails.
     */
    static Set<Integer> export(IEnterpriseSession session, IInfoObjects objs, BIARFactory.Options options,
        List<Map<String, Object>> o_objects, Map<Integer, String> o_cuids) throws SDKException {
        List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
        Set<String> named = new TreeSet<String>();
        for (Object obj : objs) {
            o_cuids.put(((IInfoObject)obj).getID(), ((IInfoObject)obj).getCUID());
            maps.add(Wire.toMap(((IInfoObject)obj).properties()));
            Wire.relationEntries(maps.get(maps.size() - 1)).forEach(e -> named.add(e.getValue().toString()));
        }
        o_cuids.keySet().forEach(id -> named.remove(id.toString()));
        if (!named.isEmpty()) {
            IInfoStore store = (IInfoStore)session.getService("InfoStore");
            String query = "select si_cuid from ci_systemobjects where si_id in (" + String.join(", ", named) + ")";
            for (Object obj : store.query(query)) {
                o_cuids.put(((IInfoObject)obj).getID(), ((IInfoObject)obj).getCUID());
            }
        }
        Set<Integer> exported = new LinkedHashSet<Integer>();
        for (Map<String, Object> map : maps) {
            int id = (Integer)map.get("SI_ID");
            if (options.m_failUnresolvedIDs
                && !Wire.relationEntries(map).stream().allMatch(e -> o_cuids.containsKey(e.getValue()))) {
                if (options.m_exportCallback != null) {
                    options.m_exportCallback.onFailure(id, new BIARException("The object " + map.get("SI_NAME")
                        + " names an object id that does not exist."));
                }
                continue;
            }
            o_objects.add(map);
            exported.add(id);
            if (options.m_exportCallback != null) {
                options.m_exportCallback.onSuccess(id);
            }
        }
        return exported;
    }
}
