/*
 * SAX parser hook that expands the workflow context's '%'-delimited DFO placeholders in each
 * property value before the value is stored on the current tag.
 */
package com.torvevia.smartservers.dfofile;

import com.torvevia.dfo.DFOParser;
import com.torvevia.foundation.stringutils.StringUtils;
import com.torvevia.smartservers.workflow.WorkflowContext;

import java.util.Map;

import org.xml.sax.SAXException;

public class SimpleDFTParser extends DFOParser {
    protected WorkflowContext m_context = null;

    public SimpleDFTParser(WorkflowContext context) {
        m_context = context;
    }

    protected int preprocessProperty(String uri, String localName, String qName, Map<String, String> attributeMap) throws SAXException {
        String s = StringUtils.ExpandPlaceholders(m_dfoTag.m_propValueBuffer.toString(), m_context.m_dfoPlaceholders, '%', StringUtils.ExpandType.KEEP_PLACEHOLDER_TOKEN);
        if (s == null) {
            throw new SAXException("The XML source file has mismatched placeholder delimiters.");
        }

        // Storing the expanded text and returning 0 keeps the property, whereas DFTParser returns
        // -1 to skip one.
        m_dfoTag.m_propValueString = s;
        return 0;
    }
}
