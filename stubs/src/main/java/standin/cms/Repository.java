// Stand-in for the platform's CMS repository, written from this program's calls.
package standin.cms;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.torvevia.dfo.DFOInfoObject;
import com.torvevia.dfo.DFOParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * The objects of the CMS, each a map keyed by upper-case property name, kept in one file
 * (Java serialisation of the list, rewritten after each commit) or in memory.
 */
class Repository {
    /** The kinds the CMS creates, each with its SI_OBTYPE, which is also the id of its folder. */
    private static final Map<String, Integer> KINDS = Map.of("Server", 16, "ServiceContainer", 52,
        "Install", 53, "Service", 55, "EnterpriseNode", 59, "ServiceCategory", 61,
        "DeploymentFile", 66, "LicenseKey", 45);

    /** The properties every object has. */
    private static final List<String> IDENTITY = List.of("SI_ID", "SI_CUID", "SI_NAME", "SI_KIND",
        "SI_OBTYPE", "SI_PARENTID");

    /** Commands sent with an object and the computed relations: never stored. */
    private static final List<String> NOT_STORED = List.of("SI_ID", "SI_FORCE_DELETE",
        "SI_FORCE_UPDATE_CONTENT", "SI_INSTALL_ENTNODE", "SI_INSTALLED_SERVICES", "SI_INSTALLED_CONTAINERS",
        "SI_HOSTED_SERVICES", "SI_CONFIGURED_CONTAINERS");

    private static final SecureRandom s_random = new SecureRandom();

    private final File m_file;
    private ArrayList<Map<String, Object>> m_objects;
    private int m_lastID;

    /** Reads the file, or starts afresh when there is none, it is to be reinitialised, or it is null. */
    @SuppressWarnings("unchecked")
    Repository(File file, boolean reinitialize) throws IOException, ClassNotFoundException {
        m_file = file;
        if (file != null && file.isFile() && !reinitialize) {
            m_objects = (ArrayList<Map<String, Object>>)read(Files.readAllBytes(file.toPath()));
        } else {
            m_objects = new ArrayList<Map<String, Object>>();
            m_objects.add(object(4, "Cluster", "Cluster", 0, 0));
            m_objects.get(0).put("SI_GUID", newCUID());
            m_objects.get(0).put("SI_FIPS_MODE", false);
            m_objects.add(object(12, "Administrator", "User", 18, 4));
            m_objects.get(1).put("SI_PASSWORD", "");
            String[] folders = {"Servers", "Service Containers", "Installs", "Services",
                "Enterprise Nodes", "Service Categories", "Deployment Files", "License Keys"};
            int[] ids = {16, 52, 53, 55, 59, 61, 66, 45};
            for (int i = 0; i < ids.length; i++) {
                m_objects.add(object(ids[i], folders[i], "Folder", 1, 4));
            }
        }
        for (Map<String, Object> obj : m_objects) {
            m_lastID = Math.max(m_lastID, (Integer)obj.get("SI_ID"));
        }
        save();
    }

    private static Map<String, Object> object(int id, String name, String kind, int obtype, int parent) {
        Map<String, Object> obj = new LinkedHashMap<String, Object>();
        obj.put("SI_ID", id);
        obj.put("SI_CUID", newCUID());
        obj.put("SI_NAME", name);
        obj.put("SI_KIND", kind);
        obj.put("SI_OBTYPE", obtype);
        obj.put("SI_PARENTID", parent);
        return obj;
    }

