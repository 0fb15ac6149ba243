// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.biar;

public interface IExportOptions {
    void setFailUnresolvedIDs(boolean fail);

    void setIncludeDependencies(boolean include);

    void setIncludeSecurity(boolean include);

    void setCallback(IExportCallback callback);
}
