// Stand-in for BlueMap's API entry point; the stand-in BlueMap plug-in registers a new instance per (re)load.
package de.bluecolored.bluemap.api;

import java.util.Optional;

public abstract class BlueMapAPI {
    private static BlueMapAPI instance;

    public static synchronized Optional<BlueMapAPI> getInstance() { return Optional.ofNullable(instance); }
    protected static synchronized boolean registerInstance(BlueMapAPI api) {
        if (instance != null) return false;
        instance = api;
        return true;
    }
    protected static synchronized boolean unregisterInstance(BlueMapAPI api) {
        if (instance != api) return false;
        instance = null;
        return true;
    }
    public abstract Optional<BlueMapWorld> getWorld(Object world);
}