    static String newCUID() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder cuid = new StringBuilder("A");
        for (int i = 0; i < 22; i++) {
            cuid.append(chars.charAt(s_random.nextInt(chars.length())));
        }
        return cuid.toString();
    }

    synchronized List<Map<String, Object>> query(String query) {
        return Query.run(query, m_objects);
    }

    /** Refuses a user that does not exist, a wrong password or another authentication. */
    synchronized void logon(String user, String password, String authentication) {
        if (!"secEnterprise".equalsIgnoreCase(authentication)) {
            throw new IllegalStateException("The authentication " + authentication + " is not supported.");
        }
        for (Map<String, Object> obj : m_objects) {
            if ("User".equals(obj.get("SI_KIND")) && user != null
                && user.equalsIgnoreCase((String)obj.get("SI_NAME"))
                && Objects.equals(obj.get("SI_PASSWORD"), password == null ? "" : password)) {
                return;
            }
        }
        throw new IllegalStateException("Logon failed: the user name or the password is not valid.");
    }

    /**
     * Registers this CMS as a server object (found again by name, kind aps), alive; every other
     * server is marked not alive, as none runs in this stand-in.
     *
     * @return the id of the object.
     */
    synchronized int register(String name, int port, boolean tempMode) throws IOException {
        Map<String, Object> own = null;
        for (Map<String, Object> obj : m_objects) {
            if (Objects.equals(obj.get("SI_OBTYPE"), 16)) {
                obj.put("SI_SERVER_IS_ALIVE", false);
                if ("aps".equals(obj.get("SI_SERVER_KIND")) && name.equals(obj.get("SI_NAME"))) {
                    own = obj;
                }
            }
        }
        if (own == null) {
            own = create(new LinkedHashMap<String, Object>(Map.of("SI_KIND", "Server", "SI_NAME", name,
                "SI_FRIENDLY_NAME", name, "SI_SERVER_KIND", "aps", "SI_SERVER_ABBREVIATION", "cms")));
            if (!tempMode) {
                own.put("SI_ENTERPRISENODE", new LinkedHashMap<String, Object>(Map.of("SI_TOTAL", 0)));
            }
        }
        own.put("SI_SERVER_NAME", "127.0.0.1:" + port);
        own.put("SI_PID", (int)ProcessHandle.current().pid());
        own.put("SI_SERVER_IS_ALIVE", true);
        save();
        return (Integer)own.get("SI_ID");
    }

    synchronized void setAlive(int id, boolean alive) throws IOException {
        Map<String, Object> obj = find(id, null);
        if (obj != null) {
            obj.put("SI_SERVER_IS_ALIVE", alive);
        }
        save();
    }

    /**
     * Applies the changes in order. A change that is refused changes nothing and gives an error;
     * a strict commit with any error changes nothing at all. The answer holds, per change, the
     * committed object's SI_ID, SI_CUID and SI_NAME, or null. A new object sent with a negative
     * SI_ID adds that number and its id to newIDs (the connection's); then the committed objects'
     * relations name each new object by its id, the objects whose relations name a deleted
     * object are deleted with it, and no feature keeps an edge to a deleted object.
     */
    synchronized Wire.Answer commit(List<Wire.Change> changes, boolean strict, String renamePattern,
        Map<Integer, Integer> newIDs) throws IOException, ClassNotFoundException {
        byte[] before = strict ? write(m_objects) : null;
        Map<Integer, Integer> given = new HashMap<Integer, Integer>(newIDs);
        Set<Object> deleted = new HashSet<Object>(); // ids and CUIDs
        List<String> errors = new ArrayList<String>();
        List<String> warnings = new ArrayList<String>();
        List<Map<String, Object>> committed = new ArrayList<Map<String, Object>>();
        for (Wire.Change change : changes) {
            byte[] beforeChange = strict ? null : write(m_objects);
            try {
                Map<String, Object> obj = apply(change, renamePattern, warnings);
                if (change.m_delete) {
                    deleted.addAll(List.of(obj.get("SI_ID"), obj.get("SI_CUID")));
                } else if (change.m_props.get("SI_ID") instanceof Integer id && id < 0) {
                    given.put(id, (Integer)obj.get("SI_ID"));
                }
                Map<String, Object> ids = new LinkedHashMap<String, Object>();
                for (String key : List.of("SI_ID", "SI_CUID", "SI_NAME")) {
                    ids.put(key, obj.get(key));
                }
                committed.add(ids);
            } catch (RuntimeException e) {
                errors.add(e.getMessage() != null ? e.getMessage() : e.toString());
                committed.add(null);
                if (!strict) {
                    restore(beforeChange);
                }
            }
        }
        for (Map<String, Object> ids : committed) {
            Map<String, Object> obj = ids == null ? null : find(ids.get("SI_ID"), null);
            if (obj != null) {
                for (Map.Entry<String, Object> e : Wire.relationEntries(obj)) {
                    e.setValue(given.getOrDefault(e.getValue(), (Integer)e.getValue()));
                }
            }
        }
        for (int n = -1; n != deleted.size(); ) {
            n = deleted.size();
            for (Map<String, Object> obj : new ArrayList<Map<String, Object>>(m_objects)) {
                if (Wire.relationEntries(obj).stream().anyMatch(e -> deleted.contains(e.getValue()))) {
                    m_objects.remove(obj);
                    deleted.addAll(List.of(obj.get("SI_ID"), obj.get("SI_CUID")));
                }
            }
        }
        for (Map<String, Object> obj : m_objects) {
            Query.FEATURE_RELATIONS.values().forEach(edges -> edges.values()
                .forEach(edge -> removeEdges(obj, edge, deleted::contains)));
        }
        if (strict && !errors.isEmpty()) {
            restore(before);
            committed = new ArrayList<Map<String, Object>>(Collections.nCopies(changes.size(), null));
        } else {
            newIDs.putAll(given);
        }
        save();
        return new Wire.Answer(committed, errors, warnings);
    }

    /** Puts the objects back; the ids given out meanwhile stay used. */
    @SuppressWarnings("unchecked")
    private void restore(byte[] objects) throws IOException, ClassNotFoundException {
        m_objects = (ArrayList<Map<String, Object>>)read(objects);
    }

    private Map<String, Object> apply(Wire.Change change, String renamePattern, List<String> warnings) {
        Map<String, Object> props = change.m_props;
        Map<String, Object> obj = find(props.get("SI_ID"), props.get("SI_CUID"));
        if (change.m_delete) {
            if (obj == null) {
                throw new IllegalStateException("The object " + props.get("SI_NAME") + " (id "
                    + props.get("SI_ID") + ") does not exist.");
            }
            if (Boolean.TRUE.equals(obj.get("SI_SERVER_IS_ALIVE"))
                && !Boolean.TRUE.equals(props.get("SI_FORCE_DELETE"))) {
                throw new IllegalStateException("The server " + obj.get("SI_NAME")
                    + " is running; it is deleted only with SI_FORCE_DELETE.");
            }
            m_objects.remove(obj);
            return obj;
        }
        boolean isNew = obj == null;
        Object name = isNew ? null : obj.get("SI_NAME");
        Object parent = isNew ? null : obj.get("SI_PARENTID");
        if (isNew) {
            obj = create(props);
        } else {
            unrelate(obj, props);
            merge(obj, props);
        }
        for (String key : change.m_removed) {
            if (!IDENTITY.contains(key)) {
                obj.remove(key);
            }
        }
        if (isNew || !Objects.equals(name, obj.get("SI_NAME")) || !Objects.equals(parent, obj.get("SI_PARENTID"))) {
            makeNameUnique(obj, renamePattern, warnings);
        }
        if ("DeploymentFile".equals(obj.get("SI_KIND"))) {
            deploy(obj);
        }
        return obj;
    }

    /** The object of that id (and CUID, when given), else the object of that CUID. */
    private Map<String, Object> find(Object id, Object cuid) {
        for (Map<String, Object> obj : m_objects) {
            if (id instanceof Integer && (Integer)id != 0 && id.equals(obj.get("SI_ID"))
                && (cuid == null || cuid.equals(obj.get("SI_CUID")))) {
                return obj;
            }
        }
        for (Map<String, Object> obj : m_objects) {
            if (cuid != null && cuid.equals(obj.get("SI_CUID"))) {
                return obj;
            }
        }
        return null;
    }

    /**
     * An install or server committed with a relation to features: a feature the relation no
     * longer lists (by SI_CUID) loses its edge to the object.
     */
    private void unrelate(Map<String, Object> obj, Map<String, Object> props) {
        Query.FEATURE_RELATIONS.getOrDefault(obj.get("SI_KIND"), Map.of()).forEach((relation, edge) -> {
            List<Map<String, Object>> listed = Query.entries(props.get(relation));
            if (listed != null) {
                Set<Object> kept = new HashSet<Object>();
                listed.forEach(e -> kept.add(e.get("SI_CUID")));
                for (Map<String, Object> feature : m_objects) {
                    if (!kept.contains(feature.get("SI_CUID"))) {
                        removeEdges(feature, edge, obj.get("SI_CUID")::equals);
                    }
                }
            }
        });
    }

    /** Takes the entries whose SI_ID (a CUID) matches out of the object's edge. */
    @SuppressWarnings("unchecked")
    private static void removeEdges(Map<String, Object> obj, String edge, Predicate<Object> named) {
        List<Map<String, Object>> entries = Query.edges(obj, edge);
        if (entries.removeIf(e -> named.test(e.get("SI_ID")))) {
            ((Map<String, Object>)obj.get("SI_RELATIONSHIPS")).put(edge, Query.array(entries));
        }
    }

    /**
     * A deployment file's relationships: an edge keeps the entries the file does not name (by
     * SI_ID), any other relationship is replaced.
     */
    @SuppressWarnings("unchecked")
    private static void joinRelationships(Map<String, Object> obj, Map<String, Object> props) {
        if (obj.get("SI_RELATIONSHIPS") instanceof Map && props.get("SI_RELATIONSHIPS") instanceof Map) {
            Map<String, Object> joined =
                new LinkedHashMap<String, Object>((Map<String, Object>)obj.get("SI_RELATIONSHIPS"));
            ((Map<String, Object>)props.get("SI_RELATIONSHIPS")).forEach((edge, value) -> {
                List<Map<String, Object>> entries = Query.entries(joined.get(edge));
                List<Map<String, Object>> named = Query.entries(value);
                if (entries != null && named != null) {
                    entries.removeIf(e -> named.stream()
                        .anyMatch(n -> Objects.equals(n.get("SI_ID"), e.get("SI_ID"))));
                    entries.addAll(named);
                    value = Query.array(entries);
                }
                joined.put(edge, value);
            });
            props.put("SI_RELATIONSHIPS", joined);
        }
    }

    private static void merge(Map<String, Object> obj, Map<String, Object> props) {
        for (Map.Entry<String, Object> e : props.entrySet()) {
            if (!NOT_STORED.contains(e.getKey())) {
                obj.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * A new object: SI_KIND from the properties, else from SI_OBTYPE; SI_OBTYPE and SI_PARENTID
     * from the kind unless given; a new SI_ID, and a new SI_CUID unless given.
     */
    private Map<String, Object> create(Map<String, Object> props) {
        Object kind = props.get("SI_KIND");
        if (kind == null) {
            for (Map.Entry<String, Integer> e : KINDS.entrySet()) {
                if (e.getValue().equals(props.get("SI_OBTYPE"))) {
                    kind = e.getKey();
                }
            }
        }
        Integer folder = KINDS.get(kind);
        if (kind == null || folder == null && !(props.containsKey("SI_OBTYPE") && props.containsKey("SI_PARENTID"))) {
            throw new IllegalStateException("The object " + props.get("SI_NAME") + " ("
                + props.get("SI_CUID") + ") has no kind the CMS knows (SI_KIND " + kind + ").");
        }
        String cuid = props.get("SI_CUID") instanceof String ? (String)props.get("SI_CUID") : newCUID();
        // named by its CUID until the properties give a name
        Map<String, Object> obj = object(++m_lastID, cuid, (String)kind, folder == null ? 0 : folder,
            folder == null ? 0 : folder);
        obj.put("SI_CUID", cuid);
        merge(obj, props);
        m_objects.add(obj);
        return obj;
    }

    /**
     * Refuses a name that another object of the same folder has (case ignored), unless a rename
     * pattern is given: then "%1" is the name and "%2" the smallest number from 2 that is free.
     */
    private void makeNameUnique(Map<String, Object> obj, String renamePattern, List<String> warnings) {
        String name = String.valueOf(obj.get("SI_NAME"));
        if (!isTaken(name, obj)) {
            return;
        }
        if (renamePattern == null) {
            throw new IllegalStateException("An object named " + name + " already exists in folder "
                + obj.get("SI_PARENTID") + ".");
        }
        for (int n = 2; ; n++) {
            String candidate = renamePattern.replace("%1", name).replace("%2", Integer.toString(n));
            if (!isTaken(candidate, obj)) {
                obj.put("SI_NAME", candidate);
                warnings.add("The object " + name + " was renamed to " + candidate + ".");
                return;
            }
        }
    }

    private boolean isTaken(String name, Map<String, Object> self) {
        for (Map<String, Object> obj : m_objects) {
            if (obj != self && Objects.equals(obj.get("SI_PARENTID"), self.get("SI_PARENTID"))
                && name.equalsIgnoreCase(String.valueOf(obj.get("SI_NAME")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates or updates each info object of the deployment file's DFO content by SI_CUID (its
     * top-level properties overwrite) and sets the file's SI_DFO_CUID to the first one's CUID.
     * The objects of a main file (not a fragment) record its name in SI_FILENAME.
     */
    private void deploy(Map<String, Object> file) {
        Object content = file.get("SI_DFO_CONTENT");
        if (content == null) {
            return;
        }
        String firstCUID = null;
        boolean main = !String.valueOf(file.get("SI_NAME")).contains("_dfo_frag");
        for (Object parsed : parse(file.get("SI_NAME"), content.toString())) {
            Map<String, Object> props = Wire.toMap(((IInfoObject)parsed).properties());
            if (main) {
                props.put("SI_FILENAME", file.get("SI_NAME"));
            }
            Object cuid = props.get("SI_CUID");
            if (!(cuid instanceof String) || ((String)cuid).isEmpty()) {
                throw new IllegalStateException("An object of the deployment file " + file.get("SI_NAME")
                    + " has no SI_CUID.");
            }
            resolveCUIDs(props.get("SI_ENTERPRISENODE"));
            Map<String, Object> obj = find(null, cuid);
            if (obj == null) {
                props.putIfAbsent("SI_NAME", ((DFOInfoObject)parsed).getTopLevelPropertyBagName());
                create(props);
            } else {
                joinRelationships(obj, props);
                merge(obj, props);
            }
            firstCUID = firstCUID == null ? (String)cuid : firstCUID;
        }
        if (firstCUID != null) {
            file.put("SI_DFO_CUID", firstCUID);
        }
    }

    /**
     * A deployment file names the node of a server by CUID, since the node's id is not known when
     * the file is written; the relation keeps ids, so each CUID entry becomes that object's id.
     */
    @SuppressWarnings("unchecked")
    private void resolveCUIDs(Object relation) {
        if (relation instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>)relation).entrySet()) {
                Map<String, Object> target = entry.getValue() instanceof String ? find(null, entry.getValue()) : null;
                if (target != null) {
                    entry.setValue(target.get("SI_ID"));
                }
            }
        }
    }

    /** The info objects of DFO text, read with the project's own parser. */
    @SuppressWarnings("rawtypes")
    private static List parse(Object fileName, String content) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DFOParser parser = new DFOParser();
            spf.newSAXParser().parse(new InputSource(new StringReader(content)), parser);
            return parser.getDFOInfoObjects();
        } catch (Exception e) {
            throw new IllegalStateException("The deployment file " + fileName + " cannot be read: " + e.getMessage());
        }
    }

    private void save() throws IOException {
        if (m_file != null) {
            File tmp = new File(m_file.getPath() + ".tmp");
            Files.write(tmp.toPath(), write(m_objects));
            Files.move(tmp.toPath(), m_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static byte[] write(Object objects) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(objects);
        }
        return bytes.toByteArray();
    }

    private static Object read(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }
}
