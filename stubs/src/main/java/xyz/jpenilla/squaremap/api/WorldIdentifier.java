// Stand-in for squaremap's WorldIdentifier.
package xyz.jpenilla.squaremap.api;

public interface WorldIdentifier {
    String value();
    static WorldIdentifier create(String namespace, String value) { return new WorldIdentifierImpl(namespace, value); }
}

record WorldIdentifierImpl(String namespace, String value) implements WorldIdentifier { }
