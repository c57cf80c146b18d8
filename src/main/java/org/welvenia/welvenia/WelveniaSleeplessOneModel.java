/*
 * Defines and animates a jointed creature model from a per-frame render state. createBodyLayer
 * builds the part tree on a 256×128 texture: a root pivot "nightmare" carries the torso, a head
 * with a face and eyes, shoulder-to-hand arm chains with claws, thigh-to-foot leg chains, back
 * shards, floating orbs and rags. The constructor looks up the parts it animates by those same
 * names and parents. Each setupAnim call first resets every part, then assigns a base
 * idle-and-walk pose. After that it adds overlays in a fixed order: enraged, echo, one action
 * (codes 1–5), hurt and death. Because the overlays use += and -=, they must run after the base
 * assignments.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Only parts that setupAnim moves get a field. Core shards, face eyes, shoulder spikes, rags and
 * claws are defined but never stored, so they only follow their parents.
 */
public final class WelveniaSleeplessOneModel extends EntityModel<WelveniaSleeplessOneRenderState> {
    /**
     * Kept so setupAnim can reset every part in the tree, including parts that have no field.
     */
    private final ModelPart rootPart;
    /**
     * Every other stored part hangs under this pivot, so its offset and rotation carry the whole
     * body.
     */
    private final ModelPart nightmare;
    private final ModelPart pelvis;
    private final ModelPart abdomen;
    private final ModelPart chest;
    private final ModelPart head;
    private final ModelPart voidFace;
    private final ModelPart core;
    private final ModelPart leftShoulder;
    private final ModelPart rightShoulder;
    private final ModelPart leftUpperArm;
    private final ModelPart leftForearm;
    private final ModelPart leftHand;
    private final ModelPart rightUpperArm;
    private final ModelPart rightForearm;
    private final ModelPart rightHand;
    private final ModelPart leftThigh;
    private final ModelPart leftShin;
    private final ModelPart leftFoot;
    private final ModelPart rightThigh;
    private final ModelPart rightShin;
    private final ModelPart rightFoot;
    private final ModelPart backShardLeft;
    private final ModelPart backShardMid;
    private final ModelPart backShardRight;
    private final ModelPart eyeOrbLeft;
    private final ModelPart eyeOrbRight;
    private final ModelPart eyeOrbBack;

    /**
     * Each getChild must be asked of the same parent the part was added to in createBodyLayer,
     * with the identical name. For example, void_face is looked up on head, core on chest, and
     * each hand on its forearm.
     */
    public WelveniaSleeplessOneModel(ModelPart rootPart) {
        super(rootPart);
        this.rootPart = rootPart;
        this.nightmare = rootPart.getChild("nightmare");
        this.pelvis = this.nightmare.getChild("pelvis");
        this.abdomen = this.nightmare.getChild("abdomen");
        this.chest = this.nightmare.getChild("chest");
        this.head = this.nightmare.getChild("head");
        this.voidFace = this.head.getChild("void_face");
        this.core = this.chest.getChild("core");
        this.leftShoulder = this.nightmare.getChild("left_shoulder");
        this.rightShoulder = this.nightmare.getChild("right_shoulder");
        this.leftUpperArm = this.leftShoulder.getChild("left_upper_arm");
        this.leftForearm = this.leftUpperArm.getChild("left_forearm");
        this.leftHand = this.leftForearm.getChild("left_hand");
        this.rightUpperArm = this.rightShoulder.getChild("right_upper_arm");
        this.rightForearm = this.rightUpperArm.getChild("right_forearm");
        this.rightHand = this.rightForearm.getChild("right_hand");
        this.leftThigh = this.nightmare.getChild("left_thigh");
        this.leftShin = this.leftThigh.getChild("left_shin");
        this.leftFoot = this.leftShin.getChild("left_foot");
        this.rightThigh = this.nightmare.getChild("right_thigh");
        this.rightShin = this.rightThigh.getChild("right_shin");
        this.rightFoot = this.rightShin.getChild("right_foot");
        this.backShardLeft = this.nightmare.getChild("back_shard_left");
        this.backShardMid = this.nightmare.getChild("back_shard_mid");
        this.backShardRight = this.nightmare.getChild("back_shard_right");
        this.eyeOrbLeft = this.nightmare.getChild("eye_orb_left");
        this.eyeOrbRight = this.nightmare.getChild("eye_orb_right");
        this.eyeOrbBack = this.nightmare.getChild("eye_orb_back");
    }

