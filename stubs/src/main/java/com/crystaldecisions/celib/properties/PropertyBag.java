// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.celib.properties;

import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.LinkedHashMap;

/**
 * Properties keyed by their numeric id. A key may be given as an id or as a property name; a
 * name is turned into its id through PropertyIDs.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class PropertyBag extends LinkedHashMap {
    private static final long serialVersionUID = 1L;

    protected static Integer toID(Object key) {
        if (key instanceof Integer) {
            return (Integer)key;
        }
        if (key instanceof Number) {
            return Integer.valueOf(((Number)key).intValue());
        }
        if (key instanceof String) {
            return Integer.valueOf(PropertyIDs.nameToID((String)key));
        }
        return null;
    }

    public Object get(Object key) {
        return super.get(toID(key));
    }

    public boolean containsKey(Object key) {
        return super.containsKey(toID(key));
    }

    public Object put(Object key, Object value) {
        return super.put(toID(key), value);
    }

    public Object remove(Object key) {
        return super.remove(toID(key));
    }
}
