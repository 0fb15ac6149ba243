// Stand-in for the platform's class of that name, written from this program's calls.
package com.torvevia.sdk.biar.internal;

/**
 * The archive API's settings: the application on whose behalf it works.
 */
public class Settings {
    private static final Settings s_settings = new Settings();

    private String m_appName;
    private String m_appID;

    public static Settings getSettings() {
        return s_settings;
    }

    public void setCurrentApp(String name, String id) {
        m_appName = name;
        m_appID = id;
    }
}
