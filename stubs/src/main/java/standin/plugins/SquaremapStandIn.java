// Stand-in squaremap plug-in: a layer registry per world; a reload starts fresh, empty registries.
package standin.plugins;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.LayerProvider;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.Registry;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.Squaremap;
import xyz.jpenilla.squaremap.api.WorldIdentifier;
import xyz.jpenilla.squaremap.api.marker.Circle;

public class SquaremapStandIn extends MapStandIn implements Squaremap {
    private volatile Map<String, Layers> worlds = new ConcurrentHashMap<>();

    @Override
    public Optional<MapWorld> getWorldIfEnabled(WorldIdentifier id) {
        return Bukkit.getWorld(id.value()) == null ? Optional.empty() : Optional.of(worlds.computeIfAbsent(id.value(), n -> new Layers()));
    }

    @Override void reload() { worlds = new ConcurrentHashMap<>(); }

    @Override
    void lines(List<String> lines) {
        worlds.forEach((world, layers) -> layers.entries.forEach((key, layer) -> {
            Map<Key, ?> markers = layer instanceof SimpleLayerProvider simple ? simple.registeredMarkers() : Map.of();
            if (markers.isEmpty()) lines.add(line(world, key.getKey(), layer.getLabel(), null, null));
            markers.forEach((id, marker) -> lines.add(line(world, key.getKey(), layer.getLabel(), id.getKey(),
                    ((Circle) marker).markerOptions().hoverTooltip(), ((Circle) marker).center().x(), ((Circle) marker).center().z())));
        }));
    }

    /** One world's layer registry. */
    static final class Layers implements MapWorld, Registry<LayerProvider> {
        final Map<Key, LayerProvider> entries = new ConcurrentHashMap<>();

        @Override public Registry<LayerProvider> layerRegistry() { return this; }

        @Override
        public void register(Key key, LayerProvider value) {
            if (entries.putIfAbsent(key, value) != null) throw new IllegalArgumentException("Already registered: " + key.getKey());
        }

        @Override
        public void unregister(Key key) {
            if (entries.remove(key) == null) throw new IllegalArgumentException("Not registered: " + key.getKey());
        }

        @Override public boolean hasEntry(Key key) { return entries.containsKey(key); }
    }
}
