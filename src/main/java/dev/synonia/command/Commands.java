/*
 * Sends command feedback and answers tab completion for the command classes: it matches
 * case-insensitive keywords and the force flag, filters completion options by prefix, and resolves
 * player names. sendNames sends a header message, then shows a list of names. Players get chat
 * components in which each name runs a command when clicked. Other senders, and any server that
 * rejects components, get the names as one comma-joined line.
 */
package dev.synonia.command;

import dev.synonia.lang.MessageService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class Commands {
    private Commands() {}

    /**
     * Only the value is lowercased, so each option must already be lowercase to match; a null
     * value never matches.
     */
    static boolean matches(String value, String... options) {
        if (value == null) return false;
        String normalized = value.toLowerCase(Locale.ROOT);
        for (String option : options) {
            if (normalized.equals(option)) return true;
        }
        return false;
    }

    /**
     * Index past the end gives false; e.g. args {"home", "-F"} with index 1 is true, since "-F"
     * lowercases to "-f".
     */
    static boolean force(String[] args, int index) {
        return args.length > index && matches(args[index], "force", "zorla", "-f");
    }

    /**
     * Options keep their original casing in the result; an empty typed prefix returns every
     * option.
     */
    static List<String> complete(String typed, Collection<String> options) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) result.add(option);
        }
        return result;
    }

    /**
     * An exact online name wins; otherwise every known offline player is scanned in turn, and null
     * means no name matched.
     */
    static OfflinePlayer player(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        for (OfflinePlayer known : Bukkit.getOfflinePlayers()) {
            if (known.getName() != null && known.getName().equalsIgnoreCase(name)) return known;
        }
        return null;
    }

    static void sendNames(CommandSender sender, MessageService messages, String header,
            Map<String, String> values, List<String> names, String command) {
        sendNames(sender, messages, header, values, names, command, List.of());
    }

    static void sendNames(CommandSender sender, MessageService messages, String header,
            Map<String, String> values, List<String> names, String command, List<String> highlighted) {
        messages.send(sender, header, values);
        if (sender instanceof Player player) {
            String hover = messages.get(sender, "list.hover");
            String separator = messages.get(sender, "list.separator");
            List<BaseComponent> parts = new ArrayList<>();
            // Rendering "list.names" with an empty {names} yields just its leading text, before
            // the clickable names.
            for (BaseComponent part : TextComponent.fromLegacyText(messages.get(sender, "list.names", Map.of("{names}", "")))) {
                parts.add(part);
            }
            for (int i = 0; i < names.size(); i++) {
                // The separator goes only between names, never before the first.
                if (i > 0) {
                    for (BaseComponent part : TextComponent.fromLegacyText(separator)) {
                        parts.add(part);
                    }
                }
                String name = names.get(i);
                String format = highlighted.contains(name) ? "list.name-public" : "list.name";
                for (BaseComponent part : TextComponent.fromLegacyText(messages.get(sender, format, Map.of("{name}", name)))) {
                    // Every component of the name gets the same click and hover; command and name
                    // are joined directly, e.g. "/home " and "base" run "/home base".
                    part.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command + name));
                    part.setHoverEvent(new HoverEvent(
                            HoverEvent.Action.SHOW_TEXT,
                            new Content[]{new Text(hover.replace("{command}", command + name))}));
                    parts.add(part);
                }
            }
            try {
                player.spigot().sendMessage(parts.toArray(new BaseComponent[0]));
            } catch (UnsupportedOperationException | LinkageError noChatComponents) {
                player.sendMessage(messages.get(sender, "list.names", Map.of("{names}", String.join(", ", names))));
            }
        } else {
            sender.sendMessage(messages.get(sender, "list.names", Map.of("{names}", String.join(", ", names))));
        }
    }
}
