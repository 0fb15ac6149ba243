// Stand-in for the platform's interface of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.security;

public interface IEnterpriseLogonInformation {
    void setClientType(String clientType);
}
