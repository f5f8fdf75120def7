package dev.synonia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SmokeTest extends ConsoleSession {
    @Test
    void homeIsListed() throws Exception {
        start("");
        String out = run("join alex", "alex /sethome base", "alex /homes");
        assertTrue(out.contains("[alex] base"), out);
    }
}
