package dev.synonia.map;

import java.util.List;

/** SynoNia's marker set in one web-map plugin. */
public interface MapLayer {

    /** The map plugin's name, for log lines. */
    String name();

    /** Whether the map plugin no longer holds the marker set, e.g. after it reloaded. */
    boolean lost();

    /** Replaces the marker set named layerName with one marker per point. */
    void update(List<MapPoint> points, String layerName);

    /** Removes the marker set. */
    void close();
}
