// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * The client's copy of the level it is in (client side: isClientSide() is true). It holds the
 * client's own entities (the local player); since server and client share one JVM, the entities
 * of the server level of the same dimension are shown through it as the host's entity packets
 * would (the local player stands for its server player).
 */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private Level shown;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.connection = connection;
        if (connection != null) connection.setLevel(this);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    @Override
    public RegistryAccess registryAccess() {
        return connection != null ? connection.registryAccess() : super.registryAccess();
    }

    /** Shows the entities of this server level (same dimension) as the client's. */
    public void showEntitiesOf(Level serverLevel) {
        this.shown = serverLevel;
    }

    /** The host's time packet, sent on joining a level and every second after: the clock takes the server level's times. */
    public void setTimeFromServer(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    /** One client tick of the client's own entities (the server ticks its own): each ticks between EntityTickEvent Pre and Post. */
    public void tickEntities() {
        tickTime();
        if (shown != null && shown.getGameTime() % 20 == 0) setTimeFromServer(shown.getGameTime(), shown.getDayTime());
        for (Entity entity : super.entityList()) {
            if (entity.isRemoved()) continue;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
            entity.tickCount++;
            entity.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
        purgeRemoved();
    }

    /** Every entity the client knows in this level. */
    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    /** The client's own entities, then the shown server level's, those of the same UUID left out. */
    @Override
    public List<Entity> entityList() {
        List<Entity> out = super.entityList();
        if (shown != null) for (Entity entity : shown.entityList()) if (super.getEntity(entity.getUUID()) == null) out.add(entity);
        return out;
    }

    /** The blocks of the shown server level, as the host's chunk packets give them to the client. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        return shown != null ? shown.getBlockState(pos) : super.getBlockState(pos);
    }

    @Override
    public Entity getEntity(int id) {
        for (Entity entity : entityList()) if (entity.getId() == id) return entity;
        return null;
    }

    @Override
    public Entity getEntity(UUID uuid) {
        Entity own = super.getEntity(uuid);
        return own != null || shown == null ? own : shown.getEntity(uuid);
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box) && filter.test(type.cast(entity))) out.add(type.cast(entity));
        }
        return out;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entityList()) if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) out.add(entity);
        return out;
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Player player : super.players()) if (player instanceof AbstractClientPlayer client) out.add(client);
        return out;
    }
}
