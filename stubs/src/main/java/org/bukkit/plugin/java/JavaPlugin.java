// Stand-in for the Paper API: the base class of a plugin, with the members that NoriAI calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private File dataFolder;
    private URLClassLoader loader;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server that loads the plugin, before onEnable. */
    public final void init(Server server, File dataFolder, URLClassLoader loader,
                           Map<String, PluginCommand> commands, Logger logger) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.commands = commands;
        this.logger = logger;
    }

    public void onEnable() {}

    public void onDisable() {}

    /** plugins/<name>/ in the server's folder. */
    public File getDataFolder() { return dataFolder; }

    public Server getServer() { return server; }

    public Logger getLogger() { return logger; }

    /** The command that plugin.yml declares under this name, or null. */
    public PluginCommand getCommand(String command) { return commands.get(command.toLowerCase()); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Re-reads config.yml from the data folder. */
    public void reloadConfig() {
        // Loads no defaults from the jar's config.yml, unlike Paper, where keys missing from the
        // file fall back to it.
        config = FileConfiguration.load(new File(dataFolder, "config.yml"));
    }

    /** Copies the jar's config.yml into the data folder, only when none is there. */
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a resource out of the plugin's jar; an existing file is kept unless replace is set. */
    public void saveResource(String path, boolean replace) {
        URL url = loader.findResource(path);
        if (url == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        File out = new File(dataFolder, path);
        if (out.exists() && !replace) return;
        out.getParentFile().mkdirs();
        try (InputStream in = url.openStream()) {
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Paper logs a failed copy instead of throwing.
            throw new UncheckedIOException(e);
        }
    }
}
