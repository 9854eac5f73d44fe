/*
 * Starts and wires up the plugin. On enable it writes the default config if none exists, then
 * builds the config, chat history, cooldown, knowledge database and two service objects, each
 * given this plugin so it can reach the others through the getters below. It then registers the
 * chat listener and the noriai command and logs a summary. onDisable shuts down the Ollama service
 * and closes the database. reload rereads the config, refreshes the components and empties history
 * and cooldowns.
 */
package dev.nori.noriai;

import dev.nori.noriai.commands.NoriAICommand;
import dev.nori.noriai.database.KnowledgeDatabase;
import dev.nori.noriai.listeners.ChatListener;
import dev.nori.noriai.managers.ChatHistoryManager;
import dev.nori.noriai.managers.ConfigManager;
import dev.nori.noriai.managers.CooldownManager;
import dev.nori.noriai.services.MinecraftWikiService;
import dev.nori.noriai.services.OllamaService;

import org.bukkit.plugin.java.JavaPlugin;

public class NoriAIPlugin extends JavaPlugin {

    /**
     * Static handle set at the start of onEnable; it is null until the server enables the plugin.
     */
    private static NoriAIPlugin instance;
    private ConfigManager configManager;
    private ChatHistoryManager chatHistoryManager;
    private CooldownManager cooldownManager;
    private KnowledgeDatabase knowledgeDatabase;
    private MinecraftWikiService minecraftWikiService;
    private OllamaService ollamaService;

    @Override
    public void onEnable() {
        instance = this;

        // Must run before ConfigManager is built; Bukkit copies the bundled config.yml only when
        // the file is missing.
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        chatHistoryManager = new ChatHistoryManager(this);
        cooldownManager = new CooldownManager(this);
        knowledgeDatabase = new KnowledgeDatabase(this);
        // init opens the SQLite connection; on failure it logs and leaves the connection null, so
        // later database calls return null, empty lists or 0 instead of throwing.
        knowledgeDatabase.init();
        minecraftWikiService = new MinecraftWikiService(this);
        ollamaService = new OllamaService(this);

        getServer().getPluginManager().registerEvents(new ChatListener(this), this);

        NoriAICommand cmd = new NoriAICommand(this);
        // The command must be declared in plugin.yml, since getCommand returns null for undeclared
        // names.
        getCommand("noriai").setExecutor(cmd);
        getCommand("noriai").setTabCompleter(cmd);

        getLogger().info("NoriAI enabled | keyword='" + configManager.getTriggerKeyword() +
                "' | model=" + configManager.getOllamaModel() +
                " | cooldown=" + configManager.getPlayerCooldownSeconds() +
                "s | db=" + knowledgeDatabase.count() + " entries");
    }

    @Override
    public void onDisable() {
        // Null checks cover an onEnable that stopped before these fields were assigned.
        if (ollamaService != null) {
            ollamaService.shutdown();
        }
        if (knowledgeDatabase != null) {
            knowledgeDatabase.close();
        }
        getLogger().info("NoriAI disabled.");
    }

    public void reload() {
        // Bukkit's config is reread from disk first, so that configManager.reload picks up the new
        // values.
        reloadConfig();
        configManager.reload();
        // knowledgeDatabase.reload does nothing; the open connection is kept.
        knowledgeDatabase.reload();
        ollamaService.reload();
        chatHistoryManager.clear();
        cooldownManager.clear();
        getLogger().info("NoriAI reloaded.");
    }

    public static NoriAIPlugin getInstance() { return instance; }
    public ConfigManager getConfigManager() { return configManager; }
    public ChatHistoryManager getChatHistoryManager() { return chatHistoryManager; }
    public CooldownManager getCooldownManager() { return cooldownManager; }
    public KnowledgeDatabase getKnowledgeDatabase() { return knowledgeDatabase; }
    public MinecraftWikiService getMinecraftWikiService() { return minecraftWikiService; }
    public OllamaService getOllamaService() { return ollamaService; }
}
