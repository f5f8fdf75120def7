/*
 * Runs the personal and public home commands: setting, moving, deleting, listing and teleporting
 * to homes, and marking homes public so others can list and visit them. onCommand routes each
 * command name to a handler. Each handler checks the sender type, permission and config, then
 * reads and writes through HomeStore, keeps PublicHomeIndex in step, fires the API events and
 * passes teleports to TeleportService. The owner:name form lets holders of synonia.admin.others
 * act on another player's homes. target resolves that form, and handlers that resolve a Target
 * call release on every exit so an offline owner's homes are unloaded again.
 */
package dev.synonia.command;

import dev.synonia.SynoNia;
import dev.synonia.api.event.HomeDeleteEvent;
import dev.synonia.api.event.HomePublicChangeEvent;
import dev.synonia.api.event.HomeSetEvent;
import dev.synonia.claim.ClaimAccess;
import dev.synonia.economy.EconomyService;
import dev.synonia.lang.MessageService;
import dev.synonia.model.Home;
import dev.synonia.model.Names;
import dev.synonia.model.SavedLocation;
import dev.synonia.rank.RankRules;
import dev.synonia.storage.HomeStore;
import dev.synonia.storage.PublicHomeIndex;
import dev.synonia.teleport.TeleportKind;
import dev.synonia.teleport.TeleportService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * One instance serves as both executor and tab completer; the command's registered name, not the
 * typed label, picks the handler, so aliases reach the same code.
 */
public class HomeCommands implements CommandExecutor, TabCompleter {
    private final SynoNia plugin;
    private final MessageService messages;
    private final HomeStore homes;
    private final TeleportService teleports;
    private final ClaimAccess claims;
    private final EconomyService economy;
    private final RankRules ranks;
    private final PublicHomeIndex publicHomes;

    public HomeCommands(
            SynoNia plugin, MessageService messages, HomeStore homes, TeleportService teleports,
            ClaimAccess claims, EconomyService economy, RankRules ranks, PublicHomeIndex publicHomes) {
        this.plugin = plugin; this.messages = messages; this.homes = homes; this.teleports = teleports;
        this.claims = claims; this.economy = economy; this.ranks = ranks; this.publicHomes = publicHomes;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        switch (command.getName()) {
            case "home" -> home(sender, args);
            case "homes" -> list(sender, args);
            case "sethome" -> set(sender, args);
            case "delhome" -> delete(sender, args);
            case "publichome" -> togglePublic(sender, args);
            case "phome" -> visitPublic(sender, args);
            case "phomes" -> listPublic(sender, args);
            // Returning false for an unknown name makes Bukkit show that command's usage message;
            // every handled name returns true even when the handler refused.
            default -> { return false; }
        }
        return true;
    }

