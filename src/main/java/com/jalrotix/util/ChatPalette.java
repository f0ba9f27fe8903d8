/*
 * Builds chat lines from a configured prefix and one colour per message tone, translating '&'
 * colour codes once at construction. fromConfig reads these values from config, and format puts
 * the prefix and the tone colour in front of a message.
 */
package com.jalrotix.util;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;

public class ChatPalette {

    public enum Tone {
        SUCCESS,
        WARNING,
        ERROR,
        INFO
    }

    private final String prefix;
    private final String success;
    private final String warning;
    private final String error;
    private final String info;

    public ChatPalette(String prefix, String success, String warning, String error, String info) {
        // A null part becomes an empty string, so format never prints the text null for a missing
        // value.
        this.prefix = colorize(prefix);
        this.success = colorize(success);
        this.warning = colorize(warning);
        this.error = colorize(error);
        this.info = colorize(info);
    }

    public static ChatPalette fromConfig(ConfigurationSection section) {
        String prefix = section.getString("messages.prefix", "&8[&dElite&fBans&8]");
        // If the messages.tones section is absent, every tone falls back to its default code; a
        // single missing key falls back the same way.
        ConfigurationSection tones = section.getConfigurationSection("messages.tones");
        String success = tones != null ? tones.getString("success", "&a") : "&a";
        String warning = tones != null ? tones.getString("warning", "&e") : "&e";
        String error = tones != null ? tones.getString("error", "&c") : "&c";
        String info = tones != null ? tones.getString("info", "&b") : "&b";
        return new ChatPalette(prefix, success, warning, error, info);
    }

    public String format(Tone tone, String message) {
        return switch (tone) {
            case SUCCESS -> assemble(success, message);
            case WARNING -> assemble(warning, message);
            case ERROR -> assemble(error, message);
            case INFO -> assemble(info, message);
        };
    }

    public String colorOf(Tone tone) {
        return switch (tone) {
            case SUCCESS -> success;
            case WARNING -> warning;
            case ERROR -> error;
            case INFO -> info;
        };
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * The message itself is not translated, so '&' codes inside it stay literal. For example,
     * format(ERROR, "x") gives the prefix, a space, the error colour, then x.
     */
    private String assemble(String toneColor, String message) {
        return prefix + " " + toneColor + message;
    }

    private static String colorize(String input) {
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }
}
