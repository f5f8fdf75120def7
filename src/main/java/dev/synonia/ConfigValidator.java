/*
 * Checks a staged YAML configuration against fixed value rules and throws an
 * IllegalArgumentException naming the failing path and the expected form. validate runs every
 * check in a set order, and the private helpers accept a key that is absent. So only values that
 * are present but wrongly shaped stop the load. The first failure ends the check.
 */
package dev.synonia;

import dev.synonia.lang.Language;

import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

/** Validates complete staged configuration files before they can become runtime data. */
final class ConfigValidator {
    private ConfigValidator() {}

    static void validate(FileConfiguration config) {
        String language = config.getString("language.default", "auto");
        // An absent key reads as "auto", so a config with no language setting passes.
        if (!("auto".equals(language) || Language.codes().contains(language))) {
            invalid("language.default", "expected auto or one of " + Language.codes());
        }
        bounded(config, "homes.default-limit", 0, 100_000);
        bounded(config, "warmup.seconds", 0, 3_600);
        bounded(config, "safety.max-fall", 0, 64);
        bounded(config, "public-homes.max-per-player", 0, 100_000);
        // Set.of has no set iteration order, so when several cooldowns are bad, which one is
        // reported can differ between runs.
        for (String id : Set.of("home", "warp", "spawn", "back")) {
            bounded(config, "cooldown." + id, 0, Integer.MAX_VALUE);
        }
        for (String id : Set.of("home", "warp", "spawn", "sethome", "back")) {
            price(config, "economy.prices." + id);
        }
        stringList(config, "homes.disabled-worlds");
        stringList(config, "back.disabled-worlds");
        for (String path : Set.of("dyclaim.set-right", "dyclaim.use-right")) {
            // A claim right that is absent is accepted; only a present value outside the listed
            // names is rejected.
            if (config.contains(path) && !Set.of(
                    "build", "containers", "doors", "trapdoors", "redstone", "entities", "teleport")
                    .contains(config.getString(path, ""))) {
                invalid(path, "expected a DyClaim right such as build or teleport");
            }
        }
        // getKeys(true) walks every nested key, and the toggle test goes by key name alone. Every
        // leaf under spawn. or maps. must therefore be a boolean, for example
        // spawn.teleport-on-join: 5 is rejected.
        for (String key : config.getKeys(true)) {
            boolean toggle = key.endsWith(".enabled")
                    || key.endsWith("-permission")
                    || key.startsWith("spawn.")
                    || key.startsWith("maps.")
                    || key.startsWith("back.on-")
                    || key.endsWith(".check")
                    || key.endsWith("-overrides");
            // Section keys are skipped here because their leaves are visited on their own in this
            // same loop.
            if (toggle && !config.isConfigurationSection(key) && !(config.get(key) instanceof Boolean)) {
                invalid(key, "expected true or false");
            }
        }
    }

    private static void price(FileConfiguration config, String path) {
        if (!config.contains(path)) {
            return;
        }
        Object value = config.get(path);
        // Both integer and decimal YAML values count as Number; NaN, infinities and negatives are
        // refused, while zero is allowed.
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())
                || number.doubleValue() < 0) {
            invalid(path, "expected a non-negative number");
        }
    }

    private static void bounded(FileConfiguration config, String path, long min, long max) {
        if (!config.contains(path)) {
            return;
        }
        Object value = config.get(path);
        // Comparing doubleValue with longValue rejects fractions: 2.5 truncates to 2 and 2.5 !=
        // 2.0, so it fails; 3.0 equals 3 and passes the whole-number test.
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())
                || number.doubleValue() != number.longValue()
                || number.longValue() < min || number.longValue() > max) {
            invalid(path, "expected a whole number between " + min + " and " + max);
        }
    }

    private static void stringList(FileConfiguration config, String path) {
        if (!config.contains(path)) {
            return;
        }
        // An empty list passes; any non-string element, such as a number, fails the whole list.
        if (!(config.get(path) instanceof List<?> values)
                || values.stream().anyMatch(value -> !(value instanceof String))) {
            invalid(path, "expected a list of names");
        }
    }

    /**
     * Every check ends here, so callers see one exception type and message format for all rule
     * breaks.
     */
    private static void invalid(String path, String reason) {
        throw new IllegalArgumentException(path + ": " + reason);
    }
}
