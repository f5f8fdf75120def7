/*
 * Drives the plug-in through console lines on a test server. Each test calls start with its own
 * config text, then run returns everything its lines printed, and the assertions search that text
 * for player and console messages. Some tests also read or overwrite the plug-in's data files, and
 * one calls SafetyCheck directly on placed blocks.
 */
package dev.synonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.synonia.model.Names;
import dev.synonia.teleport.SafetyCheck;
import dev.synonia.teleport.SafetyCheck.Result;

import java.nio.file.Files;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

class BackAdminRulesTest extends ConsoleSession {
    @Test
    void backReturnsAfterTeleportsAndDeathButNotToDisabledWorlds() throws Exception {
        // The list says VOID while the world used is void. The 40 position below can only print if
        // /back skips the death there, so the test expects the names to match without regard to
        // case.
        start("warmup:\n  seconds: 0\nback:\n  disabled-worlds: [VOID]\n");
        // Each where after a /back prints a return point. 10 is the spot left by tp, 20 the spot
        // left by /home, 30 the death spot, and 40 the spot left before the trip to void. The
        // stone placed at world 0 64 0 makes the last /back target blocked, so only the forced
        // /back moves alex there, which supplies the 0 case.
        String out = run("join alex", "alex /back", "alex /sethome base",
                "walk alex 10 64 10", "tp alex world 50 64 0", "alex /back", "where alex",
                "walk alex 20 64 20", "alex /home base", "alex /back", "where alex",
                "walk alex 30 64 30", "die alex", "respawn alex", "alex /back", "where alex",
                "walk alex 40 64 40", "tp alex void 0 64 0", "die alex", "respawn alex", "alex /back", "where alex",
                "block world 0 64 0 stone", "alex /back", "alex /back force", "where alex");
        // The first /back, before any move, gives the no-place message; the force hint comes from
        // the blocked target at the end.
        assertTrue(out.contains("[alex] There is no place to go back to.")
                && out.contains("[alex] Type /back force to go anyway."), out);
        // Checks 0, 10, 20, 30 and 40, five positions in all.
        for (int i = 0; i <= 40; i += 10) {
            assertTrue(out.contains("alex world " + i + " 64 " + i), out);
        }
    }

    @Test
    void infoCountsTheStoresAndShowsLockedWarps() throws Exception {
        start("");
        // The op flag lets alex run the admin commands /setwarp, /setspawn and /publichome.
        run("join alex op", "alex /sethome base", "alex /publichome base", "alex /setwarp hub", "alex /setspawn");
        String out = run("/synonia info");
        assertTrue(out.contains("[CONSOLE] SynoNia 1.0.0") && out.contains("[CONSOLE] Players with homes: 1, warps: 1,"
                + " public homes: 1, spawn: set, map layers: none"), out);
        // The unterminated list makes warps.yml unparsable. After the reload, info still counts
        // the one warp held in memory and marks the file locked, so a bad file does not wipe
        // loaded data.
        Files.writeString(data("warps.yml"), "warps: [");
        out = run("/synonia reload", "/synonia info");
        assertTrue(out.contains("warps: 1 (warps.yml locked)"), out);
    }

    @Test
    void reloadTakesGoodFilesAndKeepsTheRunningSettingsOnBadOnes() throws Exception {
        start("");
        run("join alex");
        // Writing config.yml replaces what start wrote, so OFFLINE is added again to keep the
        // update check off.
        Files.writeString(data("config.yml"), OFFLINE + "back:\n  enabled: false\n");
        String out = run("/synonia reload", "alex /back");
        assertTrue(out.contains("[CONSOLE] SynoNia reloaded.") && out.contains("[alex] /back is turned off."), out);
        // A warmup of -1 fails validation and the whole reload is refused, so back.enabled false
        // from the previous good reload stays in force.
        Files.writeString(data("config.yml"), OFFLINE + "warmup:\n  seconds: -1\n");
        out = run("/synonia reload", "alex /back");
        assertTrue(out.contains("[CONSOLE] The files were rejected") && out.contains("[alex] /back is turned off."), out);
    }

    @Test
    void setAppliesGoodValuesAndRejectsBadOnes() throws Exception {
        start("");
        run("join alex", "tp alex world 20 64 0");
        // 0 is applied and 5000 is refused. Because 0 stays in force, /back runs at once with no
        // Teleporting in message.
        String out = run("/synonia set warmup.seconds 0", "/synonia set warmup.seconds 5000", "alex /back");
        assertTrue(out.contains("[CONSOLE] warmup.seconds set to 0.") && out.contains("warmup.seconds = 5000 was rejected")
                && out.contains("[alex] Teleported back.") && !out.contains("Teleporting in"), out);
        // A value applied by set is also written back to config.yml.
        assertTrue(Files.readString(data("config.yml")).contains("seconds: 0"));
    }

