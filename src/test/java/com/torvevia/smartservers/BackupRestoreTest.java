/*
 * Runs the Backup and Restore programs through Harness against a test CMS in a temporary
 * directory. The tests check that backup reports each server object except the CMS's own, that
 * restore brings the archived objects back with their CUIDs and removes the ones added later, and
 * that -showcontent only prints a listing. They also check that bad targets, a missing path or a
 * live server end with exit code 255 and a message. createAndBackUp sets root and archive, which
 * the later steps of each test read, so it runs first.
 */
package com.torvevia.smartservers;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static com.torvevia.smartservers.Harness.addNode;
import static com.torvevia.smartservers.Harness.msg;
import static com.torvevia.smartservers.Harness.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Backup writes the cluster's server objects to a file; restore puts them back or lists them. */
class BackupRestoreTest {
    /**
     * The objects compared before and after restore are those under this fixed set of parent ids.
     */
    private static final String SI_OBJECTS =
        "select si_name, si_cuid from ci_systemobjects where si_parentid in (16, 52, 53, 55, 59, 61, 66)";

    @TempDir
    Path dir;

    /**
     * Install root, set by createAndBackUp or at the start of refusals; null before that.
     */
    private Path root;
    private Path archive;

    /** Lays out an install, creates node1 in the CMS through the program and backs the CMS up. */
    private Harness.Result createAndBackUp(Harness.Cms cms) throws Exception {
        root = dir.resolve("root");
        Harness.layout(root);
        addNode(root, "-name", "node1", "-cms", cms.address()).expect(0);
        archive = dir.resolve("cluster.biar");
        return run(root, "com.torvevia.smartservers.Backup", "-backup", archive.toString(), "-platform", "linux_x64",
            "-cms", cms.address()).expect(0, msg("BACKEDUP_TO_FILE", archive));
    }

    /**
     * A TreeSet makes the comparison independent of query order; with withCUID the entry also
     * holds the CUID, so an object recreated under the same name but a new CUID shows as a
     * difference.
     */
    private static Set<String> names(Iterable<?> objs, boolean withCUID) throws Exception {
        Set<String> names = new TreeSet<String>();
        for (Object obj : objs) {
            names.add(((IInfoObject)obj).getTitle() + (withCUID ? " " + ((IInfoObject)obj).getCUID() : ""));
        }
        return names;
    }

    @Test
    void backupWritesEveryServerObjectAndDeploymentFile() throws Exception {
        try (Harness.Cms cms = new Harness.Cms(dir.resolve("repo.db"))) {
            Harness.Result result = createAndBackUp(cms);
            Set<String> names = names(cms.query(SI_OBJECTS), false);
            // The CMS's own object must be among the queried names, and it is taken out because
            // the backup is expected not to report it.
            assertTrue(names.remove("cms"), names::toString);
            assertTrue(names.contains("node1.cms") && names.contains("ServerIntelligence_Install_node1_dfo.xml"),
                names::toString);
            // Each other name, including node1's server and its DFO file, needs its own success
            // line.
            for (String name : names) {
                result.expect(0, msg("BACKUP_OBJECT_SUCCESS", name));
            }
            // the CMS's own object has no node: a temporary CMS, left out
            assertFalse(result.out.contains(msg("BACKUP_OBJECT_SUCCESS", "cms")), result.out);
            assertTrue(Files.size(archive) > 0);
        }
    }

