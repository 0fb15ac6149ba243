// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.plugin.desktop.common;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IConfiguredService {
    String getCUID() throws SDKException;

    int getServiceClass();

    IExecProps getExecProps();

    IConfigProperties getConfigProps();

    String getLSTConfigFile();

    String getPBDConfigFile();

    void useCustomConfigProps() throws SDKException;
}
