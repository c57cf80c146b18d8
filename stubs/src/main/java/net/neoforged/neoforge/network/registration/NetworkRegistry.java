// Stand-in for the host's net.neoforged.neoforge.network.registration.NetworkRegistry (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The registered play payloads and the one connection of this JVM: the client plays as one
 * ServerPlayer (set by the loader with {@link #connect}). A payload sent either way is encoded
 * with its StreamCodec into a buffer, decoded again and handed to the receiving side's handler.
 * Handlers run on the calling thread; a payload sent while another is being handled is delivered
 * right after that handler returns, so the order of sending is kept.
 */
public final class NetworkRegistry {
    /** The way a payload travels. */
    public enum Direction {
        TO_CLIENT,
        TO_SERVER
    }

    private record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    private record Context(Player player, Direction arrivedAs) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            return CompletableFuture.completedFuture(task.get());
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            if (arrivedAs == Direction.TO_SERVER) {
                sendToClient((ServerPlayer) player, payload);
            } else {
                sendToServer(payload);
            }
        }
    }

    private static final Map<Identifier, Registration<?>> TO_CLIENT = new HashMap<>();
    private static final Map<Identifier, Registration<?>> TO_SERVER = new HashMap<>();
    private static final Map<Identifier, IPayloadHandler<?>> CLIENT_HANDLERS = new HashMap<>();
    private static final Deque<Runnable> PENDING = new ArrayDeque<>();
    private static boolean delivering;
    private static ServerPlayer connectedPlayer;
    private static Supplier<? extends Player> clientPlayer;

    private NetworkRegistry() {
    }

    /** Registers a payload type for one direction (handler null for client-bound payloads). */
    public static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction) {
        Map<Identifier, Registration<?>> map = direction == Direction.TO_CLIENT ? TO_CLIENT : TO_SERVER;
        if (direction == Direction.TO_SERVER && handler == null) {
            throw new IllegalArgumentException("Server-bound payload " + type.id() + " needs a handler");
        }
        if (map.putIfAbsent(type.id(), new Registration<>(type, codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered " + direction);
        }
    }

    /** Gives a client-bound payload type its client-side handler. */
    public static synchronized <T extends CustomPacketPayload> void registerClientHandler(CustomPacketPayload.Type<T> type,
            IPayloadHandler<T> handler) {
        if (CLIENT_HANDLERS.putIfAbsent(type.id(), handler) != null) {
            throw new IllegalStateException("Client payload handler for " + type.id() + " is already registered");
        }
    }

    /**
     * Connects the client: payloads sent to {@code serverPlayer} reach the client handlers with
     * {@code clientPlayer} as the context's player, and the client's payloads reach the server
     * handlers with {@code serverPlayer}.
     */
    public static synchronized void connect(ServerPlayer serverPlayer, Supplier<? extends Player> clientPlayer) {
        connectedPlayer = serverPlayer;
        NetworkRegistry.clientPlayer = clientPlayer;
    }

    public static synchronized void disconnect() {
        connectedPlayer = null;
        clientPlayer = null;
        PENDING.clear();
    }

    public static synchronized ServerPlayer connectedPlayer() {
        return connectedPlayer;
    }

    /** Forgets every registration (for a fresh start of the loader). */
    public static synchronized void reset() {
        TO_CLIENT.clear();
        TO_SERVER.clear();
        CLIENT_HANDLERS.clear();
        disconnect();
    }

    public static synchronized boolean isRegistered(Identifier id, Direction direction) {
        return (direction == Direction.TO_CLIENT ? TO_CLIENT : TO_SERVER).containsKey(id);
    }

    /** Sends a payload to a player's client; dropped when that player is not the connected one. */
    public static synchronized void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        Registration<?> registration = lookup(TO_CLIENT, payload, Direction.TO_CLIENT);
        if (target == null || target != connectedPlayer || clientPlayer == null) {
            return;
        }
        CustomPacketPayload copy = transfer(registration, payload, target);
        IPayloadHandler<?> handler = CLIENT_HANDLERS.get(registration.type().id());
        if (handler == null) {
            throw new IllegalStateException("No client handler registered for payload " + registration.type().id());
        }
        Player receiver = clientPlayer.get();
        deliver(() -> handle(handler, copy, new Context(receiver, Direction.TO_CLIENT)));
    }

    /** Sends a payload from the client to the server; dropped when no client is connected. */
    public static synchronized void sendToServer(CustomPacketPayload payload) {
        Registration<?> registration = lookup(TO_SERVER, payload, Direction.TO_SERVER);
        ServerPlayer sender = connectedPlayer;
        if (sender == null) {
            return;
        }
        CustomPacketPayload copy = transfer(registration, payload, sender);
        deliver(() -> handle(registration.handler(), copy, new Context(sender, Direction.TO_SERVER)));
    }

    private static Registration<?> lookup(Map<Identifier, Registration<?>> map, CustomPacketPayload payload,
            Direction direction) {
        Identifier id = payload.type().id();
        Registration<?> registration = map.get(id);
        if (registration == null) {
            throw new IllegalStateException("Payload " + id + " is not registered " + direction);
        }
        return registration;
    }

    /** Encodes the payload with its codec and decodes it again, as the wire would. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T transfer(Registration<T> registration, CustomPacketPayload payload,
            ServerPlayer connection) {
        ByteBuf wire = Unpooled.buffer();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(wire, connection.level().registryAccess());
        try {
            registration.codec().encode(buffer, (T) payload);
            T decoded = registration.codec().decode(buffer);
            if (wire.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + registration.type().id() + " left "
                        + wire.readableBytes() + " bytes unread after decoding");
            }
            return decoded;
        } finally {
            wire.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(IPayloadHandler<T> handler, CustomPacketPayload payload,
            IPayloadContext context) {
        handler.handle((T) payload, context);
    }

    private static void deliver(Runnable delivery) {
        PENDING.add(delivery);
        if (delivering) {
            return;
        }
        delivering = true;
        try {
            Runnable next;
            while ((next = PENDING.poll()) != null) {
                next.run();
            }
        } finally {
            delivering = false;
        }
    }
}
