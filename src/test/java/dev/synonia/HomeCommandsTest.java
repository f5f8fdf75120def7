// The home and public-home jobs and the rules under them, through the stand-in server's console.
package dev.synonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.synonia.api.event.HomeDeleteEvent;
import dev.synonia.api.event.HomeSetEvent;
import dev.synonia.api.event.SynoNiaTeleportEvent;

import java.nio.file.Files;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/**
 * Every test starts its own server through start, and has checks that each expected part appears
 * somewhere in the printed output.
 */
class HomeCommandsTest extends ConsoleSession {
    // "wait 0.05" lets the start's public-index rebuild finish before the index is used.
    static final String INSTANT = "warmup:\n  seconds: 0\n";
    /**
     * Path of alex's home file under the plug-in folder; the tests check that it is gone, read it,
     * and overwrite it.
     */
    static final String ALEX = "homes/bf20048c-a55a-322c-a100-5493e7b87286.yml";

    @Test
    void setHome() throws Exception {
        start(INSTANT + "homes:\n  disabled-worlds: [void]\n");
        // With no name, /sethome uses home. Base after moving replaces base, so names ignore case.
        // a.b is invalid, and void is refused until the bypass permission is granted, after which
        // sky fills 3/3. four hits the limit, and setting base again at 2 64 2 moves it a second
        // time. root, as op, has no limit.
        String out = run("join alex", "alex /sethome", "alex /sethome base", "walk alex 7 64 7", "alex /sethome Base",
                "alex /sethome a.b", "tp alex void 0 64 0", "alex /sethome sky",
                "perm alex synonia.bypass.worlds true", "alex /sethome sky", "alex /sethome four",
                "tp alex world 2 64 2", "alex /sethome base", "alex /home base", "where alex", "join root op",
                "root /sethome");
        has(out, "[alex] Home home set (1/3).", "[alex] Home base set (2/3).", "[alex] Home base moved here.",
                "[alex] Invalid name a.b", "[alex] Homes cannot be set in this world.", "[alex] Home sky set (3/3).",
                "[alex] You have reached your home limit (3).", "alex world 2 64 2",
                "[root] Home home set (1/unlimited).");
        // Splitting on the phrase gives one more piece than there are matches, so 3 pieces means
        // exactly two moves.
        assertEquals(2, out.split("Home base moved here").length - 1, out);
    }

    @Test
    void homeTeleports() throws Exception {
        start("");
        // A move to 5.9 stays inside block 5, so the warmup survives it. With base and far, a bare
        // /home lists the homes, but once a home named home exists a bare /home goes there. Damage
        // and a move to 8 64 9 each cancel a warmup. FAR finds far regardless of case. bob lacks
        // permission for alex:far, while root reaches it after alex has quit.
        String out = run("join alex", "join bob", "join root op", "alex /sethome base",
                "walk alex 5 64 5", "alex /home", "walk alex 5.9 64 5.9", "wait 3", "where alex",
                "walk alex 5 64 5", "alex /sethome far", "alex /home",
                "walk alex 9 64 9", "alex /sethome home", "alex /home", "damage alex",
                "alex /home FAR", "walk alex 8 64 9", "wait 3", "where alex",
                "alex /home", "wait 3", "where alex", "alex /home far", "wait 3", "where alex",
                "bob /home alex:far", "quit alex", "root /home alex:far", "where root");
        has(out, "[alex] Teleporting in 3s. Do not move.", "[alex] Teleported to home base.", "alex world 0 64 0",
                "[alex] Your homes (2/3):\n[alex] base, far", "[alex] Teleport cancelled: you were hurt.",
                "[alex] Teleport cancelled: you moved.", "alex world 8 64 9",
                "[alex] Teleported to home home.", "alex world 9 64 9", "[alex] Teleported to home far.",
                "alex world 5 64 5", "[bob] You do not have permission.", "[root] Teleported to home alex:far.",
                "root world 5 64 5");
    }

    @Test
    void unsafeHomeNeedsForceAndCooldownFollowsSuccess() throws Exception {
        start(INSTANT + "cooldown:\n  home: 30\n");
        // The void world has no ground under sky, so the safety check refuses it until force is
        // given. The first, refused /home starts no cooldown, because the forced one right after
        // it succeeds; only that success makes the third call wait 30 s.
        String out = run("join alex", "tp alex void 0 64 0", "alex /sethome sky", "tp alex world 0 64 0",
                "alex /home sky", "where alex", "alex /home sky force", "where alex", "alex /home sky force");
        has(out, "[alex] There is no ground below the destination.\n[alex] Type /home sky force to go anyway.",
                "alex world 0 64 0", "[alex] Teleported to home sky.", "alex void 0 64 0",
                "[alex] Wait 30s before doing that again.");
    }

