// Stand-in for the platform's interface of that name, written from this program's calls.
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.security.IEnterpriseLogonInformation;

public interface ISessionMgr {
    IEnterpriseLogonInformation createLogonInfo() throws SDKException;

    IEnterpriseSession logonEx(String userName, String password, String cms, String authentication,
        IEnterpriseLogonInformation logonInfo) throws SDKException;

    IEnterpriseSession logonWithTokenEx(String token, IEnterpriseLogonInformation logonInfo)
        throws SDKException;
}
