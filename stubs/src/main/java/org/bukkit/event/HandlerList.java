// Stand-in of Bukkit's HandlerList.
package org.bukkit.event;

public class HandlerList {
    public HandlerList() {}
}
