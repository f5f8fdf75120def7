// Stand-in for squaremap's SquaremapProvider: answers with the enabled stand-in squaremap plug-in.
package xyz.jpenilla.squaremap.api;

import org.bukkit.Bukkit;

public final class SquaremapProvider {
    private SquaremapProvider() { }
    public static Squaremap get() {
        if (Bukkit.getPluginManager().getPlugin("squaremap") instanceof Squaremap s && Bukkit.getPluginManager().isPluginEnabled("squaremap")) return s;
        throw new IllegalStateException("The squaremap API is not loaded.");
    }
}
