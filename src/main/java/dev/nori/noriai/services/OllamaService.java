/*
 * Sends a player's question to an Ollama generate endpoint on a worker pool and hands the answer
 * back on the server's main thread. askAsync chains the steps: resolveKnowledge fetches optional
 * reference text through the wiki service, and callOllama joins server info, recent chat, that
 * text and the question into one prompt, posts it and pulls out the reply with
 * extractResponseField. trimToLimit then shortens long replies. Every outcome releases the shared
 * cooldown on the main thread before exactly one callback runs.
 */
package dev.nori.noriai.services;

import dev.nori.noriai.NoriAIPlugin;
import dev.nori.noriai.managers.ConfigManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

public class OllamaService {

    /**
     * Any IOException, including a non-200 status raised in callOllama, maps to CONNECTION; every
     * other exception maps to GENERAL.
     */
    public enum ErrorType { CONNECTION, GENERAL }

    private final NoriAIPlugin plugin;
    private ExecutorService executor;

    public OllamaService(NoriAIPlugin plugin) {
        this.plugin = plugin;
        // The pool has one thread per available processor, and at least one, so several questions
        // can be answered at once.
        this.executor = Executors.newFixedThreadPool(
                Math.max(1, Runtime.getRuntime().availableProcessors()),
                r -> {
                    Thread t = new Thread(r, "NoriAI-Ollama");
                    // Daemon threads keep a stuck HTTP call from holding the JVM open at shutdown.
                    t.setDaemon(true);
                    return t;
                }
        );
    }

    public void reload() {}

    public void shutdown() {
        // shutdownNow interrupts running tasks and drops queued ones, so their callbacks and
        // cooldown releases never run.
        executor.shutdownNow();
    }

