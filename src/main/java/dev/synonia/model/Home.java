/*
 * Immutable home record; the with methods return copies that change one field, and key(), derived
 * from the name, is HomeStore's map key.
 */
package dev.synonia.model;

import java.util.UUID;

/** A named home owned by one player. */
public record Home(UUID owner, String name, SavedLocation location, long createdAt, boolean publicHome) {

    /** A private home. */
    public Home(UUID owner, String name, SavedLocation location, long createdAt) {
        // Defaults publicHome to false, so PublicHomeIndex.update leaves such a home out of the
        // index.
        this(owner, name, location, createdAt, false);
    }

    public String key() {
        return Names.key(name);
    }

    public Home withLocation(SavedLocation newLocation) {
        return new Home(owner, name, newLocation, createdAt, publicHome);
    }

    public Home withPublic(boolean value) {
        return new Home(owner, name, location, createdAt, value);
    }
}
