// Stand-in for the host's loader and single-player server start (Minecraft/NeoForge), not the real class: only what the start needs.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start: loads the mods once per JVM ({@link ModLoader}), then runs a single-player world as
 * the host does: a server with its levels, one player (the owner, operator level 4) logged in
 * with a headless client. Lines are fed to {@link #run(String)}: a command (leading slash
 * optional) run as that player, {@code tick N}, or {@code quit}. Everything the player is sent
 * (chat, action bar) is printed as text. {@link #main} reads the lines from standard input;
 * tests call {@link #start(PrintStream)} and {@link #run(String)} themselves.
 */
public final class Launcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(Launcher.class);
    private static final Pattern DIMENSION_FILE = Pattern.compile("data/([^/]+)/dimension/(.+)\\.json");
    public static final String PLAYER_NAME = "Dev";

    private final PrintStream out;
    private final ModLoader mods;
    private final MinecraftServer server;
    private ServerPlayer player;
    private final Minecraft minecraft;
    private int printed;
    /** Lines a player got before it died and was replaced, not printed yet. */
    private final List<String> carried = new ArrayList<>();
    private boolean running = true;

    private Launcher(PrintStream out, ModLoader mods, MinecraftServer server, ServerPlayer player, Minecraft minecraft) {
        this.out = out;
        this.mods = mods;
        this.server = server;
        this.player = player;
        this.minecraft = minecraft;
    }

    public static void main(String[] args) throws IOException {
        Launcher game = start(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (game.isRunning() && (line = in.readLine()) != null) {
            try {
                game.run(line);
            } catch (RuntimeException e) {
                LOGGER.error("'{}' failed", line.strip(), e);
                game.printNewMessages();
            }
        }
        if (game.isRunning()) game.stop();
    }

    /** {@link #start(PrintStream)} printing to standard output. */
    public static Launcher start() {
        return start(System.out);
    }

    /**
     * Loads the mods (the first time), starts a fresh server with its levels and logs the player
     * in. What the player is sent is printed to {@code out}.
     */
    public static synchronized Launcher start(PrintStream out) {
        ModLoader mods = ModLoader.load();
        MinecraftServer server = startServer();
        Minecraft minecraft = Minecraft.getInstance();
        ServerPlayer player = logIn(server, minecraft);
        Launcher game = new Launcher(out, mods, server, player, minecraft);
        LOGGER.info("Started: {} with levels {}, {} logged in (operator level {})", mods.summary(),
                server.levelKeys().stream().map(k -> k.identifier().toString()).toList(), PLAYER_NAME,
                player.getPermissionLevel());
        game.printNewMessages();
        return game;
    }

    /** The server as a dedicated/integrated server starts: commands, levels, lifecycle events. */
    private static MinecraftServer startServer() {
        ClassLoader loader = Launcher.class.getClassLoader();
        MinecraftServer server = new MinecraftServer(0L, ResourceManager.fromClasspath("data"));
        ServerResources.load(server.registryAccess(), loader);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        List<ServerLevel> levels = new ArrayList<>();
        levels.add(server.createLevel(Level.OVERWORLD));
        for (String file : ModDiscovery.dataFiles(loader, DIMENSION_FILE)) {
            var m = DIMENSION_FILE.matcher(file);
            if (!m.matches()) continue;
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath(m.group(1), m.group(2)));
            if (server.getLevel(key) == null) levels.add(server.createLevel(key));
        }
        for (ServerLevel level : levels) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    /** The owner joins: the client enters the world first, then the server places the player. */
    private static ServerPlayer logIn(MinecraftServer server, Minecraft minecraft) {
        ServerLevel overworld = server.overworld();
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
        BlockPos spawn = overworld.getRespawnData().pos();
        ServerPlayer player = new ServerPlayer(server, overworld, uuid, PLAYER_NAME);
        player.setPermissionLevel(4);
        player.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);

        ClientPacketListener connection = new ClientPacketListener();
        connection.setRegistryAccess(server.registryAccess());
        ClientLevel clientLevel = new ClientLevel(connection, overworld.dimension());
        clientLevel.showEntitiesOf(overworld);
        clientLevel.setTimeFromServer(overworld.getGameTime(), overworld.getDayTime());
        LocalPlayer local = new LocalPlayer(minecraft, clientLevel, connection, uuid, PLAYER_NAME);
        // The login packet gives the client's player the server player's entity id.
        local.setId(player.getId());
        local.snapTo(player.getX(), player.getY(), player.getZ());
        minecraft.join(connection, clientLevel, local);
        NetworkRegistry.connect(player, () -> minecraft.player);
        if (!NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(local, clientLevel)).isCanceled()) {
            clientLevel.addFreshEntity(local);
        }
        server.getPlayerList().placeNewPlayer(player);
        // A player of this server moved to another dimension: the client gets a level of that
        // dimension and its player enters it, as the host's respawn packet does.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerChangedDimensionEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer moved && moved.server == server && minecraft.player == local) {
                enterLevelOf(minecraft, moved);
            }
        });
        return player;
    }

    // ---- the handle ----

    /**
     * Runs one input line: {@code tick N}, {@code quit}, a client action ({@code key J [...]},
     * {@code click X Y [button]}, {@code scroll X Y [amount]} on the open screen; {@code screen} and
     * {@code hud} print the text the open screen or the HUD draws), or a command run as the
     * player. Returns the lines printed for it (what the player was sent meanwhile).
     */
    public List<String> run(String line) {
        String text = line.strip();
        if (text.isEmpty() || !running) return List.of();
        String[] words = text.split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "quit" -> {
                stop();
                return printNewMessages();
            }
            case "tick" -> {
                int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                tick(ticks);
                return printNewMessages();
            }
            case "key" -> {
                for (int i = 1; i < words.length; i++) minecraft.pressKey(keyCode(words[i]));
                return printNewMessages();
            }
            case "click", "scroll" -> {
                double x = Double.parseDouble(words[1]), y = Double.parseDouble(words[2]);
                if (words[0].equalsIgnoreCase("click")) minecraft.click(x, y, words.length > 3 ? Integer.parseInt(words[3]) : 0);
                else minecraft.scroll(x, y, words.length > 3 ? Double.parseDouble(words[3]) : 1.0);
                return printNewMessages();
            }
            case "screen", "hud" -> {
                List<String> lines = new ArrayList<>(printNewMessages());
                boolean screen = words[0].equalsIgnoreCase("screen");
                Screen open = minecraft.gui.screen();
                List<String> drawn = new ArrayList<>();
                drawn.add(screen ? "[screen] " + (open == null ? "none" : open.getClass().getSimpleName()) : "[hud]");
                GuiGraphicsExtractor graphics = screen ? minecraft.gui.extractScreen(-1, -1, 0.0F) : minecraft.gui.extractHud(DeltaTracker.ONE);
                for (String drawnText : graphics.textStrings()) drawn.add("  " + drawnText);
                for (String drawnLine : drawn) out.println(drawnLine);
                out.flush();
                lines.addAll(drawn);
                return lines;
            }
            default -> {
                command(text);
                return printNewMessages();
            }
        }
    }

    /** A key by its GLFW name without the GLFW_KEY_ prefix (J, ESCAPE, PAGE_DOWN...) or its code. */
    private static int keyCode(String name) {
        String key = name.toUpperCase(Locale.ROOT);
        if (key.matches("-?\\d{2,}")) return Integer.parseInt(key);
        if (key.length() == 1) return key.charAt(0);
        List<String> named = List.of("ESCAPE", "ENTER", "TAB", "BACKSPACE", "INSERT", "DELETE", "RIGHT", "LEFT", "DOWN", "UP", "PAGE_UP", "PAGE_DOWN", "HOME", "END");
        if (key.equals("SPACE")) return 32;
        int index = named.indexOf(key);
        if (index < 0) throw new IllegalArgumentException("Unknown key " + name);
        return 256 + index;
    }

    /** Runs a command (a leading slash is optional) as the player; returns the command's result. */
    public int command(String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        return server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
    }

    /** Advances the server, and then the client, by the given number of ticks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks && running; i++) {
            server.tickServer(() -> true);
            if (player.isDeadOrDying() && player.deathTime >= 20) respawn();
            syncInventory();
            minecraft.tick();
        }
    }

    /**
     * The headless client presses the death screen's respawn button once the death has played out:
     * the player list replaces the player (Clone, PlayerRespawnEvent) and the client follows it.
     */
    private void respawn() {
        carried.addAll(unread());
        player = server.getPlayerList().respawn(player, false);
        printed = 0;
        NetworkRegistry.connect(player, () -> minecraft.player);
        LocalPlayer local = minecraft.player;
        if (local == null) return;
        if (!local.level().dimension().equals(player.level().dimension())) enterLevelOf(minecraft, player);
        local.setHealth(local.getMaxHealth());
        local.snapTo(player.getX(), player.getY(), player.getZ());
    }

    /** The client gets a level of the server player's dimension and its player enters it, as the host's respawn packet does. */
    private static void enterLevelOf(Minecraft minecraft, ServerPlayer moved) {
        LocalPlayer local = minecraft.player;
        ServerLevel level = moved.level();
        ClientLevel next = new ClientLevel(minecraft.getConnection(), level.dimension());
        next.showEntitiesOf(level);
        next.setTimeFromServer(level.getGameTime(), level.getDayTime());
        minecraft.level.removeEntity(local);
        local.setLevel(next);
        local.snapTo(moved.getX(), moved.getY(), moved.getZ());
        minecraft.join(minecraft.getConnection(), next, local);
        if (!NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(local, next)).isCanceled()) next.addFreshEntity(local);
    }

    /** The host sends the player's inventory to its client as it changes; so does the stand-in, each tick. */
    private void syncInventory() {
        LocalPlayer local = minecraft.player;
        if (player == null || local == null) return;
        local.getInventory().setSelectedSlot(player.getInventory().getSelectedSlot());
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!ItemStack.matches(stack, local.getInventory().getItem(slot))) local.getInventory().setItem(slot, stack.copy());
        }
    }

    /** Stops the server as the host does, and leaves the client's world. */
    public void stop() {
        if (!running) return;
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) server.getPlayerList().remove(p);
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        server.halt(false);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        minecraft.disconnect();
        NetworkRegistry.disconnect();
        LOGGER.info("Server stopped after {} ticks", server.getTickCount());
    }

    /** Prints (and returns) the chat and action-bar lines the player got since the last call. */
    public List<String> printNewMessages() {
        List<String> lines = new ArrayList<>(carried);
        carried.clear();
        lines.addAll(unread());
        for (String text : lines) out.println(text);
        out.flush();
        return lines;
    }

    private List<String> unread() {
        List<ServerPlayer.Message> all = player.receivedMessages();
        List<String> lines = new ArrayList<>();
        for (; printed < all.size(); printed++) {
            ServerPlayer.Message message = all.get(printed);
            String prefix = "overlay".equals(message.kind()) ? "[action bar] " : "";
            lines.add(prefix + message.getString());
        }
        return lines;
    }

    public boolean isRunning() {
        return running;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public LocalPlayer localPlayer() {
        return minecraft.player;
    }

    /** What loading the mods registered (renderers, creative tab contents, ...). */
    public ModLoader mods() {
        return mods;
    }
}
