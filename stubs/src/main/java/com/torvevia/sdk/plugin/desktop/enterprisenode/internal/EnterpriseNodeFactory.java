// Stand-in for the platform's class of that name, written from this program's calls.
package com.torvevia.sdk.plugin.desktop.enterprisenode.internal;

import com.crystaldecisions.sdk.properties.IProperties;

public class EnterpriseNodeFactory {
    public static Object makePlugin(IProperties props) {
        throw new UnsupportedOperationException("not yet written");
    }
}
