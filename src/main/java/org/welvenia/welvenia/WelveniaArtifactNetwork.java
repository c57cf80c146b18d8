/*
 * Declares the two custom payloads of the artifact screen and registers them under protocol
 * version 1: Action goes from client to server, View from server to client. The server passes each
 * Action sent by a ServerPlayer to WelveniaArtifacts.handle, while View is registered here without
 * a handler. Each codec writes and reads its fields in the same fixed order, so a new field must
 * be added to both lambdas together.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaArtifactNetwork {
    /**
     * The five codes are distinct, and each value from 0 to 4 encodes as a single varint byte.
     */
    public static final int OPEN = 0;
    public static final int EQUIP = 1;
    public static final int UNEQUIP = 2;
    public static final int REFRESH = 3;
    public static final int CLOSE = 4;

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Neither codec writes a version of its own, so a layout change needs a new version string
        // here.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(View.TYPE, View.CODEC);
        registrar.playToServer(Action.TYPE, Action.CODEC, (action, context) -> {
            // A context player that is not a ServerPlayer causes the action to be dropped
            // unhandled.
            if (context.player() instanceof ServerPlayer player) {
                WelveniaArtifacts.handle(player, action);
            }
        });
    }

    public record Action(int kind, String session, int revision,
                         int inventorySlot, int artifactSlot,
                         String expectedId) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "artifact_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
                (buf, action) -> {
                    buf.writeVarInt(action.kind);
                    buf.writeUtf(action.session, 64);
                    buf.writeVarInt(action.revision);
                    buf.writeVarInt(action.inventorySlot);
                    buf.writeVarInt(action.artifactSlot);
                    buf.writeUtf(action.expectedId, 80);
                },
                buf -> new Action(buf.readVarInt(), buf.readUtf(64),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readUtf(80)));

        @Override
        public Type<Action> type() {
            return TYPE;
        }
    }

    public record View(boolean show, String session, int revision, int level,
                       List<ItemStack> equipped, List<ItemStack> inventory,
                       String message) implements CustomPacketPayload {
        public static final Type<View> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "artifact_view"));
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of(
                (buf, view) -> {
                    // The lists carry no length on the wire, so the decoder assumes exactly 3
                    // equipped and 36 inventory stacks; any other size throws here before anything
                    // is written.
                    if (view.equipped.size() != 3 || view.inventory.size() != 36) {
                        throw new IllegalArgumentException("Invalid artifact snapshot");
                    }
                    buf.writeBoolean(view.show);
                    buf.writeUtf(view.session, 64);
                    buf.writeVarInt(view.revision);
                    buf.writeVarInt(view.level);
                    for (ItemStack stack : view.equipped) {
                        // The optional codec accepts empty stacks, so an empty slot keeps its
                        // position.
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
                    }
                    for (ItemStack stack : view.inventory) {
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
                    }
                    // A message over 64 characters fails to encode.
                    buf.writeUtf(view.message, 64);
                },
                buf -> {
                    boolean show = buf.readBoolean();
                    String session = buf.readUtf(64);
                    int revision = buf.readVarInt();
                    int level = buf.readVarInt();
                    List<ItemStack> equipped = new ArrayList<>(3);
                    List<ItemStack> inventory = new ArrayList<>(36);
                    for (int i = 0; i < 3; i++) equipped.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                    for (int i = 0; i < 36; i++) inventory.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                    // List.copyOf makes the decoded lists unmodifiable, and the message is read
                    // last, after all 39 stacks, just as it was written.
                    return new View(show, session, revision, level,
                            List.copyOf(equipped), List.copyOf(inventory), buf.readUtf(64));
                });

        @Override
        public Type<View> type() {
            return TYPE;
        }
    }

    private WelveniaArtifactNetwork() {
    }
}
