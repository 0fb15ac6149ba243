// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.plugin.desktop.common;

import com.crystaldecisions.sdk.exception.SDKException;

import java.util.Set;

public interface IInstalledObjects {
    Set<Integer> getInstalledObjectIDs() throws SDKException;

    IInstalledObject get(Integer id) throws SDKException;

    void remove(Integer id) throws SDKException;
}
