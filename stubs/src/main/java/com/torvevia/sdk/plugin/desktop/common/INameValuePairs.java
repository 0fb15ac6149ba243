// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.plugin.desktop.common;

import java.util.Map;

public interface INameValuePairs {
    String getValue(String name);

    Map<String, String> getMap();
}
