/*
 * Runs the plugin's lifecycle and holds the single set of services other classes reach through
 * getInstance and the accessors. onEnable writes missing files, validates them, merges new default
 * keys into config and language files, then builds stores and services in dependency order and
 * wires commands, the listener and optional hooks. Reloads and in-game setting changes both
 * validate before touching runtime state, so rejected files leave the running settings in place.
 * onDisable tears services down with null checks, because enabling can stop before any service
 * exists.
 */
package dev.synonia;

import dev.synonia.claim.ClaimAccess;
import dev.synonia.command.BackCommand;
import dev.synonia.command.SynoNiaCommand;
import dev.synonia.command.HomeCommands;
import dev.synonia.command.SpawnCommands;
import dev.synonia.command.WarpCommands;
import dev.synonia.economy.EconomyService;
import dev.synonia.hook.PlaceholderHook;
import dev.synonia.lang.Language;
import dev.synonia.lang.MessageService;
import dev.synonia.lib.bstats.bukkit.Metrics;
import dev.synonia.lib.bstats.charts.SimplePie;
import dev.synonia.listener.PlayerListener;
import dev.synonia.map.MapService;
import dev.synonia.model.Home;
import dev.synonia.rank.RankRules;
import dev.synonia.scheduler.Scheduler;
import dev.synonia.storage.HomeStore;
import dev.synonia.storage.PlayerDataStore;
import dev.synonia.storage.PublicHomeIndex;
import dev.synonia.storage.SpawnStore;
import dev.synonia.storage.WarpStore;
import dev.synonia.storage.YamlFiles;
import dev.synonia.teleport.BackService;
import dev.synonia.teleport.TeleportService;
import dev.synonia.update.ModrinthUpdateChecker;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin lifecycle and service registry.
 */
public class SynoNia extends JavaPlugin {

    /** bStats service id for this plugin. */
    static final int BSTATS_ID = 34939;

    /**
     * Set at the start of onEnable; it stays null until the server enables the plugin.
     */
    private static SynoNia instance;

    /**
     * These service fields stay null when onEnable stops at validation, which is why onDisable
     * checks each one.
     */
    private Scheduler scheduler;
    private PlayerDataStore playerData;
    private HomeStore homes;
    private WarpStore warps;
    private SpawnStore spawns;
    private PublicHomeIndex publicHomes;
    private BackService back;
    private MapService maps;
    private MessageService messages;
    private RankRules ranks;
    private EconomyService economy;
    private ClaimAccess claims;
    private TeleportService teleports;
    private SpawnCommands spawnCommands;
    private ModrinthUpdateChecker updateChecker;
    /** Registered PlaceholderAPI expansion, or {@code null} when not hooked. */
    private Object placeholders;
    /** bStats collector, or {@code null} when {@code metrics.enabled} is off. */
    private Metrics metrics;

