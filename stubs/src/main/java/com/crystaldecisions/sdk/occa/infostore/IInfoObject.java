// Stand-in for the platform's interface of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.properties.IProperties;

import java.util.Date;

public interface IInfoObject {
    int getID();

    String getCUID() throws SDKException;

    String getGUID();

    String getTitle();

    Date getUpdateTimeStamp();

    IProperties properties();
}
