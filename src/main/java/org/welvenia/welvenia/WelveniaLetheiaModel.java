/*
 * Animates the boss model each frame from its render state. The constructor looks up named parts
 * once and groups hair, cloth and chain parts into lists, walking each chain of segments.
 * setupAnim either plays the defeat scene and returns early, or layers idle sway, a sampled and
 * blended action pose, death or walk and hurt offsets, and eye blinking onto the parts. Action
 * poses are flat float arrays with fixed slots that apply reads, and every change is added with +=
 * on top of what super.setupAnim leaves. defeatHalo reads the transforms that the last setupAnim
 * produced.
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

public final class WelveniaLetheiaModel extends EntityModel<WelveniaLetheiaRenderState> {
    /**
     * Kept both to switch the whole model's visibility and as the first transform in defeatHalo.
     */
    private final ModelPart modelRoot;
    private final ModelPart hover;
    private final ModelPart torso;
    private final ModelPart head;
    private final ModelPart halo;
    private final ModelPart leftEye;
    private final ModelPart rightEye;
    private final ModelPart leftArm;
    private final ModelPart rightArm;
    /**
     * Holds the root of each strand: 2 face locks, 10 fans, 4 lower locks and 7 back strands, 23
     * in all; hairTips holds the 60 segments below them.
     */
    private final List<ModelPart> hair = new ArrayList<>();
    private final List<ModelPart> hairTips = new ArrayList<>();
    /**
     * Holds 12 gown ribbons and 5 gown lights, while clothTips holds the 36 ribbon segments.
     */
    private final List<ModelPart> cloth = new ArrayList<>();
    private final List<ModelPart> clothTips = new ArrayList<>();
    /**
     * Alternates halo and waist chains, so even indices are halo links and odd indices are waist
     * links; apply uses this parity to twist them opposite ways.
     */
    private final List<ModelPart> chains = new ArrayList<>();
    private final ModelPart leftForearm;
    private final ModelPart rightForearm;
    private final ModelPart gown;
    private final ModelPart[] leftFingers = new ModelPart[4];
    private final ModelPart[] rightFingers = new ModelPart[4];

    public WelveniaLetheiaModel(ModelPart modelRoot) {
        super(modelRoot);
        this.modelRoot = modelRoot;
        hover = modelRoot.getChild("hover");
        ModelPart pelvis = hover.getChild("pelvis");
        torso = pelvis.getChild("torso");
        head = torso.getChild("head");
        halo = hover.getChild("halo");
        leftEye = head.getChild("left_eye");
        rightEye = head.getChild("right_eye");
        leftArm = torso.getChild("left_arm");
        rightArm = torso.getChild("right_arm");
        leftForearm = leftArm.getChild("left_forearm");
        rightForearm = rightArm.getChild("right_forearm");
        gown = pelvis.getChild("gown");
        // ModelPart.getChild throws on an unknown name, so any part missing from the layer makes
        // construction fail.
        for (int finger = 0; finger < 4; ++finger) {
            leftFingers[finger] = leftForearm.getChild("left_finger_" + finger);
            rightFingers[finger] = rightForearm.getChild("right_finger_" + finger);
        }
        for (int side : new int[] {-1, 1}) {
            hair.add(head.getChild("face_lock_" + side));
            for (int fan = 0; fan < 5; ++fan) {
                String root = "hair_fan_" + side + "_" + fan;
                ModelPart parent = head.getChild(root);
                hair.add(parent);
                // Reassigning parent walks down the chain, so segment 1 is looked up under segment
                // 0, and so on, each name built from the root's name.
                for (int segment = 0; segment < 4; ++segment) {
                    parent = parent.getChild(root + "_segment_" + segment);
                    hairTips.add(parent);
                }
            }
            for (int lock = 0; lock < 2; ++lock) {
                String root = "hair_lower_" + side + "_" + lock;
                ModelPart parent = head.getChild(root);
                hair.add(parent);
                for (int segment = 0; segment < 5; ++segment) {
                    parent = parent.getChild(root + "_segment_" + segment);
                    hairTips.add(parent);
                }
            }
            for (int ribbon = 0; ribbon < 6; ++ribbon) {
                String root = "gown_ribbon_" + side + "_" + ribbon;
                ModelPart parent = gown.getChild(root);
                cloth.add(parent);
                for (int segment = 0; segment < 3; ++segment) {
                    parent = parent.getChild(root + "_segment_" + segment);
                    clothTips.add(parent);
                }
            }
            for (int segment = 0; segment < 3; ++segment) {
                chains.add(halo.getChild("halo_chain_" + side + "_" + segment));
                chains.add(pelvis.getChild("waist_chain_" + side + "_" + segment));
            }
        }
        for (int strand = -3; strand <= 3; ++strand) hair.add(head.getChild("hair_back_" + strand));
        for (int light = -2; light <= 2; ++light) cloth.add(gown.getChild("gown_light_" + light));
    }

    @Override
    public void setupAnim(WelveniaLetheiaRenderState state) {
        super.setupAnim(state);
        // Turns everything visible again because the defeat branch can hide modelRoot.
        modelRoot.getAllParts().forEach(part -> part.visible = true);
        // In the defeat scene the halo shrinks from story tick 78 over 42 ticks to a floor of
        // 0.02, the body scales by fade, and the hover part moves toward y 24 as it shrinks; for
        // example y 20 at fade 0.5 becomes 22. From tick 138 the model is hidden.
        if (state.storyScene == 4) {
            apply(WelveniaLetheiaDefeat.pose(state.storyTick));
            leftEye.yScale = rightEye.yScale = 0.09F;
            float aura = Math.max(0.02F, 1F - WelveniaBossVfxMesh.ease((state.storyTick - 78F) / 42F) * 0.98F);
            halo.xScale *= aura; halo.yScale *= aura; halo.zScale *= aura;
            float fade = Math.max(0.001F, 1F - WelveniaLetheiaDefeat.vanish(state.storyTick));
            hover.xScale *= fade; hover.yScale *= fade; hover.zScale *= fade; hover.y = 24F + (hover.y - 24F) * fade;
            modelRoot.visible = state.storyTick < 138F;
            return;
        }

        float age = state.ageInTicks;
        // A non-finite age would make every sine NaN, so it falls back to 0.
        if (!Float.isFinite(age)) age = 0F;
        // life drops from 1 to 0 over the first 20 death ticks, so deathTime 5 gives 0.75; pulse
        // scales all the idle motion, which damps it as the entity dies.
        float life = 1F - Mth.clamp(state.deathTime / 20F, 0F, 1F);
        // Head tracking of the look angles runs at full strength only in action 0 and at 20%
        // during any other action.
        float attack = state.action == 0 ? 1F : 0.20F;
        float pulse = life;

        // Two slow sines, with periods of about 233 and 571 ticks, keep the bob from repeating
        // quickly.
        hover.y += (Mth.sin(age * 0.027F) * 0.82F + Mth.sin(age * 0.011F) * 0.15F) * pulse;
        torso.zRot += Mth.sin(age * 0.017F) * 0.016F * pulse;
        head.xRot += (Mth.clamp(state.xRot, -6F, 10F) * 0.003F * attack
                + Mth.sin(age * 0.014F) * 0.022F) * pulse;
        head.yRot += Mth.clamp(state.yRot, -25F, 25F) * 0.01F * pulse * attack;
        head.zRot += Mth.sin(age * 0.012F + 0.5F) * 0.018F * pulse;
        leftArm.zRot += Mth.sin(age * 0.024F + 0.5F) * 0.023F * pulse;
        rightArm.zRot -= Mth.sin(age * 0.024F + 1F) * 0.023F * pulse;
        halo.y += Mth.sin(age * 0.023F + 1.1F) * 0.38F * pulse;
        halo.zRot += Mth.sin(age * 0.013F) * 0.016F * pulse;
        sway(hair, age, 0.024F, 0.030F, 1F, pulse);
        sway(hairTips, age, 0.024F, 0.012F, 2.1F, pulse);
        sway(cloth, age, 0.021F, 0.025F, 1.7F, pulse);
        sway(clothTips, age, 0.021F, 0.012F, 2.8F, pulse);
        sway(chains, age, 0.023F, 0.030F, 2F, pulse);
        // Blink once every 190 ticks, lasting 7 ticks
        float cycle = ((age % 190F) + 190F) % 190F;
        // Half a sine wave across 141 to 148 is 0 at both ends and reaches 1 at 144.5.
        float blink = cycle >= 141F && cycle <= 148F
                ? Mth.sin((cycle - 141F) * Mth.PI / 7F)
                : 0F;

        float[] pose = WelveniaLetheiaMotion.sample(state.action, state.elapsedTicks, state.duration);
        // Blending happens only when the stored pose has the same length as the sampled one;
        // otherwise the new pose is used as it is.
        if (state.blendFrom != null && state.blendFrom.length == pose.length) {
            float blend = Mth.clamp(state.blendWeight, 0F, 1F);
            for (int index = 0; index < pose.length; ++index) {
                pose[index] = state.blendFrom[index] + (pose[index] - state.blendFrom[index]) * blend;
            }
        }
        // The pose is recorded before the death, walk and hurt offsets, so memory holds only the
        // blended action pose.
        if (state.memory != null) state.memory.remember(pose);
        if (state.deathTime > 0F) {
            // Moves every slot toward the death pose by ease(deathTime/20); the loop reads
            // death[index] up to pose.length.
            float[] death = WelveniaLetheiaMotion.death(1F);
            float transition = WelveniaLetheiaMotion.ease(state.deathTime / 20F);
            for (int index = 0; index < pose.length; ++index) pose[index] += (death[index] - pose[index]) * transition;
        } else {
            float walk = Mth.clamp(state.walkAnimationSpeed, 0F, 1F);
            // The walk offsets lean the torso (slot 2), swing both arms (slots 8 and 14) and trail
            // the hair and cloth (slots 24 and 25).
            pose[2] += 0.10F * walk; pose[8] += 0.07F * walk; pose[14] += 0.07F * walk;
            pose[24] += 0.075F * walk; pose[25] += 0.045F * walk;
            // The hit factor rises and falls over hurtTicks 0 to 10 and peaks at 5, rocking the
            // torso and the head back.
            float hit = Mth.sin(Mth.clamp(state.hurtTicks / 10F, 0F, 1F) * Mth.PI);
            pose[2] -= 0.085F * hit;
            pose[5] -= 0.060F * hit;
        }
        apply(pose);
        // The eye closes by whichever is larger, the blink scaled by life or pose slot 29; full
        // closure gives 1 - 0.91 = 0.09, which is also the floor.
        float eyeClose = Math.max(blink * pulse, pose[29]);
        leftEye.yScale = rightEye.yScale = Math.max(0.09F, 1F - 0.91F * Mth.clamp(eyeClose, 0F, 1F));
    }

    public ModelPart rootPart() {
        return modelRoot;
    }

    /**
     * Chains the root, hover and halo transforms to find the halo's origin in model space. It then
     * negates model x and z, measures y down from 1.5, scales everything by 0.96 and lays the
     * result along the body's heading. It returns an offset, not a world position.
     */
    public Vec3 defeatHalo(Vec3 body) {
        PoseStack stack = new PoseStack();
        modelRoot.translateAndRotate(stack);
        hover.translateAndRotate(stack);
        halo.translateAndRotate(stack);
        Vector3f point = stack.last().pose().transformPosition(0F, 0F, 0F, new Vector3f());
        Vec3 forward = WelveniaBossVfxMesh.horizontal(body), side = WelveniaBossVfxMesh.side(forward);
        return side.scale(-point.x * 0.96).add(forward.scale(-point.z * 0.96)).add(0, (1.5 - point.y) * 0.96, 0);
    }

    /**
     * The slots are: 0-1 hover y and z, 2-4 torso, 5-7 head, 8-10 and 11-13 left arm and forearm,
     * 14-16 and 17-19 right arm and forearm, 20-21 halo y and zRot, 22-23 gown, 24-25 hair and
     * cloth trail, 26 chain twist, 27-28 finger curl, 30-31 halo yRot and xRot. Slot 29 is read by
     * setupAnim, so a pose needs 32 entries.
     */
    private void apply(float[] pose) {
        hover.y += pose[0]; hover.z += pose[1];
        torso.xRot += pose[2]; torso.yRot += pose[3]; torso.zRot += pose[4];
        head.xRot += pose[5]; head.yRot += pose[6]; head.zRot += pose[7];
        rotate(leftArm, pose, 8); rotate(leftForearm, pose, 11);
        rotate(rightArm, pose, 14); rotate(rightForearm, pose, 17);
        halo.y += pose[20]; halo.zRot += pose[21];
        gown.xRot += pose[22]; gown.zRot += pose[23];
        trail(hair, pose[24], 0.80F); trail(hairTips, pose[24], 0.12F);
        trail(cloth, pose[25], 0.75F); trail(clothTips, pose[25], 0.10F);
        for (int index = 0; index < chains.size(); ++index) chains.get(index).zRot += pose[26] * (index % 2 == 0 ? 1F : -1F);
        for (int finger = 0; finger < 4; ++finger) {
            // The curl grows by finger, at 0.80, 0.87, 0.94 and 1.01 of the slot.
            leftFingers[finger].xRot += pose[27] * (0.80F + finger * 0.07F);
            rightFingers[finger].xRot += pose[28] * (0.80F + finger * 0.07F);
        }
        halo.yRot += pose[30]; halo.xRot += pose[31];
    }

    private static void rotate(ModelPart part, float[] pose, int offset) {
        part.xRot += pose[offset]; part.yRot += pose[offset + 1]; part.zRot += pose[offset + 2];
    }

    private static void trail(List<ModelPart> parts, float amount, float scale) {
        // The factor cycles 0.85, 0.95, 1.05, 1.15 by index, so neighbouring parts trail by
        // different amounts.
        for (int index = 0; index < parts.size(); ++index) parts.get(index).xRot += amount * scale * (0.85F + index % 4 * 0.10F);
    }

    private static void sway(List<ModelPart> parts, float age, float speed, float amplitude, float phase, float scale) {
        for (int index = 0; index < parts.size(); ++index) {
            ModelPart part = parts.get(index);
            // Each index shifts the phase by 0.39 rad, so the wave travels along the list; zRot
            // runs at 0.82 times the frequency and 62% of the amplitude, so the two axes drift out
            // of step.
            float wave = age * speed - phase + index * 0.39F;
            part.xRot += Mth.sin(wave) * amplitude * scale;
            part.zRot += Mth.sin(wave * 0.82F + 0.8F) * amplitude * 0.62F * scale;
        }
    }
}