    @Test
    void safetyRules() throws Exception {
        // A limit of 9 leaves room for the five homes below.
        start(INSTANT + "homes:\n  default-limit: 9\n");
        // This assumes ground whose top block is at y 63, below players standing at 64. Stone at 2
        // 65 2 fills box's head block. Lava at 4 63 4 is the first block under hot. From edge at y
        // 67 the drop is 67 - 1 - 63 = 3 and is allowed, while from high at y 68 it is 4 and
        // refused. Water at 1 66 1 turns wet's drop from 6 into 70 - 1 - 66 = 3.
        String out = run("join alex", "tp alex world 2 64 2", "alex /sethome box", "block world 2 65 2 stone",
                "tp alex world 4 64 4", "alex /sethome hot", "block world 4 63 4 lava",
                "tp alex world 6 67 6", "alex /sethome edge", "tp alex world 8 68 8", "alex /sethome high",
                "tp alex world 1 70 1", "alex /sethome wet", "block world 1 66 1 water",
                "alex /home box", "alex /home hot", "alex /home high", "alex /home edge", "alex /home wet");
        has(out, "[alex] The destination is blocked.", "[alex] There is lava or fire at the destination.",
                "[alex] The destination has a long drop.", "[alex] Teleported to home edge.",
                "[alex] Teleported to home wet.");
    }

    @Test
    void listHomes() throws Exception {
        start("");
        // Homes are listed sorted by name. bob may not list another player's homes, but the
        // console may; an unknown name is reported as not found.
        String out = run("join alex", "join bob", "alex /sethome shop", "alex /sethome base", "alex /homes",
                "bob /homes", "bob /homes alex", "/homes alex", "/homes nobody");
        has(out, "[alex] Your homes (2/3):\n[alex] base, shop", "[bob] You have no homes.",
                "[bob] You do not have permission.", "[CONSOLE] Homes of alex (2):\n[CONSOLE] base, shop",
                "[CONSOLE] Player nobody not found.");
    }

    @Test
    void deleteHome() throws Exception {
        start(INSTANT);
        // BASE deletes base regardless of case. The console has no homes of its own, so a bare
        // shop is refused while alex:shop works.
        String out = run("join alex", "alex /sethome base", "alex /sethome shop", "alex /delhome",
                "alex /delhome nope", "alex /delhome BASE", "alex /home base", "/delhome shop",
                "/delhome alex:shop", "alex /homes");
        has(out, "[alex] Usage: /delhome <name>", "[alex] No home named nope.", "[alex] Home base deleted.",
                "[alex] No home named base.", "[CONSOLE] Only players can do this.",
                "[CONSOLE] Home alex:shop deleted.", "[alex] You have no homes.");
        // Deleting the last home removes the file rather than leaving it empty.
        assertFalse(Files.exists(data(ALEX)));
    }

    @Test
    void publicHomeOpensClosesWithinLimit() throws Exception {
        start("public-homes:\n  max-per-player: 1\n");
        // With a limit of 1, b is refused while a is public. /publichome A toggles a back to
        // private, which ignores case and frees room for b.
        String out = run("wait 0.05", "join alex", "alex /sethome a", "alex /sethome b", "alex /publichome",
                "alex /publichome a", "alex /publichome b", "alex /publichome A", "alex /publichome b", "alex /phomes");
        has(out, "[alex] Usage: /publichome <home>", "[alex] Home a is now public.",
                "[alex] You can have at most 1 public homes.", "[alex] Home a is now private.",
                "[alex] Home b is now public.", "[alex] Public homes (1):\n[alex] alex:b");
    }

    @Test
    void visitPublicHomes() throws Exception {
        start(INSTANT);
        // Public homes list as owner:home sorted, and a name filters by owner regardless of case.
        // cy resolves by owner to cy's only public home. alex is both an owner and the name of
        // cy's home, and the home name wins, giving cy:alex again. bob:SHOP ignores case, while a
        // bare shop matches two owners and is refused with the choices.
        String out = run("wait 0.05", "join alex", "join bob", "join cy", "alex /sethome shop", "bob /sethome shop",
                "bob /sethome farm", "cy /sethome alex", "alex /publichome shop", "bob /publichome shop",
                "bob /publichome farm", "cy /publichome alex", "cy /phomes", "cy /phomes BOB", "cy /phome farm",
                "cy /phome cy", "cy /phome alex", "cy /phome bob:SHOP", "cy /phome shop", "cy /phome zzz");
        has(out, "[cy] Public homes (4):\n[cy] alex:shop, bob:farm, bob:shop, cy:alex",
                "[cy] Public homes (2):\n[cy] bob:farm, bob:shop", "[cy] Teleported to home bob:farm.",
                "[cy] Teleported to home cy:alex.\n[cy] Teleported to home cy:alex.",
                "[cy] Teleported to home bob:shop.",
                "[cy] Several public homes match shop; pick one:\n[cy] alex:shop, bob:shop",
                "[cy] No public home matches zzz.");
    }

