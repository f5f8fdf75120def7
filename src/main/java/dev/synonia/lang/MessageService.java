// Sends texts from the data folder's language files in each reader's language.
package dev.synonia.lang;

import dev.synonia.SynoNia;
import dev.synonia.storage.PlayerDataStore;
import dev.synonia.storage.YamlFiles;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class MessageService {
    private final SynoNia plugin;
    private final PlayerDataStore players;
    private volatile Map<Language, YamlConfiguration> texts = new EnumMap<>(Language.class);

    public MessageService(SynoNia plugin, PlayerDataStore players) {
        this.plugin = plugin;
        this.players = players;
        reload();
    }

    /** Reads every language file again; a file that fails to parse keeps its previous texts. */
    public void reload() {
        Map<Language, YamlConfiguration> loaded = new EnumMap<>(Language.class);
        for (Language language : Language.values()) {
            try {
                loaded.put(language, YamlFiles.load(new File(plugin.getDataFolder(), language.fileName())));
            } catch (Exception exception) {
                plugin.getLogger().warning("Could not read " + language.fileName() + ": " + exception.getMessage());
                loaded.put(language, texts.getOrDefault(language, new YamlConfiguration()));
            }
        }
        texts = loaded;
    }

    public String get(CommandSender sender, String key) {
        return get(sender, key, Map.of());
    }

    /** The text with & colour codes translated and each {placeholder} replaced; the key itself when missing. */
    public String get(CommandSender sender, String key, Map<String, String> values) {
        String text = ChatColor.translateAlternateColorCodes('&', texts.get(language(sender)).getString(key, key));
        for (Map.Entry<String, String> value : values.entrySet()) {
            text = text.replace(value.getKey(), value.getValue());
        }
        return text;
    }

    public void send(CommandSender sender, String key) {
        sender.sendMessage(get(sender, key));
    }

    public void send(CommandSender sender, String key, Map<String, String> values) {
        sender.sendMessage(get(sender, key, values));
    }

    /** The player's own choice, else language.default unless auto, else the client locale, else English. */
    private Language language(CommandSender sender) {
        Player player = sender instanceof Player online ? online : null;
        Language chosen = player == null ? null : Language.of(players.getLanguage(player.getUniqueId()));
        if (chosen == null) {
            chosen = Language.of(plugin.getConfig().getString("language.default", "auto"));
        }
        if (chosen == null && player != null && player.getLocale() != null) {
            chosen = Language.of(player.getLocale().split("[_-]")[0]);
        }
        return chosen == null ? Language.ENGLISH : chosen;
    }
}
