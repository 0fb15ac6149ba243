package com.torvevia.dfo;

import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoObjects;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX parser to parse the DFO files.
 * 
 */
public class DFOParser extends DefaultHandler {
    // Block types
    public static final String TAG_PROPERTY = "property";
    public static final String TAG_PROPERTYBAG = "propertybag";

    // Property type
    public static final String TYPE_ATTR_LONG = "Long";
    public static final String TYPE_ATTR_STRING = "String";
    public static final String TYPE_ATTR_BOOL = "Bool";
    public static final String TYPE_ATTR_DOUBLE = "Double";

    // Propertybag type
    public static final String TYPE_ATTR_ARRAY = "Array";
    public static final String TYPE_ATTR_BAG = "Bag";
    public static final String TYPE_ATTR_INFOOBJECT = "Infoobject";

    // DFO Attributes
    public static final String NAME_ATTR = "name";
    public static final String FLAGS_ATTR = "flags";
    public static final String TYPE_ATTR = "type";

    protected InfoObjects m_dfoInfoObjects = new InfoObjects();
    /**
     * Holds the enclosing bags of nested bags. It is empty while the parent is an info object's
     * own bag.
     */
    protected Stack<DFOPropertyBag> m_propBagStack = new Stack<DFOPropertyBag>();

    protected static class DFOTag {
        public String m_propName = null; // from attribute "name"
        public int m_propId = 0; // m_propName converted to int
        public String m_propType = null; // from attribute "type"
        public StringBuilder m_propValueBuffer = new StringBuilder();
        // m_propValueString retrieved from m_propValueBuffer in preprocessProperty(String,
        // String, String, Map)
        public String m_propValueString = null;
        public int m_propFlags = 0; // from attribute "flags"
        public Map<String, String> m_attributes = new HashMap<String, String>();
    }

    /**
     * The tag of the most recently started element. characters() and endElement() both act on this
     * single record, not on one per nesting depth.
     */
    protected DFOTag m_dfoTag = null;

    protected DFOPropertyBag m_parentPropBag = null;
    protected DFOInfoObject m_currInfoObject = null;

    public DFOParser() {
        m_dfoInfoObjects.initialize(null, null);
    }

    /**
     * Returns the <code>IInfoObjects</code> parsed out of the DFO file.
     * 
     * @return the <code>IInfoObjects</code> parsed out of the DFO file.
     */
    public IInfoObjects getDFOInfoObjects() {
        return m_dfoInfoObjects;
    }

    // Parsing callbacks below

    public void startDocument() throws SAXException {
        super.startDocument();
    }

    public void endDocument() throws SAXException {
        super.endDocument();
    }

    protected void dumpAttributes(Map<String, String> attributes) {
        System.out.println("\n====# of attributes: " + attributes.size());
        for (String key : attributes.keySet()) {
            System.out.println(key + " = " + attributes.get(key));
        }
        System.out.println("====\n");
    }

