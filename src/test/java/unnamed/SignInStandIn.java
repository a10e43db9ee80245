package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in of the sign-in service (stubs/SignInServer.java) run as a subprocess on a free local
 * port, asking the given Xtream stand-in about lines; options as the server takes them
 * ("--limit", "1", "--device", "tv=TV da sala", ...). Its request lines are echoed to stdout.
 */
public final class SignInStandIn implements AutoCloseable {
    public final String baseUrl;
    private final Process process;

    private SignInStandIn(Process process, String baseUrl) {
        this.process = process;
        this.baseUrl = baseUrl;
    }

    public static SignInStandIn start(XtreamStandIn xtream, String... options) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/SignInServer.java", String.valueOf(port), xtream.baseUrl));
        command.addAll(Arrays.asList(options));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // The server prints its first line once it is listening.
        String first = out.readLine();
        if (first == null || !first.startsWith("SignInServer on ")) {
            process.destroyForcibly();
            throw new IllegalStateException("the sign-in stand-in did not start: " + first);
        }
        Thread echo = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) System.out.println("  [sign-in] " + line);
            } catch (Exception ignored) {
                // The process was stopped.
            }
        });
        echo.setDaemon(true);
        echo.start();
        return new SignInStandIn(process, first.split(" ")[2]);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor(5, TimeUnit.SECONDS);
    }
}
