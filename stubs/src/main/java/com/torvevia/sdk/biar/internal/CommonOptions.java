// Stand-in for the platform's class of that name, written from this program's calls.
package com.torvevia.sdk.biar.internal;

/**
 * What the export and import options share.
 */
public class CommonOptions {
    protected IEventHandler m_eventHandler;

    public void setEventHandler(IEventHandler handler) {
        m_eventHandler = handler;
    }
}
