// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.plugin.desktop.service;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

public interface IService extends IInfoObject {
    int getServiceClass();
}
