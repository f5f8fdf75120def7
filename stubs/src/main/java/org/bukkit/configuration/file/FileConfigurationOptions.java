// Stand-in of the Bukkit configuration API: options of a FileConfiguration (adds the header).
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemoryConfigurationOptions;

public class FileConfigurationOptions extends MemoryConfigurationOptions {
    private String header;

    protected FileConfigurationOptions() {}

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    public String header() {
        return header;
    }

    public FileConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
