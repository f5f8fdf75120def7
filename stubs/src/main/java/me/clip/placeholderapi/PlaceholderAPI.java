// Stand-in for PlaceholderAPI's entry point: fills %identifier_params% from registered expansions.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import standin.plugins.PapiStandIn;

public final class PlaceholderAPI {
    private PlaceholderAPI() { }
    public static String setPlaceholders(OfflinePlayer player, String text) {
        return Pattern.compile("%([^_%]+)_([^%]+)%").matcher(text).replaceAll(m -> {
            PlaceholderExpansion expansion = PapiStandIn.EXPANSIONS.get(m.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            return Matcher.quoteReplacement(value == null ? m.group() : value);
        });
    }
}
