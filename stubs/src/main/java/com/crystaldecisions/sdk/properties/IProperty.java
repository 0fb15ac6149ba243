// Stand-in for the platform's interface of that name, written from this program's calls.
package com.crystaldecisions.sdk.properties;

public interface IProperty {
    Object getValue();

    void setValue(Object value);

    int getFlags();
}
