// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.sdk.plugin.desktop.server.internal;

import com.crystaldecisions.sdk.occa.infostore.internal.PluginObjects;
import com.crystaldecisions.sdk.properties.IProperties;

public class EnServerFactory {
    /** The server object over the given properties. */
    public static Object makePlugin(IProperties props) {
        return PluginObjects.make("Server", props);
    }
}
