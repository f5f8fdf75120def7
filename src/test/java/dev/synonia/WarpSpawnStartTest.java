// Warps, spawn, first start and quit through the console, and the store rules they rest on.
package dev.synonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * Each test starts a server from config.yml text, drives it with console lines and checks the
 * output and the files that data resolves in the plug-in's folder.
 */
class WarpSpawnStartTest extends ConsoleSession {
    @Test
    void firstStartWritesFilesAndNextStartAddsMissingKeys() throws Exception {
        // A first start with no config.yml at all; no tick passes, so no update check runs.
        StandInServer first = new StandInServer(folder.toFile(), new PrintStream(OutputStream.nullOutputStream()), false);
        first.load(new File("target/classes"));
        first.enablePlugins();
        first.shutdown();
        has(Files.readString(data("config.yml")), "per-warp-permission: false");
        // Both language files must exist: reading a missing one throws.
        has(Files.readString(data("messages_tr.yml")) + Files.readString(data("messages_en.yml")), "zorla");
        File file = data("messages_en.yml").toFile();
        YamlConfiguration en = YamlConfiguration.loadConfiguration(file);
        // Setting a key to null removes it; the next start must write the default back, as the No
        // spawn is set line shows, while the edited warps.none text is kept.
        en.set("spawn.not-set", null);
        en.set("warps.none", "Nothing here yet.");
        en.save(file);
        // With use-world-spawn off, /spawn with no stored spawn reports it missing instead of
        // using the world spawn.
        start("spawn:\n  use-world-spawn: false\n");
        has(run("join alex", "alex /spawn", "alex /warps"), "[alex] No spawn is set.", "[alex] Nothing here yet.");
        // A config.yml holding some keys gains the others and keeps its own values.
        has(Files.readString(data("config.yml")), "use-world-spawn: false", "per-warp-permission: false");
    }

    @Test
    void warpsAreSetListedUsedAndDeleted() throws Exception {
        start("");
        // The second /setwarp differs only in case, so it moves the existing warp: the name keeps
        // its first spelling, Market, and the position becomes 20 64 -20, where alex ends up.
        String out = run("join admin op", "join alex", "tp admin world 10 64 10", "admin /setwarp Market",
                "tp admin world 20 64 -20", "admin /setwarp market", "admin /setwarp a.b", "admin /setwarp",
                "alex /setwarp x", "/setwarp x", "alex /warps", "alex /warp nope", "alex /warp MARKET", "wait 3",
                "where alex");
        has(out, "[admin] Warp Market set.", "[admin] Warp Market moved here.", "[admin] Invalid name a.b",
                "[admin] Usage: /setwarp", "[alex] You do not have permission.", "[CONSOLE] Only players",
                "[alex] Warps (1):\n[alex] Market", "[alex] No warp named nope.", "[alex] Teleporting in 3s",
                "[alex] Teleported to warp Market.", "alex world 20 64 -20");
        has(Files.readString(data("warps.yml")), "name: Market");
        // No ground lies under the abyss warp, so /warp abyss only warns until force is added.
        out = run("tp admin void 0 64 0", "admin /setwarp abyss", "alex /warp", "alex /warp abyss",
                "alex /warp abyss force", "wait 3", "where alex");
        // abyss comes before Market although 'M' precedes 'a' in char order, so the list is sorted
        // without regard to case.
        has(out, "[alex] Warps (2):\n[alex] abyss, Market", "[alex] There is no ground below",
                "[alex] Type /warp abyss force to go anyway.", "[alex] Teleported to warp abyss.", "alex void 0 64 0");
        out = run("alex /delwarp market", "/delwarp MARKET", "/delwarp market", "/delwarp", "alex /warp market");
        has(out, "[alex] You do not have permission.", "[CONSOLE] Warp Market deleted.",
                "[CONSOLE] No warp named market.", "[CONSOLE] Usage: /delwarp", "[alex] No warp named market.");
        assertFalse(Files.readString(data("warps.yml")).contains("Market"));
    }

    @Test
    void perWarpPermissionHidesWarpsWithoutTheirNode() throws Exception {
        start("");
        run("join admin op", "join alex", "admin /setwarp market", "admin /setwarp mine",
                "/synonia set warps.per-warp-permission true");
        // Without synonia.warp.mine alex sees no warp, cannot use market and gets an empty tab
        // list; granting the node shows mine only, while op admin sees both.
        String out = run("alex /warps", "alex /warp market", "tab alex /warp ", "perm alex synonia.warp.mine true",
                "alex /warps", "admin /warps");
        has(out, "[alex] There are no warps.", "[alex] No warp named market.", "tab: \n",
                "[alex] Warps (1):\n[alex] mine", "[admin] Warps (2):");
        has(run("/synonia set warps.per-warp-permission false", "alex /warps"), "[alex] Warps (2):");
    }

