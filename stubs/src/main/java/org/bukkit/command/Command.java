// Stand-in for the Paper API: a command.
package org.bukkit.command;

/**
 * Unlike Bukkit's abstract Command, this holds no name or permission.
 */
public class Command {
}
