// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.biar;

public interface IImportCallback {
    void onProgressUpdate(float progress);
}
