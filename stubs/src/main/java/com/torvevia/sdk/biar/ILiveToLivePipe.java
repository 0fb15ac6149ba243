// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.biar;

import com.torvevia.sdk.biar.om.IObjectManager;

import java.util.concurrent.Future;

public interface ILiveToLivePipe {
    IExporter getExporter();

    Future<IObjectManager> getResult();

    void dispose();
}
