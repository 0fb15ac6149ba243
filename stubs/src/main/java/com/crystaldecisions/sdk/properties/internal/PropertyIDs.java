// Stand-in for the platform's class of that name, written from this program's calls.
package com.crystaldecisions.sdk.properties.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Property ids and their names. The SI_ names have fixed ids; a numeric name ("1", "2", the
 * entries of an array) stands for that number; any other name gets an id of its own the first
 * time it is seen, so that every name can be kept in a property bag and written back.
 */
public class PropertyIDs {
    /** Ids below BASE are the numbers themselves (array entries). */
    private static final int BASE = 0x10000;
    private static final int FIRST_FREE = 0x20000;

    public static final int SI_ADMIN_APP = BASE + 0;
    public static final int SI_ADM_ADD_SI_SERVER = BASE + 1;
    public static final int SI_ADM_ADD_SI_SERVER2SC = BASE + 2;
    public static final int SI_ADM_ADD_SI_SERVER4ENTNODE = BASE + 3;
    public static final int SI_ADM_ADD_SI_SERVICE = BASE + 4;
    public static final int SI_ADM_ADD_SI_SERVICECONTAINER = BASE + 5;
    public static final int SI_ADM_ADD_SI_SERVICE_CATEGORIES = BASE + 6;
    public static final int SI_ADM_ADD_SI_SERVICE_DEPPARENT = BASE + 7;
    public static final int SI_ADM_DEL_CONTAINER_INSTALL = BASE + 8;
    public static final int SI_ADM_DEL_INSTALLED_CONTAINER = BASE + 9;
    public static final int SI_ADM_DEL_INSTALLED_SERVICE = BASE + 10;
    public static final int SI_ADM_DEL_SI_ENTNODE4SERVER = BASE + 11;
    public static final int SI_ADM_DEL_SI_ENTNODE_INSTALL = BASE + 12;
    public static final int SI_ADM_DEL_SI_INSTALL_ENTNODE = BASE + 13;
    public static final int SI_ADM_DEL_SI_MEMBER_SERVICES = BASE + 14;
    public static final int SI_ADM_DEL_SI_SERVER = BASE + 15;
    public static final int SI_ADM_DEL_SI_SERVER2SC = BASE + 16;
    public static final int SI_ADM_DEL_SI_SERVER4ENTNODE = BASE + 17;
    public static final int SI_ADM_DEL_SI_SERVICE = BASE + 18;
    public static final int SI_ADM_DEL_SI_SERVICE4SC = BASE + 19;
    public static final int SI_ADM_DEL_SI_SERVICEC4SERVICE = BASE + 20;
    public static final int SI_ADM_DEL_SI_SERVICECONTAINER = BASE + 21;
    public static final int SI_ADM_DEL_SI_SERVICE_CATEGORIES = BASE + 22;
    public static final int SI_ADM_DEL_SI_SERVICE_DEPCHILD = BASE + 23;
    public static final int SI_ADM_DEL_SI_SERVICE_DEPPARENT = BASE + 24;
    public static final int SI_ADM_DEL_SI_SERVICE_INSTALL = BASE + 25;
    public static final int SI_ADM_SET_CONTAINER_INSTALL = BASE + 26;
    public static final int SI_ADM_SET_SI_SERVICE = BASE + 27;
    public static final int SI_ADM_SET_SI_SERVICEC4SERVICE = BASE + 28;
    public static final int SI_ADM_SET_SI_SERVICECONTAINER = BASE + 29;
    public static final int SI_ADM_SET_SI_SERVICE_CATEGORIES = BASE + 30;
    public static final int SI_ADM_SET_SI_SERVICE_DEPPARENT = BASE + 31;
    public static final int SI_ADM_SET_SI_SERVICE_INSTALL = BASE + 32;
    public static final int SI_ADM_UPD_SI_SERVER = BASE + 33;
    public static final int SI_ADM_UPD_SI_SERVER2SC = BASE + 34;
    public static final int SI_AGENT_JAR = BASE + 35;
    public static final int SI_AGGREGATE_COUNT = BASE + 36;
    public static final int SI_ARGS = BASE + 37;
    public static final int SI_AUTOBOOT = BASE + 38;
    public static final int SI_CONFIG = BASE + 39;
    public static final int SI_CONFIGURED_CONTAINERS = BASE + 40;
    public static final int SI_CONFIG_ACTUAL = BASE + 41;
    public static final int SI_CONTAINER_INSTANCES = BASE + 42;
    public static final int SI_CUID = BASE + 43;
    public static final int SI_DEFAULT_OBJECT = BASE + 44;
    public static final int SI_DEFAULT_OBJECT_FRAGMENTS = BASE + 45;
    public static final int SI_DEFAULT_OBJECT_VERSIONINFO = BASE + 46;
    public static final int SI_DEPLOYMENT_DESCRIPTOR = BASE + 47;
    public static final int SI_DESCRIPTION = BASE + 48;
    public static final int SI_DFO_CONTENT = BASE + 49;
    public static final int SI_DFO_CUID = BASE + 50;
    public static final int SI_DISABLED = BASE + 51;
    public static final int SI_ENTERPRISENODE = BASE + 52;
    public static final int SI_ENTNODE_INSTALL = BASE + 53;
    public static final int SI_EXEC = BASE + 54;
    public static final int SI_EXECUTABLE = BASE + 55;
    public static final int SI_EXPECTED_RUN_STATE_TS = BASE + 56;
    public static final int SI_FILENAME = BASE + 57;
    public static final int SI_FILEPATH = BASE + 58;
    public static final int SI_FIPS_MODE = BASE + 59;
    public static final int SI_FORCE_DELETE = BASE + 60;
    public static final int SI_FORCE_UPDATE_CONTENT = BASE + 61;
    public static final int SI_FRIENDLY_NAME = BASE + 62;
    public static final int SI_GUID = BASE + 63;
    public static final int SI_HOSTED_SERVICES = BASE + 64;
    public static final int SI_ID = BASE + 65;
    public static final int SI_INSTALLED_CONTAINERS = BASE + 66;
    public static final int SI_INSTALLED_SERVICES = BASE + 67;
    public static final int SI_INSTALL_ENTNODE = BASE + 68;
    public static final int SI_KIND = BASE + 69;
    public static final int SI_MESSAGEINFO = BASE + 70;
    public static final int SI_ML_DESCRIPTION = BASE + 71;
    public static final int SI_NAME = BASE + 72;
    public static final int SI_NAMES = BASE + 73;
    public static final int SI_NODE_AUTH_ID = BASE + 74;
    public static final int SI_OBTYPE = BASE + 75;
    public static final int SI_PARENTID = BASE + 76;
    public static final int SI_PARENT_CUID = BASE + 77;
    public static final int SI_PBD_CONFIG = BASE + 78;
    public static final int SI_PBD_CONTENTS = BASE + 79;
    public static final int SI_PID = BASE + 80;
    public static final int SI_PLACEHOLDERS = BASE + 81;
    public static final int SI_REGISTER_TO_APS = BASE + 82;
    public static final int SI_RELATIONSHIPS = BASE + 83;
    public static final int SI_SERVER4ENTNODE = BASE + 84;
    public static final int SI_SERVERS_FOR_THIS_SERVICE = BASE + 85;
    public static final int SI_SERVERS_FOR_THIS_SERVICECONTAINER = BASE + 86;
    public static final int SI_SERVER_ABBREVIATION = BASE + 87;
    public static final int SI_SERVER_IOR = BASE + 88;
    public static final int SI_SERVER_IS_ALIVE = BASE + 89;
    public static final int SI_SERVER_KIND = BASE + 90;
    public static final int SI_SERVER_NAME = BASE + 91;
    public static final int SI_SERVICE4SC = BASE + 92;
    public static final int SI_SERVICEC4SERVICE = BASE + 93;
    public static final int SI_SERVICE_CATEGORIES = BASE + 94;
    public static final int SI_SERVICE_CLASS = BASE + 95;
    public static final int SI_SERVICE_DEPENDENCIES = BASE + 96;
    public static final int SI_SERVICE_HOSTS = BASE + 97;
    public static final int SI_SERVICE_TYPE = BASE + 98;
    public static final int SI_SERVICE_VERSION = BASE + 99;
    public static final int SI_TOTAL = BASE + 100;
    public static final int SI_UPDATE_TS = BASE + 101;
    public static final int SI_USE_DEFAULT_VALUES = BASE + 102;
    public static final int SI_VALUE = BASE + 103;
    public static final int SI_VIRTUAL_ID = BASE + 104;
    public static final int SI_WORKINGDIR = BASE + 105;

    private static final Map<String, Integer> s_nameToID = new HashMap<String, Integer>();
    private static final Map<Integer, String> s_idToName = new HashMap<Integer, String>();

    static {
        for (java.lang.reflect.Field field : PropertyIDs.class.getFields()) {
            try {
                register(field.getName(), field.getInt(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void register(String name, int id) {
        s_nameToID.put(name.toUpperCase(), Integer.valueOf(id));
        s_idToName.put(Integer.valueOf(id), name);
    }

    /**
     * @return the id of the name; never 0 for a non-empty name.
     */
    public static synchronized int nameToID(String name) {
        if (name == null || name.length() == 0) {
            return 0;
        }
        Integer id = s_nameToID.get(name.toUpperCase());
        if (id != null) {
            return id.intValue();
        }
        if (name.matches("[0-9]{1,4}") && Integer.parseInt(name) > 0) {
            return Integer.parseInt(name);
        }
        int newId = FIRST_FREE + s_idToName.size();
        register(name, newId);
        return newId;
    }

    /**
     * @return the name of the id: its registered name, or the number itself.
     */
    public static synchronized String idToName(Integer id) {
        String name = s_idToName.get(id);
        return name != null ? name : String.valueOf(id);
    }
}
