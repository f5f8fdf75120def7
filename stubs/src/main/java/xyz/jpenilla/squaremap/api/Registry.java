// Stand-in for squaremap's Registry.
package xyz.jpenilla.squaremap.api;

public interface Registry<T> {
    void register(Key key, T value);
    void unregister(Key key);
    boolean hasEntry(Key key);
}
