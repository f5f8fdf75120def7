package dev.synonia.hook;

import dev.synonia.SynoNia;
import dev.synonia.teleport.TeleportKind;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion %dyhomes_homes%, _limit, _warps and _cooldown_&lt;home|warp|spawn|back&gt;.
 * Only loaded when PlaceholderAPI is enabled.
 */
public final class PlaceholderHook {

    private PlaceholderHook() {
    }

    /** The registered expansion, or null when PlaceholderAPI refused it. */
    public static Object register(SynoNia plugin) {
        Expansion expansion = new Expansion(plugin.getDescription().getVersion());
        return expansion.register() ? expansion : null;
    }

    public static void unregister(Object expansion) {
        ((PlaceholderExpansion) expansion).unregister();
    }

    private static final class Expansion extends PlaceholderExpansion {

        private final String version;

        Expansion(String version) {
            this.version = version;
        }

        @Override
        public String getIdentifier() {
            return "dyhomes";
        }

        @Override
        public String getAuthor() {
            return "SynoNia";
        }

        @Override
        public String getVersion() {
            return version;
        }

        /** Kept when PlaceholderAPI reloads its expansions. */
        @Override
        public boolean persist() {
            return true;
        }

        @Override
        public String onRequest(OfflinePlayer player, String params) {
            // Read through the instance on every request, so a reloaded plugin is seen.
            SynoNia plugin = SynoNia.getInstance();
            if (player == null || plugin == null || plugin.homeStore() == null) {
                return null;
            }
            String key = params.toLowerCase(Locale.ROOT);
            if (key.equals("homes")) {
                // peek does not keep an offline player's file cached.
                return String.valueOf(plugin.homeStore().peek(player.getUniqueId()).size());
            }
            if (key.equals("warps")) {
                return String.valueOf(plugin.warpStore().warps().size());
            }
            // The limit and cooldowns depend on permissions, so they need the player online.
            Player online = player.getPlayer();
            if (online != null && key.equals("limit")) {
                int limit = plugin.ranks().homeLimit(online);
                return limit == Integer.MAX_VALUE ? plugin.messages().get(online, "homes.unlimited") : String.valueOf(limit);
            }
            for (TeleportKind kind : TeleportKind.values()) {
                if (online != null && key.equals("cooldown_" + kind.key())) {
                    return plugin.teleports().formatTime(online, plugin.teleports().cooldownRemaining(online, kind));
                }
            }
            return null;
        }
    }
}
