/*
 * Finds the newest release on a version-list endpoint and reports it in the server log and to
 * admins who join. start registers the join listener and then calls reload. reload replaces any
 * running timer with a new one whose ticks each pass check to an async task. check parses the JSON
 * array, keeps the highest release by compare and stores it in latest. onJoin runs on the event
 * thread and only reads that volatile field, which is the only state the two threads share.
 */
package dev.synonia.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.synonia.SynoNia;
import dev.synonia.lang.MessageService;
import dev.synonia.scheduler.Scheduler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * While {@code updates.check} is on, asks Modrinth's version list ({@code updates.url}) off the main thread
 * at start and every six hours. A newer release is logged once and told to synonia.admin players on join.
 */
public class ModrinthUpdateChecker implements Listener {

    private final SynoNia plugin;
    private final MessageService messages;
    /**
     * Handle of the repeating timer, or null when none is scheduled; it is only read and written
     * inside the synchronized reload and cancel.
     */
    private Scheduler.Task task;
    /** The newest release when it is newer than the running version. */
    private volatile String latest;

    public ModrinthUpdateChecker(SynoNia plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    public void start() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        reload();
    }

    public synchronized void reload() {
        cancel();
        if (enabled()) {
            // Cancelling first means a reload never leaves two timers running. The first run comes
            // after 1 tick, and the period is 20 * 60 * 60 * 6 = 432000 ticks. The timer only
            // hands the work to an async task, so the HTTP wait never blocks the timer's thread.
            task = plugin.scheduler().runGlobalTimer(() -> plugin.scheduler().runAsync(this::check), 1L, 20L * 60 * 60 * 6);
        }
    }

    public synchronized void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private boolean enabled() {
        // With the key absent the check counts as on.
        return plugin.getConfig().getBoolean("updates.check", true);
    }

    private String url() {
        return plugin.getConfig().getString("updates.url", "https://api.modrinth.com/v2/project/synonia/version");
    }

    private void check() {
        String current = plugin.getDescription().getVersion();
        try {
            // A new client is built for each check, and the 5 s connect and 10 s request timeouts
            // bound how long the worker waits.
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
                    .send(HttpRequest.newBuilder(URI.create(url())).timeout(Duration.ofSeconds(10))
                            .header("User-Agent", "SynoNia/" + current).build(), HttpResponse.BodyHandlers.ofString());
            // A non-200 status is thrown so it ends in the same single warning as network and
            // parse errors.
            if (response.statusCode() != 200) {
                throw new IllegalStateException("HTTP " + response.statusCode());
            }
            // Starting from the running version means only strictly newer releases replace it, so
            // when none is newer, newest stays equal to current and nothing is logged.
            String newest = current;
            for (JsonElement element : JsonParser.parseString(response.body()).getAsJsonArray()) {
                String number = element.getAsJsonObject().get("version_number").getAsString();
                // Entries whose version_type is not release are skipped; an entry missing either
                // field throws, and the whole check fails.
                if ("release".equals(element.getAsJsonObject().get("version_type").getAsString())
                        && compare(number, newest) > 0) {
                    newest = number;
                }
            }
            // Logged once per new release, however often the check repeats.
            if (!newest.equals(current) && !newest.equals(latest)) {
                // The only assignment to latest, and it is never reset to null, so joins keep
                // hearing of the last release found.
                latest = newest;
                plugin.getLogger().info("SynoNia " + newest + " is available (running " + current + "): " + page());
            }
        } catch (Exception exception) {
            // A failure leaves latest as it was, so a notice from an earlier successful check
            // still reaches joining admins.
            plugin.getLogger().warning("Update check failed: " + exception);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The volatile field is read once so the null test and the message use the same value.
        String version = latest;
        // enabled() is checked again here, so turning updates.check off hides the notice at once
        // even though latest stays set.
        if (version != null && enabled() && event.getPlayer().hasPermission("synonia.admin")) {
            messages.send(event.getPlayer(), "update.available", Map.of(
                    "{current}", plugin.getDescription().getVersion(), "{version}", version, "{url}", page()));
        }
    }

    /** The project page for a Modrinth API address, else the address itself. */
    private String page() {
        return url().replaceFirst("^.*/project/([^/]+)/version.*$", "https://modrinth.com/plugin/$1");
    }

    /** Compares the leading dotted numbers: 1.10 &gt; 1.9.2, and 1.2.0-BETA equals 1.2. */
    static int compare(String a, String b) {
        String[] x = numbers(a);
        String[] y = numbers(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing part counts as 0: for 1.2 against 1.2.0 the third step compares 0 with 0
            // and the result is 0. A digit run too long for a long throws NumberFormatException,
            // which check reports as a failed check.
            int result = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static String[] numbers(String version) {
        // Takes the first dotted run of digits anywhere in the string: v2.1-rc3 gives [2, 1]. A
        // string with no digits gives an empty array, which compares equal to all zeros.
        Matcher matcher = Pattern.compile("\\d+(\\.\\d+)*").matcher(version);
        return matcher.find() ? matcher.group().split("\\.") : new String[0];
    }
}
