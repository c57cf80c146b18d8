/*
 * Poses the bandit model every frame from its render state. It shows variant-specific parts,
 * builds a base walk and idle pose from the walk values and age, and then overwrites or adds to
 * that pose according to the action code. Raider, hurt and strike adjustments come next, and the
 * shared remake rig runs last. The constructor caches every animated part by its child name, so
 * the mesh must define each of those names.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class WelveniaBanditModel extends EntityModel<WelveniaBanditRenderState> {
  /**
   * animate is called at the end of setupAnim, after every rotation written here.
   */
  private final WelveniaCommonMobRemake.Rig remake;
  private final ModelPart body, head, hoodTail, cape, capeLeft, capeRight, beltPouch;
  private final ModelPart leftArm, rightArm, leftForearm, rightForearm, dagger;
  private final ModelPart leftLeg, rightLeg, leftShin, rightShin;
  private final ModelPart scoutScarf, scoutCowl, raiderMask, raiderPauldron, raiderBracer;

  public WelveniaBanditModel(ModelPart root) {
    super(root);
    this.remake = new WelveniaCommonMobRemake.Rig(root, "bandit");
    body = root.getChild("body"); cape = body.getChild("cape"); capeLeft = cape.getChild("cape_left"); capeRight = cape.getChild("cape_right"); beltPouch = body.getChild("belt_pouch");
    head = root.getChild("head"); hoodTail = head.getChild("hood_tail"); scoutScarf = head.getChild("scout_scarf"); scoutCowl = head.getChild("scout_cowl"); raiderMask = head.getChild("raider_mask");
    leftArm = root.getChild("left_arm"); leftForearm = leftArm.getChild("left_forearm"); rightArm = root.getChild("right_arm"); rightForearm = rightArm.getChild("right_forearm"); dagger = rightForearm.getChild("dagger"); raiderPauldron = leftArm.getChild("raider_pauldron"); raiderBracer = rightForearm.getChild("raider_bracer");
    leftLeg = root.getChild("left_leg"); rightLeg = root.getChild("right_leg"); leftShin = leftLeg.getChild("left_shin"); rightShin = rightLeg.getChild("right_shin");
  }

  @Override public void setupAnim(WelveniaBanditRenderState state) {
    // Variant 1 shows the scarf and cowl, variant 2 shows the mask, pauldron and bracer, and any
    // other value hides all five.
    boolean scout = state.variant == 1;
    boolean raider = state.variant == 2;
    scoutScarf.visible = scout;
    scoutCowl.visible = scout;
    raiderMask.visible = raider;
    raiderPauldron.visible = raider;
    raiderBracer.visible = raider;

    // Walk speed is capped at 1, so leg swing never exceeds 0.65 radians.
    float walk = Math.min(1.0F, state.walkAnimationSpeed);
    float gait = state.walkAnimationPos * 0.84F;
    float swing = Mth.cos(gait) * 0.65F * walk;
    float breathe = Mth.sin(state.ageInTicks * 0.071F) * 0.018F;
    float sway = Mth.sin(state.ageInTicks * 0.095F) * 0.022F;

    // Every rotation touched later is first assigned absolutely here. The later += adjustments
    // therefore start from a fresh base each frame and never accumulate across frames.
    body.xRot = 0.12F + breathe; body.yRot = sway; body.zRot = sway * 0.65F;
    head.xRot = state.xRot * Mth.DEG_TO_RAD * 0.47F - 0.07F;
    head.yRot = state.yRot * Mth.DEG_TO_RAD * 0.68F;
    head.zRot = -sway * 0.50F - 0.022F;
    hoodTail.xRot = 0.16F + Mth.sin(state.ageInTicks * 0.11F) * 0.035F;

    cape.xRot = 0.10F + walk * 0.15F + Mth.sin(gait * 1.24F) * 0.040F * walk;
    capeLeft.zRot = -0.075F + Mth.sin(gait) * 0.065F * walk;
    capeRight.zRot = 0.070F - Mth.sin(gait) * 0.060F * walk;
    beltPouch.zRot = Mth.sin(gait * 0.73F) * 0.060F * walk;

    leftLeg.xRot = swing; rightLeg.xRot = -swing;
    // Each shin bends only while its own leg's swing is negative, at a third of that magnitude. A
    // swing of 0.6 gives the right shin 0.198 and the left shin 0.
    leftShin.xRot = Math.max(0F, -swing) * 0.33F;
    rightShin.xRot = Math.max(0F, swing) * 0.33F;

    leftArm.xRot = -0.32F - swing * 0.10F; leftArm.yRot = 0.14F; leftArm.zRot = 0.14F;
    leftForearm.xRot = -0.45F; leftForearm.yRot = -0.08F; leftForearm.zRot = -0.04F;
    rightArm.xRot = -0.39F + swing * 0.08F; rightArm.yRot = -0.14F; rightArm.zRot = -0.11F;
    rightForearm.xRot = -0.35F; rightForearm.yRot = -0.06F; rightForearm.zRot = -0.035F;
    dagger.xRot = 0.01F; dagger.yRot = 0F; dagger.zRot = -0.07F;

    // Action branches replace most arm values outright; only head tweaks and cape.xRot are added
    // onto the base pose.
    if (state.action == 1) {
      head.yRot += 0.18F; head.xRot -= 0.07F; body.xRot += 0.04F;
      leftArm.xRot = -0.59F; leftForearm.xRot = -0.51F; rightArm.xRot = -0.55F; rightForearm.xRot = -0.40F;
    } else if (state.action == 2) {
      // Progress runs from 0 at 16 ticks left to 1 at 0 ticks left, clamped at both ends. With 8
      // ticks left it is 0.5, which sets body.xRot to 0.275.
      float windup = Mth.clamp((16F - state.actionTicks) / 16F, 0F, 1F);
      body.xRot = 0.20F + windup * 0.15F; body.yRot = 0.09F + windup * 0.18F; head.yRot -= 0.08F;
      leftArm.xRot = -0.76F; leftForearm.xRot = -0.60F;
      rightArm.xRot = -0.32F + windup * 0.13F; rightArm.yRot = -0.42F; rightForearm.xRot = -0.61F; dagger.yRot = -0.12F;
      cape.xRot += 0.14F;
    } else if (state.action == 3) {
      body.xRot = 0.42F; body.yRot = -0.18F; head.xRot = -0.11F;
      rightArm.xRot = -1.00F; rightArm.yRot = -0.27F; rightForearm.xRot = -0.27F; dagger.yRot = 0.08F;
      leftArm.xRot = -0.69F; leftForearm.xRot = -0.60F; leftLeg.xRot = -0.55F; rightLeg.xRot = 0.73F;
      cape.xRot += 0.32F;
    } else if (state.action == 4) {
      body.xRot = 0.33F; body.zRot = -0.16F; leftArm.xRot = -0.75F; rightArm.xRot = -0.73F; head.xRot = -0.16F; cape.xRot += 0.30F;
    } else if (state.action == 5) {
      body.xRot = 0.21F; rightArm.xRot = -0.44F; rightForearm.xRot = -0.39F;
    }

    if (raider) { leftArm.zRot += 0.05F; body.xRot += 0.02F; }
    if (state.hurt) { body.zRot += Mth.sin(state.ageInTicks * 1.6F) * 0.11F; head.zRot -= 0.12F; rightArm.zRot -= 0.10F; }

    // A positive strike value overrides the right arm along a sine arc that peaks at strike 0.5.
    // There, rightArm.xRot reaches -1.45 and body.yRot reaches 0.18.
    float strike = WelveniaSoldierClient.strike(state);
    if (strike > 0F) {
      float arc = (float) Math.sin(strike * Math.PI);
      rightArm.xRot = -0.35F - arc * 1.10F; rightForearm.xRot = -0.25F - arc * 0.30F; body.yRot = arc * 0.18F;
    }
    remake.animate(state);
  }
}
