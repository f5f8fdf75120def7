// Stand-in for squaremap's Key: a checked [a-zA-Z0-9._-] string.
package xyz.jpenilla.squaremap.api;

public final class Key {
    private final String key;

    private Key(String key) {
        if (!key.matches("[a-zA-Z0-9._-]*")) throw new IllegalArgumentException("Non [a-zA-Z0-9._-] character in key '" + key + "'");
        this.key = key;
    }
    public static Key of(String key) { return new Key(key); }
    public String getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof Key k && k.key.equals(key); }
    @Override public int hashCode() { return key.hashCode(); }
}
