/*
 * Draws duel action effects on the client in two render phases. During level render-state
 * extraction it picks up to two dueling entities that are mid-action, builds each one's effect
 * quads in coordinates relative to that action's origin, and stores them as frames in the render
 * state under a context key. During custom geometry submission it reads those frames back, drops
 * any whose entity no longer matches the snapshot, and draws the rest offset from the camera.
 * Submission depends on extraction having filled the same render state first.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaDawnEffects {
    /**
     * Snapshot of one entity's effect: level, id, UUID, motion serial and action let submission
     * detect a changed entity, and at is the world origin the quads are relative to.
     */
    private record Frame(ClientLevel source, int entity, UUID uuid,
                         int serial, int action, Vec3 at, List<WelveniaBossBrush.Quad> quads) {
    }

    private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("welvenia", "vanguard_echoes"));

    /**
     * Returns an empty list for an action id outside 1 to 5, a non-finite time or one outside 0 to
     * the action's duration, an invalid vector, or a target offset longer than 30 blocks (900 is
     * 30 squared). The extract caller passes target, body and eye as offsets from the action
     * origin.
     */
    public static List<WelveniaBossBrush.Quad> geometry(int id, float t, Vec3 origin, Vec3 target,
                                                         Vec3 body, int quality, Vec3 eye, boolean firstPerson) {
        if (id < 1 || id > 5 || !Float.isFinite(t)
                || t < 0.0F || t > WelveniaDawnCombat.duration(id) || !WelveniaBossBrush.valid(origin)
                || !WelveniaBossBrush.valid(target) || !WelveniaBossBrush.valid(body)
                || !WelveniaBossBrush.valid(eye) || target.lengthSqr() > 900.0) {
            return List.of();
        }
        WelveniaBossBrush brush = new WelveniaBossBrush(quality, eye, firstPerson);
        Vec3 point = WelveniaDawnCombat.flat(origin);
        // Actions 1 and 4 are slashes; the rest are ground effects.
        if (id == 1 || id == 4) {
            WelveniaDawnSlashFx.draw(brush, id, t, point, target);
        } else {
            WelveniaDawnGroundFx.draw(brush, id, t, point, target, body);
        }
        return brush.finish();
    }

    @SubscribeEvent
    public static void extract(ExtractLevelRenderStateEvent event) {
        Minecraft game = Minecraft.getInstance();
        ClientLevel level = game.level;
        LevelRenderState state = event.getRenderState();
        // Reset before any early return, so submission of this state finds an empty list rather
        // than earlier frames.
        state.setRenderData(FRAMES, List.of());
        if (level == null || event.getLevel() != level || game.player == null
                || !game.player.isAlive()) {
            return;
        }
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 eye = state.cameraRenderState.pos;
        boolean firstPerson = game.options.getCameraType().isFirstPerson();
        ParticleStatus status = game.options.particles().get();
        // MINIMAL maps to 0, DECREASED to 1 and any other setting to 2.
        int quality = status == ParticleStatus.MINIMAL ? 0
                        : status == ParticleStatus.DECREASED ? 1 : 2;
        // Keep only the two nearest visible duelists that are mid-action.
        WelveniaDawnEntity first = null;
        WelveniaDawnEntity second = null;
        double firstDistance = Double.MAX_VALUE;
        double secondDistance = Double.MAX_VALUE;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof WelveniaDawnEntity duel) || !duel.isDueling()
                    || !duel.isAlive() || duel.isRemoved()
                    || duel.action() == 0) {
                continue;
            }
            double distance = duel.distanceToSqr(eye);
            // 2304 is 48 squared, so duelists beyond 48 blocks from the camera are skipped, as is
            // anyone not closer than the current second place.
            if (distance > 2304.0 || distance >= secondDistance) {
                continue;
            }
            // The culling box spans the action origin to its target, widened by 12 horizontally
            // and 4 vertically to cover effects drawn beyond that segment.
            AABB bounds = new AABB(duel.actionOrigin(), duel.actionTarget()).inflate(12.0D, 4.0D, 12.0D);
            if (!event.getFrustum().isVisible(bounds)) {
                continue;
            }
            // Example: distances 100, then 50, then 75 give first 100; then first 50 and second
            // 100; then 75 replaces second.
            if (distance < firstDistance) {
                second = first;
                secondDistance = firstDistance;
                first = duel;
                firstDistance = distance;
            } else {
                second = duel;
                secondDistance = distance;
            }
        }
        if (first == null) {
            return;
        }
        List<Frame> frames = new ArrayList<>(2);
        for (int slot = 0; slot < 2; slot++) {
            WelveniaDawnEntity duel = slot == 0 ? first : second;
            if (duel == null) {
                continue;
            }
            Vec3 origin = duel.actionOrigin();
            // Positions are made relative to the origin so the quads stay local, and submission
            // translates them back into place.
            Vec3 target = duel.actionTarget().subtract(origin);
            Vec3 body = duel.getPosition(partial).subtract(origin);
            // The partial tick is added to the action tick so the effect animates smoothly between
            // game ticks.
            List<WelveniaBossBrush.Quad> quads = geometry(duel.action(), duel.actionTick() + partial,
                    duel.actionDirection(), target, body, quality, eye.subtract(origin), firstPerson);
            if (!quads.isEmpty()) {
                frames.add(new Frame(level, duel.getId(), duel.getUUID(),
                        duel.getMotionSerial(), duel.action(), origin, quads));
            }
        }
        // An immutable copy is stored, so later changes to the working list cannot reach the
        // render state.
        state.setRenderData(FRAMES, List.copyOf(frames));
    }

    @SubscribeEvent
    public static void submit(SubmitCustomGeometryEvent event) {
        Minecraft game = Minecraft.getInstance();
        ClientLevel level = game.level;
        LevelRenderState state = event.getLevelRenderState();
        // A null list means no frames were stored for this state.
        List<Frame> frames = state.getRenderData(FRAMES);
        if (frames == null || level == null || game.player == null
                || !game.player.isAlive()) {
            return;
        }
        for (Frame frame : frames) {
            // Skip frames whose entity changed or moved on since extraction.
            if (level != frame.source
                    || !(level.getEntity(frame.entity) instanceof WelveniaDawnEntity duel)
                    || duel.isRemoved() || !duel.isAlive() || !duel.isDueling()
                    || !duel.getUUID().equals(frame.uuid)
                    || duel.getMotionSerial() != frame.serial
                    || duel.action() != frame.action) {
                continue;
            }
            PoseStack pose = event.getPoseStack();
            // The pose works in camera-relative space, so the frame's origin is shifted by the
            // camera position.
            Vec3 camera = frame.at.subtract(state.cameraRenderState.pos);
            pose.pushPose();
            // The finally block pops the pose even if rendering throws, keeping the pose stack
            // balanced.
            try {
                pose.translate(camera.x, camera.y, camera.z);
                WelveniaBossBrushRender.submit(frame.quads, pose, event.getSubmitNodeCollector());
            } finally {
                pose.popPose();
            }
        }
    }

    /**
     * Only static event handlers are used, so no instances are made.
     */
    private WelveniaDawnEffects() {
    }
}
