/*
 * Warp record; key(), derived from the name, is WarpStore's map key.
 */
package dev.synonia.model;

import java.util.UUID;

/** A server-wide warp point. */
public record Warp(String name, SavedLocation location, UUID creator, long createdAt) {

    public String key() {
        return Names.key(name);
    }
}
