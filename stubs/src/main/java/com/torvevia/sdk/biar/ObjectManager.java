// Stand-in for the platform's object manager, written from this program's calls.
package com.torvevia.sdk.biar;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.CommitMode;
import com.crystaldecisions.sdk.occa.infostore.ICommitResult;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.PluginObjects;
import com.torvevia.sdk.biar.om.IManagedObjectIterator;
import com.torvevia.sdk.biar.om.IObjectManager;

import standin.cms.Wire;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Objects read from an archive, kept as maps keyed by property name and handed out as the SDK's
 * info-object classes. They are matched with the session's CMS by CUID when read in: an object the
 * CMS has takes its id there, any other a new negative id (the CMS gives it a real one on commit),
 * and the ids in their relations follow.
 */
class ObjectManager implements IObjectManager {
    private static int s_lastNewID;

    private final InfoStore m_store;
    private final Map<Integer, Map<String, Object>> m_objects = new LinkedHashMap<Integer, Map<String, Object>>();

    ObjectManager(IEnterpriseSession session) throws SDKException {
        m_store = (InfoStore)session.getService("InfoStore");
    }

    private static synchronized int newID() {
        return --s_lastNewID;
    }

    @SuppressWarnings("unchecked")
    public void importArchive(String fileName, IImportOptions options) throws SDKException, BIARException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName))) {
            load((List<Map<String, Object>>)in.readObject(), (Map<Integer, String>)in.readObject(),
                (BIARFactory.Options)options);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new BIARException("Cannot read the archive " + fileName + ": " + e, e);
        }
    }

    /** Takes in the objects; cuids holds the CUID of each id they name. */
    void load(List<Map<String, Object>> objects, Map<Integer, String> cuids, BIARFactory.Options options)
        throws SDKException {
        Map<String, Integer> here = new HashMap<String, Integer>();
        if (!cuids.isEmpty()) {
            String list = cuids.values().stream().map(c -> "'" + c.replace("'", "''") + "'")
                .collect(Collectors.joining(", "));
            for (Object obj : m_store.query("select si_cuid from ci_systemobjects where si_cuid in (" + list + ")")) {
                here.put(((IInfoObject)obj).getCUID(), ((IInfoObject)obj).getID());
            }
        }
        Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
        cuids.forEach((id, cuid) -> ids.put(id, here.getOrDefault(cuid, id)));
        for (Map<String, Object> obj : objects) {
            if (!here.containsKey(obj.get("SI_CUID"))) {
                ids.put((Integer)obj.get("SI_ID"), newID());
            }
        }
        int done = 0;
        for (Map<String, Object> obj : objects) {
            obj.put("SI_ID", ids.get(obj.get("SI_ID")));
            Wire.relationEntries(obj).forEach(e -> e.setValue(ids.getOrDefault(e.getValue(), (Integer)e.getValue())));
            m_objects.put((Integer)obj.get("SI_ID"), obj);
            if (options != null && options.m_importCallback != null) {
                options.m_importCallback.onProgressUpdate(++done / (float)objects.size());
            }
        }
    }

    public Set<Integer> getIdSet() {
        return new LinkedHashSet<Integer>(m_objects.keySet());
    }

    public int size() {
        return m_objects.size();
    }

    /** The object of that id, of the class of its SI_KIND; null when there is none. */
    public IInfoObject read(Integer id) {
        Map<String, Object> obj = m_objects.get(id);
        return obj == null ? null : PluginObjects.make((String)obj.get("SI_KIND"), Wire.toBag(obj));
    }

    public IManagedObjectIterator readAll() {
        Iterator<Integer> ids = getIdSet().iterator();
        return new IManagedObjectIterator() {
            public boolean hasNext() {
                return ids.hasNext();
            }

            public IInfoObject next() {
                return read(ids.next());
            }

            public void close() {
            }
        };
    }

    public void write(IInfoObject obj) {
        m_objects.put(obj.getID(), Wire.toMap(obj.properties()));
    }

    public void delete(Integer id) {
        m_objects.remove(id);
    }

    public void deleteAllIds(Iterator<Integer> ids) {
        ids.forEachRemaining(m_objects::remove);
    }

    public void clear() {
        m_objects.clear();
    }

    /** Commits every object in one commit. */
    public ICommitResult commit(ICommitOptions options) throws SDKException {
        BIARFactory.Options o = (BIARFactory.Options)options;
        List<IInfoObject> objs = new ArrayList<IInfoObject>();
        m_objects.keySet().forEach(id -> objs.add(read(id)));
        return m_store.commit(objs, o.m_atomic || o.m_mode == CommitMode.STRICT, o.m_renamePattern);
    }

    public void dispose() {
        m_objects.clear();
    }
}
