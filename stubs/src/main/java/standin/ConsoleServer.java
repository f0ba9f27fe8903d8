/* Stand-in for the Paper server API: a console server hosting one plug-in. */
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.*;
import java.net.*;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class ConsoleServer implements Server {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Path folder;
    private final PrintStream out;
    // Prints "[LEVEL] message", then the stack trace if there is one.
    private final Logger log = new Logger("Server", null) {
        public void log(LogRecord record) {
            StringWriter text = new StringWriter();
            text.write("[" + record.getLevel().getName() + "] " + new SimpleFormatter().formatMessage(record));
            if (record.getThrown() != null) {
                text.write("\n");
                record.getThrown().printStackTrace(new PrintWriter(text));
            }
            print(text.toString().stripTrailing());
        }
    };
    private final ScheduledExecutorService serverThread;
    private final ScheduledExecutorService asyncPool;
    private final Tasks tasks;
    private final Events events = new Events();
    private final CommandSender console = new Recipient() {
        // The console passes every check here, while in Bukkit it is an operator, so nodes whose
        // default is false stay false for it.
        public boolean hasPermission(String name) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };
    // Commands by lower-case name and alias.
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    // Everyone who has joined, and who is online now.
    private final Map<UUID, Profile> known = new ConcurrentHashMap<>();
    private final Map<UUID, Profile> online = Collections.synchronizedMap(new LinkedHashMap<>());
    // Permission nodes by player id; "*" for an operator.
    private final Map<UUID, Set<String>> grants = new ConcurrentHashMap<>();
    private JavaPlugin plugin;
    private volatile boolean stopped;

    public ConsoleServer(Path serverFolder, PrintStream out) {
        this.folder = serverFolder;
        this.out = out;
        serverThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
        asyncPool = Executors.newScheduledThreadPool(3, r -> new Thread(r, "Async task"));
        tasks = new Tasks(serverThread, asyncPool);
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: ConsoleServer <plug-in jar> <server folder>");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8);
        ConsoleServer server = new ConsoleServer(Path.of(args[1]), out);
        URL jar = Path.of(args[0]).toUri().toURL();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar}, ConsoleServer.class.getClassLoader())) {
            server.enable(loader);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
            String line;
            while (!server.stopped && (line = in.readLine()) != null) {
                server.handle(line);
            }
            server.disable();
        }
        System.exit(0);
    }

    // Reads plugin.yml, creates the main class with this loader, binds commands and enables it.
    public JavaPlugin enable(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            Map<String, Object> description = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
            String name = String.valueOf(description.get("name"));
            Class<?> main = Class.forName(String.valueOf(description.get("main")), true, loader);
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            if (description.get("commands") instanceof Map<?, ?> map) {
                map.forEach((key, value) -> declare(String.valueOf(key), value));
            }
            plugin.init(this, name, folder.resolve("plugins").resolve(name).toFile(), commands);
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot load the plug-in", ex);
        }
        onServer(plugin::onEnable);
        StringJoiner bound = new StringJoiner(", ");
        for (PluginCommand command : new LinkedHashSet<>(commands.values())) {
            if (command.getExecutor() != null) {
                bound.add(command.getName());
            }
        }
        log.info("Commands bound: " + (bound.length() == 0 ? "(none)" : bound));
        return plugin;
    }

    // One plugin.yml command; its aliases are a string or a list, and a name wins over an alias.
    private void declare(String name, Object entry) {
        PluginCommand command = new PluginCommand(name, plugin);
        commands.put(name.toLowerCase(Locale.ROOT), command);
        Object aliases = entry instanceof Map<?, ?> map ? map.get("aliases") : null;
        for (Object alias : aliases instanceof List<?> l ? l : aliases == null ? List.of() : List.of(aliases)) {
            commands.putIfAbsent(String.valueOf(alias).toLowerCase(Locale.ROOT), command);
        }
    }

    // Handles one console line; waits for it and for the server-thread tasks it queued.
    public void handle(String line) {
        String text = line.stripLeading();
        if (stopped || text.isEmpty()) {
            return;
        }
        String[] split = text.split(" ", 2);
        String verb = split[0].toLowerCase(Locale.ROOT);
        String[] words = (split.length > 1 ? split[1].trim() : "").split(" ", 2);
        String name = words[0];
        String tail = words.length > 1 ? words[1] : "";
        switch (verb) {
            case "stop" -> disable();
            case "join" -> join(name);
            // No PlayerQuitEvent is fired here; the player is just dropped from the online map.
            case "leave" -> onServer(() -> {
                Player player = online(name);
                if (player != null) {
                    online.remove(player.getUniqueId());
                    print(player.getName() + " left");
                }
            });
            case "chat" -> chat(name, tail);
            case "as" -> onServer(() -> {
                Player player = online(name);
                if (player != null) {
                    dispatch(player, tail);
                }
            });
            case "op", "perm" -> {
                String node = verb.equals("op") ? "*" : tail.trim();
                grants.computeIfAbsent(getOfflinePlayer(name).getUniqueId(), id -> ConcurrentHashMap.newKeySet()).add(node);
                print(name + (node.equals("*") ? " is now an operator" : " was granted " + node));
            }
            case "complete" -> onServer(() -> complete(split.length > 1 ? split[1] : ""));
            default -> onServer(() -> dispatch(console, text));
        }
        if (!stopped) {
            onServer(() -> { });
        }
    }

    // Calls onDisable on the server thread, then stops both executors.
    public void disable() {
        if (stopped) {
            return;
        }
        stopped = true;
        if (plugin != null) {
            onServer(plugin::onDisable);
        }
        serverThread.shutdownNow();
        asyncPool.shutdownNow();
    }

    private void join(String name) {
        UUID id = offlineId(name);
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), id);
        await(asyncPool.submit(() -> events.callEvent(event)));
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " could not join: " + PLAIN.serialize(event.kickMessage()));
            return;
        }
        // Unlike a real server, no PlayerLoginEvent or PlayerJoinEvent is fired here; the player
        // only becomes known and online.
        onServer(() -> {
            Profile player = new Profile(name, id);
            known.put(id, player);
            online.put(id, player);
            print(name + " joined");
        });
    }

    private void chat(String name, String text) {
        Player player = online(name);
        if (player == null) {
            return;
        }
        // Chat is only printed to this output; no online player's sendMessage is called, unlike a
        // real server, which shows it to every viewer.
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        await(asyncPool.submit(() -> events.callEvent(event)));
        if (!event.isCancelled()) {
            print("<" + player.getName() + "> " + PLAIN.serialize(event.message()));
        }
    }

    // Runs a command line for a sender; a leading '/' is allowed.
    private void dispatch(CommandSender sender, String line) {
        String[] split = line.replaceFirst("^/", "").split(" ", 2);
        PluginCommand command = commands.get(split[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            print("Unknown command: " + split[0]);
            return;
        }
        String[] args = split.length > 1 && !split[1].isEmpty() ? split[1].split(" ") : new String[0];
        try {
            command.execute(sender, split[0], args);
        } catch (Throwable ex) {
            log.log(Level.SEVERE, "Error running command '" + line + "'", ex);
        }
    }

    // The console's completions of the last argument; a trailing space gives an empty one.
    private void complete(String line) {
        String[] split = line.replaceFirst("^/", "").split(" ", 2);
        PluginCommand command = commands.get(split[0].toLowerCase(Locale.ROOT));
        List<String> result = command == null || split.length < 2 ? null
                : command.tabComplete(console, split[0], split[1].split(" ", -1));
        print("Completions: " + (result == null || result.isEmpty() ? "(none)" : String.join(", ", result)));
    }

    private Player online(String name) {
        Player player = getPlayer(name);
        if (player == null) {
            print(name + " is not online");
        }
        return player;
    }

    private void onServer(Runnable task) {
        await(serverThread.submit(task));
    }

    private void await(Future<?> future) {
        try {
            future.get();
        } catch (ExecutionException ex) {
            log.log(Level.SEVERE, "Unhandled exception", ex.getCause());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void print(String text) {
        out.println(text);
        out.flush();
    }

    // One line per message, then a "    link: URL" line for each OPEN_URL click in its tree.
    private void deliver(String to, Component message) {
        StringBuilder line = new StringBuilder("[to " + to + "] " + PLAIN.serialize(message));
        links(message, line);
        print(line.toString());
    }

    private static void links(Component component, StringBuilder line) {
        ClickEvent click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.OPEN_URL) {
            line.append("\n    link: ").append(click.value());
        }
        component.children().forEach(child -> links(child, line));
    }

    private static Component legacy(String text) {
        return LegacyComponentSerializer.legacySection().deserialize(text == null ? "" : text);
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
    }

    // The online player, else the id the name would log in with.
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayer(name);
        Profile seen = known.get(offlineId(name));
        return player != null ? player : seen != null ? seen : new Profile(name, offlineId(name));
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Profile seen = known.get(id);
        return seen != null ? seen : new Profile(null, id);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    /**
     * Only an exact, case-insensitive name matches here; Bukkit's getPlayer also falls back to the
     * online player whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public BukkitScheduler getScheduler() {
        return tasks;
    }

    // Both region schedulers are missing when -Dstandin.noRegionSchedulers=true.
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return regionSchedulers();
    }

    public AsyncScheduler getAsyncScheduler() {
        return regionSchedulers();
    }

    private Tasks regionSchedulers() {
        if (Boolean.getBoolean("standin.noRegionSchedulers")) {
            throw new UnsupportedOperationException("No region schedulers on this server");
        }
        return tasks;
    }

    public PluginManager getPluginManager() {
        return events;
    }

    public Logger getLogger() {
        return log;
    }

    // Prints what it is sent, under its name.
    private abstract class Recipient implements CommandSender {

        public void sendMessage(String message) {
            deliver(getName(), legacy(message));
        }

        public void sendMessage(Component message) {
            deliver(getName(), message);
        }
    }

    // A player, online or not; permissions are kept by id, so they outlast leave and join.
    private final class Profile extends Recipient implements Player {

        private final String name;
        private final UUID id;

        Profile(String name, UUID id) {
            this.name = name;
            this.id = id;
        }

        public UUID getUniqueId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isOnline() {
            return online.containsKey(id);
        }

        /**
         * Permission defaults are ignored here: a node that defaults to true is false until
         * granted, and a "*" grant passes every node. In Bukkit "*" is no wildcard, and an
         * operator still fails nodes whose default is false or not-op.
         */
        public boolean hasPermission(String node) {
            Set<String> nodes = grants.getOrDefault(id, Set.of());
            return nodes.contains("*") || nodes.contains(node);
        }

        /**
         * No PlayerKickEvent or quit event is fired here, where a real server fires them before
         * the player leaves.
         */
        public void kickPlayer(String message) {
            if (online.remove(id) != null) {
                print(name + " was kicked: " + PLAIN.serialize(legacy(message)));
            }
        }
    }
}
