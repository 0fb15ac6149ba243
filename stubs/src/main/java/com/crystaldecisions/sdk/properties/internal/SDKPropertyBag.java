// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.sdk.properties.internal;

import com.crystaldecisions.celib.properties.IPropertyFactory;
import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A property bag whose properties and nested bags are made by a factory.
 */
public class SDKPropertyBag extends PropertyBag implements IProperties {
    private static final long serialVersionUID = 1L;

    private static final IPropertyFactory s_defaultFactory = new IPropertyFactory() {
        public Property makeProperty(Integer id, Object value, int flags, PropertyBag container) {
            return new SDKProperty(id, value, flags, container);
        }

        public Property makeProperty(Integer id, Object value, int flags, int type,
            PropertyBag container) {
            return new SDKProperty(id, value, flags, type, container);
        }

        public PropertyBag makePropertyBag() {
            return new SDKPropertyBag();
        }
    };

    private transient IPropertyFactory m_factory;

    /** Ids removed with remove() since the last commit: the commit tells the server to drop them. */
    private final Set<Integer> m_removed = new LinkedHashSet<Integer>();

    public SDKPropertyBag() {
        this(null);
    }

    public SDKPropertyBag(IPropertyFactory factory) {
        m_factory = factory;
    }

    private IPropertyFactory factory() {
        return m_factory != null ? m_factory : s_defaultFactory;
    }

    public Property add(Object id, Object value, int flags) {
        Property prop = factory().makeProperty(toID(id), value, flags, this);
        putProperty(toID(id), prop);
        return prop;
    }

    public PropertyBag addProperties(Object id) {
        PropertyBag bag = factory().makePropertyBag();
        add(id, bag, 0);
        return bag;
    }

    public void putProperty(Integer id, Property prop) {
        m_removed.remove(id);
        put(id, prop);
    }

    public IProperty getProperty(Object id) {
        return (IProperty)get(id);
    }

    private Object value(Object id) {
        IProperty prop = getProperty(id);
        return prop == null ? null : prop.getValue();
    }

    public IProperties getProperties(Object id) {
        Object value = value(id);
        return value instanceof IProperties ? (IProperties)value : null;
    }

    public IProperties getProperties(Object id, boolean create) {
        IProperties props = getProperties(id);
        if (props == null && create) {
            props = (IProperties)addProperties(id);
        }
        return props;
    }

    public IProperties getPropertyBag(Object id) {
        return getProperties(id);
    }

    public int getInt(Object id) {
        Object value = value(id);
        if (value instanceof Number) {
            return ((Number)value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue() ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String)value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public String getString(Object id) {
        Object value = value(id);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(Object id) {
        Object value = value(id);
        if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number)value).intValue() != 0;
        }
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public void setProperty(Object id, Object value) {
        IProperty prop = getProperty(id);
        if (prop != null) {
            prop.setValue(value);
        } else {
            add(id, value, 0);
        }
    }

    /** Removes the property here and, at the next commit, from the stored object. */
    public Object remove(Object id) {
        m_removed.add(toID(id));
        return super.remove(id);
    }

    /** Removes the property from this copy only; the stored object keeps it. */
    public Object removeLocal(Object id) {
        return super.remove(id);
    }

    /** The ids removed with remove() and not set again since; the set itself, so it can be cleared. */
    public Set<Integer> removedIDs() {
        return m_removed;
    }

    public static class SDKProperty extends Property implements IProperty {
        private static final long serialVersionUID = 1L;

        public SDKProperty(Integer id, Object value, int flags, PropertyBag container) {
            super(id, value, flags, 0, container);
        }

        public SDKProperty(Integer id, Object value, int flags, int type, PropertyBag container) {
            super(id, value, flags, type, container);
        }
    }
}