    @Override
    public void setupAnim(WelveniaSleeplessOneRenderState state) {
        // Resetting restores each part to its PartPose from createBodyLayer, so the additive
        // overlays below never build up from frame to frame. Components assigned outright further
        // down replace those defaults, so editing the PartPose of such a component alone has no
        // visible effect.
        this.rootPart.getAllParts().forEach(ModelPart::resetPose);

        float animTime = state.ageInTicks;
        // At rest (speed 0), every stride and stance term is 0. The factor 1.3 makes speeds of
        // about 0.77 and above give a full swing; for example, speed 0.5 gives 0.65.
        float locomotion = Mth.clamp(state.walkAnimationSpeed * 1.3F, 0.0F, 1.0F);
        float gait = state.walkAnimationPos * 0.78F;
        // Offsetting the phase by π makes rightStride equal to -leftStride. Stance keeps only the
        // positive half of the sine, so each leg lifts for half the cycle: at gait π/2, leftStance
        // equals locomotion and rightStance is 0.
        float leftStride = Mth.cos(gait) * locomotion;
        float rightStride = Mth.cos(gait + (float) Math.PI) * locomotion;
        float leftStance = Math.max(0.0F, Mth.sin(gait)) * locomotion;
        float rightStance = Math.max(0.0F, Mth.sin(gait + (float) Math.PI)) * locomotion;
        // These three oscillators depend on time alone. Breathing repeats about every 70 ticks and
        // dread about every 6.9. In unstableSway, a slower sine shifts the phase, so its rhythm
        // drifts instead of repeating evenly.
        float breathing = Mth.sin(animTime * 0.09F);
        float unstableSway = Mth.sin(animTime * 0.43F + Mth.sin(animTime * 0.071F) * 1.7F);
        float dread = Mth.sin(animTime * 0.91F);

        // 14.75 matches the pivot's PartPose. The abs of the sine dips twice per gait cycle, once
        // per step, by at most 0.07 at full locomotion.
        this.nightmare.y = 14.75F - Math.abs(Mth.sin(gait)) * 0.07F * locomotion;
        this.nightmare.x = 0.0F;
        this.nightmare.z = 0.0F;
        this.nightmare.xRot = 0.06F;
        this.nightmare.yRot = Mth.sin(gait * 0.5F) * 0.035F * locomotion;
        this.nightmare.zRot = -0.055F + unstableSway * 0.018F;

        this.pelvis.xRot = -0.035F;
        this.pelvis.zRot = 0.018F;
        this.abdomen.xRot = 0.14F + breathing * 0.014F;
        this.abdomen.zRot = -0.028F + unstableSway * 0.01F;
        this.chest.xRot = 0.18F + breathing * 0.017F;
        this.chest.zRot = -0.04F + unstableSway * 0.018F;
        // state.xRot and yRot are in degrees and become radians here, and the head follows them
        // only in part. For example, a yRot of 90° gives 1.571 × 0.34 ≈ 0.53 rad.
        this.head.xRot = -0.11F + state.xRot * ((float) Math.PI / 180.0F) * 0.14F + dread * 0.009F;
        this.head.yRot = state.yRot * ((float) Math.PI / 180.0F) * 0.34F;
        this.head.zRot = -0.065F + unstableSway * 0.022F;
        this.voidFace.xRot = Mth.sin(animTime * 0.13F) * 0.006F;

        // Each arm is driven by the opposite leg's stride: the left arm by rightStride and the
        // right arm by leftStride.
        this.leftShoulder.zRot = -0.16F;
        this.rightShoulder.zRot = 0.22F;
        this.leftUpperArm.xRot = 0.18F + rightStride * 0.14F;
        this.leftUpperArm.zRot = -0.2F + unstableSway * 0.01F;
        this.leftForearm.xRot = -0.16F - rightStride * 0.07F;
        this.leftForearm.zRot = -0.06F;
        this.leftHand.xRot = 0.13F + unstableSway * 0.025F;
        this.leftHand.zRot = -0.08F;

        this.rightUpperArm.xRot = 0.12F + leftStride * 0.16F;
        this.rightUpperArm.zRot = 0.22F - unstableSway * 0.012F;
        this.rightForearm.xRot = -0.12F - leftStride * 0.08F;
        this.rightForearm.zRot = 0.09F;
        this.rightHand.xRot = 0.11F - unstableSway * 0.022F;
        this.rightHand.zRot = 0.1F;

        // The base hip heights match the thighs' PartPose y values. The leg currently in stance
        // has its pivot shifted by up to 0.32.
        this.leftThigh.y = -7.0F - leftStance * 0.32F;
        this.rightThigh.y = -7.1F - rightStance * 0.32F;
        this.leftThigh.xRot = -0.02F + leftStride * 0.36F;
        this.leftThigh.zRot = -0.04F;
        this.leftShin.xRot = 0.16F - leftStride * 0.16F + leftStance * 0.1F;
        this.leftFoot.xRot = 0.035F - leftStride * 0.06F - leftStance * 0.08F;
        this.rightThigh.xRot = 0.055F + rightStride * 0.33F;
        this.rightThigh.zRot = 0.065F;
        this.rightShin.xRot = 0.22F - rightStride * 0.17F + rightStance * 0.11F;
        this.rightFoot.xRot = -0.01F - rightStride * 0.055F - rightStance * 0.08F;

        // Only xRot and zRot are set on the shards, so their PartPose yRot of ±0.10 survives the
        // reset unchanged.
        this.backShardLeft.xRot = -0.22F + unstableSway * 0.07F;
        this.backShardLeft.zRot = -0.28F + breathing * 0.04F;
        this.backShardMid.xRot = -0.3F - unstableSway * 0.055F;
        this.backShardRight.xRot = -0.18F + dread * 0.05F;
        this.backShardRight.zRot = 0.26F - breathing * 0.04F;

        // Each orb bobs around its PartPose height at its own rate and phase, so the three never
        // move in step. Their spin angles grow linearly with animTime, so the orbs rotate steadily
        // instead of rocking.
        this.eyeOrbLeft.y = -15.6F + Mth.sin(animTime * 0.1F) * 0.18F;
        this.eyeOrbLeft.zRot = animTime * 0.018F;
        this.eyeOrbRight.y = -13.8F + Mth.sin(animTime * 0.11F + 1.7F) * 0.2F;
        this.eyeOrbRight.zRot = -animTime * 0.021F;
        this.eyeOrbBack.y = -17.4F + Mth.sin(animTime * 0.09F + 3.0F) * 0.16F;
        this.eyeOrbBack.yRot = animTime * 0.02F;
        this.core.xRot = breathing * 0.015F;
        this.core.zRot = unstableSway * 0.022F;

        // Enraged and echo are independent flags, so both can apply in the same frame. The action,
        // hurt and death overlays are then added on top of both.
        if (state.enraged) {
            this.nightmare.xRot += 0.045F;
            this.nightmare.zRot += dread * 0.035F;
            this.chest.xRot += 0.06F;
            this.head.zRot += dread * 0.055F;
            this.leftUpperArm.zRot -= 0.055F;
            this.rightUpperArm.zRot += 0.065F;
            this.backShardLeft.xRot -= 0.08F;
            this.backShardMid.xRot -= 0.1F;
            this.backShardRight.xRot -= 0.07F;
        }

        // Shimmer sways the body sideways and pushes the two side orbs apart and together in
        // opposite x directions.
        if (state.echo) {
            float shimmer = Mth.sin(animTime * 0.88F);
            this.nightmare.x += shimmer * 0.08F;
            this.nightmare.zRot += shimmer * 0.045F;
            this.head.yRot -= shimmer * 0.08F;
            this.eyeOrbLeft.x += shimmer * 0.1F;
            this.eyeOrbRight.x -= shimmer * 0.1F;
        }

        // Only one action overlay runs per frame. Any code outside 1–5, including 0, leaves the
        // base pose as it is.
        if (state.action == 1) {
            animateRake(state);
        } else if (state.action == 2) {
            animateLunge(state);
        } else if (state.action == 3) {
            animateMist(state);
        } else if (state.action == 4) {
            animateIllusion(state);
        } else if (state.action == 5) {
            animateFrenzy(state);
        }

        // The flinch is skipped once deathTime is positive, so it never mixes into the collapse.
        if (state.hurt && state.deathTime <= 0.0F) {
            this.chest.zRot += 0.11F;
            this.head.zRot -= 0.13F;
            this.leftUpperArm.zRot -= 0.08F;
            this.rightUpperArm.zRot += 0.07F;
        }

        // The collapse ramps in over 20 ticks. At deathTime 10, smooth(0.5) = 0.5, so the body
        // drops by 1.9 and rolls by 0.525 rad. From deathTime 20 on, it holds at the full 3.8 drop
        // and 1.05 roll.
        if (state.deathTime > 0.0F) {
            float collapse = smooth(state.deathTime / 20.0F);
            this.nightmare.y += 3.8F * collapse;
            this.nightmare.zRot -= 1.05F * collapse;
            this.chest.xRot += 0.3F * collapse;
            this.head.xRot += 0.34F * collapse;
            this.leftUpperArm.xRot += 0.65F * collapse;
            this.rightUpperArm.xRot += 0.42F * collapse;
        }
    }

