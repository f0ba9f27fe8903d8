/*
 * Sends each chat message that was not cancelled, as plain text, to ChatLogManager together with
 * the sender's UUID and name.
 */
package com.jalrotix.listener;

import com.jalrotix.chat.ChatLogManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ChatLogListener implements Listener {

    private final ChatLogManager chatLogManager;
    private final PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();

    public ChatLogListener(ChatLogManager chatLogManager) {
        this.chatLogManager = chatLogManager;
    }

    /**
     * MONITOR runs after all other priorities, so messages cancelled earlier, such as muted chat,
     * are seen as cancelled and not logged.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAsyncChat(AsyncChatEvent event) {
        if (event.isCancelled()) {
            return;
        }
        // Plain-text serialization drops colours and other formatting from the message before it
        // is recorded.
        String message = plain.serialize(event.message());
        chatLogManager.record(event.getPlayer().getUniqueId(), event.getPlayer().getName(), message);
    }
}
