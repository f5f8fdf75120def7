package dev.synonia.storage;

import dev.synonia.model.Names;
import dev.synonia.model.SavedLocation;
import dev.synonia.model.Warp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owns warps.yml. All reads and writes are synchronized on this store. A parse failure locks
 * mutation and preserves the last known warp map, refusing writes that might overwrite a broken
 * file unseen.
 */
public class WarpStore {

    private final File file;
    private final Logger logger;
    /**
     * Replaced as a whole on reload and never changed in place by it, so a failed reload keeps the
     * previous warps.
     */
    private Map<String, Warp> warps = new LinkedHashMap<>();
    private boolean locked;

    public WarpStore(File dataFolder, Logger logger) {
        this.file = new File(dataFolder, "warps.yml");
        this.logger = logger;
        reload();
    }

    /** Reloads warps.yml; preserves the previous map and refuses mutation if the file is unreadable. */
    public synchronized void reload() {
        // Built aside and swapped in only after the whole file has parsed.
        Map<String, Warp> loaded = new LinkedHashMap<>();
        try {
            YamlConfiguration data = YamlFiles.load(file);
            ConfigurationSection section = data.getConfigurationSection("warps");
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    ConfigurationSection entry = section.getConfigurationSection(key);
                    SavedLocation location = SavedLocation.read(entry);
                    // An entry without a name falls back to its section key.
                    String name = entry == null ? null : entry.getString("name", key);
                    if (location == null || !Names.valid(name)) {
                        logger.warning("Skipping invalid warp '" + key + "' in warps.yml");
                        continue;
                    }
                    UUID creator = null;
                    // A missing or malformed creator leaves it null rather than dropping the warp.
                    try {
                        String value = entry.getString("creator");
                        if (value != null) {
                            creator = UUID.fromString(value);
                        }
                    } catch (IllegalArgumentException ignored) {
                        // creator is informational
                    }
                    loaded.put(Names.key(name), new Warp(name, location, creator, entry.getLong("created", 0L)));
                }
            }
            warps = loaded;
            locked = false;
        } catch (Exception exception) {
            // The previous map stays in place; only mutation is refused.
            locked = true;
            logger.severe("Could not read warps.yml; warps stay read-only until the file is fixed: "
                    + exception.getMessage());
        }
    }

    /** A sorted copy of the warps. */
    public synchronized List<Warp> warps() {
        // A copy, so callers can iterate it without holding the lock.
        List<Warp> list = new ArrayList<>(warps.values());
        list.sort(Comparator.comparing(Warp::key));
        return list;
    }

    /** Lookup by the key of the warp name. */
    public synchronized Optional<Warp> warp(String name) {
        return Optional.ofNullable(warps.get(Names.key(name)));
    }

    /** True when warps.yml could not be read safely. */
    public synchronized boolean locked() {
        return locked;
    }

    /** Adds/replaces a warp and persists it; returns the warp it replaced, or null. */
    public synchronized Warp put(Warp warp) throws IOException {
        if (locked) {
            throw new IOException("warps.yml is unreadable");
        }
        // The replaced warp is kept so that a failed write can restore the map.
        Warp previous = warps.put(warp.key(), warp);
        try {
            write();
            return previous;
        } catch (IOException exception) {
            if (previous == null) {
                warps.remove(warp.key());
            } else {
                warps.put(warp.key(), previous);
            }
            throw exception;
        }
    }

    /** Removes a warp and persists the change; returns the removed warp, or null. */
    public synchronized Warp remove(String name) throws IOException {
        if (locked) {
            throw new IOException("warps.yml is unreadable");
        }
        Warp removed = warps.remove(Names.key(name));
        // An unknown name writes nothing.
        if (removed == null) {
            return null;
        }
        try {
            write();
            return removed;
        } catch (IOException exception) {
            warps.put(removed.key(), removed);
            throw exception;
        }
    }

    private void write() throws IOException {
        YamlConfiguration data = new YamlConfiguration();
        // The file is always written, even when no warps are left. Home files, by contrast, are
        // deleted when empty.
        data.createSection("warps");
        for (Warp warp : warps.values()) {
            ConfigurationSection entry = data.createSection("warps." + warp.key());
            entry.set("name", warp.name());
            entry.set("creator", warp.creator() == null ? null : warp.creator().toString());
            entry.set("created", warp.createdAt());
            warp.location().write(entry);
        }
        YamlFiles.save(data, file);
    }
}
