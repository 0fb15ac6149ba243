/*
 * Exercises the -movenode and -removenode modes on a node that each test first creates through
 * AddNode. Move tests run two CMS processes on separate repositories and compare the node's
 * objects, servers and deployment files between them, along with the bootstrap and dbinfo files
 * the move rewrites. Remove tests check that objects, files and the ccm.config entry are gone, and
 * that a live server or an unreadable bootstrap file blocks removal unless -force is given. A
 * fresh install is laid out before each test.
 */
package com.torvevia.smartservers;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static com.torvevia.smartservers.Harness.addNode;
import static com.torvevia.smartservers.Harness.msg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Moving a node to another cluster and removing a node, each run on a node created through the program. */
class MoveRemoveNodeTest {
    /**
     * Titles and CUIDs of objects under the listed parent ids, plus node1's children through the
     * EnterpriseNode-Server relation; both clusters are compared with this query.
     */
    private static final String NODE_OBJECTS = "select si_name, si_cuid from ci_systemobjects where si_parentid in "
        + "(52, 53, 55, 59, 61) or (children (\"si_name='EnterpriseNode-Server'\", \"si_name='node1'\"))";
    private static final String DEPLOYMENT_FILES =
        "select si_name from ci_systemobjects where si_kind='DeploymentFile'";

    @TempDir
    Path dir;

    /**
     * Both are reset by layout before each test; bindir is the bin directory the layout script
     * returned.
     */
    private Path root;
    private Path bindir;

    @BeforeEach
    void layout() throws Exception {
        root = dir.resolve("root");
        bindir = Harness.layout(root);
    }

    /**
     * Pairing title and CUID means an object compares equal only if it keeps both; the TreeSet
     * makes order irrelevant.
     */
    private static Set<String> names(Iterable<?> objs) throws Exception {
        Set<String> names = new TreeSet<String>();
        for (Object obj : objs) {
            names.add(((IInfoObject)obj).getTitle() + " " + ((IInfoObject)obj).getCUID());
        }
        return names;
    }

    private int nodeID(Harness.Cms cms) throws Exception {
        // get(0) needs node1 to exist; on an empty result it throws.
        return ((IInfoObject)cms.query("select si_id from ci_systemobjs where si_obtype=59 and si_name='node1'").get(0))
            .getID();
    }

    @Test
    void moveNodeCopiesNodeInstallServersAndFilesToTheOtherCluster() throws Exception {
        try (Harness.Cms source = new Harness.Cms(dir.resolve("a.db"));
            Harness.Cms dest = new Harness.Cms(dir.resolve("b.db"))) {
            addNode(root, "-name", "node1", "-cms", source.address()).expect(0);
            // The destination database options let the move rewrite node1's dbinfo to dest.db.
            addNode(root, "-movenode", "-name", "node1", "-destcms", dest.address(), "-cms", source.address(),
                "-destdbdriver", "driver", "-destconnect", "dest.db", "-destdbkey", "key")
                .expect(0, msg("MOVED", "node1"));

            // Every object the node query finds must be present on both sides with the same title
            // and CUID.
            assertEquals(names(source.query(NODE_OBJECTS)), names(dest.query(NODE_OBJECTS)));
            assertEquals(1, dest.query("select si_id from ci_systemobjs where (si_obtype=53) and parents "
                + "(\"si_name='Install-EnterpriseNode'\", \"si_name = 'node1'\")").size());
            // The server must name the destination's own node1 id, not the id it had on the
            // source.
            IServer server =
                (IServer)dest.query("select si_enterprisenode from ci_systemobjs where si_name='node1.cms'").get(0);
            assertEquals(nodeID(dest), server.getEnterpriseNodeID());
            Set<String> files = names(source.query(DEPLOYMENT_FILES));
            // Only source files whose names contain _Install are expected on the destination.
            files.removeIf(name -> !name.contains("_Install")); // the install's and node's files
            assertEquals(files, names(dest.query(DEPLOYMENT_FILES)));

            // The CUID of object 4 on the destination must appear as element text, between > and
            // <, in the rewritten bootstrap file.
            String cluster = ((IInfoObject)dest.query("select si_cuid from ci_systemobjs where si_id=4").get(0))
                .getCUID();
            assertTrue(Files.readString(bindir.resolve("_boe_node1.bootstrap")).contains(">" + cluster + "<"));
            assertEquals("dest.db", Files.readString(bindir.resolve("_boe_node1.dbinfo")).trim());
        }
    }

