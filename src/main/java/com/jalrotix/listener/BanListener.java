/*
 * Turns away banned players during the asynchronous pre-login stage, before they enter the server.
 * onPreLogin looks up an active ban by the connecting UUID, renders the plugin's kick text and
 * rejects the login with a banned result.
 */
package com.jalrotix.listener;

import com.jalrotix.JalroTixPlugin;
import com.jalrotix.ban.BanEntry;
import com.jalrotix.ban.BanManager;

import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class BanListener implements Listener {

    private final BanManager banManager;
    private final JalroTixPlugin plugin;

    public BanListener(JalroTixPlugin plugin, BanManager banManager) {
        this.plugin = plugin;
        this.banManager = banManager;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // The lookup uses the UUID from the login, so a player who changed names is still matched.
        Optional<BanEntry> entryOptional = banManager.getActiveBan(event.getUniqueId());
        if (entryOptional.isEmpty()) {
            return;
        }
        BanEntry entry = entryOptional.get();
        String formatted = plugin.formatBanKick(entry);
        // The kick text carries & colour codes, which the legacy ampersand serializer turns into a
        // formatted Component.
        Component component = LegacyComponentSerializer.legacyAmpersand().deserialize(formatted);
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, component);
    }
}
