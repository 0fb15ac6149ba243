/*
 * Starts each entry point in a child JVM against one install laid out once for the class, and
 * checks answers that come before any CMS is reached. The static @TempDir and @BeforeAll share
 * that install across all tests, so no test may change it.
 */
package com.torvevia.smartservers;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Path;

import static com.torvevia.smartservers.Harness.addNode;
import static com.torvevia.smartservers.Harness.msg;
import static com.torvevia.smartservers.Harness.run;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Every entry point starts, and the front end's checks answer before any logon. */
class StartTest {
    @TempDir
    static Path root;

    @BeforeAll
    static void layout() throws Exception {
        Harness.layout(root);
    }

    @ParameterizedTest
    @CsvSource({"'', USAGE_ADDNODE", "-update, USAGE_ADDNODE", "-deployfiles, USAGE_DFUPLOAD",
        "-backup F, USAGE_BACKUP", "-restore F, USAGE_RESTORE", "-movenode, USAGE_MOVENODE",
        "-removenode, USAGE_REMOVENODE"})
    void helpPrintsTheUsageOfEachMode(String mode, String usage) throws Exception {
        // trim drops the leading space when the mode is empty, so that case runs plain -help.
        String[] args = (mode + " -help").trim().split(" ");
        addNode(root, args).expect(0, msg(usage));
    }

    @Test
    void autoupdateReadsBootstrapFilesBeforeHelp() throws Exception {
        // -autoupdate reads bootstrap files before handling -help; the fresh install has none that
        // are valid, so it exits 255.
        addNode(root, "-autoupdate", "-help").expect(255, msg("BOOTSTRAP_NO_VALID_NODES"));
    }

    @Test
    void refusesAnUnknownPlatformAndAnInvalidNodeName() throws Exception {
        // run is called directly because addNode always passes -platform linux_x64.
        run(root, "com.torvevia.smartservers.AddNode", "-platform", "solaris_sparc", "-help")
            .expect(255, msg("UNRECOGNIZED_PLATFORM"));
        // A node name starting with a digit is refused.
        addNode(root, "-name", "1abc").expect(255, msg("VALID_NODENAME"));
    }

    @Test
    void legacyEntryPoints() throws Exception {
        run(root, "com.torvevia.smartservers.InitInstall").expect(0, "InitInstall is obsolete.");
        // InitNode given three arguments prints its usage and exits 255.
        run(root, "com.torvevia.smartservers.InitNode", "a", "b", "c").expect(255, msg("USAGE_INITNODE"));
    }

    @ParameterizedTest
    @CsvSource({"com.torvevia.smartservers.ProcessConfig", "com.torvevia.smartservers.utils.NodeUtils",
        "com.torvevia.smartservers.utils.StringUtils"})
    void selfChecksRunToTheirEnd(String mainClass) throws Exception {
        // Each main class must exit 0 and print no uncaught exception trace.
        Harness.Result result = run(root, mainClass).expect(0);
        assertFalse(result.out.contains("Exception in thread"), result.out);
    }
}
