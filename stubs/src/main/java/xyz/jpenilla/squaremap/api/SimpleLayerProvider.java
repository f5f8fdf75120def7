// Stand-in for squaremap's SimpleLayerProvider.
package xyz.jpenilla.squaremap.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import xyz.jpenilla.squaremap.api.marker.Marker;

public final class SimpleLayerProvider implements LayerProvider {
    private final String label;
    private final Map<Key, Marker> markers = new ConcurrentHashMap<>();

    private SimpleLayerProvider(String label) { this.label = label; }
    public static Builder builder(String label) { return new Builder(label); }
    public void addMarker(Key key, Marker marker) { markers.put(key, marker); }
    public Map<Key, Marker> registeredMarkers() { return Map.copyOf(markers); }
    @Override public String getLabel() { return label; }

    public static final class Builder {
        private final String label;

        private Builder(String label) { this.label = label; }
        public SimpleLayerProvider build() { return new SimpleLayerProvider(label); }
    }
}