    /**
     * The regular SAX callback. It extracts the following attributes from the DFO
     * format file.
     * <p>
     * <code>name, type, flags</code>
     * </p>
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
        // A new tag per element drops the text and attributes collected for the previous element.
        m_dfoTag = new DFOTag();
        int nAttributes = attributes.getLength();
        for (int i = 0; i < nAttributes; i++) {
            String attrName = attributes.getQName(i);
            String attrValueString = attributes.getValue(attrName);
            // Attribute names match case-insensitively. Any other attribute is kept as a
            // miscellaneous attribute.
            if (TYPE_ATTR.equalsIgnoreCase(attrName)) {
                m_dfoTag.m_propType = attrValueString;
            } else if (NAME_ATTR.equalsIgnoreCase(attrName)) {
                m_dfoTag.m_propName = attrValueString;
                // An id of 0 marks the name as unknown, and the element is skipped below.
                m_dfoTag.m_propId = PropertyIDs.nameToID(m_dfoTag.m_propName);
            } else if (FLAGS_ATTR.equalsIgnoreCase(attrName)) {
                if (attrValueString != null && attrValueString.length() > 0) {
                    try {
                        // A flags value that is not numeric stops the whole parse.
                        m_dfoTag.m_propFlags = Integer.parseInt(attrValueString);
                    } catch (NumberFormatException nfe) {
                        throw new SAXException(nfe);
                    }
                }
            } else {
                m_dfoTag.m_attributes.put(attrName, attrValueString);
            }
        }

        if (m_dfoTag.m_propName == null || m_dfoTag.m_propName.length() == 0
            || m_dfoTag.m_propId == 0) {
            // Tags without a known property name are skipped
            return;
        }

        if (TAG_PROPERTYBAG.equalsIgnoreCase(qName)) {
            // An Infoobject bag starts a new info object and makes its bag the parent, without
            // touching the stack.
            if (TYPE_ATTR_INFOOBJECT.equalsIgnoreCase(m_dfoTag.m_propType)) {
                m_currInfoObject = new DFOInfoObject(m_dfoTag.m_propName, m_dfoTag.m_attributes);
                m_parentPropBag = m_currInfoObject.dfoproperties();
                m_dfoInfoObjects.add(m_currInfoObject);
            } else {
                // The current parent is saved so that endElement() can return to it.
                m_propBagStack.push(m_parentPropBag);
                m_parentPropBag =
                    m_parentPropBag.addProperties(Integer.valueOf(m_dfoTag.m_propId),
                        m_dfoTag.m_attributes);
            }
        } else if (TAG_PROPERTY.equalsIgnoreCase(qName)) {
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (m_dfoTag.m_propName == null || m_dfoTag.m_propName.length() == 0
            || m_dfoTag.m_propId == 0) {
            // Tags without a known property name are skipped
            return;
        }

        if (TAG_PROPERTYBAG.equalsIgnoreCase(qName)) {
            if (m_parentPropBag == null) {
                // Top-level property bag
                m_currInfoObject = null;
            } else {
                // Ending an info object's own bag finds the stack empty, so the parent is cleared.
                if (m_propBagStack.empty()) {
                    // First level of property bags
                    m_parentPropBag = null;
                } else {
                    m_parentPropBag = m_propBagStack.pop();
                }
            }
        } else if (TAG_PROPERTY.equalsIgnoreCase(qName)) {
            // A negative result from the hook skips the property entirely.
            if (preprocessProperty(uri, localName, qName, m_dfoTag.m_attributes) < 0) {
                // Extended class decided not to proceed
                return;
            }

            // Only preprocessProperty() sets m_propValueString, so an override that leaves it null
            // drops the property.
            if (m_dfoTag.m_propType == null || m_dfoTag.m_propValueString == null) {
                // Properties without a type or value are skipped
                return;
            }
            // Depending on the property types, convert the property value to an Object
            Object propValueObject = null;
            if (TYPE_ATTR_LONG.equalsIgnoreCase(m_dfoTag.m_propType)) {
                try {
                    // Long values are parsed as Integer, so text outside the int range is dropped.
                    // E.g. 3000000000 exceeds 2147483647 and is not added.
                    propValueObject = Integer.valueOf(m_dfoTag.m_propValueString);
                } catch (NumberFormatException nfe) {
                    // ignored
                }
            } else if (TYPE_ATTR_STRING.equalsIgnoreCase(m_dfoTag.m_propType)) {
                propValueObject = m_dfoTag.m_propValueString;
            } else if (TYPE_ATTR_BOOL.equalsIgnoreCase(m_dfoTag.m_propType)) {
                // Only 1, 0, true and false, in any case, are accepted. Any other text drops the
                // property.
                if (m_dfoTag.m_propValueString.equalsIgnoreCase("1")
                    || m_dfoTag.m_propValueString.equalsIgnoreCase("true")) {
                    propValueObject = Boolean.TRUE;
                } else if (m_dfoTag.m_propValueString.equalsIgnoreCase("0")
                    || m_dfoTag.m_propValueString.equalsIgnoreCase("false")) {
                    propValueObject = Boolean.FALSE;
                }
            } else if (TYPE_ATTR_DOUBLE.equalsIgnoreCase(m_dfoTag.m_propType)) {
                try {
                    propValueObject = Double.valueOf(m_dfoTag.m_propValueString);
                } catch (NumberFormatException nfe) {
                    // ignored
                }
            }
            // If propValueObject == null at this point, the type or value was not
            // recognized and the property is not added to m_parentPropBag.
            if (propValueObject != null) {
                m_parentPropBag.add(Integer.valueOf(m_dfoTag.m_propId), propValueObject,
                    m_dfoTag.m_propFlags, m_dfoTag.m_attributes);
            } else {
                // Unrecognized property type or value
                int breakpoint_anchor = -1;
            }
        }
    }

    /**
     * The regular SAX callback.
     */
    public void characters(char ch[], int start, int length) {
        // Text may arrive over several calls. All of it is appended to the current tag's buffer.
        m_dfoTag.m_propValueBuffer.append(ch, start, length);
    }

    /**
     * Save the instance vars to the local variables so that extended class(es) may
     * overwrite them.
     * 
     * @return 0 if the end element should be processed, -1 otherwise.
     */
    protected int preprocessProperty(String uri, String localName, String qName,
        Map<String, String> attributeMap) throws SAXException {
        // Retrieve the property value from the value buffer
        m_dfoTag.m_propValueString = m_dfoTag.m_propValueBuffer.toString();
        return 0;
    }
}