    @Test
    void restorePutsBackTheArchivedObjectsAndRemovesTheOthers() throws Exception {
        try (Harness.Cms cms = new Harness.Cms(dir.resolve("repo.db"))) {
            createAndBackUp(cms);
            // Snapshot with CUIDs, taken before the CMS is changed.
            Set<String> backedUp = names(cms.query(SI_OBJECTS), true);
            // Adding node2 and then removing node1 makes the CMS differ from the archive in both
            // directions.
            addNode(root, "-name", "node2", "-cms", cms.address()).expect(0);
            addNode(root, "-removenode", "-name", "node1", "-cms", cms.address()).expect(0);

            run(root, "com.torvevia.smartservers.Restore", "-restore", archive.toString(), "-platform", "linux_x64",
                "-cms", cms.address()).expect(0, msg("RESTORED_FROM_FILE", archive));
            // With CUIDs included, equality means node2's objects are gone and node1's are back as
            // the same objects.
            assertEquals(backedUp, names(cms.query(SI_OBJECTS), true));
            IServer server = (IServer)cms.query("select si_enterprisenode from ci_systemobjs where si_name='node1.cms'")
                .get(0);
            IInfoObject node = (IInfoObject)cms.query("select si_id from ci_systemobjs where si_name='node1'").get(0);
            // The restored server must point at the restored node's id, not a stale one.
            assertEquals(node.getID(), server.getEnterpriseNodeID());
            // Exactly one object of type 53 must sit under both the install node and node1 after
            // restore.
            assertEquals(1, cms.query("select si_id from ci_systemobjs where (si_obtype=53) and parents "
                + "(\"si_name='Install-EnterpriseNode'\", \"si_name = 'node1'\")").size());
        }
    }

    @Test
    void showContentListsTheArchiveAndChangesNothing() throws Exception {
        try (Harness.Cms cms = new Harness.Cms(dir.resolve("repo.db"))) {
            createAndBackUp(cms);
            // Full snapshot of the system objects, compared after the run to prove nothing
            // changed.
            String before = String.valueOf(names(cms.query("select * from ci_systemobjects"), true));
            Harness.Result result = run(root, "com.torvevia.smartservers.Restore", "-restore", archive.toString(),
                "-showcontent", "-platform", "linux_x64", "-cms", cms.address()).expect(0);
            // Expected text is joined with the platform line separator, so it matches the
            // program's output on any OS; expect receives both blocks as separate fragments.
            String listing = String.join(System.lineSeparator(), "**********", msg("RESTORE_SHOWCONTENT_LABEL_HEADER"),
                "", msg("RESTORE_SHOWCONTENT_LABEL_NODE") + " node1");
            String servers = String.join(System.lineSeparator(), "\t" + msg("RESTORE_SHOWCONTENT_LABEL_SERVERS"),
                "\t\tnode1.cms", "", "**********");
            result.expect(0, listing, servers);
            assertEquals(before, String.valueOf(names(cms.query("select * from ci_systemobjects"), true)));
        }
    }

    @Test
    void refusals() throws Exception {
        root = dir.resolve("root");
        Harness.layout(root);
        try (Harness.Cms cms = new Harness.Cms(dir.resolve("repo.db"))) {
            // A directory as the backup target is refused with CANT_WRITE_FILE and exit code 255.
            addNode(root, "-backup", dir.toString(), "-cms", cms.address()).expect(255, msg("CANT_WRITE_FILE", dir));
            Path readOnly = Files.createFile(dir.resolve("read-only.biar"));
            readOnly.toFile().setWritable(false);
            if (!readOnly.toFile().canWrite()) { // root may write it all the same
                addNode(root, "-backup", readOnly.toString(), "-cms", cms.address())
                    .expect(255, msg("CANT_WRITE_FILE", readOnly));
            }
            // -backup with no path after it prints the backup usage.
            addNode(root, "-backup", "-cms", cms.address()).expect(255, msg("USAGE_BACKUP"));

            // An alive fileserver on node9 makes restore refuse; any.biar is never created, and
            // the refusal expected is the live-server one.
            cms.add("Server", Map.of("SI_NAME", "node9.fileserver", "SI_SERVER_KIND", "fileserver",
                "SI_SERVER_IS_ALIVE", true));
            run(root, "com.torvevia.smartservers.Restore", "-restore", dir.resolve("any.biar").toString(), "-platform",
                "linux_x64", "-cms", cms.address()).expect(255, msg("NODE_IS_ALIVE_WITH_DETAIL", "node9.fileserver"));
        }
    }
}
