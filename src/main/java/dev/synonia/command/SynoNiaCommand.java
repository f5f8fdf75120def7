// /synonia: admin info, reload and setting changes, and each player's language choice.
package dev.synonia.command;

import dev.synonia.SynoNia;
import dev.synonia.lang.Language;
import dev.synonia.lang.MessageService;
import dev.synonia.storage.HomeStore;
import dev.synonia.storage.PlayerDataStore;
import dev.synonia.storage.PublicHomeIndex;
import dev.synonia.storage.SpawnStore;
import dev.synonia.storage.WarpStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Sends each subcommand to a private method. language has its own permission and is checked before
 * the admin gate, while info, reload and set need synonia.admin.
 */
public class SynoNiaCommand implements CommandExecutor, TabCompleter {
    private final SynoNia plugin; private final MessageService messages; private final PlayerDataStore players;
    private final HomeStore homes; private final WarpStore warps; private final SpawnStore spawns;
    private final PublicHomeIndex publicHomes;

    public SynoNiaCommand(SynoNia plugin, MessageService messages, PlayerDataStore players, HomeStore homes,
            WarpStore warps, SpawnStore spawns, PublicHomeIndex publicHomes) {
        this.plugin = plugin; this.messages = messages; this.players = players; this.homes = homes;
        this.warps = warps; this.spawns = spawns; this.publicHomes = publicHomes;
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the subcommand is info. Lowercasing with Locale.ROOT makes "INFO"
        // match "info" even under a Turkish default locale, where 'I' would lower to a dotless i.
        String sub = args.length == 0 ? "info" : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("language")) { language(sender, args); return true; }
        // Unknown subcommands get the usage text before any permission check, so non-admins see it
        // too.
        if (!List.of("info", "reload", "set").contains(sub)) { messages.send(sender, "admin.usage"); return true; }
        if (!sender.hasPermission("synonia.admin")) { messages.send(sender, "general.no-permission"); return true; }
        switch (sub) {
            case "info" -> info(sender);
            case "reload" -> messages.send(sender, plugin.tryReloadPlugin() ? "admin.reloaded" : "admin.reload-failed");
            // Only "set" can reach this branch after the checks above.
            default -> set(sender, args);
        }
        return true;
    }

    private void info(CommandSender sender) {
        messages.send(sender, "admin.info", Map.of("{version}", plugin.getDescription().getVersion()));
        // An empty list is shown as the localized "none" word, not as an empty string.
        List<String> maps = plugin.maps().active();
        // {players} counts the home owners known to HomeStore, not online players. {locked} is an
        // empty string when warps are unlocked.
        messages.send(sender, "admin.info-data", Map.of(
                "{players}", String.valueOf(homes.owners().size()),
                "{warps}", String.valueOf(warps.warps().size()),
                "{locked}", warps.locked() ? messages.get(sender, "admin.warps-locked") : "",
                "{spawn}", messages.get(sender, spawns.spawn() == null ? "admin.spawn-unset" : "admin.spawn-set"),
                "{public}", String.valueOf(publicHomes.entries().size()),
                "{maps}", maps.isEmpty() ? messages.get(sender, "words.none") : String.join(", ", maps)));
    }

    /** The value is read as true/false, a whole number, a number, or else text (the rest of the line). */
    private void set(CommandSender sender, String[] args) {
        // Needs a config path plus at least one word of value.
        if (args.length < 3) { messages.send(sender, "admin.set-usage"); return; }
        // Everything after the path is joined with single spaces, so the args set motd Hello world
        // give the value "Hello world".
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // Sends a one-entry change map. The plugin reports whether it applied it.
        boolean applied = plugin.applyConfigChanges(Map.of(args[1], parse(text)));
        // The reply echoes the raw typed text, not the parsed value.
        messages.send(sender, applied ? "admin.set" : "admin.set-failed", Map.of("{path}", args[1], "{value}", text));
    }

    /**
     * The order of attempts matters. Example: "true" gives Boolean true, "5" gives Integer 5,
     * "3000000000" gives Long, "1.5" gives Double, and "yes" stays a String.
     */
    private static Object parse(String text) {
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) return Boolean.parseBoolean(text);
        try {
            long whole = Long.parseLong(text);
            // The value is narrowed to Integer only when casting to int keeps it unchanged.
            // 3000000000 becomes a different number after the cast, so it stays a Long.
            return whole == (int) whole ? Integer.valueOf((int) whole) : Long.valueOf(whole);
        } catch (NumberFormatException notWhole) {
            // Double.parseDouble also accepts text such as "NaN" or "1e3", which then becomes a
            // Double.
            try { return Double.parseDouble(text); } catch (NumberFormatException notNumber) { return text; }
        }
    }

    private void language(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) { messages.send(sender, "general.player-only"); return; }
        if (!sender.hasPermission("synonia.language")) { messages.send(sender, "general.no-permission"); return; }
        // The placeholders are built before the usage check, so {code} is an empty string when no
        // code was given. "auto" is listed first.
        Map<String, String> values = Map.of("{codes}", "auto, " + String.join(", ", Language.codes()),
                "{code}", args.length > 1 ? args[1] : "");
        if (args.length < 2) { messages.send(sender, "language.usage", values); return; }
        String code = args[1].toLowerCase(Locale.ROOT);
        // "auto" is accepted even though it is not a Language code. Once stored, MessageService's
        // Language.of("auto") gives null, so that player's language falls back to the configured
        // default or the client locale.
        if (!code.equals("auto") && !Language.codes().contains(code)) { messages.send(sender, "language.unknown", values); return; }
        // The stored code is always lowercase because of the lowering on the line above.
        players.setLanguage(player.getUniqueId(), code);
        // Sent after storing, so the answer already comes in the new language.
        messages.send(sender, "language.set", Map.of("{code}", code));
    }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean admin = sender.hasPermission("synonia.admin");
        if (args.length == 1) {
            // Players without synonia.admin get no admin subcommands in the list.
            List<String> subs = new ArrayList<>(admin ? List.of("info", "reload", "set") : List.of());
            if (sender.hasPermission("synonia.language")) subs.add("language");
            return Commands.complete(args[0], subs);
        }
        // Language codes plus "auto" are offered whenever the first argument matches language,
        // without a permission check.
        if (args.length == 2 && Commands.matches(args[0], "language")) {
            List<String> codes = new ArrayList<>(Language.codes());
            codes.add("auto");
            return Commands.complete(args[1], codes);
        }
        // getKeys(true) lists nested paths. Sections are filtered out, so "back.enabled" is
        // offered but "back" is not.
        if (args.length == 2 && admin && Commands.matches(args[0], "set")) {
            return Commands.complete(args[1], plugin.getConfig().getKeys(true).stream()
                    .filter(path -> !plugin.getConfig().isConfigurationSection(path)).toList());
        }
        // Any other position or subcommand gets no suggestions.
        return List.of();
    }
}
