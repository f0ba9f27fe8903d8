/*
 * Blocks chat from players who have an active mute. onAsyncChat asks MuteManager for the sender's
 * active mute and, when one exists, shows the player the plugin's mute message and cancels the
 * chat event.
 */
package com.jalrotix.listener;

import com.jalrotix.JalroTixPlugin;
import com.jalrotix.mute.MuteEntry;
import com.jalrotix.mute.MuteManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class MuteListener implements Listener {

    private final JalroTixPlugin plugin;
    private final MuteManager muteManager;

    public MuteListener(JalroTixPlugin plugin, MuteManager muteManager) {
        this.plugin = plugin;
        this.muteManager = muteManager;
    }

    @EventHandler
    public void onAsyncChat(AsyncChatEvent event) {
        // getActiveMute also expires a lapsed mute as a side effect, so a player whose time has
        // run out can chat again on this message.
        Optional<MuteEntry> mute = muteManager.getActiveMute(event.getPlayer().getUniqueId());
        if (mute.isEmpty()) {
            return;
        }
        String message = plugin.formatMuteMessage(mute.get());
        // The mute text uses & colour codes, turned into a Component by the legacy ampersand
        // serializer.
        Component component = LegacyComponentSerializer.legacyAmpersand().deserialize(message);
        event.getPlayer().sendMessage(component);
        // Cancelling stops the message from being broadcast and makes ChatLogListener skip it.
        event.setCancelled(true);
    }
}
