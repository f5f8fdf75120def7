// Stand-in of Bukkit's CommandSender.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String name);
    boolean isOp();
    String getName();
    Server getServer();
}
