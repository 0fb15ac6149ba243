package com.torvevia.smartservers;

import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.properties.IProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static com.torvevia.smartservers.CreateNodeTest.ALL;
import static com.torvevia.smartservers.CreateNodeTest.ids;
import static com.torvevia.smartservers.Harness.addNode;
import static com.torvevia.smartservers.Harness.msg;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Issue 5: the update and auto-update jobs, their refusals, the fallback CMS and the logon token. */
class UpdateNodeTest {
    @TempDir
    Path dir;

    /** Sets a relation the platform's CMS keeps for itself (the stand-in does not): object id to ids. */
    static void relate(Harness.Cms cms, int id, String relation, int... ids) throws Exception {
        cms.store(store -> {
            IInfoObjects objs = store.query(ALL + "si_id = " + id);
            IProperties bag = ((IInfoObject)objs.get(0)).properties().getProperties(relation, true);
            for (int i = 0; i < ids.length; i++) {
                bag.getProperties(Integer.toString(i + 1), true).setProperty("SI_ID", ids[i]);
            }
            bag.setProperty("SI_TOTAL", ids.length);
            store.commit(objs);
            return objs;
        });
    }

    @Test
    void updatesInPlaceThenUninstallsARemovedService() throws Exception {
        Path root = dir.resolve("root");
        Path services = Harness.layout(root).resolve("smartservers/Services");
        // a second service in the container, so that Services stays non-empty when the first goes
        String categories = "<propertybag name=\"SI_ADM_SET_SI_SERVICE_CATEGORIES\"";
        Files.writeString(services.resolve("AuditService_dft.xml"), Files.readString(services.resolve("SchedulingService_dft.xml"))
            .replace("Ar6Xlq9zyU8SuR.9AcjWiw3", "AuditServiceCuid0000001").replace("Scheduling", "Audit")
            .replace(categories, "<propertybag name=\"SI_ADM_SET_SI_SERVICEC4SERVICE\" type=\"Array\" flags=\"0\"><property name=\"1\" "
                + "type=\"String\">Agpp75H9cx0vo9.KxrntRPB</property><property name=\"SI_TOTAL\" type=\"Long\">1</property></propertybag>" + categories));
        try (Harness.Cms cms = new Harness.Cms(dir.resolve("repo.db"))) {
            String[] update = {"-update", "-name", "node1", "-cms", cms.address()};
            addNode(root, "-name", "node1", "-cms", cms.address()).expect(0, msg("ADDNODE_SUCCEEDED"));
            Map<String, Integer> files = ids(cms, "si_kind = 'DeploymentFile'");
            Harness.Result result = addNode(root, update).expect(0, msg("ADDNODE_SUCCEEDED"));
            assertEquals(List.copyOf(files.keySet()), result.printed("UPDATING_DFO_FILE").stream().sorted().toList());
            assertEquals(files, ids(cms, "si_kind = 'DeploymentFile'"));

            Map<String, Integer> objs = ids(cms, "si_kind in ('Install', 'Server', 'Service', 'ServiceContainer')");
            relate(cms, objs.get("Install"), "SI_INSTALLED_CONTAINERS", objs.get("Generic"));
            relate(cms, objs.get("Install"), "SI_INSTALLED_SERVICES", objs.get("Audit"), objs.get("Scheduling"));
            relate(cms, objs.get("node1.cms"), "SI_CONFIGURED_CONTAINERS", objs.get("Generic"));
            relate(cms, objs.get("node1.cms"), "SI_HOSTED_SERVICES", objs.get("Scheduling"));
            Files.delete(services.resolve("SchedulingService_dft.xml"));
            // the CMS's server file still names the service: errors, but the job goes on
            addNode(root, update).expect(0, msg("PREPARING_TO_DELETE_SERVER", "node1.cms"), msg("ADDNODE_COMPLETED_WITH_ERRORS"));
            IProperties installed = ((IInfoObject)cms.query(ALL + "si_kind = 'Install'").get(0)).properties()
                .getProperties("SI_INSTALLED_SERVICES");
            assertEquals(1, installed.getInt("SI_TOTAL"));
            assertEquals((int)objs.get("Audit"), installed.getProperties("1").getInt("SI_ID"));
            // the only essential service gone, the CMS server is deleted with its files
            files.keySet().removeIf(name -> name.contains("_OutOfBox") || name.contains("SchedulingService_To_"));
            assertEquals(files, ids(cms, "si_kind = 'DeploymentFile'"));
            assertEquals(List.of("cms"), List.copyOf(ids(cms, "si_kind = 'Server'").keySet()));
        }
    }

