// Fired after a home was opened to or closed from the public.
package dev.synonia.api.event;

import dev.synonia.model.Home;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class HomePublicChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Home home;

    public HomePublicChangeEvent(Player player, Home home) {
        this.player = player;
        this.home = home;
    }

    public Player getPlayer() {
        return player;
    }

    /** The home as saved; publicHome() tells its new state. */
    public Home getHome() {
        return home;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
