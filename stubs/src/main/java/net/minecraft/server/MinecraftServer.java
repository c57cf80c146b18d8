// Stand-in for the host's net.minecraft.server.MinecraftServer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server: its levels (by dimension), the player list, game rules and the tick counter. Each
 * tickServer posts ServerTickEvent Pre, ticks every level and player, then posts Post.
 */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final long worldSeed;
    private final ResourceManager resourceManager;
    private final StructureTemplateManager structureManager;
    private final Commands commands = new Commands();
    private RegistryAccess registryAccess = RegistryAccess.fromBuiltIn();
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(long worldSeed, ResourceManager resourceManager) {
        this.worldSeed = worldSeed;
        this.resourceManager = resourceManager;
        this.structureManager = new StructureTemplateManager(resourceManager);
    }

    /** Makes (or returns) the level for a dimension; the first one made is the overworld unless OVERWORLD is added. */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        ServerLevel overworld = levels.get(Level.OVERWORLD);
        // When OVERWORLD is absent, this falls back to the first level made. The host returns the
        // OVERWORLD entry alone, with no fallback.
        return overworld != null ? overworld : levels.values().stream().findFirst().orElse(null);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public long getWorldSeed() {
        return worldSeed;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public void setRegistryAccess(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean waitForShutdown) {
        // waitForShutdown is ignored here. The host's halt also joins the server thread when it is
        // true.
        running = false;
    }

    public boolean isSameThread() {
        // This is always true here, while the host compares the calling thread with its server
        // thread.
        return true;
    }

    /** Runs the task now (the stand-in has one thread). */
    public void execute(Runnable task) {
        task.run();
    }

    /** One server tick. */
    public void tickServer(BooleanSupplier haveTime) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, this));
        tickCount++;
        for (ServerLevel level : getAllLevels()) level.tick(haveTime);
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            if (!player.isRemoved()) player.doTick();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, this));
    }
}
