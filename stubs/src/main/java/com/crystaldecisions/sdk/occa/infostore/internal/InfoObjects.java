// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore.internal;

import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;

import java.util.ArrayList;

@SuppressWarnings({"rawtypes", "serial"})
public class InfoObjects extends ArrayList implements IInfoObjects {
    public void initialize(Object source, Object query) {
    }

    public IInfoObject add(String kind) throws SDKException {
        throw new UnsupportedOperationException("not yet written");
    }

    public void delete(IInfoObject obj) throws SDKException {
        throw new UnsupportedOperationException("not yet written");
    }

    public int getResultSize() {
        return size();
    }
}
