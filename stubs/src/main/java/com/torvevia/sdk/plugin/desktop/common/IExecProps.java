// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.plugin.desktop.common;

import com.crystaldecisions.sdk.exception.SDKException;

import java.util.Set;

public interface IExecProps {
    String getFilePath();

    String getArgs() throws SDKException;

    String getWorkDir();

    int getExecFlags();

    INameValuePairs getEnvVars();

    Set<String> getEnvDeleteVars();
}
