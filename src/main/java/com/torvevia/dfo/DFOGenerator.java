/*
 * Builds a DFO XML document in memory from info objects and returns it as indented text. The
 * constructor creates a DOM document whose root element wraps everything. Each add call appends
 * one propertybag element per info object, and generateXML recursively writes its properties and
 * nested bags in an order set by PropIdComparator. toDFOString serializes the shared m_doc and
 * swaps placeholder attribute names for the real ones, so all add calls must come before it.
 */
package com.torvevia.dfo;

import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyBag;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xerces.dom.CoreDOMImplementationImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Class to generate DFO format files.
 * 
 */
public class DFOGenerator {
    /*
     * Placeholder attribute names. They are written into the DOM and replaced with
     * the real attribute names in toDFOString().
     */
    private static final String AAA_NAME_ATTR = "aaaname";
    private static final String BBB_TYPE_ATTR = "bbbtype";
    private static final String CCC_FLAGS_ATTR = "cccflags";

    // Prefix for miscellaneous attribute names; stripped again in toDFOString()
    private static final String MISCELLANEOUS_ATTR_PREFIX =
            "zzz" + ".initsmartservers.prefix.for.sorting.miscellaneous.attribute.names";

    // Namespace and localPartName for the top level element
    private static final String DFO_NAMESPACEURI =
            "http://www.plugins.example/" + "plugin_pin.xsd";
    private static final String DFO_TOPLEVELTAGNAME = "plugin";

    /**
     * Created once in the constructor; each add appends to its root element, so one generator
     * collects every object added to it.
     */
    private Document m_doc = null;

    public DFOGenerator() {
        // Null arguments make the main constructor fall back to DFO_NAMESPACEURI and
        // DFO_TOPLEVELTAGNAME.
        this(null, null);
    }

    /**
     * The main constructor.
     * 
     * @param namespaceURI the namespace URI of the top level DFO element.
     *        Default value is <code>DFO_NAMESPACEURI</code>.
     * @param qualifiedName the qualified name of the top level DFO element.
     * Default value is <code>DFO_TOPLEVELTAGNAME</code>.
     */
    public DFOGenerator(String namespaceURI, String qualifiedName) {
        DOMImplementation domImpl = new CoreDOMImplementationImpl();

        if (namespaceURI == null)
            namespaceURI = DFO_NAMESPACEURI;
        if (qualifiedName == null)
            qualifiedName = DFO_TOPLEVELTAGNAME;

        // A null doctype is passed, so the document has no DOCTYPE, only the root element that
        // later additions hang under.
        m_doc = domImpl.createDocument(namespaceURI, qualifiedName, null);
    }

    /**
     * Returns the generated DFO string.
     * 
     * @return the generated DFO string.
     * @throws Exception
     */
    public String toDFOString() throws Exception {
        OutputFormat format = new OutputFormat(m_doc);
        format.setIndenting(true);
        format.setIndent(4);
        // A line width of 0 turns off line wrapping, so long text values stay on one line.
        format.setLineWidth(0);
        Writer out = new StringWriter();

        XMLSerializer serializer = new XMLSerializer(out, format);
        serializer.serialize(m_doc);

        // Restore the real attribute names
        String xml = out.toString();
        // replaceAll works on the whole serialized text and reads its first argument as a regular
        // expression.
        xml = xml.replaceAll(AAA_NAME_ATTR, "name");
        xml = xml.replaceAll(BBB_TYPE_ATTR, "type");
        xml = xml.replaceAll(CCC_FLAGS_ATTR, "flags");
        // Removing the prefix restores each miscellaneous key as written, e.g. the prefix followed
        // by "owner" becomes "owner".
        xml = xml.replaceAll(MISCELLANEOUS_ATTR_PREFIX, "");

        return xml;
    }

    /**
     * Adds all the info objects to the DFO file.
     * 
     * @param objs <code>IInfoObjects</code>.
     */
    public void add(IInfoObjects objs) throws Exception {
        // Objects are added in iteration order, so the XML keeps the collection's order.
        for (Iterator iter = objs.iterator(); iter.hasNext();) {
            IInfoObject obj = (IInfoObject)iter.next();
            add(obj);
        }
    }

