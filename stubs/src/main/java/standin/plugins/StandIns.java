// Stand-in plug-ins for the optional integrations, created by name for `--with NAME`; shared helpers.
package standin.plugins;

import java.io.PrintStream;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;
import standin.server.ConsoleCommand;
import standin.server.StandInServer;

public final class StandIns {
    private StandIns() { }

    public static JavaPlugin create(String name) {
        return switch (name) {
            case "Vault" -> new VaultStandIn();
            case "DyClaim" -> new DyClaimStandIn();
            case "PlaceholderAPI" -> new PapiStandIn();
            case "BlueMap" -> new BlueMapStandIn();
            case "dynmap" -> new DynmapStandIn();
            case "squaremap" -> new SquaremapStandIn();
            default -> null;
        };
    }

    /** An online player, else a known offline one, by name; null when unknown. */
    static OfflinePlayer player(String name) {
        if (Bukkit.getPlayerExact(name) != null) return Bukkit.getPlayerExact(name);
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) if (name.equalsIgnoreCase(player.getName())) return player;
        return null;
    }

    static PrintStream out() { return ((StandInServer) Bukkit.getServer()).out(); }

    static void verb(String verb, ConsoleCommand action) { ((StandInServer) Bukkit.getServer()).addConsoleCommand(verb, action); }
}
