// Stand-in for the platform's client/server protocol, written for this program's calls: the SDK
// client stand-in and the stand-in CMS (standin.cms.Main) talk through it.
package standin.cms;

import com.crystaldecisions.celib.misc.InetAddressHelper;
import com.crystaldecisions.enterprise.ocaframework.OCAFrameworkException;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.crystaldecisions.sdk.properties.internal.SDKPropertyBag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One connection to the CMS; a request and its answer are Java-serialised objects. The
 * operations: "logon" (user, password, authentication) or (token), "query" (text) answers a list
 * of objects, "commit" (list of changes, strict, rename pattern) answers the committed objects'
 * SI_ID/SI_CUID/SI_NAME (null for a change that failed; a new object sent with a negative SI_ID
 * stands for the id it gets, in the relations of what the connection commits), "newCUIDs" (n)
 * answers a String[], "logoff". Objects travel as maps keyed by upper-case property name, nested
 * bags as nested maps.
 */
public class Wire {
    public static final int DEFAULT_PORT = 6400;

    public static class Request implements Serializable {
        private static final long serialVersionUID = 1L;
        final String m_op;
        final Object[] m_args;

        Request(String op, Object[] args) {
            m_op = op;
            m_args = args;
        }
    }

    /** The value of an operation; errors say it (or, for a commit, some change) failed. */
    public static class Answer implements Serializable {
        private static final long serialVersionUID = 1L;
        public final Object m_value;
        public final List<String> m_errors;
        public final List<String> m_warnings;

        Answer(Object value, List<String> errors, List<String> warnings) {
            m_value = value;
            m_errors = errors;
            m_warnings = warnings;
        }
    }

    /** One object of a commit: its top-level properties, the ones removed, and whether to delete it. */
    public static class Change implements Serializable {
        private static final long serialVersionUID = 1L;
        final Map<String, Object> m_props;
        final List<String> m_removed;
        final boolean m_delete;

        public Change(Map<String, Object> props, List<String> removed, boolean delete) {
            m_props = props;
            m_removed = removed;
            m_delete = delete;
        }
    }

    private final Socket m_socket;
    private final ObjectOutputStream m_out;
    private final ObjectInputStream m_in;

    private Wire(Socket socket) throws IOException {
        m_socket = socket;
        m_out = new ObjectOutputStream(socket.getOutputStream());
        m_out.flush();
        m_in = new ObjectInputStream(socket.getInputStream());
    }

    /**
     * Connects to "host[:port]" (port 6400 when none is given). A CMS that cannot be reached gives
     * an SDKException caused by an OCAFrameworkException.
     */
    public static Wire connect(String cms) throws SDKException {
        int portIndex = InetAddressHelper.findPortIndex(cms);
        String host = portIndex < 0 ? cms : cms.substring(0, portIndex);
        try {
            int port = portIndex < 0 ? DEFAULT_PORT : Integer.parseInt(cms.substring(portIndex + 1));
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host.replaceAll("^\\[|\\]$", ""), port), 10000);
            return new Wire(socket);
        } catch (IOException | RuntimeException e) {
            throw unreachable(cms, e);
        }
    }

    private static SDKException unreachable(String cms, Exception e) {
        String text = "The CMS " + cms + " cannot be reached: " + e.getMessage();
        return new SDKException(text, new OCAFrameworkException(text, e));
    }

    /** Sends the request and returns the answer, errors included. */
    public synchronized Answer send(String op, Object... args) throws SDKException {
        try {
            m_out.writeObject(new Request(op, args));
            m_out.flush();
            m_out.reset();
            return (Answer)m_in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw unreachable(m_socket.getRemoteSocketAddress().toString(), e);
        }
    }

    /** Sends the request and returns its value; errors are thrown. */
    public Object call(String op, Object... args) throws SDKException {
        Answer answer = send(op, args);
        if (!answer.m_errors.isEmpty()) {
            throw new SDKException(String.join(System.lineSeparator(), answer.m_errors));
        }
        return answer.m_value;
    }

    public void close() {
        try {
            m_socket.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    /** The properties as a map keyed by upper-case name, nested bags as nested maps. */
    public static Map<String, Object> toMap(IProperties props) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Object id : props.keySet()) {
            Object value = ((IProperty)props.get(id)).getValue();
            map.put(PropertyIDs.idToName((Integer)id).toUpperCase(),
                value instanceof IProperties ? toMap((IProperties)value) : value);
        }
        return map;
    }

    /**
     * The entries "1".."n" of the object's relation bags (Query.RELATIONS), each the id of an object
     * it names; setValue changes that id.
     */
    @SuppressWarnings("unchecked")
    public static List<Map.Entry<String, Object>> relationEntries(Map<String, Object> obj) {
        List<Map.Entry<String, Object>> entries = new ArrayList<Map.Entry<String, Object>>();
        for (String relation : Query.RELATIONS.values()) {
            if (obj.get(relation) instanceof Map) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>)obj.get(relation)).entrySet()) {
                    if (e.getKey().matches("\\d+") && e.getValue() instanceof Integer) {
                        entries.add(e);
                    }
                }
            }
        }
        return entries;
    }

    /** The map as a property bag, nested maps as nested bags. */
    @SuppressWarnings("unchecked")
    public static SDKPropertyBag toBag(Map<String, Object> map) {
        SDKPropertyBag bag = new SDKPropertyBag();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object value = e.getValue();
            bag.add(e.getKey(), value instanceof Map ? toBag((Map<String, Object>)value) : value, 0);
        }
        return bag;
    }
}
