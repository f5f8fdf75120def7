// Stand-in server: a player, online or known offline; prints what it receives as "[NAME] text".
package standin.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    volatile boolean online;
    volatile boolean op;
    volatile boolean dead;
    volatile int joins;
    volatile String locale = "en_us";
    volatile Location location;
    /**
     * Components reach the console as plain text, so colours and click or hover actions are lost,
     * unlike Spigot, which sends them to the client.
     */
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) { StandInPlayer.this.sendMessage(BaseComponent.toPlainText(components)); }
    };
    private final EntityScheduler scheduler = new EntityScheduler() {
        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            return runDelayed(plugin, task, retired, 1);
        }

        /** Like Paper's: null once the player has left; a task due after the player left runs retired instead. */
        @Override
        public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
            return !online ? null : server.scheduler.later(plugin, t -> {
                if (online) {
                    task.accept(t);
                } else if (retired != null) {
                    retired.run();
                }
            }, delayTicks, 0).folia;
        }
    };

    StandInPlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    @Override
    public void sendMessage(String message) { server.out().println("[" + name + "] " + ChatColor.stripColor(message)); }
    @Override public boolean hasPermission(String node) { return server.permitted(op, grants, node); }
    @Override public boolean isOp() { return op; }
    @Override public String getName() { return name; }
    @Override public Server getServer() { return server; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public UUID getUniqueId() { return id; }

    /** Fires PlayerTeleportEvent and moves unless a listener cancels it. */
    @Override
    public boolean teleport(Location destination) {
        // This constructor gives the event the cause UNKNOWN, whereas Bukkit's teleport(Location)
        // fires it with the cause PLUGIN.
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination);
        server.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        location = event.getTo().clone();
        return true;
    }

    @Override public EntityScheduler getScheduler() { return scheduler; }
    @Override public boolean isDead() { return dead; }
    @Override public String getLocale() { return locale; }

    /** The stand-in plays no sounds. */
    @Override public void playSound(Location location, String sound, float volume, float pitch) {}

    /** The stand-in worlds have no beds. */
    @Override public Location getBedSpawnLocation() { return null; }
    @Override public Spigot spigot() { return spigot; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return joins > (online ? 1 : 0); }
    @Override public Player getPlayer() { return online ? this : null; }
}
