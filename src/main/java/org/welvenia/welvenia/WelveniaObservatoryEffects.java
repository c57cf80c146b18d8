/*
 * Draws brush-built effects for observatory mobs that are partway through an action: a sagging
 * thread between two anchors for the keeper variant, and ground stars, hoof marks and a wake along
 * a stride for the others. extract runs while the level render state is gathered. It picks up to
 * four nearest visible acting mobs, builds their quads relative to the first anchor through
 * geometry, and stores them under FRAMES. submit later reads those frames, drops any whose entity
 * no longer matches, and submits the rest offset from the camera.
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
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/** Client-side thread and stride effects for the nearest acting observatory mobs. */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaObservatoryEffects {
    private static final int ICE = 0xE8FFF7, SILVER = 0xBCD9EB, SKY = 0x6EDFFF, INK = 0x416AA9, BRASS = 0xF6C078;
    private static final Vec3 UP = new Vec3(0, 1, 0), EAST = new Vec3(1, 0, 0), SOUTH = new Vec3(0, 0, 1);
    /**
     * Per-mob snapshot for one frame; level, id, UUID, cast serial and action let submit confirm
     * the same cast is still running, and at is the anchor the quads are relative to.
     */
    private record Frame(ClientLevel source, int id, UUID uuid, int serial, int action, Vec3 at, List<WelveniaBossBrush.Quad> quads) {}
    /**
     * Carries the prepared frames from extract to submit through the level render state.
     */
    private static final ContextKey<List<Frame>> FRAMES = new ContextKey<>(Identifier.fromNamespaceAndPath("welvenia", "observatory_threads"));
    private WelveniaObservatoryEffects() {}

    private static double clamp(double v) { return Math.clamp(v, 0, 1); }
    /**
     * Smoothstep over a clamped input: inputs at or below 0 give 0, at or above 1 give 1, and 0.5
     * gives 0.5.
     */
    private static double ease(double v) { double c = clamp(v); return c * c * (3 - 2 * c); }

    /**
     * Four arms at right angles starting from turn, alternating full and 0.64 radius; each arm
     * lays a tapering thrust strip under a shorter filament, and a glint is stamped at the centre,
     * each layer lifted slightly above the previous one.
     */
    private static void groundStar(WelveniaBossBrush brush, Vec3 centre, double radius, double turn, float alpha) {
        Vec3 at = centre.add(0, 0.058, 0);
        for (int i = 0; i < 4; i++) {
            double angle = turn + i * Math.PI / 2;
            Vec3 along = new Vec3(Math.cos(angle), 0, Math.sin(angle)), across = new Vec3(-along.z, 0, along.x);
            double reach = radius * (i % 2 == 0 ? 1.0 : 0.64);
            brush.strip(WelveniaBossBrush.Tile.THRUST, at, at.add(along.scale(reach)), across.scale(0.25 * radius), across.scale(0.04 * radius), 0.20, 0.95, SKY, alpha);
            brush.strip(WelveniaBossBrush.Tile.FILAMENT, at.add(0, 0.005, 0), at.add(along.scale(reach * 0.84)).add(0, 0.005, 0), across.scale(0.14 * radius), across.scale(0.022 * radius), 0.22, 0.86, ICE, alpha);
        }
        brush.stamp(WelveniaBossBrush.Tile.GLINT, at.add(0, 0.009, 0), EAST.scale(radius * 0.32), SOUTH.scale(radius * 0.32), ICE, alpha);
    }

    /**
     * stride is the vector from the first anchor to the second, and trail is the mob's current
     * position from the first anchor. Everything holds full alpha until elapsed 43 and fades to
     * nothing by 54, and the early returns add stages in order as time passes.
     */
    private static void deer(WelveniaBossBrush brush, float e, Vec3 stride, Vec3 trail) {
        if (e >= 55) return;
        float fade = (float) (1 - ease((e - 43) / 11.0));
        double field = .75 + .20 * ease(e / 10.0);
        groundStar(brush, Vec3.ZERO, field, .36, fade);
        // The second star appears at the stride end from elapsed 13, growing from 52% to the full
        // field size over six ticks.
        if (e < 13) return; groundStar(brush, stride, field * (.52 + .48 * ease((e - 13) / 6.0)), -.40, fade);
        // A stride with no horizontal length normalises to a zero vector, so this check stops
        // before any direction-based marks are drawn.
        Vec3 ahead = new Vec3(stride.x, 0, stride.z).normalize(), across = new Vec3(-ahead.z, 0, ahead.x); if (ahead.lengthSqr() < 0.5) return;
        for (int i = 1; i <= 4; i++) {
            // Hoof pairs at 20%, 40%, 60% and 80% of the stride appear in turn, the first at
            // elapsed 14.8 and the last at 20.2.
            double p = i / 5.0; if (e < 13 + 9 * p) continue;
            Vec3 hoof = stride.scale(p).add(0, 0.065, 0);
            for (int side : new int[]{-1, 1}) {
                Vec3 c = hoof.add(across.scale(0.19 * side));
                brush.strip(WelveniaBossBrush.Tile.WARNING, c, c.add(ahead.scale(0.34)).add(across.scale(0.075 * side)), across.scale(.10), across.scale(.054), .16, .88, SILVER, fade * .88F);
            }
        }
        if (e < 34 || e > 48) return;
        // The mob's distance along the stride direction, clamped between 0 and the stride's own
        // length along it, then capped at 3.6; with a 10-block stride and the mob projected 2
        // blocks along, progress is 2, while a projection of 12 becomes 10 and then 3.6.
        double progress = Math.min(clamp(trail.dot(ahead) / Math.max(.01, stride.dot(ahead))) * Math.max(.01, stride.dot(ahead)), 3.6);
        for (int side : new int[]{-1, 1}) {
            Vec3 sole = trail.add(across.scale(.34 * side)).add(0, .13, 0);
            // Each wake strip runs from behind the mob, flared outward and raised, up to the sole
            // point beside it.
            brush.strip(WelveniaBossBrush.Tile.WAKE, sole.subtract(ahead.scale(progress)).add(across.scale(.18 * side)).add(0, .24, 0), sole, UP.scale(.20), UP.scale(.105), .02, .97, SKY, fade);
            brush.billboard(WelveniaBossBrush.Tile.GLINT, sole, .18, .11, side * .42, ICE, fade);
        }
    }

    /**
     * arch is 0 at both ends and 1 at the middle, so the ends stay 0.85 above each anchor while
     * settle sags the middle by up to 0.65 and sways it sideways over time.
     */
    private static Vec3 curve(Vec3 span, Vec3 across, double p, double settle, float e) {
        double arch = Math.sin(p * Math.PI);
        return span.scale(p).add(0, .85 - .65 * settle * arch, 0).add(across.scale(settle * arch * (0.28 + .125 * Math.sin(p * 6.28 + e * 0.12))));
    }

    private static void thread(WelveniaBossBrush brush, float e, Vec3 gap) {
        double span = gap.horizontalDistance(); if (span < 0.5 || span > 62) return;
        // settle stays 1 until elapsed 30, eases to 0.35 by 40, and is 0 from 40 on, when the
        // thread is drawn straight.
        boolean settled = e >= 40; double settle = settled ? 0 : 1 - .65 * ease((e - 30) / 10.0);
        Vec3 across = new Vec3(-gap.z, 0, gap.x).normalize(); double rise = ease((e - 20) / 20.0);
        // Segment count follows the span: 5 blocks gives ceil(6.4) = 7, raised to 10; 20 gives 26;
        // 30 gives 39, capped at 32.
        int steps = Math.max(10, Math.min(32, (int) Math.ceil(span * 1.28)));
        for (int i = 0; i < steps; i++) {
            double a = i / (double) steps, b = (i + 1) / (double) steps;
            Vec3 first = curve(gap, across, a, settle, e), last = curve(gap, across, b, settle, e);
            double width = settled ? 0.19 : 0.10 + 0.035 * rise;
            // Dark wash behind two crossed filaments.
            brush.strip(WelveniaBossBrush.Tile.WASH, first, last, UP.scale(width * 1.9), UP.scale(width * 1.9), a, b, INK, settled ? .80F : .53F);
            brush.strip(WelveniaBossBrush.Tile.FILAMENT, first, last, UP.scale(width), UP.scale(width), .16 + .66 * a, .16 + .66 * b, settled ? ICE : SKY, settled ? 1 : .94F);
            brush.strip(WelveniaBossBrush.Tile.FILAMENT, first, last, across.scale(width * 0.82), across.scale(width * 0.82), .16 + .66 * a, .16 + .66 * b, settled ? ICE : SKY, .79F);
        }
        // At both ends, brass and ice glints mark the thread's raised end point and a small ground
        // star sits beneath it.
        for (int p = 0; p < 2; p++) { Vec3 base = p == 0 ? Vec3.ZERO : gap, peak = base.add(0, .85, 0); brush.billboard(WelveniaBossBrush.Tile.GLINT, peak, .23, .29, (p == 0 ? 1 : -1) * .7, BRASS, .95F); brush.billboard(WelveniaBossBrush.Tile.GLINT, peak, .135, .15, 0, ICE, 1); groundStar(brush, base, .47, .78, .76F); }
        // Once settled, two knots start at the ends and move inward, meeting at the middle at
        // elapsed 46; before that, with detail above 0, three motes a third apart loop along the
        // curve.
        if (settled) for (double p : new double[]{clamp((e - 40) / 6.0) * .5, 1 - clamp((e - 40) / 6.0) * .5}) { Vec3 knot = curve(gap, across, p, 0, e); brush.billboard(WelveniaBossBrush.Tile.BURST, knot, .49, .31, .18, SILVER, .88F); brush.billboard(WelveniaBossBrush.Tile.GLINT, knot, .28, .24, -.55, ICE, 1); }
        else if (brush.detail() > 0) { double slow = (e * .022) % 1; for (int m = 0; m < 3; m++) brush.billboard(WelveniaBossBrush.Tile.MOTE, curve(gap, across, (slow + m / 3.0) % 1, settle, e), .09, .11, .4, ICE, .86F); }
    }

    /**
     * Returns an empty list for a non-finite or negative tick, an invalid vector, or anchors more
     * than 64 blocks apart (squared length 4096). The keeper draws the thread only for action 2
     * before tick 47, and the others draw the deer effect for action 1. All vectors are taken
     * relative to the first anchor.
     */
    public static List<WelveniaBossBrush.Quad> geometry(boolean keeper, int action, float tick, Vec3 gap, Vec3 stride, int detail, Vec3 camera, boolean first) {
        if (!Float.isFinite(tick) || tick < 0 || !WelveniaBossBrush.valid(gap) || !WelveniaBossBrush.valid(camera) || !WelveniaBossBrush.valid(stride) || gap.lengthSqr() > 4096) return List.of();
        WelveniaBossBrush brush = new WelveniaBossBrush(detail, camera, first);
        if (keeper && action == 2 && tick < 47) thread(brush, tick, gap); else if (!keeper && action == 1) deer(brush, tick, gap, stride);
        return brush.finish();
    }

    @SubscribeEvent public static void extract(ExtractLevelRenderStateEvent event) {
        // The list is reset to empty first, so every early return still leaves submit an empty
        // list for this frame.
        Minecraft client = Minecraft.getInstance(); ClientLevel world = client.level; LevelRenderState state = event.getRenderState(); state.setRenderData(FRAMES, List.of());
        if (world == null || event.getLevel() != world || client.player == null || !client.player.isAlive()) return;
        Vec3 camera = state.cameraRenderState.pos; float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        int detail = switch (client.options.particles().get()) { case MINIMAL -> 0; case DECREASED -> 1; default -> 2; };
        ArrayList<WelveniaObservatoryMob> nearest = new ArrayList<>(4);
        // A candidate must be within 56 blocks of the camera (3136 = 56²), in its drawing action
        // (2 for the Orbel entity, 1 for others), and have the box spanning both anchors, grown by
        // 2.8, inside the frustum.
        for (Entity entry : world.entitiesForRendering()) if (entry instanceof WelveniaObservatoryMob mob && mob.isAlive() && !mob.isRemoved() && mob.distanceToSqr(camera) <= 3136 && mob.action() == (mob instanceof WelveniaOrbelEntity ? 2 : 1) && event.getFrustum().isVisible(new AABB(mob.anchorA(), mob.anchorB()).inflate(2.8))) {
            // Insertion keeps nearest sorted by distance, with ties placed after earlier entries;
            // a mob that would land fifth is skipped, and an insertion pushes the old fifth out,
            // so squared distances [4, 9, 16, 25] plus 10 become [4, 9, 10, 16].
            int at = 0; while (at < nearest.size() && nearest.get(at).distanceToSqr(camera) <= mob.distanceToSqr(camera)) at++;
            if (at < 4) { nearest.add(at, mob); if (nearest.size() > 4) nearest.remove(4); }
        }
        ArrayList<Frame> prepared = new ArrayList<>(nearest.size()); boolean first = client.options.getCameraType().isFirstPerson();
        // Geometry is built relative to anchorA, using the partial-tick position, and mobs whose
        // geometry is empty get no frame.
        for (WelveniaObservatoryMob mob : nearest) { Vec3 a = mob.anchorA(); List<WelveniaBossBrush.Quad> cached = geometry(mob instanceof WelveniaOrbelEntity, mob.action(), mob.actionTick() + partial, mob.anchorB().subtract(a), mob.getPosition(partial).subtract(a), detail, camera.subtract(a), first); if (!cached.isEmpty()) prepared.add(new Frame(world, mob.getId(), mob.getUUID(), mob.castSerial(), mob.action(), a, cached)); }
        state.setRenderData(FRAMES, List.copyOf(prepared));
    }

    @SubscribeEvent public static void submit(SubmitCustomGeometryEvent event) {
        Minecraft client = Minecraft.getInstance(); ClientLevel world = client.level; LevelRenderState state = event.getLevelRenderState(); List<Frame> frames = state.getRenderData(FRAMES);
        if (world == null || frames == null || client.player == null || !client.player.isAlive()) return;
        // A frame is drawn only while the entity with that id, confirmed by UUID, is alive in the
        // same level with the same action and cast serial, so quads from an ended cast or a reused
        // id are skipped.
        for (Frame frame : frames) { if (frame.source != world || !(world.getEntity(frame.id) instanceof WelveniaObservatoryMob mob) || !mob.isAlive() || mob.isRemoved() || mob.action() != frame.action || mob.castSerial() != frame.serial || !mob.getUUID().equals(frame.uuid)) continue;
            // The quads are anchor-relative, so the pose moves to the anchor's offset from the
            // camera.
            PoseStack pose = event.getPoseStack(); Vec3 at = frame.at.subtract(state.cameraRenderState.pos); pose.pushPose();
            // The finally block pops the pose, so the stack stays balanced even if submission
            // throws.
            try { pose.translate(at.x, at.y, at.z); WelveniaBossBrushRender.submit(frame.quads, pose, event.getSubmitNodeCollector()); } finally { pose.popPose(); }
        }
    }
}
