/*
 * Checks the join and chat listeners against timed bans and mutes, and the chat history that the
 * panel serves. One test lets short punishments lapse in real time, and the other fills the chat
 * window and reads it back through the token-guarded /api/chat endpoint.
 */
package com.jalrotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListenersTest {
    @TempDir
    Path dir;

    @Test
    void aLapsedBanOrMuteLetsThePlayerBackIn() throws Exception {
        // The mute message is replaced with one that shows %expires%, so the check can see the
        // formatted expiry.
        try (TestServer server = new TestServer(dir, "messages.mute-format", "&cMuted until %expires%")) {
            server.run("ban Steve 1s spam", "mute Alex 1s caps", "join Alex");
            assertTrue(server.run("join Steve").contains("Steve could not join: Banned: spam"));
            // Only the first two digits of the formatted year are checked, since the full time
            // depends on when the test runs.
            assertTrue(server.run("chat Alex hi").contains("[to Alex] Muted until 20"));
            // The sleep lasts just over the one-second duration, so both the ban and the mute have
            // lapsed.
            Thread.sleep(1100);
            assertTrue(server.run("join Steve").contains("Steve joined"));
            assertTrue(server.run("chat Alex hi").contains("<Alex> hi"));
            // A lapsed ban also drops out of the bans list.
            assertTrue(server.run("bans").contains("There are no active bans."));
        }
    }

    @Test
    void onlyAllowedChatIsKeptInAWindowOfAtLeast25() throws Exception {
        // The history size is set to 1, yet 25 lines are kept below, so the window never shrinks
        // under 25.
        try (TestServer server = new TestServer(dir, "chat.history-size", 1)) {
            server.run("join Alex", "join Steve", "mute Steve perm spam", "chat Steve muted line");
            for (int i = 1; i <= 30; i++) {
                server.run("chat Alex line " + i);
            }
            String body = server.http("GET", "/api/chat", null, "X-Panel-Token", server.plugin.getPanelToken()).body();
            JsonArray chat = JsonParser.parseString(body).getAsJsonArray();
            assertEquals(25, chat.size());
            assertEquals("line 6", chat.get(0).getAsJsonObject().get("message").getAsString());
            assertFalse(body.contains("muted line"));
        }
    }
}