    /**
     * With no name given, the home called "home" wins, otherwise the only home if there is exactly
     * one, otherwise the homes are listed so the player can pick.
     */
    private void home(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) { messages.send(sender, "general.player-only"); return; }
        if (!sender.hasPermission("synonia.home")) { messages.send(sender, "general.no-permission"); return; }
        // The first argument is either a plain home name or owner:name for another player; with no
        // arguments the target names no home.
        Target target = target(sender, args.length == 0 ? null : args[0]);
        if (target == null) return;
        Home home;
        if (target.name == null) {
            List<Home> owned = homes.homes(target.owner);
            // Example: an owner with "base" and "farm" but no "home" gets null here and sees the
            // list, while an owner with only "base" is sent there.
            home = homes.home(target.owner, "home").orElse(owned.size() == 1 ? owned.get(0) : null);
            if (home == null) {
                release(target);
                // For another owner the fallback list is called with the owner name as its
                // argument, so list re-checks synonia.admin.others and reads that player's homes.
                if (owned.isEmpty()) messages.send(sender, target.other ? "homes.none-other" : "homes.none",
                        Map.of("{player}", target.ownerName));
                else list(sender, target.other ? new String[] {target.ownerName} : new String[0]);
                return;
            }
        } else {
            home = homes.home(target.owner, target.name).orElse(null);
            if (home == null) {
                release(target);
                messages.send(sender, "homes.not-found", Map.of("{name}", target.name));
                return;
            }
        }
        // Another player's home is shown as owner:name, which also makes the retry command text
        // below point at the same target.
        String shown = target.other ? target.ownerName + ":" + home.name() : home.name();
        // Release comes before the teleport request; the Home is already held in a local variable,
        // so unloading the owner's homes does not affect it.
        release(target);
        // The fifth argument is the localized command line with the localized force word appended,
        // and Commands.force(args, 1) looks at the argument after the home name.
        teleports.request(player, TeleportKind.HOME, shown, home.location().toLocation(),
                messages.get(sender, "commands.home") + " " + shown + " " + messages.get(sender, "words.force"),
                Commands.force(args, 1));
    }

    /**
     * Lists the sender's own homes, or another player's when a name is given; public home names go
     * to Commands.sendNames as a separate list.
     */
    private void list(CommandSender sender, String[] args) {
        if (!sender.hasPermission("synonia.home")) { messages.send(sender, "general.no-permission"); return; }
        UUID owner; String ownerName; String prefix = messages.get(sender, "commands.home") + " ";
        // Listing another player's homes needs synonia.admin.others; that path reads them with
        // peek and never calls release.
        if (args.length > 0) {
            if (!sender.hasPermission("synonia.admin.others")) { messages.send(sender, "general.no-permission"); return; }
            OfflinePlayer found = Commands.player(args[0]);
            if (found == null) { messages.send(sender, "general.player-not-found", Map.of("{player}", args[0])); return; }
            // Falls back to the typed name when the server has no stored name for that player.
            owner = found.getUniqueId(); ownerName = found.getName() == null ? args[0] : found.getName();
            // For another owner the prefix ends in "owner:", so each listed name joins it to form
            // owner:name.
            prefix = messages.get(sender, "commands.home") + " " + ownerName + ":";
        } else {
            if (!(sender instanceof Player player)) { messages.send(sender, "general.player-only"); return; }
            owner = player.getUniqueId(); ownerName = player.getName();
        }
        var owned = args.length > 0 ? homes.peek(owner) : homes.homes(owner);
        if (owned.isEmpty()) { messages.send(sender, args.length > 0 ? "homes.none-other" : "homes.none",
                Map.of("{player}", ownerName)); return; }
        Map<String, String> values = new HashMap<>();
        values.put("{count}", String.valueOf(owned.size()));
        values.put("{player}", ownerName);
        // The limit is only worked out for the sender's own rank, so lists of other players show
        // "?"; a limit of Integer.MAX_VALUE shows the localized unlimited word.
        values.put("{limit}", args.length == 0 && sender instanceof Player player ? limitText(sender, ranks.homeLimit(player)) : "?");
        Commands.sendNames(sender, messages, args.length > 0 ? "homes.list-other" : "homes.list", values,
                owned.stream().map(Home::name).toList(), prefix,
                owned.stream().filter(Home::publicHome).map(Home::name).toList());
    }

    /**
     * Creates or moves a home at the player's location. The checks run from cheap to costly: name,
     * world, lock, limit, claim, event, payment and then the save, so money is only taken once
     * everything else has passed.
     */
    private void set(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) { messages.send(sender, "general.player-only"); return; }
        if (!sender.hasPermission("synonia.sethome")) { messages.send(sender, "general.no-permission"); return; }
        // Without an argument the name is "home", the same name /home picks by default.
        String name = args.length == 0 ? "home" : args[0];
        if (!Names.valid(name)) { messages.send(sender, "homes.invalid-name", Map.of("{name}", name)); return; }
        UUID owner = player.getUniqueId();
        // World names compare ignoring case; synonia.bypass.worlds lets a player set homes in the
        // listed worlds anyway.
        if (plugin.getConfig().getStringList("homes.disabled-worlds").stream().anyMatch(world ->
                world.equalsIgnoreCase(player.getWorld().getName())) && !player.hasPermission("synonia.bypass.worlds")) {
            messages.send(sender, "homes.world-disabled"); return;
        }
        if (homes.locked(owner)) { messages.send(sender, "homes.storage-locked"); return; }
        Home previous = homes.home(owner, name).orElse(null);
        int limit = ranks.homeLimit(player);
        // The limit only blocks new names. Example: limit 3 with three homes, where /sethome base
        // moves an existing base but /sethome mine is refused.
        if (previous == null && homes.count(owner) >= limit) {
            messages.send(sender, "homes.limit", Map.of("{limit}", limitText(sender, limit))); return;
        }
        ClaimAccess.Result access = claims.canSet(player, player.getLocation());
        if (access != ClaimAccess.Result.ALLOWED) { messages.send(sender, access == ClaimAccess.Result.DENIED
                ? "homes.claim-denied" : "teleport.claim-unavailable"); return; }
        // A moved home is built with withLocation from the previous one, so its other fields,
        // including the public flag, carry over; a new home records the current time.
        Home home = previous == null
                ? new Home(owner, name, SavedLocation.of(player.getLocation()), System.currentTimeMillis())
                : previous.withLocation(SavedLocation.of(player.getLocation()));
        // The event carries the new home and the previous one (null for a new name) and can cancel
        // before any charge.
        HomeSetEvent event = new HomeSetEvent(player, home, previous);
        plugin.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // withdraw returns null when the player cannot pay; a non-null Withdrawal is refunded if
        // the save fails, so a failed write costs nothing.
        double price = economy.price(player, EconomyService.Action.SETHOME);
        EconomyService.Withdrawal payment = economy.withdraw(player, price);
        if (payment == null) { messages.send(sender, "teleport.not-enough-money",
                Map.of("{cost}", economy.format(price))); return; }
        try { homes.put(home); } catch (IOException failure) {
            payment.refund();
            plugin.getLogger().warning("Could not save home " + home.name() + " for " + player.getName() + ": " + failure.getMessage());
            messages.send(sender, "homes.save-failed"); return;
        }
        Map<String, String> values = new HashMap<>();
        values.put("{name}", home.name());
        // The count is read after put, so it already includes a newly added home.
        values.put("{count}", String.valueOf(homes.count(owner)));
        values.put("{limit}", limitText(sender, limit));
        // Only a home that is already public, and so was moved, needs its index entry and
        // plugin.maps() refreshed.
        if (home.publicHome()) { publicHomes.update(home, player.getName(), true); plugin.maps().refresh(); }
        messages.send(sender, previous == null ? "homes.set" : "homes.moved", values);
        // The charge notice appears only when an amount above zero was taken, so a price of 0
        // sends nothing.
        if (payment.amount() > 0) messages.send(sender, "teleport.charged", Map.of("{cost}", economy.format(payment.amount())));
    }

    /**
     * The console can only delete with the owner:home form; the permission checked is
     * synonia.sethome.
     */
    private void delete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("synonia.sethome")) { messages.send(sender, "general.no-permission"); return; }
        if (args.length == 0) { messages.send(sender, "homes.delete-usage"); return; }
        // A console sender has no homes of its own, so it must use owner:name; a player may use
        // either form.
        if (!(sender instanceof Player) && !args[0].contains(":")) { messages.send(sender, "general.player-only"); return; }
        Target target = target(sender, args[0]);
        if (target == null) return;
        // finally makes sure release runs on every return or exception from deleteHome.
        try { deleteHome(sender, target); } finally { release(target); }
    }

    private void deleteHome(CommandSender sender, Target target) {
        // "owner:" names no home, and delete has no default home, so it gets the usage as with no argument.
        if (target.name == null) { messages.send(sender, "homes.delete-usage"); return; }
        Home home = homes.home(target.owner, target.name).orElse(null);
        if (home == null) { messages.send(sender, "homes.not-found", Map.of("{name}", target.name)); return; }
        // Checked after the lookup, so a missing home reports not-found even while storage is
        // locked.
        if (homes.locked(target.owner)) { messages.send(sender, "homes.storage-locked"); return; }
        HomeDeleteEvent event = new HomeDeleteEvent(sender, home);
        plugin.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        try { homes.remove(target.owner, home.name()); }
        catch (IOException failure) {
            plugin.getLogger().warning("Could not delete home " + home.name() + ": " + failure.getMessage());
            messages.send(sender, "homes.save-failed"); return;
        }
        // The index is told to drop the entry even for a private home, but plugin.maps() is
        // refreshed only when the home was public.
        publicHomes.update(home, target.ownerName, false);
        if (home.publicHome()) plugin.maps().refresh();
        messages.send(sender, "homes.deleted", Map.of("{name}",
                target.other ? target.ownerName + ":" + home.name() : home.name()));
    }

    /**
     * Flips the public flag on one of the sender's own homes; the argument is looked up as a plain
     * name, so the owner:name form is not used here.
     */
    private void togglePublic(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) { messages.send(sender, "general.player-only"); return; }
        if (!sender.hasPermission("synonia.publichome")) { messages.send(sender, "general.no-permission"); return; }
        if (!plugin.getConfig().getBoolean("public-homes.enabled", true)) { messages.send(sender, "public.disabled"); return; }
        if (args.length == 0) { messages.send(sender, "public.usage"); return; }
        UUID owner = player.getUniqueId();
        Home home = homes.home(owner, args[0]).orElse(null);
        if (home == null) { messages.send(sender, "homes.not-found", Map.of("{name}", args[0])); return; }
        if (homes.locked(owner)) { messages.send(sender, "homes.storage-locked"); return; }
        boolean opening = !home.publicHome();
        // A negative config value is clamped to 0, which blocks opening any home for players
        // without synonia.bypass.public-limit.
        int max = Math.max(0, plugin.getConfig().getInt("public-homes.max-per-player", 3));
        // Only opening counts against the limit, and closing is never limited. Example: max 3 with
        // three public homes, where opening a fourth is refused.
        if (opening && !player.hasPermission("synonia.bypass.public-limit") &&
                homes.homes(owner).stream().filter(Home::publicHome).count() >= max) {
            messages.send(sender, "public.limit", Map.of("{limit}", String.valueOf(max))); return;
        }
        Home changed = home.withPublic(opening);
        try { homes.put(changed); } catch (IOException failure) {
            plugin.getLogger().warning("Could not save home " + home.name() + ": " + failure.getMessage());
            messages.send(sender, "homes.save-failed"); return;
        }
        // The index update, the event and the map refresh all follow only a successful save.
        publicHomes.update(changed, player.getName(), true);
        plugin.getServer().getPluginManager().callEvent(new HomePublicChangeEvent(player, changed));
        plugin.maps().refresh();
        messages.send(sender, opening ? "public.opened" : "public.closed", Map.of("{name}", home.name()));
    }

    /**
     * Visits a public home by owner:name, by home name or by owner name; no argument shows the
     * public list, and several matches show a list to choose from.
     */
    private void visitPublic(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) { messages.send(sender, "general.player-only"); return; }
        if (!sender.hasPermission("synonia.phome")) { messages.send(sender, "general.no-permission"); return; }
        if (!plugin.getConfig().getBoolean("public-homes.enabled", true)) { messages.send(sender, "public.disabled"); return; }
        if (args.length == 0) { listPublic(sender, args); return; }
        List<PublicHomeIndex.Entry> matches = matchPublic(args[0]);
        if (matches.isEmpty()) { messages.send(sender, "public.not-found", Map.of("{name}", args[0])); return; }
        if (matches.size() > 1) { sendPublic(sender, matches, "public.choose", Map.of("{name}", args[0])); return; }
        PublicHomeIndex.Entry entry = matches.get(0);
        // The index can lag behind the store, so the home is read again from the owner's stored
        // homes, compared by Names.key, and must still be public.
        Home home = homes.peek(entry.owner()).stream().filter(found -> found.key().equals(Names.key(entry.home()))
                && found.publicHome()).findFirst().orElse(null);
        if (home == null) {
            // The index entry is stale: drop it
            publicHomes.update(new Home(entry.owner(), entry.home(), null, 0), entry.ownerName(), false);
            messages.send(sender, "public.not-found", Map.of("{name}", args[0])); return;
        }
        String shown = entry.ownerName() + ":" + home.name();
        // Unlike /home, the owner's UUID is also passed to the teleport request.
        teleports.request(player, TeleportKind.HOME, shown, home.location().toLocation(),
                messages.get(sender, "commands.phome") + " " + shown + " " + messages.get(sender, "words.force"),
                Commands.force(args, 1), entry.owner());
    }

    /**
     * An argument keeps only entries whose owner name matches it, ignoring case, and the header
     * count is taken after that filter.
     */
    private void listPublic(CommandSender sender, String[] args) {
        if (!sender.hasPermission("synonia.phome")) { messages.send(sender, "general.no-permission"); return; }
        if (!plugin.getConfig().getBoolean("public-homes.enabled", true)) { messages.send(sender, "public.disabled"); return; }
        List<PublicHomeIndex.Entry> entries = publicHomes.entries();
        if (args.length > 0) entries = entries.stream().filter(entry -> entry.ownerName().equalsIgnoreCase(args[0])).toList();
        if (entries.isEmpty()) { messages.send(sender, "public.none"); return; }
        sendPublic(sender, entries, "public.list", Map.of("{count}", String.valueOf(entries.size())));
    }

    /**
     * Each entry is shown as owner:home under the /phome prefix; the last list is empty here,
     * unlike the home list where it holds the public names.
     */
    private void sendPublic(CommandSender sender, List<PublicHomeIndex.Entry> entries, String header, Map<String, String> values) {
        Commands.sendNames(sender, messages, header, values,
                entries.stream().map(entry -> entry.ownerName() + ":" + entry.home()).toList(),
                messages.get(sender, "commands.phome") + " ", List.of());
    }

    /**
     * Matching order: owner:home must match both parts; otherwise home-name matches win, and only
     * when there are none is the argument tried as an owner name. Example: "shop", with a home
     * called shop and a player called Shop, matches only the home.
     */
    private List<PublicHomeIndex.Entry> matchPublic(String argument) {
        List<PublicHomeIndex.Entry> all = publicHomes.entries();
        if (argument.contains(":")) {
            // A limit of 2 keeps later colons in the home part, so "a:b:c" gives owner "a" and
            // home "b:c".
            String[] parts = argument.split(":", 2);
            return all.stream().filter(entry -> entry.ownerName().equalsIgnoreCase(parts[0]) &&
                    Names.key(entry.home()).equals(Names.key(parts[1]))).toList();
        }
        List<PublicHomeIndex.Entry> byName = all.stream().filter(entry -> Names.key(entry.home()).equals(Names.key(argument))).toList();
        if (!byName.isEmpty()) return byName;
        return all.stream().filter(entry -> entry.ownerName().equalsIgnoreCase(argument)).toList();
    }

    // Unloads another player's homes again if that player is offline
    private void release(Target target) { if (target.other && plugin.getServer().getPlayer(target.owner) == null) homes.unload(target.owner); }

    /**
     * Returns null after sending a message when the permission is missing or the player is
     * unknown. "Steve:" gives a null name, which home treats as the default home and deleteHome
     * answers with usage.
     */
    private Target target(CommandSender sender, String argument) {
        if (argument != null && argument.contains(":")) {
            if (!sender.hasPermission("synonia.admin.others")) { messages.send(sender, "general.no-permission"); return null; }
            String[] parts = argument.split(":", 2);
            OfflinePlayer found = Commands.player(parts[0]);
            if (found == null) { messages.send(sender, "general.player-not-found", Map.of("{player}", parts[0])); return null; }
            String name = parts[1].isEmpty() ? null : parts[1];
            return new Target(found.getUniqueId(), found.getName() == null ? parts[0] : found.getName(), name, true);
        }
        // The cast relies on the callers: home has already checked for a Player, and delete turns
        // away console senders that typed no colon.
        Player player = (Player) sender;
        return new Target(player.getUniqueId(), player.getName(), argument, false);
    }

    /**
     * A limit of Integer.MAX_VALUE is shown as the localized unlimited word rather than as a
     * number.
     */
    private String limitText(CommandSender sender, int limit) {
        return limit == Integer.MAX_VALUE ? messages.get(sender, "homes.unlimited") : String.valueOf(limit);
    }

    /**
     * The console gets no suggestions; only the first argument is completed, plus the force word
     * as the second argument of home and phome.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player)) return List.of();
        String name = command.getName();
        if (args.length == 1 && (name.equals("home") || name.equals("delhome"))) {
            // Without synonia.admin.others, text with a colon is completed against the sender's
            // own homes.
            if (args[0].contains(":") && sender.hasPermission("synonia.admin.others")) {
                String[] parts = args[0].split(":", 2);
                OfflinePlayer found = Commands.player(parts[0]);
                if (found == null) return List.of();
                // Suggestions keep the owner part exactly as typed so they match the text being
                // completed.
                return Commands.complete(args[0], homes.peek(found.getUniqueId()).stream().map(home -> parts[0] + ":" + home.name()).toList());
            }
            return Commands.complete(args[0], homes.homes(player.getUniqueId()).stream().map(Home::name).toList());
        }
        if (args.length == 1 && name.equals("publichome"))
            return Commands.complete(args[0], homes.homes(player.getUniqueId()).stream().map(Home::name).toList());
        // /phome suggests owner:home while /phomes suggests only owner names, with duplicates
        // removed.
        if (args.length == 1 && (name.equals("phome") || name.equals("phomes")))
            return Commands.complete(args[0], publicHomes.entries().stream()
                    .map(entry -> name.equals("phome") ? entry.ownerName() + ":" + entry.home() : entry.ownerName())
                    .distinct().toList());
        if (args.length == 2 && (name.equals("home") || name.equals("phome")))
            return Commands.complete(args[1], List.of(messages.get(sender, "words.force")));
        // Only online players are suggested here, though list itself also accepts offline ones.
        if (args.length == 1 && name.equals("homes") && sender.hasPermission("synonia.admin.others"))
            return Commands.complete(args[0], plugin.getServer().getOnlinePlayers().stream().map(Player::getName).toList());
        return List.of();
    }

    /**
     * name is null when no home was given; other is true only for the owner:name form, even when
     * that form names the sender.
     */
    private record Target(UUID owner, String ownerName, String name, boolean other) {}
}
