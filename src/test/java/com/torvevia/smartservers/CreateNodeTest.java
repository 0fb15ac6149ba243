/*
 * Drives the AddNode entry point in a child JVM against a CMS process started for each test, then
 * checks both the repository, queried through the SDK, and the files written under the install's
 * bin directory. Each test lays out a fresh install in its own temporary directory, so tests share
 * no bootstrap files or repositories. The tests cover a plain creation, refusals when the node
 * already exists, the -adopt and -devmode paths, extra options, the legacy InitNode entry point
 * and logon failures.
 */
package com.torvevia.smartservers;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import static com.torvevia.smartservers.Harness.addNode;
import static com.torvevia.smartservers.Harness.msg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 4: the create-node job, its refusals and its options. */
class CreateNodeTest {
    /**
     * Prefix for queries that must see objects of all three tables; callers append only the
     * condition after "where".
     */
    static final String ALL = "select * from ci_systemobjects, ci_infoobjects, ci_appobjects where ";

    @TempDir
    Path dir;

    /** The name and id of each object that matches the condition. */
    static Map<String, Integer> ids(Harness.Cms cms, String where) throws Exception {
        // A TreeMap keeps titles sorted, so two maps compare equal whatever order the query
        // returned; a repeated title keeps only the last id seen.
        Map<String, Integer> ids = new TreeMap<String, Integer>();
        for (Object obj : cms.query(ALL + where)) {
            ids.put(((IInfoObject)obj).getTitle(), ((IInfoObject)obj).getID());
        }
        return ids;
    }

    @Test
    void createsANode() throws Exception {
        Path root = dir.resolve("root");
        Path bin = Harness.layout(root);
        try (Harness.Cms cms = new Harness.Cms(dir.resolve("repo.db"))) {
            Harness.Result result = addNode(root, "-name", "node1", "-cms", cms.address())
                .expect(0, msg("ADDNODE_SUCCEEDED"), "SUCCESS: confirmed server: node1.cms");

            // get(0) needs at least one Install object; its SI_VIRTUAL_ID must equal the trimmed
            // content of the _boe.install file in the bin directory.
            IInfoObject install = (IInfoObject)cms.query(ALL + "si_kind = 'Install'").get(0);
            assertEquals(Files.readString(bin.resolve("_boe.install")).trim(),
                install.properties().getString("SI_VIRTUAL_ID"));
            assertEquals(1, ids(cms, "si_kind = 'EnterpriseNode' and si_name = 'node1'").size());
            Map<String, Integer> files = ids(cms, "si_kind = 'DeploymentFile'");
            // Both sides are sorted, so every file the program announced with GENERATING_DFO_FILE
            // must be exactly one DeploymentFile title in the repository, with none extra and none
            // missing.
            assertEquals(result.printed("GENERATING_DFO_FILE").stream().sorted().toList(), files.keySet().stream().toList());
            for (Object file : cms.query(ALL + "si_kind = 'DeploymentFile'")) {
                // Each deployment file names an object by CUID; exactly one object with that CUID
                // must exist, and a failure reports the CUID.
                String cuid = ((IInfoObject)file).properties().getString("SI_DFO_CUID");
                assertEquals(1, cms.query(ALL + "si_cuid = '" + cuid + "'").size(), cuid);
            }

            // The empty suffix checks the bootstrap file itself; the other two are its copies.
            for (String suffix : new String[] {"", ".backup", ".original"}) {
                assertTrue(Files.isRegularFile(bin.resolve("_boe_node1.bootstrap" + suffix)), suffix);
            }
            // ccm.config sits two levels above bin; the new node's launch entry must come first
            // and, with no -noauditor on the command line, must not carry that flag.
            String ccm = Files.readString(bin.getParent().getParent().resolve("ccm.config"));
            assertTrue(ccm.startsWith("node1LAUNCH="));
            assertFalse(ccm.contains("-noauditor"), ccm);
        }
    }

