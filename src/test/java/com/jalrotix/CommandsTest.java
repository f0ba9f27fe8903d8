/*
 * Drives the plug-in's moderation commands through TestServer's console and checks the printed
 * text. Each test types console lines: commands run as the console unless prefixed with "as
 * <name>", and players gain rights through "perm <player> <node>" or "op". This lets one test show
 * both the refusal for a player without the node and success from the console. Every test opens
 * its own TestServer in a fresh temporary folder and closes it through try-with-resources, so
 * bans, mutes and players never carry over from one test to the next.
 */
package com.jalrotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    /**
     * The exact refusal text that every player without a command's permission should receive.
     */
    private static final String REFUSED = "You do not have permission to use this command.";

    /**
     * JUnit makes a new empty folder for each test, and TestServer keeps the plug-in's data and
     * config under it.
     */
    @TempDir
    Path dir;

    @Test
    void elitebanRunsEverySubCommandForAdminsOnly() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // Alex holds only jalrotix.command.ban, and that node does not let him use the
            // eliteban ban subcommand below.
            server.run("join Alex", "perm Alex jalrotix.command.ban");
            // A bare eliteban prints its help, and panellink appears among the listed subcommands.
            assertTrue(server.run("eliteban").contains("/eliteban panellink"));
            assertTrue(server.run("as Alex eliteban ban Steve 1h spam").contains(REFUSED));
            // A ban without a reason is rejected with the usage text, and only its start is
            // compared.
            assertTrue(server.run("eliteban ban Steve 1h").contains("Usage: /eliteban ban <player>"));
            // Every word after the duration becomes the reason, as the later check line shows with
            // "spam and ads".
            assertTrue(server.run("eliteban ban Steve 1h spam and ads").contains("Banned Steve until"));
            String check = server.run("eliteban check Steve");
            assertTrue(check.contains("Reason: spam and ads"), check);
            // The expiry depends on the current time, so the check only matches its shape: a date,
            // hours and minutes, then one token such as a zone name.
            assertTrue(check.matches("(?s).*Expires: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d \\S+.*"), check);
            assertTrue(server.run("eliteban unban Steve").contains("Player has been unbanned."));
            // A perm duration gives a mute with no expiry, and the mutes list shows it as
            // "Expires: Never".
            assertTrue(server.run("eliteban mute Alex perm caps").contains("Mute registered for Alex."));
            assertTrue(server.run("eliteban mutes").contains("Alex by CONSOLE | Reason: caps | Expires: Never"));
            assertTrue(server.run("eliteban unmute Alex").contains("Player has been unmuted."));
            assertTrue(server.run("eliteban reload").contains("Elite Bans configuration reloaded."));
            // The console is not a player, so it cannot get a panel link.
            assertTrue(server.run("eliteban panellink").contains("Only players can request panel links."));
            // The console line "complete" asks for tab completions; the prefix "m" leaves only the
            // two subcommands starting with m.
            assertTrue(server.run("complete eliteban m").contains("Completions: mute, mutes"));
            // The trailing space asks for the next argument, the duration, so the duration
            // suggestions are listed.
            assertTrue(server.run("complete eliteban ban Steve ").contains("Completions: 30m, 12h, 7d, perm"));
        }
    }

    @Test
    void banStoresKicksWithTheLoginTextAndNotifiesStaff() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // Mod is made an operator before joining and Alex is not, so only Mod should get the
            // staff notice.
            server.run("join Steve", "op Mod", "join Mod", "join Alex");
            String out = server.run("ban Steve 1h spam");
            assertTrue(out.contains("Banned Steve until"), out);
            assertTrue(out.contains("[to Mod] [EliteBans] Steve was banned by CONSOLE (spam)"), out);
            assertFalse(out.contains("[to Alex]"), out);
            // The kick shows the colours of messages.ban-format as the refused login does.
            assertTrue(out.contains("Steve was kicked: Banned: spam\n"), out);
            assertTrue(server.run("join Steve").contains("Steve could not join: Banned: spam\n"));
            assertTrue(server.run("as Alex ban Mod 1h x").contains(REFUSED));
            assertTrue(server.run("ban Steve 1h").contains("Usage: /ban <player> <duration|perm> <reason>"));
            // An unknown unit fails DurationParser, and its message reaches the sender unchanged.
            assertTrue(server.run("ban Steve 5x spam").contains("Invalid duration '5x' (try 30m, 7d or perm)"));
            // assertEquals compares the whole output, so the completion command prints nothing
            // else.
            assertEquals("Completions: 30m, 12h, 7d, perm\n", server.run("complete ban Steve "));
        }
    }

    @Test
    void unbanLiftsByNameOrUuidOnce() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // Both players are banned without ever joining, and Mod joins with no permissions.
            server.run("ban Steve perm spam", "ban Alex perm spam", "join Mod");
            assertTrue(server.run("as Mod unban Steve").contains(REFUSED));
            assertTrue(server.run("unban").contains("Usage: /unban <player/uuid>"));
            assertTrue(server.run("unban Steve").contains("Player has been unbanned."));
            // The second unban finds no active ban, so an entry can only be lifted once.
            assertTrue(server.run("unban Steve").contains("Player is not currently banned."));
            assertTrue(server.run("join Steve").contains("Steve joined"));
            // Alex never joined, so the test builds the name-based UUID from "OfflinePlayer:Alex"
            // itself; the join that follows shows the ban was stored under that id.
            String alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes()).toString();
            assertTrue(server.run("unban " + alex).contains("Player has been unbanned."));
            assertTrue(server.run("join Alex").contains("Alex joined"));
        }
    }

    @Test
    void bansListsActiveBansNewestFirstEightAPage() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // The bans are made in order P1 to P10, so P10 is the newest.
            for (int i = 1; i <= 10; i++) {
                server.run("ban P" + i + " 1h r" + i);
            }
            // After this unban, 9 bans remain; at 8 a page, page 1 holds P9 down to P2 and page 2
            // holds only P1.
            server.run("unban P10");
            String first = server.run("bans");
            assertTrue(first.contains("Active bans (9 total) – Page 1/2"), first);
            assertTrue(first.indexOf("P9 by") < first.indexOf("P8 by"), first);
            // The " by" suffix stops "P1" from matching inside "P10".
            assertFalse(first.contains("P1 by") || first.contains("P10 by"), first);
            // A page past the end shows the last page.
            assertTrue(server.run("bans 5").contains("Page 2/2"));
            assertTrue(server.run("bans 2").contains("P1 by CONSOLE | Reason: r1"));
            // A page argument that is not a number is answered with an error rather than a list.
            assertTrue(server.run("bans x").contains("Page must be a number."));
        }
    }

    @Test
    void muteUnmuteAndMutes() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alex", "join Steve");
            assertTrue(server.run("as Steve mute Alex 1h x").contains(REFUSED));
            // The reason is required, so a mute with only a duration prints the usage.
            assertTrue(server.run("mute Alex 10m").contains("Usage: /mute <player> <duration|perm> <reason>"));
            assertTrue(server.run("mute Alex 10m caps").contains("Mute registered for Alex."));
            assertTrue(server.run("mutes").contains("Active mutes (1 total) – Page 1/1"));
            String muted = server.run("chat Alex hello");
            // The muted player sees the mute message, and the missing broadcast line shows the
            // chat was cancelled.
            assertTrue(muted.contains("[to Alex] Muted: caps") && !muted.contains("<Alex> hello"), muted);
            assertTrue(server.run("unmute Alex").contains("Player has been unmuted."));
            // Unmute works once, so the second call reports that Alex is not muted.
            assertTrue(server.run("unmute Alex").contains("Player is not currently muted."));
            assertTrue(server.run("chat Alex hello").contains("<Alex> hello"));
            assertTrue(server.run("mutes").contains("There are no active mutes."));
        }
    }

    @Test
    void kickRemovesAnOnlinePlayer() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alex", "join Steve");
            assertTrue(server.run("as Steve kick Alex").contains(REFUSED));
            assertTrue(server.run("kick").contains("Usage: /kick <player> [reason]"));
            // Every word after the name becomes the kick reason.
            assertTrue(server.run("kick Alex being rude").contains("Alex was kicked: being rude"));
            // After the kick Alex is offline, so a second kick finds no player.
            assertTrue(server.run("kick Alex").contains("Alex is not online."));
        }
    }

    @Test
    void panelGivesPlayersWithTheNodeAOneTimeLink() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // Alex holds the panel command node; Bob holds only the view node, which does not
            // allow the command.
            server.run("join Alex", "join Bob", "perm Alex jalrotix.command.panel", "perm Bob jalrotix.panel.view");
            String out = server.run("as Alex panel");
            assertTrue(out.contains("Tap below to open the Elite Bans panel."), out);
            // The claim link answers with a redirect; HttpClient does not follow redirects by
            // default, so the 302 is seen.
            assertEquals(302, server.http("GET", TestServer.claimLink(out), null).statusCode());
            assertTrue(server.run("as Bob panel").contains(REFUSED));
            assertTrue(server.run("panel").contains("Only players can request panel links."));
        }
    }
}
