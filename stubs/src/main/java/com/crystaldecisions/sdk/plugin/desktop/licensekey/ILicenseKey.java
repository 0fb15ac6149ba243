// Stand-in for the platform's interface of that name, written from this program's calls.
package com.crystaldecisions.sdk.plugin.desktop.licensekey;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

public interface ILicenseKey extends IInfoObject {
    void setLicenseKey(String key) throws SDKException;
}