    /**
     * Adds one info object to the DFO file.
     * 
     * @param obj <code>IInfoObject</code>.
     */
    public void add(IInfoObject obj) throws Exception {
        // The element is filled with attributes first and attached to the root only further down.
        Element el = m_doc.createElement(DFOParser.TAG_PROPERTYBAG);

        String toplevelPropertyBagName = null;

        // A DFOInfoObject keeps the bag name read from a DFO file; any other info object uses its
        // title instead.
        if (obj instanceof DFOInfoObject) {
            DFOInfoObject dfoObj = (DFOInfoObject)obj;
            toplevelPropertyBagName = dfoObj.getTopLevelPropertyBagName();
        } else {
            toplevelPropertyBagName = obj.getTitle();
        }

        el.setAttribute(AAA_NAME_ATTR, toplevelPropertyBagName);
        el.setAttribute(BBB_TYPE_ATTR, DFOParser.TYPE_ATTR_INFOOBJECT);
        el.setAttribute(CCC_FLAGS_ATTR, "0");

        IProperties props = obj.properties();

        // Bag-level miscellaneous attributes exist only on DFOPropertyBag, so other property sets
        // add none.
        if (props instanceof DFOPropertyBag) {
            DFOPropertyBag dfoPropBag = (DFOPropertyBag)props;
            generateXMLAttributes(el, dfoPropBag.attributes());
        }

        // Creates a root DFO element for each info object
        Node rootElement = m_doc.getDocumentElement();
        rootElement.appendChild(el);
        // A null order list makes the top-level properties sort by plain numeric ID.
        generateXML(el, props, null);
    }

    /**
     * Orders property IDs by their position in a given list; IDs not in the list
     * come after, in ascending numeric order.
     */
    private static class PropIdComparator implements Comparator {
        private List<Integer> m_propIds = null;

        /*
         * To make the output looks better, we always output ID / Name / Value for
         * relationship IDs in the following order.
         */
        public static List<Integer> s_relPropIds = new ArrayList<Integer>();
        static {
            s_relPropIds.add(PropertyIDs.SI_ID);
            s_relPropIds.add(PropertyIDs.SI_NAME);
            s_relPropIds.add(PropertyIDs.SI_VALUE);
        }

