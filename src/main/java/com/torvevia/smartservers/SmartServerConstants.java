/*
 * Holds shared string constants that give the server management scripts application's display name
 * and its identifier.
 */
package com.torvevia.smartservers;

public class SmartServerConstants {

    public static final String SERVER_MANAGEMENT_SCRIPTS_APP_NAME = "Server Management Scripts";

    public static final String SERVER_MANAGEMENT_SCRIPTS_CUID = "AYFBL_32bxlMvKhR3gqBvEs";
}
