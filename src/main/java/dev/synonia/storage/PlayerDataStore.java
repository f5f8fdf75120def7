package dev.synonia.storage;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Per-player plugin preferences, stored in one small players.yml rather than the home files.
 */
public class PlayerDataStore {

    private final File file;
    private final Logger logger;
    /**
     * Null only before the first load. A failed first load throws instead of starting empty.
     */
    private YamlConfiguration data;

    public PlayerDataStore(File dataFolder, Logger logger) {
        this.file = new File(dataFolder, "players.yml");
        this.logger = logger;
        reload();
    }

    /** Loads the file; existing preferences survive a failed reload. */
    public synchronized void reload() {
        try {
            data = YamlFiles.load(file);
        } catch (Exception exception) {
            // With no earlier data, a later save would write an empty configuration over the file,
            // so loading fails instead.
            if (data == null) {
                throw new IllegalStateException("Could not load players.yml; refusing to overwrite data", exception);
            }
            logger.warning("Could not reload players.yml; existing preferences retained: " + exception.getMessage());
        }
    }

    /** The player's chosen language, or null for auto-detection. */
    public synchronized String getLanguage(UUID uuid) {
        return data.getString("players." + uuid + ".language");
    }

    /** Stores the language, or clears it to auto-detection for {@code auto}/{@code null}. */
    public synchronized void setLanguage(UUID uuid, String code) {
        // Clearing removes the key, so getLanguage returns null again.
        if (code == null || code.equalsIgnoreCase("auto")) {
            data.set("players." + uuid + ".language", null);
        } else {
            data.set("players." + uuid + ".language", code.toLowerCase(Locale.ROOT));
        }
        // A failed save is only logged; the in-memory preference still applies until the next
        // reload.
        try {
            YamlFiles.save(data, file);
        } catch (IOException exception) {
            logger.warning("Could not save players.yml: " + exception.getMessage());
        }
    }
}
