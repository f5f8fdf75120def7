// Stand-in for PlaceholderAPI's PlaceholderExpansion; registers with the stand-in PlaceholderAPI plug-in.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import standin.plugins.PapiStandIn;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }
    public String onRequest(OfflinePlayer player, String params) { return null; }
    /**
     * Skips the canRegister check PlaceholderAPI makes; refuses only a disabled plug-in or a taken
     * identifier.
     */
    public boolean register() {
        return Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")
                && PapiStandIn.EXPANSIONS.putIfAbsent(getIdentifier().toLowerCase(), this) == null;
    }
    public final boolean unregister() { return PapiStandIn.EXPANSIONS.remove(getIdentifier().toLowerCase(), this); }
}
