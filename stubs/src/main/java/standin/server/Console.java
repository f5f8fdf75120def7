// Stand-in server: the console. Usage: java -jar synonia-server.jar [--with A,B,...] PLUGIN.jar (in the server folder).
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.bukkit.plugin.java.JavaPlugin;
import standin.plugins.StandIns;

public final class Console {
    private Console() {}

    public static void main(String[] args) {
        int file = args.length > 1 && args[0].equals("--with") ? 2 : 0;
        if (args.length != file + 1) {
            System.err.println("Usage: java -jar synonia-server.jar [--with A,B,...] PLUGIN.jar");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File(System.getProperty("user.dir")), out, true);
        for (String name : file == 2 ? args[1].split(",") : new String[0]) {
            JavaPlugin plugin = StandIns.create(name);
            if (plugin == null) {
                out.println("Unknown stand-in plug-in: " + name);
            } else {
                server.install(plugin, name, "1.0");
            }
        }
        server.load(new File(args[file]));
        server.enablePlugins();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    server.submit(line);
                }
            } catch (IOException e) {
                out.println("Console input failed: " + e);
            }
            server.submit("stop");
        }, "StandIn console");
        reader.setDaemon(true);
        reader.start();
        server.run();
        System.exit(0);
    }
}