    @Test
    void tabCompletion() throws Exception {
        start("");
        run("wait 0.05", "join alex", "join root op", "alex /sethome base", "alex /sethome barn", "alex /sethome camp",
                "alex /publichome camp");
        // The lines answer in order. Completion lists only matching names, sorted, and offers
        // force after a full home name. /phome offers only public homes, and a plain player gets
        // nothing for /homes, which the \s keeps as a trailing space. root gets player names and
        // other players' homes.
        assertEquals("""
                tab: barn, base
                tab: force
                tab: barn, base, camp
                tab: camp
                tab: alex:camp
                tab: alex
                tab:\s
                tab: alex, root
                tab: alex:camp
                tab: force
                """, run("tab alex /home b", "tab alex /home base ", "tab alex /delhome ", "tab alex /publichome c",
                "tab alex /phome ", "tab alex /phomes a", "tab alex /homes ", "tab root /homes ",
                "tab root /delhome alex:c", "tab alex /phome alex:camp f"));
    }

    @Test
    void listenerOfAnotherPluginCancels() throws Exception {
        // Vault is installed only to own the cancelling listener below.
        start(INSTANT, "Vault");
        run("join alex", "alex /sethome base");
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler void set(HomeSetEvent event) { event.setCancelled(true); }
            @EventHandler void delete(HomeDeleteEvent event) { event.setCancelled(true); }
            @EventHandler void go(SynoNiaTeleportEvent event) { event.setCancelled(true); }
        }, server.getPluginManager().getPlugin("Vault"));
        // Cancelled set, delete and teleport actions print nothing, so the only output is alex's
        // position and the unchanged list holding base.
        assertEquals("alex world 5 64 5\n[alex] Your homes (1/3):\n[alex] base\n", run("walk alex 5 64 5",
                "alex /sethome base", "alex /sethome new", "alex /delhome base", "alex /home base", "where alex",
                "alex /homes"));
        // The file still has base at x 0.0, so the cancelled move to 5 64 5 was never saved.
        assertTrue(Files.readString(data(ALEX)).contains("x: 0.0"));
    }

    @Test
    void unreadableHomesFileLocksAndFailedSaveChangesNothing() throws Exception {
        start("");
        Files.createDirectories(data("homes"));
        Files.writeString(data(ALEX), "homes: [broken\n");
        // The unreadable file locks alex's homes: /sethome is refused and the list shows none.
        String out = run("join alex", "alex /sethome a", "alex /homes");
        has(out, "SEVERE [SynoNia] Could not read", "[alex] Your home file cannot be read; ask an admin.",
                "[alex] You have no homes.");
        // The refused /sethome did not overwrite the broken file.
        assertEquals("homes: [broken\n", Files.readString(data(ALEX)));
        // gone points at nether, which is not loaded, so only /home gone should fail.
        Files.writeString(data(ALEX), "homes:\n  base: {world: world, x: 3.0, y: 64.0, z: 3.0}\n"
                + "  gone: {world: nether, x: 0.0, y: 64.0, z: 0.0}\n");
        // With the temporary path taken by a non-empty directory, the save cannot write it and
        // fails.
        Files.createDirectories(data(ALEX + ".tmp/keep"));
        // Quitting and joining again reloads the rewritten file. The trailing newline in the
        // expected list shows that b was not added after the failed save.
        out = run("quit alex", "join alex", "alex /sethome b", "alex /homes", "alex /home gone", "alex /home base",
                "wait 3", "where alex");
        has(out, "[alex] Could not save. Please tell an admin.", "[alex] Your homes (2/3):\n[alex] base, gone\n",
                "[alex] That world is not loaded.", "alex world 3 64 3");
    }

    @Test
    void publicIndexFollowsHomes() throws Exception {
        // data("") is the plug-in folder, created before start so a prepared index can be put in
        // place.
        Files.createDirectories(data(""));
        // The index names a home ghost that bob does not have, so the rebuild at start must drop
        // it.
        Files.writeString(data("public-homes.yml"), "homes:\n  '0': {owner: 8e289159-2034-3a16-96b9-9fa637848b3b,"
                + " owner-name: bob, home: ghost}\n");
        start(INSTANT);
        // Setting shop again at 4 64 4 keeps it public, and /phome shop then goes to the new spot.
        String out = run("join alex", "alex /sethome shop", "alex /publichome shop", "walk alex 4 64 4",
                "alex /sethome shop", "alex /phome ghost", "alex /phomes", "tp alex world 0 64 0", "alex /phome shop",
                "where alex");
        has(out, "[alex] No public home matches ghost.", "[alex] Public homes (1):\n[alex] alex:shop",
                "alex world 4 64 4");
        stop();
        // Deleting the index makes the next start rebuild it from the home files alone.
        Files.delete(data("public-homes.yml"));
        start(INSTANT);
        // alex has not joined since the restart, so the rebuilt entry shows the start of the
        // owner's id in place of a name.
        has(run("wait 1", "join cy", "cy /phomes"), "[cy] bf20048c:shop");
        // Deleting the home removes it from the listing and from the saved index file.
        out = run("join alex", "alex /delhome shop", "cy /phomes");
        has(out, "[cy] There are no public homes.");
        assertFalse(Files.readString(data("public-homes.yml")).contains("shop"));
    }
}
