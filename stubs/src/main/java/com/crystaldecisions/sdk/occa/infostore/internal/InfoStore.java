// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.CommitMode;
import com.crystaldecisions.sdk.occa.infostore.ICommitResult;
import com.crystaldecisions.sdk.occa.infostore.ICommitResultInfo;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;

import standin.cms.Wire;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The info store of a session: queries and commits go to the CMS over the session's connection.
 * It is its own internal info store.
 */
public class InfoStore implements IInfoStore, IInternalInfoStore {
    private final Wire m_wire;

    public InfoStore(Wire wire) {
        m_wire = wire;
    }

    public IInternalInfoStore getInternalInfoStore() {
        return this;
    }

    /** The matching objects, each of the class of its SI_KIND. */
    @SuppressWarnings("unchecked")
    public IInfoObjects query(String query) throws SDKException {
        InfoObjects objs = new InfoObjects();
        for (Map<String, Object> map : (List<Map<String, Object>>)m_wire.call("query", query)) {
            objs.add(PluginObjects.make((String)map.get("SI_KIND"), Wire.toBag(map)));
        }
        return objs;
    }

    public IInfoObjects newInfoObjectCollection() {
        return new InfoObjects();
    }

    public void commit(IInfoObjects objs) throws SDKException {
        commit(objs, true);
    }

    /** Commits every object or none; a refusal is thrown. */
    public void commit(IInfoObjects objs, boolean requiresRefresh) throws SDKException {
        ICommitResult result = commit(objs, true, null);
        if (!result.getErrors().isEmpty()) {
            List<String> texts = new ArrayList<String>();
            for (ICommitResultInfo info : result.getErrors()) {
                texts.add(info.getCMSMessage());
            }
            throw new SDKException(String.join(System.lineSeparator(), texts));
        }
    }

    public ICommitResult commit(IInfoObjects objs, boolean requiresRefresh, int mode) throws SDKException {
        return commit(objs, mode == CommitMode.STRICT, null);
    }

    public ICommitResult commit(ICommitStream stream, int flags, boolean requiresRefresh, int mode,
        String renamePattern, Object options) throws SDKException {
        List<IInfoObject> objs = new ArrayList<IInfoObject>();
        while (stream.hasNext()) {
            objs.add(stream.next());
        }
        ICommitResult result = commit(objs, mode == CommitMode.STRICT, renamePattern);
        for (IInfoObject obj : objs) {
            stream.onUpdate(obj);
        }
        return result;
    }

    public String[] getNewCUIDs(int count) throws SDKException {
        return (String[])m_wire.call("newCUIDs", count);
    }

    /**
     * Sends the objects (those the list marks as deleted to be deleted) and gives each committed
     * object the id, CUID and name the CMS answers. Strict: all or nothing. The archive API's object
     * manager commits through it too.
     */
    @SuppressWarnings("unchecked")
    public ICommitResult commit(List<?> objs, boolean strict, String renamePattern) throws SDKException {
        ArrayList<Wire.Change> changes = new ArrayList<Wire.Change>();
        for (Object obj : objs) {
            IProperties props = ((IInfoObject)obj).properties();
            List<String> removed = new ArrayList<String>();
            if (props instanceof SDKPropertyBag) {
                for (Integer id : ((SDKPropertyBag)props).removedIDs()) {
                    removed.add(PropertyIDs.idToName(id).toUpperCase());
                }
            }
            boolean delete = objs instanceof InfoObjects && ((InfoObjects)objs).isDeleted(obj);
            changes.add(new Wire.Change(Wire.toMap(props), removed, delete));
        }
        Wire.Answer answer = m_wire.send("commit", changes, strict, renamePattern);
        List<Map<String, Object>> committed = (List<Map<String, Object>>)answer.m_value;
        for (int i = 0; i < objs.size(); i++) {
            if (committed != null && committed.get(i) != null) {
                IProperties props = ((IInfoObject)objs.get(i)).properties();
                for (Map.Entry<String, Object> e : committed.get(i).entrySet()) {
                    props.setProperty(e.getKey(), e.getValue());
                }
                if (props instanceof SDKPropertyBag) {
                    ((SDKPropertyBag)props).removedIDs().clear();
                }
            }
        }
        List<ICommitResultInfo> errors = infos("The CMS refused a change.", answer.m_errors);
        List<ICommitResultInfo> warnings = infos("The CMS reported a warning.", answer.m_warnings);
        return new ICommitResult() {
            // This stub always gives null here and reports refusals only through getErrors, unlike
            // the platform, whose commit result can carry a fatal exception.
            public SDKException getFatalException() {
                return null;
            }

            public List<ICommitResultInfo> getErrors() {
                return errors;
            }

            public List<ICommitResultInfo> getWarnings() {
                return warnings;
            }
        };
    }

    private static List<ICommitResultInfo> infos(String summary, List<String> texts) {
        List<ICommitResultInfo> infos = new ArrayList<ICommitResultInfo>();
        for (String text : texts) {
            infos.add(new ICommitResultInfo() {
                public String getCMSMessage() {
                    return text;
                }

                public String getLocalizedMessage(Locale locale) {
                    return summary;
                }
            });
        }
        return infos;
    }
}
