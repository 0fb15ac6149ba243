// Stand-in for the platform's interface of that name, written from this program's calls.
package com.crystaldecisions.sdk.framework;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IEnterpriseSession {
    Object getService(String name) throws SDKException;

    void logoff();
}