        public PropIdComparator(List<Integer> propIds) {
            m_propIds = propIds;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof PropIdComparator)) {
                return false;
            }
            PropIdComparator other = (PropIdComparator)obj;
            return m_propIds.equals(other.m_propIds);
        }

        public int hashCode() {
            return m_propIds.hashCode();
        }

        /**
         * Listed IDs come first by list position, unlisted ones after in numeric order. With list
         * [5, 3]: compare(3, 5) gives 1, so 5 sorts first; compare(3, 9) gives -1; compare(9, 7)
         * gives 2, so 7 precedes 9.
         */
        public int compare(Object o1, Object o2) {
            Integer i1 = (Integer)o1;
            Integer i2 = (Integer)o2;
            int idx1 = -1;
            int idx2 = -1;

            if (m_propIds != null) {
                idx1 = m_propIds.indexOf(o1);
                idx2 = m_propIds.indexOf(o2);
            }

            if (idx1 == -1) {
                if (idx2 == -1) {
                    return i1.intValue() - i2.intValue();
                }
                return 1;
            }
            if (idx2 == -1) {
                return -1;
            }

            return (idx1 - idx2);
        }
    }

    /**
     * Recursively generates the XML elements.
     * 
     * @param xmlNode parent xml Node.
     * @param properties <code>IProperties</code> to be written.
     */
    private void generateXML(Node xmlNode, IProperties properties, List<Integer> propIdOrder)
        throws Exception {

        // The key set is copied into an array because only the copy can be sorted with the
        // comparator.
        Set<Integer> propIds = properties.keySet();
        Integer[] sortedPropIds = new Integer[0];
        sortedPropIds = propIds.toArray(sortedPropIds);

        PropIdComparator comparator = new PropIdComparator(propIdOrder);
        Arrays.sort(sortedPropIds, comparator);

        for (int i = 0; i < sortedPropIds.length; i++) {
            Integer propId = new Integer(sortedPropIds[i]);
            IProperty prop = (IProperty)properties.get(propId);

            Object value = prop.getValue();

            Element el = null;

            // A property with a null value produces no element and is left out of the output.
            if (value != null) {
                if (value instanceof String || value instanceof Boolean
                    || value instanceof Integer) {
                    el = m_doc.createElement(DFOParser.TAG_PROPERTY);

                    String type = null;
                    if (value instanceof String) {
                        type = DFOParser.TYPE_ATTR_STRING;
                    } else if (value instanceof Boolean) {
                        type = DFOParser.TYPE_ATTR_BOOL;
                    } else if (value instanceof Integer) {
                        // Integer values are written with the Long type, which DFOParser reads
                        // back as Integer.
                        type = DFOParser.TYPE_ATTR_LONG;
                    }

                    int flags = 0;
                    if (((Property)prop).isEncrypted()) {
                        // encrypted property flag
                        flags |= 0x800000;
                    }

                    // The element name comes from mapping the numeric ID back to its property
                    // name, the reverse of the parser's name-to-ID step.
                    el.setAttribute(AAA_NAME_ATTR, PropertyIDs.idToName(propId));
                    el.setAttribute(BBB_TYPE_ATTR, type);
                    el.setAttribute(CCC_FLAGS_ATTR, Integer.toString(flags));

                    if (prop instanceof DFOPropertyBag.DFOProperty) {
                        DFOPropertyBag.DFOProperty dfoProp = (DFOPropertyBag.DFOProperty)prop;
                        generateXMLAttributes(el, dfoProp.attributes());
                    }

                    // Boolean values serialize as "true" or "false", which the parser accepts for
                    // the Bool type.
                    Text text = m_doc.createTextNode(value.toString());

                    el.appendChild(text);
                } else if (value instanceof PropertyBag) {
                    el = m_doc.createElement(DFOParser.TAG_PROPERTYBAG);
                    el.setAttribute(AAA_NAME_ATTR, PropertyIDs.idToName(propId));

                    IProperties propbag = (IProperties)value;

                    // A bag holding SI_TOTAL is written as an Array; any other bag is written as a
                    // Bag.
                    if (propbag.containsKey(PropertyIDs.SI_TOTAL)) {
                        el.setAttribute(BBB_TYPE_ATTR, DFOParser.TYPE_ATTR_ARRAY);
                    } else {
                        el.setAttribute(BBB_TYPE_ATTR, DFOParser.TYPE_ATTR_BAG);
                    }

                    el.setAttribute(CCC_FLAGS_ATTR, "0");

                    if (propbag instanceof DFOPropertyBag) {
                        generateXMLAttributes(el, ((DFOPropertyBag)propbag).attributes());
                    }

                    // Nested bags are ordered by s_relPropIds, so ID, Name and Value come first
                    // and the rest follow numerically.
                    generateXML(el, propbag, PropIdComparator.s_relPropIds);
                } else {
                    // Any other value type, Double included, stops generation with an exception,
                    // and elements added so far stay in m_doc.
                    throw new RuntimeException("Unrecognized property type: "
                        + value.getClass().getName());
                }
            }
            // el stays null only when the value was null, so such properties add nothing to the
            // parent.
            if (el != null) {
                xmlNode.appendChild(el);
            }
        }
    }

    /**
     * Generates the miscellaneous attributes.
     * 
     * @param el target <code>Element</code>.
     */
    private void generateXMLAttributes(Element el, Map<String, String> attributes) {
        // A null element or map leaves the element unchanged.
        if (el == null || attributes == null) {
            return;
        }

        for (String attrKey : attributes.keySet()) {
            String attrValue = attributes.get(attrKey);

            // The prefix tags these as miscellaneous attributes; toDFOString strips it again after
            // serializing.
            el.setAttribute(MISCELLANEOUS_ATTR_PREFIX + attrKey, attrValue);
        }
    }

}
