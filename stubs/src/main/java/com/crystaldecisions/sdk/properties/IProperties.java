// Stand-in for the platform's interface of that name, written from this program's calls.
package com.crystaldecisions.sdk.properties;

import java.util.Map;

/**
 * The properties of an info object or of a nested bag: a map from property id to IProperty. Ids
 * may be given as numbers or as property names.
 */
@SuppressWarnings("rawtypes")
public interface IProperties extends Map {
    IProperty getProperty(Object id);

    IProperties getProperties(Object id);

    IProperties getProperties(Object id, boolean create);

    int getInt(Object id);

    String getString(Object id);

    boolean getBoolean(Object id);

    void setProperty(Object id, Object value);

    Object removeLocal(Object id);
}
