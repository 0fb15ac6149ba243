package com.torvevia.smartservers;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static com.torvevia.smartservers.CreateNodeTest.ids;
import static com.torvevia.smartservers.Harness.addNode;
import static com.torvevia.smartservers.Harness.msg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Issue 5: jobs run on a temporary CMS that the program starts, waits for and stops. */
class TempCmsTest {
    @TempDir
    Path dir;

    @Test
    void createAndAutoupdateOnATemporaryCms() throws Exception {
        Path root = dir.resolve("root");
        Path bin = Harness.layout(root);
        Path repo = dir.resolve("repo.db");
        Path dbinfo = Files.writeString(dir.resolve("dbinfo"), repo.toString());
        int port = Harness.freePort();
        String dead = "127.0.0.1:" + Harness.freePort();
        String[] temp = {"-usetempcms", "-cmspath", Harness.CMS_SCRIPT};

        // on -cmsport: the logon goes to the port the CMS was started on
        addNode(root, "-name", "node1", "-cms", dead, temp[0], temp[1], temp[2], "-dbinfo", dbinfo.toString(),
            "-cmsport", Integer.toString(port)).expect(0, msg("STARTING_CMS", 1, 1), msg("SLEEPING", 5),
            msg("LOGGED_IN"), msg("STOPPING_CMS"), msg("ADDNODE_SUCCEEDED"));
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());

        // the node's dbinfo file names the repository: auto-update starts the bootstrap file's local CMS
        Files.copy(dbinfo, bin.resolve("_boe_node1.dbinfo"));
        addNode(root, "-autoupdate", temp[0], temp[1], temp[2]).expect(0, "_boe_node1.dbinfo",
            msg("STARTING_CMS", 1, 1), msg("LOGGED_IN"), msg("AUTOUPDATE_NODE", "node1"), msg("STOPPING_CMS"),
            msg("ADDNODE_SUCCEEDED"));
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());

        try (Harness.Cms cms = new Harness.Cms(repo)) {
            assertEquals(1, ids(cms, "si_kind = 'EnterpriseNode' and si_name = 'node1'").size());
            // the temporary CMS objects are gone
            assertEquals(Set.of("cms", "node1.cms"), ids(cms, "si_kind = 'Server'").keySet());
        }

        addNode(root, "-name", "node2", "-cms", dead, temp[0], temp[1], dir.resolve("none.sh").toString())
            .expect(255, msg("CMS_FAILED_TO_LAUNCH", ""));
    }
}
