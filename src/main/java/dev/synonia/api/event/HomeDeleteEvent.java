// Fired before a home is deleted; cancelling it keeps the home.
package dev.synonia.api.event;

import dev.synonia.model.Home;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Listeners get the sender and home through getSender and getHome, and can stop the deletion with
 * setCancelled(true).
 */
public class HomeDeleteEvent extends Event implements Cancellable {
    /**
     * Bukkit finds listeners through the static getHandlerList, so all instances of this event
     * share one list, and getHandlers returns that same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final CommandSender sender;
    private final Home home;
    /**
     * Starts false. Each listener can read it, and a later listener can set it back to false.
     */
    private boolean cancelled;

    public HomeDeleteEvent(CommandSender sender, Home home) {
        this.sender = sender;
        this.home = home;
    }

    public CommandSender getSender() {
        return sender;
    }

    public Home getHome() {
        return home;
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
     * Bukkit's event registration requires this static method on the event class.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
