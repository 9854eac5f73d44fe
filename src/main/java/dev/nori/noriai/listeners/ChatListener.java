package dev.nori.noriai.listeners;

import dev.nori.noriai.NoriAIPlugin;
import dev.nori.noriai.managers.ChatHistoryManager;
import dev.nori.noriai.managers.ConfigManager;
import dev.nori.noriai.managers.CooldownManager;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ChatListener implements Listener {

    private final NoriAIPlugin plugin;

    public ChatListener(NoriAIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled = true sees only the chat events that no other listener has
     * cancelled (a muted player's message, say), after those listeners have run. This handler runs
     * off the main thread, so player messages are scheduled through runTask.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        Player player = event.getPlayer();

        // Raw plain text of the message
        String rawMessage = PlainTextComponentSerializer.plainText()
                .serialize(event.message());

        ConfigManager cfg = plugin.getConfigManager();
        ChatHistoryManager history = plugin.getChatHistoryManager();

        // ── Store in history ────────────────────────────────────────────────
        // Strip broadcast prefix before storing (so it doesn't pollute history)
        String historyMsg = rawMessage.startsWith(cfg.getBroadcastPrefix())
                ? rawMessage.substring(cfg.getBroadcastPrefix().length()).stripLeading()
                : rawMessage;
        history.addMessage(player.getName(), historyMsg);

        // ── Trigger detection ───────────────────────────────────────────────
        String broadcastPrefix = cfg.getBroadcastPrefix();
        boolean forceGlobal    = rawMessage.startsWith(broadcastPrefix);
        String messageForSearch = forceGlobal
                ? rawMessage.substring(broadcastPrefix.length()).stripLeading()
                : rawMessage;

        // Detect position of the keyword in the message
        int keywordIndex = findKeyword(messageForSearch, cfg);
        if (keywordIndex == -1) return; // not for us

        // ── Permission gate ─────────────────────────────────────────────────
        String permNode = cfg.getPermissionNode();
        if (!player.hasPermission(permNode)) {
            player.sendMessage(cfg.getNoPermissionMessage(permNode));
            return;
        }

        // ── Cooldown + concurrency gate ─────────────────────────────────────
        CooldownManager cooldown = plugin.getCooldownManager();
        // A false result means either the global in-flight cap or this player's cooldown refused
        // the slot; remainingCooldown tells them apart, since it returns 0 once the cooldown has
        // passed.
        if (!cooldown.tryAcquire(player.getUniqueId())) {
            long remaining = cooldown.remainingCooldown(player.getUniqueId());
            String msg;
            if (remaining > 0) {
                // Player on personal cooldown
                msg = cfg.colorize(cfg.getCooldownMessage()
                        .replace("{seconds}", String.valueOf(remaining)));
            } else {
                // Global concurrency limit hit
                msg = cfg.colorize(cfg.getBusyMessage());
            }
            // Send on main thread
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> player.sendMessage(Component.text(msg)));
            return;
        }

        // Extract the actual question (everything in the text with keyword removed)
        String question = buildQuestion(messageForSearch, keywordIndex,
                cfg.getTriggerKeyword().length());

        // The slot was reserved by tryAcquire above, so every early return after it must call
        // release or the in-flight count stays raised for good.
        if (question.isEmpty()) {
            // Release since we're not making a request
            cooldown.release();
            plugin.getServer().getScheduler().runTask(plugin, () ->
                player.sendMessage(Component.text(cfg.colorize(cfg.getEmptyQuestionMessage())))
            );
            return;
        }

        // The broadcast prefix forces a global reply even when broadcast_response is off.
        boolean broadcast = forceGlobal || cfg.isBroadcastResponse();

        if (cfg.isLogInteractions()) {
            plugin.getLogger().info("[NoriAI] " + player.getName()
                    + (broadcast ? " [global]" : " [private]") + " asks: " + question);
        }

        // ── Adventure: thinking notification ────────────────────────────────
        if (cfg.isShowThinkingMessage()) {
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> player.sendMessage(Component.text(cfg.getThinkingMessage())));
        }

        // Take snapshot of chat history
        List<String> historySnapshot = history.getFormattedHistory();

        // ── Ollama (async) ──────────────────────────────────────────────────
        plugin.getOllamaService().askAsync(
                player,
                question,
                historySnapshot,
                // onSuccess
                aiResponse -> {
                    // Strip leading "!" characters
                    String clean = aiResponse.replaceAll("^[!]+\\s*", "").trim();
                    // Also strip any newlines / excessive whitespace
                    clean = clean.replaceAll("[\\r\\n]+", " ").replaceAll("\\s{2,}", " ").trim();
                    String formattedMsg = cfg.formatResponse(clean);
                    if (cfg.isLogInteractions()) {
                        plugin.getLogger().info("[NoriAI] Response to " + player.getName() + ": " + clean);
                    }
                    if (broadcast) {
                        plugin.getServer().broadcast(Component.text(formattedMsg));
                    } else {
                        player.sendMessage(Component.text(formattedMsg));
                    }
                },
                // onError
                errorType -> {
                    // The switch has no default, so a new error type needs its own case here.
                    String errMsg = switch (errorType) {
                        case CONNECTION -> cfg.getConnectionErrorMessage();
                        case GENERAL    -> cfg.getErrorMessage();
                    };
                    player.sendMessage(Component.text(errMsg));
                }
        );
    }

    /**
     * Find where the trigger keyword starts in the message.
     * Returns -1 if not found.
     */
    private int findKeyword(String rawMessage, ConfigManager cfg) {
        String keyword = cfg.getTriggerKeyword();
        if (cfg.isAllowSubstring()) {
            // Simple contains search
            String haystack = cfg.isCaseInsensitive() ? rawMessage.toLowerCase() : rawMessage;
            String needle   = cfg.isCaseInsensitive() ? keyword.toLowerCase() : keyword;
            // Case-insensitive mode lowercases both sides; the index is then used on the original
            // string, which assumes lowercasing keeps the length the same.
            return haystack.indexOf(needle);
        } else {
            // Word-boundary regex search — avoids matching substring inside longer words
            String escaped = Pattern.quote(keyword);
            // Use Unicode-safe word boundary: not preceded/followed by letter or digit
            int flags = Pattern.UNICODE_CASE;
            if (cfg.isCaseInsensitive()) flags |= Pattern.CASE_INSENSITIVE;
            // The lookarounds reject a match that has a letter or digit directly before or after
            // it, so the keyword inside a longer word is not found.
            Matcher m = Pattern.compile(
                "(?<![\\p{L}\\p{N}])" + escaped + "(?![\\p{L}\\p{N}])", flags
            ).matcher(rawMessage);
            return m.find() ? m.start() : -1;
        }
    }

    /**
     * Build the question string from the message by taking everything
     * before the keyword + everything after.
     * This allows "расскажи, Нори, про адмирите" → "расскажи про адмирите".
     */
    private String buildQuestion(String rawMessage, int keywordStart, int keywordLen) {
        String before = rawMessage.substring(0, keywordStart);
        String after  = rawMessage.substring(keywordStart + keywordLen);
        // Trim trailing punctuation/spaces from before, leading punctuation/spaces from after
        before = before.replaceAll("[,!?:;.\\-–—\\s]+$", "");
        after  = after.replaceAll("^[,!?:;.\\-–—\\s]+", "");
        // Join with space only if both parts are non-empty
        if (!before.isEmpty() && !after.isEmpty()) {
            // Joined with one space: "tell" + "about X" gives "tell about X".
            return (before + " " + after).trim();
        }
        return (before + after).trim();
    }
}
