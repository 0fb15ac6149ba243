// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.properties.IProperties;

/**
 * An info object over the given properties.
 */
public class InfoObject extends AbstractInfoObject {
    public InfoObject(IProperties props) {
        m_props = props;
    }
}
