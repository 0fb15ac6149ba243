/*
 * Drives the addnode tool's -update and -autoupdate modes against a Harness.Cms whose repository
 * sits in the test's temporary directory. Each test lays out an install root with Harness.layout
 * and registers nodes with addNode. It then changes the import XMLs under that root, or the
 * repository itself, and runs addNode again. expect is given the exit status and the messages to
 * look for, and ids and query read the repository back to check object ids and links.
 */
package com.torvevia.smartservers;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.plugin.desktop.server.IServer;
import com.torvevia.sdk.plugin.desktop.install.IInstall;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.torvevia.smartservers.CreateNodeTest.ALL;
import static com.torvevia.smartservers.CreateNodeTest.ids;
import static com.torvevia.smartservers.Harness.addNode;
import static com.torvevia.smartservers.Harness.msg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Issue 5: the update and auto-update jobs, their refusals, the fallback CMS and the logon token. */
class UpdateNodeTest {
    /**
     * JUnit gives each test a fresh directory, so every test's install roots and repo.db start
     * empty and share nothing.
     */
    @TempDir
    Path dir;

    @Test
    void updatesInPlaceThenUninstallsARemovedService() throws Exception {
        Path root = dir.resolve("root");
        Path imports = Harness.layout(root).resolve("smartservers");
        Path container = imports.resolve("ServiceContainers/GenericServiceContainer_dft.xml");
        Path audit = imports.resolve("Services/AuditService_dft.xml");
        Path jobServer = imports.resolve("OutOfBoxServers/OutOfBoxAdaptiveJobServer_dft.xml");
        // The shipped container text is kept so the container can be put back as it was before the
        // second update run.
        String shipped = Files.readString(container);
        String scheduling = "Ar6Xlq9zyU8SuR.9AcjWiw3";
        String audited = "AuditServiceCuid0000001";
        try (Harness.Cms cms = new Harness.Cms(dir.resolve("repo.db"))) {
            // Both update runs pass the same arguments: only the files under imports change
            // between them.
            String[] update = {"-update", "-name", "node1", "-cms", cms.address()};
            addNode(root, "-name", "node1", "-cms", cms.address()).expect(0, msg("ADDNODE_SUCCEEDED"));
            // Deployment file names mapped to their ids after the first registration, so a later
            // update can be checked for keeping the same ids.
            Map<String, Integer> files = ids(cms, "si_kind = 'DeploymentFile'");
            // a second service in the container, hosted by a server of its own
            Files.writeString(audit, Files.readString(imports.resolve("Services/SchedulingService_dft.xml"))
                .replace(scheduling, audited).replace("Scheduling", "Audit"));
            // Adds entry "2" holding the audit CUID right after the scheduling entry and raises
            // SI_TOTAL from 1 to 2. Group $1 keeps the scheduling entry and the whitespace after
            // it, and $2 keeps the SI_TOTAL tag. replaceFirst leaves the file unchanged if the
            // pattern does not match, and the test then fails on the messages below.
            Files.writeString(container, shipped.replaceFirst("(" + scheduling + "</property>\\s*)(<property name=\"SI_TOTAL\")"
                + " type=\"Long\">1", "$1<property name=\"2\" type=\"String\">" + audited + "</property>$2 type=\"Long\">2"));
            // The job server XML is made from the CMS server XML by renaming its kind and name and
            // hosting the audit service instead of the scheduling one.
            Files.writeString(jobServer, Files.readString(imports.resolve("OutOfBoxServers/OutOfBoxCentralManagementServer_dft.xml"))
                .replace("CentralManagement", "AdaptiveJob").replace(".cms<", ".AdaptiveJob<").replace(">aps<", ">jobserver<")
                .replace(scheduling, audited));
            Harness.Result result = addNode(root, update)
                .expect(0, "SUCCESS: confirmed server: node1.AdaptiveJob", msg("ADDNODE_SUCCEEDED"));
            // Every file from the first run must be reported as updated. The sorted list only
            // equals the key list if ids yields its keys in sorted order.
            assertEquals(List.copyOf(files.keySet()), result.printed("UPDATING_DFO_FILE").stream().sorted().toList());
            Map<String, Integer> added = ids(cms, "si_kind = 'DeploymentFile'");
            // Each earlier file must keep its id, so it was updated in place and not recreated;
            // added may also hold the audit service's new files.
            assertTrue(added.entrySet().containsAll(files.entrySet()), added.toString());

            Files.delete(audit);
            Files.delete(jobServer);
            Files.writeString(container, shipped);
            // the server keeps no essential service: it goes with its files, and the service's edge files go
            addNode(root, update).expect(0, msg("PREPARING_TO_DELETE_SERVER", "node1.AdaptiveJob"),
                msg("PREPARING_TO_DELETE_DEPFILE", "ServerIntelligence_Service_AuditService_To_Install_dfo_frag.xml"),
                msg("ADDNODE_SUCCEEDED"));
            // The audit service's own dfo file stays with the id it got in the previous run; only
            // its To_Install edge fragment is deleted.
            String auditFile = "ServerIntelligence_Service_AuditService_dfo.xml";
            files.put(auditFile, added.get(auditFile));
            assertEquals(files, ids(cms, "si_kind = 'DeploymentFile'"));
            assertEquals(List.of("cms", "node1.cms"), List.copyOf(ids(cms, "si_kind = 'Server'").keySet()));
            Map<String, Integer> objs = ids(cms, "si_kind in ('Install', 'Server', 'Service')");
            // Both the install and node1.cms must be left with the scheduling service alone.
            IInstall install = (IInstall)cms.query(ALL + "si_kind = 'Install'").get(0);
            assertEquals(Set.of(objs.get("Scheduling")), install.getInstalledServices().getInstalledObjectIDs());
            IServer server = (IServer)cms.query(ALL + "si_id = " + objs.get("node1.cms")).get(0);
            assertEquals(Set.of(objs.get("Scheduling")), server.getHostedServices().getConfiguredServiceIDs());
        }
    }

