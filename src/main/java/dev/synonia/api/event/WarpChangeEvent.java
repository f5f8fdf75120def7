// Fired after a warp was created, moved or deleted.
package dev.synonia.api.event;

import dev.synonia.model.Warp;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Not Cancellable, because listeners hear of the warp change only after it has happened.
 */
public class WarpChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CommandSender sender;
    private final Warp warp;
    private final boolean created;
    /**
     * The constructor stores both flags as given and does not check them against each other.
     */
    private final boolean deleted;

    /**
     * The no-argument Event constructor marks the event synchronous.
     */
    public WarpChangeEvent(CommandSender sender, Warp warp, boolean created, boolean deleted) {
        this.sender = sender;
        this.warp = warp;
        this.created = created;
        this.deleted = deleted;
    }

    public CommandSender getSender() {
        return sender;
    }

    public Warp getWarp() {
        return warp;
    }

    public boolean isCreated() {
        return created;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Static accessor that Bukkit needs to register listeners for this event.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
