// Stand-in for squaremap's API interface.
package xyz.jpenilla.squaremap.api;

import java.util.Optional;

public interface Squaremap {
    Optional<MapWorld> getWorldIfEnabled(WorldIdentifier identifier);
}
