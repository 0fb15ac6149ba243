// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.plugin.desktop.install;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.torvevia.sdk.plugin.desktop.common.IInstalledObjects;
import com.torvevia.sdk.plugin.desktop.common.INameValuePairs;

import java.util.Collection;

public interface IInstall extends IInfoObject {
    void setTitle(String title) throws SDKException;

    void setParentID(int id) throws SDKException;

    INameValuePairs getPlaceholders();

    Collection<Integer> getEnterpriseNodes() throws SDKException;

    IInstalledObjects getInstalledContainers() throws SDKException;

    IInstalledObjects getInstalledServices() throws SDKException;
}
