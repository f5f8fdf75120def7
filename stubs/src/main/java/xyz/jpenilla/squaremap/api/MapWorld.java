// Stand-in for squaremap's MapWorld.
package xyz.jpenilla.squaremap.api;

public interface MapWorld {
    Registry<LayerProvider> layerRegistry();
}
