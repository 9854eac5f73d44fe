// Stand-in for the Paper API: a player, with the members that NoriAI calls.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();
    void sendMessage(Component message);
}
