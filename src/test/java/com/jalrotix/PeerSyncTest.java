/*
 * Runs two plug-ins in one JVM, a peer and a server in network mode, to show that the server pulls
 * the peer's bans over HTTP and reports the peer status. The server lists the peer several ways,
 * including a wrong token, a map with no url and an unreachable address, to check how the peer
 * list is counted. A second test calls BanManager.mergeRemote directly. It shows that, for each
 * player, only an update with a strictly newer timestamp replaces the local entry.
 */
package com.jalrotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrotix.ban.BanEntry;
import com.jalrotix.ban.BanManager;
import com.jalrotix.util.InstantTypeAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PeerSyncTest {
    @TempDir
    Path dir;

    @Test
    void bansOfEachPeerArePulledAndMergedAndPeerStatusIsShown() throws Exception {
        // The peer gets its own subfolder, so the two plug-ins keep separate data and config
        // files.
        try (TestServer peer = new TestServer(dir.resolve("peer"))) {
            peer.run("ban Steve 1h griefing");
            // The regex takes the token that follows the indented "peer:" key in the peer's saved
            // config.
            String peerToken = peer.config().replaceAll("(?s).*\\n  peer: (\\S+).*", "$1");
            String peerUrl = "http://127.0.0.1:" + peer.port;
            // There are four entries: a map with the url and the right token, the same url with a
            // slash as a bare string, a map with no url, and a port where nothing listens.
            List<Object> peers = List.of(Map.of("url", peerUrl, "token", peerToken), peerUrl + "/", Map.of("token", "no url"), "http://127.0.0.1:1");
            // The mode is given with spaces and a capital letter, yet status reports "network"
            // below, so the value is trimmed and lowercased; the sync interval is one second, so
            // merges show quickly.
            try (TestServer server = new TestServer(dir.resolve("server"), "core.mode", " Network ", "network.sync-interval-seconds", 1,
                    "network.peers", peers, "network.local-bridge.enabled", true, "network.local-bridge.ports", List.of(peer.port, 0))) {
                // await polls until a pull has merged the peer's ban and Steve is refused.
                TestServer.await(() -> server.run("join Steve").contains("Steve could not join: Banned: griefing"));
                String token = server.plugin.getPanelToken();
                // Only the first entry can both reach the peer and pass its token check, so
                // exactly one peer is counted online.
                TestServer.await(() -> status(server, token).get("peersOnline").getAsInt() == 1);
                JsonObject status = status(server, token);
                assertEquals("network", status.get("mode").getAsString());
                // The bridge port repeats the first url and counts once, and the map without a url is
                // skipped; the url with a slash sends the server's own token, which the peer refuses.
                assertEquals(3, status.get("peersTotal").getAsInt(), status.toString());
                assertTrue(status.get("networkEnabled").getAsBoolean());

                // An unban on the peer is newer, so it reaches the server at the next pull.
                peer.run("unban Steve");
                // The server sees the lifted ban only after its next pull, so the check polls.
                TestServer.await(() -> server.run("join Steve").contains("Steve joined"));
            }
        }
    }

    @Test
    void mergeKeepsTheNewestUpdateOfEachPlayer() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            Gson gson = new GsonBuilder().registerTypeAdapter(Instant.class, new InstantTypeAdapter()).create();
            // This manager works on its own merge.json, apart from the plug-in's bans file.
            BanManager bans = new BanManager(server.plugin, dir.resolve("merge.json"), gson);
            UUID steve = UUID.randomUUID();
            // The local entry for Steve is stamped January 2.
            bans.mergeRemote(List.of(entry(gson, steve, "local", "2026-01-02T00:00:00Z")));
            // Nothing is merged: January 1 is older, an equal time is not newer, a missing time
            // cannot be compared, and an entry with no player is skipped.
            assertEquals(0, bans.mergeRemote(List.of(entry(gson, steve, "older", "2026-01-01T00:00:00Z"),
                    entry(gson, steve, "same time", "2026-01-02T00:00:00Z"), entry(gson, steve, "no time", null),
                    entry(gson, null, "no player", "2026-02-01T00:00:00Z"))));
            assertEquals("local", bans.findEntry(steve).orElseThrow().getReason());
            // Two entries merge: January 3 is newer than the local entry, and a player with no
            // local entry is taken even without a timestamp.
            assertEquals(2, bans.mergeRemote(List.of(entry(gson, steve, "newer", "2026-01-03T00:00:00Z"),
                    entry(gson, UUID.randomUUID(), "unknown player", null))));
            assertEquals("newer", bans.findEntry(steve).orElseThrow().getReason());
        }
    }

    /**
     * Wraps checked exceptions so that the call can be used inside the lambda passed to await.
     */
    private static JsonObject status(TestServer server, String token) {
        try {
            return JsonParser.parseString(server.http("GET", "/api/status", null, "X-Panel-Token", token).body()).getAsJsonObject();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The entry goes through Gson, so updatedAt is parsed by InstantTypeAdapter; a null player or
     * time becomes JSON null, and the reason is inserted unescaped, so it must not contain quotes.
     */
    private static BanEntry entry(Gson gson, UUID player, String reason, String updatedAt) {
        return gson.fromJson(String.format("{\"playerId\":%s,\"reason\":\"%s\",\"active\":true,\"updatedAt\":%s}",
                player == null ? "null" : "\"" + player + "\"", reason, updatedAt == null ? "null" : "\"" + updatedAt + "\""), BanEntry.class);
    }
}
