// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.plugin.desktop.deploymentfile;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

public interface IDeploymentFile extends IInfoObject {
    void setTitle(String title);

    String getDFOContent();

    void setDFOContent(Object content);

    void setDFOContentFromFile(String path) throws SDKException;
}
