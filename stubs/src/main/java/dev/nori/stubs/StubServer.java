// Stand-in for the Paper server: loads plugins/*.jar and runs them from a console, with no world
// and no network; players exist only as names typed on the console.
package dev.nori.stubs;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * One main thread runs the console's lines and the scheduler's tasks in order. Console lines:
 * {@code <command> <args>}, {@code chat <player> <text>}, {@code op <player>},
 * {@code tab <command line>}, {@code stop}.
 */
public class StubServer implements Server, PluginManager, BukkitScheduler {

    private record Handler(EventPriority priority, boolean ignoreCancelled, Method method, Listener listener) {}

    private final File folder;
    private final PrintStream out;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** Permission node (lowercase) → its plugin.yml default: true, false or op. */
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Sender> players = new ConcurrentHashMap<>();
    private final Sender console = new Sender("CONSOLE");
    private volatile boolean running = true;

    public StubServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        console.op = true;
    }

    public static void main(String[] args) {
        StubServer server = new StubServer(new File("."), new PrintStream(System.out, true, StandardCharsets.UTF_8));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) server.load(jar);
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) server.console(line);
            } catch (IOException ignored) {
                // The server goes on without a console.
            }
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        server.out.println("Done! Type stop to end.");
        server.run();
    }

    /** Loads a plugin from its jar or classes folder: reads plugin.yml, creates the main class, calls onEnable. */
    public void load(File path) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[]{path.toURI().toURL()}, getClass().getClassLoader());
            URL descriptor = loader.findResource("plugin.yml");
            if (descriptor == null) throw new IllegalStateException("no plugin.yml");
            Map<?, ?> yml;
            try (InputStream in = descriptor.openStream()) {
                yml = new Yaml().load(in);
            }
            String name = yml.get("name").toString();
            Map<String, PluginCommand> own = new HashMap<>();
            // Only command names are read, and any aliases or permission keys in plugin.yml are
            // ignored, unlike Bukkit, which registers aliases and checks a command's permission.
            for (Object command : map(yml.get("commands")).keySet()) {
                own.put(command.toString().toLowerCase(), new PluginCommand());
            }
            map(yml.get("permissions")).forEach((node, spec) ->
                    permissionDefaults.put(node.toString().toLowerCase(), String.valueOf(map(spec).get("default"))));
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.get("main").toString())
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, new File(folder, "plugins/" + name), loader, own, logger(name));
            commands.putAll(own);
            out.println("Enabling " + name);
            plugin.onEnable();
            plugins.add(plugin);
        } catch (Exception e) {
            out.println("Could not load " + path + ": " + e);
            e.printStackTrace(out);
        }
    }

    /** Queues a console line for the main thread. */
    public void console(String line) {
        tasks.add(() -> handle(line));
    }

    /** The main thread: runs console lines and tasks until stop. */
    public void run() {
        while (running) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                out.println("Task generated an exception: " + e);
                e.printStackTrace(out);
            }
        }
    }

    private void handle(String line) {
        String cmd = line.stripLeading();
        String word = cmd.split(" ", 2)[0];
        String rest = cmd.length() > word.length() ? cmd.substring(word.length() + 1) : "";
        switch (word) {
            case "" -> { }
            case "stop" -> {
                out.println("Stopping the server");
                // Plugins are disabled in load order, whereas Bukkit disables them in reverse
                // order.
                for (JavaPlugin plugin : plugins) plugin.onDisable();
                running = false;
            }
            case "op" -> {
                player(rest.trim()).op = true;
                out.println("Made " + rest.trim() + " a server operator");
            }
            case "chat" -> {
                String[] parts = rest.split(" ", 2);
                Sender player = player(parts[0]);
                String text = parts.length > 1 ? parts[1] : "";
                if (text.startsWith("/")) {
                    dispatch(player, text.substring(1).trim());
                } else {
                    chat(player, text);
                }
            }
            case "tab" -> {
                String[] parts = rest.split(" ", -1);
                PluginCommand command = commands.get(parts[0].toLowerCase());
                List<String> options = command == null ? List.of()
                        : command.tabComplete(console, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                out.println("[tab] " + String.join(", ", options));
            }
            default -> dispatch(console, cmd.trim());
        }
    }

    private void dispatch(Sender sender, String commandLine) {
        String[] parts = commandLine.split(" +");
        String label = parts[0].startsWith("/") ? parts[0].substring(1) : parts[0];
        PluginCommand command = commands.get(label.toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Shows the chat line, then hands the event to every handler off the main thread, as Paper does. */
    private void chat(Sender player, String text) {
        // The line is printed before the handlers run, even if one of them cancels it, unlike
        // Paper, which shows a cancelled message to no one.
        out.println("<" + player.getName() + "> " + text);
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        Thread thread = new Thread(() -> {
            for (Handler handler : handlers) {
                if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
                if (handler.ignoreCancelled() && event.isCancelled()) continue;
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    out.println("Could not pass AsyncChatEvent to " + handler.listener().getClass().getName());
                    (e.getCause() != null ? e.getCause() : e).printStackTrace(out);
                }
            }
        }, "Async Chat Thread");
        thread.setDaemon(true);
        thread.start();
    }

    private Sender player(String name) {
        return players.computeIfAbsent(name, Sender::new);
    }

    private static Map<?, ?> map(Object node) {
        return node instanceof Map<?, ?> map ? map : Map.of();
    }

    /** The plugin's logger, which prints to the console under the plugin's name. */
    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new java.util.logging.Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                if (record.getThrown() != null) record.getThrown().printStackTrace(out);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return logger;
    }

    // ── Server, PluginManager, BukkitScheduler ──────────────────────────────

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public String getName() { return "Paper"; }

    @Override
    public void broadcast(Component message) {
        for (Sender player : players.values()) player.sendMessage(message);
        console.sendMessage(message);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(annotation.priority(), annotation.ignoreCancelled(), method, listener));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        // The task runs as soon as the main thread reaches it in the queue, with no ticks, where
        // Bukkit runs it on the next tick and returns a BukkitTask.
        tasks.add(task);
    }

    /** The console or a player; each message it receives is printed with its name. */
    private class Sender implements Player {

        private final String name;
        private volatile boolean op;

        Sender(String name) {
            this.name = name;
        }

        @Override
        public String getName() { return name; }

        /** Fixed by the name, as for an offline-mode player. */
        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        /** An operator holds every permission; anyone else what plugin.yml gives with default: true. */
        @Override
        public boolean hasPermission(String permission) {
            // An operator holds every node here, even one with default: false, which Bukkit grants
            // to no one by default.
            return op || "true".equals(permissionDefaults.get(permission.toLowerCase()));
        }

        @Override
        public void sendMessage(String message) {
            out.println("[to " + name + "] " + message.replaceAll("§.", ""));
        }

        @Override
        public void sendMessage(Component message) {
            sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
        }
    }
}
