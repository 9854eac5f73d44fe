// Stand-in for the Paper API: the scheduler, with the members that NoriAI calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * runTask returns no BukkitTask here, unlike Paper.
 */
public interface BukkitScheduler {
    /** Runs the task on the server's main thread, after what is queued before it. */
    void runTask(Plugin plugin, Runnable task);
}
