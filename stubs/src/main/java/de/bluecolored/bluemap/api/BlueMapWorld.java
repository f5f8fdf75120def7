// Stand-in for BlueMap's BlueMapWorld.
package de.bluecolored.bluemap.api;

import java.util.Collection;

public interface BlueMapWorld {
    Collection<BlueMapMap> getMaps();
}
