// Stand-in for the platform's interface of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore;

import java.util.Locale;

public interface ICommitResultInfo {
    String getCMSMessage();

    String getLocalizedMessage(Locale locale);
}
