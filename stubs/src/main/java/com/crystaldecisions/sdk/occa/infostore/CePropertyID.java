// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.sdk.occa.infostore;

import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

public class CePropertyID {
    public static final int SI_ID = PropertyIDs.SI_ID;
    public static final int SI_AGGREGATE_COUNT = PropertyIDs.SI_AGGREGATE_COUNT;
}
