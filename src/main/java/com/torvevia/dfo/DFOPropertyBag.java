package com.torvevia.dfo;

import com.crystaldecisions.celib.properties.IPropertyFactory;
import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DFOPropertyBag extends SDKPropertyBag implements IProperties {
	private static final long serialVersionUID = 2091138566528015080L;
    /**
     * Through this factory, every property and nested bag the base class creates is a DFOProperty
     * or DFOPropertyBag. The casts in add() and addProperties() depend on that.
     */
    static IPropertyFactory s_factory = new IPropertyFactory() {
        public Property makeProperty(Integer id, Object value, int flags, PropertyBag container) {
            return new DFOProperty(id, value, flags, container);
        }

        public Property makeProperty(Integer id, Object value, int flags, int type,
            PropertyBag container) {
            return new DFOProperty(id, value, flags, type, container);
        }

        public PropertyBag makePropertyBag() {
            return new DFOPropertyBag();
        }
    };

    private Map<String, String> m_attributes = new HashMap<String, String>();

    public DFOPropertyBag() {
        super(s_factory);
    }

    public DFOPropertyBag(IProperties props) {
        super(s_factory);
        if (props == null) {
            return;
        }
        if (props instanceof DFOPropertyBag) {
            DFOPropertyBag dfoPropBag = (DFOPropertyBag)props;
            m_attributes.putAll(dfoPropBag.m_attributes);
        }
        // The properties are copied one at a time, keeping value and flags, plus per-property
        // attributes when the property is a DFOProperty.
        Set keys = props.keySet();
        for (Object key : keys) {
            IProperty prop = (IProperty)props.get(key);
            if (prop instanceof DFOProperty) {
                DFOProperty dfoProp = (DFOProperty)prop;
                add(key, dfoProp.getValue(), dfoProp.getFlags(), dfoProp.attributes());
            } else {
                add(key, prop.getValue(), prop.getFlags());
            }
        }
    }

    public DFOPropertyBag(Map<String, String> attributes) {
        super(s_factory);
        if (attributes != null) {
            m_attributes.putAll(attributes);
        }
    }

    /**
     * Returns the live map, not a copy. DFOInfoObject fills bag attributes through it.
     */
    public Map<String, String> attributes() {
        return m_attributes;
    }

    /**
     * Adds property objects to the bag associated with the specified key.
     * 
     * @param id The key or property id that will represent the value
     * @param value The value that will be stored in the property bag
     * @param flags Any property flags that need to be set.
     * @param attributes Miscellaneous attributes
     * @return The created DFOProperty.
     */
    public DFOProperty add(Object id, Object value, int flags, Map<String, String> attributes) {
        // The base add() builds the property through s_factory, so the cast holds. Null attributes
        // add none.
        DFOProperty dfoProp = (DFOProperty)super.add(id, value, flags);
        if (attributes != null) {
            dfoProp.m_attributes.putAll(attributes);
        }
        return dfoProp;
    }

    public DFOPropertyBag addProperties(Object id, Map<String, String> attributes) {
        // The cast relies on the base class creating the nested bag through s_factory. The
        // attributes are merged into that bag's map.
        DFOPropertyBag dfoPropBag = (DFOPropertyBag)super.addProperties(id);
        if (attributes != null) {
            dfoPropBag.m_attributes.putAll(attributes);
        }
        return dfoPropBag;
    }

    public void putProperty(Integer id, DFOProperty dfoProp) {
        super.putProperty(id, dfoProp);
    }

    public static class DFOProperty extends SDKPropertyBag.SDKProperty implements IProperty {
        private Map<String, String> m_attributes = new HashMap<String, String>();

        /**
         * Create a property with the given value. If flags are specified, they are set
         * into the new property.
         */
        public DFOProperty(Integer id, Object value, int flags, PropertyBag container) {
            super(id, value, flags, container);
        }

        /**
         * Create a property with the given value and type. If flags are specified, they
         * are set into the new property.
         */
        public DFOProperty(Integer id, Object value, int flags, int type, PropertyBag container) {
            super(id, value, flags, type, container);
        }

        /**
         * Create a property with the given value and miscellaneous attributes. If flags
         * are specified, they are set into the new property.
         */
        public DFOProperty(Integer id, Object value, int flags, PropertyBag container,
            Map<String, String> attributes) {
            super(id, value, flags, container);
            if (attributes != null) {
                m_attributes.putAll(attributes);
            }
        }

        /**
         * Create a property with the given value, type and miscellaneous attributes. If
         * flags are specified, they are set into the new property.
         */
        public DFOProperty(Integer id, Object value, int flags, int type, PropertyBag container,
            Map<String, String> attributes) {
            super(id, value, flags, type, container);
            if (attributes != null) {
                m_attributes.putAll(attributes);
            }
        }

        /**
         * Returns the live map, which DFOPropertyBag.add() merges into directly.
         */
        public Map<String, String> attributes() {
            return m_attributes;
        }
    }
}