    @Override
    public void onEnable() {
        instance = this;
        // This writes the bundled config only when none exists, so validateFiles normally has a
        // file to load.
        saveDefaultConfig();
        // Validation runs before any service is built; on failure the plugin disables itself and
        // all service fields stay null.
        if (!validateFiles()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Upgrading plugin versions: keys added after this server generated config.yml are written in.
        getConfig().options().copyDefaults(true);
        saveConfig();
        // Each language file is created from the jar, or gets new default keys merged in, before
        // MessageService reads them.
        for (Language language : Language.values()) {
            ensureMessageDefaults(language.fileName());
        }

        // The construction order follows the constructor arguments: TeleportService needs
        // messages, economy, claims, scheduler and ranks, and the command handlers need teleports.
        this.scheduler = new Scheduler(this);
        this.playerData = new PlayerDataStore(getDataFolder(), getLogger());
        this.homes = new HomeStore(getDataFolder(), getLogger());
        this.warps = new WarpStore(getDataFolder(), getLogger());
        this.spawns = new SpawnStore(getDataFolder(), getLogger());
        this.publicHomes = new PublicHomeIndex(getDataFolder(), getLogger());
        // BackService and RankRules receive a getConfig reference rather than a config object, so
        // they read the replacement config after reloadConfig.
        this.back = new BackService(this::getConfig);
        this.messages = new MessageService(this, playerData);
        this.ranks = new RankRules(this::getConfig);
        this.economy = new EconomyService(this);
        this.claims = new ClaimAccess(this);
        this.teleports = new TeleportService(this, messages, economy, claims, scheduler, ranks);
        this.spawnCommands = new SpawnCommands(this, messages, spawns, teleports);
        HomeCommands homeCommands = new HomeCommands(
                this, messages, homes, teleports, claims, economy, ranks, publicHomes);
        WarpCommands warpCommands = new WarpCommands(this, messages, warps, teleports);

        // One HomeCommands instance serves all home-related commands, so they share its state.
        register(homeCommands, "home", "homes", "sethome", "delhome", "publichome", "phome", "phomes");
        register(new BackCommand(this, messages, back, teleports), "back");
        register(warpCommands, "warp", "warps", "setwarp", "delwarp");
        register(spawnCommands, "spawn", "setspawn");
        register(new SynoNiaCommand(this, messages, playerData, homes, warps, spawns, publicHomes), "synonia");

        getServer().getPluginManager().registerEvents(
                new PlayerListener(this, teleports, homes, spawnCommands, back), this);

        startPlaceholders();
        startMetrics();

        // The map service is started on the global region.
        this.maps = new MapService(this);
        // MapService is constructed here, but its start runs later as a task on the global region.
        scheduler.runGlobal(maps::start);
        // When no saved public home index was loaded, one is rebuilt from the stored homes in the
        // background.
        if (!publicHomes.loaded()) {
            rebuildPublicHomes();
        }
        this.updateChecker = new ModrinthUpdateChecker(this, messages);
        updateChecker.start();

        getLogger().info("SynoNia " + getDescription().getVersion()
                + " enabled" + (Scheduler.FOLIA ? " (Folia)." : "."));
    }

    /**
     * Teleports are cancelled first and scheduler tasks last, after the other services have
     * stopped.
     */
    @Override
    public void onDisable() {
        if (teleports != null) {
            teleports.cancelAll();
        }
        if (maps != null) {
            maps.stop();
        }
        if (updateChecker != null) {
            updateChecker.cancel();
        }
        stopPlaceholders();
        if (metrics != null) {
            metrics.shutdown();
        }
        if (scheduler != null) {
            scheduler.cancelAll();
        }
        getLogger().info("SynoNia disabled.");
    }

    /** Binds one executor to several commands defined in plugin.yml. */
    private <T extends CommandExecutor & TabCompleter> void register(T handler, String... names) {
        // A name missing from plugin.yml gives a null command and is skipped without error.
        for (String name : names) {
            var command = getCommand(name);
            if (command != null) {
                command.setExecutor(handler);
                command.setTabCompleter(handler);
            }
        }
    }

    /**
     * Validates the files, then reloads configuration, messages and stores without restarting
     * the plugin. Returns {@code false} when validation fails.
     */
    public boolean tryReloadPlugin() {
        // Validation comes before cancelAll, so a bad file leaves pending teleports and all loaded
        // data untouched.
        if (!validateFiles()) {
            return false;
        }
        // Pending teleports are cancelled before the config and stores they depend on are
        // replaced.
        teleports.cancelAll();
        reloadConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();
        for (Language language : Language.values()) {
            ensureMessageDefaults(language.fileName());
        }

        playerData.reload();
        // Homes only lose their cache here and are read again on demand, while the other stores
        // reload at once.
        homes.clearCache();
        warps.reload();
        spawns.reload();
        publicHomes.reload();
        messages.reload();
        economy.reload();
        updateChecker.reload();
        // Stopping before starting lets a changed PlaceholderAPI toggle take effect and avoids
        // registering twice.
        stopPlaceholders();
        startPlaceholders();
        maps.start();
        return true;
    }

    /** Validates the current config with the changes applied, saves it and reloads; rejected changes keep the running settings. */
    public boolean applyConfigChanges(Map<String, Object> changes) {
        try {
            // The live config is copied through a YAML string round trip, so the changes never
            // touch it until validation and saving succeed.
            YamlConfiguration staged = new YamlConfiguration();
            staged.loadFromString(getConfig().saveToString());
            changes.forEach(staged::set);
            ConfigValidator.validate(staged);
            YamlFiles.save(staged, new File(getDataFolder(), "config.yml"));
            // tryReloadPlugin reads the saved file again and validates it once more before
            // applying it.
            return tryReloadPlugin();
        } catch (Exception exception) {
            getLogger().warning("Setting change rejected; running settings retained: "
                    + exception.getMessage());
            return false;
        }
    }

    /** Parses every user-editable YAML before runtime state is cleared. */
    private boolean validateFiles() {
        // config.yml gets the full rule check, while language files are only parsed for YAML
        // syntax, and only if they exist.
        try {
            YamlConfiguration staged = new YamlConfiguration();
            staged.load(new File(getDataFolder(), "config.yml"));
            ConfigValidator.validate(staged);
            for (Language language : Language.values()) {
                File file = new File(getDataFolder(), language.fileName());
                if (file.exists()) {
                    new YamlConfiguration().load(file);
                }
            }
            return true;
        } catch (Exception exception) {
            getLogger().warning("Configuration rejected; running settings retained: "
                    + exception.getMessage());
            return false;
        }
    }

    public static SynoNia getInstance() {
        return instance;
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    public HomeStore homeStore() {
        return homes;
    }

    public WarpStore warpStore() {
        return warps;
    }

    public SpawnStore spawnStore() {
        return spawns;
    }

    public MessageService messages() {
        return messages;
    }

    public RankRules ranks() {
        return ranks;
    }

    public TeleportService teleports() {
        return teleports;
    }

    public PublicHomeIndex publicHomes() {
        return publicHomes;
    }

    public BackService back() {
        return back;
    }

    public MapService maps() {
        return maps;
    }

    /** Current spawn, or {@code null} when spawn commands are not set up. */
    public Location spawnLocation() {
        return spawnCommands == null ? null : spawnCommands.spawnLocation();
    }

    /** Registers the PlaceholderAPI expansion when {@code integrations.placeholderapi.enabled} is true and PAPI is enabled. */
    private void startPlaceholders() {
        // The non-null check prevents a second registration; the setting defaults to true when
        // absent.
        if (placeholders != null || !getConfig().getBoolean("integrations.placeholderapi.enabled", true)) {
            return;
        }
        var papi = getServer().getPluginManager().getPlugin("PlaceholderAPI");
        if (papi == null || !papi.isEnabled()) {
            return;
        }
        try {
            // A null result means nothing was registered, so nothing is logged and placeholders
            // stays null.
            placeholders = PlaceholderHook.register(this);
            if (placeholders != null) {
                getLogger().info("PlaceholderAPI placeholders registered (%dyhomes_...%).");
            }
        } catch (LinkageError | RuntimeException exception) {
            getLogger().warning("PlaceholderAPI hook failed: " + exception);
        }
    }

    private void stopPlaceholders() {
        if (placeholders == null) {
            return;
        }
        try {
            PlaceholderHook.unregister(placeholders);
        } catch (LinkageError | RuntimeException ignored) {
            // PlaceholderAPI may already be unloaded.
        }
        // The handle is cleared even when unregistering threw, so a later start can register
        // again.
        placeholders = null;
    }

    /**
     * Rebuilds the public home index from all stored homes on an async thread, naming
     * owners by their known name or a UUID prefix.
     */
    private void rebuildPublicHomes() {
        // The whole scan runs off the main thread, and the index is swapped once at the end with
        // replace.
        scheduler.runAsync(() -> {
            List<PublicHomeIndex.Entry> entries = new ArrayList<>();
            for (UUID owner : homes.owners()) {
                for (Home home : homes.peek(owner)) {
                    if (!home.publicHome()) {
                        continue;
                    }
                    String name = getServer().getOfflinePlayer(owner).getName();
                    entries.add(new PublicHomeIndex.Entry(
                            owner, name == null ? owner.toString().substring(0, 8) : name, home.name()));
                }
            }
            publicHomes.replace(entries);
        });
    }

    /**
     * Starts the bStats collector with a few setting charts when {@code metrics.enabled} is on.
     */
    private void startMetrics() {
        // An absent setting counts as enabled; when it is off, metrics stays null and onDisable
        // skips shutdown.
        if (!getConfig().getBoolean("metrics.enabled", true)) {
            return;
        }
        try {
            this.metrics = new Metrics(this, BSTATS_ID);
            // Each chart takes a supplier, so its value is read from the current config and
            // services each time bStats collects.
            metrics.addCustomChart(new SimplePie("language_mode",
                    () -> getConfig().getString("language.default", "auto")));
            metrics.addCustomChart(new SimplePie("economy",
                    () -> economy.enabled() && economy.available() ? "On" : "Off"));
            metrics.addCustomChart(new SimplePie("default_home_limit",
                    () -> String.valueOf(getConfig().getInt("homes.default-limit", 3))));
            metrics.addCustomChart(new SimplePie("placeholderapi",
                    () -> placeholders != null ? "Yes" : "No"));
            metrics.addCustomChart(new SimplePie("dyclaim",
                    () -> getServer().getPluginManager().isPluginEnabled("DyClaim") ? "Yes" : "No"));
            metrics.addCustomChart(new SimplePie("folia", () -> Scheduler.FOLIA ? "Yes" : "No"));
        } catch (RuntimeException exception) {
            getLogger().warning("bStats could not start: " + exception.getMessage());
        }
    }

    /** Adds missing message keys to a language file and updates texts still equal to the legacy stock text. */
    private void ensureMessageDefaults(String fileName) {
        File file = new File(getDataFolder(), fileName);
        // A missing file is copied whole from the jar, so there is nothing left to merge.
        if (!file.exists()) {
            saveResource(fileName, false);
            return;
        }
        try (InputStream input = getResource(fileName)) {
            // A file with no bundled counterpart is left exactly as the user wrote it.
            if (input == null) {
                return;
            }
            YamlConfiguration existing = new YamlConfiguration();
            existing.load(file);
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(input, StandardCharsets.UTF_8));
            YamlConfiguration stock = legacy(fileName);
            // The file is written only when copyMissing reports a change, which keeps user files
            // untouched otherwise.
            if (copyMissing(defaults, existing, stock)) {
                existing.save(file);
            }
        } catch (Exception exception) {
            getLogger().warning("Could not add missing message keys to "
                    + fileName + ": " + exception.getMessage());
        }
    }

    private YamlConfiguration legacy(String fileName) {
        // The legacy resource name is the file name with ".yml" swapped for the legacy suffix,
        // under the legacy/ folder.
        try (InputStream input = getResource(
                "legacy/" + fileName.replace(".yml", "-1.0.0-BETA.yml"))) {
            if (input == null) {
                return new YamlConfiguration();
            }
            return YamlConfiguration.loadConfiguration(
                    new InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            // A missing or unreadable legacy resource yields an empty config, so no stored text
            // counts as stock and only missing keys are added.
            return new YamlConfiguration();
        }
    }

    /**
     * Merges defaults into target recursively and returns true if anything changed. A missing key
     * is copied. A text still equal to the stock text but different from the new default is
     * replaced: with stock "Hi", default "Hello" and target "Hi", the target becomes "Hello",
     * while a target of "Hey" is kept. A null stock only adds missing keys.
     */
    static boolean copyMissing(ConfigurationSection defaults, ConfigurationSection target, ConfigurationSection stock) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            ConfigurationSection defaultSection = defaults.getConfigurationSection(key);
            if (defaultSection != null) {
                ConfigurationSection targetSection = target.getConfigurationSection(key);
                if (targetSection == null) {
                    // A user value that is not a section where a section is expected is kept, and
                    // its subtree is not merged.
                    if (target.contains(key)) {
                        continue;
                    }
                    // Creating an empty section counts as a change even if no keys end up inside
                    // it.
                    targetSection = target.createSection(key);
                    changed = true;
                }
                // Where stock has no matching section, the subtree is merged with a null stock, so
                // only missing keys are added.
                ConfigurationSection stockSection = stock == null ? null : stock.getConfigurationSection(key);
                changed |= copyMissing(defaultSection, targetSection, stockSection);
                continue;
            }
            if (!target.contains(key)) {
                target.set(key, defaults.get(key));
                changed = true;
            } else if (stock != null && stock.contains(key)
                    && !(stock.get(key) instanceof ConfigurationSection)
                    && Objects.equals(target.get(key), stock.get(key))
                    && !Objects.equals(target.get(key), defaults.get(key))) {
                target.set(key, defaults.get(key));
                changed = true;
            }
        }
        return changed;
    }
}
