// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.celib.properties;

import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;

/**
 * Zero-based access to an array bag: entries "1".."n" and a total property holding n.
 */
public class PropertyArrayHelper<T> {
    private final SDKPropertyBag m_bag;
    private final int m_totalID;

    public PropertyArrayHelper(SDKPropertyBag bag, int totalID) {
        m_bag = bag;
        m_totalID = totalID;
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        Property prop = (Property)m_bag.get(Integer.valueOf(index + 1));
        return prop == null ? null : (T)prop.getValue();
    }

    /**
     * Removes the entry and moves the ones after it down by one.
     */
    public void remove(int index) {
        int total = m_bag.getInt(m_totalID);
        for (int i = index + 1; i < total; i++) {
            Property next = (Property)m_bag.get(Integer.valueOf(i + 1));
            m_bag.setProperty(Integer.valueOf(i), next == null ? null : next.getValue());
        }
        m_bag.removeLocal(Integer.valueOf(total));
        m_bag.setProperty(m_totalID, Integer.valueOf(total - 1));
    }
}
