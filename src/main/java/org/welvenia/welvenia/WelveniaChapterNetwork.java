/*
 * Defines the two custom payloads on the "welvenia" network channel: a server-to-client View that
 * carries a mode and a chapter-view snapshot, and a client-to-server Action that carries a kind, a
 * step id, a page and a short string value. On the server, handle routes each incoming action to
 * the chapter, travel, profession or career-world code. Several branches then reply through send,
 * which builds a fresh View from WelveniaChapters.view. The two groups of int constants are
 * separate namespaces, so UPDATE and CONTINUE are both 0 but mean different things in different
 * payloads. Both codecs cap string lengths and check the view line count on write and on read.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaChapterNetwork {
    /**
     * View modes, carried in View.mode and chosen by whoever calls send.
     */
    public static final int UPDATE = 0;
    public static final int JOURNAL = 1;
    public static final int DIALOGUE = 2;
    public static final int SIDES = 3;
    public static final int TRAVEL = 4;
    public static final int SIDE_DIALOGUE = 5;
    public static final int PROFESSION = 6;
    /**
     * Action kinds, carried in Action.kind; the numbers reuse the values of the view modes above
     * but are never read from the same field.
     */
    public static final int CONTINUE = 0;
    public static final int INTERACT = 1;
    public static final int ENCOUNTER = 2;
    public static final int CANDLE = 3;
    public static final int OPEN_JOURNAL = 4;
    public static final int START = 5;
    public static final int ENTER_VILLAGE = 6;
    public static final int OPEN_SIDE = 7;
    public static final int OPEN_TRAVEL = 8;
    public static final int TRAVEL_TO = 9;
    public static final int TRAVEL_RETURN = 10;
    public static final int SIDE_RESPONSE = 11;
    public static final int PROFESSION_RESPONSE = 12;

    private WelveniaChapterNetwork() {}

    /**
     * PROFESSION views carry one line per profession trial, and at least 1 even when there are no
     * trials. Every other mode allows 3 lines, the same value as
     * WelveniaChapterProgress.PAGE_LINES.
     */
    static int maxViewLines(int mode) {
        return mode == PROFESSION
                ? Math.max(1, WelveniaProfessionTrials.ALL.size())
                : 3;
    }

    /**
     * Throws rather than clamping. An oversized list therefore fails encoding on the server, and a
     * bad count fails decoding before any list is allocated. For example, a non-PROFESSION view
     * with 4 lines is rejected, and so is a negative count.
     */
    static void validateViewLines(int mode, int lineCount) {
        if (lineCount < 0 || lineCount > maxViewLines(mode)) {
            throw new IllegalArgumentException("Invalid view line count for mode " + mode + ": " + lineCount);
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register under this version string, and changing the field order of
        // either codec changes the wire format they share.
        PayloadRegistrar registrar = event.registrar("1");
        // View travels only to clients, so it is registered here without a server handler.
        registrar.playToClient(View.TYPE, View.CODEC);
        registrar.playToServer(Action.TYPE, Action.CODEC, (Action payload, IPayloadContext context) -> {
            // Only ServerPlayer contexts are handled; any other player in the context is dropped
            // without a reply.
            if (context.player() instanceof ServerPlayer player) {
                handle(player, payload);
            }
        });
    }

    /**
     * Order matters here. SIDE_RESPONSE is dropped and PROFESSION_RESPONSE is forwarded first.
     * Next, the travel kinds sent inside the career world just leave it. Then the menu and
     * navigation kinds run without any step check. Only CONTINUE, INTERACT, ENCOUNTER, CANDLE and
     * unknown kinds reach the current-step comparison.
     */
    static void handle(ServerPlayer player, Action action) {
        if (action.kind() == SIDE_RESPONSE) {
            return;
        }
        if (action.kind() == PROFESSION_RESPONSE) {
            WelveniaProfessions.respond(player, action.step(), action.page(), action.value());
            return;
        }
        // Inside the career world, TRAVEL_TO, TRAVEL_RETURN and ENTER_VILLAGE all mean leave, so
        // this test must come before their own branches below.
        if (WelveniaCareerWorld.inside(player.level())
                && (action.kind() == TRAVEL_TO || action.kind() == TRAVEL_RETURN
                || action.kind() == ENTER_VILLAGE)) {
            WelveniaCareerWorld.leave(player);
            return;
        } else if (action.kind() == TRAVEL_TO) {
            try {
                // The value holds the destination index as text. A non-numeric value such as "abc"
                // throws and is swallowed, and an index that fails valid is skipped; in both cases
                // nothing is sent back.
                int index = Integer.parseInt(action.value());
                if (WelveniaTravelCatalog.valid(index)) {
                    WelveniaChapterTravel.explore(player, index);
                }
            } catch (NumberFormatException ignored) {
            }
            return;
        } else if (action.kind() == TRAVEL_RETURN) {
            WelveniaChapterWorld.returnFromSite(player);
            return;
        } else if (action.kind() == OPEN_TRAVEL) {
            WelveniaChapterTravel.menu(player);
            return;
        } else if (action.kind() == OPEN_SIDE) {
            WelveniaProfessions.journal(player);
            return;
        } else if (action.kind() == OPEN_JOURNAL) {
            WelveniaChapters.journal(player);
            return;
        } else if (action.kind() == START) {
            WelveniaChapters.start(player);
            return;
        } else if (action.kind() == ENTER_VILLAGE) {
            // Among the navigation kinds in this chain, only ENTER_VILLAGE sends an UPDATE view
            // itself.
            WelveniaChapterTravel.enter(player);
            send(player, UPDATE);
            return;
        }
        WelveniaChapterCatalog.Step current = WelveniaChapters.load(player).current();
        // A stale request is not applied: either there is no current step (not started or
        // finished), or the client's step id differs from the server's. Instead, it gets a fresh
        // UPDATE view so the client can resync.
        if (current == null || !current.id().equals(action.step())) {
            send(player, UPDATE);
            return;
        }
        switch (action.kind()) {
            // The client's page is passed on unchanged, and this branch sends no view itself.
            case CONTINUE -> WelveniaChapters.continueDialogue(player, action.step(), action.page());
            case INTERACT -> {
                // The interaction target is taken from the server's current step, never from the
                // payload.
                WelveniaChapters.interact(player, current.target());
                send(player, UPDATE);
            }
            case ENCOUNTER -> {
                WelveniaChapters.encounter(player);
                send(player, UPDATE);
            }
            case CANDLE -> {
                WelveniaChapters.candle(player, action.value());
                send(player, UPDATE);
            }
            default -> {}
        }
    }

    /**
     * The caller picks only the mode, and the state is rebuilt from the player's server-side
     * chapter data on every call.
     */
    public static void send(ServerPlayer player, int mode) {
        PacketDistributor.sendToPlayer(
                player,
                new View(mode, WelveniaChapters.view(player)));
    }

    /**
     * The encoder and decoder must list the fields in exactly the same order and use the same
     * maximum lengths, for example 128 for stepId and 2048 for each line.
     */
    public record View(int mode, WelveniaChapterView state) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<View> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "chapter_view"));
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of((buf, value) -> {
            WelveniaChapterView state = value.state();
            // The check runs before any field is written, so a bad line count throws without
            // leaving a partly written payload.
            validateViewLines(value.mode(), state.lines().size());
            buf.writeVarInt(value.mode());
            buf.writeUtf(state.stepId(), 128);
            buf.writeVarInt(state.chapter());
            buf.writeUtf(state.title(), 256);
            buf.writeUtf(state.objective(), 1024);
            buf.writeUtf(state.target(), 256);
            buf.writeBoolean(state.hasTarget());
            buf.writeInt(state.x());
            buf.writeInt(state.y());
            buf.writeInt(state.z());
            buf.writeUtf(state.condition(), 1024);
            buf.writeUtf(state.action(), 32);
            buf.writeVarInt(state.page());
            buf.writeVarInt(state.pages());
            buf.writeVarInt(state.puzzle());
            buf.writeBoolean(state.started());
            buf.writeBoolean(state.finished());
            buf.writeBoolean(state.paused());
            buf.writeVarInt(state.lines().size());
            for (String line : state.lines()) {
                buf.writeUtf(line, 2048);
            }
        }, buf -> {
            int mode = buf.readVarInt();
            String stepId = buf.readUtf(128);
            int chapter = buf.readVarInt();
            String title = buf.readUtf(256);
            String objective = buf.readUtf(1024);
            String target = buf.readUtf(256);
            boolean hasTarget = buf.readBoolean();
            int x = buf.readInt();
            int y = buf.readInt();
            int z = buf.readInt();
            String condition = buf.readUtf(1024);
            String action = buf.readUtf(32);
            int page = buf.readVarInt();
            int pages = buf.readVarInt();
            int puzzle = buf.readVarInt();
            boolean started = buf.readBoolean();
            boolean finished = buf.readBoolean();
            boolean paused = buf.readBoolean();
            int length = buf.readVarInt();
            // The count read from the wire is checked before it sizes the ArrayList, so a huge or
            // negative count throws instead of allocating.
            validateViewLines(mode, length);
            List<String> lines = new ArrayList<>(length);
            for (int index = 0; index < length; index++) {
                lines.add(buf.readUtf(2048));
            }
            return new View(mode, new WelveniaChapterView(stepId, chapter, title, objective, target,
                    hasTarget, x, y, z, condition, action, page, pages, puzzle, started, finished, paused, lines));
        });

        @Override
        public CustomPacketPayload.Type<View> type() {
            return TYPE;
        }
    }

    /**
     * Every field comes from the client. step is capped at 128 characters and value at 32, which
     * fits short tokens such as a travel index or the argument passed to candle.
     */
    public record Action(int kind, String step, int page, String value)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("welvenia", "chapter_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of((buf, value) -> {
            buf.writeVarInt(value.kind());
            buf.writeUtf(value.step(), 128);
            buf.writeVarInt(value.page());
            buf.writeUtf(value.value(), 32);
        }, buf -> new Action(buf.readVarInt(), buf.readUtf(128), buf.readVarInt(), buf.readUtf(32)));

        @Override
        public CustomPacketPayload.Type<Action> type() {
            return TYPE;
        }
    }
}
