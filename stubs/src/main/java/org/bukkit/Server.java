// Stand-in for the Paper API: the server, with the members that NoriAI calls.
package org.bukkit;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    String getName();
    /** Sends the message to every player and to the console. */
    void broadcast(Component message);
}
