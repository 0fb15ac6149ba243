package com.torvevia.dfo;

import com.crystaldecisions.sdk.occa.infostore.internal.AbstractInfoObject;

import java.util.Map;

/**
 * An info object backed by a <code>DFOPropertyBag</code>.
 * 
 * 
 *         Technical Notes:
 * 
 *         Propertybags in the DFO format are mapped to <code>PropertyBag</code>s and
 *         properties to <code>Property</code>s.
 *         
 *         DFOInfoObject exists because we have to distinguish between the start/end of
 *         an info object and the start/end of an ordinary propertybag.
 */
public class DFOInfoObject extends AbstractInfoObject {
    private String m_topLevelPropertyBagName = null;

    public DFOInfoObject() {
        m_topLevelPropertyBagName = null;
        // Both constructors set m_props to a DFOPropertyBag, which the cast in dfoproperties()
        // relies on.
        m_props = new DFOPropertyBag();
    }

    public DFOInfoObject(String topLevelPropertyBagName, Map<String, String> attributes) {
        m_topLevelPropertyBagName = topLevelPropertyBagName;
        // The attributes are copied into the bag's own map, so later changes to the argument do
        // not reach it.
        m_props = new DFOPropertyBag();
        ((DFOPropertyBag)m_props).attributes().putAll(attributes);
    }

    /**
     * gets the top level propertybag name this infoobject is representing
     * 
     * @return a string representing the top level propertybag name
     */
    public String getTopLevelPropertyBagName() {
        return m_topLevelPropertyBagName;
    }

    /**
     * sets the top level propertybag name this infoobject is representing
     * 
     * @param topLevelPropertyBagName the propertybag name to set to this info object
     */
    public void setTopLevelPropertyBagName(String topLevelPropertyBagName) {
        m_topLevelPropertyBagName = topLevelPropertyBagName;
    }

    public DFOPropertyBag dfoproperties() {
        return (DFOPropertyBag)m_props;
    }
}
