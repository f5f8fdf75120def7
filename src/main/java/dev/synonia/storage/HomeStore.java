package dev.synonia.storage;

import dev.synonia.model.Home;
import dev.synonia.model.Names;
import dev.synonia.model.SavedLocation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owns one YAML file per player under homes/{uuid}.yml. Design notes:
 *
 * <ul>
 *   <li>Files are loaded lazily on first use and cached in memory.</li>
 *   <li>Every mutation writes the player's entire file; an emptied file is deleted.</li>
 *   <li>If a file fails to parse, the player is marked "locked": their homes are served from
 *       an empty in-memory map and mutations are refused, leaving the file on disk untouched
 *       for manual repair. Data is never overwritten automatically.</li>
 * </ul>
 */
public class HomeStore {

    private final File folder;
    private final Logger logger;
    // Each player's map is guarded by synchronizing on the map itself.
    private final Map<UUID, Map<String, Home>> cache = new ConcurrentHashMap<>();
    /**
     * Owners whose file failed to parse. Their cached map is empty and every mutation is refused
     * until unload or clearCache lets the file be read again.
     */
    private final Set<UUID> unreadable = ConcurrentHashMap.newKeySet();

    public HomeStore(File dataFolder, Logger logger) {
        this.folder = new File(dataFolder, "homes");
        this.logger = logger;
    }

    /** The player's homes, loading their file on first use. Returned sorted by key. */
    public List<Home> homes(UUID owner) {
        Map<String, Home> homes = loaded(owner);
        synchronized (homes) {
            // A copy is returned so callers never touch the guarded map.
            List<Home> list = new ArrayList<>(homes.values());
            list.sort(Comparator.comparing(Home::key));
            return list;
        }
    }

    /**
     * The player's homes without keeping their file in memory. A player that is already loaded
     * is served by {@link #homes}; any other file is parsed transiently and discarded.
     */
    public List<Home> peek(UUID owner) {
        // Going through loaded() would cache the file. Only an owner who is already cached goes
        // through homes().
        Map<String, Home> cached = cache.get(owner);
        if (cached != null) {
            return homes(owner);
        }
        // A failed transient read yields an empty list and does not mark the owner unreadable.
        Map<String, Home> read = read(owner);
        List<Home> list = read == null ? new ArrayList<>() : new ArrayList<>(read.values());
        list.sort(Comparator.comparing(Home::key));
        return list;
    }

    /** Lookup by the key of the home name. */
    public Optional<Home> home(UUID owner, String name) {
        Map<String, Home> homes = loaded(owner);
        synchronized (homes) {
            return Optional.ofNullable(homes.get(Names.key(name)));
        }
    }

    public int count(UUID owner) {
        Map<String, Home> homes = loaded(owner);
        synchronized (homes) {
            return homes.size();
        }
    }

    /** True when the player's file could not be read and mutations are refused. */
    public boolean locked(UUID owner) {
        // Forces the load so that a first-time check still detects an unparsable file.
        loaded(owner);
        return unreadable.contains(owner);
    }

    /**
     * Adds or overwrites a home and persists the file. Returns the home it replaced, or null.
     *
     * @throws IOException when the file is unreadable or could not be written; nothing changes
     */
    public Home put(Home home) throws IOException {
        Map<String, Home> homes = loaded(home.owner());
        synchronized (homes) {
            // unload may have dropped this map after loaded() returned it; a write to it would be
            // lost, so the put starts again on the map that is cached now.
            if (cache.get(home.owner()) != homes) {
                return put(home);
            }
            // Checked inside the lock after loading, so any unreadable mark set by loaded() is
            // already in place.
            if (unreadable.contains(home.owner())) {
                throw new IOException("homes file for " + home.owner() + " is unreadable");
            }
            // Keep the replaced entry so a failed disk write rolls the memory back.
            Home previous = homes.put(home.key(), home);
            try {
                write(home.owner(), homes);
            } catch (IOException exception) {
                // Rollback restores exactly the state before put: either no entry or the replaced
                // one.
                if (previous == null) {
                    homes.remove(home.key());
                } else {
                    homes.put(home.key(), previous);
                }
                throw exception;
            }
            return previous;
        }
    }