    @Test
    void updateRefusals() throws Exception {
        Path root = dir.resolve("root");
        Path bin = Harness.layout(root);
        Path root2 = dir.resolve("root2");
        Path bin2 = Harness.layout(root2);
        try (Harness.Cms cms = new Harness.Cms(dir.resolve("repo.db"))) {
            addNode(root, "-name", "node1", "-noservers", "-cms", cms.address()).expect(0, msg("ADDNODE_SUCCEEDED"));
            addNode(root, "-update", "-name", "node1", "-devmode", "-cms", cms.address())
                .expect(255, msg("DEVMODE_UPDATE_COMBO_DISALLOWED"));
            addNode(root, "-update", "-name", "node1", "-adopt", "-cms", cms.address())
                .expect(255, msg("ADOPT_UPDATE_COMBO_DISALLOWED"), msg("ADDNODE_FAILED"));

            addNode(root2, "-name", "other", "-noservers", "-cms", cms.address()).expect(0, msg("ADDNODE_SUCCEEDED"));
            Files.copy(bin2.resolve("_boe_other.bootstrap"), bin.resolve("_boe_other.bootstrap"));
            addNode(root, "-update", "-name", "other", "-cms", cms.address())
                .expect(255, msg("CAD_OBJECT_EXISTS_BUT_IS_NOT_LOCAL"), msg("ADDNODE_FAILED"));

            int node = ids(cms, "si_kind = 'EnterpriseNode' and si_name = 'node1'").get("node1");
            cms.add("Server", Map.of("SI_NAME", "node1.jobserver", "SI_SERVER_KIND", "jobserver",
                "SI_SERVER_IS_ALIVE", true, "SI_ENTERPRISENODE", Map.of("1", node, "SI_TOTAL", 1)));
            addNode(root, "-update", "-name", "node1", "-cms", cms.address())
                .expect(255, msg("NODE_IS_ALIVE_WITH_DETAIL", "node1.jobserver"), msg("ADDNODE_FAILED"));
        }
    }

    @Test
    void autoupdateThroughFallbackAndLogonToken() throws Exception {
        Path root = dir.resolve("root");
        Harness.layout(root);
        try (Harness.Cms cms = new Harness.Cms(dir.resolve("repo.db"), "-token", "T1")) {
            for (String node : new String[] {"node1", "node2", "node3"}) {
                addNode(root, "-name", node, "-cms", cms.address()).expect(0, msg("ADDNODE_SUCCEEDED"));
            }
            cms.store(store -> {
                IInfoObjects objs = store.query(ALL + "si_kind = 'EnterpriseNode' and si_name = 'node3'");
                objs.delete((IInfoObject)objs.get(0));
                store.commit(objs);
                return objs;
            });
            addNode(root, "-autoupdate", "-fallbackcms", cms.address()).expect(0, msg("LOGGING_IN", cms.address(),
                "Administrator", "secEnterprise"), msg("AUTOUPDATE_NODE", "node1"), msg("AUTOUPDATE_NODE", "node2"),
                msg("BOOTSTRAP_IGNORE_NODE_AUTOUPDATE", "node3"), msg("ADDNODE_SUCCEEDED"));
            String dead = "127.0.0.1:" + Harness.freePort();
            addNode(root, "-autoupdate", "-fallbackcms", dead).expect(255, msg("NO_CMS_CONNECTION", dead));
            addNode(root, "-autoupdate", "-name", "node1", "-cms", cms.address()).expect(255, msg("USAGE_ADDNODE"));

            addNode(root, "-update", "-name", "node1", "-logontoken", cms.address() + "@T1")
                .expect(0, msg("LOGGING_IN_WITH_TOKEN", cms.address()), msg("ADDNODE_SUCCEEDED"));
            addNode(root, "-update", "-name", "node1", "-logontoken", cms.address() + "@T2")
                .expect(255, msg("NO_CMS_CONNECTION", cms.address()));
        }
    }
}
