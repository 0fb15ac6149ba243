// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.sdk.plugin.desktop.server.internal;

import com.crystaldecisions.sdk.properties.IProperties;

public class EnServerFactory {
    public static Object makePlugin(IProperties props) {
        throw new UnsupportedOperationException("not yet written");
    }
}