    @Test
    void secondNodeRecreateAdoptAndDevmode() throws Exception {
        Path root = dir.resolve("root");
        Path bootstrap = Harness.layout(root).resolve("_boe_node1.bootstrap");
        try (Harness.Cms cms = new Harness.Cms(dir.resolve("repo.db"))) {
            String[] node1 = {"-name", "node1", "-cms", cms.address()};
            addNode(root, node1).expect(0, msg("ADDNODE_SUCCEEDED"));
            addNode(root, "-name", "node2", "-cms", cms.address()).expect(0, msg("ADDNODE_SUCCEEDED"));
            assertEquals(1, ids(cms, "si_kind = 'Install'").size());

            // The second try on node1 fails on the existing bootstrap file, and exits 255.
            addNode(root, node1).expect(255, msg("CAD_BOOTFILE_ALREADY_EXISTS", "node1", bootstrap), msg("ADDNODE_FAILED"));
            Files.delete(bootstrap);
            // With the bootstrap file gone, the refusal comes from the node object still in the
            // repository.
            addNode(root, node1).expect(255, msg("CAD_OBJECT_ALREADY_EXISTS", "node1"), msg("ADDNODE_FAILED"));

            // Snapshot of names and ids, leaving out users, objects of type 1 and id 4, so -adopt
            // can be shown to recreate the bootstrap file while leaving every one of these ids
            // unchanged.
            Map<String, Integer> before = ids(cms, "si_obtype != 1 and si_kind != 'User' and si_id != 4");
            addNode(root, "-name", "node1", "-cms", cms.address(), "-adopt").expect(0, msg("ADDNODE_SUCCEEDED"));
            assertTrue(Files.isRegularFile(bootstrap));
            assertEquals(before, ids(cms, "si_obtype != 1 and si_kind != 'User' and si_id != 4"));

            // After -devmode, node2 must be gone and every remaining name must have existed before
            // but with a new id, except "cms", which keeps its id.
            addNode(root, "-name", "node1", "-cms", cms.address(), "-devmode").expect(0, msg("ADDNODE_SUCCEEDED"));
            Map<String, Integer> after = ids(cms, "si_obtype != 1 and si_kind != 'User' and si_id != 4");
            assertFalse(after.containsKey("node2"));
            // remove both checks the id of "cms" and takes it out of the loop below, which
            // requires each other id to differ from its old one.
            assertEquals(before.get("cms"), after.remove("cms"));
            for (Map.Entry<String, Integer> e : after.entrySet()) {
                assertNotEquals(before.get(e.getKey()), e.getValue(), e.getKey());
                assertTrue(before.containsKey(e.getKey()), e.getKey());
            }
        }
    }

    @Test
    void optionsLegacyFormAndLogonFailures() throws Exception {
        Path root = dir.resolve("root");
        Path bin = Harness.layout(root);
        try (Harness.Cms cms = new Harness.Cms(dir.resolve("repo.db"))) {
            // One run with every optional flag; CCMSELECTDB_SUCCEEDED in the output shows the
            // database options were acted on.
            addNode(root, "-name", "node5", "-cms", cms.address(), "-license", "KEY5", "-noservers", "-noauditor",
                "-dbdriver", "D", "-connect", "C5", "-dbkey", "K").expect(0, msg("CCMSELECTDB_SUCCEEDED"), msg("ADDNODE_SUCCEEDED"));
            IInfoObject key = (IInfoObject)cms.query(ALL + "si_kind = 'LicenseKey'").get(0);
            assertEquals("KEY5", key.properties().getString("SI_LICENSE_KEY"));
            // The -connect value becomes the content of the node's dbinfo file.
            assertEquals("C5", Files.readString(bin.resolve("_boe_node5.dbinfo")).trim());
            assertTrue(Files.readString(bin.getParent().getParent().resolve("ccm.config")).contains("-noauditor"));
            // With -noservers, no server other than the one named "cms" and nothing named with
            // OutOfBox may exist.
            assertTrue(ids(cms, "si_name like '%OutOfBox%' or (si_kind = 'Server' and si_name != 'cms')").isEmpty());

            // The legacy entry point takes positional arguments instead of flags; it prints that
            // it is obsolete and still creates node3.
            Harness.run(root, "com.torvevia.smartservers.InitNode", cms.address(), "Administrator", "", "linux_x64",
                bin.resolve("smartservers") + "/", "node3").expect(0, "InitNode is obsolete.", msg("ADDNODE_SUCCEEDED"));
            assertEquals(1, ids(cms, "si_kind = 'EnterpriseNode' and si_name = 'node3'").size());

            // A wrong password and a port with nothing listening both end with NO_CMS_CONNECTION
            // and exit code 255.
            addNode(root, "-name", "node4", "-cms", cms.address(), "-password", "wrong")
                .expect(255, msg("NO_CMS_CONNECTION", cms.address()));
            // freePort returns a port whose socket has already been closed, so nothing is
            // listening there.
            String dead = "127.0.0.1:" + Harness.freePort();
            addNode(root, "-name", "node4", "-cms", dead).expect(255, msg("NO_CMS_CONNECTION", dead));
        }
    }
}
