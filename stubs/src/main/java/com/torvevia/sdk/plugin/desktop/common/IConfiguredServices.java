// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.plugin.desktop.common;

import com.crystaldecisions.sdk.exception.SDKException;

import java.util.Set;

public interface IConfiguredServices {
    Set<Integer> getConfiguredServiceIDs() throws SDKException;

    IConfiguredService get(Integer id) throws SDKException;

    void remove(Integer id) throws SDKException;
}
