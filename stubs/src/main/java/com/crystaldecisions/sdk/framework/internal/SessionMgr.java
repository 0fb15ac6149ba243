// Stand-in for the platform's session manager class, written from this program's calls.
package com.crystaldecisions.sdk.framework.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoStore;
import com.crystaldecisions.sdk.occa.security.IEnterpriseLogonInformation;

import standin.cms.Wire;

/**
 * Logs on to a CMS "host[:port]" (port 6400 when none is given); a session is one connection.
 */
public class SessionMgr implements IInternalSessionMgr {
    public IEnterpriseLogonInformation createLogonInfo() {
        return clientType -> { };
    }

    public IEnterpriseSession logonEx(String userName, String password, String cms,
        String authentication, IEnterpriseLogonInformation logonInfo) throws SDKException {
        return logon(cms, userName, password, authentication);
    }

    public IEnterpriseSession logonToSpecificCMS(String userName, String password, String cms,
        String authentication, IEnterpriseLogonInformation logonInfo) throws SDKException {
        return logon(cms, userName, password, authentication);
    }

    /** The token names its CMS before the '@'. */
    public IEnterpriseSession logonWithTokenEx(String token, IEnterpriseLogonInformation logonInfo)
        throws SDKException {
        return logon(token.substring(0, Math.max(token.indexOf('@'), 0)), token);
    }

    private static IEnterpriseSession logon(String cms, Object... credentials) throws SDKException {
        Wire wire = Wire.connect(cms);
        try {
            wire.call("logon", credentials);
        } catch (SDKException e) {
            wire.close();
            throw e;
        }
        InfoStore infoStore = new InfoStore(wire);
        return new IEnterpriseSession() {
            public Object getService(String name) throws SDKException {
                // Only the InfoStore service is given in this stub; the platform's session also
                // hands out its other services by name.
                if (!"InfoStore".equals(name)) {
                    throw new SDKException("There is no service " + name + ".");
                }
                return infoStore;
            }

            public void logoff() {
                try {
                    wire.send("logoff");
                } catch (SDKException e) {
                    // the connection is gone already
                }
                wire.close();
            }
        };
    }
}
