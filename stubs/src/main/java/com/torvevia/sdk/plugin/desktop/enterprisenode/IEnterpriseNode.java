// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.plugin.desktop.enterprisenode;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.torvevia.sdk.plugin.desktop.common.INameValuePairs;

public interface IEnterpriseNode extends IInfoObject {
    void setTitle(String title) throws SDKException;

    void setParentID(int id) throws SDKException;

    String getHostName();

    int getInstallID() throws SDKException;

    void setInstallID(int id) throws SDKException;

    INameValuePairs getPlaceholders();
}
