/*
 * Poses the boss model each frame from its render state. The constructor bakes the keyframe clips
 * named in the resources and caches part references by walking the child hierarchy. setupAnim
 * layers several effects in a fixed order: procedural walk, breathing and wing sway, then the idle
 * clip and an optional action clip, then phase, hurt, story and death offsets. It then blends the
 * result against a stored pose and re-solves the staff's rotation against its parent chain. When
 * the story scene is 4 and the state is not an illusion, defeatPose replaces all of that. socket
 * maps a point on a part into an offset built from a facing direction; it anchors defeat effects
 * and supplies the ground contact height defeatPose uses.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.animation.KeyframeAnimation;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.entity.animation.json.AnimationHolder;
import net.neoforged.neoforge.client.entity.animation.json.AnimationLoader;

import org.joml.Vector3f;

public final class WelveniaLucerinaModel extends EntityModel<WelveniaLucerinaRenderState> {
    /**
     * Keyframes live in the resources (assets/welvenia/neoforge/animations/lucerina/*.json); the
     * host's loader fills the holder on every resource reload.
     */
    private static AnimationHolder getAnimation(Identifier id) {
        return AnimationLoader.INSTANCE.getAnimationHolder(id);
    }

    private static AnimationHolder animation(String name) {
        return getAnimation(Identifier.fromNamespaceAndPath("welvenia", "lucerina/" + name));
    }

    private static final AnimationHolder IDLE = animation("idle");
    /**
     * Slot 0 is null so that the array index equals state.action, where 0 means no action; the
     * constructor skips it, and setupAnim only reads indices from 1 up.
     */
    private static final AnimationHolder[] ACTIONS = {
        null,
        animation("charm"),
        animation("blink"),
        animation("mirror"),
        animation("sigil"),
        animation("siphon"),
        animation("fear_burst")
    };

    private final KeyframeAnimation idle;
    /**
     * Sized like ACTIONS so state.action indexes both arrays; slot 0 stays null.
     */
    private final KeyframeAnimation[] actions = new KeyframeAnimation[ACTIONS.length];
    private final ModelPart modelRoot;
    private final ModelPart pelvis;
    private final ModelPart torso;
    private final ModelPart head;
    private final ModelPart hairBack;
    private final ModelPart leftLock;
    private final ModelPart rightLock;
    private final ModelPart leftArm;
    private final ModelPart leftForearm;
    private final ModelPart rightArm;
    private final ModelPart rightForearm;
    private final ModelPart staff;
    private final ModelPart leftWing;
    private final ModelPart rightWing;
    private final ModelPart leftWingMid;
    private final ModelPart rightWingMid;
    private final ModelPart leftWingTip;
    private final ModelPart rightWingTip;
    private final ModelPart skirt;
    private final ModelPart skirtBack;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart crystal;
    private final ModelPart crownGem;
    private final ModelPart chestGem;
    /**
     * Every part under the root in getAllParts order; blendPose stores and reads nine floats per
     * part at index i*9, so this order must match between frames.
     */
    private final ModelPart[] posedParts;
    private final ModelPart[] pleats = new ModelPart[12];
    private final ModelPart[] pendants = new ModelPart[6];
    /**
     * The staff's rotation as it stood when the model was built, before any animation; setupAnim
     * subtracts these to get the animated offset it feeds to the staff solve.
     */
    private final float staffBindX;
    private final float staffBindY;
    private final float staffBindZ;

    public WelveniaLucerinaModel(ModelPart modelRoot) {
        super(modelRoot);
        this.modelRoot = modelRoot;
        this.idle = IDLE.get().bake(modelRoot);
        // Starts at 1 because ACTIONS[0] is null.
        for (int i = 1; i < actions.length; i++) actions[i] = ACTIONS[i].get().bake(modelRoot);
        pelvis = modelRoot.getChild("pelvis");
        torso = pelvis.getChild("torso");
        head = torso.getChild("head");
        hairBack = head.getChild("hair_back");
        leftLock = head.getChild("left_hair_lock");
        rightLock = head.getChild("right_hair_lock");
        crownGem = head.getChild("crown").getChild("crown_gem");
        chestGem = torso.getChild("chest_gem");
        leftArm = torso.getChild("left_arm");
        leftForearm = leftArm.getChild("left_forearm");
        rightArm = torso.getChild("right_arm");
        rightForearm = rightArm.getChild("right_forearm");
        staff = rightForearm.getChild("staff");
        crystal = staff.getChild("staff_crystal");
        leftWing = torso.getChild("left_wing_root");
        rightWing = torso.getChild("right_wing_root");
        leftWingMid = leftWing.getChild("left_wing_mid");
        rightWingMid = rightWing.getChild("right_wing_mid");
        leftWingTip = leftWingMid.getChild("left_wing_tip");
        rightWingTip = rightWingMid.getChild("right_wing_tip");
        skirt = pelvis.getChild("skirt_front");
        skirtBack = pelvis.getChild("skirt_back");
        leftLeg = pelvis.getChild("left_leg");
        rightLeg = pelvis.getChild("right_leg");
        for (int i = 0; i < pleats.length; i++) {
            // A pleat sits at angle i*30 degrees and belongs to skirt_back when the cosine is
            // below -0.1. For example, i=4 gives 120 degrees and cos -0.5, so back. i=3 gives
            // about 0, so front. Pleats 4 through 8 land on the back, the other seven on the
            // front.
            pleats[i] = (Math.cos((float) i * Mth.TWO_PI / 12.0F) < -0.1 ? skirtBack : skirt).getChild("dress_pleat_" + i);
        }
        ModelPart[] pendantRoots = {
            leftWing, leftWingMid, leftWingTip, rightWing, rightWingMid, rightWingTip
        };
        for (int i = 0; i < pendants.length; i++) {
            // The first three pendants hang from the left wing chain and the last three from the
            // right. The suffix is i%3, so i=4 reads "right_pendant_1" under rightWingMid.
            pendants[i] = pendantRoots[i].getChild((i < 3 ? "left" : "right") + "_pendant_" + (i % 3));
        }
        // Taken after all parts exist, so blendPose covers the whole tree, including parts not
        // held in fields.
        posedParts = modelRoot.getAllParts().toArray(ModelPart[]::new);
        staffBindX = staff.xRot;
        staffBindY = staff.yRot;
        staffBindZ = staff.zRot;
    }

    @Override
    public void setupAnim(WelveniaLucerinaRenderState state) {
        super.setupAnim(state);
        // defeatPose can hide the root once its tick reaches 136, so visibility is restored here
        // before either branch runs.
        for (ModelPart part : posedParts) part.visible = true;
        // Illusion copies keep their normal animation even during the defeat scene.
        if (state.storyScene == 4 && !state.illusion) {
            defeatPose(state.storyTick);
            return;
        }
        float age = state.ageInTicks;
        float elapsed = Math.max(0.0F, state.elapsedTicks);
        boolean running = state.action > 0 && state.action < actions.length;
        // Takes the smaller of the eased ramps elapsed/3 and (duration - elapsed)/3, so both the
        // start and the end of an action shape it; it is 0 when no action runs. It then damps
        // walking, the head look by up to 75% and the idle clip weight by up to 85%.
        float fade = running
            ? Math.min(
                WelveniaLucerinaMotion.ease(elapsed / 3.0F),
                WelveniaLucerinaMotion.ease((state.actionDuration - elapsed) / 3.0F)
            )
            : 0.0F;
        // Multiplies nearly every procedural term below, so motion dies away as deathTime rises
        // over its 18-tick ramp.
        float alive = 1.0F - WelveniaLucerinaMotion.ease(state.deathTime / 18.0F);
        // Clamped to 0..1 before damping, so walk never exceeds 1.
        float walk = Mth.clamp(state.walkAnimationSpeed, 0.0F, 1.0F) * (1.0F - fade) * alive;
        float stride = state.walkAnimationPos * 0.66F;
        float walkX = Mth.cos(stride) * walk;
        float walkZ = Mth.sin(stride) * walk;
        float breathe = Mth.sin(age * 0.052F) * alive;
        float sway = Mth.sin(age * 0.043F) * alive;
        float degrees = (float) Math.PI / 180.0F;

        // (1 - cos(2*stride)) runs 0..2, so at full walk the pelvis shifts up to 0.16 units in y,
        // peaking twice per stride cycle.
        pelvis.y -= (1.0F - Mth.cos(stride * 2.0F)) * walk * 0.08F;
        pelvis.zRot += walkZ * 0.012F;
        torso.xRot += breathe * 0.008F + walk * 0.02F;
        torso.yRot += walkX * 0.025F;
        torso.zRot -= walkZ * 0.007F;
        float look = (1.0F - fade * 0.75F) * alive;
        // Pitch is clamped to ±35 degrees and scaled by 0.25, adding at most 8.75 degrees; yaw
        // (±60 × 0.35) adds at most 21 degrees.
        head.xRot += Mth.clamp(state.xRot, -35.0F, 35.0F) * degrees * 0.25F * look;
        head.yRot += Mth.clamp(state.yRot, -60.0F, 60.0F) * degrees * 0.35F * look;
        // Counter-rolls the head by 40% of the pelvis roll set so far, keeping it steadier than
        // the hips.
        head.zRot -= pelvis.zRot * 0.4F;

        leftArm.xRot += walkX * 0.115F;
        leftArm.zRot -= walkZ * 0.013F;
        leftForearm.xRot += breathe * 0.012F;
        rightArm.xRot -= walkX * 0.035F;
        leftLeg.xRot += walkX * 0.24F;
        rightLeg.xRot -= walkX * 0.24F;
        skirt.xRot += Mth.sin(stride - 0.7F) * walk * 0.008F;
        skirt.yRot -= walkX * 0.012F;
        skirtBack.xRot += walk * 0.025F + Mth.sin(stride - 1.1F) * walk * 0.012F;
        for (int i = 0; i < pleats.length; i++) {
            // Each pleat lags the previous by 0.30 radians of stride, so the hem ripples around
            // the skirt.
            pleats[i].xRot += Mth.sin(stride - 0.8F + i * 0.30F) * walk * 0.012F;
        }
        hairBack.xRot += Mth.sin(age * 0.034F) * 0.018F * alive + walk * 0.035F;
        hairBack.zRot += Mth.sin(stride - 0.8F) * walk * 0.014F;
        leftLock.zRot += Mth.sin(age * 0.045F + 0.8F) * 0.012F * alive;
        rightLock.zRot -= Mth.sin(age * 0.045F + 1.6F) * 0.012F * alive;
        // Left and right wings get mirrored signs so the sway is symmetric.
        leftWing.yRot -= sway * 0.028F; rightWing.yRot += sway * 0.028F;
        leftWing.zRot -= sway * 0.012F; rightWing.zRot += sway * 0.012F;
        leftWingMid.zRot += sway * 0.012F; rightWingMid.zRot -= sway * 0.012F;
        leftWingTip.zRot += Mth.sin(age * 0.043F - 0.8F) * 0.012F * alive;
        rightWingTip.zRot -= Mth.sin(age * 0.043F - 0.8F) * 0.012F * alive;
        leftWing.yRot -= walk * 0.07F; rightWing.yRot += walk * 0.07F;
        for (int i = 0; i < pendants.length; i++) {
            // Each pendant lags by 0.4 radians, and its amplitude grows from 0.018 to 0.043 at
            // full walk.
            pendants[i].zRot += Mth.sin(age * 0.055F - i * 0.4F) * (0.018F + walk * 0.025F) * alive;
        }
        // Story-specific gestures live in storyGesture(), invoked after generic motion.

        idle.apply((long) (age * 50.0F), (1.0F - fade * 0.85F) * alive);
        if (running) {
            // The action plays at full alive weight, sampled at the time
            // WelveniaLucerinaMotion.sampleTicks derives from the action, elapsed and duration.
            actions[state.action].apply((long) (WelveniaLucerinaMotion.sampleTicks(
                state.action, elapsed, state.actionDuration
            ) * 50.0F), alive);
        }
        // Phase offsets come after the clips so keyframes cannot cancel them.
        if (state.phase >= 2) {
            leftWing.yRot -= 0.075F; rightWing.yRot += 0.075F;
        }
        if (state.phase >= 3) {
            torso.xRot += 0.020F; leftForearm.xRot -= 0.045F;
        }
        if (state.illusion) hairBack.yRot += Mth.sin(age * 0.13F) * 0.035F * alive;
        if (state.hurt) {
            // hit is sin of the clamped hurtTicks/10 times π, zero at 0 and 10 ticks and peaking
            // at 5.
            float hit = Mth.sin(Mth.clamp(state.hurtTicks / 10.0F, 0.0F, 1.0F) * Mth.PI);
            torso.zRot += hit * 0.035F * alive;
            torso.xRot -= hit * 0.025F * alive;
            head.xRot -= hit * 0.035F * alive;
        }
        // Story gestures run after the clips and hurt offsets so they sit on top of them.
        storyGesture(state, alive);
        // The pulse swings ±3% from phase 2 on, otherwise ±1.5%. The gems take 35% and 45% of it,
        // so magic 1.03 gives 1.0105 on the crown and 1.0135 on the chest.
        float magic = 1.0F + Mth.sin(age * 0.09F) * (state.phase >= 2 ? 0.03F : 0.015F);
        crystal.xScale *= magic; crystal.yScale *= magic; crystal.zScale *= magic;
        crownGem.xScale *= 1.0F + (magic - 1.0F) * 0.35F;
        crownGem.yScale *= 1.0F + (magic - 1.0F) * 0.35F;
        chestGem.xScale *= 1.0F + (magic - 1.0F) * 0.45F;
        chestGem.yScale *= 1.0F + (magic - 1.0F) * 0.45F;
        if (state.deathTime > 0.0F) {
            float die = WelveniaLucerinaMotion.ease(state.deathTime / 20.0F);
            leftWing.yRot -= die * 0.60F; rightWing.yRot += die * 0.60F;
            leftWingMid.yRot -= die * 0.25F; rightWingMid.yRot += die * 0.25F;
            head.xRot += die * 0.25F; torso.xRot += die * 0.12F; leftForearm.xRot += die * 0.12F;
        }
        // Blending comes before the staff solve, so the staff is rebuilt from the blended parent
        // rotations.
        blendPose(state);

        // The composite rotation of pelvis, torso, right arm and right forearm goes with the
        // staff's offset from its bind angles to relativeAngles, plus an extra -0.065 roll. The
        // three angles it returns replace the staff rotation outright.
        double[] local = WelveniaLucerinaMotion.rotation(pelvis.xRot, pelvis.yRot, pelvis.zRot);
        for (ModelPart part : new ModelPart[] { torso, rightArm, rightForearm }) {
            local = WelveniaLucerinaMotion.multiply(local, WelveniaLucerinaMotion.rotation(
                part.xRot, part.yRot, part.zRot
            ));
        }
        float[] angles = WelveniaLucerinaMotion.relativeAngles(
            local, staff.xRot - staffBindX, staff.yRot - staffBindY,
            staff.zRot - staffBindZ - 0.065F
        );
        staff.xRot = angles[0]; staff.yRot = angles[1]; staff.zRot = angles[2];
    }

    private void blendPose(WelveniaLucerinaRenderState state) {
        // Nine floats per part (position, rotation, scale); allocated only when there is a memory
        // to store into.
        float[] current = state.motionMemory == null ? null : new float[posedParts.length * 9];
        float[] previous = state.blendFrom;
        float weight = state.blendWeight;
        for (int i = 0; i < posedParts.length; i++) {
            ModelPart part = posedParts[i];
            int offset = i * 9;
            // Blends only when the previous snapshot has the current part count and weight is
            // below 1. For example, weight 0.25 with a previous xRot of 0.4 and a current one of 0
            // yields 0.3.
            if (previous != null && previous.length == posedParts.length * 9 && weight < 1.0F) {
                part.x = lerp(previous[offset], part.x, weight);
                part.y = lerp(previous[offset + 1], part.y, weight);
                part.z = lerp(previous[offset + 2], part.z, weight);
                part.xRot = lerp(previous[offset + 3], part.xRot, weight);
                part.yRot = lerp(previous[offset + 4], part.yRot, weight);
                part.zRot = lerp(previous[offset + 5], part.zRot, weight);
                part.xScale = lerp(previous[offset + 6], part.xScale, weight);
                part.yScale = lerp(previous[offset + 7], part.yScale, weight);
                part.zScale = lerp(previous[offset + 8], part.zScale, weight);
            }
            // Recorded after blending, so the next blend starts from what was actually drawn.
            if (current != null) {
                current[offset] = part.x; current[offset + 1] = part.y; current[offset + 2] = part.z;
                current[offset + 3] = part.xRot; current[offset + 4] = part.yRot; current[offset + 5] = part.zRot;
                current[offset + 6] = part.xScale; current[offset + 7] = part.yScale; current[offset + 8] = part.zScale;
            }
        }
        if (current != null) state.motionMemory.remember(current);
    }

    private static float lerp(float from, float to, float weight) {
        return from + (to - from) * weight;
    }

    public ModelPart rootPart() { return modelRoot; }

    /**
     * Walks a pose stack from the root through path, so the parts must already be posed. The point
     * is given in pixels and divided by 16. Its x and z map onto the side and facing vectors,
     * negated and scaled by 1.25, and the height is (1.5 - y) × 1.25, so a local y of 1.5 gives 0.
     */
    private Vec3 socket(Vec3 direction, float x, float y, float z, ModelPart... path) {
        PoseStack stack = new PoseStack();
        modelRoot.translateAndRotate(stack);
        for (ModelPart part : path) part.translateAndRotate(stack);
        Vector3f local = stack.last().pose().transformPosition(
            x / 16.0F, y / 16.0F, z / 16.0F, new Vector3f()
        );
        Vec3 horizontal = WelveniaBossVfxMesh.horizontal(direction);
        Vec3 side = WelveniaBossVfxMesh.side(horizontal);
        return side.scale(-local.x * 1.25)
            .add(horizontal.scale(-local.z * 1.25))
            .add(0.0, (1.5 - local.y) * 1.25, 0.0);
    }

    /**
     * Five anchors in this order: crown gem, chest gem, staff crystal, and points 3.2 pixels out
     * on the left and right wing tips.
     */
    public WelveniaLucerinaDefeat.Sockets defeatSockets(Vec3 direction) {
        return new WelveniaLucerinaDefeat.Sockets(
            socket(direction, 0.0F, 0.0F, -0.8F, pelvis, torso, head, head.getChild("crown"), crownGem),
            socket(direction, 0.0F, 0.0F, -0.25F, pelvis, torso, chestGem),
            socket(direction, 0.0F, 0.0F, 0.0F, pelvis, torso, rightArm, rightForearm, staff, crystal),
            socket(direction, 3.2F, 0.0F, 0.0F, pelvis, torso, leftWing, leftWingMid, leftWingTip),
            socket(direction, -3.2F, 0.0F, 0.0F, pelvis, torso, rightWing, rightWingMid, rightWingTip));
    }

    /**
     * Returns the lowest height among four corners under each leg and four points on the front
     * skirt, starting from positive infinity. The facing direction is fixed along +z.
     */
    public double groundSupportY() {
        Vec3 direction = new Vec3(0.0, 0.0, 1.0);
        double support = Double.POSITIVE_INFINITY;
        for (ModelPart leg : new ModelPart[] { leftLeg, rightLeg }) {
            for (float x : new float[] { -0.72F, 0.72F }) {
                for (float z : new float[] { -1.1F, 1.0F }) {
                    support = Math.min(support, socket(direction, x, 10.68F, z, pelvis, leg).y);
                }
            }
        }
        for (float x : new float[] { -5.33F, 5.33F }) {
            for (float z : new float[] { -3.05F, 3.05F }) {
                support = Math.min(support, socket(direction, x, 11.01F, z, pelvis, skirt).y);
            }
        }
        return support;
    }

    /**
     * Local bow holds pose.kneel() and mercy holds pose.bow(); every offset below uses these names
     * as they stand.
     */
    private void defeatPose(float tick) {
        WelveniaLucerinaDefeat.Pose pose = WelveniaLucerinaDefeat.pose(tick);
        float recoil = pose.recoil();
        float bow = pose.kneel();
        float mercy = pose.bow();
        // At full bow the pelvis moves 4.4 units in y and 0.8 in z while the legs bend by nearly
        // 0.9 radians.
        pelvis.y += bow * 4.4F + mercy * 0.65F;
        pelvis.z += bow * 0.8F;
        pelvis.zRot += recoil * 0.055F + mercy * 0.035F;
        torso.xRot += -0.16F * recoil + 0.24F * bow + 0.30F * mercy;
        torso.yRot -= recoil * 0.045F;
        head.xRot += -0.09F * recoil + 0.22F * bow + 0.20F * mercy;
        head.zRot -= bow * 0.055F;
        leftLeg.xRot += bow * 0.89F;
        rightLeg.xRot += bow * 0.77F;
        // Squashes both skirt halves by up to 38% in height while widening them, to match the
        // kneel.
        skirt.yScale *= 1.0F - bow * 0.38F;
        skirtBack.yScale *= 1.0F - bow * 0.38F;
        skirt.xScale *= 1.0F + bow * 0.13F;
        skirt.zScale *= 1.0F + bow * 0.12F;
        skirtBack.xScale *= 1.0F + bow * 0.13F;
        skirtBack.zScale *= 1.0F + bow * 0.12F;
        for (int i = 0; i < pleats.length; i++) pleats[i].xRot += bow * 0.04F + mercy * 0.018F;
        leftArm.xRot -= bow * 0.35F; leftArm.zRot -= bow * 0.12F;
        leftForearm.xRot -= bow * 0.75F; leftForearm.yRot += bow * 0.16F;
        rightArm.xRot += bow * 0.15F; rightArm.zRot -= bow * 0.08F;
        rightForearm.xRot += bow * 0.16F;

        // Wing collapse starts at tick 34 and eases over 54 ticks.
        float collapse = WelveniaBossVfxMesh.ease((tick - 34.0F) / 54.0F);
        leftWing.zRot += collapse * 0.84F; rightWing.zRot -= collapse * 0.84F;
        leftWing.yRot += collapse * 0.28F; rightWing.yRot -= collapse * 0.28F;
        leftWingMid.zRot += collapse * 0.18F; rightWingMid.zRot -= collapse * 0.18F;
        leftWingTip.zRot += collapse * 0.15F; rightWingTip.zRot -= collapse * 0.15F;
        for (int i = 0; i < pendants.length; i++) {
            // The sign flips at i=3 so the left pendants (0 to 2) and the right ones swing as
            // mirrors.
            pendants[i].zRot -= (i < 3 ? 1 : -1) * collapse * 0.45F;
        }
        hairBack.xRot -= bow * 0.16F + mercy * 0.19F;
        leftLock.xRot -= mercy * 0.18F; rightLock.xRot -= mercy * 0.18F;
        float fade = 1.0F - WelveniaLucerinaDefeat.glow(tick);
        crownGem.xScale *= 1.0F - fade * 0.16F; crownGem.yScale *= 1.0F - fade * 0.16F;
        crystal.xScale *= 1.0F - fade * 0.18F; crystal.yScale *= 1.0F - fade * 0.18F;
        // Same parent-chain solve as setupAnim, but the staff target is fixed by bow and mercy
        // rather than taken from its bind offset.
        double[] local = WelveniaLucerinaMotion.rotation(pelvis.xRot, pelvis.yRot, pelvis.zRot);
        for (ModelPart part : new ModelPart[] { torso, rightArm, rightForearm }) {
            local = WelveniaLucerinaMotion.multiply(local, WelveniaLucerinaMotion.rotation(
                part.xRot, part.yRot, part.zRot
            ));
        }
        float[] angles = WelveniaLucerinaMotion.relativeAngles(
            local, -0.03F * bow, 0.0F, -0.065F + bow * 0.40F + mercy * 0.30F
        );
        staff.xRot = angles[0]; staff.yRot = angles[1]; staff.zRot = angles[2];
        // Starts at tick 103, eases over 22 ticks and floors at 0.02. It assigns the wing tip
        // scale rather than multiplying it.
        float weakHands = Math.max(0.02F, 1.0F - WelveniaBossVfxMesh.ease((tick - 103.0F) / 22.0F));
        leftWingTip.xScale = leftWingTip.yScale = leftWingTip.zScale = weakHands;
        rightWingTip.xScale = rightWingTip.yScale = rightWingTip.zScale = weakHands;
        // Floored at 0.001 so the body never reaches zero scale.
        float body = Math.max(0.001F, 1.0F - pose.vanish());
        pelvis.xScale *= body; pelvis.yScale *= body; pelvis.zScale *= body;
        // Pulls the pelvis height toward 24 as the body shrinks. For example, y 28.4 with body 0.5
        // becomes 26.2.
        pelvis.y = 24.0F + (pelvis.y - 24.0F) * body;
        // Measured after scaling: if the lowest support lies below 0.028, the deficit is converted
        // back through socket's 1.25 and 16 factors. For example, support 0 lifts the pelvis by
        // 0.3584 units.
        pelvis.y -= (float) Math.max(0.0, 0.028 - groundSupportY()) * 16.0F / 1.25F;
        // Hides the whole model from tick 136 on; setupAnim restores visibility each frame.
        modelRoot.visible = tick < 136.0F;
    }

    private void storyGesture(WelveniaLucerinaRenderState state, float alive) {
        int scene = state.storyScene;
        // Scene 4 is excluded because defeatPose owns it, and non-blocking scenes make no
        // gestures.
        if (!WelveniaLucerinaStory.blocking(scene) || scene == 4) return;
        float tick = state.storyTick;
        // Eases in and out over 8 ticks across the whole scene duration and is scaled by alive, so
        // gestures fade during death.
        float curve = WelveniaLucerinaStory.envelope(
            tick, 0.0F, WelveniaLucerinaStory.duration(scene), 8.0F
        ) * alive;
        float degrees = Mth.DEG_TO_RAD;
        if (scene == 1) {
            // Scene 1 runs three windows in turn (22 to 76, 76 to 128, 128 to 176), each with
            // 12-tick edges and scaled by curve.
            float talk = WelveniaLucerinaStory.envelope(tick, 22.0F, 76.0F, 12.0F) * curve;
            float ignite = WelveniaLucerinaStory.envelope(tick, 76.0F, 128.0F, 12.0F) * curve;
            float blink = WelveniaLucerinaStory.envelope(tick, 128.0F, 176.0F, 12.0F) * curve;
            head.zRot += (6.0F * talk - 3.0F * ignite) * degrees;
            head.xRot -= 3.0F * blink * degrees;
            leftArm.zRot -= (18.0F * talk + 12.0F * blink) * degrees;
            leftArm.xRot -= (12.0F * talk + 8.0F * blink) * degrees;
            leftForearm.xRot -= (32.0F * talk + 68.0F * ignite + 22.0F * blink) * degrees;
            leftForearm.yRot -= (15.0F * talk + 18.0F * ignite) * degrees;
            torso.yRot += (3.0F * talk - 3.0F * ignite) * degrees;
            leftWing.yRot -= 6.0F * blink * degrees;
            rightWing.yRot += 6.0F * blink * degrees;
        } else if (scene == 2) {
            float gather = WelveniaLucerinaStory.envelope(tick, 6.0F, 66.0F, 12.0F) * curve;
            head.xRot -= 4.0F * gather * degrees;
            leftArm.zRot -= 25.0F * gather * degrees;
            leftForearm.xRot -= 48.0F * gather * degrees;
            leftWing.yRot -= 12.0F * gather * degrees;
            rightWing.yRot += 12.0F * gather * degrees;
            leftWingMid.yRot -= 5.0F * gather * degrees;
            rightWingMid.yRot += 5.0F * gather * degrees;
        } else {
            // Any other blocking scene gets this guard pose, with a small head yaw tremor scaled
            // by guard.
            float guard = WelveniaLucerinaStory.envelope(tick, 6.0F, 66.0F, 10.0F) * curve;
            torso.xRot += 4.0F * guard * degrees;
            head.xRot -= 7.0F * guard * degrees;
            leftArm.zRot -= 10.0F * guard * degrees;
            leftForearm.xRot -= 76.0F * guard * degrees;
            leftForearm.yRot += 12.0F * guard * degrees;
            leftWing.yRot += 10.0F * guard * degrees;
            rightWing.yRot -= 10.0F * guard * degrees;
            head.yRot += (float) Math.sin(tick * 0.22) * 1.4F * degrees * guard;
        }
    }
}