    @Test
    void updateRefusals() throws Exception {
        Path root = dir.resolve("root");
        Path bin = Harness.layout(root);
        Path root2 = dir.resolve("root2");
        Path bin2 = Harness.layout(root2);
        try (Harness.Cms cms = new Harness.Cms(dir.resolve("repo.db"))) {
            // -noservers leaves node1 without live servers, so the refusals below come only from
            // the flags until a live server is added further down.
            addNode(root, "-name", "node1", "-noservers", "-cms", cms.address()).expect(0, msg("ADDNODE_SUCCEEDED"));
            addNode(root, "-update", "-name", "node1", "-devmode", "-cms", cms.address())
                .expect(255, msg("DEVMODE_UPDATE_COMBO_DISALLOWED"));
            addNode(root, "-update", "-name", "node1", "-adopt", "-cms", cms.address())
                .expect(255, msg("ADOPT_UPDATE_COMBO_DISALLOWED"), msg("ADDNODE_FAILED"));

            // Node "other" is registered from root2. Copying its bootstrap file into root's folder
            // lets root name it, but the CMS object belongs to the other install.
            addNode(root2, "-name", "other", "-noservers", "-cms", cms.address()).expect(0, msg("ADDNODE_SUCCEEDED"));
            Files.copy(bin2.resolve("_boe_other.bootstrap"), bin.resolve("_boe_other.bootstrap"));
            addNode(root, "-update", "-name", "other", "-cms", cms.address())
                .expect(255, msg("CAD_OBJECT_EXISTS_BUT_IS_NOT_LOCAL"), msg("ADDNODE_FAILED"));

            int node = ids(cms, "si_kind = 'EnterpriseNode' and si_name = 'node1'").get("node1");
            // The server is tied to node1 by an array bag with entry "1" and SI_TOTAL 1, and
            // marked alive, which makes the update refuse and name it.
            cms.add("Server", Map.of("SI_NAME", "node1.jobserver", "SI_SERVER_KIND", "jobserver",
                "SI_SERVER_IS_ALIVE", true, "SI_ENTERPRISENODE", Map.of("1", node, "SI_TOTAL", 1)));
            addNode(root, "-update", "-name", "node1", "-cms", cms.address())
                .expect(255, msg("NODE_IS_ALIVE_WITH_DETAIL", "node1.jobserver"), msg("ADDNODE_FAILED"));
        }
    }

    /** node2 has no servers: its bootstrap file takes node1's CMS, as the CMS relates it to its container. */
    @Test
    void autoupdateOfNodesWithAndWithoutServersThroughFallbackAndLogonToken() throws Exception {
        Path root = dir.resolve("root");
        Harness.layout(root);
        // The CMS accepts the token T1, so the logon token ending in @T1 succeeds and the one
        // ending in @T2 fails.
        try (Harness.Cms cms = new Harness.Cms(dir.resolve("repo.db"), "-token", "T1")) {
            addNode(root, "-name", "node1", "-cms", cms.address()).expect(0, msg("ADDNODE_SUCCEEDED"));
            addNode(root, "-name", "node2", "-noservers", "-cms", cms.address()).expect(0, msg("ADDNODE_SUCCEEDED"));
            addNode(root, "-name", "node3", "-cms", cms.address()).expect(0, msg("ADDNODE_SUCCEEDED"));
            // node3 keeps its bootstrap file but loses its EnterpriseNode object, so autoupdate
            // reports it as ignored instead of failing.
            cms.store(store -> {
                IInfoObjects objs = store.query(ALL + "si_kind = 'EnterpriseNode' and si_name = 'node3'");
                objs.delete((IInfoObject)objs.get(0));
                store.commit(objs);
                return objs;
            });
            // Without -name, autoupdate goes through every node of the root, logging on through
            // the fallback CMS with the Administrator account.
            addNode(root, "-autoupdate", "-fallbackcms", cms.address()).expect(0, msg("LOGGING_IN", cms.address(),
                "Administrator", "secEnterprise"), msg("AUTOUPDATE_NODE", "node1"), msg("AUTOUPDATE_NODE", "node2"),
                msg("BOOTSTRAP_IGNORE_NODE_AUTOUPDATE", "node3"), msg("ADDNODE_SUCCEEDED"));
            // No CMS answers on the port the harness reports as free, so the fallback logon fails.
            String dead = "127.0.0.1:" + Harness.freePort();
            addNode(root, "-autoupdate", "-fallbackcms", dead).expect(255, msg("NO_CMS_CONNECTION", dead));
            // -autoupdate combined with -name and -cms is rejected as a usage error.
            addNode(root, "-autoupdate", "-name", "node1", "-cms", cms.address()).expect(255, msg("USAGE_ADDNODE"));

            // The token is the CMS address, '@' and the token text.
            addNode(root, "-update", "-name", "node1", "-logontoken", cms.address() + "@T1")
                .expect(0, msg("LOGGING_IN_WITH_TOKEN", cms.address()), msg("ADDNODE_SUCCEEDED"));
            addNode(root, "-update", "-name", "node1", "-logontoken", cms.address() + "@T2")
                .expect(255, msg("NO_CMS_CONNECTION", cms.address()));
        }
    }
}
