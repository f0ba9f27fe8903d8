/*
 * Serves the staff web panel page and its JSON API from the JDK's built-in HTTP server. A caller
 * is known either by an X-Panel-Token header found in the accepted tokens (admin and peers) or by
 * the session cookie that a one-time claim link sets, and each API route needs one
 * PanelPrivilege. Requests run on a cached thread pool, and start may be called again on the same
 * object, as a reload does, to rebind.
 */
package com.jalrotix.network;

import com.jalrotix.JalroTixPlugin;
import com.jalrotix.ban.BanEntry;
import com.jalrotix.ban.BanManager;
import com.jalrotix.chat.ChatLogManager;
import com.jalrotix.mute.MuteEntry;
import com.jalrotix.mute.MuteManager;
import com.jalrotix.util.DurationParser;
import com.jalrotix.web.PanelPrivilege;
import com.jalrotix.web.PanelSessionService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public class WebPanelServer {

    private static final String TOKEN_HEADER = "X-Panel-Token";
    /** Staff name recorded for actions made with a token rather than a player session. */
    private static final String TOKEN_STAFF = "panel";
    private static final String JSON = "application/json; charset=UTF-8";

    private final JalroTixPlugin plugin;
    private final BanManager banManager;
    private final MuteManager muteManager;
    private final ChatLogManager chatLogManager;
    private final PanelSessionService panelSessionService;
    private final PeerStatusTracker peerStatusTracker;
    private final Gson gson;
    /**
     * server and executor are both set by start and cleared by stop, and they are null while no
     * server is running.
     */
    private HttpServer server;
    private ExecutorService executor;
    /**
     * Volatile, so request threads see the value that start last wrote. The default lets any
     * origin read the replies.
     */
    private volatile String allowOrigin = "*";
    /**
     * Maps token text to its privileges. start puts in a whole new map instead of editing this
     * one, so a reader sees either the old set of tokens or the new one.
     */
    private volatile Map<String, EnumSet<PanelPrivilege>> tokens = Map.of();

    /** Who sent a request: the name written as staff, and the privileges granted. */
    private record Caller(String name, EnumSet<PanelPrivilege> privileges) {
    }

    /** Thrown inside a route to answer with a status code and a JSON error message. */
    private static class HttpError extends Exception {
        /**
         * The HTTP status that handle sends with this error's message.
         */
        private final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Only stores the collaborators given to it; nothing listens until start is called.
     */
    public WebPanelServer(JalroTixPlugin plugin,
                          BanManager banManager,
                          MuteManager muteManager,
                          ChatLogManager chatLogManager,
                          PanelSessionService panelSessionService,
                          PeerStatusTracker peerStatusTracker,
                          Gson gson) {
        this.plugin = plugin;
        this.banManager = banManager;
        this.muteManager = muteManager;
        this.chatLogManager = chatLogManager;
        this.panelSessionService = panelSessionService;
        this.peerStatusTracker = peerStatusTracker;
        this.gson = gson;
    }

    /**
     * Stops a server that is already running, then binds bind:port. The admin token always has
     * every privilege; other accepted tokens keep the privileges the map gives them.
     */
    public void start(String bind, int port, String panelToken, String allowOrigin,
                      Map<String, EnumSet<PanelPrivilege>> acceptedTokens) throws IOException {
        // Stopping first frees the old port and thread pool when start is called again on this
        // object.
        stop();
        // A fresh map is filled here, so adding the admin token never changes the caller's map.
        Map<String, EnumSet<PanelPrivilege>> tokenMap = new HashMap<>();
        if (acceptedTokens != null) {
            tokenMap.putAll(acceptedTokens);
        }
        // The admin token is put last, so if acceptedTokens also holds it, its entry is replaced
        // with every privilege. A null or blank admin token adds nothing.
        if (panelToken != null && !panelToken.isBlank()) {
            tokenMap.put(panelToken, EnumSet.allOf(PanelPrivilege.class));
        }
        this.tokens = tokenMap;
        // A null or blank value falls back to "*", which lets any origin read the replies.
        this.allowOrigin = allowOrigin == null || allowOrigin.isBlank() ? "*" : allowOrigin;
        // A backlog of 0 lets the JDK choose its default. If binding fails here, stop has already
        // run, so no old server is left running, although tokens and allowOrigin have already been
        // replaced.
        HttpServer created = HttpServer.create(new InetSocketAddress(bind, port), 0);
        ExecutorService pool = Executors.newCachedThreadPool();
        // A single context on "/" sends every path to handle, which does its own routing in route.
        created.createContext("/", this::handle);
        // Requests run on the cached pool's threads, not on the thread that called start.
        created.setExecutor(pool);
        created.start();
        // These fields are assigned only after a successful start, so a failed bind leaves nothing
        // for stop to close.
        this.server = created;
        this.executor = pool;
        plugin.getLogger().info("Web panel listening on " + bind + ":" + port);
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 closes at once, without waiting for exchanges that are still open.
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            // shutdown lets running request tasks finish but takes no new ones.
            executor.shutdown();
            executor = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Headers headers = exchange.getResponseHeaders();
            // Set before routing, so every reply, error replies included, carries the CORS origin
            // header.
            headers.set("Access-Control-Allow-Origin", allowOrigin);
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            // Preflight requests are answered with 204 and no body, before any token or cookie is
            // checked.
            if (method.equals("OPTIONS")) {
                headers.set("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
                headers.set("Access-Control-Allow-Headers", TOKEN_HEADER + ", Content-Type");
                send(exchange, 204, null, null);
                return;
            }
            // The raw path keeps its percent escapes. Only the id segment of the two DELETE routes
            // is decoded later.
            route(exchange, method, exchange.getRequestURI().getRawPath());
        } catch (HttpError error) {
            // An HttpError is an expected refusal, so it is answered with its own status and is
            // not logged.
            sendError(exchange, error.status, error.getMessage());
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Web panel request failed", ex);
            // Only answer 500 when no status line has gone out yet.
            if (exchange.getResponseCode() == -1) {
                sendError(exchange, 500, "Internal error");
            }
        } finally {
            // Closes the exchange on every path. saveConfig has already closed it itself before
            // its reload.
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String path) throws IOException, HttpError {
        // Exact paths and prefixes are checked in order, and /api/bans and /api/mutes are matched
        // exactly before their trailing-slash prefixes.
        if (path.equals("/")) {
            requireMethod(method, "GET");
            servePage(exchange);
        } else if (path.startsWith("/auth/claim/")) {
            // The claim route needs no token or cookie, because the one-time token in the path is
            // the credential.
            requireMethod(method, "GET");
            claim(exchange, path.substring("/auth/claim/".length()));
        } else if (path.equals("/api/status")) {
            requireMethod(method, "GET");
            // A status check needs only VIEW, so any signed-in caller can learn its own name and
            // privileges.
            status(exchange, authorize(exchange, PanelPrivilege.VIEW));
        } else if (path.equals("/api/chat")) {
            requireMethod(method, "GET");
            authorize(exchange, PanelPrivilege.VIEW);
            sendJson(exchange, 200, chatLogManager.getRecentMessages());
        } else if (path.equals("/api/bans")) {
            if (method.equals("GET")) {
                authorize(exchange, PanelPrivilege.VIEW);
                // Inactive records are included so that unbans reach peers too.
                sendJson(exchange, 200, new ArrayList<>(banManager.exportAll()));
            } else {
                // The method is checked before authorize, so a wrong method gives 405 even to a
                // caller with no credentials.
                requireMethod(method, "POST");
                ban(exchange, authorize(exchange, PanelPrivilege.MODERATE));
            }
        } else if (path.equals("/api/mutes")) {
            if (method.equals("GET")) {
                authorize(exchange, PanelPrivilege.VIEW);
                // Unlike the ban list, only active mutes are served.
                sendJson(exchange, 200, muteManager.getActiveMutes());
            } else {
                requireMethod(method, "POST");
                mute(exchange, authorize(exchange, PanelPrivilege.MODERATE));
            }
        } else if (path.startsWith("/api/bans/") && path.length() > "/api/bans/".length()) {
            // The length check keeps "/api/bans/" with nothing after it from matching here, so it
            // falls through to 404.
            requireMethod(method, "DELETE");
            // URLDecoder turns %20 and + into spaces, so /api/bans/a+b targets "a b".
            unban(exchange, authorize(exchange, PanelPrivilege.MODERATE), decode(path.substring("/api/bans/".length())));
        } else if (path.startsWith("/api/mutes/") && path.length() > "/api/mutes/".length()) {
            requireMethod(method, "DELETE");
            unmute(exchange, authorize(exchange, PanelPrivilege.MODERATE), decode(path.substring("/api/mutes/".length())));
        } else if (path.equals("/api/config")) {
            if (method.equals("GET")) {
                authorize(exchange, PanelPrivilege.CONFIG);
                // The bytes on disk are sent as plain text without being parsed. A missing file
                // throws an IOException, which handle answers with 500.
                send(exchange, 200, "text/plain; charset=UTF-8", Files.readAllBytes(configFile().toPath()));
            } else {
                requireMethod(method, "PUT");
                // Both GET and PUT need CONFIG, and saveConfig also checks the plugin's edit
                // switch.
                authorize(exchange, PanelPrivilege.CONFIG);
                saveConfig(exchange);
            }
        } else {
            // Any path not matched above, including the empty-id ban and mute paths, ends here.
            throw new HttpError(404, "Not found");
        }
    }

    private void servePage(HttpExchange exchange) throws IOException, HttpError {
        // Read from the classpath on each request, so the page is never cached.
        try (InputStream in = getClass().getResourceAsStream("/panel.html")) {
            if (in == null) {
                throw new HttpError(404, "Panel page is missing from the plug-in");
            }
            send(exchange, 200, "text/html; charset=UTF-8", in.readAllBytes());
        }
    }

    /** Redeems a one-time link: sets the session cookie and sends the browser to the panel page. */
    private void claim(HttpExchange exchange, String token) throws IOException {
        // The token is passed as the raw path text, without URL decoding.
        Optional<PanelSessionService.PanelSession> session = panelSessionService.consumeRequest(token);
        if (session.isEmpty()) {
            String page = "<!DOCTYPE html><html><body><h1>Link refused</h1>"
                    + "<p>This panel link is unknown, expired or already used. Run /panel in game for a new one.</p>"
                    + "</body></html>";
            send(exchange, 403, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Headers headers = exchange.getResponseHeaders();
        // The cookie holds the session id, not the link token. HttpOnly keeps page scripts from
        // reading it, and Path=/ sends it with every API call.
        headers.set("Set-Cookie", PanelSessionService.SESSION_COOKIE + "=" + session.get().id() + "; HttpOnly; Path=/");
        headers.set("Location", "/");
        // A 302 with a Location header and no body sends the browser on to the panel page, which
        // then calls the API with the cookie.
        send(exchange, 302, null, null);
    }

    /**
     * Builds an ordered map so the JSON keys keep this order. The privileges come from the Caller
     * that authorize returned.
     */
    private void status(HttpExchange exchange, Caller caller) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("mode", plugin.getOperatingMode());
        body.put("networkEnabled", plugin.isNetworkEnabled());
        body.put("peers", peerStatusTracker.snapshot());
        body.put("peersOnline", peerStatusTracker.onlineCount());
        body.put("peersTotal", peerStatusTracker.totalCount());
        body.put("user", caller.name());
        body.put("privileges", caller.privileges());
        sendJson(exchange, 200, body);
    }

    private void ban(HttpExchange exchange, Caller caller) throws IOException, HttpError {
        // The body must be a JSON object, and each of the three fields must be non-blank. The
        // first one that fails gives a 400.
        JsonObject request = readAction(exchange);
        String target = field(request, "target");
        String reason = field(request, "reason");
        Duration duration = parseDuration(field(request, "duration"));
        // All fields are read and the duration is parsed before resolveTarget, so a bad duration
        // stops the request before any lookup.
        UUID uuid = banManager.resolveTarget(target);
        String name = knownName(uuid, target);
        // The staff recorded is the session's player name, or "panel" for a caller who used a
        // token.
        BanEntry entry = banManager.banPlayer(uuid, name, caller.name(), reason, duration);
        plugin.kickIfOnline(entry);
        banManager.notifyStaff(name + " was banned by " + caller.name() + " (" + reason + ")");
        // The stored entry is sent back as JSON, not the request body.
        sendJson(exchange, 200, entry);
    }

    private void mute(HttpExchange exchange, Caller caller) throws IOException, HttpError {
        JsonObject request = readAction(exchange);
        String target = field(request, "target");
        String reason = field(request, "reason");
        Duration duration = parseDuration(field(request, "duration"));
        UUID uuid = muteManager.resolveTarget(target);
        String name = knownName(uuid, target);
        // There is no kick step for a mute: the entry is stored, staff are told and it is sent
        // back.
        MuteEntry entry = muteManager.mutePlayer(uuid, name, caller.name(), reason, duration);
        muteManager.notifyStaff(name + " was muted by " + caller.name() + " (" + reason + ")");
        sendJson(exchange, 200, entry);
    }

    private void unban(HttpExchange exchange, Caller caller, String target) throws IOException, HttpError {
        // A false result from unban becomes a 404. The target text as typed is used in both the
        // error and the staff notice.
        if (!banManager.unban(banManager.resolveTarget(target), caller.name())) {
            throw new HttpError(404, "No active ban for " + target);
        }
        banManager.notifyStaff(target + " was unbanned by " + caller.name());
        sendJson(exchange, 200, Map.of("ok", true));
    }

    private void unmute(HttpExchange exchange, Caller caller, String target) throws IOException, HttpError {
        // A false result from unmute becomes a 404, and nothing is sent to staff.
        if (!muteManager.unmute(muteManager.resolveTarget(target), caller.name())) {
            throw new HttpError(404, "No active mute for " + target);
        }
        muteManager.notifyStaff(target + " was unmuted by " + caller.name());
        sendJson(exchange, 200, Map.of("ok", true));
    }

    /**
     * Writes config.yml only when the text parses as YAML. The reload runs after the answer is
     * sent and closed, because it calls start on this object and so stops this server.
     */
    private void saveConfig(HttpExchange exchange) throws IOException, HttpError {
        // Checked after the CONFIG privilege, so a caller without CONFIG is refused for the
        // privilege first.
        if (!plugin.isConfigEditAllowed()) {
            throw new HttpError(403, "Config editing is disabled");
        }
        String text = readBody(exchange);
        try {
            // The text is parsed into a configuration that is then thrown away, only to check the
            // YAML syntax; nothing from it is used.
            new YamlConfiguration().loadFromString(text);
        } catch (InvalidConfigurationException ex) {
            throw new HttpError(400, ex.getMessage());
        }
        // writeString replaces the whole content of config.yml with the new text.
        Files.writeString(configFile().toPath(), text, StandardCharsets.UTF_8);
        sendJson(exchange, 200, Map.of("ok", true));
        exchange.close();
        // runSync puts the reload on the server's main thread. The reply has already gone out, so
        // the client sees ok even if the reload fails later.
        plugin.scheduler().runSync(plugin::reloadEliteConfigurations);
    }

    /** A matching token wins; otherwise the session cookie; otherwise 401. */
    private Caller authorize(HttpExchange exchange, PanelPrivilege needed) throws HttpError {
        Caller caller;
        String token = exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
        // A null header skips the lookup. An unknown token falls through to the cookie instead of
        // being refused at once.
        EnumSet<PanelPrivilege> tokenPrivileges = token == null ? null : tokens.get(token);
        if (tokenPrivileges != null) {
            // The privileges are copied, so later changes to the Caller's set can't reach the
            // token map.
            caller = new Caller(TOKEN_STAFF, EnumSet.copyOf(tokenPrivileges));
        } else {
            // When there is no cookie, null is passed to validateSession.
            caller = panelSessionService.validateSession(cookie(exchange, PanelSessionService.SESSION_COOKIE))
                    .map(session -> new Caller(session.playerName(), session.privileges()))
                    .orElse(null);
        }
        if (caller == null) {
            throw new HttpError(401, "Not signed in");
        }
        // A 401 means no identity was found, and a 403 means a known caller lacks the privilege.
        if (!caller.privileges().contains(needed)) {
            throw new HttpError(403, "Missing privilege " + needed);
        }
        return caller;
    }

    /**
     * Example: the header "a=1; sid = xyz" splits on ";" into "a=1" and " sid = xyz". Both the
     * name and the value are trimmed, so the value of sid is "xyz". The first match across all
     * Cookie headers wins.
     */
    private String cookie(HttpExchange exchange, String name) {
        List<String> values = exchange.getRequestHeaders().get("Cookie");
        if (values == null) {
            return null;
        }
        for (String header : values) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                // eq > 0 skips parts that have no "=" or an empty name.
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                    return part.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }

    private void requireMethod(String method, String allowed) throws HttpError {
        if (!method.equals(allowed)) {
            throw new HttpError(405, "Method not allowed");
        }
    }

    private JsonObject readAction(HttpExchange exchange) throws IOException, HttpError {
        JsonElement body;
        try {
            // Gson returns null for an empty body, so an empty body and malformed JSON both end as
            // the same 400.
            body = gson.fromJson(readBody(exchange), JsonElement.class);
        } catch (JsonParseException ex) {
            body = null;
        }
        if (body == null || !body.isJsonObject()) {
            throw new HttpError(400, "Body must be a JSON object {target, duration, reason}");
        }
        return body.getAsJsonObject();
    }

    /** Returns the trimmed text of a field, or answers 400 when it is missing or blank. */
    private String field(JsonObject object, String key) throws HttpError {
        JsonElement value = object.get(key);
        // Objects, arrays and JSON null count as missing. A number is taken as its text, so a
        // duration of 30 becomes "30".
        String text = value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
        if (text.isEmpty()) {
            throw new HttpError(400, key + " is required");
        }
        return text;
    }

    private Duration parseDuration(String text) throws HttpError {
        try {
            // The message from DurationParser's IllegalArgumentException is sent to the client as
            // a 400.
            return DurationParser.parse(text);
        } catch (IllegalArgumentException ex) {
            throw new HttpError(400, ex.getMessage());
        }
    }

    /** The name the server knows for the player, falling back to the target as typed. */
    private String knownName(UUID uuid, String typed) {
        // The name can be null for a UUID this server has never seen, and then the text the caller
        // typed is used instead.
        String name = Bukkit.getOfflinePlayer(uuid).getName();
        return name == null || name.isBlank() ? typed : name;
    }

    private File configFile() {
        return new File(plugin.getDataFolder(), "config.yml");
    }

    private String decode(String segment) {
        return URLDecoder.decode(segment, StandardCharsets.UTF_8);
    }

    private String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, JSON, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void sendError(HttpExchange exchange, int status, String message) throws IOException {
        // A null message is sent as "Error", because Map.of rejects null values.
        sendJson(exchange, status, Map.of("error", message == null ? "Error" : message));
    }

    /** A null body sends no content, as 204 and 302 need. */
    private void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null) {
            // A length of -1 tells the JDK server that there is no body.
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        // An empty array gives a length of 0, which the JDK server treats as a chunked body of any
        // length, not as no body. The stream is closed right after the write.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
