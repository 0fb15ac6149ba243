// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.biar;

public interface IExportCallback {
    void onSuccess(int id);

    void onFailure(int id, BIARException e);
}
