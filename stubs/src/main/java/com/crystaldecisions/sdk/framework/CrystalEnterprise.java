// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.internal.SessionMgr;

public class CrystalEnterprise {
    public static ISessionMgr getSessionMgr() throws SDKException {
        return new SessionMgr();
    }
}
