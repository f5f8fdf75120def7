/*
 * Reacts to Bukkit player events on behalf of TeleportService, BackService and HomeStore. Moves
 * out of the starting block, teleports and damage cancel a pending warm-up, each gated by its own
 * config switch. Teleports and deaths are reported to BackService, and quitting clears the
 * player's teleport, home and back state. Spawn teleports on first join and on respawn call
 * BackService.ignoreNext first, so the spawn trip is not recorded as a /back spot. On Folia, a
 * death instead starts polling until the player respawns.
 */
package dev.synonia.listener;

import dev.synonia.SynoNia;
import dev.synonia.command.SpawnCommands;
import dev.synonia.scheduler.Scheduler;
import dev.synonia.storage.HomeStore;
import dev.synonia.teleport.BackService;
import dev.synonia.teleport.TeleportService;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Player lifecycle handling: cancels pending warm-ups on movement or damage,
 * records /back locations, cleans up on quit and sends players to spawn on
 * first join and respawn.
 */
public class PlayerListener implements Listener {
    private final SynoNia plugin;
    private final TeleportService teleports;
    private final HomeStore homes;
    private final SpawnCommands spawn;
    private final BackService back;

    public PlayerListener(SynoNia plugin, TeleportService teleports, HomeStore homes, SpawnCommands spawn,
            BackService back) {
        this.plugin = plugin;
        this.teleports = teleports;
        this.homes = homes;
        this.spawn = spawn;
        this.back = back;
    }

    /**
     * At MONITOR with ignoreCancelled, only moves that other plugins let through are checked.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getConfig().getBoolean("warmup.cancel-on-move", true)) {
            return;
        }
        Player player = event.getPlayer();
        if (!teleports.hasPending(player)) {
            return;
        }
        Location start = teleports.pendingStart(player);
        Location to = event.getTo();
        // If there is no recorded start or target, nothing is cancelled.
        if (start == null || to == null) {
            return;
        }
        // Only leaving the starting block (or world) counts as moving.
        if (start.getBlockX() != to.getBlockX() || start.getBlockY() != to.getBlockY()
                || start.getBlockZ() != to.getBlockZ() || !start.getWorld().equals(to.getWorld())) {
            // Example: going from x 10.2 to 10.8 stays in block 10 and keeps the warm-up, while
            // going from 10.9 to 11.1 enters block 11 and cancels it.
            teleports.cancel(player, "move");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // Every uncancelled teleport is passed to BackService before the warm-up check, whatever
        // caused it.
        back.teleported(event.getPlayer(), event.getFrom(), event.getTo());
        if (plugin.getConfig().getBoolean("warmup.cancel-on-move", true) && teleports.hasPending(event.getPlayer())) {
            teleports.cancel(event.getPlayer(), "move");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!plugin.getConfig().getBoolean("warmup.cancel-on-damage", true)) {
            return;
        }
        // Only player entities matter; damage to any other entity never touches teleports.
        if (event.getEntity() instanceof Player player && teleports.hasPending(player)) {
            teleports.cancel(player, "damage");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Teleport, loaded homes and back data keyed by this UUID are all dropped, with no message
        // sent.
        teleports.cancelSilently(event.getPlayer());
        homes.unload(event.getPlayer().getUniqueId());
        back.forget(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Players who joined before are skipped, so only a first join can be sent to spawn.
        if (player.hasPlayedBefore() || !plugin.getConfig().getBoolean("spawn.on-first-join", true)) {
            return;
        }
        if (plugin.spawnStore().spawn() == null) {
            return;
        }
        // The teleport runs 2 ticks later on the player's scheduler. Online status and the spawn
        // location are checked again then, since either may change in between.
        plugin.scheduler().runLater(player, () -> {
            Location destination = spawn.spawnLocation();
            if (player.isOnline() && destination != null) {
                back.ignoreNext(player.getUniqueId());
                teleports.teleportNow(player, destination);
            }
        }, 2L);
    }

    /**
     * HIGH rather than MONITOR, because this handler changes the respawn location.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent event) {
        teleports.cancelSilently(event.getPlayer());
        if (!plugin.getConfig().getBoolean("spawn.on-respawn", true) || plugin.spawnStore().spawn() == null) {
            return;
        }
        // Bed and respawn-anchor respawns keep their location.
        if (event.isBedSpawn() || event.isAnchorSpawn()) {
            return;
        }
        Location destination = spawn.spawnLocation();
        if (destination != null) {
            event.setRespawnLocation(destination);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        teleports.cancelSilently(player);
        back.died(player, player.getLocation());
        // Only on Folia does a death start polling; elsewhere onRespawn sets the spawn location.
        if (!Scheduler.FOLIA || !plugin.getConfig().getBoolean("spawn.on-respawn", true)
                || plugin.spawnStore().spawn() == null) {
            return;
        }
        // A player with a bed spawn is left to respawn there.
        if (player.getBedSpawnLocation() != null) {
            return;
        }
        awaitRespawn(player, 0);
    }

    /**
     * Checks every 10 ticks (at most 1200 further times) whether the player
     * has respawned, then teleports them to spawn.
     */
    private void awaitRespawn(Player player, int attempts) {
        // Each check runs 10 ticks after the previous one. With attempts running from 0 to 1200,
        // that allows up to 1201 checks, the last about 12010 ticks after death. A player who logs
        // off ends the polling, and a player still dead after the last check is never teleported.
        plugin.scheduler().runLater(player, () -> {
            if (!player.isOnline()) {
                return;
            }
            if (player.isDead()) {
                if (attempts < 1200) {
                    awaitRespawn(player, attempts + 1);
                }
                return;
            }
            Location destination = spawn.spawnLocation();
            if (destination != null) {
                back.ignoreNext(player.getUniqueId());
                teleports.teleportNow(player, destination);
            }
        }, 10L);
    }
}