    /** @throws IOException when the file is unreadable or could not be written; nothing changes */
    public Home remove(UUID owner, String name) throws IOException {
        Map<String, Home> homes = loaded(owner);
        synchronized (homes) {
            // As in put: a map that unload dropped meanwhile is not written.
            if (cache.get(owner) != homes) {
                return remove(owner, name);
            }
            if (unreadable.contains(owner)) {
                throw new IOException("homes file for " + owner + " is unreadable");
            }
            Home removed = homes.remove(Names.key(name));
            // Removing a home that does not exist writes nothing.
            if (removed == null) {
                return null;
            }
            try {
                write(owner, homes);
            } catch (IOException exception) {
                homes.put(removed.key(), removed);
                throw exception;
            }
            return removed;
        }
    }

    /** Drops the player's cached file. */
    public void unload(UUID owner) {
        Map<String, Home> homes = cache.get(owner);
        if (homes == null) {
            return;
        }
        // Under the map's lock, so a put or remove in progress finishes its write first. The mark
        // goes before the map, so a mark set by a fresh read after the removal stays.
        synchronized (homes) {
            // The next access reads the file again, which also retries a file that was unreadable.
            unreadable.remove(owner);
            cache.remove(owner, homes);
        }
    }

    /** Drops every cached file. */
    public void clearCache() {
        // Each owner goes through unload, for the same reasons.
        cache.keySet().forEach(this::unload);
    }

    /** The owners who have a file in the folder. */
    public List<UUID> owners() {
        File[] files = folder.listFiles((directory, name) -> name.endsWith(".yml"));
        List<UUID> owners = new ArrayList<>();
        if (files == null) {
            return owners;
        }
        for (File file : files) {
            try {
                // Strips the four-character .yml suffix. Names that are not UUIDs are skipped.
                owners.add(UUID.fromString(file.getName().substring(0, file.getName().length() - 4)));
            } catch (IllegalArgumentException ignored) {
                // not a homes file
            }
        }
        return owners;
    }

    private Map<String, Home> loaded(UUID owner) {
        // computeIfAbsent makes concurrent first accesses share one map. An unreadable file is
        // cached as an empty map plus the unreadable mark, so it is not parsed again on every
        // call.
        return cache.computeIfAbsent(owner, key -> {
            Map<String, Home> homes = read(key);
            if (homes != null) {
                return homes;
            }
            unreadable.add(key);
            return new LinkedHashMap<>();
        });
    }

    /** The homes in the player's file, or null when the file could not be read. */
    private Map<String, Home> read(UUID owner) {
        Map<String, Home> homes = new LinkedHashMap<>();
        File file = file(owner);
        try {
            YamlConfiguration data = YamlFiles.load(file);
            ConfigurationSection section = data.getConfigurationSection("homes");
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    ConfigurationSection entry = section.getConfigurationSection(key);
                    SavedLocation location = SavedLocation.read(entry);
                    // An entry without a name falls back to its section key.
                    String name = entry == null ? null : entry.getString("name", key);
                    // Invalid entries are dropped with a warning instead of failing the whole
                    // file.
                    if (location == null || !Names.valid(name)) {
                        logger.warning("Skipping invalid home '" + key + "' in " + file.getName());
                        continue;
                    }
                    // Stored under the key of the name, so the section key need not match it.
                    homes.put(Names.key(name),
                            new Home(owner, name, location, entry.getLong("created", 0L),
                                    entry.getBoolean("public", false)));
                }
            }
            return homes;
        } catch (Exception exception) {
            logger.severe("Could not read " + file.getPath() + "; these homes stay read-only until the file is fixed: "
                    + exception.getMessage());
            // Null rather than an empty map, so callers can tell a broken file from one with no
            // homes.
            return null;
        }
    }

    private void write(UUID owner, Map<String, Home> homes) throws IOException {
        File file = file(owner);
        // Deleting instead of saving keeps owners() from listing players who have no homes.
        if (homes.isEmpty()) {
            Files.deleteIfExists(file.toPath());
            return;
        }
        YamlConfiguration data = new YamlConfiguration();
        for (Home home : homes.values()) {
            ConfigurationSection entry = data.createSection("homes." + home.key());
            entry.set("name", home.name());
            entry.set("created", home.createdAt());
            // Only public homes carry the flag.
            entry.set("public", home.publicHome() ? true : null);
            home.location().write(entry);
        }
        YamlFiles.save(data, file);
    }

    private File file(UUID owner) {
        return new File(folder, owner + ".yml");
    }
}
