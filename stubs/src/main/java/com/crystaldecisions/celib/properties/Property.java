// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.celib.properties;

import java.io.Serializable;

/**
 * One property of a bag: id, value (a plain value or a nested PropertyBag) and flags.
 */
public class Property implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int ENCRYPTED = 0x800000;

    private final Integer m_id;
    private Object m_value;
    private int m_flags;
    private final int m_type;

    public Property(Integer id, Object value, int flags, int type, PropertyBag container) {
        m_id = id;
        m_value = value;
        m_flags = flags;
        m_type = type;
    }

    public Integer getID() {
        return m_id;
    }

    public Object getValue() {
        return m_value;
    }

    public void setValue(Object value) {
        m_value = value;
    }

    public int getFlags() {
        return m_flags;
    }

    public void setFlag(int flag) {
        m_flags |= flag;
    }

    public boolean isEncrypted() {
        return (m_flags & ENCRYPTED) != 0;
    }

    public String toString() {
        return String.valueOf(m_value);
    }
}
