// Stand-in for the dedicated game server and NeoForge's mod loader, run from the console. It constructs the @Mod
// class of every neoforge.mods.toml found in a class-path folder, posts RegisterCommandsEvent and
// ServerStartingEvent, then takes one line at a time (see the README):
//   join NAME DIMENSION X Y Z | move NAME X Y Z [DIMENSION] | tick N | pos NAME | grant NAME NODE
//   NAME /command ...  (or console /command ...)
// It prints every chat message as "NAME <- text", followed by the command of each clickable part.
// Options: --ezranks reports the ezranks mod as loaded; a file name reads the lines from that file.
package net.minecraft.server;

import com.cytarix.ezranks.EZRanksAPI;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class MinecraftServer {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<String, ServerLevel> levels = new HashMap<>();
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final List<Object> mods = new ArrayList<>();
    private final PrintStream out;

    public MinecraftServer(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        List<String> options = new ArrayList<>(List.of(args));
        MinecraftServer server = new MinecraftServer(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.start(options.remove("--ezranks"));
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                options.isEmpty() ? System.in : new FileInputStream(options.get(0)), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) server.run(line);
        }
        server.stop();
    }

    public void start(boolean ezranksLoaded) throws Exception {
        if (ezranksLoaded) ModList.get().add("ezranks");
        for (URL url : Collections.list(getClass().getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            List<Config> entries = new TomlParser().parse(url).get("mods");
            for (Config entry : entries) ModList.get().add(entry.get("modId"));
            Path root = Path.of(url.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, getClass().getClassLoader());
                    Mod mod = type.getAnnotation(Mod.class);
                    // Mods are created only through a public no-argument constructor. NeoForge can
                    // also pass a mod constructor its mod event bus or container, which this stub
                    // never does, so a mod that needs those arguments fails here with
                    // NoSuchMethodException.
                    if (mod != null && ModList.get().isLoaded(mod.value())) mods.add(type.getConstructor().newInstance());
                }
            }
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent());
    }

    public void stop() {
        // Stopping only unregisters the mods from the event bus. A NeoForge server also posts
        // stopping events such as ServerStoppingEvent, which this stub never posts.
        mods.forEach(NeoForge.EVENT_BUS::unregister);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.get(name);
    }

    public void tell(ServerPlayer player, Component message) {
        StringBuilder line = new StringBuilder(player.getName().getString()).append(" <- ").append(message.getString());
        appendClickCommands(message, line);
        out.println(line);
    }

    private static void appendClickCommands(Component component, StringBuilder line) {
        if (component.getStyle().clickEvent() instanceof ClickEvent.RunCommand click) {
            line.append("  {click: ").append(click.command()).append('}');
        }
        for (Component sibling : component.getSiblings()) appendClickCommands(sibling, line);
    }

    /** Handles one console line; errors are printed, not thrown. */
    public void run(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> {}
                // Joining again under a known name is a relog: a new player object with the same UUID.
                case "join" -> players.put(words[1], new ServerPlayer(this,
                        players.containsKey(words[1]) ? players.get(words[1]).getUUID() : UUID.randomUUID(), words[1], level(words[2]),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])));
                case "move" -> {
                    ServerPlayer player = player(words[1]);
                    player.teleportTo(words.length > 5 ? level(words[5]) : player.level(), Double.parseDouble(words[2]),
                            Double.parseDouble(words[3]), Double.parseDouble(words[4]), Set.of(), player.getYRot(), player.getXRot(), false);
                }
                case "tick" -> {
                    for (int tick = Integer.parseInt(words[1]); tick > 0; tick--) {
                        // Each tick posts only PlayerTickEvent.Post for each player. NeoForge also
                        // posts PlayerTickEvent.Pre, so handlers of Pre never run in this stub.
                        for (ServerPlayer player : List.copyOf(players.values())) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
                    }
                }
                case "pos" -> {
                    ServerPlayer player = player(words[1]);
                    out.println(words[1] + " is in " + player.level().name() + " at " + player.getX() + " " + player.getY() + " " + player.getZ());
                }
                case "grant" -> EZRanksAPI.grant(player(words[1]).getUUID(), words[2]);
                default -> {
                    if (words.length < 2 || !words[1].startsWith("/")) throw new IllegalArgumentException("Unknown line: " + line);
                    ServerPlayer player = words[0].equals("console") ? null : player(words[0]);
                    dispatcher.execute(line.substring(line.indexOf('/') + 1), new CommandSourceStack(this, player));
                }
            }
        } catch (Exception e) {
            out.println("Error: " + e.getMessage());
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("Unknown player: " + name);
        return player;
    }

    private ServerLevel level(String name) {
        return levels.computeIfAbsent(name, ServerLevel::new);
    }
}
