// Fired before a SynoNia teleport starts its warm-up; cancelling it stops the teleport.
package dev.synonia.api.event;

import dev.synonia.teleport.TeleportKind;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Calls Event's no-argument constructor, so the event is marked synchronous. Listeners can read
 * the player, kind, name and destination, and setCancelled(true) stops the teleport.
 */
public class SynoNiaTeleportEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final TeleportKind kind;
    private final String name;
    /**
     * Only the reference is stored. The constructor makes no copy of the Location.
     */
    private final Location destination;
    /**
     * False until a listener cancels. Listeners run in priority order, so a later listener can
     * undo an earlier cancel.
     */
    private boolean cancelled;

    public SynoNiaTeleportEvent(Player player, TeleportKind kind, String name, Location destination) {
        this.player = player;
        this.kind = kind;
        this.name = name;
        this.destination = destination;
    }

    public Player getPlayer() {
        return player;
    }

    public TeleportKind getKind() {
        return kind;
    }

    /** The home or warp name, or null for spawn and back. */
    public String getName() {
        return name;
    }

    public Location getDestination() {
        return destination;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit requires this static accessor to register listeners. It returns the same list as
     * getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
