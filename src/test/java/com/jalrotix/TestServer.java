/*
 * Starts the plug-in on the console server and gives tests one object to type console lines, read
 * printed output, call the web panel and stop the plug-in. The constructor writes config.yml
 * first, before the server loads the plug-in, because the plug-in reads its config while starting.
 * run returns only the output that is new since the previous call, using an offset into the shared
 * print buffer. all returns the whole log instead. Callers close the server, which disables the
 * plug-in.
 */
package com.jalrotix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.ConsoleServer;

/**
 * The plug-in started on the console server stand-in as a server owner starts it, with the lines
 * typed at its console and what it printed.
 */
final class TestServer implements AutoCloseable {
    /**
     * A single client is shared by every instance, since HttpClient can send from any thread.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    final Path data;
    final int port;
    final JalroTixPlugin plugin;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final ConsoleServer server;
    /**
     * seen is the length of output already returned by run, and the next call starts reading
     * there.
     */
    private int seen;

    /** Writes the shipped config.yml with a free web port and the given path, value pairs first. */
    TestServer(Path folder, Object... settings) throws Exception {
        this.data = folder.resolve("plugins/JalroTix");
        // Binding port 0 lets the system pick a free port, and the socket is closed again so that
        // the plug-in can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            this.port = socket.getLocalPort();
        }
        // With a null array no config is written, so the plug-in falls back to its own default.
        if (settings != null) {
            YamlConfiguration config = new YamlConfiguration();
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                config.loadFromString(new String(in.readAllBytes(), UTF_8));
            }
            config.set("web.port", port);
            config.set("web.bind-address", "127.0.0.1");
            // Settings come in path, value pairs, so an odd count reads past the end of the array;
            // they are applied after the port, so a pair can override it.
            for (int i = 0; i < settings.length; i += 2) {
                config.set((String) settings[i], settings[i + 1]);
            }
            config.save(data.resolve("config.yml").toFile());
        }
        server = new ConsoleServer(folder, new PrintStream(printed, true, UTF_8));
        // enable loads the plug-in through the test class loader, and the main class is cast so
        // tests can reach its token and scheduler.
        plugin = (JalroTixPlugin) server.enable(getClass().getClassLoader());
    }

    /** Types the lines at the console and returns what was printed since the last call. */
    String run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        // For example, if 120 characters were printed and 80 were seen before, the call returns
        // the last 40 and sets seen to 120.
        String all = printed.toString(UTF_8);
        String since = all.substring(seen);
        seen = all.length();
        return since;
    }

    String all() {
        return printed.toString(UTF_8);
    }

    /** The one-time login link printed under a panel message. */
    static String claimLink(String output) {
        Matcher matcher = Pattern.compile("link: (\\S+/auth/claim/\\S+)").matcher(output);
        assertTrue(matcher.find(), output);
        return matcher.group(1);
    }

    HttpResponse<String> http(String method, String path, String body, String... headers) throws Exception {
        // A path that already starts with http is used as a full URL, as for another port or a
        // claim link; any other path goes to this server's port.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : "http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers are given as name, value pairs, and the call is skipped when none are passed.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    String config() throws Exception {
        return Files.readString(data.resolve("config.yml"));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 tries 50 ms apart give the 10 seconds named in the failure message.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so a last-moment success still
        // passes.
        assertTrue(condition.getAsBoolean(), "condition not met within 10 s");
    }

    @Override
    public void close() {
        server.disable();
    }
}
