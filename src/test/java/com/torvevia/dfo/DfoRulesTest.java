/*
 * Tests that a DFO document parsed through DFOParser as a SAX handler, written back by
 * DFOGenerator and parsed again, keeps its values, types, flags, nested bags and key set. Also
 * tests that StringUtils.ExpandPlaceholders replaces known %TOKEN% markers, keeps unknown ones and
 * returns null when a marker is left open.
 */
package com.torvevia.dfo;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.torvevia.foundation.stringutils.StringUtils;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The rules the DFO parser and generator rest on. */
class DfoRulesTest {
    /**
     * One Generic info object with String, Long and Bool properties, a property with a nonzero
     * flags value, and a relationships bag holding an Array whose entry "1" carries a placeholder
     * SI_ID and whose SI_TOTAL is 1.
     */
    private static final String DFO = "<plugin>"
        + "<propertybag name=\"Generic\" type=\"Infoobject\" flags=\"0\">"
        + "<property name=\"SI_CUID\" type=\"String\" flags=\"0\">AbCdEf.gh12</property>"
        + "<property name=\"SI_OBTYPE\" type=\"Long\" flags=\"0\">52</property>"
        + "<property name=\"SI_DISABLED\" type=\"Bool\" flags=\"0\">false</property>"
        + "<property name=\"SI_SECRET_NOTE\" type=\"String\" flags=\"8388608\">x</property>"
        + "<propertybag name=\"SI_RELATIONSHIPS\" type=\"Bag\" flags=\"0\">"
        + "<propertybag name=\"SI_ADM_SET_CONTAINER_INSTALL\" type=\"Array\" flags=\"0\">"
        + "<propertybag name=\"1\" type=\"Bag\" flags=\"0\">"
        + "<property name=\"SI_ID\" type=\"String\" flags=\"0\">%INSTALL_CUID%</property></propertybag>"
        + "<property name=\"SI_TOTAL\" type=\"Long\" flags=\"0\">1</property>"
        + "</propertybag></propertybag></propertybag></plugin>";

    /**
     * The parser is passed to SAX as its handler, and the collected objects are read from it only
     * after parse has returned.
     */
    private static IInfoObjects parse(String xml) throws Exception {
        DFOParser parser = new DFOParser();
        SAXParserFactory.newInstance().newSAXParser()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), parser);
        return parser.getDFOInfoObjects();
    }

    @Test
    void aParsedFileIsWrittenBackWithTheSameProperties() throws Exception {
        IInfoObjects objs = parse(DFO);
        DFOGenerator generator = new DFOGenerator();
        generator.add(objs);
        // The assertions read this second parse, so they check what survives a full write and read
        // rather than the first parse alone.
        IInfoObjects again = parse(generator.toDFOString());

        assertEquals(1, again.size());
        IProperties props = ((IInfoObject)again.get(0)).properties();
        assertEquals("AbCdEf.gh12", props.getString(PropertyIDs.SI_CUID));
        assertEquals(52, props.getInt(PropertyIDs.SI_OBTYPE));
        // A Bool property comes back as a Boolean object, not as the text "false".
        assertEquals(Boolean.FALSE, props.getProperty(PropertyIDs.SI_DISABLED).getValue());
        // The flags attribute must survive the round trip as well as the value.
        assertEquals(8388608, props.getProperty("SI_SECRET_NOTE").getFlags());
        IProperties edge = props.getProperties(PropertyIDs.SI_RELATIONSHIPS)
            .getProperties(PropertyIDs.SI_ADM_SET_CONTAINER_INSTALL);
        assertEquals(1, edge.getInt(PropertyIDs.SI_TOTAL));
        // The placeholder is kept as literal text, since parsing and generating do not expand it.
        assertEquals("%INSTALL_CUID%", edge.getProperties("1").getString(PropertyIDs.SI_ID));
        // Equal key sets mean the round trip neither dropped nor added properties.
        assertEquals(((IInfoObject)objs.get(0)).properties().keySet(), props.keySet());
    }

    @Test
    void placeholderExpansionKeepsUnknownTokensAndRefusesUnbalancedOnes() {
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("NODE_NAME", "node1");
        // Known NODE_NAME becomes node1, unknown INSTALL_NAME stays with its percent signs, and
        // the doubled "%%" after 100 comes out as one "%".
        assertEquals("node1_%INSTALL_NAME%_100%", StringUtils.ExpandPlaceholders(
            "%NODE_NAME%_%INSTALL_NAME%_100%%", placeholders));
        // The trailing %INSTALL_NAME has no closing percent sign, so the whole expansion yields
        // null.
        assertNull(StringUtils.ExpandPlaceholders("%NODE_NAME%_%INSTALL_NAME", placeholders));
    }
}
