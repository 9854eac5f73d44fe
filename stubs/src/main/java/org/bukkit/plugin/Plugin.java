// Stand-in for the Paper API: a plugin as the server sees it.
package org.bukkit.plugin;

public interface Plugin {
}
