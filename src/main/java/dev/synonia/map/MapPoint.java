package dev.synonia.map;

/** One marker for the web maps: a warp or a public home at a position in a world. */
public record MapPoint(String id, String label, String world, double x, double y, double z) {
}
