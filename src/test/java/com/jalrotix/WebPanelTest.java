/*
 * Drives the plugin's web panel on a TestServer: commands like "join", "op", "perm" and "as
 * <player> panel" set up players, the login link a player gets is claimed over HTTP for a session
 * cookie, and later requests carry that cookie or an X-Panel-Token header. The tests check that
 * links work once, that endpoints answer by the caller's permissions or token kind, that config
 * saves are validated and reloaded, and that CORS headers follow web.allow-origin. Each test runs
 * its own server in a fresh temp directory. Kicks, notices and file writes that follow a request
 * are waited for with TestServer.await.
 */
package com.jalrotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebPanelTest {
    @TempDir
    Path dir;

    /** Claims a fresh login link of the player and returns the session cookie it sets. */
    private static String login(TestServer server, String player) throws Exception {
        // The panel command's output holds the link, and the claim must answer 302 to count as a
        // login.
        HttpResponse<String> claim = server.http("GET", TestServer.claimLink(server.run("as " + player + " panel")), null);
        assertEquals(302, claim.statusCode());
        String cookie = claim.headers().firstValue("Set-Cookie").orElseThrow();
        // The session cookie must be named JalroTixSession and be HttpOnly; the full header
        // becomes the failure message.
        assertTrue(cookie.startsWith("JalroTixSession=") && cookie.contains("HttpOnly"), cookie);
        // Only name=value is sent back, so "JalroTixSession=abc; HttpOnly" gives
        // "JalroTixSession=abc".
        return cookie.split(";")[0];
    }

    @Test
    void aLoginLinkWorksOnceAndOpensThePanelPage() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("op Alex", "join Alex");
            String link = TestServer.claimLink(server.run("as Alex panel"));
            HttpResponse<String> claim = server.http("GET", link, null);
            assertEquals("/", claim.headers().firstValue("Location").orElseThrow());
            String cookie = claim.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
            // Headers follow the body argument as name, value pairs.
            HttpResponse<String> page = server.http("GET", "/", null, "Cookie", cookie);
            assertTrue(page.statusCode() == 200 && page.body().contains("<html"));
            assertEquals(200, server.http("GET", "/api/status", null, "Cookie", cookie).statusCode());
            // The used link now gives 403, so a link opens one session only.
            assertEquals(403, server.http("GET", link, null).statusCode());
            // An unknown session value counts as not logged in: 401, not 403.
            assertEquals(401, server.http("GET", "/api/status", null, "Cookie", "JalroTixSession=forged").statusCode());
        }
    }

    @Test
    void sessionPrivilegesFollowThePlayersPermissions() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // Viewer may only open the panel, Mod may also moderate, and Admin is the online
            // operator meant to get the ban notice.
            server.run("join Viewer", "perm Viewer jalrotix.command.panel", "join Mod", "perm Mod jalrotix.panel.moderate",
                    "perm Mod jalrotix.command.panel", "op Admin", "join Admin", "join Steve");
            String viewer = login(server, "Viewer");
            String mod = login(server, "Mod");
            for (String path : List.of("/api/bans", "/api/mutes", "/api/chat", "/api/status")) {
                assertEquals(200, server.http("GET", path, null, "Cookie", viewer).statusCode(), path);
            }
            String ban = "{\"target\":\"Steve\",\"duration\":\"1h\",\"reason\":\"grief\"}";
            assertEquals(403, server.http("POST", "/api/bans", ban, "Cookie", viewer).statusCode());
            // The config endpoint needs more than moderation, so even Mod is refused.
            assertEquals(403, server.http("GET", "/api/config", null, "Cookie", mod).statusCode());

            // The kick, the notice to Admin and the bans.json write come after the reply, so they
            // are awaited.
            assertEquals(200, server.http("POST", "/api/bans", ban, "Cookie", mod).statusCode());
            TestServer.await(() -> server.all().contains("Steve was kicked: Banned: grief"));
            TestServer.await(() -> server.all().contains("[to Admin] [EliteBans] Steve was banned by Mod (grief)"));
            TestServer.await(() -> read(server.data.resolve("bans.json")).contains("grief"));
            HttpResponse<String> bad = server.http("POST", "/api/mutes", "{\"target\":\"Steve\",\"duration\":\"soon\",\"reason\":\"x\"}", "Cookie", mod);
            // An unparsable duration gives 400 with the bad text named in the body.
            assertTrue(bad.statusCode() == 400 && bad.body().contains("soon"), bad.body());
            assertEquals(400, server.http("POST", "/api/mutes", "{\"target\":\"Steve\",\"duration\":\"1h\"}", "Cookie", mod).statusCode());
            // Alex never joined this server, yet a permanent mute by name is accepted.
            assertEquals(200, server.http("POST", "/api/mutes", "{\"target\":\"Alex\",\"duration\":\"perm\",\"reason\":\"x\"}", "Cookie", mod).statusCode());
            assertTrue(server.http("GET", "/api/mutes", null, "Cookie", viewer).body().contains("Alex"));
            assertEquals(200, server.http("DELETE", "/api/mutes/Alex", null, "Cookie", mod).statusCode());
            assertEquals(200, server.http("DELETE", "/api/bans/Steve", null, "Cookie", mod).statusCode());
            // Unbanning twice finds no ban the second time: 404.
            assertEquals(404, server.http("DELETE", "/api/bans/Steve", null, "Cookie", mod).statusCode());
            assertTrue(server.run("join Steve").contains("Steve joined"));
        }
    }

    @Test
    void configIsReadAndOnlyValidYamlIsSavedAndReloadedWhileEditingIsAllowed() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("op Admin", "join Admin");
            String admin = login(server, "Admin");
            String config = server.http("GET", "/api/config", null, "Cookie", admin).body();
            assertEquals(server.config(), config);
            assertEquals(400, server.http("PUT", "/api/config", "web: [unclosed", "Cookie", admin).statusCode());
            assertEquals(config, server.config());
            // One save changes the ban message and turns allow-config-edit off.
            String edited = config.replace("Banned: %reason%", "Gone: %reason%").replace("allow-config-edit: true", "allow-config-edit: false");
            assertEquals(200, server.http("PUT", "/api/config", edited, "Cookie", admin).statusCode());
            // The reload starts the panel a second time.
            TestServer.await(() -> server.all().split("Web panel listening").length == 3);
            // The reloaded template is in force: the reason spam fills %reason% in "Gone:
            // %reason%".
            assertTrue(server.run("ban Steve 1h spam", "join Steve").contains("Steve could not join: Gone: spam"));
            // Editing is now disabled, so even the admin's PUT gets 403.
            assertEquals(403, server.http("PUT", "/api/config", config, "Cookie", admin).statusCode());
        }
    }

    @Test
    void tokensGrantTheirPrivilegesAndCorsFollowsTheSetting() throws Exception {
        // Settings are given as path, value pairs: a CORS origin, an extra accepted token and a
        // peer whose token is "mapped".
        try (TestServer server = new TestServer(dir, "web.allow-origin", "https://staff.example",
                "network.accepted-peer-tokens", List.of("extra"), "network.peers", List.of(Map.of("url", "http://127.0.0.1:1", "token", "mapped")))) {
            // Alex's ban is lifted at once, so the list also holds an inactive entry.
            server.run("ban Steve 1h spam", "ban Alex 1h spam", "unban Alex");
            String adminToken = server.plugin.getPanelToken();
            HttpResponse<String> bans = server.http("GET", "/api/bans", null, "X-Panel-Token", adminToken);
            // The admin token's list shows lifted bans too, marked "active": false.
            assertTrue(bans.body().contains("\"active\": false") && bans.body().contains("Steve"), bans.body());
            assertEquals("https://staff.example", bans.headers().firstValue("Access-Control-Allow-Origin").orElseThrow());
            assertEquals(401, server.http("GET", "/api/bans", null).statusCode());
            assertEquals(401, server.http("GET", "/api/bans", null, "X-Panel-Token", "wrong").statusCode());
            // The greedy leading .* makes the regex keep the token on the last "  peer: " line;
            // with no match the config text comes back whole.
            String peerToken = server.config().replaceAll("(?s).*\\n  peer: (\\S+).*", "$1");
            for (String token : List.of(peerToken, "extra", "mapped")) {
                assertEquals(200, server.http("GET", "/api/bans", null, "X-Panel-Token", token).statusCode(), token);
                // Peer, accepted and mapped tokens can read but not delete.
                assertEquals(403, server.http("DELETE", "/api/bans/Steve", null, "X-Panel-Token", token).statusCode(), token);
            }
            assertEquals(200, server.http("DELETE", "/api/bans/Steve", null, "X-Panel-Token", adminToken).statusCode());
            // The preflight carries no credentials yet gets 204 and names X-Panel-Token as
            // allowed.
            HttpResponse<String> preflight = server.http("OPTIONS", "/api/bans", null);
            assertEquals(204, preflight.statusCode());
            assertTrue(preflight.headers().firstValue("Access-Control-Allow-Headers").orElseThrow().contains("X-Panel-Token"));
        }
    }

    /**
     * Any failure, a missing file included, gives "" so the await condition stays a plain boolean
     * check.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception ex) {
            return "";
        }
    }
}
