// Base of the stand-in web-map plug-ins (BlueMap, dynmap, squaremap), which keep marker sets in memory.
// Console: `markers` prints every map plug-in's sets and markers; `maps-reload NAME` drops NAME's sets.
package standin.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

abstract class MapStandIn extends JavaPlugin {
    /** Drops every marker set, as the real plug-in's reload does. */
    abstract void reload();

    /** Adds one line per marker, or per empty set. */
    abstract void lines(List<String> lines);

    static String line(String world, String set, String setLabel, String id, String label, double... xyz) {
        StringBuilder line = new StringBuilder(world + " " + set + " '" + setLabel + "'");
        if (id != null) line.append(": ").append(id).append(" '").append(label).append("'");
        for (double value : xyz) line.append(String.format(Locale.ROOT, " %.1f", value));
        return line.toString();
    }

    static MapStandIn map(String name) {
        return Bukkit.getPluginManager().getPlugin(name) instanceof MapStandIn map && map.isEnabled() ? map : null;
    }

    @Override
    public void onEnable() {
        StandIns.verb("markers", args -> {
            for (String name : List.of("BlueMap", "dynmap", "squaremap")) {
                if (map(name) == null) continue;
                List<String> lines = new ArrayList<>();
                map(name).lines(lines);
                lines.sort(null);
                StandIns.out().println(name + (lines.isEmpty() ? ": no marker sets" : ":"));
                lines.forEach(line -> StandIns.out().println("  " + line));
            }
        });
        StandIns.verb("maps-reload", args -> {
            MapStandIn map = args.length == 1 ? map(args[0]) : null;
            if (map != null) map.reload();
            StandIns.out().println(map == null ? "Usage: maps-reload BlueMap|dynmap|squaremap" : args[0] + " reloaded; its marker sets are gone.");
        });
    }
}
