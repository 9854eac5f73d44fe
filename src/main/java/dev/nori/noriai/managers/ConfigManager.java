/*
 * Reads the plugin's config.yml into typed fields, each with a built-in default, then loads
 * system_prompt.txt and server_info.txt from the data folder. The constructor runs reload() once,
 * so every getter has a value from the start, and each later reload() overwrites all fields
 * together. The helpers fill {placeholder} tokens with String.replace and turn & into § for chat
 * colors. Some getters return colorized text and others return raw text, so callers such as the
 * chat listener colorize the raw ones themselves.
 */
package dev.nori.noriai.managers;

import dev.nori.noriai.NoriAIPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final NoriAIPlugin plugin;
    /**
     * Replaced on every reload with the configuration the plugin has just re-read from disk, so
     * values never mix an old file with a new one.
     */
    private FileConfiguration config;

    // ── Trigger ──
    private String triggerKeyword;
    /**
     * Used by the chat listener's keyword search: it lowercases both sides in substring mode, and
     * adds CASE_INSENSITIVE to the regex in word-boundary mode.
     */
    private boolean caseInsensitive;
    /**
     * When true the keyword is found with a plain indexOf, so "Нори" also matches inside
     * "Норильск"; when false the match must not touch a letter or digit on either side.
     */
    private boolean allowSubstring;
    /**
     * A chat message starting with this text forces a global reply. The prefix is also stripped
     * before the message goes into history and before the keyword search.
     */
    private String broadcastPrefix;

    // ── Permission ──
    private String permissionNode;
    /**
     * May contain {permission}, which getNoPermissionMessage fills with the node being checked.
     */
    private String noPermissionMessage;

    // ── History ──
    private int maxHistoryMessages;
    private boolean includePlayerNames;
    /**
     * Supports {player} and {message}; it is only used when includePlayerNames is true, otherwise
     * history lines are the bare message.
     */
    private String historyLineFormat;

    // ── Ollama ──
    private String ollamaApiUrl;
    private String ollamaModel;
    private int ollamaTimeoutSeconds;
    private int ollamaMaxTokens;
    private double ollamaTemperature;
    /**
     * Falls back to the config key system_prompt when the file is missing, unreadable or blank.
     */
    private String systemPrompt;          // loaded from system_prompt.txt
    private String serverInfo;

    // ── Response ──
    private String responsePrefix;
    private String responseFormat;
    private String thinkingMessage;
    private boolean showThinkingMessage;
    private String errorMessage;
    private String connectionErrorMessage;
    /**
     * Never above 256 after loading: a configured 500 becomes 256, while 200 stays 200.
     */
    private int maxResponseLength;
    private boolean broadcastResponse;
    private String emptyQuestionMessage;
    private boolean knowledgeEnabled;
    private int knowledgeDbSearchLimit;
    private int maxWikiContextLength;
    private int maxHistoryInPrompt;
    private int playerCooldownSeconds;
    private int maxConcurrentRequests;
    /**
     * The chat listener replaces {seconds} with CooldownManager.remainingCooldown, which rounds
     * up, so 4.2 s left shows as 5.
     */
    private String cooldownMessage;
    private String busyMessage;

    // ── Logging ──
    private boolean logInteractions;
    private boolean debugApi;

    public ConfigManager(NoriAIPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Loads or reloads all values from config.yml, system_prompt.txt, and server_info.txt.
     */
    public void reload() {
        // reloadConfig must come before getConfig, or getConfig would hand back the configuration
        // already in memory instead of re-reading the file.
        plugin.reloadConfig();
        this.config = plugin.getConfig();
        loadValues();
        // Runs after config is assigned, because the system prompt fallback reads from it.
        loadExternalFiles();
    }

    private void loadValues() {
        // Trigger
        triggerKeyword = config.getString("trigger.keyword", "Нори");
        caseInsensitive = config.getBoolean("trigger.case_insensitive", false);
        allowSubstring = config.getBoolean("trigger.allow_substring", false);
        broadcastPrefix = config.getString("trigger.broadcast_prefix", "!");

        // Permission
        permissionNode = config.getString("permission.use_node", "NoriAI.use");
        noPermissionMessage = config.getString("permission.no_permission_message",
            "&cУ вас нет прав. Требуется &e{permission}&c.");

        // History
        maxHistoryMessages = config.getInt("history.max_messages", 30);
        includePlayerNames = config.getBoolean("history.include_player_names", true);
        historyLineFormat = config.getString("history.history_line_format", "{player}: {message}");

        // Ollama
        ollamaApiUrl = config.getString("ollama.api_url", "http://localhost:11434");
        ollamaModel = config.getString("ollama.model", "llama3");
        ollamaTimeoutSeconds = config.getInt("ollama.timeout_seconds", 60);
        ollamaMaxTokens = config.getInt("ollama.max_tokens", 300);
        ollamaTemperature = config.getDouble("ollama.temperature", 0.7);

        // Response
        responsePrefix = config.getString("response.prefix", "&b[Nori]&r");
        responseFormat = config.getString("response.format", "{prefix} {response}");
        thinkingMessage = config.getString("response.thinking_message", "&7Нори думает...");
        showThinkingMessage = config.getBoolean("response.show_thinking_message", true);
        errorMessage = config.getString("response.error_message", "&cНори не смог ответить.");
        connectionErrorMessage = config.getString("response.connection_error_message",
                "&cНе удалось подключиться к Ollama.");
        // Capped at 256 characters
        maxResponseLength = Math.min(config.getInt("response.max_response_length", 230), 256);
        broadcastResponse = config.getBoolean("response.broadcast_response", false);
        emptyQuestionMessage = config.getString("response.empty_question_message",
                "&7Привет! Задай вопрос.");
        knowledgeEnabled = config.getBoolean("knowledge.enabled", true);
        knowledgeDbSearchLimit = config.getInt("knowledge.db_search_limit", 3);
        maxWikiContextLength = config.getInt("knowledge.max_wiki_context_length", 800);
        maxHistoryInPrompt = config.getInt("knowledge.max_history_in_prompt", 10);
        playerCooldownSeconds = config.getInt("cooldown.player_cooldown_seconds", 5);
        maxConcurrentRequests = config.getInt("cooldown.max_concurrent_requests", 3);
        cooldownMessage = config.getString("cooldown.cooldown_message",
                "&eНори занят, подожди ещё {seconds} сек.");
        busyMessage = config.getString("cooldown.busy_message",
                "&eСлишком много запросов одновременно, попробуй позже.");

        // Logging
        logInteractions = config.getBoolean("logging.log_interactions", true);
        debugApi = config.getBoolean("logging.debug_api", false);
    }

    /**
     * Loads system_prompt.txt and server_info.txt from the plugin's data folder.
     * If missing, copies from JAR resources (first run).
     */
    private void loadExternalFiles() {
        File dir = plugin.getDataFolder();
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();

        // ── system_prompt.txt ───────────────────────────────────────────────
        File promptFile = new File(dir, "system_prompt.txt");
        // Copies the bundled default only on first run, so a server's edited file is never
        // overwritten.
        if (!promptFile.exists()) {
            plugin.saveResource("system_prompt.txt", false);
        }
        String raw = readFile(promptFile);
        // A blank file counts as missing: a file holding only whitespace falls back to the config
        // prompt, and no load message is logged.
        if (raw == null || raw.isBlank()) {
            // Fallback to config.yml
            systemPrompt = config.getString("system_prompt",
                "Ты ИИ-ассистент {keyword} на Minecraft сервере. Отвечай коротко на русском.");
        } else {
            // Strip comment lines (lines starting with #) so the LLM never sees them
            systemPrompt = stripComments(raw);
            plugin.getLogger().info("[NoriAI] Загружен system_prompt.txt (" + systemPrompt.length() + " символов)");
        }

        // ── server_info.txt ─────────────────────────────────────────────────
        File infoFile = new File(dir, "server_info.txt");
        if (!infoFile.exists()) {
            plugin.saveResource("server_info.txt", false);
        }
        String rawInfo = readFile(infoFile);
        // serverInfo is never null. A file made only of # lines strips to "" and is then treated
        // like a missing file, without a log line.
        serverInfo = (rawInfo == null || rawInfo.isBlank()) ? "" : stripComments(rawInfo).trim();
        if (!serverInfo.isEmpty()) {
            plugin.getLogger().info("[NoriAI] Загружен server_info.txt (" + serverInfo.length() + " символов)");
        }

    }

    /**
     * Reads a file as a String, returns null if not found / unreadable.
     */
    private String readFile(File file) {
        // Returns null both for an absent file and for a read failure, so callers need only one
        // null check.
        if (!file.exists()) return null;
        try {
            // Malformed UTF-8 also ends up in the catch, since the exception for it is an
            // IOException.
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("[NoriAI] Не удалось прочитать " + file.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Removes all lines starting with '#' from the text.
     * Lines are preserved with their original order and spacing otherwise.
     */
    private String stripComments(String text) {
        StringBuilder sb = new StringBuilder();
        // Splits on \n only, so CRLF files keep a trailing \r on each kept line. Lines indented
        // before # are removed too, because of stripLeading. Example: "# note\nHi {player}\n  #
        // x\nBye" becomes "Hi {player}\nBye".
        for (String line : text.split("\n")) {
            if (!line.stripLeading().startsWith("#")) {
                sb.append(line).append("\n");
            }
        }
        // The final trim drops blank lines left at the start or end once comments are gone.
        return sb.toString().trim();
    }

    // ─────────────────────────── Helpers ────────────────────────────────────

    /**
     * Translates & color codes to § for use with SendMessage.
     */
    public String colorize(String text) {
        // Every & is converted, not only those followed by a color code, so an ampersand inside an
        // AI answer also becomes §.
        return text.replace("&", "§");
    }

    /**
     * Returns the "no permission" message with {permission} substituted.
     */
    public String getNoPermissionMessage(String permission) {
        // The node is substituted before colorizing, so an & inside the node string is converted
        // as well.
        return colorize(noPermissionMessage.replace("{permission}", permission));
    }

    /**
     * Returns a formatted history line: "PlayerName: message"
     */
    public String formatHistoryLine(String player, String message) {
        // With the default format, player Steve and message "hi" give "Steve: hi". String.replace
        // fills every occurrence of each placeholder.
        return historyLineFormat
            .replace("{player}", player)
            .replace("{message}", message);
    }

    /**
     * Builds the system prompt with dynamic placeholders filled in.
     */
    public String getSystemPrompt(String playerName, String serverName) {
        // Each placeholder is replaced wherever it appears. {keyword} uses the current trigger
        // keyword, so the prompt follows keyword changes after a reload.
        return systemPrompt
            .replace("{player}", playerName)
            .replace("{keyword}", triggerKeyword)
            .replace("{server}", serverName);
    }

    /**
     * Returns server_info.txt content, or empty string if not configured.
     */
    public String getServerInfo() {
        return serverInfo;
    }

    /**
     * Builds formatted response with color codes applied.
     */
    public String formatResponse(String response) {
        // The prefix is inserted first and the whole line is colorized afterwards. With the
        // defaults, "hello" becomes "§b[Nori]§r hello".
        return colorize(responseFormat
            .replace("{prefix}", responsePrefix)
            .replace("{response}", response));
    }

    // ─────────────────────────── Getters ────────────────────────────────────

    public String getTriggerKeyword() { return triggerKeyword; }
    public boolean isCaseInsensitive() { return caseInsensitive; }
    public boolean isAllowSubstring() { return allowSubstring; }
    public String getBroadcastPrefix() { return broadcastPrefix; }

    public String getPermissionNode() { return permissionNode; }

    public int getMaxHistoryMessages() { return maxHistoryMessages; }
    public boolean isIncludePlayerNames() { return includePlayerNames; }

    public String getOllamaApiUrl() { return ollamaApiUrl; }
    public String getOllamaModel() { return ollamaModel; }
    public int getOllamaTimeoutSeconds() { return ollamaTimeoutSeconds; }
    public int getOllamaMaxTokens() { return ollamaMaxTokens; }
    public double getOllamaTemperature() { return ollamaTemperature; }

    /**
     * The thinking, error and connection-error getters return colorized text, unlike the
     * empty-question, cooldown and busy getters below.
     */
    public String getThinkingMessage() { return colorize(thinkingMessage); }
    public boolean isShowThinkingMessage() { return showThinkingMessage; }
    public String getErrorMessage() { return colorize(errorMessage); }
    public String getConnectionErrorMessage() { return colorize(connectionErrorMessage); }
    public int getMaxResponseLength() { return maxResponseLength; }
    public boolean isBroadcastResponse() { return broadcastResponse; }
    /**
     * Returned raw; the chat listener colorizes this one and the cooldown and busy messages before
     * sending them.
     */
    public String getEmptyQuestionMessage() { return emptyQuestionMessage; }
    public boolean isKnowledgeEnabled() { return knowledgeEnabled; }
    public int getKnowledgeDbSearchLimit() { return knowledgeDbSearchLimit; }
    public int getMaxWikiContextLength() { return maxWikiContextLength; }
    public int getMaxHistoryInPrompt() { return maxHistoryInPrompt; }
    public int getPlayerCooldownSeconds() { return playerCooldownSeconds; }
    public int getMaxConcurrentRequests() { return maxConcurrentRequests; }
    public String getCooldownMessage() { return cooldownMessage; }
    public String getBusyMessage() { return busyMessage; }

    /**
     * Reads the same knowledge.enabled flag as isKnowledgeEnabled, so the two always agree.
     */
    public boolean isWikiLookupEnabled() { return knowledgeEnabled; }

    public boolean isLogInteractions() { return logInteractions; }
    public boolean isDebugApi() { return debugApi; }
}
