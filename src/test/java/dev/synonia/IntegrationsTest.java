// The optional integrations (prices, claims, placeholders, web maps, update check, metrics) on the stand-in server.
package dev.synonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.junit.jupiter.api.Test;

class IntegrationsTest extends ConsoleSession {
    /**
     * Warmup 0 lets a /home finish inside the same run call, so its charge and teleport lines can
     * be checked together.
     */
    static final String PRICES = """
            warmup:
              seconds: 0
            economy:
              enabled: true
              prices:
                home: 10.0
                sethome: 5.0
            """;

    /**
     * Counts literal, non-overlapping occurrences: quote keeps dots or quotes in part from acting
     * as regex, and limit -1 keeps trailing empty pieces, so "a,b," split on "," gives 3 pieces
     * and a count of 2.
     */
    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void pricesAreChargedRefusedRefundedAndBypassed() throws Exception {
        start(PRICES, "Vault");
        String out = run("join alex", "money alex 4", "alex /sethome base");
        assertTrue(out.contains("[alex] You need $5.00 for this."), out);
        // A balance of 12 pays $5.00 for sethome and leaves $7.00, short of the $10.00 home price,
        // so /home is refused and the balance stays at 7.
        out = run("money alex 12", "alex /sethome base", "alex /home base", "money alex");
        assertTrue(out.contains("[alex] Home base set") && out.contains("[alex] $5.00 was charged."), out);
        assertTrue(out.contains("[alex] You need $10.00 for this.") && out.contains("alex has $7.00"), out);
        // money sets the balance rather than adding to it: 30 minus the $10.00 home price gives
        // the $20.00 checked below.
        out = run("money alex 30", "alex /home base", "money alex");
        assertTrue(out.contains("[alex] Teleported to home base.") && out.contains("[alex] $10.00 was charged."), out);
        assertTrue(out.contains("alex has $20.00"), out);
        // With the bypass node both commands are free and the balance stays at $20.00; the node is
        // removed again in the same run.
        out = run("perm alex synonia.bypass.economy true", "alex /sethome two", "alex /home base", "money alex",
                "perm alex synonia.bypass.economy false");
        assertTrue(out.contains("[alex] Teleported to home base.") && out.contains("alex has $20.00"), out);
        assertFalse(out.contains("charged"), out);
        // A listener of another plug-in cancels the move, so Player.teleport returns false.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void on(PlayerTeleportEvent event) {
                event.setCancelled(true);
            }
        }, server.getPluginManager().getPlugin("Vault"));
        out = run("alex /home base", "money alex");
        // The balance is still $20.00 after the failed teleport, so a move that does not happen
        // costs nothing.
        assertTrue(out.contains("[alex] The teleport failed.") && out.contains("alex has $20.00"), out);
    }

    @Test
    void withoutVaultAndDyClaimHomesAreFreeAndAllowed() throws Exception {
        start(PRICES);
        String out = run("join alex", "alex /sethome base", "alex /home base");
        assertTrue(out.contains("[alex] Home base set") && out.contains("[alex] Teleported to home base."), out);
        assertFalse(out.contains("charged") || out.contains("claim"), out);
    }

    @Test
    void claimsGuardSetHomeHomeAndPublicHomesOfTheOwner() throws Exception {
        start("warmup:\n  seconds: 0\n", "DyClaim");
        // base is set before any claim exists; the claims are then drawn so that base lies in
        // bob's claim and far, at 100 64 100, lies in alex's.
        String out = run("join alex", "join bob", "alex /sethome base", "alex /publichome base",
                "claim world -10 -10 10 10 bob", "claim world 90 90 110 110 alex",
                "tp alex world 100 64 100", "alex /sethome far", "alex /publichome far",
                "tp alex world 5 64 5", "alex /sethome blocked", "alex /home base");
        // far is set inside alex's own claim, while blocked, at 5 64 5, and /home base both fall
        // in bob's claim and are refused.
        assertTrue(out.contains("[alex] Home far set"), out);
        assertTrue(out.contains("[alex] This claim does not let you set a home here."), out);
        assertTrue(out.contains("[alex] That claim does not let you in."), out);
        // bob owns the claim at base, but it is checked for alex, the home's owner; far is the reverse.
        out = run("bob /phome alex:base", "bob /phome alex:far", "where bob");
        assertTrue(out.contains("[bob] That claim does not let you in."), out);
        assertTrue(out.contains("[bob] Teleported to home alex:far.") && out.contains("bob world 100"), out);
    }

    @Test
    void placeholdersAreFilledForAPlayer() throws Exception {
        start("warmup:\n  seconds: 0\ncooldown:\n  home: 3600\n", "PlaceholderAPI");
        String out = run("join ann op", "join alex", "ann /setwarp market", "alex /sethome base", "alex /home base",
                "papi alex %dyhomes_homes% %dyhomes_limit% %dyhomes_warps% %dyhomes_cooldown_home% %dyhomes_cooldown_back%",
                "papi ann %dyhomes_limit%");
        // The five values come back space-joined on one line between line breaks: 1 home, a limit
        // of 3, 1 warp (ann's market), then the two cooldowns; ann is op and her limit reads
        // unlimited.
        assertTrue(out.contains("\n1 3 1 1h 0m 0s\n") && out.contains("\nunlimited\n"), out);
    }

    @Test
    void placeholdersCanBeSwitchedOff() throws Exception {
        start("integrations:\n  placeholderapi:\n    enabled: false\n", "PlaceholderAPI");
        String out = run("join alex", "papi alex %dyhomes_homes%");
        assertTrue(out.contains("%dyhomes_homes%"), out);
    }

    @Test
    void warpsAndPublicHomesAreMarkedOnEveryMapAndRedrawn() throws Exception {
        // public-homes puts ann's public home on the maps too, and each of the three map plug-ins
        // gets its own marker, hence counts of 3.
        start("maps:\n  public-homes: true\n", "BlueMap", "dynmap", "squaremap");
        String warp = "synonia_warp_market 'Warp market'";
        String out = run("join ann op", "ann /setwarp market", "ann /sethome base", "ann /publichome base",
                "wait 1", "markers");
        assertEquals(3, count(out, warp), out);
        assertEquals(3, count(out, "'Home ann:base'"), out);
        // Reloading dynmap drops its markers, leaving the warp on the other two maps.
        out = run("maps-reload dynmap", "markers");
        assertEquals(2, count(out, warp), out);
        // After 61 seconds with no command the warp is back on all three maps, so markers are
        // redrawn on a timer.
        out = run("wait 61", "markers");
        assertEquals(3, count(out, warp), out);
        out = run("ann /delwarp market", "wait 1", "markers");
        assertEquals(0, count(out, warp), out);
        assertEquals(3, count(out, "'Home ann:base'"), out);
    }

    /** Serves a version list with these release numbers (and a newer beta), starts with checks on, joins an admin and a player. */
    String update(String release) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // update URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The newer beta 9.0.0 comes first; the equal-release test expects it to be skipped, so
        // only release entries count.
        byte[] body = ("[{\"version_number\":\"9.0.0\",\"version_type\":\"beta\"},"
                + "{\"version_number\":\"" + release + "\",\"version_type\":\"release\"}]").getBytes(StandardCharsets.UTF_8);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            start("updates:\n  check: true\n  url: http://127.0.0.1:" + http.getAddress().getPort()
                    + "/v2/project/synonia/version\n");
            // wait 1 lets the update check run before ann and alex join; the server stops only
            // after run has returned.
            return run("wait 1", "join ann op", "join alex");
        } finally {
            http.stop(0);
        }
    }

    @Test
    void newerReleaseIsLoggedAndToldToAdmins() throws Exception {
        String out = update("1.2.0");
        assertTrue(out.contains("INFO [SynoNia] SynoNia 1.2.0 is available (running 1.0.0): https://modrinth.com/plugin/synonia"), out);
        assertTrue(out.contains("[ann] SynoNia 1.2.0 is out (you run 1.0.0): https://modrinth.com/plugin/synonia"), out);
        assertFalse(out.contains("[alex] SynoNia"), out);
    }

    @Test
    void equalReleaseIsNotAnnounced() throws Exception {
        String out = update("1.0.0");
        assertFalse(out.contains(" is available") || out.contains(" is out") || out.contains("Update check failed"), out);
    }

    static Set<Thread> metricsThreads() {
        // getAllStackTraces gives a snapshot of live threads; copying its keys into a HashSet
        // allows removeIf and the set subtraction below.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(thread -> !thread.getName().equals("bStats-Metrics"));
        return threads;
    }

    @Test
    void metricsStartAndStopWithThePlugin() throws Exception {
        // Threads left by earlier servers in this JVM are taken out, so only those this start made
        // are checked.
        Set<Thread> before = metricsThreads();
        start("");
        Set<Thread> started = metricsThreads();
        started.removeAll(before);
        assertFalse(started.isEmpty());
        assertTrue(Files.exists(folder.resolve("plugins/bStats/config.yml")));
        server.shutdown();
        for (Thread thread : started) {
            // Each new metrics thread gets up to 5 seconds to end after shutdown before it is
            // counted as still alive.
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    void metricsCanBeSwitchedOff() throws Exception {
        start("metrics:\n  enabled: false\n");
        assertFalse(Files.exists(folder.resolve("plugins/bStats/config.yml")));
    }
}
