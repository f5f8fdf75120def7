package dev.synonia.storage;

import dev.synonia.model.SavedLocation;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/** The server spawn (spawn.yml). Unset until it is set. */
public class SpawnStore {

    private final File file;
    private final Logger logger;
    /**
     * Volatile so that spawn() can read it without taking the lock.
     */
    private volatile SavedLocation spawn;
    private volatile boolean locked;

    public SpawnStore(File dataFolder, Logger logger) {
        this.file = new File(dataFolder, "spawn.yml");
        this.logger = logger;
        reload();
    }

    public synchronized void reload() {
        try {
            spawn = SavedLocation.read(YamlFiles.load(file).getConfigurationSection("spawn"));
            // Only a successful read unlocks set() again.
            locked = false;
        } catch (Exception exception) {
            // Keep the last known spawn while the file is damaged and refuse to overwrite it.
            locked = true;
            logger.severe("Could not read spawn.yml; the spawn stays as it was until the file is fixed: "
                    + exception.getMessage());
        }
    }

    /** The spawn, or null when none is set. */
    public SavedLocation spawn() {
        return spawn;
    }

    /** @throws IOException when the file is unreadable or could not be written; nothing changes */
    public synchronized void set(SavedLocation location) throws IOException {
        if (locked) {
            throw new IOException("spawn.yml is unreadable");
        }
        YamlConfiguration data = new YamlConfiguration();
        location.write(data.createSection("spawn"));
        // The field changes only after the file is written, so a failed save leaves the old spawn
        // in effect.
        YamlFiles.save(data, file);
        spawn = location;
    }
}
