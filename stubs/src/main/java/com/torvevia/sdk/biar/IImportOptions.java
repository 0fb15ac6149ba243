// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.biar;

public interface IImportOptions {
    void setFailUnresolvedCUIDs(boolean fail);

    void setIncludeSecurity(boolean include);

    void setCallback(IImportCallback callback);
}