    @Test
    void languageChoiceAnswersInTheNewLanguageAndRefusesUnknownCodes() throws Exception {
        start("language:\n  default: en\n");
        // Once tr is chosen, both the confirmation and the later /back reply come in Turkish. The
        // unknown code xx is refused with the list of known ones.
        String out = run("join alex", "alex /synonia language tr", "alex /back", "alex /synonia language xx");
        assertTrue(out.contains("[alex] Dil tr olarak ayarlandı.") && out.contains("[alex] Geri dönülecek bir yer yok.")
                && out.contains("[alex] Bilinmeyen dil: xx. Bilinenler: auto, en, tr."), out);
        assertTrue(Files.readString(data("players.yml")).contains("language: tr"));
    }

    @Test
    void languageFollowsDefaultUnlessAutoThenClientLocaleThenEnglish() throws Exception {
        start("");
        // With no default in the test's config, ayse's tr_tr client gets Turkish and bob's de_de
        // falls back to English, since only auto, en and tr are known.
        String out = run("join ayse tr_tr", "join bob de_de", "ayse /back", "bob /back");
        assertTrue(out.contains("[ayse] Geri dönülecek") && out.contains("[bob] There is no place"), out);
        // An explicit default overrides the client locale: after en, ayse gets English. After tr,
        // the console's own confirmation and bob's reply come in Turkish.
        out = run("/synonia set language.default en", "ayse /back", "/synonia set language.default tr", "bob /back");
        assertTrue(out.contains("[ayse] There is no place") && out.contains("[CONSOLE] language.default değeri tr yapıldı.")
                && out.contains("[bob] Geri dönülecek"), out);
    }

    @Test
    void namesAre1To32LettersDigitsUnderscoresOrDashes() {
        // 32 characters is the longest accepted name.
        assertTrue(Names.valid("a") && Names.valid("Ev_2-b") && Names.valid("x".repeat(32)));
        // Each of null, empty, 33 characters, a colon, a dot and a space is refused; the colon
        // matters because owner:home is how other players' homes are named.
        for (String bad : new String[] {null, "", "x".repeat(33), "alex:base", "a.b", "a b"}) {
            assertFalse(Names.valid(bad), bad);
        }
    }

    @Test
    void safetyCheckRefusesFeetInsideBlocksLavaOrFire() throws Exception {
        start("");
        run("block world 1 64 0 stone", "block world 2 64 0 lava", "block world 3 64 0 fire");
        // Traced through SafetyCheck: stone at the feet is solid, giving BLOCKED. Lava and fire
        // are not solid but hot, giving LAVA. Column 4 is untouched, so its ground lies within the
        // 3-block fall, giving SAFE.
        assertEquals(Result.BLOCKED, check(1));
        assertEquals(Result.LAVA, check(2));
        assertEquals(Result.LAVA, check(3));
        assertEquals(Result.SAFE, check(4));
    }

    private Result check(int x) {
        // Adding 0.5 places the location in the middle of block x, and 3 is the maximum fall.
        return SafetyCheck.check(new Location(server.getWorld("world"), x + 0.5, 64, 0.5), 3);
    }

    @Test
    void validatorWantsTogglesWholeNumbersAndRealPrices() throws Exception {
        start("");
        // yes and 1 are refused as toggles, and 2.5 is refused as a whole number while 3.0 passes
        // as one. A price of 2.5 is accepted.
        String out = run("/synonia set maps.dynmap yes", "/synonia set spawn.on-respawn 1", "/synonia set warmup.seconds 2.5",
                "/synonia set warmup.seconds 3.0", "/synonia set economy.prices.home 2.5");
        assertTrue(out.contains("maps.dynmap = yes was rejected") && out.contains("spawn.on-respawn = 1 was rejected")
                && out.contains("warmup.seconds = 2.5 was rejected") && out.contains("warmup.seconds set to 3.0.")
                && out.contains("economy.prices.home set to 2.5."), out);
        // The quoted 5 is a YAML string, not a number, so reload rejects the price.
        Files.writeString(data("config.yml"), OFFLINE + "economy:\n  prices:\n    home: \"5\"\n");
        assertTrue(run("/synonia reload").contains("economy.prices.home: expected a non-negative number"));
    }

    @Test
    void ranksGiveTheHighestHomeLimitAndLowestCooldownOfThoseHeld() throws Exception {
        start("""
                warmup:
                  seconds: 0
                cooldown:
                  home: 100
                ranks:
                  vip:
                    homes: 10
                    cooldown-percent: 50
                  mvp:
                    homes: 5
                    cooldown-percent: 20
                  god:
                    homes: 99
                    cooldown-percent: 0
                """);
        // alex holds vip and mvp but not god. The limit is the larger of 10 and 5, giving 1/10,
        // and the cooldown uses the smaller of 50% and 20%: 20% of 100 s is 20 s. The first /home
        // succeeds with no warmup and starts that cooldown, so the second /home is refused.
        String out = run("join alex", "perm alex synonia.rank.vip true", "perm alex synonia.rank.mvp true",
                "alex /sethome base", "tp alex world 20 64 0", "alex /home base", "alex /home base");
        assertTrue(out.contains("[alex] Home base set (1/10).") && out.contains("[alex] Wait 20s before"), out);
    }
}
