/*
 * Runs the program's entry points as separate processes and provides a CMS process for them to
 * talk to. layout runs a shell script that builds an install and returns its bin directory; Cms
 * starts a CMS on a free port and waits until it accepts connections; run and addNode start a JVM
 * with the install root and the test class path and collect its combined output and exit code into
 * a Result. Tests build expected texts with msg from the program's own message bundle, so they
 * follow the bundle rather than fixed strings.
 */
package com.torvevia.smartservers;

import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.framework.ISessionMgr;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.internal.PluginObjects;

import standin.cms.Wire;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the program as a user would: an install laid out by the stand-in layout script, a
 * stand-in CMS started by its launcher script, the program in a child JVM.
 */
final class Harness {
    /**
     * The working directory when tests start; the scripts are resolved from it, so tests must run
     * from the repository root.
     */
    static final Path REPO = new File("").getAbsoluteFile().toPath();
    static final String CMS_SCRIPT = REPO.resolve("stubs/cms/standin-cms.sh").toString();
    private static final ResourceBundle MESSAGES =
        ResourceBundle.getBundle("com.torvevia.smartservers.initsmartservers");

    /** What a run printed (stdout and stderr together) and its exit code. */
    static final class Result {
        final int code;
        final String out;

        Result(int code, String out) {
            this.code = code;
            this.out = out;
        }

        /**
         * Every text must appear somewhere in the output, in any order; texts are checked before
         * the exit code, so a failure names the missing text first.
         */
        Result expect(int expectedCode, String... texts) {
            for (String text : texts) {
                assertTrue(out.contains(text), "expected \"" + text + "\" in:\n" + out);
            }
            assertEquals(expectedCode, code, out);
            return this;
        }

        /** The argument of each printed line of a one-argument message, in order. */
        List<String> printed(String key) {
            // Formatting with a newline as the argument splits the message into the text before
            // and after it, e.g. "Writing {0}." gives "Writing " and "."; limit -1 keeps an empty
            // trailing part, and the key must have an argument for there to be two parts.
            String[] around = msg(key, "\n").split("\n", -1);
            // A line counts only if it is longer than both parts together, so the returned
            // argument is never empty.
            return out.lines().filter(line -> line.length() > around[0].length() + around[1].length()
                && line.startsWith(around[0]) && line.endsWith(around[1]))
                .map(line -> line.substring(around[0].length(), line.length() - around[1].length())).toList();
        }
    }

    /** The text of a message as the program prints it. */
    static String msg(String key, Object... args) {
        // Arguments go through MessageFormat, so numbers are formatted for the default locale.
        return MessageFormat.format(MESSAGES.getString(key), args);
    }

    static Result run(Path root, String mainClass, String... args) throws Exception {
        // Both root properties get the install root with a trailing slash; the child uses the test
        // JVM's own java binary and class path.
        List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java",
            "-Dbobj.root.internal=" + root + "/", "-Dbobj.root32.internal=" + root + "/",
            "-cp", classPath(), mainClass));
        command.addAll(Arrays.asList(args));
        // The child runs in the install root with a limit of 240 seconds.
        return exec(command, root.toFile(), 240);
    }

    static Result addNode(Path root, String... args) throws Exception {
        // Each addNode run starts with -platform linux_x64; callers append the mode and its
        // options.
        List<String> all = new ArrayList<String>(Arrays.asList("-platform", "linux_x64"));
        all.addAll(Arrays.asList(args));
        return run(root, "com.torvevia.smartservers.AddNode", all.toArray(new String[0]));
    }

    /** Lays out an install under root with the stand-in script and returns its BINDIR. */
    static Path layout(Path root) throws Exception {
        // The script must exit 0, and the last line it prints is the bin directory.
        Result result = exec(Arrays.asList("bash", REPO.resolve("stubs/install/layout.sh").toString(),
            root.toString(), "linux_x64"), REPO.toFile(), 120);
        assertEquals(0, result.code, result.out);
        String[] lines = result.out.trim().split("\n");
        return Path.of(lines[lines.length - 1].trim());
    }

    static String classPath() {
        // Under Surefire the test class path is in its own property; otherwise the JVM's class
        // path is used.
        return System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    }

    private static Result exec(List<String> command, File dir, int seconds) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        // Output goes to a temporary file rather than a pipe, so a child that prints a lot cannot
        // stall on a full pipe buffer.
        File log = File.createTempFile("run", ".log");
        log.deleteOnExit();
        builder.redirectOutput(log);
        Process process = builder.start();
        // Closing stdin gives the child end of input at once, so a read from the console cannot
        // hang the run.
        process.getOutputStream().close();
        // On timeout the process is killed, and the second waitFor then returns the killed
        // process's exit code.
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new Result(process.waitFor(), Files.readString(log.toPath(), StandardCharsets.UTF_8));
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS choose a free port; the socket is closed before returning, so the
        // port is free again for the caller to use.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A stand-in CMS started through its launcher script, stopped on close. */
    static final class Cms implements AutoCloseable {
        final int port;
        final Process process;

        Cms(Path repository, String... extra) throws Exception {
            // Each CMS gets its own port, so two can run in one test.
            port = freePort();
            List<String> command = new ArrayList<String>(Arrays.asList("bash", CMS_SCRIPT,
                "-port", Integer.toString(port), "-connect", repository.toString()));
            command.addAll(Arrays.asList(extra));
            // Output is discarded; readiness is judged only by the port accepting connections.
            process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Polls the port every 100 ms for up to 60 seconds, and gives up early if the launcher
            // process has exited.
            long end = System.currentTimeMillis() + 60000;
            while (true) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    return;
                } catch (IOException e) {
                    if (System.currentTimeMillis() > end || !process.isAlive()) {
                        throw new IllegalStateException("the stand-in CMS did not start", e);
                    }
                    Thread.sleep(100);
                }
            }
        }

        String address() {
            return "127.0.0.1:" + port;
        }

        /** Queries the repository through the SDK, as the program does. */
        IInfoObjects query(String query) throws Exception {
            return store(store -> store.query(query));
        }

        interface StoreWork {
            IInfoObjects on(IInfoStore store) throws Exception;
        }

        /** Runs work (queries, commits) on the info store of a session of its own. */
        IInfoObjects store(StoreWork work) throws Exception {
            // Each call logs on as Administrator with an empty password and logs off in finally,
            // so no session outlives the work, even when it throws.
            ISessionMgr manager = CrystalEnterprise.getSessionMgr();
            IEnterpriseSession session = manager.logonEx("Administrator", "", address(),
                "secEnterprise", manager.createLogonInfo());
            try {
                return work.on((IInfoStore)session.getService("InfoStore"));
            } finally {
                session.logoff();
            }
        }

        /** Commits a new object of the kind with the properties (a map value is a bag) through the SDK. */
        void add(String kind, Map<String, Object> props) throws Exception {
            // Copies props, since callers pass immutable Map.of maps; SI_KIND from kind replaces
            // any value given.
            Map<String, Object> all = new LinkedHashMap<String, Object>(props);
            all.put("SI_KIND", kind);
            store(store -> {
                IInfoObjects objs = store.newInfoObjectCollection();
                objs.add(PluginObjects.make(kind, Wire.toBag(all)));
                store.commit(objs);
                return objs;
            });
        }

        public void close() throws Exception {
            // Descendants of the bash launcher are stopped before the launcher itself, since
            // stopping only bash would not stop processes it started.
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
            // Waits up to 20 seconds for exit; a process still running after that is left running.
            process.waitFor(20, TimeUnit.SECONDS);
        }
    }
}
