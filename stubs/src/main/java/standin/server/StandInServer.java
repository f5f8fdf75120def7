// Stand-in server: loads plug-ins and runs players, worlds, commands, permissions, events, services and console actions.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, ServicesManager {
    private final File folder;
    private final PrintStream out;
    private final boolean realTime;
    final StandInScheduler scheduler;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentSkipListMap<>();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** plugin.yml permission node -> its default: true, false, op or not op. */
    private final Map<String, String> perms = new HashMap<>();
    private final Map<HandlerList, List<Registration>> handlers = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> services = new ConcurrentHashMap<>();
    private final Map<String, ConsoleCommand> verbs = new HashMap<>();
    private final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
    private volatile Thread main = Thread.currentThread();
    private volatile boolean stopped;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { out.println("[CONSOLE] " + ChatColor.stripColor(message)); }
        @Override public boolean hasPermission(String node) { return permitted(true, Map.of(), node); }
        @Override public boolean isOp() { return true; }
        @Override public String getName() { return "CONSOLE"; }
        @Override public Server getServer() { return StandInServer.this; }
    };

    private record Registration(Plugin plugin, Object listener, Method method, EventPriority priority,
            boolean ignoreCancelled) {}

    public StandInServer(File folder, PrintStream out, boolean realTime) {
        this.folder = folder;
        this.out = out;
        this.realTime = realTime;
        this.scheduler = new StandInScheduler(out);
        worlds.put("world", new StandInWorld("world", true));
        worlds.put("void", new StandInWorld("void", false));
        Bukkit.setServer(this);
    }

    public PrintStream out() { return out; }
    public void addConsoleCommand(String verb, ConsoleCommand action) { verbs.put(verb, action); }

    /** Adds a plug-in whose classes are on the server's class path (no jar, no plugin.yml, no resources). */
    public void install(JavaPlugin plugin, String name, String version) {
        register(plugin, new PluginDescriptionFile(name, version, plugin.getClass().getName()), null);
    }

    /** Loads a plug-in jar or classes folder: plugin.yml with its commands and permissions, then the main class. */
    public JavaPlugin load(File jarOrClassesFolder) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jarOrClassesFolder.toURI().toURL()},
                    getClass().getClassLoader());
            Map<String, Object> spec;
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                spec = new Yaml().load(in);
            }
            PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(spec.get("name")),
                    String.valueOf(spec.get("version")), String.valueOf(spec.get("main")));
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                    .getDeclaredConstructor().newInstance();
            register(plugin, description, loader);
            Constructor<PluginCommand> create = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            create.setAccessible(true);
            for (Map.Entry<String, Object> entry : section(spec, "commands").entrySet()) {
                Map<String, Object> values = section(entry.getValue());
                PluginCommand command = create.newInstance(entry.getKey(), plugin);
                Object aliases = values.getOrDefault("aliases", List.of());
                command.setAliases(aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                        : List.of(String.valueOf(aliases)));
                command.setUsage((String) values.get("usage"));
                command.setPermission((String) values.get("permission"));
                // Only the bare label and the aliases are registered; a real server also registers
                // each one under the "pluginname:label" prefix.
                commands.putIfAbsent(entry.getKey().toLowerCase(Locale.ROOT), command);
                command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
            }
            // The defaults are matched only as the literal words true, false, "not op", "notop"
            // and "!op", so any other value counts as op here; Bukkit also reads "!operator",
            // "notoperator", "!admin" and "notadmin" as not-op.
            section(spec, "permissions").forEach((node, values) -> perms.putIfAbsent(node.toLowerCase(Locale.ROOT),
                    String.valueOf(section(values).get("default")).toLowerCase(Locale.ROOT)));
            plugin.onLoad();
            return plugin;
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not load " + jarOrClassesFolder + ": " + e, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Object value, String... key) {
        Object found = key.length == 0 ? value : ((Map<String, Object>) value).get(key[0]);
        return found instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    private void register(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println(record.getLevel() + " [" + description.getName() + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        call(plugin, "init", new Class<?>[] {Server.class, PluginDescriptionFile.class, File.class, ClassLoader.class,
                Logger.class}, this, description, new File(folder, "plugins/" + description.getName()), loader, logger);
        plugins.put(description.getName(), plugin);
    }

    /** Calls a non-public hook of JavaPlugin, as the real loader does; rethrows what the hook throws. */
    private static void call(JavaPlugin plugin, String method, Class<?>[] types, Object... args) {
        try {
            Method hook = JavaPlugin.class.getDeclaredMethod(method, types);
            hook.setAccessible(true);
            hook.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Enables the installed and loaded plug-ins in that order; a failing one is disabled again. */
    public void enablePlugins() {
        for (JavaPlugin plugin : List.copyOf(plugins.values())) {
            if (!plugin.isEnabled()) {
                plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
                try {
                    call(plugin, "setEnabled", new Class<?>[] {boolean.class}, true);
                } catch (Throwable t) {
                    plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
                    disablePlugin(plugin);
                }
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            call((JavaPlugin) plugin, "setEnabled", new Class<?>[] {boolean.class}, false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        scheduler.cancelTasks(plugin);
        handlers.values().forEach(list -> list.removeIf(registration -> registration.plugin() == plugin));
        // Providers are dropped silently here; in Bukkit, unregistering a plug-in's services fires
        // a ServiceUnregisterEvent for each one.
        services.values().forEach(list -> list.removeIf(provider -> provider.getPlugin() == plugin));
    }

    /** Disables the plug-ins in reverse order and stops the async threads. */
    public void shutdown() {
        if (!stopped) {
            List<JavaPlugin> list = new ArrayList<>(plugins.values());
            Collections.reverse(list);
            list.forEach(this::disablePlugin);
            scheduler.shutdown();
            stopped = true;
        }
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    @Override public boolean isPluginEnabled(String name) { return plugins.containsKey(name) && plugins.get(name).isEnabled(); }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** An explicit grant, else the plugin.yml default of the node; undeclared nodes are op-only. */
    boolean permitted(boolean op, Map<String, Boolean> grants, String node) {
        String key = node.toLowerCase(Locale.ROOT);
        return grants.containsKey(key) ? grants.get(key) : switch (perms.getOrDefault(key, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    /**
     * Listeners are registered even while their plug-in is disabled; Bukkit throws
     * IllegalPluginAccessException in that case.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.computeIfAbsent(handlerList(method.getParameterTypes()[0]), list -> new CopyOnWriteArrayList<>())
                        .add(new Registration(plugin, listener, method, handler.priority(), handler.ignoreCancelled()));
            }
        }
    }

    /** As in Bukkit, a handler hears the events sharing the HandlerList of its parameter type (or nearest superclass). */
    private static HandlerList handlerList(Class<?> type) {
        try {
            Method method = type.getDeclaredMethod("getHandlerList");
            method.setAccessible(true);
            return (HandlerList) method.invoke(null);
        } catch (NoSuchMethodException e) {
            return handlerList(type.getSuperclass());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void callEvent(Event event) {
        // An event is dispatched on whatever thread calls this, without the check Bukkit makes
        // that an asynchronous event is not fired on the main thread and that a synchronous one is
        // not fired off it.
        List<Registration> list = new ArrayList<>(handlers.getOrDefault(event.getHandlers(), List.of()));
        list.sort(Comparator.comparing(Registration::priority));
        for (Registration registration : list) {
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException e) {
                registration.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getEventName() + " to " + registration.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Bukkit's services manager, registering a provider fires no ServiceRegisterEvent
        // here.
        services.computeIfAbsent(service, type -> new CopyOnWriteArrayList<>())
                .add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    /** The highest priority wins; among equals the earliest. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.getOrDefault(service, List.of()).stream()
                .max(Comparator.comparing(RegisteredServiceProvider::getPriority)).orElse(null);
    }

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "StandIn (MC: 1.20.4)"; }
    /**
     * This is fixed at false, whatever the server is set to, so every player looks like an
     * offline-mode player.
     */
    @Override public boolean getOnlineMode() { return false; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.online ? player : null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst()
                .orElseGet(() -> new StandInPlayer(this, null, id));
    }

    @Override public OfflinePlayer[] getOfflinePlayers() { return players.values().toArray(new OfflinePlayer[0]); }
    @Override public List<World> getWorlds() { return List.copyOf(worlds.values()); }
    @Override public World getWorld(String name) { return worlds.get(name.toLowerCase(Locale.ROOT)); }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == main; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }
    @Override public RegionScheduler getRegionScheduler() { return scheduler; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler; }

    /** One tick: waits (up to 5 s) for running async tasks, then runs the main-thread tasks due now. */
    public void tick() { scheduler.tick(); }

    /** Lets ticks pass: in real time (50 ms each) when realTime, else at once. */
    public void advance(int ticks) {
        if (realTime && !isPrimaryThread()) {
            pause(50L * ticks);
            return;
        }
        for (int i = 0; i < ticks; i++) {
            if (realTime) {
                pause(50);
            }
            tick();
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** realTime: queues a console line for {@link #run()}; otherwise runs it at once. */
    public void submit(String line) {
        if (realTime) {
            inbox.add(line);
        } else {
            execute(line);
        }
    }

    /** The realTime main loop on the calling thread: a tick every 50 ms, submitted lines in between, until stop. */
    public void run() {
        main = Thread.currentThread();
        long next = System.nanoTime();
        try {
            while (!stopped) {
                if (System.nanoTime() >= next) {
                    tick();
                    next = System.nanoTime() + 50_000_000L;
                }
                String line = inbox.poll(next - System.nanoTime(), TimeUnit.NANOSECONDS);
                if (line != null) {
                    execute(line);
                }
            }
        } catch (InterruptedException e) {
            shutdown();
        }
    }

    /** Runs one console action on the calling thread; errors are printed, never thrown. */
    public void execute(String line) {
        try {
            action(line);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            out.println("Error in '" + line + "': " + e.getMessage());
        } catch (Throwable t) {
            out.println("Error in '" + line + "': " + t);
            t.printStackTrace(out);
        }
    }

    private void action(String line) throws Exception {
        int space = line.indexOf(' ');
        String verb = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        String[] a = rest.isBlank() ? new String[0] : rest.trim().split("\\s+");
        StandInPlayer player = a.length == 0 ? null : players.get(a[0].toLowerCase(Locale.ROOT));
        switch (verb.startsWith("/") ? "/" : verb) {
            case "" -> {}
            case "/" -> dispatch(console, line.substring(1).split(" "));
            case "join" -> join(a);
            case "quit" -> {
                callEvent(new PlayerQuitEvent(online(player)));
                player.online = false;
                out.println(player.getName() + " left the game");
            }
            case "perm" -> known(player).grants.put(a[1].toLowerCase(Locale.ROOT), Boolean.parseBoolean(a[2]));
            case "tab" -> {
                String[] parts = rest.substring(rest.indexOf('/') + 1).split(" ", -1);
                PluginCommand command = getPluginCommand(parts[0]);
                List<String> completions = command == null || !command.getPlugin().isEnabled() ? List.of()
                        : command.tabComplete(online(player), parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                out.println("tab: " + String.join(", ", completions));
            }
            case "tp" -> online(player).teleport(new Location(world(a[1]), number(a[2]), number(a[3]), number(a[4])));
            case "walk" -> {
                Location from = online(player).getLocation();
                PlayerMoveEvent event = new PlayerMoveEvent(player, from, new Location(from.getWorld(),
                        number(a[1]), number(a[2]), number(a[3]), from.getYaw(), from.getPitch()));
                callEvent(event);
                if (!event.isCancelled()) {
                    player.location = event.getTo();
                }
            }
            case "damage" -> callEvent(new EntityDamageEvent(online(player)));
            case "die" -> {
                online(player).dead = true;
                callEvent(new PlayerDeathEvent(player));
            }
            case "respawn" -> {
                PlayerRespawnEvent event = new PlayerRespawnEvent(online(player), world("world").getSpawnLocation(), false, false);
                callEvent(event);
                player.location = event.getRespawnLocation();
                player.dead = false;
            }
            case "where" -> {
                Location at = known(player).location;
                out.println(player.getName() + " " + at.getWorld().getName() + " " + text(at.getX()) + " "
                        + text(at.getY()) + " " + text(at.getZ()));
            }
            case "block" -> world(a[0]).getBlockAt(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]))
                    .setType(Material.valueOf(a[4].toUpperCase(Locale.ROOT)));
            case "wait" -> advance((int) Math.round(number(a[0]) * 20));
            case "stop" -> shutdown();
            default -> {
                StandInPlayer sender = players.get(verb.toLowerCase(Locale.ROOT));
                if (verbs.containsKey(verb)) {
                    verbs.get(verb).run(a);
                } else if (rest.startsWith("/")) {
                    dispatch(online(sender), rest.substring(1).split(" "));
                } else {
                    out.println("Unknown action: " + line);
                }
            }
        }
    }

    /** Joins a known or new player (offline-mode UUID) at its last place, or at the spawn of "world". */
    private void join(String[] a) {
        StandInPlayer player = players.computeIfAbsent(a[0].toLowerCase(Locale.ROOT), key -> new StandInPlayer(this, a[0],
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + a[0]).getBytes(StandardCharsets.UTF_8))));
        if (player.online) {
            throw new IllegalArgumentException(player.getName() + " is already online");
        }
        List<String> options = Arrays.asList(a).subList(1, a.length);
        player.op = options.contains("op");
        player.locale = options.stream().filter(option -> !option.equals("op")).findFirst().orElse("en_us");
        if (player.location == null) {
            player.location = world("world").getSpawnLocation();
        }
        player.joins++;
        player.online = true;
        out.println(player.getName() + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    /** Runs a command typed as "label args..." (lower-cased label, as Bukkit passes it). */
    private void dispatch(CommandSender sender, String[] parts) {
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            command.execute(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
        }
    }

    private static StandInPlayer known(StandInPlayer player) {
        if (player == null) {
            throw new IllegalArgumentException("unknown player");
        }
        return player;
    }

    private static StandInPlayer online(StandInPlayer player) {
        if (!known(player).online) {
            throw new IllegalArgumentException(player.getName() + " is not online");
        }
        return player;
    }

    private World world(String name) {
        if (getWorld(name) == null) {
            throw new IllegalArgumentException("unknown world " + name);
        }
        return getWorld(name);
    }

    private static double number(String text) { return Double.parseDouble(text); }

    private static String text(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
