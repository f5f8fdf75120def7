// Stand-in PlaceholderAPI plug-in: keeps registered expansions. Console: papi NAME TEXT.
package standin.plugins;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class PapiStandIn extends JavaPlugin {
    /** Registered expansions by lower-case identifier. */
    public static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        StandIns.verb("papi", args -> {
            OfflinePlayer player = args.length < 2 ? null : StandIns.player(args[0]);
            StandIns.out().println(player == null ? "Usage: papi NAME TEXT (a known player)"
                    : PlaceholderAPI.setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 1, args.length))));
        });
    }

    @Override public void onDisable() { EXPANSIONS.clear(); }
}
