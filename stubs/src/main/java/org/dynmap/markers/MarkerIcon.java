// Stand-in for dynmap's MarkerIcon (no members are called).
package org.dynmap.markers;

public interface MarkerIcon {
}
