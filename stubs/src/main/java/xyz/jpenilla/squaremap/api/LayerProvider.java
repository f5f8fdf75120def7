// Stand-in for squaremap's LayerProvider.
package xyz.jpenilla.squaremap.api;

public interface LayerProvider {
    String getLabel();
}
