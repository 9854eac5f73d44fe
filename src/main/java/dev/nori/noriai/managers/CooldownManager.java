package dev.nori.noriai.managers;

import dev.nori.noriai.NoriAIPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages per-player cooldowns and a global cap on concurrent in-flight requests.
 *
 * Per-player cooldown : prevents the same player from spamming the AI every second
 * Global limit        : caps how many Ollama requests can run at once across all players
 */
public class CooldownManager {

    private final NoriAIPlugin plugin;

    /** player UUID → timestamp (ms) of their last request */
    private final Map<UUID, Long> lastRequest = new ConcurrentHashMap<>();

    /** How many requests are currently in-flight (to Ollama) */
    private volatile int inFlight = 0;

    public CooldownManager(NoriAIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Try to reserve a slot for request from {@code playerId}.
     *
     * @return true if a slot was reserved, false otherwise
     */
    public synchronized boolean tryAcquire(UUID playerId) {
        ConfigManager cfg = plugin.getConfigManager();
        // Multiplying by 1000L makes the product a long, so a large second count cannot overflow
        // int.
        long cooldownMs = cfg.getPlayerCooldownSeconds() * 1000L;
        int maxConcurrent = cfg.getMaxConcurrentRequests();

        // Global concurrency check
        if (inFlight >= maxConcurrent) return false;

        // Per-player cooldown check
        long now = System.currentTimeMillis();
        Long last = lastRequest.get(playerId);
        if (last != null && (now - last) < cooldownMs) {
            return false;
        }

        // Reserve slot
        lastRequest.put(playerId, now);
        // The per-player timestamp is stamped only when the slot is granted, so a refusal for the
        // global cap does not start the player's cooldown.
        inFlight++;
        return true;
    }

    /**
     * Release the in-flight counter.
     */
    public synchronized void release() {
        // Never drops below zero, so an extra release cannot make room beyond the configured cap.
        if (inFlight > 0) inFlight--;
    }

    /**
     * How many requests are in-flight right now.
     */
    public int getInFlight() {
        return inFlight;
    }

    /**
     * Remaining cooldown in seconds for {@code playerId}.
     * Returns 0 if the player can send a new request right now.
     */
    public long remainingCooldown(UUID playerId) {
        long cooldownMs = plugin.getConfigManager().getPlayerCooldownSeconds() * 1000L;
        Long last = lastRequest.get(playerId);
        if (last == null) return 0;
        long remaining = cooldownMs - (System.currentTimeMillis() - last);
        // Rounds up so a partial second still shows as at least 1: 4200 ms left gives 4 + 1 = 5
        // seconds.
        return remaining > 0 ? (remaining / 1000L) + 1 : 0;
    }

    /** Clears all cooldown entries. */
    public void clear() {
        lastRequest.clear();
    }
}
