// Stand-in for the platform's enum of that name, written from this program's calls.
package com.crystaldecisions.sdk.plugin.desktop.server;

public enum ExpectedRunState {
    UNMANAGED, STOPPED, RUNNING
}
