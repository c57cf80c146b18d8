/*
 * Poses the boss model for each render frame from its render state. The constructor resolves named
 * parts and the cape, chain and feather groups once. A missing part makes construction fail. Each
 * frame samples a base pose array and can blend it from a previous pose. It then layers on death,
 * walk and hurt offsets, records the result, and adds the array onto the parts along with idle
 * sway. Wing, halo, eye and blade visibility and scale come from the same array. Index meanings
 * are shared with WelveniaArteonMotion.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class WelveniaArteonModel extends EntityModel<WelveniaArteonRenderState> {
    private final ModelPart body;
    private final ModelPart torso;
    private final ModelPart head;
    private final ModelPart la;
    private final ModelPart lf;
    private final ModelPart ra;
    private final ModelPart rf;
    private final ModelPart wrist;
    private final ModelPart ll;
    private final ModelPart ls;
    private final ModelPart rl;
    private final ModelPart rs;
    private final ModelPart sword;
    private final ModelPart blade;
    private final ModelPart shield;
    private final ModelPart lw;
    private final ModelPart rw;
    private final ModelPart halo;
    private final ModelPart leftEye;
    private final ModelPart rightEye;
    /**
     * Cape pieces and their tips are interleaved, so even indices are pieces and odd indices are
     * tips; 12 entries in all.
     */
    private final List<ModelPart> cloth = new ArrayList<>();
    private final List<ModelPart> chains = new ArrayList<>();
    private final List<ModelPart> feathers = new ArrayList<>();

    public WelveniaArteonModel(ModelPart root, int clothed) {
        super(root);
        body = root.getChild("body");
        ModelPart pelvis = body.getChild("pelvis");
        torso = pelvis.getChild("torso");
        head = torso.getChild("head");
        la = torso.getChild("left_arm");
        ra = torso.getChild("right_arm");
        lf = la.getChild("left_forearm");
        rf = ra.getChild("right_forearm");
        ll = pelvis.getChild("left_leg");
        rl = pelvis.getChild("right_leg");
        ls = ll.getChild("left_shin");
        rs = rl.getChild("right_shin");
        wrist = rf.getChild("right_hand");
        sword = wrist.getChild("sword");
        blade = sword.getChild("blade_tip");
        shield = lf.getChild("shield");
        lw = torso.getChild("left_wing");
        rw = torso.getChild("right_wing");
        halo = head.getChild("halo");
        leftEye = head.getChild("left_eye");
        rightEye = head.getChild("right_eye");
        // Side -1 is filled first, so the first 14 feathers come from the right wing and the next
        // 14 from the left.
        for (int side : new int[] {-1, 1}) {
            for (int row = 0; row < 3; row++) {
                ModelPart piece = torso.getChild("cape_" + side + "_" + row);
                cloth.add(piece);
                cloth.add(piece.getChild("cape_" + side + "_" + row + "_tip"));
            }
            // Twenty chain links in total, ten per side.
            for (int row = 0; row < 10; row++) chains.add(torso.getChild("royal_chain_" + side + "_" + row));
            ModelPart wing = side == 1 ? lw : rw;
            for (int row = 0; row < 14; row++) feathers.add(wing.getChild("feather_" + side + "_" + row));
        }
    }

    @Override
    public void setupAnim(WelveniaArteonRenderState state) {
        // The parent call resets every part to its baked pose, which the += additions below depend
        // on; otherwise offsets would build up frame after frame.
        super.setupAnim(state);
        // A non-finite age would spread NaN into every sway term, so it falls back to 0.
        float age = Float.isFinite(state.ageInTicks) ? state.ageInTicks : 0.0F;
        // Zero while dying, which switches off breathing, wing and cloth sway and the hurt flinch.
        float awake = state.deathTime > 0.0F ? 0.0F : 1.0F;
        float[] pose = WelveniaArteonMotion.sample(0, state.action, state.elapsedTicks, state.duration);
        // Linear blend from the previous pose: 0.2 toward 0.6 at weight 0.25 gives 0.3. Arrays of
        // a different length are ignored.
        if (state.blendFrom != null && state.blendFrom.length == pose.length) {
            float blend = Mth.clamp(state.blendWeight, 0.0F, 1.0F);
            for (int index = 0; index < pose.length; index++) {
                pose[index] = state.blendFrom[index] + (pose[index] - state.blendFrom[index]) * blend;
            }
        }
        // Action 13 supplies its own collapse, so the generic death pose eases in over 70 ticks
        // only for other actions.
        if (state.deathTime > 0.0F && state.action != 13) {
            float[] death = WelveniaArteonMotion.death(0, 1.0F);
            float eased = WelveniaArteonMotion.ease(state.deathTime / 70.0F);
            for (int index = 0; index < pose.length; index++) pose[index] += (death[index] - pose[index]) * eased;
        } else if (state.action == 0) {
            float walk = Mth.sin(state.walkAnimationPos * 0.63F)
                    * Mth.clamp(state.walkAnimationSpeed * 4.0F, 0.0F, 1.0F) * 0.28F;
            pose[17] += walk;
            pose[19] -= walk;
            pose[9] -= walk * 0.35F;
            pose[13] += walk * 0.40F;
            pose[0] -= Math.abs(walk) * 0.70F;
        }
        // Rises from 0 to a peak at 5 hurt ticks and back to 0 at 10 or more.
        float hit = Mth.sin(Mth.clamp(state.hurtTicks / 10.0F, 0.0F, 1.0F) * (float) Math.PI) * awake;
        pose[2] -= 0.10F * hit;
        pose[5] -= 0.12F * hit;
        // Memory stores the pose after blend, death, walk and hurt but before idle sway, so a
        // later blend starts from the pose that was shown.
        if (state.memory != null) state.memory.remember(pose);
        body.y += pose[0];
        body.z += pose[1];
        torso.xRot += pose[2] + Mth.sin(age * 0.027F) * 0.007F * awake;
        torso.yRot += pose[3];
        torso.zRot += pose[4];
        head.xRot += pose[5];
        // Head follow is limited to ±25, giving at most 0.15 radians, and only in action 0.
        head.yRot += pose[6] + (state.action == 0 ? Mth.clamp(state.yRot, -25.0F, 25.0F) * 0.006F : 0.0F);
        head.zRot += pose[7];
        la.xRot += pose[9];
        la.yRot += pose[10];
        la.zRot += pose[11];
        lf.xRot += pose[12];
        ra.xRot += pose[13];
        ra.yRot += pose[14];
        ra.zRot += pose[15];
        rf.xRot += pose[16];
        ll.xRot += pose[17];
        ls.xRot += pose[18];
        rl.xRot += pose[19];
        rs.xRot += pose[20];

        // Wings open fully in phase 2 or during actions 5 and 6; action 11 drives the opening from
        // pose[30].
        float wings = state.phase >= 2 || state.action == 5 || state.action == 6 ? 1.0F : 0.0F;
        if (state.action == 11) wings = pose[30];
        // During action 13 or death, pose[32] folds the wings by up to 85%.
        if (state.action == 13 || state.deathTime > 0.0F) {
            wings *= 1.0F - Mth.clamp(pose[32], 0.0F, 1.0F) * 0.85F;
        }
        // The halo shares the wing visibility. The scale floors below keep parts from collapsing
        // to zero size while they are still drawn.
        lw.visible = rw.visible = halo.visible = wings > 0.025F;
        lw.xScale = rw.xScale = Math.max(0.06F, wings);
        lw.yScale = rw.yScale = Math.max(0.10F, wings);
        lw.yRot += -0.30F * (1.0F - wings) + pose[26];
        rw.yRot += 0.30F * (1.0F - wings) - pose[26];
        lw.zRot += -0.22F * (1.0F - wings) + Mth.sin(age * 0.055F) * 0.027F * awake;
        rw.zRot += 0.22F * (1.0F - wings) - Mth.sin(age * 0.055F) * 0.027F * awake;
        // Feather sway is offset by position within a wing, so each row lags the previous one by
        // 0.17 radians of phase.
        for (int index = 0; index < feathers.size(); index++) {
            int side = index < 14 ? 1 : -1;
            feathers.get(index).zRot += side * (pose[27] + Mth.sin(age * 0.05F - (index % 14) * 0.17F)
                    * 0.022F * awake);
        }
        halo.zRot += pose[24] + age * 0.0025F * awake;
        halo.xScale = halo.yScale = Math.max(0.12F, wings);
        // Late in action 13 the wings and halo are hidden outright, whatever the computed value.
        if (state.action == 13 && state.elapsedTicks > 540) halo.visible = lw.visible = rw.visible = false;
        shield.yRot += pose[28];
        shield.xRot += pose[34];
        wrist.zRot += pose[29];
        // pose[31] of 1 turns the sword by 1.48 radians and moves it 14 units down the y axis and
        // 3 back.
        sword.zRot += pose[31] * 1.48F;
        sword.y += pose[31] * 14.0F;
        sword.z -= pose[31] * 3.0F;
        // The blade tip is hidden once pose[32] reaches 0.60.
        blade.visible = pose[32] < 0.60F;
        // pose[25] of 1 squeezes the eyes to 0.025 height, nearly closed, without reaching zero
        // scale.
        leftEye.yScale = rightEye.yScale = Math.max(0.025F, 1.0F - Mth.clamp(pose[25], 0.0F, 1.0F));
        // Pieces take 0.80 of the cape offset and tips 0.40, with the sway phase shifting along
        // the list.
        for (int index = 0; index < cloth.size(); index++) {
            cloth.get(index).xRot += pose[22] * (index % 2 == 0 ? 0.80F : 0.40F)
                    + Mth.sin(age * 0.028F - index * 0.25F) * 0.025F * awake;
        }
        // Neighbouring links swing in opposite directions at 0.60 of pose[23].
        for (int index = 0; index < chains.size(); index++) {
            chains.get(index).zRot += pose[23] * (index % 2 == 0 ? 1.0F : -1.0F) * 0.60F
                    + Mth.sin(age * 0.040F - index * 0.30F) * 0.018F * awake;
        }
    }
}
