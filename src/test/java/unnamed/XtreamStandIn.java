package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in of the user's Xtream server (stubs/XtreamServer.java with stubs/xtream-catalogue.json)
 * run as a subprocess on a free local port, for tests. Its first stdout line names the port, user
 * and password; every later line is one request ("GET /uri status"), kept in {@link #requests}.
 */
public final class XtreamStandIn implements AutoCloseable {
    public final String baseUrl;
    public final String user;
    public final String password;
    private final Process process;
    private final List<String> requests = new ArrayList<>();

    private XtreamStandIn(Process process, String baseUrl, String user, String password) {
        this.process = process;
        this.baseUrl = baseUrl;
        this.user = user;
        this.password = password;
    }

    public static XtreamStandIn start() throws Exception {
        return start("stubs/xtream-catalogue.json");
    }

    /** The stand-in serving another catalogue file. */
    public static XtreamStandIn start(String catalogue) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "stubs/XtreamServer.java", String.valueOf(port), catalogue)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // The server prints its first line once it is listening.
        String first = out.readLine();
        Matcher m = first == null ? null : Pattern.compile("(http://\\S+) user (\\S+) password (\\S+)").matcher(first);
        if (m == null || !m.find()) {
            process.destroyForcibly();
            throw new IllegalStateException("the Xtream stand-in did not start: " + first);
        }
        XtreamStandIn standIn = new XtreamStandIn(process, m.group(1), m.group(2), m.group(3));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (standIn.requests) {
                        standIn.requests.add(line);
                    }
                }
            } catch (Exception ignored) {
                // The process was stopped.
            }
        });
        reader.setDaemon(true);
        reader.start();
        return standIn;
    }

    /**
     * The request lines containing {@code part}, waiting up to 2 s for the first one: the server
     * logs a request as it answers it, so the line may follow the reply by a moment.
     */
    public List<String> requests(String part) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 2000;
        while (true) {
            List<String> seen = new ArrayList<>();
            synchronized (requests) {
                for (String line : requests) {
                    if (line.contains(part)) seen.add(line);
                }
            }
            if (!seen.isEmpty() || System.currentTimeMillis() > deadline) return seen;
            Thread.sleep(20);
        }
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor(5, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        stop();
    }
}
