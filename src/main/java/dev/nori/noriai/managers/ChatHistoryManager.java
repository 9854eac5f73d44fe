package dev.nori.noriai.managers;

import dev.nori.noriai.NoriAIPlugin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class ChatHistoryManager {

    private final NoriAIPlugin plugin;
    private final Deque<ChatEntry> history;

    public ChatHistoryManager(NoriAIPlugin plugin) {
        this.plugin = plugin;
        this.history = new ArrayDeque<>();
    }

    /**
     * Adds a chat message to the history buffer.
     * Does NOT include the broadcast prefix — stored as raw player text.
     *
     * @param playerName the player's name
     * @param message    raw chat message (no color codes)
     */
    public synchronized void addMessage(String playerName, String message) {
        int max = plugin.getConfigManager().getMaxHistoryMessages();
        // Trim oldest entries if over limit
        while (!history.isEmpty() && history.size() >= max) {
            // The oldest entry sits at the head because new entries go to the tail.
            history.pollFirst();
        }
        history.addLast(new ChatEntry(playerName, message));
    }

    /**
     * Returns the history as a list of formatted strings ready for Ollama.
     * Format respects config: with or without player names.
     */
    public synchronized List<String> getFormattedHistory() {
        ConfigManager cfg = plugin.getConfigManager();
        List<String> lines = new ArrayList<>();
        for (ChatEntry entry : history) {
            if (cfg.isIncludePlayerNames()) {
                lines.add(cfg.formatHistoryLine(entry.playerName, entry.message));
            } else {
                // Privacy mode: message without player login
                lines.add(entry.message);
            }
        }
        // Returns a new list, so callers can hold it after the lock is released while later
        // messages are added.
        return lines;
    }

    /**
     * Returns current history size.
     */
    public synchronized int size() {
        return history.size();
    }

    /**
     * Clears all history.
     */
    public synchronized void clear() {
        history.clear();
    }

    // ──────────────────────────────── Inner record ────────────────────────────────

    private record ChatEntry(String playerName, String message) {
    }
}
