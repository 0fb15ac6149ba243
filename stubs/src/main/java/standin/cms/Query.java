// Stand-in for the central management server's query engine, written from the queries this program sends.
package standin.cms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Answers {@code select <list> from <tables> [where <cond>] [order by <prop> [asc|desc]]} over the repository's
 * objects. Conditions use SQL's three-valued logic: a comparison with a missing property is unknown (null), which is
 * never a match, and NOT of unknown stays unknown.
 */
public final class Query {
    private static final List<String> BASE =
            List.of("SI_ID", "SI_CUID", "SI_NAME", "SI_KIND", "SI_OBTYPE", "SI_PARENTID");
    private static final Set<String> TABLES =
            Set.of("CI_SYSTEMOBJECTS", "CI_SYSTEMOBJS", "CI_INFOOBJECTS", "CI_APPOBJECTS");
    /** Relation name -> the property on the child that holds the ids of its parents. */
    public static final Map<String, String> RELATIONS =
            Map.of("Install-EnterpriseNode", "SI_ENTNODE_INSTALL", "EnterpriseNode-Server", "SI_ENTERPRISENODE");
    /**
     * Kind -> its relation to features -> the edge in the feature's SI_RELATIONSHIPS that holds it: the CMS keeps
     * these relations on the features only.
     */
    public static final Map<String, Map<String, String>> FEATURE_RELATIONS = Map.of(
            "Install", Map.of("SI_INSTALLED_SERVICES", "SI_ADM_SET_SI_SERVICE_INSTALL",
                    "SI_INSTALLED_CONTAINERS", "SI_ADM_SET_CONTAINER_INSTALL"),
            "Server", Map.of("SI_HOSTED_SERVICES", "SI_SERVICE_HOSTS",
                    "SI_CONFIGURED_CONTAINERS", "SI_CONTAINER_INSTANCES"));

    private interface Cond {
        Boolean test(Map<String, Object> o);
    }

    private record Tok(char kind, String text, Object value, int at) {
    }

    private final String m_text;
    private final List<Tok> m_toks = new ArrayList<>();
    private final List<Map<String, Object>> m_objects;
    private int m_pos;

    private Query(String text, List<Map<String, Object>> objects) {
        m_text = text;
        m_objects = objects;
        tokenize();
    }

    /**
     * Answers one query; see the class comment for the grammar.
     * @return new maps (deep copies) with the selected properties plus SI_ID, SI_CUID, SI_NAME, SI_KIND, SI_OBTYPE and
     *         SI_PARENTID, in ascending SI_ID unless the query has {@code order by}; for {@code COUNT(p)} one map whose
     *         SI_AGGREGATE_COUNT is {p: count}.
     * @throws IllegalArgumentException for a query it cannot parse
     */
    public static List<Map<String, Object>> run(String query, List<Map<String, Object>> objects) {
        List<Map<String, Object>> sorted = new ArrayList<>(objects);
        sorted.sort(Comparator.comparingInt(Query::id));
        return new Query(query, sorted).select();
    }

