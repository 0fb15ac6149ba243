// Stand-in for the platform's class of that name, written from this program's calls.
package com.torvevia.sdk.plugin.desktop.enterprisenode.internal;

import com.crystaldecisions.sdk.occa.infostore.internal.PluginObjects;
import com.crystaldecisions.sdk.properties.IProperties;

public class EnterpriseNodeFactory {
    /** The enterprise node object over the given properties. */
    public static Object makePlugin(IProperties props) {
        return PluginObjects.make("EnterpriseNode", props);
    }
}
