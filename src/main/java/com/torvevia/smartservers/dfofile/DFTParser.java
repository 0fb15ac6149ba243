package com.torvevia.smartservers.dfofile;

import com.torvevia.foundation.fileutils.FileUtils;
import com.torvevia.foundation.stringutils.StringUtils;
import com.torvevia.smartservers.workflow.WorkflowContext;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.SAXException;

public class DFTParser extends SimpleDFTParser {
    public static final String PLATFORM_ATTR = "platform";
    private static final String NOT = "not";


    public DFTParser(WorkflowContext context) {
        super(context);
    }

    @Override
    protected int preprocessProperty(String uri, String localName, String qName, Map<String, String> attributeMap) throws SAXException {
        // The platform attribute is taken out of the map whether or not it matches.
        String platformAttr = attributeMap.remove(PLATFORM_ATTR);
        if (!matchesCurrentPlatform(platformAttr)) {
            // The platform in the tag didn't match the current platform. Skip this tag.
            return -1;
        }

        // DFO placeholders are expanded first and DFT placeholders second. Null means the '%'
        // delimiters are unbalanced.
        String s = StringUtils.ExpandPlaceholders(m_dfoTag.m_propValueBuffer.toString(), m_context.m_dfoPlaceholders, '%', StringUtils.ExpandType.KEEP_PLACEHOLDER_TOKEN);
        if (s == null) {
            throw new SAXException("The XML source file has mismatched placeholder delimiters.");
        }

        boolean normalizePath = false;
        for(String key : m_context.m_dftPlaceholders.keySet()) {
            // Only a value starting with a DFT placeholder named ...DIR or ...DIR32 is treated as
            // a path, for example "%XDIR%/./bin".
            if ((key.endsWith("DIR") || key.endsWith("DIR32")) && s.startsWith("%" + key + "%")) {
                normalizePath = true;
                break;
            }
        }

        //if the placeholder represents a directory path, normalize it lile /./ -> / and //->/
        s = StringUtils.ExpandPlaceholders(s, m_context.m_dftPlaceholders, '%', StringUtils.ExpandType.KEEP_PLACEHOLDER_TOKEN);
        if (s == null) {
            throw new SAXException("The XML source file has mismatched placeholder delimiters.");
        }
        if (normalizePath) {
            String normalizedPath = FileUtils.getNormalizedPath(s);
            if (normalizedPath == null) {
                // uh oh. getNormalizedFile failed because the directory does not exist. Lets create it and try again.
                File f = new File(s);
                String name = f.getName();
                // A last segment containing a dot is taken as a file name, so only dotless paths
                // are created as directories before the retry.
                if (name.indexOf('.') == -1) {
                    f.mkdirs();
                    normalizedPath = FileUtils.getNormalizedPath(s);
                }
            }
            // If normalization still fails, the expanded value is kept as it is.
            if (normalizedPath != null) {
                s = normalizedPath;
            }
        }
        m_dfoTag.m_propValueString  = s;
        return 0;
    }

    /**
     * A missing or empty attribute matches every platform. The value is lower-cased, names are
     * split on '|', and a leading "not" inverts the result. For example, "not a|b" matches any
     * platform except a and b.
     */
    private boolean matchesCurrentPlatform(String platformAttr) {
        if (platformAttr != null && platformAttr.length() != 0) {
            platformAttr = platformAttr.toLowerCase(Locale.ENGLISH);
            boolean invertResult = false;
            if (platformAttr.startsWith(NOT)) {
                // The platformAttr shows all platforms where we should NOT be
                platformAttr = platformAttr.substring(NOT.length()).trim();
                invertResult = true;
            }
            String[] platformNames = platformAttr.split("\\|");
            for (int i=0; i<platformNames.length; ++i) {
                String platformName = platformNames[i];
                if (m_context.m_platform.matches(platformName)) {
                    return !invertResult;
                }
            }
            // We made it through all of the platformNames and failed.
            return invertResult;
        }

        // No platform element means the tag always gets written, on any platform
        return true;
    }
}
