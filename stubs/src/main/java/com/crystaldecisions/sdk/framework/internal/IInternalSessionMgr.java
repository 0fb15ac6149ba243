// Stand-in for the platform's interface of that name, written from this program's calls.
package com.crystaldecisions.sdk.framework.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.framework.ISessionMgr;
import com.crystaldecisions.sdk.occa.security.IEnterpriseLogonInformation;

public interface IInternalSessionMgr extends ISessionMgr {
    IEnterpriseSession logonToSpecificCMS(String userName, String password, String cms,
        String authentication, IEnterpriseLogonInformation logonInfo) throws SDKException;
}
