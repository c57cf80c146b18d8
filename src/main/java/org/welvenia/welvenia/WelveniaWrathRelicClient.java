/*
 * Keeps a client-side cache of wrath relic cuts and the latest meter sent by the server, draws the
 * meter on the HUD, and turns cached cuts and players charging the relic into meshes for the world
 * renderer. The payload handlers fill `CUTS` and `meter`, and `tick` removes cuts that have
 * expired or lost their owner. `extract` builds a list of `Frame`s and stores it in the level
 * render state under `FRAMES`. `submit` reads that list back and emits each frame's faces,
 * positioned relative to the camera. `resetWorld` ties all cached state to one `ClientLevel` and
 * clears it whenever the level changes.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import org.welvenia.welvenia.WelveniaVolumeMesh.Face;
import org.welvenia.welvenia.WelveniaWrathRelicNetwork.Cancel;
import org.welvenia.welvenia.WelveniaWrathRelicNetwork.Cut;
import org.welvenia.welvenia.WelveniaWrathRelicNetwork.Meter;

/** Client cache and rendering for wrath relic cuts, windups and the HUD meter. */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaWrathRelicClient {
    /**
     * Keyed by cut id in insertion order, so the first key is always the oldest cut and is the one
     * evicted when the cache grows past 16.
     */
    private static final Map<UUID, Cut> CUTS = new LinkedHashMap<>();
    /**
     * Carries the meshes built in `extract` over to `submit` through the level render state.
     */
    private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(
        Identifier.fromNamespaceAndPath("welvenia", "wrath_relic_meshes")
    );
    /**
     * Level that the cached cuts and meter belong to, compared by identity in `resetWorld`.
     */
    private static ClientLevel world;
    /** Latest meter state received from the server. */
    private static Meter meter;
    /**
     * Game time when `meter` arrived; the HUD subtracts the ticks since then from `meter.rage()`
     * so the berserk countdown keeps running between packets.
     */
    private static long meterAt;

    @SubscribeEvent
    public static void register(RegisterClientPayloadHandlersEvent event) {
        // Resets the cache before storing the meter, so `meterAt` is read from the current level's
        // clock.
        event.register(Meter.TYPE, (payload, context) -> {
            Minecraft client = Minecraft.getInstance();
            if (client.level == null) return;
            resetWorld(client.level);
            meter = payload;
            meterAt = world.getGameTime();
        });
        // Removing an id that is not cached does nothing.
        event.register(Cancel.TYPE, (payload, context) -> CUTS.remove(payload.id()));
        event.register(Cut.TYPE, (payload, context) -> {
            Minecraft client = Minecraft.getInstance();
            if (client.level == null || client.player == null) return;
            resetWorld(client.level);
            // Paths must have between 2 and 17 points; anything else is dropped before it is
            // cached.
            if (payload.path().size() < 2 || payload.path().size() > 17) return;
            // Cuts starting more than 96 blocks from the local player are ignored.
            if (payload.path().getFirst().distanceToSqr(client.player.position()) > 96.0 * 96.0) {
                return;
            }
            for (Vec3 point : payload.path()) {
                // Reject non-finite points and points more than 18 blocks from the origin.
                if (!Double.isFinite(point.x) || !Double.isFinite(point.y)
                    || !Double.isFinite(point.z)
                    || point.distanceToSqr(payload.path().getFirst()) > 324.0) return;
            }
            // Re-sending an existing id replaces the payload but keeps its original age in the
            // eviction order; the loop then drops the oldest entries until at most 16 remain.
            CUTS.put(payload.id(), payload);
            while (CUTS.size() > 16) CUTS.remove(CUTS.keySet().iterator().next());
        });
    }

    /**
     * A level change, including to null when the client leaves a world, drops every cut and the
     * meter; `meterAt` is left as is but is not read while `meter` is null.
     */
    private static void resetWorld(ClientLevel level) {
        if (world != level) {
            CUTS.clear();
            meter = null;
            world = level;
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Runs even with no level loaded, so cached state is cleared on the first tick after
        // leaving a world.
        resetWorld(Minecraft.getInstance().level);
        if (world == null) return;
        // Drop expired cuts and cuts whose owner is gone, dead, or no longer holds the relic.
        CUTS.values().removeIf(cut -> {
            // Example: a 17-point path is kept while fewer than 33 ticks have passed since
            // `started`.
            Entity entity = world.getEntity(cut.owner());
            // Lifetime is path size + 15 ticks, matching the age bound in
            // WelveniaWrathRelicEffects.cut; the UUID check rejects a different entity found
            // under the cached owner.
            return world.getGameTime() - cut.started() > cut.path().size() + 15
                || !(entity instanceof Player player)
                || !entity.getUUID().equals(cut.ownerUuid())
                || !entity.isAlive()
                || !WelveniaWrathRelic.relic(player.getMainHandItem());
        });
    }

    @SubscribeEvent
    public static void layer(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
            Identifier.fromNamespaceAndPath("welvenia", "wrath_relic_meter"),
            (graphics, deltaTracker) -> {
                Minecraft client = Minecraft.getInstance();
                // The player is only dereferenced after the level check, and only when the meter
                // exists.
                if (!WelveniaCombatHud.visible(client)
                    || client.level == null
                    || meter == null
                    || !WelveniaWrathRelic.relic(client.player.getMainHandItem())) return;
                WelveniaCombatHudLayout.Rect bar = WelveniaCombatHudLayout.of(
                    graphics.guiWidth(),
                    graphics.guiHeight()
                ).weapon();
                // A zero-width rectangle means the layout has no room for the weapon bar, so
                // nothing is drawn.
                if (bar.w() == 0) return;
                // Remaining rage in ticks, based on time since the packet. Example: `rage` 200
                // received 30 ticks ago leaves 170, shown as "8.5s".
                long age = Math.max(0L, client.level.getGameTime() - meterAt);
                int rage = (int)Math.max(0L, meter.rage() - age);
                int left = bar.x(), top = bar.y();
                int segmentLeft = left + 5, segmentRight = bar.right() - 5;
                // Filled segments are clamped to 0..8 whatever hit count the server sends.
                int segments = 8, visibleHits = Math.clamp(meter.hits(), 0, segments);
                int accent = rage > 0 ? 0xffdbaf67 : 0xffd48d74;
                WelveniaCombatHud.plate(graphics, left, top, bar.w(), bar.h(), accent);
                String label = Component.translatable(rage > 0 ? "ui.welvenia.combat.berserk"
                    : "ui.welvenia.combat.wrath").getString();
                String value = rage > 0 ? String.format(Locale.ROOT, "%.1fs", rage / 20.0F)
                    : visibleHits + "/" + segments;
                WelveniaCombatHud.glyph(graphics, segmentLeft, top + 5, accent);
                // The label is trimmed to the space left after the right-aligned value and 12
                // pixels for the glyph and gap.
                graphics.text(
                    client.font,
                    WelveniaCombatHud.fit(
                        client.font,
                        label,
                        segmentRight - segmentLeft - 12 - client.font.width(value)
                    ),
                    segmentLeft + 9,
                    top + 3,
                    accent,
                    false
                );
                graphics.text(
                    client.font,
                    value,
                    segmentRight - client.font.width(value),
                    top + 3,
                    0xfff4eedb,
                    false
                );
                // Segment edges use integer division across the inner width, and `x1` is one pixel
                // short so neighbouring segments are separated. Example: a 100-pixel span gives
                // segment 0 from 0 to 11 and segment 1 starting at 25.
                for (int index = 0; index < segments; index++) {
                    int x0 = segmentLeft + index * (segmentRight - segmentLeft) / segments;
                    int x1 = segmentLeft + (index + 1) * (segmentRight - segmentLeft) / segments - 1;
                    // During berserk every segment is lit, regardless of the hit count.
                    graphics.fill(x0, top + 15, x1, top + 20, index < visibleHits || rage > 0 ? accent : 0xff384347);
                    // Shades the bottom pixel row of each segment.
                    graphics.fill(x0, top + 19, x1, top + 20, 0x520d1719);
                }
            }
        );
    }

    @SubscribeEvent
    public static void extract(ExtractLevelRenderStateEvent event) {
        LevelRenderState state = event.getRenderState();
        // A render state for any other level gets an empty list, so `submit` never draws meshes
        // that belong to a previous world.
        if (world != event.getLevel()) {
            state.setRenderData(FRAMES, List.of());
            return;
        }
        List<Frame> frames = new ArrayList<>();
        Vec3 camera = state.cameraRenderState.pos;
        // Running face count shared by cuts and windups and capped at 8000 in total.
        int faces = 0;
        float partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (Cut cut : CUTS.values()) {
            Vec3 origin = cut.path().getFirst();
            // Cuts whose origin is more than 80 blocks from the camera are skipped; for the rest,
            // the frustum test uses the box spanning the first and last path points, grown by 3
            // blocks.
            if (origin.distanceToSqr(camera) > 80.0 * 80.0) continue;
            AABB bounds = new AABB(
                origin, cut.path().getLast()
            ).inflate(3.0);
            if (!event.getFrustum().isVisible(bounds)) continue;
            // Age in ticks plus the partial tick, so the animation moves smoothly between game
            // ticks.
            List<Face> mesh = WelveniaWrathRelicEffects.cut(
                cut.path(), cut.awakened(), (world.getGameTime() - cut.started()) + partialTick
            );
            // `break` stops adding cuts once the cap would be exceeded; the windup loop still runs
            // and applies the same cap.
            if (faces + mesh.size() > 8000) break;
            faces += mesh.size();
            frames.add(new Frame(origin, mesh));
        }
        for (AbstractClientPlayer player : world.players()) {
            // Windups are built only for players within 48 blocks who are currently using an item.
            if (player.distanceToSqr(camera) >= 48.0 * 48.0 || !player.isUsingItem()) continue;
            if (player.getUseItem().getItem() instanceof WelveniaWrathRelicItem relic) {
                List<Face> mesh = WelveniaWrathRelicEffects.windup(
                    player.getLookAngle(),
                    player.getTicksUsingItem() + partialTick,
                    relic.awakened()
                );
                if (faces + mesh.size() > 8000) break;
                faces += mesh.size();
                // The windup mesh is relative to the player, so its frame origin is the
                // interpolated player position.
                frames.add(new Frame(player.getPosition(partialTick), mesh));
            }
        }
        // An immutable copy is stored so the render-thread consumer cannot alter the list.
        state.setRenderData(FRAMES, List.copyOf(frames));
    }

    @SubscribeEvent
    public static void submit(SubmitCustomGeometryEvent event) {
        // Null when no list has been stored under `FRAMES` for this render state.
        List<Frame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        if (frames == null) return;
        for (Frame frame : frames) {
            PoseStack pose = event.getPoseStack();
            pose.pushPose();
            // Meshes are built relative to each frame's origin, so the pose is shifted by origin
            // minus camera position.
            Vec3 offset = frame.origin().subtract(event.getLevelRenderState().cameraRenderState.pos);
            pose.translate(offset.x, offset.y, offset.z);
            WelveniaAwakenedActiveRender.submit(
                frame.faces(),
                pose,
                event.getSubmitNodeCollector()
            );
            // Popping after every frame keeps each translation from adding onto the next.
            pose.popPose();
        }
    }

    private record Frame(Vec3 origin, List<Face> faces) {
    }

    private WelveniaWrathRelicClient() {
    }
}
