// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A list of info objects; the ones marked with delete() are deleted by the next commit of the
 * list, the others are created or updated.
 */
@SuppressWarnings({"rawtypes", "unchecked", "serial"})
public class InfoObjects extends ArrayList implements IInfoObjects {
    private final Set<IInfoObject> m_deleted = Collections.newSetFromMap(new IdentityHashMap<IInfoObject, Boolean>());

    public void initialize(Object source, Object query) {
    }

    /** Adds a new object of the kind; the commit gives it its id and CUID. */
    public IInfoObject add(String kind) {
        SDKPropertyBag props = new SDKPropertyBag();
        props.setProperty(PropertyIDs.SI_KIND, kind);
        IInfoObject obj = PluginObjects.make(kind, props);
        add(obj);
        return obj;
    }

    public void delete(IInfoObject obj) {
        if (!contains(obj)) {
            add(obj);
        }
        m_deleted.add(obj);
    }

    boolean isDeleted(Object obj) {
        return m_deleted.contains(obj);
    }

    public int getResultSize() {
        return size();
    }
}
