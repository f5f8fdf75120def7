package dev.synonia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.plugins.StandIns;
import standin.server.StandInServer;

/**
 * Starts the stand-in server in a temporary folder with the plug-in as the build left it in
 * target/classes, and runs console lines on it, stepping ticks instead of sleeping.
 */
abstract class ConsoleSession {
    /** Keeps test runs off the network; a test's own settings are added after it. */
    static final String OFFLINE = "updates:\n  check: false\n";

    @TempDir
    Path folder;
    StandInServer server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /** Starts with config.yml holding these settings (missing keys come from the bundled defaults). */
    void start(String config, String... with) throws IOException {
        Path data = folder.resolve("plugins/SynoNia");
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"), OFFLINE + config);
        server = new StandInServer(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8), false);
        for (String name : with) {
            server.install(StandIns.create(name), name, "1.0");
        }
        server.load(new File("target/classes"));
        server.enablePlugins();
    }

    /** Runs each line and returns all that was printed meanwhile. */
    String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.execute(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Asserts that each part was printed. */
    static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part + " missing in:\n" + out);
        }
    }

    Path data(String file) {
        return folder.resolve("plugins/SynoNia").resolve(file);
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.shutdown();
        }
    }
}
