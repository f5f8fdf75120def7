// Runs plug-in work on the right thread: Folia's region, entity, global and async schedulers, or the Bukkit main thread.
package dev.synonia.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public class Scheduler {
    public static final boolean FOLIA = folia();

    /** A scheduled task that can be cancelled. */
    public interface Task {
        void cancel();
    }

    private final Plugin plugin;

    public Scheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    private static boolean folia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException notFolia) {
            return false;
        }
    }

    public Task runGlobal(Runnable task) {
        if (FOLIA) {
            return of(Bukkit.getGlobalRegionScheduler().run(plugin, scheduled -> task.run()));
        }
        return of(plugin.getServer().getScheduler().runTask(plugin, task));
    }

    public Task runAsync(Runnable task) {
        if (FOLIA) {
            return of(Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run()));
        }
        return of(plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task));
    }

    /** Runs on the player's thread after the delay; on Folia nothing runs once the player is gone. */
    public Task runLater(Player player, Runnable task, long ticks) {
        if (FOLIA) {
            return of(player.getScheduler().runDelayed(plugin, scheduled -> task.run(), null, Math.max(1L, ticks)));
        }
        return of(plugin.getServer().getScheduler().runTaskLater(plugin, task, ticks));
    }

    public Task runGlobalTimer(Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA) {
            return of(Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, scheduled -> task.run(),
                    Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
        }
        return of(plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
    }

    /** Runs on the player's thread: at once when already on the main thread outside Folia. */
    public void run(Player player, Runnable task) {
        if (FOLIA) {
            player.getScheduler().run(plugin, scheduled -> task.run(), null);
        } else if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }

    /** Completes once the chunk holding the location is loaded. */
    public CompletableFuture<?> loadChunk(Location location) {
        if (FOLIA) {
            return location.getWorld().getChunkAtAsync(location);
        }
        return supplyAt(location, () -> location.getWorld().getChunkAt(location));
    }

    /** Computes a value on the thread that owns the location. */
    public <T> CompletableFuture<T> supplyAt(Location location, Supplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Runnable task = () -> {
            try {
                future.complete(supplier.get());
            } catch (RuntimeException failure) {
                future.completeExceptionally(failure);
            }
        };
        if (FOLIA) {
            Bukkit.getRegionScheduler().run(plugin, location, scheduled -> task.run());
        } else if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
        return future;
    }

    /** Teleports the player; the future holds whether it worked. */
    public CompletableFuture<Boolean> teleport(Player player, Location location) {
        if (FOLIA) {
            return player.teleportAsync(location);
        }
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        run(player, () -> {
            try {
                future.complete(player.teleport(location));
            } catch (RuntimeException failure) {
                future.completeExceptionally(failure);
            }
        });
        return future;
    }

    public void cancelAll() {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
            Bukkit.getAsyncScheduler().cancelTasks(plugin);
        } else {
            plugin.getServer().getScheduler().cancelTasks(plugin);
        }
    }

    private static Task of(ScheduledTask task) {
        // The entity scheduler returns null for a player who has already left.
        return task == null ? () -> {} : task::cancel;
    }

    private static Task of(BukkitTask task) {
        return task::cancel;
    }
}
