/*
 * Wires up ban, mute and chat-log storage, the command executors and the event listeners when the
 * plugin is enabled. It then calls reloadEliteConfigurations last, which reads configuration into
 * fields and restarts the web panel and peer sync; the same method can be called again at runtime.
 * Message formatting, panel link creation and the restarted services all read the format strings,
 * tokens, public base URL and peer lists that the reload sets. All chat output goes through send,
 * which splits lines, builds a bordered block of Adventure components from section-coded strings,
 * and adds a clickable panel footer when a link is available. onDisable stops the network services
 * before saving bans and mutes and shutting down the chat log.
 */
package com.jalrotix;

import com.jalrotix.ban.BanEntry;
import com.jalrotix.ban.BanManager;
import com.jalrotix.chat.ChatLogManager;
import com.jalrotix.command.AdminCommandHandler;
import com.jalrotix.command.BanCommand;
import com.jalrotix.command.BanListCommand;
import com.jalrotix.command.EliteBanCommand;
import com.jalrotix.command.KickCommand;
import com.jalrotix.command.MuteCommand;
import com.jalrotix.command.MuteListCommand;
import com.jalrotix.command.PanelLinkCommand;
import com.jalrotix.command.UnbanCommand;
import com.jalrotix.command.UnmuteCommand;
import com.jalrotix.listener.BanListener;
import com.jalrotix.listener.ChatLogListener;
import com.jalrotix.listener.MuteListener;
import com.jalrotix.mute.MuteEntry;
import com.jalrotix.mute.MuteManager;
import com.jalrotix.network.PeerEndpoint;
import com.jalrotix.network.PeerStatusTracker;
import com.jalrotix.network.PeerSyncService;
import com.jalrotix.network.WebPanelServer;
import com.jalrotix.util.ChatPalette;
import com.jalrotix.util.InstantTypeAdapter;
import com.jalrotix.util.TimeFormatUtil;
import com.jalrotix.util.scheduler.SchedulerAdapter;
import com.jalrotix.web.PanelPrivilege;
import com.jalrotix.web.PanelSessionService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class JalroTixPlugin extends JavaPlugin {

    private BanManager banManager;
    private WebPanelServer webPanelServer;
    private PeerSyncService peerSyncService;
    private Gson gson;
    private AdminCommandHandler adminCommandHandler;
    private MuteManager muteManager;
    private ChatLogManager chatLogManager;
    private PanelSessionService panelSessionService;
    private ChatPalette chatPalette;
    private PeerStatusTracker peerStatusTracker;
    private SchedulerAdapter scheduler;
    /**
     * Maximum number of visible characters leftAlign keeps per line; color codes (section sign
     * plus the code char) do not count toward it.
     */
    private static final int BLOCK_WIDTH = 48;

    /**
     * 24 random bytes encoded as URL-safe Base64 without padding give a 32-character token (24 * 4
     * / 3 = 32).
     */
    private static final SecureRandom TOKEN_RANDOM = new SecureRandom();
    private static final int TOKEN_BYTES = 24;

    private String banFormat;
    private String permanentPlaceholder;
    private String dateFormat;
    private String panelToken;
    private String muteFormat;
    private String publicBaseUrl;
    private String peerToken;
    private boolean networkEnabled;
    /**
     * Only the default before the first reload; the reload stores the trimmed, lower-cased value
     * of core.mode, or "standalone" when it is blank.
     */
    private String operatingMode = "standalone";
    /**
     * Maps each token the web panel accepts to the privileges it grants; empty until
     * buildAcceptedTokens runs during a reload.
     */
    private Map<String, EnumSet<PanelPrivilege>> acceptedTokens = Map.of();
    private List<PeerEndpoint> peerEndpoints = List.of();

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config only when none exists, so the getConfig
        // lookups below find real keys on first start.
        saveDefaultConfig();
        // The scheduler is detected first because kickIfOnline and other callers depend on
        // scheduler() being set.
        this.scheduler = SchedulerAdapter.detect(this);
        // One Gson instance with the Instant adapter is shared by the ban, mute, chat log, web
        // panel and peer sync components, so timestamps serialize the same way everywhere.
        this.gson = new GsonBuilder()
                .registerTypeAdapter(Instant.class, new InstantTypeAdapter())
                .setPrettyPrinting()
                .create();

        // Storage files resolve relative to the plugin data folder, and load runs before commands
        // and listeners are bound, so they see existing entries from the start.
        Path storagePath = new File(getDataFolder(), getConfig().getString("storage.file", "bans.json")).toPath();
        this.banManager = new BanManager(this, storagePath, gson);
        this.banManager.load();

    Path mutePath = new File(getDataFolder(), getConfig().getString("storage.mutes-file", "mutes.json")).toPath();
    this.muteManager = new MuteManager(this, mutePath, gson);
    this.muteManager.load();

        // The chat log manager is created and started only here; later reloads push new directory,
        // history size and auto-save interval through updateSettings instead of recreating it.
        Path chatPath = new File(getDataFolder(), getConfig().getString("chat.log-directory", "chatlogs")).toPath();
        int historySize = getConfig().getInt("chat.history-size", 250);
        this.chatLogManager = new ChatLogManager(this, chatPath, gson, historySize);
        long autoSaveMinutes = getConfig().getLong("chat.auto-save-minutes", 1440L);
        this.chatLogManager.start(autoSaveMinutes);

        // Both objects must exist before reloadEliteConfigurations: it configures the session
        // service, and buildPeerEndpoints marks peers offline in the tracker.
        this.panelSessionService = new PanelSessionService(this);
        this.peerStatusTracker = new PeerStatusTracker();

        // A single AdminCommandHandler backs all ban and mute commands, so they act on the same
        // managers.
        this.adminCommandHandler = new AdminCommandHandler(this, banManager, muteManager);
        bindCommand("eliteban", new EliteBanCommand(this, banManager, adminCommandHandler));
        bindCommand("ban", new BanCommand(adminCommandHandler));
        bindCommand("unban", new UnbanCommand(adminCommandHandler));
        bindCommand("bans", new BanListCommand(adminCommandHandler));
        bindCommand("mute", new MuteCommand(adminCommandHandler));
        bindCommand("unmute", new UnmuteCommand(adminCommandHandler));
        bindCommand("mutes", new MuteListCommand(adminCommandHandler));
        bindCommand("kick", new KickCommand(this));
        bindCommand("panel", new PanelLinkCommand(this));
        // The ban and mute listeners get the same manager instances that the commands modify.
        getServer().getPluginManager().registerEvents(new BanListener(this, banManager), this);
        getServer().getPluginManager().registerEvents(new MuteListener(this, muteManager), this);
        getServer().getPluginManager().registerEvents(new ChatLogListener(chatLogManager), this);

        // The reload runs last because restartWebPanel hands every manager built above to
        // WebPanelServer, and restartPeerSync needs banManager.
        reloadEliteConfigurations();
    }

    @Override
    public void onDisable() {
        // Each shutdown step is null-guarded because onEnable may have stopped partway, and
        // peerSyncService stays null whenever networking is off or no peers are configured.
        if (peerSyncService != null) {
            peerSyncService.stop();
        }
        if (webPanelServer != null) {
            webPanelServer.stop();
        }
        if (banManager != null) {
            banManager.save();
        }
        if (muteManager != null) {
            muteManager.save();
        }
        if (chatLogManager != null) {
            chatLogManager.shutdown();
        }
    }

    public void reloadEliteConfigurations() {
        // reloadConfig rereads the file from disk; ensureTokens runs before the tokens are
        // resolved, so tokens.admin and tokens.peer are already filled and saved.
        reloadConfig();
        FileConfiguration config = getConfig();

        ensureTokens(config);

        // Example: "  Network " becomes "network", which turns networking on even when
        // network.enabled is false; a blank value falls back to "standalone".
        this.operatingMode = Optional.ofNullable(config.getString("core.mode", "standalone"))
                .map(value -> value.trim().toLowerCase(Locale.ROOT))
                .filter(value -> !value.isEmpty())
                .orElse("standalone");
        boolean networkFlag = config.getBoolean("network.enabled", false);
        this.networkEnabled = networkFlag || "network".equalsIgnoreCase(operatingMode);

        // The admin token comes from tokens.admin, then the legacy web.admin-token, then the
        // literal default; a blank result is replaced by a generated token that is saved to the
        // config.
        this.panelToken = coalesce(config.getString("tokens.admin"), config.getString("web.admin-token"), "change-me");
        if (this.panelToken == null || this.panelToken.isBlank()) {
            this.panelToken = generateToken();
            config.set("tokens.admin", this.panelToken);
            saveConfig();
        }
        // The peer token falls back to the admin token when neither peer key is set, so both can
        // end up the same string.
        this.peerToken = coalesce(config.getString("tokens.peer"), config.getString("network.peer-token"), this.panelToken);

        // The ban and mute formats use %reason%, %staff%, %expires% and %player% placeholders,
        // which formatBanKick and formatMuteMessage fill in; the date format is passed to
        // TimeFormatUtil.
        this.banFormat = config.getString("messages.ban-format", "&cBanned: %reason%");
    this.permanentPlaceholder = config.getString("messages.permanent-placeholder", "Never");
    this.dateFormat = config.getString("messages.date-format", "yyyy-MM-dd HH:mm z");
    this.muteFormat = config.getString("messages.mute-format", "&cMuted: %reason%");
    this.chatPalette = ChatPalette.fromConfig(config);

        int configuredPort = config.getInt("web.port", 9090);
        String defaultBase = "http://127.0.0.1:" + configuredPort;
    this.publicBaseUrl = config.getString("web.public-base-url", defaultBase);
        // Lower bounds: a configured link expiry of 30 becomes 60 seconds, and a session expiry of
        // 100 becomes 120 seconds.
        long linkSeconds = Math.max(60L, config.getLong("web.auth.link-expiry-seconds", 300L));
        long sessionSeconds = Math.max(120L, config.getLong("web.auth.session-expiry-seconds", 3600L));
        panelSessionService.configure(publicBaseUrl, Duration.ofSeconds(linkSeconds), Duration.ofSeconds(sessionSeconds));

        // The null guard covers any call made before onEnable has created the chat log manager.
        if (chatLogManager != null) {
            Path chatDir = new File(getDataFolder(), config.getString("chat.log-directory", "chatlogs")).toPath();
            int historySize = config.getInt("chat.history-size", 250);
            long autoSaveMinutes = config.getLong("chat.auto-save-minutes", 1440L);
            chatLogManager.updateSettings(chatDir, historySize, autoSaveMinutes);
        }

        // getConfigurationSection returns null when there is no network block; both builders
        // handle null. They run after peerToken and panelToken are set because both read those
        // fields.
        ConfigurationSection networkSection = config.getConfigurationSection("network");
        this.peerEndpoints = buildPeerEndpoints(networkSection);
        this.acceptedTokens = buildAcceptedTokens(networkSection);

        // Both services restart on every reload so they pick up the new tokens, port, bind address
        // and peer list.
        restartWebPanel();
        restartPeerSync();
    }

    private void restartWebPanel() {
        // When the panel is disabled, any running server is stopped and the method returns; the
        // instance stays in the field.
        if (!getConfig().getBoolean("web.enabled", true)) {
            if (webPanelServer != null) {
                webPanelServer.stop();
            }
            return;
        }
        // The server object is created once and reused; each reload calls start with the current
        // bind address, port, admin token, CORS origin and accepted-token map.
        if (webPanelServer == null) {
        webPanelServer = new WebPanelServer(this, banManager, muteManager, chatLogManager, panelSessionService, peerStatusTracker, gson);
        }
        String bind = getConfig().getString("web.bind-address", "0.0.0.0");
        int port = getConfig().getInt("web.port", 9090);
        String allowOrigin = getConfig().getString("web.allow-origin", "*");
        try {
            webPanelServer.start(bind, port, panelToken, allowOrigin, acceptedTokens);
        } catch (IOException ex) {
            getLogger().severe("Failed to start web panel: " + ex.getMessage());
        }
    }

    private void restartPeerSync() {
        // Any existing sync service is always stopped and cleared first, so a reload that disables
        // networking or removes every peer leaves none running.
        if (peerSyncService != null) {
            peerSyncService.stop();
            peerSyncService = null;
        }
        if (!networkEnabled || peerEndpoints.isEmpty()) {
            return;
        }
        // Lower bounds of 5 seconds for the interval and 3 seconds for the timeout; at 20 ticks
        // per second, 60 seconds becomes 1200 ticks.
        long intervalSeconds = Math.max(5L, getConfig().getLong("network.sync-interval-seconds", 60L));
        long intervalTicks = intervalSeconds * 20L;
        long timeoutSeconds = Math.max(3L, getConfig().getLong("network.request-timeout-seconds", 10L));
        peerSyncService = new PeerSyncService(this, banManager, gson, peerEndpoints, Duration.ofSeconds(timeoutSeconds), intervalTicks, peerStatusTracker);
        peerSyncService.start();
    }

    public String formatBanKick(BanEntry entry) {
        // String.replace swaps every occurrence of each placeholder. Example: "&cBanned: %reason%"
        // with reason "spam" gives "&cBanned: spam"; permanent bans show permanentPlaceholder for
        // %expires%.
        String expires = entry.isPermanent() ? permanentPlaceholder : describeExpiry(entry.getExpiresAt());
        return banFormat
                .replace("%reason%", entry.getReason())
                .replace("%staff%", entry.getStaff())
                .replace("%expires%", expires)
                .replace("%player%", entry.getPlayerName());
    }

    public String describeExpiry(Instant instant) {
        // A null expiry means permanent, so it is shown with the same placeholder as a permanent
        // entry.
        if (instant == null) {
            return permanentPlaceholder;
        }
        return TimeFormatUtil.formatInstant(instant, dateFormat);
    }

    public void kickIfOnline(BanEntry entry) {
        // The lookup and kick run inside scheduler.runSync, and the player is looked up by id only
        // when the task runs, so a player who has already left is skipped. The & color codes are
        // translated to section codes before kicking.
        scheduler.runSync(() -> {
            Player player = getServer().getPlayer(entry.getPlayerId());
            if (player != null && player.isOnline()) {
                player.kickPlayer(ChatColor.translateAlternateColorCodes('&', formatBanKick(entry)));
            }
        });
    }

    public String getPermanentPlaceholder() {
        return permanentPlaceholder;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getPanelToken() {
        return panelToken;
    }

    public String formatMuteMessage(MuteEntry entry) {
        String expires = entry.isPermanent() ? permanentPlaceholder : describeExpiry(entry.getExpiresAt());
        return muteFormat
                .replace("%reason%", entry.getReason())
                .replace("%staff%", entry.getStaff())
                .replace("%expires%", expires)
                .replace("%player%", entry.getPlayerName());
    }

    /**
     * Players with no panel privileges get no link; otherwise the session service builds one
     * scoped to their privileges, and that too may be empty.
     */
    public Optional<String> createPanelLink(Player player) {
        EnumSet<PanelPrivilege> privileges = resolvePanelPrivileges(player);
        if (privileges.isEmpty()) {
            return Optional.empty();
        }
        return panelSessionService.createLink(player, privileges);
    }

    /**
     * jalrotix.admin grants all three privileges; jalrotix.command.panel also grants VIEW.
     * Example: a player holding only jalrotix.panel.moderate gets MODERATE without VIEW.
     */
    private EnumSet<PanelPrivilege> resolvePanelPrivileges(Player player) {
        EnumSet<PanelPrivilege> privileges = EnumSet.noneOf(PanelPrivilege.class);
        if (player == null) {
            return privileges;
        }
        boolean admin = player.hasPermission("jalrotix.admin");
        if (admin || player.hasPermission("jalrotix.panel.view") || player.hasPermission("jalrotix.command.panel")) {
            privileges.add(PanelPrivilege.VIEW);
        }
        if (admin || player.hasPermission("jalrotix.panel.moderate")) {
            privileges.add(PanelPrivilege.MODERATE);
        }
        if (admin || player.hasPermission("jalrotix.panel.config")) {
            privileges.add(PanelPrivilege.CONFIG);
        }
        return privileges;
    }

    public SchedulerAdapter scheduler() {
        return scheduler;
    }

    /**
     * The link itself is not placed in these lines; sendInfo goes through send, whose footer calls
     * panelLinkFor and attaches a freshly created session link as the click target.
     */
    public void sendPanelLink(Player player) {
        if (resolvePanelPrivileges(player).isEmpty()) {
            sendError(player, "You do not have permission to access the Elite Bans panel.");
            return;
        }
        if (!hasPanelLink()) {
            sendError(player, "Panel link could not be generated. Ask an administrator to configure web.public-base-url.");
            return;
        }
        sendInfo(player, List.of(
                "Tap below to open the Elite Bans panel.",
                "A secure session link has been generated for you."));
    }

    /**
     * Every public send overload passes true for the footer, so each message to a privileged
     * player, or to a non-player sender when a base URL is set, ends with a panel link.
     */
    public void sendSuccess(CommandSender sender, String message) {
        send(sender, ChatPalette.Tone.SUCCESS, List.of(message), true);
    }

    public void sendSuccess(CommandSender sender, List<String> lines) {
        send(sender, ChatPalette.Tone.SUCCESS, lines, true);
    }

    public void sendWarning(CommandSender sender, String message) {
        send(sender, ChatPalette.Tone.WARNING, List.of(message), true);
    }

    public void sendWarning(CommandSender sender, List<String> lines) {
        send(sender, ChatPalette.Tone.WARNING, lines, true);
    }

    public void sendError(CommandSender sender, String message) {
        send(sender, ChatPalette.Tone.ERROR, List.of(message), true);
    }

    public void sendError(CommandSender sender, List<String> lines) {
        send(sender, ChatPalette.Tone.ERROR, lines, true);
    }

    public void sendInfo(CommandSender sender, String message) {
        send(sender, ChatPalette.Tone.INFO, List.of(message), true);
    }

    public void sendInfo(CommandSender sender, List<String> lines) {
        send(sender, ChatPalette.Tone.INFO, lines, true);
    }

    public String formatTone(ChatPalette.Tone tone, String message) {
        return chatPalette.format(tone, message);
    }

    public ChatPalette getChatPalette() {
        return chatPalette;
    }

    /**
     * A null line becomes one blank line, and embedded line breaks split a line into several.
     * Example: "a\r\nb" becomes "a" and "b".
     */
    private void send(CommandSender sender, ChatPalette.Tone tone, List<String> lines, boolean includePanelFooter) {
        List<String> expanded = new ArrayList<>();
        for (String line : lines) {
            if (line == null) {
                expanded.add("");
                continue;
            }
            expanded.addAll(Arrays.asList(line.split("\\r?\\n")));
        }
        String sessionLink = null;
        if (includePanelFooter) {
            sessionLink = panelLinkFor(sender).orElse(null);
        }
        for (Component component : buildBlock(tone, expanded, sessionLink)) {
            sender.sendMessage(component);
        }
    }

    /**
     * A privileged player gets a personal session link, or the public base URL if link creation
     * returns nothing; an unprivileged player gets none; console and other non-player senders get
     * the public base URL when it is set.
     */
    private Optional<String> panelLinkFor(CommandSender sender) {
        if (sender instanceof Player player) {
            Optional<String> generated = createPanelLink(player);
            if (generated.isPresent()) {
                return generated;
            }
            if (resolvePanelPrivileges(player).isEmpty()) {
                return Optional.empty();
            }
        }
        if (!hasPanelLink()) {
            return Optional.empty();
        }
        return Optional.ofNullable(publicBaseUrl);
    }

    /**
     * Layout: top border, bold prefix header, accent rule, spacer, one line per entry (blank
     * entries, or an empty list, become spacers), spacer, bottom border, then the optional footer.
     * Two content lines with a link give 8 + 3 = 11 components.
     */
    private List<Component> buildBlock(ChatPalette.Tone tone, List<String> lines, String panelLink) {
        List<Component> components = new ArrayList<>();
    components.add(deserialize(topBorderLine()));
    components.add(deserialize(leftAlign(ChatColor.LIGHT_PURPLE.toString() + ChatColor.BOLD + chatPalette.getPrefix())));
    components.add(deserialize(accentLine()));
    components.add(deserialize(spacerLine()));

        if (lines.isEmpty()) {
        components.add(deserialize(spacerLine()));
        } else {
            for (String line : lines) {
                if (line == null || line.isBlank()) {
            components.add(deserialize(spacerLine()));
                    continue;
                }
                components.add(deserialize(contentLine(line, tone)));
            }
        }

    components.add(deserialize(spacerLine()));
    components.add(deserialize(bottomBorderLine()));

        if (panelLink != null) {
            components.addAll(buildPanelFooter(panelLink));
        }
        return components;
    }

    /**
     * The middle footer line opens the link on click and shows a tooltip on hover; the accent
     * rules above and below carry no events.
     */
    private List<Component> buildPanelFooter(String link) {
        List<Component> footer = new ArrayList<>();
    footer.add(deserialize(accentLine()));
    String footerLine = leftAlign(chatPalette.colorOf(ChatPalette.Tone.INFO) + ChatColor.BOLD + "Manage via panel ↗");
    footer.add(deserialize(footerLine)
        .clickEvent(ClickEvent.openUrl(link))
        .hoverEvent(HoverEvent.showText(Component.text("Open JalroTix Panel"))));
    footer.add(deserialize(accentLine()));
        return footer;
    }

    /**
     * 45 dashes with strikethrough draw as a solid horizontal rule; the trailing reset keeps the
     * formatting from spreading into later text.
     */
    private String topBorderLine() {
    return ChatColor.DARK_GRAY.toString() + ChatColor.BOLD + ChatColor.STRIKETHROUGH + repeat("-", 45) + ChatColor.RESET;
    }

    private String bottomBorderLine() {
    return ChatColor.DARK_GRAY.toString() + ChatColor.BOLD + ChatColor.STRIKETHROUGH + repeat("-", 45) + ChatColor.RESET;
    }

    private String accentLine() {
    return ChatColor.GRAY.toString() + ChatColor.BOLD + ChatColor.STRIKETHROUGH + repeat("-", 45) + ChatColor.RESET;
    }

    private String spacerLine() {
        return leftAlign("");
    }

    /**
     * The tone color is prefixed to the text and also passed as the resume color, so text after a
     * styled dash goes back to the tone color instead of staying gray.
     */
    private String contentLine(String text, ChatPalette.Tone tone) {
    String toneColor = chatPalette.colorOf(tone);
        String payload = toneColor + (text == null ? "" : text);
        return leftAlign(applyDashStyling(payload, toneColor));
    }

    /**
     * Visible text is cut to 48 characters, then prefixed with two dark-gray spaces plus up to two
     * gray spaces. Example: 10 visible characters leave 38 remaining, giving 2 extra spaces; 47
     * visible leave 1; 48 leave none.
     */
    private String leftAlign(String coloredText) {
        String safe = coloredText == null ? "" : coloredText;
        String trimmed = limitVisibleCharacters(safe, BLOCK_WIDTH);
        String stripped = ChatColor.stripColor(trimmed);
        if (stripped == null) {
            stripped = "";
        }
        int remaining = Math.max(0, BLOCK_WIDTH - stripped.length());
        String leftPadding = ChatColor.DARK_GRAY + "  " + ChatColor.GRAY + repeat(" ", Math.min(remaining, 2)) + ChatColor.RESET;
        return leftPadding + trimmed + ChatColor.RESET;
    }

    /**
     * legacySection parses the section-sign codes that ChatColor.toString produces into Adventure
     * components.
     */
    private Component deserialize(String legacy) {
        return LegacyComponentSerializer.legacySection().deserialize(legacy);
    }

    /**
     * A panel URL is usable only when publicBaseUrl is non-null and not blank.
     */
    private boolean hasPanelLink() {
        return publicBaseUrl != null && !publicBaseUrl.isBlank();
    }

    /**
     * A negative count is clamped to zero, so the result is an empty string instead of an
     * exception from String.repeat.
     */
    private String repeat(String value, int count) {
        return value.repeat(Math.max(0, count));
    }

    /**
     * Text without an em dash is returned unchanged; a null resume color falls back to RESET.
     */
    private String applyDashStyling(String value, String resumeColor) {
        if (value == null || !value.contains("—")) {
            return value;
        }
        String resume = resumeColor == null ? ChatColor.RESET.toString() : resumeColor;
        // Strike through each dash glyph, then resume the given color after it.
        return value.replace("—", ChatColor.GRAY.toString() + ChatColor.STRIKETHROUGH + "—" + resume);
    }

    /**
     * Characters are copied one by one; a section sign and the character right after it are copied
     * without counting. Example: "§cHello" with a limit of 3 gives "§cHel". A limit of zero or
     * less gives "".
     */
    private String limitVisibleCharacters(String input, int maxVisible) {
        if (input == null || maxVisible <= 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        boolean skipColor = false;
        int visible = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            builder.append(c);
            if (skipColor) {
                skipColor = false;
                continue;
            }
            if (c == ChatColor.COLOR_CHAR) {
                skipColor = true;
                continue;
            }
            visible++;
            if (visible >= maxVisible) {
                break;
            }
        }
        return builder.toString();
    }

    /**
     * A missing tokens section is created; each blank token is taken from its legacy key if one is
     * set, or generated otherwise. The config is saved once, only if something changed.
     */
    private void ensureTokens(FileConfiguration config) {
        ConfigurationSection tokenSection = config.getConfigurationSection("tokens");
        if (tokenSection == null) {
            tokenSection = config.createSection("tokens");
        }
        boolean changed = false;
        String adminTokenValue = tokenSection.getString("admin");
        if (isBlank(adminTokenValue)) {
            String legacy = config.getString("web.admin-token");
            adminTokenValue = isBlank(legacy) ? generateToken() : legacy;
            tokenSection.set("admin", adminTokenValue);
            changed = true;
        }
        String peerTokenValue = tokenSection.getString("peer");
        if (isBlank(peerTokenValue)) {
            String legacy = config.getString("network.peer-token");
            peerTokenValue = isBlank(legacy) ? generateToken() : legacy;
            tokenSection.set("peer", peerTokenValue);
            changed = true;
        }
        if (changed) {
            saveConfig();
            getLogger().info("Generated fresh web/admin tokens because they were missing.");
        }
    }

    private String generateToken() {
        byte[] buffer = new byte[TOKEN_BYTES];
        TOKEN_RANDOM.nextBytes(buffer);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer);
    }

    /**
     * Returns the first value that is neither null nor whitespace-only, or null when there is
     * none. Example: (null, "  ", "x") gives "x".
     */
    private String coalesce(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!isBlank(value)) {
                return value;
            }
        }
        return null;
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    public String getOperatingMode() {
        return operatingMode;
    }

    /**
     * Read from the live config on each call rather than cached during reload.
     */
    public boolean isConfigEditAllowed() {
        return getConfig().getBoolean("panel.allow-config-edit", true);
    }

    /**
     * The same object serves as executor and tab completer; a command missing from plugin.yml is
     * logged and skipped, and enabling continues.
     */
    private void bindCommand(String name, TabExecutor executor) {
        PluginCommand pluginCommand = getCommand(name);
        if (pluginCommand == null) {
            getLogger().warning("Command '" + name + "' is not defined in plugin.yml");
            return;
        }
        pluginCommand.setExecutor(executor);
        pluginCommand.setTabCompleter(executor);
    }

    private List<PeerEndpoint> buildPeerEndpoints(ConfigurationSection networkSection) {
        if (networkSection == null) {
            return List.of();
        }
        // The fallback token for peers without their own token tries the resolved peer token, then
        // network.peer-token, then the admin token.
        String fallbackToken = coalesce(this.peerToken, networkSection.getString("peer-token"), this.panelToken);
        List<PeerEndpoint> endpoints = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();

        List<?> rawPeers = networkSection.getList("peers");
        if (rawPeers != null) {
            for (Object rawPeer : rawPeers) {
                PeerEndpoint endpoint = parsePeerEntry(rawPeer, fallbackToken);
                if (endpoint != null && seen.add(endpoint.url())) {
                    endpoints.add(endpoint);
                    if (peerStatusTracker != null) {
                        peerStatusTracker.markOffline(endpoint.url());
                    }
                }
            }
        }

        ConfigurationSection bridge = networkSection.getConfigurationSection("local-bridge");
        if (bridge != null && bridge.getBoolean("enabled", false)) {
            List<Integer> ports = bridge.getIntegerList("ports");
            for (Integer port : ports) {
                if (port == null || port <= 0) {
                    continue;
                }
                String url = "http://127.0.0.1:" + port;
                if (seen.add(url)) {
                    endpoints.add(new PeerEndpoint(url, fallbackToken, true));
                    if (peerStatusTracker != null) {
                        peerStatusTracker.markOffline(url);
                    }
                }
            }
        }
        return endpoints;
    }

    /**
     * A plain string is used as the URL with the fallback token. A map needs a url key; its token
     * falls back when it is missing or blank, and local is true only when its text parses as
     * "true", ignoring case. Any other type yields null.
     */
    private PeerEndpoint parsePeerEntry(Object rawPeer, String fallbackToken) {
        if (rawPeer instanceof String value) {
            return buildEndpoint(value.trim(), fallbackToken, false);
        }
        if (rawPeer instanceof Map<?, ?> map) {
            Object url = map.get("url");
            Object token = map.get("token");
            if (url == null) {
                return null;
            }
            String resolvedUrl = Objects.toString(url, "").trim();
            String resolvedToken = token == null ? fallbackToken : Objects.toString(token, "").trim();
            if (resolvedToken == null || resolvedToken.isBlank()) {
                resolvedToken = fallbackToken;
            }
            boolean local = Boolean.parseBoolean(Objects.toString(map.get("local"), "false"));
            return buildEndpoint(resolvedUrl, resolvedToken, local);
        }
        return null;
    }

    /**
     * PeerEndpoint signals bad input with IllegalArgumentException; such entries are logged and
     * skipped by returning null, which the caller ignores.
     */
    private PeerEndpoint buildEndpoint(String url, String token, boolean local) {
        try {
            return new PeerEndpoint(url, token, local);
        } catch (IllegalArgumentException ex) {
            getLogger().warning("Skipping invalid peer definition: " + ex.getMessage());
            return null;
        }
    }

    /**
     * The admin token is inserted first with every privilege, and later entries use putIfAbsent,
     * so the first grant wins. Example: when the peer token fell back to the admin token, that
     * string keeps full privileges instead of VIEW. All other tokens, from accepted-peer-tokens
     * and from peer map entries, grant VIEW only.
     */
    private Map<String, EnumSet<PanelPrivilege>> buildAcceptedTokens(ConfigurationSection networkSection) {
        LinkedHashMap<String, EnumSet<PanelPrivilege>> tokens = new LinkedHashMap<>();
        if (panelToken != null && !panelToken.isBlank()) {
            tokens.put(panelToken, EnumSet.allOf(PanelPrivilege.class));
        }
        if (peerToken != null && !peerToken.isBlank()) {
            tokens.putIfAbsent(peerToken, EnumSet.of(PanelPrivilege.VIEW));
        }
        if (networkSection != null) {
            List<String> extra = networkSection.getStringList("accepted-peer-tokens");
            for (String token : extra) {
                if (token != null && !token.isBlank()) {
                    tokens.putIfAbsent(token, EnumSet.of(PanelPrivilege.VIEW));
                }
            }
            List<?> peerList = networkSection.getList("peers");
            if (peerList != null) {
                for (Object item : peerList) {
                    if (item instanceof Map<?, ?> map && map.containsKey("token")) {
                        String value = Objects.toString(map.get("token"), "");
                        if (!value.isBlank()) {
                            tokens.putIfAbsent(value, EnumSet.of(PanelPrivilege.VIEW));
                        }
                    }
                }
            }
        }
        return tokens;
    }
}
