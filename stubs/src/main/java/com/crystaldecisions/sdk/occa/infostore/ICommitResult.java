// Stand-in for the platform's interface of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.exception.SDKException;

import java.util.List;

public interface ICommitResult {
    SDKException getFatalException();

    List<ICommitResultInfo> getErrors();

    List<ICommitResultInfo> getWarnings();
}
