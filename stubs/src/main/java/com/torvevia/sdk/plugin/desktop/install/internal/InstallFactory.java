// Stand-in for the platform's class of that name, written from this program's calls.
package com.torvevia.sdk.plugin.desktop.install.internal;

import com.crystaldecisions.sdk.properties.IProperties;

public class InstallFactory {
    public static Object makePlugin(IProperties props) {
        throw new UnsupportedOperationException("not yet written");
    }
}
