// Stand-in for the host's net.minecraft.server.level.ServerLevel (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** A level on the server: it belongs to a MinecraftServer, keeps its players, saved data and forced chunks. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Set<Long> forcedChunks = new HashSet<>();
    /** The entities (players aside) that this level's players see, as the host's entity tracker keeps them. */
    private final Set<Entity> tracked = new HashSet<>();
    private LevelData.RespawnData respawnData;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.respawnData = LevelData.RespawnData.of(dimension, new BlockPos(0, 64, 0), 0.0F, 0.0F);
        if (OVERWORLD.equals(dimension)) {
            // The host's superflat preset: bedrock, two dirt, grass on top (y -61); players spawn on the grass.
            setGround(Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState());
            this.respawnData = LevelData.RespawnData.of(dimension, new BlockPos(0, -60, 0), 0.0F, 0.0F);
        }
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public long getSeed() {
        return server.getWorldSeed();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    public LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    public void setRespawnData(LevelData.RespawnData respawnData) {
        this.respawnData = respawnData;
    }

    // ---- chunks ----

    /** Forces or releases a chunk; true when that changed anything. */
    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = ChunkPos.pack(x, z);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    public Set<Long> getForcedChunks() {
        return Set.copyOf(forcedChunks);
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }

    // ---- players and entities ----

    @Override
    public List<ServerPlayer> players() {
        players.removeIf(ServerPlayer::isRemoved);
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : players()) if (filter.test(player)) out.add(player);
        return out;
    }

    /** Puts a player into this level (login, respawn or dimension change); it starts seeing the level's entities. */
    public void addNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        super.addFreshEntity(player);
        for (Entity entity : List.copyOf(tracked)) entity.startSeenByPlayer(player);
    }

    /** The player leaves this level and stops seeing its entities. */
    public void removePlayerImmediately(ServerPlayer player) {
        players.remove(player);
        removeEntity(player);
        for (Entity entity : List.copyOf(tracked)) entity.stopSeenByPlayer(player);
    }

    /** An entity was removed (killed, discarded): the players who saw it stop seeing it. */
    public void stopTracking(Entity entity) {
        if (tracked.remove(entity)) for (ServerPlayer player : players()) entity.stopSeenByPlayer(player);
    }

    /** Adds the entity unless a listener cancels its EntityJoinLevelEvent. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved()) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        if (entity instanceof ServerPlayer player) {
            addNewPlayer(player);
            return true;
        }
        // The players of this level start tracking it (view distance is not simulated).
        if (!super.addFreshEntity(entity)) return false;
        tracked.add(entity);
        for (ServerPlayer player : players()) entity.startSeenByPlayer(player);
        return true;
    }

    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        return addFreshEntity(entity);
    }

    // ---- particles ----

    /** Sends particles to the players in this level; returns how many players were sent them. */
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        return sendParticles(options, false, false, x, y, z, count, xDist, yDist, zDist, speed);
    }

    public <T extends ParticleOptions> int sendParticles(T options, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        sentParticles().add(new Particles(options, x, y, z, count, xDist, yDist, zDist, speed));
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T options, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        if (player.level() != this) return false;
        sentParticles().add(new Particles(options, x, y, z, count, xDist, yDist, zDist, speed));
        return true;
    }

    // ---- ticking ----

    /** One server tick: time moves on, then each entity ticks between EntityTickEvent Pre and Post. */
    public void tick(BooleanSupplier haveTime) {
        tickTime();
        for (Entity entity : entityList()) {
            if (entity.isRemoved() || entity instanceof ServerPlayer) continue;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
            entity.tickCount++;
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        purgeRemoved();
    }

    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> list = players();
        return list.isEmpty() ? null : list.get(getRandom().nextInt(list.size()));
    }

    public UUID randomUuid() {
        return UUID.randomUUID();
    }
}
