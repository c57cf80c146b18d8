// Stand-in for the host's net.neoforged.neoforge.network.handling.IPayloadContext (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the payload's arrival. */
public interface IPayloadContext {
    /**
     * The player on the receiving side: the sending ServerPlayer for a payload sent to the
     * server, the client's own player for one sent to the client.
     */
    Player player();

    /** Runs the work on the receiving side's main thread (handlers already run there). */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);

    /** Sends a payload back to the side that sent this one. */
    void reply(CustomPacketPayload payload);
}
