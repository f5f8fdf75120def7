// Home limits and cooldown scaling from the ranks in config.yml (ranks.<rank>, held through synonia.rank.<rank>).
package dev.synonia.rank;

import java.util.OptionalInt;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class RankRules {
    private final Supplier<FileConfiguration> config;

    public RankRules(Supplier<FileConfiguration> config) {
        this.config = config;
    }

    /** Integer.MAX_VALUE means no limit. */
    public int homeLimit(Player player) {
        if (player.hasPermission("synonia.homes.unlimited")) {
            return Integer.MAX_VALUE;
        }
        return held(player, "homes").max().orElse(config.get().getInt("homes.default-limit", 3));
    }

    /** The configured seconds scaled by the lowest cooldown-percent of the ranks held, else unchanged. */
    public int cooldownSeconds(Player player, int configured) {
        OptionalInt percent = held(player, "cooldown-percent").min();
        return percent.isPresent() ? (int) Math.round(configured * Math.max(0, percent.getAsInt()) / 100.0) : configured;
    }

    /** The values of one key in each rank that sets it and that the player holds. */
    private IntStream held(Player player, String key) {
        ConfigurationSection ranks = config.get().getConfigurationSection("ranks");
        if (ranks == null) {
            return IntStream.empty();
        }
        return ranks.getKeys(false).stream()
                .filter(rank -> ranks.isConfigurationSection(rank) && ranks.contains(rank + "." + key)
                        && player.hasPermission("synonia.rank." + rank))
                .mapToInt(rank -> ranks.getInt(rank + "." + key));
    }
}
