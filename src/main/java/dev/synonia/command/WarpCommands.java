/*
 * Handles the four warp commands by looking warps up in WarpStore, filtering them through the
 * optional per-warp permission check, and passing teleports to TeleportService. Setting or
 * deleting a warp first writes to the store; only when that write succeeds does it fire a
 * WarpChangeEvent, refresh the maps and reply. A failed write is logged and reported, and the
 * event is skipped. /warp with no arguments and /warps share the same listing path, and tab
 * completion offers the same filtered names as listing.
 */
package dev.synonia.command;

import dev.synonia.SynoNia;
import dev.synonia.api.event.WarpChangeEvent;
import dev.synonia.lang.MessageService;
import dev.synonia.model.Names;
import dev.synonia.model.SavedLocation;
import dev.synonia.model.Warp;
import dev.synonia.storage.WarpStore;
import dev.synonia.teleport.TeleportKind;
import dev.synonia.teleport.TeleportService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Server warps (/warp, /warps, /setwarp, /delwarp). A warp is a named public
 * location: /warp teleports to it, /warps (or /warp without a name) lists the
 * warps the sender may use, and /setwarp places a warp at the caller's
 * standing position.
 */
public class WarpCommands implements CommandExecutor, TabCompleter {

    private final SynoNia plugin;
    private final MessageService messages;
    private final WarpStore warps;
    private final TeleportService teleports;

    public WarpCommands(SynoNia plugin, MessageService messages, WarpStore warps, TeleportService teleports) {
        this.plugin = plugin;
        this.messages = messages;
        this.warps = warps;
        this.teleports = teleports;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Dispatch goes by the registered command name, not by the alias typed. Because /warp with
        // no arguments is sent to list, warp() can read args[0] without a length check. Returning
        // false for an unknown name makes Bukkit send that command's usage text.
        switch (command.getName()) {
            case "warp" -> { if (args.length == 0) list(sender); else warp(sender, args); }
            case "warps" -> list(sender);
            case "setwarp" -> set(sender, args);
            case "delwarp" -> delete(sender, args);
            default -> { return false; }
        }
        return true;
    }

    private void warp(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        if (!sender.hasPermission("synonia.warp")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        // A warp that exists but fails canUse gets the same not-found reply as a missing one, so
        // the reply never shows which hidden warps exist.
        Warp warp = warps.warp(args[0]).filter(w -> canUse(sender, w)).orElse(null);
        if (warp == null) {
            messages.send(sender, "warps.not-found", Map.of("{name}", args[0]));
            return;
        }
        Location target = warp.location().toLocation();
        // The text passed along is the localized warp command, the warp's stored name and the
        // localized force word, such as "warp spawn force" in English. The last argument comes
        // from Commands.force reading args from index 1, so "/warp spawn force" supplies the flag.
        teleports.request(player, TeleportKind.WARP, warp.name(), target,
                messages.get(sender, "commands.warp") + " " + warp.name() + " "
                        + messages.get(sender, "words.force"),
                Commands.force(args, 1));
    }

    private void list(CommandSender sender) {
        if (!sender.hasPermission("synonia.warp")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        // Only names that pass canUse are listed, so with per-warp permissions switched on, each
        // sender can see a different list and count.
        List<String> names = usable(sender);
        if (names.isEmpty()) {
            messages.send(sender, "warps.none");
            return;
        }
        Commands.sendNames(sender, messages, "warps.list",
                Map.of("{count}", String.valueOf(names.size())), names,
                messages.get(sender, "commands.warp") + " ");
    }

    private void set(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        if (!sender.hasPermission("synonia.setwarp")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        if (args.length == 0) {
            messages.send(sender, "warps.set-usage");
            return;
        }
        if (!Names.valid(args[0])) {
            messages.send(sender, "homes.invalid-name", Map.of("{name}", args[0]));
            return;
        }
        // When the store returns a warp for the typed name, that warp's stored name is kept
        // instead of the typed one. The owner and timestamp are always replaced by the caller's
        // UUID and the current time.
        Warp previous = warps.warp(args[0]).orElse(null);
        Warp warp = new Warp(previous == null ? args[0] : previous.name(),
                SavedLocation.of(player.getLocation()), player.getUniqueId(), System.currentTimeMillis());
        // An IOException returns before the event and map refresh, so listeners and maps only hear
        // about changes that were written.
        try {
            warps.put(warp);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save warp " + warp.name() + ": " + exception.getMessage());
            messages.send(sender, "homes.save-failed");
            return;
        }
        // The two flags are "created" (true only when no warp was found before) and "deleted"
        // (false here). The reply then picks "warps.set" or "warps.moved" from the same created
        // test.
        plugin.getServer().getPluginManager().callEvent(new WarpChangeEvent(sender, warp, previous == null, false));
        plugin.maps().refresh();
        messages.send(sender, previous == null ? "warps.set" : "warps.moved", Map.of("{name}", warp.name()));
    }

    private void delete(CommandSender sender, String[] args) {
        // Unlike set, deleting has no player-only check, so the console can remove warps.
        if (!sender.hasPermission("synonia.delwarp")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        if (args.length == 0) {
            messages.send(sender, "warps.delete-usage");
            return;
        }
        Warp removed;
        try {
            removed = warps.remove(args[0]);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not delete warp " + args[0] + ": " + exception.getMessage());
            messages.send(sender, "homes.save-failed");
            return;
        }
        // Null from remove means nothing matched; the reply is the same not-found message that
        // warp() uses.
        if (removed == null) {
            messages.send(sender, "warps.not-found", Map.of("{name}", args[0]));
            return;
        }
        // Fired with created=false and deleted=true, carrying the removed warp so listeners get
        // its name and location.
        plugin.getServer().getPluginManager().callEvent(new WarpChangeEvent(sender, removed, false, true));
        plugin.maps().refresh();
        messages.send(sender, "warps.deleted", Map.of("{name}", removed.name()));
    }

    /**
     * Whether the sender may use this specific warp: always, unless per-warp
     * permissions are enabled, in which case the warp's own node or
     * synonia.warp.* is required.
     */
    private boolean canUse(CommandSender sender, Warp warp) {
        // The config is read on every call, so a config reload changes visibility at once. With
        // the option off, every warp is usable by anyone who holds synonia.warp.
        if (!plugin.getConfig().getBoolean("warps.per-warp-permission", false)) {
            return true;
        }
        return sender.hasPermission("synonia.warp." + warp.key()) || sender.hasPermission("synonia.warp.*");
    }

    private List<String> usable(CommandSender sender) {
        return warps.warps().stream().filter(w -> canUse(sender, w)).map(Warp::name).toList();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName();
        if (args.length == 1 && name.equals("warp") && sender.hasPermission("synonia.warp")) {
            return Commands.complete(args[0], usable(sender));
        }
        if (args.length == 1 && name.equals("delwarp") && sender.hasPermission("synonia.delwarp")) {
            return Commands.complete(args[0], warps.warps().stream().map(Warp::name).toList());
        }
        // The second argument of /warp only ever completes to the localized force word, with no
        // permission check.
        if (args.length == 2 && name.equals("warp")) {
            return Commands.complete(args[1], List.of(messages.get(sender, "words.force")));
        }
        return List.of();
    }
}
