// Stand-in for the platform's interface of that name, written from this program's calls.
package com.torvevia.sdk.biar.internal;

public interface IEventHandler {
    enum EventType {
        WARNING, ERROR
    }

    void handleEvent(EventType type, Object[] args);
}