    @Test
    void spawnIsSetAndUsedOnCommandFirstJoinAndRespawn() throws Exception {
        start("");
        // Of the two spawns admin sets, the later one, 6 64 6, is where /spawn, bob's first join
        // and respawn lead.
        String out = run("join admin op", "join alex", "alex /setspawn", "/spawn", "tp admin world 5 64 -5",
                "admin /setspawn", "/synonia set spawn.set-world-spawn false", "tp admin world 6 64 6",
                "admin /setspawn", "alex /spawn", "wait 3", "where alex", "join bob", "wait 0.1", "where bob");
        has(out, "[alex] You do not have permission.", "[CONSOLE] Only players", "[admin] Spawn set at world 5 64 -5.",
                "[alex] Teleported to spawn.", "alex world 6 64 6", "bob world 6 64 6");
        has(run("tp bob world 20 64 20", "die bob", "respawn bob", "where bob"), "bob world 6 64 6");
        // The first /setspawn moved the world spawn, the second (set-world-spawn off) did not.
        has(run("/synonia set spawn.on-respawn false", "die bob", "respawn bob", "where bob"), "bob world 5 64 -5");
        has(run("tp bob world 20 64 20", "quit bob", "join bob", "wait 0.1", "where bob"), "bob world 20 64 20");
    }

    @Test
    void quitDropsPendingWarmupAndUnloadsHomes() throws Exception {
        start("");
        // /warp market starts a 3-second warmup, and quitting 1 second in leaves it pending.
        run("join admin op", "tp admin world 10 64 10", "admin /setwarp market", "join alex", "alex /sethome base",
                "alex /warp market", "wait 1", "quit alex");
        // Deleting the home files while alex is offline tests that quit dropped his homes from
        // memory: had they stayed, /homes would still list base.
        for (File home : data("homes").toFile().listFiles()) {
            Files.delete(home.toPath());
        }
        String out = run("join alex", "wait 3", "where alex", "alex /homes");
        // alex stays at 0 64 0 through the 3-second wait, so the dropped warmup never fires.
        has(out, "alex world 0 64 0", "[alex] You have no homes.");
        assertFalse(out.contains("Teleported"), out);
    }

    @Test
    void tabCompletesWarpDelwarpAndSpawn() throws Exception {
        start("");
        run("join admin op", "join alex", "admin /setwarp Market", "admin /setwarp mine");
        // Matching ignores case but keeps the stored spelling (MA gives Market), a warp name is
        // followed by force, and alex, lacking the delete permission, gets nothing for /delwarp.
        assertEquals("tab: Market\ntab: force\ntab: \ntab: Market, mine\ntab: force\n", run("tab alex /warp MA",
                "tab alex /warp Market f", "tab alex /delwarp ", "tab admin /delwarp m", "tab alex /spawn "));
    }

    @Test
    void unreadableWarpsFileLocksChangesButKeepsWarps() throws Exception {
        Files.createDirectories(data(""));
        // The file is not valid YAML; the plug-in must refuse to save rather than overwrite it, as
        // the next two lines check.
        Files.writeString(data("warps.yml"), "warps: [oops");
        start("");
        has(run("join admin op", "admin /setwarp spot"), "[admin] Could not save.");
        has(Files.readString(data("warps.yml")), "warps: [oops");
        // old has no name key and a world that is not loaded; it still loads, and using it reports
        // the world instead of failing.
        Files.writeString(data("warps.yml"), """
                warps:
                  market: {name: Market, world: world, x: 10.5, y: 64, z: 10.5}
                  old: {world: gone, x: 0, y: 64, z: 0}
                """);
        has(run("/synonia reload", "admin /warp market", "admin /warp old", "admin /setwarp spot"),
                "[admin] Teleported to warp Market.", "[admin] That world is not loaded.", "[admin] Warp spot set.");
        Files.writeString(data("warps.yml"), "warps: [oops");
        String out = run("/synonia reload", "admin /warps", "admin /delwarp market", "admin /setwarp spot");
        // Warps (3) counts market, old and spot kept from before the bad reload, so a failed read
        // keeps the loaded warps while refusing every change.
        has(out, "SEVERE [SynoNia] Could not read warps.yml", "[admin] Warps (3):", "[admin] Could not save.");
        assertFalse(out.contains("deleted") || out.contains("moved"), out);
        has(Files.readString(data("warps.yml")), "warps: [oops");
    }

    @Test
    void spawnFallsBackToWorldSpawnAndUnreadableFileLocksIt() throws Exception {
        Files.createDirectories(data(""));
        Files.writeString(data("spawn.yml"), "spawn: {world: gone, x: 7, y: 64, z: 7}");
        start("");
        // The stored spawn's world is not loaded, so /spawn falls back to the world spawn, the
        // centre of block 0 64 0; stone in that block makes it refuse until force.
        has(run("join alex", "wait 0.1", "tp alex world 9 64 9", "block world 0 64 0 stone", "alex /spawn",
                "alex /spawn force", "wait 3", "where alex"), "[alex] The destination is blocked.",
                "[alex] Type /spawn force to go anyway.", "[alex] Teleported to spawn.", "alex world 0.5 64 0.5");
        // With the fallback off, a spawn in an unloaded world counts as none.
        has(run("/synonia set spawn.use-world-spawn false", "alex /spawn"), "[alex] No spawn is set.");
        Files.writeString(data("spawn.yml"), "spawn: [");
        has(run("/synonia reload", "join admin op", "admin /setspawn"), "[admin] Could not save.");
        has(Files.readString(data("spawn.yml")), "spawn: [");
    }
}
