package dev.synonia.storage;

import dev.synonia.model.Home;
import dev.synonia.model.Names;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A server-wide, rebuildable index of every public home ({@code public-homes.yml}).
 *
 * <p>The per-player home files cannot be listed together cheaply, so a small index is kept
 * instead. Only the owner, the owner's name and the home's name are recorded, never
 * coordinates. The index is a cache that can be replaced by a scan of the home files.
 */
public class PublicHomeIndex {

    /** One public home; {@code home} keeps its display casing. */
    public record Entry(UUID owner, String ownerName, String home) {
        /**
         * Matches the key update() builds from a Home, so both address the same entry.
         */
        public String key() {
            return owner + ":" + Names.key(home);
        }
    }

    private final File file;
    private final Logger logger;
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private boolean loaded;

    public PublicHomeIndex(File dataFolder, Logger logger) {
        this.file = new File(dataFolder, "public-homes.yml");
        this.logger = logger;
        reload();
    }

    /**
     * Loads the index without creating a file: its absence marks the index as not loaded.
     * A corrupt file is reported and treated as absent so that it gets rebuilt.
     */
    public synchronized void reload() {
        entries.clear();
        // Set before parsing, so a missing file reads as not loaded while an existing file with no
        // entries counts as loaded.
        loaded = file.exists();
        try {
            ConfigurationSection section = YamlFiles.load(file).getConfigurationSection("homes");
            if (section == null) {
                return;
            }
            for (String key : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(key);
                if (entry == null) {
                    continue;
                }
                try {
                    // A blank or malformed owner makes UUID.fromString throw, and the entry is
                    // skipped.
                    Entry value = new Entry(UUID.fromString(entry.getString("owner", "")),
                            entry.getString("owner-name", "?"), entry.getString("home", ""));
                    if (Names.valid(value.home())) {
                        entries.put(value.key(), value);
                    }
                } catch (IllegalArgumentException invalid) {
                    logger.warning("Skipping invalid public home '" + key + "' in public-homes.yml");
                }
            }
        } catch (Exception exception) {
            logger.warning("Could not read public-homes.yml; it will be rebuilt: " + exception.getMessage());
            // Cleared so the caller treats the index as missing and rebuilds it.
            loaded = false;
        }
    }

    /** True once an index file exists on disk or has been saved. */
    public synchronized boolean loaded() {
        return loaded;
    }

    /** Every indexed public home, ordered by owner name, then by home key. */
    public synchronized List<Entry> entries() {
        List<Entry> list = new ArrayList<>(entries.values());
        // Owner names compare case-insensitively. Equal names fall back to the home key.
        list.sort(Comparator.comparing((Entry entry) -> entry.ownerName().toLowerCase(Locale.ROOT))
                .thenComparing(entry -> Names.key(entry.home())));
        return list;
    }

    /**
     * Records one home. A home that is no longer public - or no longer exists - is removed from the
     * index; a re-save is skipped when nothing has changed.
     */
    public synchronized void update(Home home, String ownerName, boolean exists) {
        String key = home.owner() + ":" + home.key();
        boolean changed;
        if (exists && home.publicHome()) {
            Entry previous = entries.put(key, new Entry(home.owner(), ownerName, home.name()));
            // A changed owner name or a change in the home's display casing also counts as a
            // change and is saved.
            changed = previous == null || !previous.ownerName().equals(ownerName)
                    || !previous.home().equals(home.name());
        } else {
            // Removing an entry that was never indexed writes nothing.
            changed = entries.remove(key) != null;
        }
        if (changed) {
            save();
        }
    }

    /**
     * Replaces the whole index with a rebuilt list and saves it.
     */
    public synchronized void replace(List<Entry> rebuilt) {
        // Duplicates in the rebuilt list collapse by key, and the last one wins.
        entries.clear();
        for (Entry entry : rebuilt) {
            entries.put(entry.key(), entry);
        }
        save();
    }

    private void save() {
        YamlConfiguration data = new YamlConfiguration();
        data.createSection("homes");
        int i = 0;
        for (Entry entry : entries.values()) {
            // Entries are written under numeric keys 0, 1, 2 and so on. reload ignores these and
            // derives each entry's key from owner and home.
            ConfigurationSection section = data.createSection("homes." + i++);
            section.set("owner", entry.owner().toString());
            section.set("owner-name", entry.ownerName());
            section.set("home", entry.home());
        }
        try {
            YamlFiles.save(data, file);
            // Set only after a successful save, so a failed first write leaves the index marked
            // for rebuilding.
            loaded = true;
        } catch (IOException exception) {
            logger.warning("Could not save public-homes.yml: " + exception.getMessage());
        }
    }
}