    public void askAsync(Player player, String question, List<String> history,
                         Consumer<String> onSuccess, Consumer<ErrorType> onError) {
        // The whole task runs off the main thread, and each of its three exits schedules its
        // result back through the Bukkit scheduler.
        executor.submit(() -> {
            try {
                ConfigManager cfg = plugin.getConfigManager();

                // Resolve knowledge: local knowledge database lookup
                String wikiContext = resolveKnowledge(question, cfg);

                // Build prompt and call Ollama
                String response = callOllama(player, question, history, wikiContext, cfg);

                // Trim at sentence boundary if over limit
                int limit = cfg.getMaxResponseLength();
                // With a limit of 200, a 350-character reply goes through trimToLimit, while a
                // reply of exactly 200 characters is kept as it is.
                if (response.length() > limit) {
                    response = trimToLimit(response, limit);
                }

                final String finalResponse = response;
                // runTask runs on the main thread on a later tick, so the cooldown is released and
                // the callback touches the player only from the main thread.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    plugin.getCooldownManager().release();
                    onSuccess.accept(finalResponse);
                });

            } catch (IOException e) {
                plugin.getLogger().warning("[NoriAI] Ollama connection error: " + e.getMessage());
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    plugin.getCooldownManager().release();
                    onError.accept(ErrorType.CONNECTION);
                });
            } catch (Exception e) {
                plugin.getLogger().severe("[NoriAI] Unexpected error: " + e.getMessage());
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    plugin.getCooldownManager().release();
                    onError.accept(ErrorType.GENERAL);
                });
            }
        });
    }

    // ── Knowledge resolution ──────────────────────────────────────────────────
    //
    // If knowledge is disabled or nothing is found, returns an empty string.

    private String resolveKnowledge(String question, ConfigManager cfg) {
        // Both the disabled case and a null lookup give an empty string, which makes callOllama
        // leave out the reference block.
        if (!cfg.isKnowledgeEnabled()) return "";
        String result = plugin.getMinecraftWikiService().findInDb(question);
        return result != null ? result : "";
    }

    // ── Ollama call ───────────────────────────────────────────────────────────

    private String callOllama(Player player, String question, List<String> history,
                               String wikiContext, ConfigManager cfg) throws IOException {
        // System prompt from config, filled with player name and server name
        String systemPrompt = cfg.getSystemPrompt(
                player.getName(),
                plugin.getServer().getName()
        );

        // Chat history block
        int historyLimit = Math.min(history.size(), cfg.getMaxHistoryInPrompt());
        // Only the newest entries are kept: with 10 lines and a maximum of 4, the sublist covers
        // indices 6 to 9.
        List<String> trimmedHistory = history.subList(
                Math.max(0, history.size() - historyLimit),
                history.size()
        );
        StringBuilder historyBlock = new StringBuilder();
        if (!trimmedHistory.isEmpty()) {
            historyBlock.append("Последние сообщения в чате (для контекста):\n");
            for (String line : trimmedHistory) historyBlock.append(line).append("\n");
            historyBlock.append("\n");
        }

        // Wiki context block
        StringBuilder contextBlock = new StringBuilder();
        if (wikiContext != null && !wikiContext.isBlank()) {
            // Reference text longer than the configured maximum is cut to that length and ends
            // with an ellipsis.
            String ctx = wikiContext.length() > cfg.getMaxWikiContextLength()
                    ? wikiContext.substring(0, cfg.getMaxWikiContextLength()) + "…"
                    : wikiContext;
            contextBlock.append("=== Справка из Minecraft Wiki ===\n");
            contextBlock.append(ctx).append("\n=== Конец справки ===\n\n");
        }

        StringBuilder serverInfoBlock = new StringBuilder();
        String serverInfo = cfg.getServerInfo();
        if (serverInfo != null && !serverInfo.isBlank()) {
            serverInfoBlock.append("=== Информация о сервере ===\n");
            serverInfoBlock.append(serverInfo).append("\n=== Конец информации о сервере ===\n\n");
        }

        // The blocks always appear in this order (server info, chat history, reference, then the
        // question), and empty blocks add nothing.
        String fullPrompt = serverInfoBlock.toString() + historyBlock.toString() + contextBlock.toString()
                + "Вопрос от игрока " + player.getName() + ": " + question;

        if (cfg.isDebugApi()) {
            plugin.getLogger().info("[NoriAI DEBUG] SYSTEM:\n" + systemPrompt);
            plugin.getLogger().info("[NoriAI DEBUG] PROMPT:\n" + fullPrompt);
        }

        // The JSON is assembled by hand, so each string value goes through escapeJson. The stop
        // strings end generation at the first newline or at either marker that starts a new player
        // turn, which keeps the reply to one line.
        String jsonBody = "{"
                + "\"model\":\"" + escapeJson(cfg.getOllamaModel()) + "\","
                + "\"prompt\":\"" + escapeJson(fullPrompt) + "\","
                + "\"system\":\"" + escapeJson(systemPrompt) + "\","
                + "\"stream\":false,"
                + "\"options\":{"
                +   "\"temperature\":" + cfg.getOllamaTemperature() + ","
                +   "\"num_predict\":" + cfg.getOllamaMaxTokens() + ","
                +   "\"stop\":[\"\\n\",\"Игрок\",\"Вопрос от\"]"
                + "}"
                + "}";

        String apiUrl = cfg.getOllamaApiUrl().replaceAll("/+$", "") + "/api/generate";
        HttpURLConnection conn = (HttpURLConnection) URI.create(apiUrl).toURL().openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // The timeout is configured in seconds, but HttpURLConnection takes milliseconds, and the
        // same value applies to connecting and to reading.
        conn.setConnectTimeout(cfg.getOllamaTimeoutSeconds() * 1000);
        conn.setReadTimeout(cfg.getOllamaTimeoutSeconds() * 1000);
        conn.setDoOutput(true);

        try (OutputStream os = conn.getOutputStream()) {
            os.write(jsonBody.getBytes(StandardCharsets.UTF_8));
        }

        int code = conn.getResponseCode();
        // Any status other than 200 is treated like a connection failure; the connection is
        // closed first, since its error body is never read.
        if (code != 200) {
            conn.disconnect();
            throw new IOException("Ollama returned HTTP " + code);
        }

        String raw;
        try (Scanner sc = new Scanner(conn.getInputStream(), StandardCharsets.UTF_8)) {
            // The \A delimiter makes the whole body a single token; an empty body makes next()
            // throw, which ends in the GENERAL error path.
            raw = sc.useDelimiter("\\A").next();
        }

        if (cfg.isDebugApi()) plugin.getLogger().info("[NoriAI DEBUG] Raw: " + raw);
        return extractResponseField(raw);
    }

    // ── Sentence-boundary trimming ────────────────────────────────────────────

    /**
     * Cuts text to its first (limit - 1) characters, then to the last sentence
     * boundary (., !, ?) so the response doesn't end mid-phrase.
     * Falls back to the hard cut + ellipsis if no boundary exists in the second half of limit.
     */
    private String trimToLimit(String text, int limit) {
        // limit must be at least 1. For example, with limit 10 and "Hi there. How are you", the
        // candidate is "Hi there." and the scan finds '.' at index 8, at or above 10/2, so it
        // returns "Hi there.".
        String candidate = text.substring(0, limit - 1).stripTrailing();
        for (int i = candidate.length() - 1; i >= limit / 2; i--) {
            char c = candidate.charAt(i);
            if (c == '.' || c == '!' || c == '?') {
                return candidate.substring(0, i + 1);
            }
        }
        // If no boundary is found, the result is at most limit characters: limit - 1 kept
        // characters plus the ellipsis.
        return candidate + "…";
    }

    // Minimal extraction of the "response" string value from the Ollama JSON reply
    private String extractResponseField(String json) {
        String key = "\"response\":\"";
        // Only the first exact key with no space after the colon is matched; if it is missing, a
        // fixed fallback message is returned instead of an error.
        int start = json.indexOf(key);
        if (start == -1) return "Нет ответа.";
        start += key.length();
        StringBuilder sb = new StringBuilder();
        boolean escape = false;
        // The scan copies characters until the first quote that is not escaped, and a backslash
        // only sets a flag for the next character.
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (escape) {
                switch (c) {
                    case 'n'  -> sb.append('\n');
                    case 'r'  -> sb.append('\r');
                    case 't'  -> sb.append('\t');
                    case '"'  -> sb.append('"');
                    case '\\' -> sb.append('\\');
                    // A unicode escape, u and four hex digits, as Ollama writes <, > and &
                    case 'u'  -> {
                        // The four hex digits are consumed here and the loop's own increment
                        // passes the last one. If fewer than four characters remain, substring
                        // throws.
                        sb.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    // Any other escape, such as \/, is copied with its backslash.
                    default   -> { sb.append('\\'); sb.append(c); }
                }
                escape = false;
            } else if (c == '\\') {
                escape = true;
            } else if (c == '"') {
                break;
            } else {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    private String escapeJson(String text) {
        // Backslashes are replaced first so the backslashes added by the later replacements are
        // not doubled.
        return text
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}
