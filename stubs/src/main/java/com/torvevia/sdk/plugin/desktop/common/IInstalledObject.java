// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.plugin.desktop.common;

import com.crystaldecisions.sdk.exception.SDKException;

public interface IInstalledObject {
    IExecProps getExecProps() throws SDKException;
}
