// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** The client's copy of the level it is in (client side: isClientSide() is true). */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;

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

    /** One client tick of the entities: each ticks between EntityTickEvent Pre and Post, as on the server. */
    public void tickEntities() {
        tickTime();
        for (Entity entity : entityList()) {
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

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Player player : super.players()) if (player instanceof AbstractClientPlayer client) out.add(client);
        return out;
    }
}
