// Stand-in for the host's loader and single-player server start (Minecraft/NeoForge), not the real class: only what the start needs.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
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
    /** A survival player's reach: entities within 3 blocks of the eyes, blocks within 4.5. */
    private static final double ENTITY_REACH = 3.0, BLOCK_REACH = 4.5;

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
     * {@code hud} print the text the open screen or the HUD draws), a host action (see README:
     * give, tp, look, attack, use, release, hold, kill, summon, spawn, entities, inventory, frame), or a
     * command run as the player. Returns the lines printed for it (what the player was sent meanwhile).
     */
    public List<String> run(String line) {
        String text = line.strip();
        if (text.isEmpty() || !running) return List.of();
        syncClientPlayer();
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
                for (int i = 1; i < words.length; i++) {
                    int key = keyCode(words[i]);
                    boolean playing = minecraft.gui.screen() == null;
                    minecraft.pressKey(key);
                    if (playing) hostKey(key);
                }
                return printNewMessages();
            }
            case "hold" -> {
                int key = keyCode(words[1]);
                if (minecraft.gui.screen() == null) hostKey(key);
                minecraft.holdKey(key);
                tick(Integer.parseInt(words[2]));
                minecraft.releaseKey(key);
            }
            case "give" -> {
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getOptional(Identifier.parse(words[1]))
                        .orElseThrow(() -> new IllegalArgumentException("Unknown item " + words[1])), words.length > 2 ? Integer.parseInt(words[2]) : 1);
                Component name = stack.getHoverName();
                int count = stack.getCount();
                player.getInventory().placeItemBackInInventory(stack);
                player.sendSystemMessage(Component.translatableWithFallback("commands.give.success.single", "Gave %s %s to %s", count, name, player.getDisplayName()));
            }
            case "tp" -> {
                if (words.length == 2) nextTo(entityType(words[1]));
                else {
                    Vec3 to = position(words, 1);
                    player.teleportTo(player.level(), to.x, to.y, to.z, Set.of(), player.getYRot(), player.getXRot(), true);
                    follow();
                    player.sendSystemMessage(Component.translatableWithFallback("commands.teleport.success.location.single", "Teleported %s to %s, %s, %s",
                            player.getDisplayName(), to.x, to.y, to.z));
                }
            }
            case "look" -> face(position(words, 1));
            case "attack" -> attack();
            case "use" -> use();
            case "release" -> player.releaseUsingItem();
            case "kill" -> {
                player.kill(player.level());
                player.sendSystemMessage(Component.translatableWithFallback("commands.kill.success.single", "Killed %s", player.getDisplayName()));
            }
            case "summon" -> summon(entityType(words[1]), position(words, 2));
            case "spawn" -> {
                return print(List.of("[spawn] " + (spawnNaturally(entityType(words[1]), position(words, 2)) ? "joined" : "refused")));
            }
            case "entities" -> {
                return print(entities(words.length > 1 ? Double.parseDouble(words[1]) : 16.0));
            }
            case "inventory" -> {
                return print(inventory());
            }
            case "frame" -> {
                return print(frame());
            }
            case "click", "scroll" -> {
                double x = Double.parseDouble(words[1]), y = Double.parseDouble(words[2]);
                if (words[0].equalsIgnoreCase("click")) minecraft.click(x, y, words.length > 3 ? Integer.parseInt(words[3]) : 0);
                else minecraft.scroll(x, y, words.length > 3 ? Double.parseDouble(words[3]) : 1.0);
                return printNewMessages();
            }
            case "screen", "hud" -> {
                boolean screen = words[0].equalsIgnoreCase("screen");
                Screen open = minecraft.gui.screen();
                List<String> drawn = new ArrayList<>();
                drawn.add(screen ? "[screen] " + (open == null ? "none" : open.getClass().getSimpleName()) : "[hud]");
                GuiGraphicsExtractor graphics = screen ? minecraft.gui.extractScreen(-1, -1, 0.0F) : minecraft.gui.extractHud(DeltaTracker.ONE);
                for (String drawnText : graphics.textStrings()) drawn.add("  " + drawnText);
                return print(drawn);
            }
            default -> {
                command(text);
                return printNewMessages();
            }
        }
        return printNewMessages();
    }

    /** Prints the lines after what the player was sent, and returns them all. */
    private List<String> print(List<String> drawn) {
        List<String> lines = new ArrayList<>(printNewMessages());
        for (String drawnLine : drawn) out.println(drawnLine);
        out.flush();
        lines.addAll(drawn);
        return lines;
    }

    /** The host's own key mappings with no screen open: 1-9 pick the hotbar slot, F swaps the hands (on the server, as their packets do). */
    private void hostKey(int key) {
        if (key >= '1' && key <= '9') player.getInventory().setSelectedSlot(key - '1');
        if (key == 'F' && !player.isSpectator()) {
            ItemStack offhand = player.getOffhandItem();
            player.setItemInHand(InteractionHand.OFF_HAND, player.getMainHandItem());
            player.setItemInHand(InteractionHand.MAIN_HAND, offhand);
            player.stopUsingItem();
        }
    }

    private static EntityType<?> entityType(String id) {
        return BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id)).orElseThrow(() -> new IllegalArgumentException("Unknown entity " + id));
    }

    /** Three coordinates from words[from], each absolute or {@code ~}-relative to the player. */
    private Vec3 position(String[] words, int from) {
        double[] at = {player.getX(), player.getY(), player.getZ()};
        for (int i = 0; i < 3; i++) {
            String word = words[from + i];
            at[i] = word.startsWith("~") ? at[i] + (word.length() > 1 ? Double.parseDouble(word.substring(1)) : 0.0) : Double.parseDouble(word);
        }
        return new Vec3(at[0], at[1], at[2]);
    }

    /** Puts the player beside the nearest entity of the type, on his side of it, facing it. */
    private void nextTo(EntityType<?> type) {
        Entity target = player.level().entityList().stream().filter(e -> e.getType() == type && e != player)
                .min(Comparator.comparingDouble(player::distanceToSqr)).orElseThrow(() -> new IllegalArgumentException("No " + type + " in " + player.level()));
        Vec3 away = new Vec3(player.getX() - target.getX(), 0.0, player.getZ() - target.getZ());
        Vec3 at = target.position().add((away.lengthSqr() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : away.normalize()).scale(target.getBbWidth() / 2 + 1.0));
        player.teleportTo(player.level(), at.x, at.y, at.z, Set.of(), player.getYRot(), player.getXRot(), true);
        face(target.getBoundingBox().getCenter());
        player.sendSystemMessage(Component.translatableWithFallback("commands.teleport.success.entity.single", "Teleported %s to %s", player.getDisplayName(), target.getDisplayName()));
    }

    /** Turns the player to face the point (his eyes on it), the client's player with him. */
    private void face(Vec3 point) {
        Vec3 look = point.subtract(player.getEyePosition());
        player.setYRot((float) Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG - 90.0F);
        player.setXRot((float) -(Mth.atan2(look.y, look.horizontalDistance()) * Mth.RAD_TO_DEG));
        follow();
    }

    /** The client's player takes the server player's place and look, as the host's teleport packet gives them. */
    private void follow() {
        LocalPlayer local = minecraft.player;
        if (local != null) local.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
    }

    /** What the crosshair points at, as the host picks it: an entity within reach, else a block within reach, else null. */
    private HitResult crosshair() {
        Vec3 eye = player.getEyePosition(), look = player.getLookAngle(), end = eye.add(look.scale(BLOCK_REACH));
        HitResult block = player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double blockDistanceSq = block.getType() == HitResult.Type.MISS ? BLOCK_REACH * BLOCK_REACH : eye.distanceToSqr(block.getLocation());
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(player, eye, end, player.getBoundingBox().expandTowards(look.scale(BLOCK_REACH)).inflate(1.0),
                e -> !e.isSpectator() && e.isPickable(), blockDistanceSq);
        if (entity != null) return eye.distanceToSqr(entity.getLocation()) <= ENTITY_REACH * ENTITY_REACH ? entity : null;
        return block.getType() == HitResult.Type.BLOCK ? block : null;
    }

    /** A left click: the entity under the crosshair is hit, or the block there is dug until it breaks; the arm swings. */
    private void attack() {
        HitResult hit = crosshair();
        if (hit instanceof EntityHitResult entity) player.attack(entity.getEntity());
        else if (hit instanceof BlockHitResult block) player.gameMode.destroyBlock(block.getBlockPos());
        player.swing(InteractionHand.MAIN_HAND);
        minecraft.player.swing(InteractionHand.MAIN_HAND);
    }

    /** A right click, each hand in turn until one acts: on the entity under the crosshair, else the block, else the held item in the air. */
    private void use() {
        HitResult hit = crosshair();
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            InteractionResult result = hit instanceof EntityHitResult entity ? player.interactOn(entity.getEntity(), hand)
                    : hit instanceof BlockHitResult block ? player.gameMode.useItemOn(player, player.level(), stack, hand, block) : InteractionResult.PASS;
            if (result.consumesAction() || hit instanceof BlockHitResult && result == InteractionResult.FAIL) return;
            if (!stack.isEmpty() && player.gameMode.useItem(player, player.level(), stack, hand).consumesAction()) return;
        }
    }

    /** The host's /summon: the entity made for a command there, a mob finalized (FinalizeSpawnEvent), then it joins the level. */
    private void summon(EntityType<?> type, Vec3 at) {
        ServerLevel level = player.level();
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        entity.snapTo(at.x, at.y, at.z);
        boolean cancelled = entity instanceof Mob mob && NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, at.x, at.y, at.z, EntitySpawnReason.COMMAND)).isSpawnCancelled();
        player.sendSystemMessage(!cancelled && level.addFreshEntity(entity)
                ? Component.translatableWithFallback("commands.summon.success", "Summoned new %s", entity.getDisplayName())
                : Component.translatableWithFallback("commands.summon.failed", "Unable to summon entity"));
    }

    /** One attempt of the host's natural spawner there: the type's placement rule, then the mob's position check, finalize and join. */
    private boolean spawnNaturally(EntityType<?> type, Vec3 at) {
        ServerLevel level = player.level();
        if (!SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.NATURAL, BlockPos.containing(at.x, at.y, at.z), level.getRandom())
                || !(type.create(level, EntitySpawnReason.NATURAL) instanceof Mob mob)) return false;
        mob.snapTo(at.x, at.y, at.z, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (NeoForge.EVENT_BUS.post(new MobSpawnEvent.PositionCheck(mob, level, EntitySpawnReason.NATURAL)).getResult() == MobSpawnEvent.PositionCheck.Result.FAIL) return false;
        return !NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, at.x, at.y, at.z, EntitySpawnReason.NATURAL)).isSpawnCancelled() && level.addFreshEntity(mob);
    }

    /** The living entities (name, health) and the items on the ground (item id, count) the client's player sees within the radius, nearest first. */
    private List<String> entities(double radius) {
        LocalPlayer local = minecraft.player;
        List<String> lines = new ArrayList<>(List.of("[entities]"));
        minecraft.level.getEntitiesOfClass(Entity.class, local.getBoundingBox().inflate(radius),
                        e -> e != local && (e instanceof LivingEntity || e instanceof ItemEntity) && local.distanceTo(e) <= radius).stream()
                .sorted(Comparator.comparingDouble(local::distanceTo))
                .forEach(e -> lines.add(String.format(Locale.ROOT, "  %s %s at %.1f %.1f %.1f, %.1f blocks", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()),
                        e instanceof LivingEntity living ? String.format(Locale.ROOT, "%s %.1f/%.1f", living.getName().getString(), living.getHealth(), living.getMaxHealth())
                                : stack(((ItemEntity) e).getItem()), e.getX(), e.getY(), e.getZ(), local.distanceTo(e))));
        return lines;
    }

    /**
     * The client's player's non-empty inventory slots in the host's numbering (0-8 the hotbar,
     * 9-35 the rest, 36-39 feet, legs, chest, head, 40 the off hand): slot, item id, count.
     */
    private List<String> inventory() {
        Inventory inventory = minecraft.player.getInventory();
        List<String> lines = new ArrayList<>(List.of("[inventory]"));
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (!inventory.getItem(slot).isEmpty()) lines.add("  " + slot + " " + stack(inventory.getItem(slot)));
        }
        return lines;
    }

    private static String stack(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + " " + stack.getCount();
    }

    /** One frame as the host draws it (the level's entities through their renderers, then the HUD): the vertices per entity type drawn. */
    private List<String> frame() {
        SubmitNodeStorage frame = minecraft.gameRenderer.renderFrame(DeltaTracker.ONE);
        minecraft.gui.extractHud(DeltaTracker.ONE);
        Map<String, Integer> vertices = new TreeMap<>();
        for (SubmitNodeStorage.Drawn drawn : frame.drawnEntities()) {
            vertices.merge(BuiltInRegistries.ENTITY_TYPE.getKey(drawn.entity().getType()).toString(), drawn.vertices(), Integer::sum);
        }
        List<String> lines = new ArrayList<>(List.of("[frame]"));
        vertices.forEach((type, count) -> lines.add("  " + type + " " + count + " vertices"));
        return lines;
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
            syncClientPlayer();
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

    /**
     * The host sends the player's inventory, attributes, health and the server's moves of it (a
     * teleport, a push) to its client as they change; so does the stand-in, each tick and before
     * each input line.
     */
    private void syncClientPlayer() {
        LocalPlayer local = minecraft.player;
        if (player == null || local == null) return;
        if (!local.position().equals(player.position())) local.setPos(player.getX(), player.getY(), player.getZ());
        local.getInventory().setSelectedSlot(player.getInventory().getSelectedSlot());
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!ItemStack.matches(stack, local.getInventory().getItem(slot))) local.getInventory().setItem(slot, stack.copy());
        }
        for (AttributeInstance attribute : player.getAttributes().getSyncableAttributes()) {
            AttributeInstance own = local.getAttribute(attribute.getAttribute());
            if (own != null) own.replaceFrom(attribute);
        }
        local.setHealth(player.getHealth());
        minecraft.gui.bossBars.clear();
        for (var bar : player.shownBossBars) if (bar.isVisible()) minecraft.gui.bossBars.add(bar);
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
