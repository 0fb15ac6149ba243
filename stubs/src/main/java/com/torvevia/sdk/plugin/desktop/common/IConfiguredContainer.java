// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.plugin.desktop.common;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IConfiguredContainer {
    int getID() throws SDKException;

    IExecProps getExecProps();

    String getLSTConfigFile();

    String getPBDConfigFile();

    void useCustomConfigProps() throws SDKException;
}
