/* Stand-in for the Paper server, written for HeliosCore: not Paper's code. */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Starts the stand-in server in run/ (or the folder given), loads HeliosCore from the plugin.yml on the class path,
 * and reads console lines until "stop".
 */
public final class Console {
    private static final String HELP = "Console lines: hcore ... (or any plugin command), join NAME, quit NAME, op NAME, deop NAME, as NAME <command>, stop";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = StandInServer.start(Path.of(args.length > 0 ? args[0] : "run"));
        try (InputStreamReader pluginYml = new InputStreamReader(
                Console.class.getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            server.enable(server.loadPlugin(pluginYml));
        }
        System.out.println("Stand-in server ready. " + HELP);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equalsIgnoreCase("stop"); line = input.readLine()) {
            try {
                handle(server, line.trim());
            } catch (RuntimeException exception) {
                exception.printStackTrace();
            }
        }
        server.stop();
        System.exit(0);
    }

    private static void handle(StandInServer server, String line) {
        String[] words = line.split(" +", 3);
        String verb = words[0].toLowerCase(Locale.ROOT);
        boolean playerVerb = verb.equals("join") || verb.equals("quit") || verb.equals("op") || verb.equals("deop") || verb.equals("as");
        if (line.isEmpty()) {
            return;
        }
        if (playerVerb && words.length < (verb.equals("as") ? 3 : 2)) {
            System.out.println(HELP);
            return;
        }
        switch (verb) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(words[1]);
            case "op", "deop" -> server.player(words[1]).setOp(verb.equals("op"));
            case "as" -> {
                StandInPlayer player = server.player(words[1]);
                if (!player.isOnline()) {
                    System.out.println(words[1] + " is not online.");
                } else if (!server.dispatch(player, words[2])) {
                    System.out.println("Unknown command: " + words[2]);
                }
            }
            default -> {
                if (!server.dispatch(server.console(), line)) {
                    System.out.println("Unknown command or console line: " + line + ". " + HELP);
                }
            }
        }
    }
}
