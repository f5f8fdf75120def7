/*
 * Keeps one saved /back location per player, recorded either where they stood before a teleport or
 * where they died. Each call reads the configuration fresh through the supplier, so config changes
 * apply to the next event. Saving a location can be switched off as a whole, per trigger, or per
 * world, and short same-world moves are not saved. ignoreNext leaves a one-shot marker that the
 * next teleported call consumes instead of recording, and forget clears both the saved location
 * and the marker.
 */
package dev.synonia.teleport;

import dev.synonia.model.SavedLocation;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/** Stores each player's last location across teleports and deaths. */
public class BackService {
    private static final double MIN_DISTANCE = 4.0;

    private final Supplier<FileConfiguration> config;
    private final Map<UUID, SavedLocation> last = new ConcurrentHashMap<>();
    /** One-shot markers for teleports that should not become /back entries. */
    private final Set<UUID> ignored = ConcurrentHashMap.newKeySet();

    public BackService(Supplier<FileConfiguration> config) {
        this.config = config;
    }

    public void teleported(Player player, Location from, Location to) {
        // remove returns true only when a marker was present, so the marker is consumed here,
        // before the config checks, even if /back is disabled.
        if (ignored.remove(player.getUniqueId())) {
            return;
        }
        if (!config.get().getBoolean("back.enabled", true) || !config.get().getBoolean("back.on-teleport", true)) {
            return;
        }
        if (from == null || from.getWorld() == null || to == null || to.getWorld() == null) {
            return;
        }
        // The squared distance is compared with 16 (4 squared). A 3-block move gives 9 < 16 and is
        // skipped. Moves between different worlds are always kept.
        if (from.getWorld().equals(to.getWorld()) && from.distanceSquared(to) < MIN_DISTANCE * MIN_DISTANCE) {
            return; // too short a move to be worth a /back entry
        }
        remember(player, from);
    }

    public void died(Player player, Location at) {
        if (!config.get().getBoolean("back.enabled", true) || !config.get().getBoolean("back.on-death", true)) {
            return;
        }
        if (at != null && at.getWorld() != null) {
            remember(player, at);
        }
    }

    private void remember(Player player, Location location) {
        // World names are compared case-insensitively. An excluded world leaves any earlier entry
        // for the player in place rather than clearing it.
        boolean excluded = config.get().getStringList("back.disabled-worlds").stream()
                .anyMatch(world -> world.equalsIgnoreCase(location.getWorld().getName()));
        if (!excluded) {
            last.put(player.getUniqueId(), SavedLocation.of(location));
        }
    }

    public SavedLocation last(UUID player) {
        return last.get(player);
    }

    public void forget(UUID player) {
        last.remove(player);
        ignored.remove(player);
    }

    /** Makes the next teleport of this player leave the /back entry untouched. */
    public void ignoreNext(UUID player) {
        ignored.add(player);
    }
}
