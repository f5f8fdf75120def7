// /back: teleports a player to the place BackService remembered before their last teleport or death.
package dev.synonia.command;

import dev.synonia.SynoNia;
import dev.synonia.lang.MessageService;
import dev.synonia.model.SavedLocation;
import dev.synonia.teleport.BackService;
import dev.synonia.teleport.TeleportKind;
import dev.synonia.teleport.TeleportService;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles both running /back and tab completion for it.
 */
public class BackCommand implements CommandExecutor, TabCompleter {
    private final SynoNia plugin; private final MessageService messages; private final BackService back;
    private final TeleportService teleports;

    public BackCommand(SynoNia plugin, MessageService messages, BackService back, TeleportService teleports) {
        this.plugin = plugin; this.messages = messages; this.back = back; this.teleports = teleports;
    }

    /**
     * The checks run in order: player-only, then the synonia.back permission, then the
     * back.enabled switch, then whether a saved spot exists. Each failure sends its own message.
     * The method always returns true, so Bukkit never prints the plugin.yml usage.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { messages.send(sender, "general.player-only"); return true; }
        if (!sender.hasPermission("synonia.back")) { messages.send(sender, "general.no-permission"); return true; }
        // A missing back.enabled setting counts as true.
        if (!plugin.getConfig().getBoolean("back.enabled", true)) { messages.send(sender, "back.disabled"); return true; }
        // BackService returns null when nothing is remembered for this UUID.
        SavedLocation last = back.last(player.getUniqueId());
        // When a spot is found, last.toLocation() gives null if its world is not loaded, and
        // request receives that null unchanged.
        if (last == null) { messages.send(sender, "back.none"); return true; }
        // Like spawn, /back has no name, so the force word is args[0].
        teleports.request(player, TeleportKind.BACK, null, last.toLocation(),
                messages.get(sender, "commands.back") + " " + messages.get(sender, "words.force"), Commands.force(args, 0));
        return true;
    }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, and the only suggestion is the localized force
        // word. Later arguments get nothing.
        return args.length == 1 ? Commands.complete(args[0], List.of(messages.get(sender, "words.force"))) : List.of();
    }
}