    private List<Map<String, Object>> select() {
        word("select");
        Set<String> props = new LinkedHashSet<>();
        boolean all = false;
        String count = null;
        do {
            if (accept("*") || acceptWord("static")) {
                all = true;
            } else if (acceptWord("count")) {
                expect("(");
                count = name();
                expect(")");
            } else {
                // A leading TOP N, which the CMS query language accepts, is taken here as a
                // property named TOP, so "select top 100 si_id from ..." fails with "expected
                // 'from'" at the number instead of limiting the result.
                props.add(name());
            }
        } while (accept(","));
        word("from");
        do {
            Tok t = next();
            if (t.kind() != 'w' || !TABLES.contains(t.text().toUpperCase())) {
                throw error("unknown table", t.at());
            }
        } while (accept(","));
        Cond where = acceptWord("where") ? or() : o -> true;
        String orderBy = null;
        boolean desc = false;
        if (acceptWord("order")) {
            word("by");
            orderBy = name();
            desc = acceptWord("desc");
            if (!desc) {
                acceptWord("asc");
            }
        }
        end();

        // Every matching object is collected with no cap, unlike the CMS, which returns at most
        // 1000 objects when the query gives no TOP.
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> o : m_objects) {
            if (Boolean.TRUE.equals(where.test(o))) {
                hits.add(o);
            }
        }
        if (count != null) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("SI_AGGREGATE_COUNT", new LinkedHashMap<>(Map.of(count, hits.size())));
            return new ArrayList<>(List.of(row));
        }
        if (orderBy != null) {
            String key = orderBy;
            Comparator<Map<String, Object>> cmp = (a, b) -> order(a.get(key), b.get(key));
            hits.sort(desc ? cmp.reversed() : cmp);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> o : hits) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String p : BASE) {
                if (o.get(p) != null) {
                    row.put(p, copy(o.get(p)));
                }
            }
            for (Map.Entry<String, Object> e : o.entrySet()) {
                if (all || props.contains(e.getKey())) {
                    row.put(e.getKey(), copy(e.getValue()));
                }
            }
            boolean install = "Install".equalsIgnoreCase(String.valueOf(o.get("SI_KIND")));
            if (install && (all || props.contains("SI_INSTALL_ENTNODE"))) {
                row.put("SI_INSTALL_ENTNODE", installNodes(id(o)));
            }
            for (Map.Entry<String, String> r : FEATURE_RELATIONS.getOrDefault(o.get("SI_KIND"), Map.of()).entrySet()) {
                if (all || props.contains(r.getKey())) {
                    row.put(r.getKey(), featuresOf(o.get("SI_CUID"), r.getValue()));
                }
            }
            result.add(row);
        }
        return result;
    }

    /** The CMS keeps the install edge on the node only: an install's node list is read from the nodes. */
    private Map<String, Object> installNodes(int installId) {
        List<Integer> nodes = new ArrayList<>();
        for (Map<String, Object> o : m_objects) {
            if (targets(o, List.of("SI_ENTNODE_INSTALL")).contains(installId)) {
                nodes.add(id(o));
            }
        }
        return array(nodes);
    }

    /**
     * The features whose edge names the CUID, each entry that edge's properties with SI_ID and SI_CUID of the
     * feature.
     */
    private Map<String, Object> featuresOf(Object cuid, String edge) {
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Map<String, Object> o : m_objects) {
            for (Map<String, Object> e : edges(o, edge)) {
                if (cuid.equals(e.get("SI_ID"))) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> entry = (Map<String, Object>) copy(e);
                    entry.put("SI_ID", id(o));
                    entry.put("SI_CUID", o.get("SI_CUID"));
                    entries.add(entry);
                }
            }
        }
        return array(entries);
    }

    /** The entries of the object's edge (SI_RELATIONSHIPS), each a bag whose SI_ID is the CUID it names. */
    public static List<Map<String, Object>> edges(Map<String, Object> o, String edge) {
        List<Map<String, Object>> entries =
                o.get("SI_RELATIONSHIPS") instanceof Map<?, ?> r ? entries(r.get(edge)) : null;
        return entries == null ? new ArrayList<>() : entries;
    }

    /** The bags "1".."n" of an array bag; null when it is no bag or holds anything else. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> entries(Object array) {
        if (!(array instanceof Map<?, ?> bag)) {
            return null;
        }
        List<Map<String, Object>> entries = new ArrayList<>();
        for (int i = 1; bag.containsKey(Integer.toString(i)); i++) {
            if (!(bag.get(Integer.toString(i)) instanceof Map<?, ?> entry)) {
                return null;
            }
            entries.add((Map<String, Object>) entry);
        }
        return entries;
    }

    /** The entries as an array bag: "1".."n" and SI_TOTAL. */
    public static Map<String, Object> array(List<?> entries) {
        Map<String, Object> bag = new LinkedHashMap<>();
        entries.forEach(e -> bag.put(Integer.toString(bag.size() + 1), e));
        bag.put("SI_TOTAL", entries.size());
        return bag;
    }

    // ---- conditions

    private Cond or() {
        return junction("or", this::and, true);
    }

    private Cond and() {
        return junction("and", this::not, false);
    }

    /**
     * Operands joined by the word, in three-valued logic: one operand equal to decisive decides,
     * else an unknown (null) operand makes the result unknown.
     */
    private Cond junction(String word, Supplier<Cond> operand, boolean decisive) {
        Cond left = operand.get();
        while (acceptWord(word)) {
            Cond l = left, r = operand.get();
            left = o -> {
                Boolean a = l.test(o);
                if (Boolean.valueOf(decisive).equals(a)) {
                    return decisive;
                }
                Boolean b = r.test(o);
                return Boolean.valueOf(decisive).equals(b) ? Boolean.valueOf(decisive)
                    : a == null || b == null ? null : Boolean.valueOf(!decisive);
            };
        }
        return left;
    }

    private Cond not() {
        if (acceptWord("not")) {
            Cond c = not();
            return o -> {
                Boolean a = c.test(o);
                return a == null ? null : !a;
            };
        }
        if (accept("(")) {
            Cond c = or();
            expect(")");
            return c;
        }
        Tok t = peek();
        if (t.kind() == 'w' && m_pos + 1 < m_toks.size() && m_toks.get(m_pos + 1).text().equals("(")) {
            String fn = t.text().toLowerCase();
            if (fn.equals("children") || fn.equals("parents") || fn.equals("descendants")) {
                m_pos += 2;
                Cond rel = sub();
                expect(",");
                Cond of = sub();
                int depth = 1;
                if (fn.equals("descendants")) {
                    expect(",");
                    int at = peek().at();
                    if (!(literal() instanceof Number n)) {
                        throw error("expected a depth", at);
                    }
                    depth = n.intValue();
                }
                expect(")");
                return relation(fn.equals("parents"), rel, of, depth);
            }
        }
        String prop = name();
        Tok op = next();
        if (op.kind() == 'w' && op.text().equalsIgnoreCase("in")) {
            expect("(");
            List<Object> list = new ArrayList<>();
            do {
                list.add(literal());
            } while (accept(","));
            expect(")");
            return o -> {
                Boolean r = false;
                for (Object lit : list) {
                    Integer c = compare(o.get(prop), lit);
                    if (c == null) {
                        r = null;
                    } else if (c == 0) {
                        return true;
                    }
                }
                return r;
            };
        }
        if (op.kind() == 'w' && op.text().equalsIgnoreCase("like")) {
            Tok s = next();
            if (s.kind() != 's') {
                throw error("expected a quoted pattern", s.at());
            }
            Pattern p = like((String) s.value());
            return o -> {
                Object v = o.get(prop);
                return v == null || v instanceof Map ? null : p.matcher(String.valueOf(v)).matches();
            };
        }
        String sym = op.kind() == 'p' ? op.text() : "";
        if (!List.of("=", "!=", "<>", "<", ">").contains(sym)) {
            throw error("expected a comparison after " + prop, op.at());
        }
        Object lit = literal();
        return o -> {
            Integer c = compare(o.get(prop), lit);
            if (c == null) {
                return null;
            }
            switch (sym) {
                case "=": return c == 0;
                case "<": return c < 0;
                case ">": return c > 0;
                default: return c != 0;
            }
        };
    }

    /** A quoted condition argument of a relation function, parsed with the same grammar. */
    private Cond sub() {
        Tok t = next();
        if (t.kind() != 's') {
            throw error("expected a quoted condition", t.at());
        }
        Query q = new Query((String) t.value(), m_objects);
        Cond c = q.or();
        q.end();
        return c;
    }

    /**
     * children/descendants: the object is reached from a match of {@code of} by 1..depth child steps;
     * parents: the object is a parent of a match of {@code of}. Relations are those whose name satisfies {@code rel}.
     */
    private Cond relation(boolean parents, Cond rel, Cond of, int depth) {
        List<String> props = new ArrayList<>();
        RELATIONS.forEach((name, prop) -> {
            if (Boolean.TRUE.equals(rel.test(Map.of("SI_NAME", name)))) {
                props.add(prop);
            }
        });
        Set<Integer> from = new HashSet<>(), found = new HashSet<>();
        for (Map<String, Object> x : m_objects) {
            if (Boolean.TRUE.equals(of.test(x))) {
                if (parents) {
                    found.addAll(targets(x, props));
                }
                from.add(id(x));
            }
        }
        for (int d = 0; !parents && d < depth && !from.isEmpty(); d++) {
            Set<Integer> step = new HashSet<>();
            for (Map<String, Object> x : m_objects) {
                if (targets(x, props).stream().anyMatch(from::contains)) {
                    step.add(id(x));
                }
            }
            found.addAll(step);
            from = step;
        }
        return o -> found.contains(id(o));
    }

    /** The ids held in the array bags {@code props} of {@code o}. */
    private static List<Integer> targets(Map<String, Object> o, List<String> props) {
        List<Integer> ids = new ArrayList<>();
        for (String p : props) {
            if (o.get(p) instanceof Map<?, ?> bag) {
                bag.forEach((k, v) -> {
                    if (String.valueOf(k).matches("\\d+") && v instanceof Number n) {
                        ids.add(n.intValue());
                    }
                });
            }
        }
        return ids;
    }

    /** LIKE pattern: {@code %} any run, {@code _} one character, {@code [..]} one of the characters inside. */
    private static Pattern like(String pattern) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            int close = c == '[' ? pattern.indexOf(']', i + 1) : -1;
            if (close > i + 1) {
                re.append('[');
                for (char ch : pattern.substring(i + 1, close).toCharArray()) {
                    re.append(Character.isLetterOrDigit(ch) ? "" : "\\").append(ch);
                }
                re.append(']');
                i = close;
            } else {
                re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    // ---- values

    private static int id(Map<String, Object> o) {
        return o.get("SI_ID") instanceof Number n ? n.intValue() : 0;
    }

    private static Double number(Object v) {
        if (v instanceof Boolean b) {
            return b ? 1.0 : 0.0;
        }
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        try {
            return Double.valueOf(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Numerically when both sides are numbers, else as text ignoring case; null when a side is missing or a bag. */
    private static Integer compare(Object a, Object b) {
        if (a == null || b == null || a instanceof Map || b instanceof Map) {
            return null;
        }
        boolean numeric = a instanceof Number || a instanceof Boolean || b instanceof Number || b instanceof Boolean;
        Double x = numeric ? number(a) : null, y = numeric ? number(b) : null;
        return x != null && y != null ? Double.compare(x, y) : String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    /** Order by: missing values first. */
    private static int order(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null ? c : Boolean.compare(a != null && !(a instanceof Map), b != null && !(b instanceof Map));
    }

    private static Object copy(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> c = new LinkedHashMap<>();
            m.forEach((k, x) -> c.put(String.valueOf(k), copy(x)));
            return c;
        }
        return v instanceof Date d ? new Date(d.getTime()) : v;
    }

    // ---- tokens

    private void tokenize() {
        String s = m_text;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int at = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; ; i++) {
                    if (i >= s.length()) {
                        throw error("unterminated string", at);
                    }
                    if (s.charAt(i) == c) {
                        if (i + 1 < s.length() && s.charAt(i + 1) == c) {
                            i++;
                        } else {
                            break;
                        }
                    }
                    sb.append(s.charAt(i));
                }
                i++;
                m_toks.add(new Tok('s', s.substring(at, i), sb.toString(), at));
            } else if (Character.isDigit(c) || c == '-' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                for (i++; i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'); i++) {
                }
                try {
                    m_toks.add(new Tok('n', s.substring(at, i), Double.valueOf(s.substring(at, i)), at));
                } catch (NumberFormatException e) {
                    throw error("bad number", at);
                }
            } else if (Character.isLetter(c) || c == '_') {
                for (i++; i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'); i++) {
                }
                m_toks.add(new Tok('w', s.substring(at, i), null, at));
            } else {
                String two = s.startsWith("!=", i) || s.startsWith("<>", i) ? s.substring(i, i + 2) : null;
                if (two == null && "(),=<>*".indexOf(c) < 0) {
                    throw error("unexpected character '" + c + "'", at);
                }
                i += two == null ? 1 : 2;
                m_toks.add(new Tok('p', two == null ? String.valueOf(c) : two, null, at));
            }
        }
    }

    private Tok peek() {
        return m_pos < m_toks.size() ? m_toks.get(m_pos) : new Tok('e', "", null, m_text.length());
    }

    private Tok next() {
        Tok t = peek();
        m_pos++;
        return t;
    }

    private boolean accept(String punct) {
        if (peek().kind() == 'p' && peek().text().equals(punct)) {
            m_pos++;
            return true;
        }
        return false;
    }

    private boolean acceptWord(String word) {
        if (peek().kind() == 'w' && peek().text().equalsIgnoreCase(word)) {
            m_pos++;
            return true;
        }
        return false;
    }

    private void expect(String punct) {
        if (!accept(punct)) {
            throw error("expected '" + punct + "'", peek().at());
        }
    }

    private void word(String word) {
        if (!acceptWord(word)) {
            throw error("expected '" + word + "'", peek().at());
        }
    }

    /** A property name, upper-cased. */
    private String name() {
        Tok t = next();
        if (t.kind() != 'w') {
            throw error("expected a property name", t.at());
        }
        return t.text().toUpperCase();
    }

    private Object literal() {
        Tok t = next();
        if (t.kind() != 's' && t.kind() != 'n') {
            throw error("expected a value", t.at());
        }
        return t.value();
    }

    private void end() {
        if (peek().kind() != 'e') {
            throw error("unexpected '" + peek().text() + "'", peek().at());
        }
    }

    private IllegalArgumentException error(String what, int at) {
        return new IllegalArgumentException(what + " at position " + at + " of query: " + m_text);
    }
}
