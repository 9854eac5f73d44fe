// Stand-in for the Paper API: a player's chat message, fired off the main thread.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * Unlike Paper's, this is neither an Event nor Cancellable.
 */
public class AsyncChatEvent {

    private final Player player;
    private final Component message;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public Component message() {
        return message;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Handlers with ignoreCancelled no longer receive a cancelled message. */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
