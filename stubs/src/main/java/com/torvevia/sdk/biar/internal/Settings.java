// Stand-in for the platform's class of that name, written from this program's calls.
package com.torvevia.sdk.biar.internal;

public class Settings {
    public static Settings getSettings() {
        throw new UnsupportedOperationException("not yet written");
    }

    public void setCurrentApp(String name, String id) {
        throw new UnsupportedOperationException("not yet written");
    }
}
