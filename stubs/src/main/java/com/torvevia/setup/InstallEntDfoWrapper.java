// Stand-in for the platform's class of that name, written from this program's calls.
package com.torvevia.setup;

import com.crystaldecisions.sdk.framework.IEnterpriseSession;

public class InstallEntDfoWrapper {
    public static int run(String[] args, IEnterpriseSession session) {
        throw new UnsupportedOperationException("not yet written");
    }
}
