/*
 * Poses a two-profile demon boss model each frame from its render state and turns posed parts into
 * entity-relative anchor points. setupAnim samples a motion array from WelveniaDemonBossMotion,
 * blends it with the previous action, death, walking and flinch, then adds those offsets plus idle
 * sway onto the part rotations. A story scene value of 4 takes a separate defeat path instead.
 * defeatSockets and groundSupportY read the current pose, so their results follow the last
 * setupAnim call. Profile 0 carries a jaw, a tail and body chains, while profile 1 carries capes,
 * hair and chest, coat and head chains.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class WelveniaDemonBossModel extends EntityModel<WelveniaDemonBossRenderState> {
    /**
     * Chooses which optional children are looked up and which numeric offsets apply throughout;
     * only 0 and 1 are handled, and any other value follows the profile 0 branches.
     */
    private final int profile;

    private final ModelPart modelRoot;
    private final ModelPart pelvis;
    private final ModelPart body;
    private final ModelPart torso;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart la;
    private final ModelPart lf;
    private final ModelPart ra;
    private final ModelPart rf;
    private final ModelPart ll;
    private final ModelPart ls;
    private final ModelPart rl;
    private final ModelPart rs;
    private final ModelPart tail;
    private final ModelPart orbit;
    private final ModelPart leftEye;
    private final ModelPart rightEye;
    private final List<ModelPart> capes = new ArrayList<>();
    private final List<ModelPart> chains = new ArrayList<>();
    private final List<ModelPart> hair = new ArrayList<>();
    /**
     * Snapshot of every part under the root, used to restore visibility each frame after the
     * defeat pose has hidden parts.
     */
    private final ModelPart[] posedParts;
    private final float baseScale;
    /**
     * Multiplier from model units to world offsets in socket; for profile 0 it grows per phase,
     * e.g. phase 3 gives 1 + 2 × 0.035 = 1.07 times the base scale.
     */
    private float posedScale;

    public WelveniaDemonBossModel(final ModelPart root, final int profile) {
        super(root);
        this.profile = profile;
        modelRoot = root;
        posedParts = root.getAllParts().toArray(ModelPart[]::new);
        baseScale = WelveniaDemonBossGeometry.scale(profile);
        posedScale = baseScale;
        body = root.getChild("body");
        pelvis = body.getChild("pelvis");
        torso = pelvis.getChild("torso");
        head = torso.getChild("head");
        jaw = profile == 0
                ? head.getChild("jaw") : null;
        la = torso.getChild("left_arm");
        ra = torso.getChild("right_arm");
        lf = la.getChild("left_forearm");
        rf = ra.getChild("right_forearm");
        ll = pelvis.getChild("left_leg");
        rl = pelvis.getChild("right_leg");
        ls = ll.getChild("left_shin");
        rs = rl.getChild("right_shin");
        tail = profile == 0
                ? pelvis.getChild("tail") : null;
        orbit = body.getChild("orbit");
        leftEye = head.getChild("left_eye");
        rightEye = head.getChild("right_eye");
        // Sides run -1 then 1, so each list holds the left entries before the right; every cape is
        // followed by its tip, putting roots at even and tips at odd indexes, which setupAnim
        // relies on.
        for (final int side : new int[]{-1, 1}) {
            if (profile == 1) {
                for (int i = 0; i < 3; i++) {
                    final String name = "cape_" + side + "_" + i;
                    final ModelPart part = torso.getChild(name);
                    capes.add(part);
                    capes.add(part.getChild(name + "_tip"));
                }
                for (int i = 0; i < 7; i++) {
                    chains.add(torso.getChild(
                            "chest_chain_" + side + "_" + i));
                }
                for (int i = 0; i < 10; i++) {
                    chains.add(pelvis.getChild(
                            "coat_chain_" + side + "_" + i));
                }
                for (int i = 0; i < 8; i++) {
                    chains.add(head.getChild(
                            "head_chain_drop_" + side + "_" + i));
                }
                for (int i = 0; i < 3; i++) {
                    hair.add(head.getChild(
                            "hair_side_" + side + "_" + i));
                }
            } else {
                for (int i = 0; i < 16; i++) {
                    chains.add(torso.getChild(
                            "body_chain_" + side + "_" + i));
                }
                for (int i = 0; i < 11; i++) {
                    chains.add(torso.getChild(
                            "heavy_chain_" + side + "_" + i));
                }
                for (int i = 0; i < 5; i++) {
                    chains.add(head.getChild(
                            "jaw_chain_" + side + "_" + i));
                }
            }
        }
    }

    @Override
    public void setupAnim(final WelveniaDemonBossRenderState state) {
        // Every adjustment below adds to the parts' current values, so they rely on the parts
        // being at their default pose when this runs.
        super.setupAnim(state);
        // Restores parts the defeat pose hid, including the whole root after its final tick.
        for (final ModelPart part : posedParts) {
            part.visible = true;
        }
        posedScale = baseScale * (profile == 0
                ? 1.0F + (state.phase - 1) * 0.035F : 1.0F);
        // The defeat scene owns the pose completely; the motion sampling and idle sway below are
        // skipped.
        if (state.storyScene == 4) {
            defeatPose(state.storyTick);
            return;
        }
        final float age = Float.isFinite(state.ageInTicks)
                ? state.ageInTicks : 0.0F;
        // Zero while dying, which silences breathing, blinking, sway and flinch.
        final float life = state.deathTime > 0.0F ? 0.0F : 1.0F;
        // Saturates early: a walk speed of 0.25 already gives full locomotion.
        final float locomotion = Mth.clamp(
                state.walkAnimationSpeed * 4.0F, 0.0F, 1.0F);
        final float stride = state.walkAnimationPos
                * (profile == 0 ? 0.55F : 0.8F);
        // Slots: 0-1 body y and z, 2-4 torso, 5-7 head, 8 jaw, 9-12 left arm and forearm, 13-16
        // right arm and forearm, 17-20 legs and shins, 21 tail, 22 capes and hair, 23 chains, 24
        // orbit, 25 eye narrowing.
        final float[] m = WelveniaDemonBossMotion.sample(profile,
                state.action, state.elapsedTicks, state.duration);
        // Linear crossfade from the previous action's values, skipped when lengths differ; weight
        // 0.25 between 0.4 and 0.8 gives 0.5.
        if (state.blendFrom != null
                && state.blendFrom.length == m.length) {
            for (int i = 0; i < m.length; i++) {
                m[i] = state.blendFrom[i] + (m[i] - state.blendFrom[i]) * Mth.clamp(state.blendWeight, 0f, 1f);
            }
        }
        // Eases toward the full death pose over 75 ticks, overriding whatever action was sampled.
        if (state.deathTime > 0.0F) {
            final float[] defeat = WelveniaDemonBossMotion.death(
                    profile, 1.0F);
            final float blend = WelveniaDemonBossMotion.ease(
                    state.deathTime / 75.0F);
            for (int i = 0; i < m.length; i++) {
                m[i] += (defeat[i] - m[i]) * blend;
            }
        } else if (state.action == 0) {
            final float swing = Mth.sin(stride) * (profile == 0 ? 0.38F : 0.27F) * locomotion;
            m[17] += swing;
            m[19] -= swing;
            m[9] -= swing * 0.85F;
            m[13] += swing * 0.85F;
            m[0] += Math.abs(swing) * (profile == 0 ? 1.4F : 0.65F);
            m[2] += (profile == 0 ? 0.05F : 0.04F) * locomotion;
        }
        // Half-sine bump over the hurt ticks: 5 ticks gives the peak of 1, while 0 and 10 give
        // nothing.
        final float flinch = Mth.sin(
                Mth.clamp(state.hurtTicks / 10.0F, 0.0F, 1.0F) * Mth.PI)
                * life;
        m[2] -= 0.1F * flinch;
        m[5] -= 0.12F * flinch;
        // Records the motion after blending and flinch but before idle sway, so a later blend
        // starts from these values.
        if (state.memory != null) {
            state.memory.remember(m);
        }

        body.y += m[0];
        body.z += m[1];
        torso.xRot += m[2];
        torso.yRot += m[3];
        torso.zRot += m[4];
        head.xRot += m[5] + Mth.sin(age * 0.026F) * 0.016F * life;
        // Head tracking applies only while idle; the yaw is clamped to ±30, giving at most 0.21
        // added rotation.
        head.yRot += m[6] + (state.action == 0
                ? Mth.clamp(state.yRot, -30.0F, 30.0F) * 0.007F : 0.0F);
        head.zRot += m[7];
        if (jaw != null) {
            jaw.xRot += m[8] + (0.14F
                    + Mth.sin(age * 0.045F) * 0.035F) * life;
        }
        la.xRot += m[9];
        la.yRot += m[10];
        la.zRot += m[11];
        lf.xRot += m[12];
        ra.xRot += m[13];
        ra.yRot += m[14];
        ra.zRot += m[15];
        rf.xRot += m[16];
        ll.xRot += m[17];
        ls.xRot += m[18];
        rl.xRot += m[19];
        rs.xRot += m[20];
        if (tail != null) {
            tail.yRot += m[21]
                    + Mth.sin(age * 0.034F) * 0.09F * life;
        }
        torso.xRot += Mth.sin(age * 0.032F)
                * (profile == 0 ? 0.012F
                : 0.006F) * life;

        // Each index lags the wave by 0.33, so the cloth ripples; roots take 0.8 of the motion
        // value and tips 0.36.
        for (int i = 0; i < capes.size(); i++) {
            capes.get(i).xRot += m[22] * (i % 2 == 0 ? 0.8F : 0.36F)
                    + Mth.sin(age * 0.032F - i * 0.33F)
                    * 0.035F * life;
            capes.get(i).zRot += Mth.sin(
                    age * 0.025F - i * 0.32F) * 0.018F * life;
        }
        for (int i = 0; i < chains.size(); i++) {
            // Alternating sign makes neighbouring chains swing against each other.
            chains.get(i).zRot += m[23] * (i % 2 == 0 ? 1 : -1) * 0.75F
                    + Mth.sin(age * 0.03F - i * 0.23F)
                    * 0.025F * life;
        }
        for (int i = 0; i < hair.size(); i++) {
            hair.get(i).xRot += m[22] * 0.3F
                    + Mth.sin(age * 0.03F - i * 0.3F) * 0.025F * life;
        }
        // Profile 0 only shows the orbit from phase 2 onward.
        orbit.visible = profile == 1
                || state.phase > 1;
        orbit.yRot += m[24] + age * 0.004F * life;

        // A blink occupies ticks 150 to 157 of each 180-tick cycle as a half sine peaking near
        // 153.5; at full blink the scale reaches 1 - 0.94 = 0.06.
        final float blinkAge = age % 180.0F;
        final float blink = blinkAge > 150.0F && blinkAge < 157.0F
                ? Mth.sin((blinkAge - 150.0F) * Mth.PI / 7.0F)
                : 0.0F;
        // The periodic blink and the motion's eye narrowing share one
        // eye scale; the stronger of the two wins.
        leftEye.yScale = rightEye.yScale = Math.max(0.06F,
                1.0F - Math.max(blink * life, m[25]) * 0.94F);
    }

    /**
     * Root part of the rendered model.
     */
    public ModelPart rootPart() {
        return modelRoot;
    }

    /**
     * Chains the root and the given parts' transforms, moves a pixel offset (divided by 16)
     * through them, then maps local x and z onto the side and forward axes derived from position.
     * Y is flipped about 1.5 and everything is scaled by posedScale, giving an offset from the
     * entity rather than an absolute position.
     */
    private Vec3 socket(final Vec3 position, final float pixelX,
            final float pixelY, final float pixelZ, final ModelPart... path) {
        final PoseStack pose = new PoseStack();
        modelRoot.translateAndRotate(pose);
        for (final ModelPart part : path) {
            part.translateAndRotate(pose);
        }
        final Vector3f local = pose.last().pose().transformPosition(
                pixelX / 16.0F, pixelY / 16.0F, pixelZ / 16.0F,
                new Vector3f());
        final Vec3 forward = WelveniaBossVfxMesh.horizontal(position);
        final Vec3 right = WelveniaBossVfxMesh.side(forward);
        return right.scale(-local.x * posedScale)
                .add(forward.scale(-local.z * posedScale))
                .add(0, (1.5 - local.y) * posedScale, 0);
    }

    /**
     * Defeat anchor points taken from the posed head, chest and both
     * forearms, scaled by the current pose scale.
     */
    public WelveniaDemonBossDefeat.Sockets defeatSockets(
            final Vec3 position) {
        // Head, chest, left hand and right hand, in that order, with per-profile pixel offsets
        // into each part.
        return new WelveniaDemonBossDefeat.Sockets(
                socket(position, 0, -3.0F,
                        profile == 0
                                ? -8.0F : -3.0F,
                        body, pelvis, torso, head),
                socket(position, 0,
                        profile == 0
                                ? -4.0F : -10.0F,
                        profile == 0
                                ? -26.0F : -4.3F,
                        body, pelvis, torso),
                socket(position, 0,
                        profile == 0
                                ? 13.0F : 9.0F, 0,
                        body, pelvis, torso, la, lf),
                socket(position, 0,
                        profile == 0
                                ? 13.0F : 9.0F, 0,
                        body, pelvis, torso, ra, rf));
    }

    /**
     * Lowest Y of the posed feet' corner points.
     */
    public double groundSupportY() {
        // Tests eight points, two per axis on both feet, at sole height in shin space; a fixed
        // forward axis is enough because only y is used.
        double lowest = Double.POSITIVE_INFINITY;
        Vec3 forward = new Vec3(0, 0, 1);
        for (final int side : new int[]{-1, 1}) {
            for (final float x : new float[]{
                    profile == 0 ? -6.2F : -1.82F,
                    profile == 0 ? 6.2F : 1.82F}) {
                for (final float z : new float[]{
                        profile == 0 ? -14.8F : -3.8F,
                        profile == 0 ? 6.2F : 1.68F}) {
                    lowest = Math.min(lowest, socket(forward, x,
                            profile == 0
                                    ? 13.7F : 10.15F, z,
                            body, pelvis,
                            side < 0 ? ll : rl, side < 0 ? ls : rs).y);
                }
            }
        }
        return lowest;
    }

    /**
     * Buckle drives the death pose amount, bow adds a forward lean and recoil pulls the torso and
     * head back.
     */
    private void defeatPose(final float tick) {
        final WelveniaDemonBossDefeat.Pose pose =
                WelveniaDemonBossDefeat.pose(tick);
        final float b = pose.buckle();
        final float k = pose.bow();
        final float rise = pose.recoil();
        final float[] d = WelveniaDemonBossMotion.death(profile, b);
        body.y += d[0] + (profile == 0 ? 2.6F : 0.7F) * k;
        torso.xRot += d[2] + (profile == 0 ? 0.26F : 0.16F) * k - 0.12F * rise;
        torso.zRot += (profile == 0 ? 0.055F : -0.045F) * k;
        head.xRot += d[5] + 0.16F * k - 0.1F * rise;
        head.zRot += (profile == 0 ? -0.04F : 0.06F) * k;
        if (jaw != null) jaw.xRot += d[8] * (1.0F - 0.4F * k);
        la.xRot += d[9] - 0.1F * k;
        lf.xRot += d[12];
        ra.xRot += d[13] + 0.12F * k;
        rf.xRot += d[16];
        ll.xRot += d[17];
        ls.xRot += d[18];
        rl.xRot += d[19];
        rs.xRot += d[20];
        if (tail != null) tail.xRot += 0.14F * b;
        for (final ModelPart cape : capes) cape.xRot += 0.25F * b + 0.16F * k;
        for (int i = 0; i < chains.size(); i++) {
            chains.get(i).zRot += (i % 2 == 0 ? 1 : -1) * 0.12F * b;
        }
        leftEye.yScale = rightEye.yScale = Math.max(0.06F, 1.0F - b * 0.94F);
        orbit.visible = false;
        // Shrinks the body to no less than 0.001 scale and pulls its height toward 24 by the same
        // factor, so it collapses toward that level.
        final float vanish = Math.max(0.001F, 1.0F - pose.vanish());
        body.xScale *= vanish;
        body.yScale *= vanish;
        body.zScale *= vanish;
        body.y = 24.0F + (body.y - 24.0F) * vanish;
        // Lift the body so the lowest posed foot stays just above the floor.
        body.y -= (float) Math.max(0.0, 0.025 - groundSupportY())
                * 16.0F / posedScale;
        // Hides the entire model once the defeat reaches tick 156.
        modelRoot.visible = tick < 156.0F;
    }
}
