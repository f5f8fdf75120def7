/*
 * Places SynoNia's points as circle markers in squaremap. update unregisters the old layers, then
 * registers one layer provider under a fixed key in each world that has points and is enabled in
 * squaremap, and records those world names. lost and close go through the recorded names to check
 * or remove the key in each world's layer registry.
 */
package dev.synonia.map;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;

import xyz.jpenilla.squaremap.api.BukkitAdapter;
import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.Point;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.SquaremapProvider;
import xyz.jpenilla.squaremap.api.marker.Marker;
import xyz.jpenilla.squaremap.api.marker.MarkerOptions;

/** One squaremap layer per world holding points; a squaremap reload empties the layer registries. */
public class SquaremapLayer implements MapLayer {

    private static final Key KEY = Key.of("synonia");
    /**
     * Names of the worlds where this layer registered a provider at the last update.
     */
    private final Set<String> placed = new HashSet<>();

    @Override
    public String name() {
        return "squaremap";
    }

    @Override
    public boolean lost() {
        // Lost if any recorded world is no longer available or no longer has the key registered.
        // With no recorded worlds it is false.
        return placed.stream().anyMatch(name -> world(name).map(w -> !w.layerRegistry().hasEntry(KEY)).orElse(true));
    }

    @Override
    public void update(List<MapPoint> points, String layerName) {
        close();
        Map<String, SimpleLayerProvider> layers = new HashMap<>();
        for (MapPoint point : points) {
            // When the world is not available the function returns null and computeIfAbsent stores
            // nothing, so the lookup is tried again for each point in that world.
            SimpleLayerProvider layer = layers.computeIfAbsent(point.world(), name -> world(name).map(w -> {
                SimpleLayerProvider provider = SimpleLayerProvider.builder(layerName).build();
                // An entry left under the key, for example from before a SynoNia reload, is
                // removed so the new provider can take its place.
                if (w.layerRegistry().hasEntry(KEY)) {
                    w.layerRegistry().unregister(KEY);
                }
                w.layerRegistry().register(KEY, provider);
                placed.add(name);
                return provider;
            }).orElse(null));
            if (layer != null) {
                // Keys allow only [a-zA-Z0-9._-].
                layer.addMarker(Key.of(point.id().replaceAll("[^a-zA-Z0-9._-]", "_")),
                        Marker.circle(Point.of(point.x(), point.z()), 3)
                                .markerOptions(MarkerOptions.builder().hoverTooltip(point.label())));
            }
        }
    }

    @Override
    public void close() {
        for (String name : placed) {
            // Worlds that became unavailable, or that lost the entry, are skipped.
            world(name).filter(w -> w.layerRegistry().hasEntry(KEY)).ifPresent(w -> w.layerRegistry().unregister(KEY));
        }
        placed.clear();
    }

    /**
     * Empty when Bukkit has no loaded world by that name or squaremap has not enabled it.
     */
    private static Optional<MapWorld> world(String name) {
        World world = Bukkit.getWorld(name);
        return world == null ? Optional.empty()
                : SquaremapProvider.get().getWorldIfEnabled(BukkitAdapter.worldIdentifier(world));
    }
}
