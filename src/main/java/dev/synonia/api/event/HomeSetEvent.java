// Fired before a home is created or moved; cancelling it keeps the old state.
package dev.synonia.api.event;

import dev.synonia.model.Home;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class HomeSetEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Home home;
    private final Home previous;
    private boolean cancelled;

    public HomeSetEvent(Player player, Home home, Home previous) {
        this.player = player;
        this.home = home;
        this.previous = previous;
    }

    public Player getPlayer() {
        return player;
    }

    public Home getHome() {
        return home;
    }

    /** The home before it moved, or null for a new home. */
    public Home getPrevious() {
        return previous;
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

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
