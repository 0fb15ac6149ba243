/*
 * Checks the -deployfiles mode, which turns each _dfo.xml file of a deploy directory into a
 * DeploymentFile object. Every test first creates node1 against a CMS backed by root/repo.db, then
 * uploads either through that running CMS or, with -usetempcms, through one the program starts
 * itself on the same repository. Objects are read back as title, id and content, which shows that
 * a second upload updates them in place.
 */
package com.torvevia.smartservers;

import com.torvevia.sdk.plugin.desktop.deploymentfile.IDeploymentFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import static com.torvevia.smartservers.Harness.addNode;
import static com.torvevia.smartservers.Harness.msg;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** -deployfiles: the files of the deploy dir become DeploymentFile objects through the setup wrapper. */
class DeployFilesTest {
    @TempDir
    Path root;

    /**
     * Only the two titles the tests write are read, so deployment files created along with node1
     * are not counted.
     */
    private static final String QUERY =
        "select * from ci_systemobjects where si_obtype = 66 and si_name IN ('A_dfo.xml', 'B_dfo.xml')";

    /** Lays out an install, starts a CMS on root/repo.db and creates node1 (ccm.sh writes its dbinfo). */
    private Harness.Cms node1() throws Exception {
        Harness.layout(root);
        Harness.Cms cms = new Harness.Cms(root.resolve("repo.db"));
        // The database options make node1's dbinfo point at repo.db, which the temporary-CMS test
        // depends on after the running CMS is closed.
        addNode(root, "-name", "node1", "-cms", cms.address(), "-dbdriver", "x",
            "-connect", root.resolve("repo.db").toString(), "-dbkey", "k").expect(0);
        return cms;
    }

    private Path deployDir(String... names) throws Exception {
        Path dir = Files.createDirectories(root.resolve("deploy"));
        for (String name : names) {
            // Each file holds one bag of kind ServiceCategory whose CUID is "Cuid" plus the name,
            // e.g. CuidA for A_dfo.xml.
            Files.writeString(dir.resolve(name + "_dfo.xml"), "<plugin><propertybag name=\"" + name
                + "\" type=\"Infoobject\" flags=\"0\"><property name=\"SI_CUID\" type=\"String\">Cuid" + name
                + "</property><property name=\"SI_KIND\" type=\"String\">ServiceCategory</property>"
                + "</propertybag></plugin>");
        }
        return dir;
    }

    /** Title to id and content of the deployment files A and B. */
    private static Map<String, String> depFiles(Harness.Cms cms) throws Exception {
        Map<String, String> files = new TreeMap<String, String>();
        for (Object obj : cms.query(QUERY)) {
            IDeploymentFile file = (IDeploymentFile)obj;
            // The value is "id content", so one string comparison covers both the object's
            // identity and what was uploaded.
            files.put(file.getTitle(), file.getID() + " " + file.getDFOContent());
        }
        return files;
    }

    @Test
    void uploadsTheFilesThenUpdatesThemInPlace() throws Exception {
        try (Harness.Cms cms = node1()) {
            Path dir = deployDir("A", "B");
            addNode(root, "-deployfiles", "-deploydir", dir.toString(), "-cms", cms.address())
                .expect(0, msg("DFUPLOAD_SUCCEEDED"));
            Map<String, String> first = depFiles(cms);
            assertEquals(2, first.size(), first.toString());
            // split with limit 2 drops the id and keeps the content whole even though it contains
            // spaces.
            assertEquals(Files.readString(dir.resolve("A_dfo.xml")), first.get("A_dfo.xml").split(" ", 2)[1]);

            // Only B changes, its CUID going from CuidB to CuidB2.
            String changed = Files.readString(dir.resolve("B_dfo.xml")).replace("CuidB", "CuidB2");
            Files.writeString(dir.resolve("B_dfo.xml"), changed);
            addNode(root, "-deployfiles", "-deploydir", dir.toString(), "-autodelete", "-cms", cms.address())
                .expect(0, msg("DFUPLOAD_SUCCEEDED"));
            Map<String, String> second = depFiles(cms);
            // A keeps id and content, B keeps its id with the new content, and there are still two
            // objects, so the second upload updated rather than added; -autodelete emptied the
            // directory.
            assertEquals(first.get("A_dfo.xml"), second.get("A_dfo.xml"));
            assertEquals(first.get("B_dfo.xml").split(" ")[0] + " " + changed, second.get("B_dfo.xml"));
            assertEquals(2, second.size(), second.toString());
            assertArrayEquals(new String[0], dir.toFile().list());
        }
    }

    @Test
    void refusesAnEmptyDirAndWrongOptions() throws Exception {
        try (Harness.Cms cms = node1()) {
            // With no names, deployDir creates the directory and leaves it empty.
            String dir = deployDir().toString();
            addNode(root, "-deployfiles", "-deploydir", dir, "-cms", cms.address())
                .expect(255, msg("DEPLOYDIR_IS_EMPTY_OR_INVALID"));
            deployDir("A");
            // With a file in place, the refusals below come from the options alone: -cmsport, no
            // -deploydir at all (the empty string) and -name each yield the upload usage.
            for (String extra : new String[] {"-deploydir " + dir + " -cmsport 6400", "",
                "-deploydir " + dir + " -name node1"}) {
                // trim drops the trailing space when extra is empty, so split yields no empty
                // argument.
                addNode(root, ("-deployfiles -cms " + cms.address() + " " + extra).trim().split(" "))
                    .expect(255, msg("USAGE_DFUPLOAD"));
            }
            // None of the refused runs uploaded anything.
            assertEquals(0, cms.query(QUERY).size());
        }
    }

    /** The temporary CMS is started from node1's bootstrap file; with one install the code sets bit 8. */
    @Test
    void uploadsThroughATemporaryCms() throws Exception {
        // The CMS is closed at once, so only the temporary CMS the program starts can serve
        // repo.db.
        node1().close();
        Path dir = deployDir("A");
        addNode(root, "-deployfiles", "-deploydir", dir.toString(), "-usetempcms", "-cmspath", Harness.CMS_SCRIPT)
            .expect(8, msg("DFUPLOAD_SUCCEEDED"));
        // A new CMS on the same repository shows the upload was committed.
        try (Harness.Cms cms = new Harness.Cms(root.resolve("repo.db"))) {
            assertEquals(Files.readString(dir.resolve("A_dfo.xml")), depFiles(cms).get("A_dfo.xml").split(" ", 2)[1]);
        }
    }
}
