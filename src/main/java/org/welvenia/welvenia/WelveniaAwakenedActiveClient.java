/*
 * Client side of the held-item active ability: a key press sends a use request to the server, and
 * server packets update a cooldown meter, visual cues, arrow flights and cancellations. Cues and
 * flights are kept in small insertion-ordered maps and pruned every client tick against the live
 * world. A HUD layer draws the meter, and frames built during render-state extraction are drawn
 * later in the custom geometry pass. All state is static and is wiped whenever the client level
 * object changes, so each handler and the tick call world() before touching it.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaAwakenedActiveClient {

    private static final KeyMapping.Category CATEGORY = new KeyMapping.Category(Identifier.fromNamespaceAndPath("welvenia", "awakenings"));
    /**
     * Default binding is R, registered under the mod's own key category.
     */
    private static final KeyMapping ACTIVE = new KeyMapping("key.welvenia.awakened_active", InputConstants.Type.KEYSYM, InputConstants.KEY_R, CATEGORY);
    /**
     * Keyed by cue token; insertion order lets the size cap evict the oldest entries first.
     */
    private static final Map<UUID, WelveniaAwakenedActiveNetwork.Cue> CUES = new LinkedHashMap<>();
    /**
     * Keyed by the arrow's entity id, so a later flight for the same arrow replaces the earlier
     * one.
     */
    private static final Map<Integer, WelveniaAwakenedActiveNetwork.Flight> FLIGHTS = new LinkedHashMap<>();
    /**
     * Key under which extract hands its frame list to submit through the level render state.
     */
    private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(Identifier.fromNamespaceAndPath("welvenia", "awakened_active_mesh"));
    private static ClientLevel world;
    /**
     * Last accepted meter snapshot; meterAt is the game time it arrived, and the HUD counts down
     * from it locally.
     */
    private static WelveniaAwakenedActiveNetwork.Meter meter;
    private static long meterAt;
    /**
     * Starts far enough in the past that the six-tick HUD flash cannot show before a real
     * feedback.
     */
    private static long feedbackAt = -100L;
    private static int feedbackKind = -1;

    /**
     * Uses the cue's own anchor point as the translation origin for its mesh.
     */
    static Vec3 grimosOrigin(WelveniaAwakenedActiveNetwork.Cue cue, ClientLevel world) { return cue.at(); }

    /**
     * True if any story client reports blocking; this suppresses key use, feedback sounds and
     * world rendering.
     */
    static boolean blocked() {
        return WelveniaLucerinaStoryClient.blocking() || WelveniaLetheiaStoryClient.blocking() || WelveniaDemonBossStoryClient.blocking() || WelveniaArteonStoryClient.blocking() || WelveniaEoranStoryClient.blocking() || WelveniaIveliaStoryClient.blocking() || WelveniaVaelithStoryClient.blocking() || WelveniaPrideStoryClient.blocking() || WelveniaAstralStoryClient.blocking() || WelveniaWrathStoryClient.blocking() || WelveniaNerakhStoryClient.blocking() || WelveniaEremiaStoryClient.blocking();
    }
    /**
     * Runs on any change of level, including to or from null, so nothing from an old level
     * survives.
     */
    private static void world(ClientLevel now) { if (world != now) { world = now; meter = null; feedbackAt = -100L; feedbackKind = -1; CUES.clear(); FLIGHTS.clear(); } }

    private static void feedback(WelveniaAwakenedActiveNetwork.Cue cue) {
        Minecraft c = Minecraft.getInstance();
        // Only the local player's own cue qualifies, matched by both UUID and entity id, with no
        // screen open, the player alive and the held item mapping to the same kind.
        if (world == null || c.player == null || c.gui.screen() != null || blocked() || !cue.ownerUuid().equals(c.player.getUUID()) || cue.owner() != c.player.getId() || !c.player.isAlive() || WelveniaAwakenedActives.kind(c.player.getMainHandItem()) != cue.kind()) return;
        long age = world.getGameTime() - cue.started();
        // Accepts cues from two ticks ahead to five ticks old; a cue started at 100 plays at time
        // 104 (age 4) but not at 106 (age 6).
        if (age < -2L || age > 5L) return;
        // Storing time and kind drives the brief accent flash in the HUD layer.
        feedbackAt = world.getGameTime();
        feedbackKind = cue.kind();
        SoundEvent sound = switch (cue.kind()) {
            case 0 -> SoundEvents.PLAYER_ATTACK_CRIT;
            case 1 -> SoundEvents.AMETHYST_BLOCK_HIT;
            case 2 -> SoundEvents.GENERIC_DRINK.value();
            case 3 -> SoundEvents.CHAIN_HIT;
            case 5 -> SoundEvents.AMETHYST_BLOCK_BREAK;
            default -> SoundEvents.AMETHYST_BLOCK_CHIME;
        };
        // Kind 2 is loudest at .22, kind 4 quietest at .12, and every other kind uses .18.
        float volume = cue.kind() == 2 ? .22F : cue.kind() == 4 ? .12F : .18F;
        float pitch = cue.kind() == 2 ? .8F : cue.kind() == 3 ? 1.6F : 1.45F;
        world.playLocalSound(cue.at().x, cue.at().y, cue.at().z, sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    @SubscribeEvent public static void keys(RegisterKeyMappingsEvent event) { event.registerCategory(CATEGORY); event.register(ACTIVE); }

    @SubscribeEvent public static void register(RegisterClientPayloadHandlersEvent event) {
        // Rejects a meter whose kind is outside -1 to the ability count minus one, whose cooldown
        // exceeds that ability's cooldown (zero allowed for kind -1), or whose channel or total
        // lies outside 0 to 100; a rejected packet leaves the previous meter in place.
        event.register(WelveniaAwakenedActiveNetwork.Meter.TYPE, (p, c) -> { WelveniaAwakenedActiveNetwork.Meter next = p; world(Minecraft.getInstance().level); if (world == null || next.kind() < -1 || next.kind() >= WelveniaAwakenedActives.ALL.size() || next.cooldown() < 0 || next.cooldown() > (next.kind() < 0 ? 0 : WelveniaAwakenedActives.ALL.get(next.kind()).cooldown()) || next.channel() < 0 || next.channel() > 100 || next.total() < 0 || next.total() > 100) return; meter = next; meterAt = world.getGameTime(); });
        // Drops every cue and flight of the cancelled owner, and clears the flash only when that
        // owner is the local player.
        event.register(WelveniaAwakenedActiveNetwork.Cancel.TYPE, (p, c) -> { WelveniaAwakenedActiveNetwork.Cancel done = p; CUES.values().removeIf(cue -> cue.ownerUuid().equals(done.owner())); FLIGHTS.values().removeIf(flight -> flight.ownerUuid().equals(done.owner())); Minecraft m = Minecraft.getInstance(); if (m.player != null && done.owner().equals(m.player.getUUID())) { feedbackAt = -100L; feedbackKind = -1; } });
        // Cues from another dimension or more than 84 blocks away (7056 is 84 squared) are
        // ignored. The sound plays only the first time a token arrives and only in phase 2, so a
        // resent token stays silent, and a repeated put keeps the entry's original place in the
        // eviction order.
        event.register(WelveniaAwakenedActiveNetwork.Cue.TYPE, (p, c) -> { WelveniaAwakenedActiveNetwork.Cue cue = p; Minecraft m = Minecraft.getInstance(); world(m.level); if (world == null || m.player == null || !WelveniaAwakenedActiveNetwork.valid(cue) || !cue.dimension().equals(world.dimension().identifier()) || m.player.distanceToSqr(cue.at()) > 7056D) return; boolean first = CUES.put(cue.token(), cue) == null; if (first && cue.phase() == 2) feedback(cue); while (CUES.size() > 20) CUES.remove(CUES.keySet().iterator().next()); });
        // Same dimension, distance and size-cap rules as cues, with the flight's origin as the
        // distance point.
        event.register(WelveniaAwakenedActiveNetwork.Flight.TYPE, (p, c) -> { WelveniaAwakenedActiveNetwork.Flight flight = p; Minecraft m = Minecraft.getInstance(); world(m.level); if (world == null || m.player == null || !WelveniaAwakenedActiveNetwork.valid(flight) || !flight.dimension().equals(world.dimension().identifier()) || m.player.distanceToSqr(flight.origin()) > 7056D) return; FLIGHTS.put(flight.arrow(), flight); while (FLIGHTS.size() > 20) FLIGHTS.remove(FLIGHTS.keySet().iterator().next()); });
    }

    /**
     * Drains every queued press in one tick, sending one use request per press when the player can
     * act and holds an item with an ability.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft c = Minecraft.getInstance(); world(c.level);
        while (ACTIVE.consumeClick()) if (world != null && c.player != null && c.gui.screen() == null && !blocked() && WelveniaAwakenedActives.kind(c.player.getMainHandItem()) >= 0) ClientPacketDistributor.sendToServer(new WelveniaAwakenedActiveNetwork.Use());
        if (world == null) return;
        // A cue ends when its age leaves the range from -2 up to its duration, when its owner is
        // missing, dead or has a different UUID, or when a living owner no longer holds an item of
        // the cue's kind.
        CUES.values().removeIf(cue -> { Entity e = world.getEntity(cue.owner()); long age = world.getGameTime() - cue.started(); return age < -2L || age >= cue.duration() || e == null || !e.isAlive() || !e.getUUID().equals(cue.ownerUuid()) || e instanceof LivingEntity living && WelveniaAwakenedActives.kind(living.getMainHandItem()) != cue.kind(); });
        // A flight lasts under 40 ticks and needs its owner alive and holding a kind 3 item. An
        // unseen arrow is tolerated only through age 8, and a visible one ends it once it is dead,
        // not an arrow, has a different UUID, or is over 34 blocks from the origin (1156 is 34
        // squared).
        FLIGHTS.values().removeIf(flight -> { Entity owner = world.getEntity(flight.owner()); Entity arrow = world.getEntity(flight.arrow()); long age = world.getGameTime() - flight.started(); return age < -2L || age >= 40L || owner == null || !owner.isAlive() || !owner.getUUID().equals(flight.ownerUuid()) || !(owner instanceof LivingEntity living) || WelveniaAwakenedActives.kind(living.getMainHandItem()) != 3 || arrow == null && age > 8L || arrow != null && (!(arrow instanceof AbstractArrow) || !arrow.isAlive() || !arrow.getUUID().equals(flight.arrowUuid()) || arrow.position().distanceToSqr(flight.origin()) > 1156D); });
    }

    /**
     * Returns the weapon rectangle as x, y, width, height.
     */
    static int[] hudBounds(int width, int height) { WelveniaCombatHudLayout.Rect rect = WelveniaCombatHudLayout.of(width, height).weapon(); return new int[]{rect.x(), rect.y(), rect.w(), rect.h()}; }

    @SubscribeEvent public static void layer(RegisterGuiLayersEvent event) {
        // Draws only for a meter of the held item's kind. Remaining time subtracts ticks since
        // arrival; a cooldown of 100 received at 500 shows 60 ticks, "3.0s", at time 540. The
        // flash alpha fades as 80 times (1 - flash/6), so 40 at flash 3. The gauge fills as 1 -
        // channel/total while channelling and 1 - cd/cooldown otherwise, with denominators held at
        // least 1. The MP text is drawn only if it fits beside the status with a 5 pixel gap.
        event.registerAboveAll(Identifier.fromNamespaceAndPath("welvenia", "awakened_active_hud"), (g, delta) -> { Minecraft c = Minecraft.getInstance(); if (!WelveniaCombatHud.visible(c) || world == null || meter == null || meter.kind() < 0 || meter.kind() != WelveniaAwakenedActives.kind(c.player.getMainHandItem())) return; WelveniaCombatHudLayout.Rect hud = WelveniaCombatHudLayout.of(g.guiWidth(), g.guiHeight()).weapon(); if (hud.w() == 0) return; int x = hud.x(), y = hud.y(), w = hud.w(), r = hud.right() - 4; WelveniaAwakenedActives.Ability ability = WelveniaAwakenedActives.ALL.get(meter.kind()); long elapsed = Math.max(0L, world.getGameTime() - meterAt); int cd = (int) Math.max(0L, meter.cooldown() - elapsed), channel = (int) Math.max(0L, meter.channel() - elapsed); int accent = switch (meter.kind()) { case 0 -> 0xFFD798DA; case 1 -> 0xFFC2B6DF; case 2 -> 0xFFB7C783; case 3 -> 0xFFD4B977; case 5 -> 0xFFACD9D8; default -> 0xFF94D4BB; }; WelveniaCombatHud.plate(g, x, y, w, hud.h(), accent); int text = x + 24; g.fill(x + 3, y + 3, x + 21, y + hud.h() - 3, 0xE810191C); g.fill(x + 3, y + 3, x + 4, y + hud.h() - 3, accent); long flash = world.getGameTime() - feedbackAt; if (feedbackKind == meter.kind() && flash >= 0L && flash < 6L) g.fill(x + 4, y + 3, x + 21, y + hud.h() - 3, ((int) (80D * (1D - flash / 6D))) << 24 | accent & 0x00FFFFFF); WelveniaCombatHud.key(g, c.font, ACTIVE, x + 5, y + 8, 15, accent); String name = Component.translatable("active.welvenia." + ability.id() + ".name").getString(), status = channel > 0 ? Component.translatable("active.welvenia.hud_channel").getString() : cd > 0 ? String.format(Locale.ROOT, "%.1fs", cd / 20F) : Component.translatable("active.welvenia.hud_ready").getString(), mp = "MP " + ability.mp(); int statusW = c.font.width(status), mpW = c.font.width(mp); g.text(c.font, WelveniaCombatHud.fit(c.font, name, r - text), text, y + 2, 0xFFF4EEDB, false); g.text(c.font, WelveniaCombatHud.fit(c.font, status, r - text), text, y + 11, channel > 0 ? 0xFFDBAF67 : cd > 0 ? 0xFFA9B8AC : accent, false); if (statusW + mpW + 5 <= r - text) g.text(c.font, mp, r - mpW, y + 11, 0xFFA9B8AC, false); WelveniaCombatHud.gauge(g, text, y + 20, r - text, channel > 0 ? 1F - channel / (float) Math.max(1, meter.total()) : 1F - cd / (float) Math.max(1, ability.cooldown()), accent); });
    }

    @SubscribeEvent public static void extract(ExtractLevelRenderStateEvent event) {
        var render = event.getRenderState();
        // An empty list, rather than no data, keeps submit from drawing stale frames while blocked
        // or in another level.
        if (world != event.getLevel() || blocked()) { render.setRenderData(FRAMES, java.util.List.of()); return; }
        // faces is a running total across both loops, capped at 10000 faces per frame.
        var frames = new ArrayList<Frame>(); var camera = render.cameraRenderState.pos; float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false); int faces = 0;
        for (var cue : CUES.values()) {
            // Skips cues over 80 blocks from the camera (6400 is 80 squared) or whose start-to-end
            // box, grown by 5 blocks, is outside the frustum.
            if (cue.at().distanceToSqr(camera) > 6400D || !event.getFrustum().isVisible(new AABB(cue.at(), cue.to()).inflate(5D))) continue;
            // Mesh time adds the partial tick so animation moves smoothly between ticks; break
            // only stops the cue loop, and flights are still tried.
            var mesh = WelveniaAwakenedActiveMesh.mesh(cue, world.getGameTime() - cue.started() + partial); if (faces + mesh.size() > 10000) break; faces += mesh.size(); frames.add(new Frame(grimosOrigin(cue, world), mesh));
        }
        for (var flight : FLIGHTS.values()) {
            // Flights render only while their arrow is alive, its UUID matches, and its squared
            // speed is at least .05.
            if (!(world.getEntity(flight.arrow()) instanceof AbstractArrow arrow) || !arrow.isAlive() || !arrow.getUUID().equals(flight.arrowUuid()) || arrow.getDeltaMovement().lengthSqr() < .05D) continue;
            Vec3 at = arrow.getPosition(partial); if (at.distanceToSqr(camera) > 6400D || !event.getFrustum().isVisible(arrow.getBoundingBox().inflate(2D))) continue;
            var mesh = WelveniaAwakenedActiveMesh.flight(flight.direction(), world.getGameTime() - flight.started() + partial); if (faces + mesh.size() > 10000) break; faces += mesh.size(); frames.add(new Frame(at, mesh));
        }
        render.setRenderData(FRAMES, List.copyOf(frames));
    }

    @SubscribeEvent public static void submit(SubmitCustomGeometryEvent event) {
        // Nothing is drawn when no frame list was stored for this render state.
        var frames = event.getLevelRenderState().getRenderData(FRAMES); if (frames == null) return;
        // Meshes are built around their frame origin, so each is translated by its offset from the
        // camera inside its own push/pop.
        for (var frame : frames) { var pose = event.getPoseStack(); pose.pushPose(); Vec3 offset = frame.at().subtract(event.getLevelRenderState().cameraRenderState.pos); pose.translate(offset.x, offset.y, offset.z); WelveniaAwakenedActiveRender.submit(frame.faces(), pose, event.getSubmitNodeCollector()); pose.popPose(); }
    }

    private WelveniaAwakenedActiveClient() {}
    /**
     * Pairs a world-space origin with the faces to draw around it.
     */
    private record Frame(Vec3 at, List<WelveniaVolumeMesh.Face> faces) {}
}
