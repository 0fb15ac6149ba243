// Stand-in for the platform's central management server (CMS) program, written from this
// program's calls: the program starts it as a temporary CMS (-cmspath), or a user starts it by hand.
package standin.cms;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the SDK stand-in on 127.0.0.1, one thread per connection. Options: -port P (6400),
 * -name N, -connect FILE (the repository file), -dbinfo FILE (a file holding the repository
 * file's name, read when -connect is absent; no repository file: kept in memory),
 * -reinitializedb (start afresh), -token T (a logon token accepted for Administrator). The other
 * options of a temporary CMS are accepted and ignored. A port in use ends it with exit code 5.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("-");
                options.put(args[i].substring(1), hasValue ? args[++i] : "");
            }
        }
        int port = Integer.parseInt(options.getOrDefault("port", "6400"));
        ServerSocket server;
        try {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (BindException e) {
            System.err.println("The port " + port + " is in use: " + e.getMessage());
            System.exit(5);
            return;
        }
        String connect = options.get("connect");
        String dbinfo = options.get("dbinfo");
        if (connect == null && dbinfo != null && new File(dbinfo).isFile()) {
            connect = Files.readString(new File(dbinfo).toPath()).trim();
        }
        File file = connect == null || connect.isEmpty() ? null : new File(connect).getAbsoluteFile();
        Repository repository = new Repository(file, options.containsKey("reinitializedb"));
        String name = options.getOrDefault("name", "cms");
        int serverID = repository.register(name, port, options.containsKey("tempmode"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                repository.setAlive(serverID, false);
            } catch (IOException e) {
                System.err.println("The repository cannot be written: " + e.getMessage());
            }
        }));
        System.out.println("Stand-in CMS " + name + " listening on 127.0.0.1:" + port + ", repository "
            + (file == null ? "in memory" : file.getPath()));
        System.out.flush();
        String token = options.get("token");
        // The program reaches a temporary CMS by this machine's host name, which may name another
        // loopback address (127.0.1.1); the CMS answers there too.
        InetAddress host = InetAddress.getLocalHost();
        if (host.isLoopbackAddress() && !host.equals(server.getInetAddress())) {
            ServerSocket second = new ServerSocket(port, 50, host);
            new Thread(() -> accept(second, repository, token)).start();
        }
        accept(server, repository, token);
    }

    private static void accept(ServerSocket server, Repository repository, String token) {
        while (true) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, repository, token)).start();
            } catch (IOException e) {
                System.err.println("Accept failed: " + e.getMessage());
                return;
            }
        }
    }

    /** Answers the requests of one connection until logoff or until the client goes away. */
    @SuppressWarnings("unchecked")
    private static void serve(Socket socket, Repository repository, String token) {
        try (Socket s = socket; ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream())) {
            out.flush();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            boolean loggedOn = false;
            Map<Integer, Integer> newIDs = new HashMap<Integer, Integer>();
            while (true) {
                Wire.Request request = (Wire.Request)in.readObject();
                Object[] args = request.m_args;
                Wire.Answer answer = null;
                try {
                    Object value = null;
                    if (request.m_op.equals("logon")) {
                        if (args.length == 1) {
                            String given = (String)args[0];
                            if (token == null || !given.equals(token) && !given.endsWith("@" + token)) {
                                throw new IllegalStateException("Logon failed: the logon token is not valid.");
                            }
                        } else {
                            repository.logon((String)args[0], (String)args[1], (String)args[2]);
                        }
                        loggedOn = true;
                    } else if (!loggedOn) {
                        throw new IllegalStateException("Not logged on.");
                    } else if (request.m_op.equals("query")) {
                        value = repository.query((String)args[0]);
                    } else if (request.m_op.equals("commit")) {
                        answer = repository.commit((List<Wire.Change>)args[0], (Boolean)args[1], (String)args[2],
                            newIDs);
                    } else if (request.m_op.equals("newCUIDs")) {
                        String[] cuids = new String[(Integer)args[0]];
                        for (int i = 0; i < cuids.length; i++) {
                            cuids[i] = Repository.newCUID();
                        }
                        value = cuids;
                    } else if (!request.m_op.equals("logoff")) {
                        throw new IllegalStateException("Unknown request " + request.m_op);
                    }
                    if (answer == null) {
                        answer = new Wire.Answer(value, List.of(), List.of());
                    }
                } catch (RuntimeException e) {
                    answer = new Wire.Answer(null, List.of(String.valueOf(e.getMessage())), List.of());
                }
                out.writeObject(answer);
                out.flush();
                out.reset();
                if (request.m_op.equals("logoff")) {
                    return;
                }
            }
        } catch (EOFException e) {
            // the client went away
        } catch (IOException | ClassNotFoundException e) {
            System.err.println("Connection ended: " + e);
        }
    }
}