    /**
     * Smoothstep: the input is clamped to [0,1], then mapped to 3t² − 2t³, which has zero slope at
     * both ends. For example, 0.25 gives 0.0625 × 2.5 = 0.15625. Any input at or below 0 gives 0,
     * and any input at or above 1 gives 1.
     */
    private static float smooth(float value) {
        float linear = Mth.clamp(value, 0.0F, 1.0F);
        return linear * linear * (3.0F - 2.0F * linear);
    }

    /**
     * Progress rises from 0 to 1 as actionTicks falls from actionDuration to 0. The max with 1
     * prevents division by zero when the duration is 0 or negative. Ticks above the duration clamp
     * to 0. With duration 20 and ticks 15, the linear value is 0.25, which smooths to 0.15625.
     */
    private static float progress(WelveniaSleeplessOneRenderState state) {
        return smooth(1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration));
    }

    /**
     * Returns a bump: it ramps from 0 to 1 between inStart and peak, holds at 1 until outStart,
     * and falls to 0 by outEnd. The 0.001 floor prevents division by zero when two bounds are
     * equal. If outStart comes before peak, the ramps overlap and the result stays below 1. With
     * the rake wind bounds at progress 0.12, in = smooth(0.5) = 0.5 and out = 0, so the result is
     * 0.5.
     */
    private static float pulse(float value, float inStart, float peak, float outStart, float outEnd) {
        float in = smooth((value - inStart) / Math.max(0.001F, peak - inStart));
        float out = smooth((value - outStart) / Math.max(0.001F, outEnd - outStart));
        return in - out;
    }

    /**
     * Wind pulls the right arm back while strike swings it forward, and their windows overlap
     * between 0.30 and 0.49. At progress 0.42, wind has eased to about 0.56 while strike is
     * already about 0.84. This lets the swing begin before the windup has fully released.
     */
    private void animateRake(WelveniaSleeplessOneRenderState state) {
        float progress = progress(state);
        float wind = pulse(progress, 0.0F, 0.24F, 0.36F, 0.49F);
        float strike = pulse(progress, 0.30F, 0.46F, 0.70F, 0.90F);
        this.chest.yRot -= wind * 0.18F;
        this.chest.yRot += strike * 0.30F;
        this.head.yRot += wind * 0.10F;
        this.rightShoulder.yRot -= wind * 0.20F;
        this.rightUpperArm.xRot -= wind * 1.00F;
        this.rightUpperArm.yRot -= wind * 0.38F;
        this.rightUpperArm.zRot += wind * 0.22F;
        this.rightUpperArm.xRot += strike * 1.62F;
        this.rightUpperArm.yRot += strike * 0.56F;
        this.rightForearm.xRot -= strike * 0.36F;
        this.rightHand.xRot -= strike * 0.25F;
        this.nightmare.zRot += wind * 0.06F - strike * 0.09F;
    }

    /**
     * Crouch and leap share each line with opposite signs, so the pose flows straight from one
     * into the other. Leap starts at 0.26, before crouch has ended at 0.37. Only the crouch bends
     * the shins.
     */
    private void animateLunge(WelveniaSleeplessOneRenderState state) {
        float progress = progress(state);
        float crouch = pulse(progress, 0.0F, 0.20F, 0.28F, 0.37F);
        float leap = pulse(progress, 0.26F, 0.40F, 0.78F, 0.96F);
        this.nightmare.y += crouch * 1.15F - leap * 0.30F;
        this.nightmare.xRot += crouch * 0.18F - leap * 0.30F;
        this.chest.xRot += crouch * 0.32F - leap * 0.36F;
        this.head.xRot += crouch * 0.22F - leap * 0.20F;
        this.leftUpperArm.xRot += crouch * 0.45F - leap * 0.88F;
        this.rightUpperArm.xRot += crouch * 0.35F - leap * 0.92F;
        this.leftForearm.xRot -= leap * 0.34F;
        this.rightForearm.xRot -= leap * 0.39F;
        this.leftThigh.xRot += crouch * 0.44F - leap * 0.38F;
        this.rightThigh.xRot += crouch * 0.52F - leap * 0.36F;
        this.leftShin.xRot -= crouch * 0.36F;
        this.rightShin.xRot -= crouch * 0.42F;
    }

    /**
     * A single summon pulse, held from 0.26 to 0.72, spreads the shoulders and upper arms outward.
     * Base setupAnim never assigns orb yRot for the left and right orbs, so their spin here adds
     * to the PartPose values restored by the reset.
     */
    private void animateMist(WelveniaSleeplessOneRenderState state) {
        float progress = progress(state);
        float summon = pulse(progress, 0.05F, 0.26F, 0.72F, 0.95F);
        this.nightmare.y += summon * 0.18F;
        this.chest.xRot -= summon * 0.18F;
        this.head.xRot -= summon * 0.30F;
        this.leftShoulder.zRot -= summon * 0.34F;
        this.rightShoulder.zRot += summon * 0.34F;
        this.leftUpperArm.zRot -= summon * 0.28F;
        this.rightUpperArm.zRot += summon * 0.28F;
        this.leftForearm.xRot -= summon * 0.20F;
        this.rightForearm.xRot -= summon * 0.20F;
        this.eyeOrbLeft.yRot += summon * 1.10F;
        this.eyeOrbRight.yRot -= summon * 1.00F;
        this.eyeOrbBack.yRot += summon * 0.80F;
    }

    /**
     * Wobble is multiplied by summon, so the fast side-to-side shake only shows while the pulse is
     * up. The head's yaw uses its own slower rate, so it does not move in step with the body.
     */
    private void animateIllusion(WelveniaSleeplessOneRenderState state) {
        float progress = progress(state);
        float summon = pulse(progress, 0.05F, 0.22F, 0.78F, 0.96F);
        float wobble = Mth.sin(state.ageInTicks * 1.08F);
        this.nightmare.x += wobble * summon * 0.12F;
        this.nightmare.zRot += wobble * summon * 0.08F;
        this.head.yRot += Mth.sin(state.ageInTicks * 0.72F) * summon * 0.28F;
        this.chest.zRot -= wobble * summon * 0.08F;
        this.leftUpperArm.zRot -= summon * 0.16F;
        this.rightUpperArm.zRot += summon * 0.16F;
        this.eyeOrbLeft.zRot += summon * 0.65F;
        this.eyeOrbRight.zRot -= summon * 0.72F;
        this.eyeOrbBack.yRot += summon * 0.55F;
    }

    /**
     * The tear pulse spans almost the whole action. Taking the abs of the jitter makes the body
     * jump the same way twice per jitter cycle, while the roll terms alternate sides.
     */
    private void animateFrenzy(WelveniaSleeplessOneRenderState state) {
        float progress = progress(state);
        float tear = pulse(progress, 0.0F, 0.18F, 0.84F, 1.0F);
        float jitter = Mth.sin(state.ageInTicks * 0.82F);
        this.nightmare.y -= Math.abs(jitter) * tear * 0.16F;
        this.nightmare.zRot += jitter * tear * 0.07F;
        this.chest.xRot -= tear * 0.14F;
        this.head.xRot -= tear * 0.18F;
        this.head.zRot += jitter * tear * 0.10F;
        this.leftUpperArm.zRot -= tear * 0.18F;
        this.rightUpperArm.zRot += tear * 0.20F;
        this.backShardLeft.xRot -= tear * 0.14F;
        this.backShardMid.xRot -= tear * 0.18F;
        this.backShardRight.xRot -= tear * 0.12F;
    }

    /**
     * The names and parents here must match the constructor's lookups. Offsets are relative to
     * each parent's pivot, so the arm and leg chains stack joint on joint, for example forearm 8.2
     * below the upper arm and hand 9.7 below the forearm. The nightmare y of 14.75 equals the base
     * value setupAnim assigns.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition nightmare = root.addOrReplaceChild("nightmare", CubeListBuilder.create(),
            PartPose.offset(0.0F, 14.75F, 0.0F));

        nightmare.addOrReplaceChild("pelvis",
            CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, -4.0F, -2.8F, 8.0F, 5.8F, 5.6F)
                .texOffs(0, 12).addBox(-4.7F, -3.8F, -3.1F, 9.4F, 1.5F, 6.2F),
            PartPose.offset(0.0F, -8.0F, 0.9F));

        nightmare.addOrReplaceChild("abdomen",
            CubeListBuilder.create()
                .texOffs(34, 0).addBox(-4.4F, -6.0F, -3.0F, 8.8F, 7.0F, 6.0F)
                .texOffs(34, 15).addBox(-3.0F, -6.7F, -2.6F, 6.0F, 1.2F, 5.2F),
            PartPose.offsetAndRotation(0.0F, -10.0F, 0.2F, 0.19F, 0.0F, -0.035F));

        PartDefinition chest = nightmare.addOrReplaceChild("chest",
            CubeListBuilder.create()
                .texOffs(68, 0).addBox(-7.0F, -6.0F, -3.8F, 14.0F, 8.2F, 7.6F)
                .texOffs(68, 18).addBox(-7.8F, -4.4F, -4.3F, 15.6F, 3.5F, 8.6F),
            PartPose.offsetAndRotation(0.0F, -16.0F, 0.2F, 0.23F, 0.0F, -0.055F));

        // Attached to the chest, so the chest's breathing carries the core in addition to its own
        // small rotations.
        chest.addOrReplaceChild("core",
            CubeListBuilder.create()
                .texOffs(120, 0).addBox(-2.0F, -2.0F, -0.9F, 4.0F, 4.0F, 1.8F)
                .texOffs(120, 7).addBox(-1.1F, -1.1F, -1.45F, 2.2F, 2.2F, 1.0F),
            PartPose.offsetAndRotation(0.4F, -2.1F, -4.2F, -0.06F, 0.0F, 0.10F));

        // These shards are never stored, so they move only with the chest.
        chest.addOrReplaceChild("core_shard_left",
            CubeListBuilder.create().texOffs(132, 0).addBox(-0.55F, -3.2F, -0.55F, 1.1F, 3.5F, 1.1F),
            PartPose.offsetAndRotation(-2.0F, -2.0F, -4.0F, -0.18F, 0.0F, -0.32F));
        chest.addOrReplaceChild("core_shard_right",
            CubeListBuilder.create().texOffs(137, 0).addBox(-0.50F, -2.8F, -0.50F, 1.0F, 3.1F, 1.0F),
            PartPose.offsetAndRotation(2.4F, -1.8F, -3.95F, -0.20F, 0.0F, 0.36F));

        PartDefinition head = nightmare.addOrReplaceChild("head",
            CubeListBuilder.create()
                .texOffs(136, 0).addBox(-3.55F, -5.2F, -3.0F, 7.1F, 8.2F, 5.8F)
                .texOffs(136, 17).addBox(-4.65F, -5.8F, -2.45F, 2.55F, 9.0F, 4.7F)
                .texOffs(151, 17).addBox(2.05F, -5.1F, -2.25F, 2.05F, 7.8F, 4.3F)
                .texOffs(164, 17).addBox(-2.6F, 1.9F, -2.4F, 5.2F, 1.6F, 4.3F),
            PartPose.offsetAndRotation(0.0F, -24.0F, -2.8F, -0.10F, 0.0F, -0.07F));
        // As a child of head, the face follows the look rotation and adds its own slight pitch
        // from setupAnim.
        PartDefinition voidFace = head.addOrReplaceChild("void_face",
            CubeListBuilder.create().texOffs(176, 0).addBox(-2.45F, -3.65F, -0.90F, 4.9F, 6.2F, 0.9F),
            PartPose.offset(0.2F, -0.65F, -3.05F));
        // The eyes hang off the void face, not the head.
        voidFace.addOrReplaceChild("eye_center",
            CubeListBuilder.create().texOffs(190, 0).addBox(-0.72F, -0.72F, -0.4F, 1.44F, 1.44F, 0.62F),
            PartPose.offset(0.3F, -0.55F, -0.84F));
        voidFace.addOrReplaceChild("eye_upper_left",
            CubeListBuilder.create().texOffs(195, 0).addBox(-0.4F, -0.4F, -0.32F, 0.8F, 0.8F, 0.52F),
            PartPose.offset(-0.85F, -2.05F, -0.78F));
        voidFace.addOrReplaceChild("eye_upper_right",
            CubeListBuilder.create().texOffs(199, 0).addBox(-0.34F, -0.34F, -0.32F, 0.68F, 0.68F, 0.50F),
            PartPose.offset(1.1F, -1.65F, -0.76F));
        voidFace.addOrReplaceChild("eye_low",
            CubeListBuilder.create().texOffs(203, 0).addBox(-0.28F, -0.28F, -0.30F, 0.56F, 0.56F, 0.46F),
            PartPose.offset(-0.45F, 1.05F, -0.74F));

        PartDefinition leftShoulder = nightmare.addOrReplaceChild("left_shoulder",
            CubeListBuilder.create()
                .texOffs(0, 24).addBox(-1.0F, -3.6F, -3.0F, 5.4F, 6.0F, 6.0F)
                .texOffs(0, 39).addBox(1.6F, -4.6F, -2.7F, 3.9F, 2.0F, 5.4F),
            PartPose.offsetAndRotation(6.0F, -20.0F, 0.1F, 0.0F, 0.0F, -0.16F));

        PartDefinition leftUpperArm = leftShoulder.addOrReplaceChild("left_upper_arm",
            CubeListBuilder.create()
                .texOffs(24, 24).addBox(-2.4F, -0.5F, -2.2F, 4.8F, 9.2F, 4.4F)
                .texOffs(24, 40).addBox(-2.8F, 5.3F, -2.6F, 5.6F, 3.8F, 5.2F),
            PartPose.offsetAndRotation(3.0F, 1.0F, 0.0F, 0.20F, 0.0F, -0.18F));
        PartDefinition leftForearm = leftUpperArm.addOrReplaceChild("left_forearm",
            CubeListBuilder.create()
                .texOffs(48, 24).addBox(-2.2F, -0.2F, -2.0F, 4.4F, 10.2F, 4.0F)
                .texOffs(48, 41).addBox(-2.6F, 6.8F, -2.4F, 5.2F, 3.8F, 4.8F),
            PartPose.offsetAndRotation(0.0F, 8.2F, 0.0F, -0.18F, 0.0F, -0.06F));
        PartDefinition leftHand = leftForearm.addOrReplaceChild("left_hand",
            CubeListBuilder.create().texOffs(70, 34).addBox(-3.0F, -0.5F, -2.8F, 6.0F, 5.2F, 5.6F),
            PartPose.offsetAndRotation(0.0F, 9.7F, 0.0F, 0.13F, 0.0F, -0.08F));
        // The left claws sample texture u from 0 and the right claws from 20, so the two sets read
        // separate areas of the sheet.
        addClaws(leftHand, true, 0);

        PartDefinition rightShoulder = nightmare.addOrReplaceChild("right_shoulder",
            CubeListBuilder.create()
                .texOffs(92, 34).addBox(-4.3F, -3.0F, -2.7F, 5.3F, 5.5F, 5.4F)
                .texOffs(92, 47).addBox(-5.3F, -4.1F, -2.3F, 3.7F, 2.2F, 4.6F),
            PartPose.offsetAndRotation(-6.2F, -19.0F, 0.2F, 0.0F, 0.0F, 0.22F));

        // Each spike is a child of its shoulder, so it follows that shoulder's roll in every
        // overlay.
        leftShoulder.addOrReplaceChild("left_shoulder_spike",
            CubeListBuilder.create().texOffs(228, 0).addBox(-0.6F, -4.2F, -0.6F, 1.2F, 4.5F, 1.2F),
            PartPose.offsetAndRotation(3.4F, -2.7F, 0.3F, -0.10F, 0.0F, -0.62F));
        rightShoulder.addOrReplaceChild("right_shoulder_spike",
            CubeListBuilder.create().texOffs(234, 0).addBox(-0.55F, -3.5F, -0.55F, 1.1F, 3.8F, 1.1F),
            PartPose.offsetAndRotation(-3.7F, -2.3F, 0.1F, -0.08F, 0.0F, 0.56F));

        PartDefinition rightUpperArm = rightShoulder.addOrReplaceChild("right_upper_arm",
            CubeListBuilder.create()
                .texOffs(116, 34).addBox(-2.3F, -0.5F, -2.1F, 4.6F, 9.8F, 4.2F)
                .texOffs(116, 50).addBox(-2.7F, 5.8F, -2.5F, 5.4F, 3.8F, 5.0F),
            PartPose.offsetAndRotation(-3.0F, 0.7F, 0.0F, 0.13F, 0.0F, 0.24F));
        PartDefinition rightForearm = rightUpperArm.addOrReplaceChild("right_forearm",
            CubeListBuilder.create()
                .texOffs(140, 34).addBox(-2.15F, -0.2F, -1.95F, 4.3F, 10.8F, 3.9F)
                .texOffs(140, 51).addBox(-2.55F, 7.2F, -2.35F, 5.1F, 3.9F, 4.7F),
            PartPose.offsetAndRotation(0.0F, 8.6F, 0.0F, -0.13F, 0.0F, 0.09F));
        PartDefinition rightHand = rightForearm.addOrReplaceChild("right_hand",
            CubeListBuilder.create().texOffs(164, 34).addBox(-3.1F, -0.4F, -2.9F, 6.2F, 5.4F, 5.8F),
            PartPose.offsetAndRotation(0.0F, 10.1F, 0.0F, 0.11F, 0.0F, 0.10F));
        addClaws(rightHand, false, 20);

        // setupAnim rewrites the thigh y and rotations every frame, so only the x and z offsets
        // here stay in effect while animating.
        PartDefinition leftThigh = nightmare.addOrReplaceChild("left_thigh",
            CubeListBuilder.create().texOffs(0, 54).addBox(-2.4F, 0.0F, -2.3F, 4.8F, 8.0F, 4.6F),
            PartPose.offsetAndRotation(3.1F, -7.0F, 0.8F, -0.03F, 0.0F, -0.045F));
        PartDefinition leftShin = leftThigh.addOrReplaceChild("left_shin",
            CubeListBuilder.create().texOffs(20, 54).addBox(-1.9F, 0.0F, -1.8F, 3.8F, 7.8F, 3.6F),
            PartPose.offsetAndRotation(0.0F, 7.2F, 0.0F, 0.18F, 0.0F, 0.0F));
        leftShin.addOrReplaceChild("left_foot",
            CubeListBuilder.create().texOffs(36, 54).addBox(-2.3F, -0.4F, -4.4F, 4.6F, 2.1F, 6.2F),
            PartPose.offset(0.0F, 7.3F, -0.10F));

        PartDefinition rightThigh = nightmare.addOrReplaceChild("right_thigh",
            CubeListBuilder.create().texOffs(58, 54).addBox(-2.3F, 0.0F, -2.2F, 4.6F, 7.7F, 4.4F),
            PartPose.offsetAndRotation(-3.0F, -7.1F, 1.0F, 0.08F, 0.0F, 0.075F));
        PartDefinition rightShin = rightThigh.addOrReplaceChild("right_shin",
            CubeListBuilder.create().texOffs(78, 54).addBox(-1.85F, 0.0F, -1.75F, 3.7F, 8.2F, 3.5F),
            PartPose.offsetAndRotation(0.0F, 7.0F, 0.0F, 0.28F, 0.0F, 0.0F));
        rightShin.addOrReplaceChild("right_foot",
            CubeListBuilder.create().texOffs(94, 54).addBox(-2.25F, -0.4F, -4.2F, 4.5F, 2.0F, 6.0F),
            PartPose.offset(0.0F, 7.7F, -0.15F));

        // Attached directly to the root pivot rather than the chest, so chest breathing and action
        // tilts do not move the shards.
        nightmare.addOrReplaceChild("back_shard_left",
            CubeListBuilder.create().texOffs(114, 66).addBox(-1.4F, -6.8F, -1.3F, 2.8F, 7.2F, 2.6F),
            PartPose.offsetAndRotation(4.4F, -20.7F, 3.0F, -0.22F, 0.10F, -0.28F));
        nightmare.addOrReplaceChild("back_shard_mid",
            CubeListBuilder.create().texOffs(126, 66).addBox(-1.6F, -8.5F, -1.4F, 3.2F, 8.9F, 2.8F),
            PartPose.offsetAndRotation(0.0F, -22.1F, 3.3F, -0.30F, 0.0F, 0.06F));
        nightmare.addOrReplaceChild("back_shard_right",
            CubeListBuilder.create().texOffs(140, 66).addBox(-1.2F, -6.1F, -1.2F, 2.4F, 6.5F, 2.4F),
            PartPose.offsetAndRotation(-4.2F, -20.0F, 3.0F, -0.18F, -0.10F, 0.26F));

        // The two-box orbs float beside the body. setupAnim replaces their y and one rotation
        // axis, but their x and z offsets come from here.
        nightmare.addOrReplaceChild("eye_orb_left",
            CubeListBuilder.create().texOffs(154, 66).addBox(-1.5F, -1.5F, -1.2F, 3.0F, 3.0F, 2.4F)
                .texOffs(154, 72).addBox(-0.55F, -0.55F, -1.55F, 1.1F, 1.1F, 0.7F),
            PartPose.offsetAndRotation(10.0F, -15.6F, 0.5F, 0.0F, -0.20F, 0.12F));
        nightmare.addOrReplaceChild("eye_orb_right",
            CubeListBuilder.create().texOffs(168, 66).addBox(-1.25F, -1.25F, -1.0F, 2.5F, 2.5F, 2.0F)
                .texOffs(168, 72).addBox(-0.48F, -0.48F, -1.35F, 0.96F, 0.96F, 0.65F),
            PartPose.offsetAndRotation(-9.0F, -13.8F, -1.0F, 0.0F, 0.24F, -0.10F));
        nightmare.addOrReplaceChild("eye_orb_back",
            CubeListBuilder.create().texOffs(180, 66).addBox(-1.1F, -1.1F, -0.9F, 2.2F, 2.2F, 1.8F)
                .texOffs(180, 72).addBox(-0.42F, -0.42F, -1.2F, 0.84F, 0.84F, 0.6F),
            PartPose.offsetAndRotation(6.8F, -17.4F, 5.6F, 0.0F, -0.55F, 0.0F));

        // The rags have no field, so they stay fixed relative to the root pivot and move only with
        // it.
        nightmare.addOrReplaceChild("rag_left",
            CubeListBuilder.create().texOffs(194, 66).addBox(-0.5F, -1.0F, -0.6F, 3.8F, 8.4F, 1.2F),
            PartPose.offsetAndRotation(4.0F, -14.2F, 3.4F, 0.08F, 0.10F, -0.18F));
        nightmare.addOrReplaceChild("rag_right",
            CubeListBuilder.create().texOffs(208, 66).addBox(-3.3F, -1.0F, -0.6F, 3.8F, 7.4F, 1.2F),
            PartPose.offsetAndRotation(-4.0F, -14.0F, 3.3F, 0.10F, -0.08F, 0.16F));
        nightmare.addOrReplaceChild("rag_waist",
            CubeListBuilder.create().texOffs(222, 66).addBox(-4.8F, -0.5F, -0.6F, 9.6F, 6.8F, 1.2F),
            PartPose.offsetAndRotation(0.0F, -8.4F, 3.0F, 0.12F, 0.0F, 0.0F));

        // Every texOffs above is a u,v position resolved against this 256×128 sheet.
        return LayerDefinition.create(mesh, 256, 128);
    }

    /**
     * Adds three claws named left_claw_0..2 or right_claw_0..2, spaced 1.8 apart across x from
     * -1.8 to 1.8. side mirrors yaw and roll so both hands fan the same way. For example, left
     * claw 0 gets yRot -0.07 and zRot -0.08, while right claw 0 gets +0.07 and +0.08. Pitch
     * steepens by 0.025 per claw. Calling this twice on the same hand replaces the claws by name.
     */
    private static void addClaws(PartDefinition hand, boolean left, int textureOffset) {
        float side = left ? 1.0F : -1.0F;
        for (int i = 0; i < 3; i++) {
            hand.addOrReplaceChild((left ? "left" : "right") + "_claw_" + i,
                CubeListBuilder.create().texOffs(0 + textureOffset, 92).addBox(-0.52F, -0.36F, -5.1F, 1.04F, 1.02F, 5.5F),
                PartPose.offsetAndRotation((i - 1) * 1.8F, 3.8F, -1.8F, -0.24F - i * 0.025F, side * (i - 1) * 0.07F, side * (i - 1) * 0.08F));
        }
    }
}
