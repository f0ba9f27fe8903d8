/*
 * Covers the plug-in's life from first start to shutdown: the files and tokens written on first
 * start, the takeover of old config keys, what disable saves for the next start, and what reload
 * rereads. Another test checks that two saves running at once on a BanManager or MuteManager write
 * the file one after the other. It does this with a Gson adapter that counts timestamp writes in
 * progress. A parameterized test runs every scheduler call on both scheduler paths. It sets a
 * system property before TestServer starts the plug-in and clears it afterwards.
 */
package com.jalrotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrotix.ban.BanManager;
import com.jalrotix.mute.MuteManager;
import com.jalrotix.util.InstantTypeAdapter;
import com.jalrotix.util.scheduler.SchedulerAdapter;
import com.jalrotix.util.scheduler.TaskHandle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PluginLifecycleTest {
    @TempDir
    Path dir;

    @Test
    void firstStartWritesConfigAndTokensAndBindsEverything() throws Exception {
        // A null array makes TestServer skip writing a config, so the plug-in creates its default;
        // the cast passes null as the array itself, not as one element.
        try (TestServer server = new TestServer(dir, (Object[]) null)) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(server.data.resolve("config.yml").toFile());
            assertEquals(32, config.getString("tokens.admin").length());
            assertEquals(32, config.getString("tokens.peer").length());
            assertTrue(Files.exists(server.data.resolve("bans.json")) && Files.exists(server.data.resolve("mutes.json")));
            String log = server.all();
            assertTrue(log.contains("Commands bound: eliteban, ban, unban, bans, mute, unmute, mutes, kick, panel"), log);
            assertTrue(log.contains("Web panel listening on 0.0.0.0:9090"), log);
        }
    }

    @Test
    void legacyTokensAreTakenOver() throws Exception {
        // The old keys web.admin-token and network.peer-token are set, and the saved config then
        // shows them moved to the admin and peer tokens.
        try (TestServer server = new TestServer(dir, "web.admin-token", "old-admin", "network.peer-token", "old-peer")) {
            assertTrue(server.config().contains("admin: old-admin") && server.config().contains("peer: old-peer"));
            assertEquals(200, server.http("GET", "/api/config", null, "X-Panel-Token", "old-admin").statusCode());
            // The peer token passes no admin check, so the config endpoint refuses it with 403.
            assertEquals(403, server.http("GET", "/api/config", null, "X-Panel-Token", "old-peer").statusCode());
        }
    }

    @Test
    void disableStopsThePanelAndSavesBansMutesAndChatForTheNextStart() throws Exception {
        // try-with-resources is not used here, because the server is closed partway through and
        // the files are checked after that.
        TestServer server = new TestServer(dir);
        server.run("join Alex", "chat Alex hello there", "ban Steve 1h spam", "mute Alex perm caps");
        server.close();
        // Once disabled, the panel no longer accepts connections, so the request fails.
        assertThrows(IOException.class, () -> server.http("GET", "/", null));
        // The chat log is a JSON-lines file named after today's date, so the one chat line
        // produces one line in the file.
        List<String> chat = Files.readAllLines(server.data.resolve("chatlogs/" + LocalDate.now() + ".jsonl"));
        assertEquals(1, chat.size());
        assertTrue(chat.get(0).contains("\"message\":\"hello there\""));
        // A new TestServer on the same folder must load the saved ban and mute.
        try (TestServer again = new TestServer(dir)) {
            assertTrue(again.run("join Steve").contains("Steve could not join: Banned: spam"));
            assertTrue(again.run("join Alex", "chat Alex hi").contains("[to Alex] Muted: caps"));
        }
    }

    @Test
    void twoQuickSavesOfBansOrMutesWriteTheFileOneAfterTheOther() throws Exception {
        // Counts timestamp writes in progress, while most keeps the highest count seen.
        AtomicInteger writing = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        // Each timestamp takes 100 ms to write, so two saves that are let through together overlap.
        Gson gson = new GsonBuilder().registerTypeAdapter(Instant.class, new InstantTypeAdapter() {
            @Override
            public void write(JsonWriter out, Instant value) throws IOException {
                most.accumulateAndGet(writing.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    throw new IOException(ex);
                } finally {
                    writing.decrementAndGet();
                }
                super.write(out, value);
            }
        }).create();
        Path bansFile = dir.resolve("bans.json");
        Path mutesFile = dir.resolve("mutes.json");
        // The record's createdAt gives each save a timestamp to write, and the write passes
        // through the slow adapter.
        String record = "[{\"playerId\":\"" + UUID.randomUUID() + "\",\"createdAt\":\"2026-12-18T10:00:00Z\",\"active\":true}]";
        Files.writeString(bansFile, record);
        Files.writeString(mutesFile, record);
        // The managers are built with no plugin, so only their file handling is exercised.
        BanManager bans = new BanManager(null, bansFile, gson);
        MuteManager mutes = new MuteManager(null, mutesFile, gson);
        bans.load();
        mutes.load();
        // The same save runs on a background thread and on the test thread at once; without
        // serialization the two slow writes would overlap and push most to 2.
        for (Runnable save : List.<Runnable>of(bans::save, mutes::save)) {
            // The counter is reset so that the bans run cannot affect the mutes check.
            most.set(0);
            Thread background = new Thread(save);
            background.start();
            save.run();
            background.join();
            assertEquals(1, most.get());
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void bothSchedulersRunSyncDelayedRepeatingAndAsyncWork(boolean plainBukkit) throws Exception {
        // The system property is set before the server starts, so the plug-in sees no region
        // schedulers when it is true and chooses BukkitSchedulerAdapter.
        System.setProperty("standin.noRegionSchedulers", String.valueOf(plainBukkit));
        try (TestServer server = new TestServer(dir)) {
            assertTrue(server.all().contains(plainBukkit ? "Using standard Bukkit scheduler." : "Detected Folia"));
            SchedulerAdapter scheduler = server.plugin.scheduler();
            Set<String> ran = ConcurrentHashMap.newKeySet();
            scheduler.runSync(() -> ran.add("sync " + Thread.currentThread().getName()));
            scheduler.runSyncDelayed(() -> ran.add("delayed " + Thread.currentThread().getName()), 2);
            scheduler.runAsync(() -> ran.add("async " + Thread.currentThread().getName()));
            scheduler.runAsyncDelayed(() -> ran.add("async delayed " + Thread.currentThread().getName()), 2);
            AtomicInteger syncRuns = new AtomicInteger();
            AtomicInteger asyncRuns = new AtomicInteger();
            TaskHandle syncTimer = scheduler.runSyncRepeating(syncRuns::incrementAndGet, 1, 1);
            TaskHandle asyncTimer = scheduler.runAsyncRepeating(asyncRuns::incrementAndGet, 1, 1);
            // The wait ends once all four one-shot tasks have run and each timer has fired at
            // least twice.
            TestServer.await(() -> ran.size() == 4 && syncRuns.get() >= 2 && asyncRuns.get() >= 2);
            // Sync and delayed sync tasks run on the thread named "Server thread".
            assertTrue(ran.containsAll(Set.of("sync Server thread", "delayed Server thread")), ran.toString());
            // No async task may run on the server thread.
            assertFalse(ran.stream().anyMatch(run -> run.startsWith("async") && run.endsWith("Server thread")), ran.toString());
            syncTimer.cancel();
            asyncTimer.cancel();
            // The pause lets runs already under way finish; the total must then stay the same for
            // a further 200 ms.
            Thread.sleep(150);
            int afterCancel = syncRuns.get() + asyncRuns.get();
            Thread.sleep(200);
            assertEquals(afterCancel, syncRuns.get() + asyncRuns.get());
        } finally {
            // The property is cleared in finally, so later tests start with the default scheduler
            // detection.
            System.clearProperty("standin.noRegionSchedulers");
        }
    }

    @Test
    void reloadRereadsMessagesChatSettingsTokensAndThePanelPort() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("ban Steve 1h spam", "join Alex", "chat Alex before reload");
            Path chatlog = server.data.resolve("chatlogs/" + LocalDate.now() + ".jsonl");
            // No chat log has been written before the reload, so the line that appears afterwards
            // was saved by the reload.
            assertFalse(Files.exists(chatlog));
            int newPort = server.port + 1;
            // The ban message gains staff and expiry placeholders, the web port moves up by one,
            // and the admin token becomes "rotated".
            Files.writeString(server.data.resolve("config.yml"), server.config()
                    .replace("%reason%", "%reason% by %staff%, ends %expires%")
                    .replace("port: " + server.port, "port: " + newPort)
                    .replaceFirst("admin: \\S+", "admin: rotated"));
            assertTrue(server.run("eliteban reload").contains("Elite Bans configuration reloaded."));
            assertTrue(Files.readString(chatlog).contains("before reload"));
            // "ends 20" matches the start of the formatted expiry year.
            assertTrue(server.run("join Steve").contains("Banned: spam by CONSOLE, ends 20"));
            // The old port has stopped listening, so the panel was restarted on the new port.
            assertThrows(IOException.class, () -> server.http("GET", "/", null));
            assertEquals(200, server.http("GET", "http://127.0.0.1:" + newPort + "/api/bans", null, "X-Panel-Token", "rotated").statusCode());
        }
    }
}
