/*
 * Handles /spawn and /setspawn. /setspawn stores the player's location in SpawnStore and, when
 * configured, also moves the world's own spawn there. /spawn gets a location from spawnLocation
 * and hands it to TeleportService. spawnLocation prefers the stored spawn and, when
 * spawn.use-world-spawn allows it, falls back to the first loaded world's spawn.
 */
package dev.synonia.command;

import dev.synonia.SynoNia;
import dev.synonia.lang.MessageService;
import dev.synonia.model.SavedLocation;
import dev.synonia.storage.SpawnStore;
import dev.synonia.teleport.TeleportKind;
import dev.synonia.teleport.TeleportService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SpawnCommands implements CommandExecutor, TabCompleter {
    private final SynoNia plugin; private final MessageService messages; private final SpawnStore spawns;
    private final TeleportService teleports;

    public SpawnCommands(SynoNia plugin, MessageService messages, SpawnStore spawns, TeleportService teleports) {
        this.plugin = plugin; this.messages = messages; this.spawns = spawns; this.teleports = teleports;
    }

    /**
     * Every command name other than setspawn is treated as /spawn, and true is returned on every
     * path, so Bukkit never shows the usage message.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { messages.send(sender, "general.player-only"); return true; }
        // /setspawn skips the synonia.spawn check and does its own.
        if (command.getName().equals("setspawn")) { setSpawn(player); return true; }
        if (!sender.hasPermission("synonia.spawn")) { messages.send(sender, "general.no-permission"); return true; }
        Location spawn = spawnLocation();
        if (spawn == null) { messages.send(sender, "spawn.not-set"); return true; }
        teleports.request(player, TeleportKind.SPAWN, null, spawn,
                messages.get(sender, "commands.spawn") + " " + messages.get(sender, "words.force"), Commands.force(args, 0));
        return true;
    }

    private void setSpawn(Player player) {
        if (!player.hasPermission("synonia.setspawn")) { messages.send(player, "general.no-permission"); return; }
        Location location = player.getLocation();
        // The store is written first; the world spawn changes only after a successful save.
        try { spawns.set(SavedLocation.of(location)); }
        catch (IOException failure) {
            plugin.getLogger().warning("Could not save spawn: " + failure.getMessage());
            messages.send(player, "homes.save-failed"); return;
        }
        if (plugin.getConfig().getBoolean("spawn.set-world-spawn", true)) {
            // A failure to set the world spawn is ignored, so the stored spawn still counts as set
            // and the success message is sent.
            try { location.getWorld().setSpawnLocation(location); } catch (RuntimeException ignored) {}
        }
        messages.send(player, "spawn.set", Map.of("{world}", location.getWorld().getName(),
                "{x}", String.valueOf(location.getBlockX()), "{y}", String.valueOf(location.getBlockY()), "{z}", String.valueOf(location.getBlockZ())));
    }

    public Location spawnLocation() {
        SavedLocation saved = spawns.spawn();
        if (saved != null) {
            Location location = saved.toLocation();
            // A stored spawn whose toLocation gives null falls through to the world-spawn
            // fallback.
            if (location != null) return location;
        }
        if (!plugin.getConfig().getBoolean("spawn.use-world-spawn", true)) return null;
        List<World> worlds = plugin.getServer().getWorlds();
        if (worlds.isEmpty()) return null;
        // Centre of the first world's spawn block
        Location spawn = worlds.get(0).getSpawnLocation();
        // Example: a block spawn at 10, 64, -3 becomes 10.5, 64, -2.5.
        return new Location(spawn.getWorld(), spawn.getBlockX() + 0.5, spawn.getBlockY(), spawn.getBlockZ() + 0.5);
    }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument of /spawn is completed, and only with the localized force word.
        return args.length == 1 && command.getName().equals("spawn") ? Commands.complete(args[0], List.of(messages.get(sender, "words.force"))) : List.of();
    }
}
