package dev.synonia.map;

import dev.synonia.SynoNia;
import dev.synonia.model.Home;
import dev.synonia.model.Names;
import dev.synonia.model.Warp;
import dev.synonia.scheduler.Scheduler;
import dev.synonia.storage.PublicHomeIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Writes SynoNia warp markers into every installed mapping plugin, BlueMap, Dynmap and
 * Squaremap. A web-map integration can never affect homes or warps: everything here is
 * guarded, reflective and redraws whenever a provider has lost its markers.
 *
 * <p>Markers are collected asynchronously; the provider calls then run on the global thread,
 * except on Folia where they run right after collection.
 */
public class MapService {

    private final SynoNia plugin;
    private final List<MapLayer> layers = new ArrayList<>();
    /**
     * At most one refresh runs at a time. A request arriving meanwhile only sets again, so a burst
     * of requests collapses into one follow-up redraw.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean();
    private volatile boolean again;
    private Scheduler.Task watcher;

    public MapService(SynoNia plugin) {
        this.plugin = plugin;
    }

    /** Detects installed mapping plugins and opens one layer for each. */
    public synchronized void start() {
        // Closing the existing layers first lets start() double as a reload without duplicate
        // layers or a second watcher.
        stop();
        if (!plugin.getConfig().getBoolean("maps.enabled", true)) {
            return;
        }
        add("BlueMap", "bluemap", "BlueMapLayer");
        if (!Scheduler.FOLIA) {
            // Dynmap and squaremap are only used outside Folia.
            add("dynmap", "dynmap", "DynmapLayer");
            add("squaremap", "squaremap", "SquaremapLayer");
        }
        // With no provider there is nothing to draw, and no watcher is scheduled.
        if (layers.isEmpty()) {
            return;
        }
        refresh();
        // A restarted or reloaded provider forgets its markers: detect it and redraw.
        watcher = plugin.scheduler().runGlobalTimer(
                () -> {
                    boolean lost;
                    // The list is read under the service lock because start() and stop() replace
                    // it. refresh() is called only after the lock is released.
                    synchronized (this) {
                        lost = layers.stream().anyMatch(MapLayer::lost);
                    }
                    if (lost) {
                        refresh();
                    }
                },
                1200L, 1200L);
    }

    private void add(String pluginName, String configName, String layerClass) {
        if (!plugin.getConfig().getBoolean("maps." + configName, true)) {
            return;
        }
        Plugin provider = plugin.getServer().getPluginManager().getPlugin(pluginName);
        if (provider == null || !provider.isEnabled()) {
            return;
        }
        try {
            // Loading the layer class by name keeps its provider dependency out of this class. A
            // missing or incompatible provider then shows up as a reflective failure or
            // LinkageError, caught below.
            Class<?> type = Class.forName("dev.synonia.map." + layerClass);
            MapLayer layer = (MapLayer) type.getDeclaredConstructor().newInstance();
            layers.add(layer);
            plugin.getLogger().info(layer.name() + " warp markers enabled.");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            plugin.getLogger().warning(pluginName + " markers could not start: " + exception);
        }
    }

    /** Recollects markers asynchronously and redraws every layer. */
    public void refresh() {
        synchronized (this) {
            if (layers.isEmpty()) {
                return;
            }
        }
        // Only the caller that flips false to true runs the refresh. Every other caller sets again
        // and returns.
        if (!refreshing.compareAndSet(false, true)) {
            again = true;
            return;
        }
        // Markers are collected off the main thread; the provider calls run on the global
        // thread unless the server is Folia.
        plugin.scheduler().runAsync(() -> {
            List<MapPoint> points;
            try {
                points = points();
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("Could not collect map markers: " + exception);
                // The flag must be cleared on this early exit too, or every later refresh would
                // only set again and never draw.
                refreshing.set(false);
                return;
            }
            // The layer title is resolved once per refresh in the console's language and shared by
            // all layers.
            String layerName = plain(plugin.messages().get(
                    plugin.getServer().getConsoleSender(), "map.layer"));
            Runnable draw = () -> {
                try {
                    List<MapLayer> current;
                    synchronized (this) {
                        // A snapshot lets the layers be drawn without holding the lock while
                        // start() or stop() changes the list.
                        current = List.copyOf(layers);
                    }
                    for (MapLayer layer : current) {
                        try {
                            layer.update(points, layerName);
                        } catch (RuntimeException | LinkageError exception) {
                            plugin.getLogger().warning(
                                    layer.name() + " markers could not be updated: " + exception);
                        }
                    }
                } finally {
                    // Cleared in finally so a failing layer cannot leave refreshing stuck at true.
                    // A request that arrived during the run triggers exactly one more refresh.
                    refreshing.set(false);
                    if (again) {
                        again = false;
                        refresh();
                    }
                }
            };
            if (Scheduler.FOLIA) {
                // On Folia the layers are drawn right on the collecting thread.
                draw.run();
            } else {
                plugin.scheduler().runGlobal(draw);
            }
        });
    }

    List<MapPoint> points() {
        // Labels use the console's language, independent of any player.
        ConsoleCommandSender console = plugin.getServer().getConsoleSender();
        List<MapPoint> points = new ArrayList<>();
        for (Warp warp : plugin.warpStore().warps()) {
            // Ids are built from the warp key, so each redraw yields the same id for the same
            // warp.
            points.add(new MapPoint("synonia_warp_" + warp.key(),
                    plain(plugin.messages().get(console, "map.warp",
                            Map.of("{name}", warp.name()))),
                    warp.location().world(),
                    warp.location().x(), warp.location().y(), warp.location().z()));
        }
        // Off by default: public homes appear on the map only when enabled.
        if (plugin.getConfig().getBoolean("maps.public-homes", false)
                && plugin.getConfig().getBoolean("public-homes.enabled", true)) {
            for (PublicHomeIndex.Entry entry : plugin.publicHomes().entries()) {
                // The index holds no coordinates, so each entry is resolved against the owner's
                // home file. peek avoids caching files of owners who are not loaded. A home
                // deleted or made private since it was indexed is skipped.
                Home home = plugin.homeStore().peek(entry.owner()).stream()
                        .filter(candidate -> candidate.key().equals(Names.key(entry.home()))
                                && candidate.publicHome())
                        .findFirst().orElse(null);
                if (home == null) {
                    continue;
                }
                // Owner UUID plus home key keeps ids distinct across players, e.g.
                // synonia_home_<uuid>_<key>.
                points.add(new MapPoint("synonia_home_" + entry.owner() + "_" + home.key(),
                        plain(plugin.messages().get(console, "map.home", Map.of(
                                "{name}", home.name(), "{player}", entry.ownerName()))),
                        home.location().world(),
                        home.location().x(), home.location().y(), home.location().z()));
            }
        }
        return points;
    }

    /**
     * Labels are passed on without chat colour codes.
     */
    private static String plain(String text) {
        return ChatColor.stripColor(text);
    }

    /** Clears every layer and closes the providers. */
    public synchronized void stop() {
        if (watcher != null) {
            watcher.cancel();
            watcher = null;
        }
        // Each close is isolated, so one failing provider does not keep the others open.
        for (MapLayer layer : layers) {
            try {
                layer.close();
            } catch (RuntimeException | LinkageError ignored) {
                // a broken provider must not fail a reload
            }
        }
        layers.clear();
    }

    /** The names of the layers currently active. */
    public synchronized List<String> active() {
        return layers.stream().map(MapLayer::name).toList();
    }
}
