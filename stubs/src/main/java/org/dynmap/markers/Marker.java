// Stand-in for dynmap's Marker (no members are called).
package org.dynmap.markers;

public interface Marker {
}
