/*
 * Helpers that recognise the trace-log service by a fixed CUID, compare the trace-log config
 * script held in two server profiles' environments, and turn a configured level into script
 * statements appended to a caller's builder.
 */
package com.torvevia.smartservers.utils;

import com.torvevia.sdk.plugin.desktop.common.IConfiguredService;
import com.torvevia.sdk.plugin.desktop.service.IService;
import com.torvevia.smartservers.ServerProfile;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.Locale;

public class TraceLogServiceUtils {

    private static final String traceLogServiceCuid = "ARtiGmpTaxBPgf.tUdBs6uI";
    private static final Integer traceLogServiceParentId = PropertyIDs.SI_CONFIG;

    public static boolean isTraceLogService(IService service) throws SDKException {
        return service.getCUID().equals(traceLogServiceCuid);
    }

    public static boolean isTraceLogService(IConfiguredService service) throws SDKException {
        return service.getCUID().equals(traceLogServiceCuid);
    }

    /**
     * The old profile must carry BO_TRACE_CONFIGSCRIPT, or equals is called on null and throws; a
     * missing new value just yields false.
     */
    public static boolean isTraceLogConfigEqual(ServerProfile oldServerProfile, ServerProfile newServerProfile) {
        String oldServerTraceLogConfig = extractTraceLogConfig(oldServerProfile);
        String newServerTraceLogConfig = extractTraceLogConfig(newServerProfile);

        return oldServerTraceLogConfig.equals(newServerTraceLogConfig);
    }

    public static String extractTraceLogConfig(ServerProfile serverProfile) {
        return serverProfile.m_config.m_env.get("BO_TRACE_CONFIGSCRIPT");
    }

    /**
     * Null and the exact, case-sensitive "Unspecified" append nothing; "High" appends "log_level =
     * high;assign_mask &= ~assign_log_level;".
     */
    public static void aggregateToStringBuilder(Object configValue, StringBuilder stringBuilder) {
        String level = configValue == null ? null : String.valueOf(configValue);

        if (level != null && !"Unspecified".equals(level)) {

            // ENGLISH keeps lowercasing independent of the default locale, so letters like "I" map
            // the same everywhere.
            level = level.toLowerCase(Locale.ENGLISH);
            stringBuilder.append("log_level = ").append(level).append(";");
            stringBuilder.append("assign_mask &= ~assign_log_level;");
        }
    }
}