    @Test
    void moveNodeRefusals() throws Exception {
        try (Harness.Cms source = new Harness.Cms(dir.resolve("a.db"));
            Harness.Cms dest = new Harness.Cms(dir.resolve("b.db"))) {
            addNode(root, "-name", "node1", "-cms", source.address()).expect(0);
            // Using one address as both source and destination is refused.
            addNode(root, "-movenode", "-name", "node1", "-destcms", source.address(), "-cms", source.address())
                .expect(255, msg("SOURCE_DEST_CLUSTERS_MUST_BE_DIFFERENT"));
            // A node1 added by hand to the destination makes the move collide with an existing
            // name.
            dest.add("EnterpriseNode", Map.of("SI_NAME", "node1"));
            addNode(root, "-movenode", "-name", "node1", "-destcms", dest.address(), "-cms", source.address())
                .expect(255, msg("CAD_OBJECT_ALREADY_EXISTS", "node1"));
            // A destination port with nothing listening fails to connect.
            String dead = "127.0.0.1:" + Harness.freePort();
            addNode(root, "-movenode", "-name", "node1", "-destcms", dead, "-cms", source.address())
                .expect(255, msg("NO_CMS_CONNECTION", dead));
            // Only the node added by hand matches the node query, so none of the refused moves
            // copied anything.
            assertEquals(1, dest.query(NODE_OBJECTS).size());
        }
    }

    @Test
    void removeNodeDeletesItsObjectsAndFiles() throws Exception {
        try (Harness.Cms cms = new Harness.Cms(dir.resolve("repo.db"))) {
            addNode(root, "-name", "node1", "-cms", cms.address()).expect(0);
            Files.writeString(bindir.resolve("_boe_node1.dbinfo"), "repo.db");
            addNode(root, "-removenode", "-name", "node1", "-cms", cms.address()).expect(0);
            assertRemoved(cms);
        }
    }

    /** node1, its install, servers and deployment files, its bootstrap, dbinfo and OS registration are gone. */
    private void assertRemoved(Harness.Cms cms) throws Exception {
        // Nothing may remain under parents 53 and 59, named starting with node1, or with _Install_
        // in its name; [_] makes the underscore literal instead of a one-character LIKE wildcard.
        assertEquals(0, cms.query("select si_id from ci_systemobjects where si_parentid in (53, 59) "
            + "or si_name like 'node1%' or si_name like '%[_]Install[_]%'").size());
        // The bootstrap file, its two copies and the dbinfo file must all be deleted.
        for (String file : new String[] {".bootstrap", ".bootstrap.backup", ".bootstrap.original", ".dbinfo"}) {
            assertFalse(Files.exists(bindir.resolve("_boe_node1" + file)), file);
        }
        // node1's launch entry must be gone from ccm.config.
        assertFalse(Files.readString(bindir.getParent().getParent().resolve("ccm.config")).contains("node1LAUNCH="));
    }

    @Test
    void removeNodeRefusalsAndForce() throws Exception {
        try (Harness.Cms cms = new Harness.Cms(dir.resolve("repo.db"))) {
            addNode(root, "-name", "node1", "-cms", cms.address()).expect(0);
            // A server marked alive and tied to node1 through SI_ENTERPRISENODE, a bag holding the
            // node id under "1" with SI_TOTAL 1, must block removal.
            cms.add("Server", Map.of("SI_NAME", "node1.fileserver", "SI_SERVER_KIND", "fileserver",
                "SI_SERVER_IS_ALIVE", true, "SI_ENTERPRISENODE", Map.of("1", nodeID(cms), "SI_TOTAL", 1)));
            addNode(root, "-removenode", "-name", "node1", "-cms", cms.address())
                .expect(255, msg("REMOVE_ERROR_SERVER_RUNNING", "node1.fileserver"));

            Path bootstrap = bindir.resolve("_boe_node1.bootstrap");
            Files.delete(bootstrap);
            // the front end refuses a missing bootstrap file before the job sees it, -force or not
            addNode(root, "-removenode", "-name", "node1", "-force", "-cms", cms.address())
                .expect(255, msg("CAD_BOOTFILE_DOES_NOT_EXIST", "node1", bootstrap));
            // An empty bootstrap file exists but cannot be read as one, which gives a different
            // refusal from a missing file.
            Files.writeString(bootstrap, "");
            addNode(root, "-removenode", "-name", "node1", "-cms", cms.address())
                .expect(255, msg("BOOTSTRAP_INACCESSIBLE", bootstrap));
            // With -force the same problem is still reported, yet removal goes on and exits 0;
            // assertRemoved then also finds node1.fileserver gone, because its name starts with
            // node1.
            addNode(root, "-removenode", "-name", "node1", "-force", "-cms", cms.address())
                .expect(0, msg("BOOTSTRAP_INACCESSIBLE", bootstrap), msg("REMOVE_NODE_OBJECTS_FILES_SUCCESS"));
            assertRemoved(cms);
        }
    }
}
