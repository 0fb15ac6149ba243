// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;

import java.util.Date;

/**
 * An info object held in a property bag; the common members read their SI_ properties.
 */
public abstract class AbstractInfoObject implements IInfoObject {
    protected IProperties m_props = new SDKPropertyBag();

    public IProperties properties() {
        return m_props;
    }

    public int getID() {
        return m_props.getInt(PropertyIDs.SI_ID);
    }

    public String getCUID() {
        return m_props.getString(PropertyIDs.SI_CUID);
    }

    public String getGUID() {
        return m_props.getString(PropertyIDs.SI_GUID);
    }

    public String getTitle() {
        return m_props.getString(PropertyIDs.SI_NAME);
    }

    public void setTitle(String title) {
        m_props.setProperty(PropertyIDs.SI_NAME, title);
    }

    public void setParentID(int id) {
        m_props.setProperty(PropertyIDs.SI_PARENTID, id);
    }

    public Date getUpdateTimeStamp() {
        return date(PropertyIDs.SI_UPDATE_TS);
    }

    /** The date under id, null when there is none. */
    protected Date date(Object id) {
        IProperty prop = m_props.getProperty(id);
        return prop != null && prop.getValue() instanceof Date ? (Date)prop.getValue() : null;
    }
}
