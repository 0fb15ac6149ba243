// Stand-in for the platform's interface of that name, written from this program's calls.
package com.crystaldecisions.sdk.plugin.desktop.server;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredContainer;
import com.torvevia.sdk.plugin.desktop.common.IConfiguredServices;

import java.util.Date;

public interface IServer extends IInfoObject {
    void setTitle(String title);

    String getName();

    String getFriendlyName() throws SDKException;

    String getServerKind() throws SDKException;

    String getServerAbbreviation() throws SDKException;

    boolean isAlive() throws SDKException;

    int getPID();

    String getServerIOR();

    boolean getAutoBoot();

    ExpectedRunState getExpectedRunState();

    Date getExpectedRunStateTimeStamp();

    String getCurrentCommandLine();

    int getEnterpriseNodeID() throws SDKException;

    IConfiguredContainer getContainer() throws SDKException;

    IConfiguredServices getHostedServices() throws SDKException;
}
