/*
 * Periodically pulls the ban list from each configured peer over HTTP, hands it to
 * BanManager.mergeRemote and records each peer's result in PeerStatusTracker. start schedules
 * syncOnce on the async scheduler. syncOnce walks the peers in order, and pullFromPeer sends one
 * blocking GET to each, so a slow peer can delay the others by up to the timeout.
 */
package com.jalrotix.network;

import com.jalrotix.JalroTixPlugin;
import com.jalrotix.ban.BanEntry;
import com.jalrotix.ban.BanManager;
import com.jalrotix.util.scheduler.TaskHandle;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class PeerSyncService {

    private static final Type BAN_LIST_TYPE = new TypeToken<List<BanEntry>>() {
    }.getType();

    private final JalroTixPlugin plugin;
    private final BanManager banManager;
    private final Gson gson;
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final List<PeerEndpoint> peers;
    private final Duration timeout;
    private final long intervalTicks;
    private final PeerStatusTracker statusTracker;
    private TaskHandle task;

    public PeerSyncService(JalroTixPlugin plugin,
                           BanManager banManager,
                           Gson gson,
                           List<PeerEndpoint> peers,
                           Duration timeout,
                           long intervalTicks,
                           PeerStatusTracker statusTracker) {
        this.plugin = plugin;
        this.banManager = banManager;
        this.gson = gson;
        // Copied so that later changes to the caller's list don't alter the set of peers polled
        // here.
        this.peers = new CopyOnWriteArrayList<>(peers);
        this.timeout = timeout;
        this.intervalTicks = intervalTicks;
        this.statusTracker = statusTracker;
    }

    public void start() {
        // Cancelling any earlier task first means that calling start twice leaves one repeating
        // job, not two.
        stop();
        // With no peers or a non-positive interval, nothing is scheduled and the startup message
        // is skipped.
        if (peers.isEmpty() || intervalTicks <= 0L) {
            return;
        }
        // The first run comes 20 ticks after start, and later runs come every intervalTicks.
        task = plugin.scheduler().runAsyncRepeating(this::syncOnce, 20L, intervalTicks);
        plugin.getLogger().info("Peer synchronisation active for " + peers.size() + " peer(s)");
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void syncOnce() {
        for (PeerEndpoint peer : peers) {
            pullFromPeer(peer);
        }
    }

    private void pullFromPeer(PeerEndpoint peer) {
        try {
            String base = peer.url();
            // Appends the endpoint path whether or not the url ends in a slash, so both base and
            // base/ become base/api/bans.
            URI uri = URI.create(base.endsWith("/") ? base + "api/bans" : base + "/api/bans");
            String token = peer.token();
            // A missing token is sent as an empty header value rather than leaving the header out.
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .header("X-Panel-Token", token == null ? "" : token)
                    .timeout(timeout)
                    .GET()
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200, including other 2xx codes, counts as offline, and the
            // body is not parsed.
            if (response.statusCode() != 200) {
                plugin.getLogger().warning("Failed to sync from " + base + " (status " + response.statusCode() + ")");
                // Status is keyed by the configured url, not the request uri, so a url with and
                // without a trailing slash are tracked as separate entries.
                statusTracker.markOffline(base);
                return;
            }
            List<BanEntry> remote = gson.fromJson(response.body(), BAN_LIST_TYPE);
            int applied = banManager.mergeRemote(remote);
            if (applied > 0) {
                plugin.getLogger().info("Merged " + applied + " ban(s) from " + base);
            }
            statusTracker.markOnline(base);
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Error syncing with peer " + peer.url(), ex);
            statusTracker.markOffline(peer.url());
        }
    }
}
