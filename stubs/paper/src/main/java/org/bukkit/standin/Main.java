// Stand-in for the Paper server (host runtime): the console program, java -jar paper-standin.jar <plugin.jar ...>.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Starts a server in the current directory on its own main thread, loads each plug-in jar (a plug-in after those it
 * depends on), enables them in that order, ticks 20 times a second and runs the lines of standard input on the main
 * thread between ticks. "stop", or the end of the input, disables the plug-ins and exits 0.
 */
public final class Main {
    private static final String EOF = new String("<eof>");

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path workDir = Path.of("").toAbsolutePath();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread serverThread = new Thread(() -> {
            int code;
            try {
                code = run(workDir, args, lines);
            } catch (Throwable t) {
                t.printStackTrace();
                code = 1;
            }
            System.exit(code);
        }, "Server thread");
        serverThread.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) lines.add(line);
        lines.add(EOF);
    }

    /** The jars in the given order, except that a plug-in comes after those it names in depend or softdepend. */
    private static List<String> loadOrder(String[] jars) {
        Map<String, String> jarOf = new HashMap<>();
        Map<String, List<String>> needs = new HashMap<>();
        for (String jar : jars) {
            try {
                PluginDescriptionFile d = JavaPluginLoader.getPluginDescription(new File(jar));
                jarOf.put(d.getName(), jar);
                needs.put(jar, Stream.concat(d.getDepend().stream(), d.getSoftDepend().stream()).toList());
            } catch (IOException | RuntimeException e) {
                needs.put(jar, List.of());   // loading it reports the fault
            }
        }
        List<String> left = new ArrayList<>(List.of(jars));
        List<String> order = new ArrayList<>();
        while (!left.isEmpty()) {
            String next = left.stream().filter(j -> needs.get(j).stream().noneMatch(d -> left.contains(jarOf.get(d))))
                    .findFirst().orElse(left.get(0));   // a dependency cycle: as given
            left.remove(next);
            order.add(next);
        }
        return order;
    }

    private static int run(Path workDir, String[] jars, LinkedBlockingQueue<String> lines) {
        Host host = Host.start(workDir);
        host.server().setRealtime(true);
        HostOutput.println("Starting the stand-in Paper server in " + workDir);
        for (String jar : loadOrder(jars)) {
            try {
                host.load(Path.of(jar));
            } catch (RuntimeException e) {
                HostOutput.println("[SEVERE] Could not load '" + jar + "': " + e);
            }
        }
        for (JavaPlugin plugin : host.plugins()) host.enable(plugin);
        HostOutput.println("Done! For help, type \"help\"");
        long period = TimeUnit.MILLISECONDS.toNanos(50);
        long next = System.nanoTime();
        try {
            while (true) {
                // Console lines run as they come; the tick runs when its time has come and no line waits.
                long wait = next - System.nanoTime();
                String line = wait > 0 ? lines.poll(wait, TimeUnit.NANOSECONDS) : lines.poll();
                if (line != null) {
                    if (line == EOF || !Console.execute(host, line)) {
                        HostOutput.println("Stopping the server");
                        host.stop();
                        HostOutput.println("Server stopped");
                        return 0;
                    }
                    continue;
                }
                host.tick(1);
                next += period;
                if (System.nanoTime() - next > TimeUnit.SECONDS.toNanos(2)) next = System.nanoTime();
            }
        } catch (InterruptedException e) {
            host.stop();
            return 1;
        }
    }
}
