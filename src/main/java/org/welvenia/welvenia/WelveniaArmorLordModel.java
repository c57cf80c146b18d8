/*
 * Poses an armoured figure holding a two-handed axe, frame by frame, from a render state.
 * setupAnim first writes a full walk-and-idle pose to every animated part. It then lets the action
 * code overwrite or add to parts through the keyframe helpers, bends the left arm so its hand
 * lands on the axe haft, and finally applies hurt and death adjustments. Every frame starts by
 * reassigning that base pose, so the additive steps never pile up across frames. createBodyLayer
 * builds the part tree whose names the constructor looks up and whose pivot offsets
 * alignSupportHand repeats as literals.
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
 * Fields hold only the parts that setupAnim moves. The decorative lord_* children and axe_grip get
 * no field and simply follow their parents.
 */
public final class WelveniaArmorLordModel extends EntityModel<WelveniaArmorLordRenderState> {
  /**
   * Parent of head, both arms, tabard, capes and most armour pieces, but not the legs, so raising
   * or lowering body.y leaves the legs where they are.
   */
  private final ModelPart body;
  private final ModelPart head;
  private final ModelPart leftArm;
  /**
   * Only its zRot is solved by alignSupportHand; the other two angles are zeroed before the solve.
   */
  private final ModelPart leftForearm;
  private final ModelPart rightArm;
  private final ModelPart rightForearm;
  /**
   * Zeroed each frame and never turned, so the solve in alignSupportHand places this hand only
   * through leftArm and leftForearm.
   */
  private final ModelPart leftHand;
  /**
   * Zeroed in setupAnim, yet its angles still enter the grip chain in alignSupportHand, so turning
   * it would also move the left hand's target on the haft.
   */
  private final ModelPart rightHand;
  private final ModelPart leftLeg;
  private final ModelPart rightLeg;
  /**
   * Child of rightHand; its local +Y axis runs along the haft, the direction alignSupportHand
   * searches along.
   */
  private final ModelPart axe;
  private final ModelPart tabard;
  private final ModelPart capeLeft;
  private final ModelPart capeRight;

  /**
   * Looks up each part by the names given in createBodyLayer, walking the same parent chain: head,
   * arms, tabard and capes under body, forearms under arms, hands under forearms, axe under the
   * right hand, legs under root. Renaming a part there means changing the matching lookup here.
   */
  public WelveniaArmorLordModel(ModelPart root) {
    super(root);
    this.body = root.getChild("body");
    this.head = this.body.getChild("head");
    this.leftArm = this.body.getChild("left_arm");
    this.rightArm = this.body.getChild("right_arm");
    this.leftForearm = this.leftArm.getChild("left_forearm");
    this.leftHand = this.leftForearm.getChild("left_hand");
    this.rightForearm = this.rightArm.getChild("right_forearm");
    this.rightHand = this.rightForearm.getChild("right_hand");
    this.axe = this.rightHand.getChild("axe");
    this.leftLeg = root.getChild("left_leg");
    this.rightLeg = root.getChild("right_leg");
    this.tabard = this.body.getChild("tabard");
    this.capeLeft = this.body.getChild("cape_left");
    this.capeRight = this.body.getChild("cape_right");
  }

  /**
   * Smoothstep: clamps to 0..1, then applies 3v² - 2v³, which starts and ends with zero slope.
   * Examples: 0.25 gives 0.0625 × 2.5 = 0.15625, 0.5 gives 0.5, anything at or below 0 gives 0 and
   * at or above 1 gives 1.
   */
  private static float smooth(float value) {
    value = Mth.clamp(value, 0.0F, 1.0F);
    return value * value * (3.0F - 2.0F * value);
  }

  /**
   * Maps progress onto the window from start to end and eases it, giving 0 before start, 1 after
   * end and a smooth rise between. For example phase(0.115, 0.03, 0.20) takes 0.085 / 0.17 = 0.5
   * and returns 0.5. Every caller passes start below end.
   */
  private static float phase(float progress, float start, float end) {
    return smooth((progress - start) / (end - start));
  }

  private static float pose(float base, float anticipation, float action, float phase1, float phase2, float recovery) {
    return base + (anticipation - base) * phase1 + (action - anticipation) * phase2 + (base - action) * recovery;
  }

  /**
   * Blends four keyframes with four weights as a telescoping sum, each term moving from one key to
   * the next by its weight. Weights (1, 1, 1, 0) give impact, all four at 1 cancel back to base,
   * and (1, 0.5, 0, 0) give anticipation plus half the gap to action. The attack methods use
   * windows that follow one after another, so the pose walks base, anticipation, action, impact,
   * base in order and holds between windows.
   */
  private static float staged(float base, float anticipation, float action, float impact, float phase1, float phase2, float phase3, float recovery) {
    return base + (anticipation - base) * phase1 + (action - anticipation) * phase2 + (impact - action) * phase3 + (base - impact) * recovery;
  }

  /**
   * Overwrites the rotations of body, head, right arm, right forearm and axe with staged keys, and
   * adds offsets to body.y, legs, tabard and capes on top of the walk values setupAnim has just
   * written, so it must run after those assignments. The left arm is left alone because
   * alignSupportHand solves it afterwards.
   */
  private void overheadSmash(float progress) {
    float anticipation = phase(progress, 0.03F, 0.20F);
    float strike = phase(progress, 0.20F, 0.46F);
    float impact = phase(progress, 0.64F, 0.73F);
    float recovery = phase(progress, 0.88F, 0.995F);
    // Rises with impact and fades with recovery: 0 until 0.64, 1 from 0.73 to 0.88, back to 0 by
    // 0.995.
    float shock = impact * (1.0F - recovery);
    this.body.xRot = staged(0.018F, 0.08F, -0.12F, 0.46F, anticipation, strike, impact, recovery);
    this.body.yRot = staged(-0.035F, -0.04F, -0.03F, 0.02F, anticipation, strike, impact, recovery);
    this.body.zRot = staged(0.0F, -0.02F, 0.02F, 0.03F, anticipation, strike, impact, recovery);
    this.head.xRot = staged(-0.012F, -0.05F, 0.04F, -0.20F, anticipation, strike, impact, recovery);
    this.head.yRot = staged(0.035F, 0.02F, 0.0F, 0.02F, anticipation, strike, impact, recovery);
    this.rightArm.xRot = staged(-0.24F, -0.817F, -1.033F, 0.434F, anticipation, strike, impact, recovery);
    this.rightArm.yRot = staged(-0.12F, 0.145F, -0.159F, -0.113F, anticipation, strike, impact, recovery);
    this.rightArm.zRot = staged(-0.25F, -0.272F, -0.519F, -0.612F, anticipation, strike, impact, recovery);
    this.rightForearm.xRot = staged(0.12F, 0.102F, -0.598F, -1.632F, anticipation, strike, impact, recovery);
    this.rightForearm.yRot = staged(0.02F, -0.044F, 0.297F, 0.307F, anticipation, strike, impact, recovery);
    this.rightForearm.zRot = staged(-0.65F, -0.903F, -0.831F, -0.531F, anticipation, strike, impact, recovery);
    this.axe.xRot = staged(0.08F, 0.232F, -0.165F, 0.285F, anticipation, strike, impact, recovery);
    this.axe.yRot = staged(0.0F, 0.065F, 0.098F, -0.027F, anticipation, strike, impact, recovery);
    this.axe.zRot = staged(-0.40F, -0.693F, -1.214F, 0.22F, anticipation, strike, impact, recovery);
    // At progress 0.80 strike and shock are both 1, so body.y gains -0.10 + 0.58 = 0.48 over its
    // walk value. strike stays at 1 after 0.46, so only the shock part falls away in recovery.
    this.body.y += -0.10F * strike + 0.58F * shock;
    this.leftLeg.xRot -= 0.14F * strike + 0.27F * shock;
    this.rightLeg.xRot += 0.13F * strike + 0.38F * shock;
    this.leftLeg.zRot += 0.04F * strike;
    this.rightLeg.zRot -= 0.04F * strike;
    // Cloth parts get only the shock envelope, so they flare at impact and settle during recovery.
    this.tabard.xRot += 0.21F * shock;
    this.capeLeft.xRot += 0.31F * shock;
    this.capeRight.xRot += 0.34F * shock;
  }

  /**
   * Same layout as overheadSmash with windows 0.02–0.22, 0.22–0.42, 0.47–0.56 and 0.78–0.98. The
   * large body.yRot keys, from -0.82 to 1.02, twist the torso across the swing.
   */
  private void diagonalCleave(float progress) {
    float bigWind = phase(progress, 0.02F, 0.22F);
    float swing = phase(progress, 0.22F, 0.42F);
    float impact = phase(progress, 0.47F, 0.56F);
    float finish = phase(progress, 0.78F, 0.98F);
    // A hold-and-release envelope like shock in overheadSmash: 0 before 0.47, 1 from 0.56 to 0.78,
    // 0 again at 0.98. All additive offsets below use only this envelope.
    float recover = impact * (1.0F - finish);
    this.body.xRot = staged(0.018F, 0.02F, -0.06F, 0.23F, bigWind, swing, impact, finish);
    this.body.yRot = staged(-0.035F, -0.38F, -0.82F, 1.02F, bigWind, swing, impact, finish);
    this.body.zRot = staged(0.0F, -0.04F, -0.12F, 0.16F, bigWind, swing, impact, finish);
    this.head.xRot = staged(-0.012F, -0.02F, 0.02F, -0.07F, bigWind, swing, impact, finish);
    this.head.yRot = staged(0.035F, -0.08F, -0.20F, 0.18F, bigWind, swing, impact, finish);
    this.rightArm.xRot = staged(-0.24F, -0.48F, -0.72F, -1.62F, bigWind, swing, impact, finish);
    this.rightArm.yRot = staged(-0.12F, -0.38F, -0.72F, -0.24F, bigWind, swing, impact, finish);
    this.rightArm.zRot = staged(-0.25F, -0.54F, -0.78F, 0.30F, bigWind, swing, impact, finish);
    this.rightForearm.xRot = staged(0.12F, 0.22F, -0.16F, 0.08F, bigWind, swing, impact, finish);
    this.rightForearm.yRot = staged(0.02F, 0.0F, -0.08F, 0.04F, bigWind, swing, impact, finish);
    this.rightForearm.zRot = staged(-0.65F, -0.84F, -1.02F, 0.22F, bigWind, swing, impact, finish);
    this.axe.xRot = staged(0.08F, 0.18F, 0.64F, 1.10F, bigWind, swing, impact, finish);
    this.axe.yRot = staged(0.0F, -0.04F, -0.08F, 0.05F, bigWind, swing, impact, finish);
    this.axe.zRot = staged(-0.40F, 0.08F, 0.34F, -1.86F, bigWind, swing, impact, finish);
    this.body.y += 0.20F * recover;
    this.leftLeg.xRot -= 0.14F * recover;
    this.rightLeg.xRot += 0.18F * recover;
    this.leftLeg.yRot -= 0.12F * recover;
    this.rightLeg.yRot -= 0.09F * recover;
    this.tabard.xRot += 0.14F * recover;
    this.capeLeft.xRot += 0.31F * recover;
    this.capeRight.xRot += 0.27F * recover;
  }

  /**
   * Windows 0.02–0.20, 0.20–0.39, 0.45–0.55 and 0.73–0.96. It also forms the first half of action
   * 7. It pins rightForearm.yRot and axe.yRot to their rest values instead of keying them, and
   * leaves the tabard at its walk value.
   */
  private void reverseCleave(float progress) {
    float load = phase(progress, 0.02F, 0.20F);
    float cut = phase(progress, 0.20F, 0.39F);
    float impact = phase(progress, 0.45F, 0.55F);
    float finish = phase(progress, 0.73F, 0.96F);
    float recover = impact * (1.0F - finish);
    this.body.xRot = staged(0.018F, 0.000F, -0.178F, 0.497F, load, cut, impact, finish);
    this.body.yRot = staged(-0.035F, 0.340F, 0.611F, -0.785F, load, cut, impact, finish);
    this.body.zRot = staged(0.0F, 0.04F, -0.176F, -0.052F, load, cut, impact, finish);
    this.head.xRot = staged(-0.012F, -0.02F, 0.035F, -0.10F, load, cut, impact, finish);
    this.head.yRot = staged(0.035F, 0.09F, -0.12F, 0.14F, load, cut, impact, finish);
    this.rightArm.xRot = staged(-0.24F, -0.38F, 0.011F, -1.453F, load, cut, impact, finish);
    this.rightArm.yRot = staged(-0.12F, 0.18F, 1.091F, -0.047F, load, cut, impact, finish);
    this.rightArm.zRot = staged(-0.25F, 0.10F, 0.397F, -0.344F, load, cut, impact, finish);
    this.rightForearm.xRot = staged(0.12F, 0.24F, -0.318F, 0.295F, load, cut, impact, finish);
    this.rightForearm.yRot = 0.02F;
    this.rightForearm.zRot = staged(-0.65F, -0.36F, -0.661F, -0.642F, load, cut, impact, finish);
    this.axe.xRot = staged(0.08F, 0.14F, 0.187F, 0.947F, load, cut, impact, finish);
    this.axe.yRot = 0.0F;
    this.axe.zRot = staged(-0.40F, -1.36F, -1.897F, 0.549F, load, cut, impact, finish);
    this.body.y += 0.18F * recover;
    this.leftLeg.xRot -= 0.10F * recover;
    this.rightLeg.xRot += 0.14F * recover;
    this.capeLeft.xRot += 0.27F * recover;
    this.capeRight.xRot += 0.31F * recover;
  }

  /**
   * Windows 0.02–0.22, 0.22–0.48, 0.54–0.66 and 0.80–0.99. head.yRot, rightForearm.yRot and
   * axe.yRot are not written, so they keep the walk values from setupAnim.
   */
  private void dashExecution(float progress) {
    float coil = phase(progress, 0.02F, 0.22F);
    float lunge = phase(progress, 0.22F, 0.48F);
    float slash = phase(progress, 0.54F, 0.66F);
    float recover = phase(progress, 0.80F, 0.99F);
    // drive follows the lunge in and fades out with recovery; reaction does the same for the
    // slash. At progress 0.70 both are 1, so body.y gains 0.30 + 0.12 = 0.42.
    float drive = lunge * (1.0F - recover);
    float reaction = slash * (1.0F - recover);
    this.body.xRot = staged(0.018F, 0.32F, 0.39F, 0.08F, coil, lunge, slash, recover);
    this.body.yRot = staged(-0.035F, -0.12F, -0.18F, 0.56F, coil, lunge, slash, recover);
    this.body.zRot = staged(0.0F, -0.06F, -0.08F, 0.10F, coil, lunge, slash, recover);
    this.head.xRot = staged(-0.012F, -0.11F, -0.14F, -0.04F, coil, lunge, slash, recover);
    this.rightArm.xRot = staged(-0.24F, -0.18F, -0.28F, -1.36F, coil, lunge, slash, recover);
    this.rightArm.yRot = staged(-0.12F, -0.46F, -0.54F, -0.18F, coil, lunge, slash, recover);
    this.rightArm.zRot = staged(-0.25F, -0.62F, -0.68F, 0.14F, coil, lunge, slash, recover);
    this.rightForearm.xRot = staged(0.12F, 0.30F, 0.22F, -0.18F, coil, lunge, slash, recover);
    this.rightForearm.zRot = staged(-0.65F, -0.94F, -1.02F, 0.04F, coil, lunge, slash, recover);
    this.axe.xRot = staged(0.08F, 0.05F, 0.02F, 0.92F, coil, lunge, slash, recover);
    this.axe.zRot = staged(-0.40F, 0.12F, 0.18F, -1.34F, coil, lunge, slash, recover);
    this.body.y += 0.30F * drive + 0.12F * reaction;
    this.leftLeg.xRot -= 0.48F * drive;
    this.rightLeg.xRot += 0.44F * drive;
    this.capeLeft.xRot += 0.33F * drive;
    this.capeRight.xRot += 0.33F * drive;
  }

  /**
   * Rotates a 3-element vector in place (indices 0, 1, 2 as x, y, z) about X, then Y, then Z, each
   * by the right-hand rule. That is the order the Euler extraction at the end of alignSupportHand
   * inverts. The array passed in is overwritten.
   */
  private static void rotatePoint(float[] point, float xRot, float yRot, float zRot) {
    float cosX = Mth.cos(xRot);
    float sinX = Mth.sin(xRot);
    float y = cosX * point[1] - sinX * point[2];
    float z = sinX * point[1] + cosX * point[2];
    point[1] = y;
    point[2] = z;

    float cosY = Mth.cos(yRot);
    float sinY = Mth.sin(yRot);
    float x = cosY * point[0] + sinY * point[2];
    z = -sinY * point[0] + cosY * point[2];
    point[0] = x;
    point[2] = z;

    float cosZ = Mth.cos(zRot);
    float sinZ = Mth.sin(zRot);
    x = cosZ * point[0] - sinZ * point[1];
    y = sinZ * point[0] + cosZ * point[1];
    point[0] = x;
    point[1] = y;
  }

  // Bends the left arm so that its hand reaches a point on the axe haft held by the right hand.
  private void alignSupportHand() {
    // Length of the left forearm-to-hand offset (1.05, 5.5, -0.15).
    float armLength = (float) Math.sqrt(31.374998092651367);
    // An elbow joining the 3.55 upper arm and this forearm can place the point anywhere from
    // armLength - 3.55 to armLength + 3.55 from the shoulder. The 0.12 margin keeps the solved arm
    // short of fully straight or fully folded. With armLength about 5.601, the band is about 2.171
    // to 9.031.
    float minReach = armLength - 3.55F + 0.12F;
    float maxReach = armLength + 3.55F - 0.12F;

    // grip starts at the axe pivot and gripAxis at the axe's local +Y, the haft direction. Each
    // block below rotates both by one part's angles, then adds that part's pivot offset to grip
    // only, since gripAxis is a direction. The result is the pivot and haft axis in body space.
    float[] grip = new float[] { 0.0F, 0.0F, 0.0F };
    float[] gripAxis = new float[] { 0.0F, 1.0F, 0.0F };
    rotatePoint(grip, this.axe.xRot, this.axe.yRot, this.axe.zRot);
    rotatePoint(gripAxis, this.axe.xRot, this.axe.yRot, this.axe.zRot);
    // The axe's pivot inside the right hand, copied from createBodyLayer. These literals and the
    // ones below must change together with the layer.
    grip[0] += -0.12F;
    grip[1] += 0.40F;
    grip[2] += -0.32F;

    rotatePoint(grip, this.rightHand.xRot, this.rightHand.yRot, this.rightHand.zRot);
    rotatePoint(gripAxis, this.rightHand.xRot, this.rightHand.yRot, this.rightHand.zRot);
    // right_hand's pivot inside right_forearm.
    grip[0] += -1.00F;
    grip[1] += 4.95F;
    rotatePoint(grip, this.rightForearm.xRot, this.rightForearm.yRot, this.rightForearm.zRot);
    rotatePoint(gripAxis, this.rightForearm.xRot, this.rightForearm.yRot, this.rightForearm.zRot);
    // right_forearm's pivot inside right_arm.
    grip[1] += 3.55F;
    rotatePoint(grip, this.rightArm.xRot, this.rightArm.yRot, this.rightArm.zRot);
    rotatePoint(gripAxis, this.rightArm.xRot, this.rightArm.yRot, this.rightArm.zRot);
    // right_arm's pivot on the body; grip and gripAxis are now in body coordinates.
    grip[0] += -4.20F;
    grip[1] += -4.05F;

    // Left shoulder pivot from left_arm's offset in createBodyLayer. supportX and supportY are the
    // x and y of the forearm-space point whose length is armLength.
    float shoulderX = 4.2F;
    float shoulderY = -4.05F;
    float supportX = 1.05F;
    float supportY = 5.5F;
    // Preferred distance along the haft from the axe pivot. bestT starts here, but the first
    // finite cost in the loop replaces it.
    float desiredAxisDistance = 5.1F;
    float bestT = desiredAxisDistance;
    float bestCost = Float.MAX_VALUE;
    // Search along the haft for the point the left arm can reach closest to the preferred distance.
    for (int i = 0; i <= 320; i++) {
      // 321 samples at step 0.055 cover t from -5.5 to -5.5 + 320 × 0.055 = 12.1. That range lies
      // inside the haft, whose boxes run from y -7.10 to 20.90.
      float candidateT = -5.5F + i * 0.055F;
      float px = grip[0] + candidateT * gripAxis[0] - shoulderX;
      float py = grip[1] + candidateT * gripAxis[1] - shoulderY;
      float pz = grip[2] + candidateT * gripAxis[2];
      float span = (float) Math.sqrt(px * px + py * py + pz * pz);
      // Zero while the span is inside the reachable band; otherwise how far outside it lies.
      float reachError = Math.max(minReach - span, 0.0F) + Math.max(span - maxReach, 0.0F);
      // A weight of 36 against 0.75 makes reach dominate: one unit out of reach costs as much as
      // 48 units of slide along the haft. When the band allows it, the winner is the sample
      // nearest 5.1, i = 193 at t = 5.115. Strict < keeps the earliest sample on ties.
      float targetCost = reachError * 36.0F + Math.abs(candidateT - desiredAxisDistance) * 0.75F;
      if (targetCost < bestCost) {
        bestCost = targetCost;
        bestT = candidateT;
      }
    }

    // Vector from the left shoulder to the chosen haft point. If it is shorter than 0.001 its
    // direction is undefined, so the method returns and the left arm keeps the pose set earlier in
    // setupAnim.
    float dx = grip[0] + bestT * gripAxis[0] - shoulderX;
    float dy = grip[1] + bestT * gripAxis[1] - shoulderY;
    float dz = grip[2] + bestT * gripAxis[2];
    float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    if (distance < 0.001F) {
      return;
    }

    // Law of cosines with the 3.55 upper arm (3.55 squared is 12.6025).
    float solvedDistance = Mth.clamp(distance, minReach, maxReach);
    // Clamping to the band keeps the acos argument in range for out-of-reach targets, which the
    // arm then points toward at its limit. acos of this quotient is the bend away from straight.
    // At 3.55 + armLength it is 1, a bend of 0. At sqrt(12.6025 + 31.375) ≈ 6.632 it is 0, a
    // 90-degree bend.
    float cosElbow = Mth.clamp((solvedDistance * solvedDistance - 12.6025F - armLength * armLength) / (7.1F * armLength), -1.0F, 1.0F);
    // atan2(1.05, 5.5) ≈ 0.189 is how far the support point already leans off the forearm's Y
    // axis. Adding it cancels that lean, so after the positive Z turn the point sits exactly the
    // acos angle off the upper arm's line. Only zRot is set, so the bend stays in the arm's XY
    // plane.
    float flexion = (float) Math.atan2(supportX, supportY) + (float) Math.acos(cosElbow);
    this.leftForearm.xRot = 0.0F;
    this.leftForearm.yRot = 0.0F;
    this.leftForearm.zRot = flexion;

    // Rebuilds the shoulder-to-support-point vector in left-arm space with the forearm bent: the
    // point rotated by flexion, plus the forearm pivot at y 3.55. Its direction u is what the
    // upper arm must turn onto the target direction v.
    float elbowOffsetX = supportX;
    float elbowOffsetY = supportY;
    float elbowOffsetZ = -0.15F;
    float[] elbowOffset = new float[] { elbowOffsetX, elbowOffsetY, elbowOffsetZ };
    rotatePoint(elbowOffset, 0.0F, 0.0F, flexion);
    elbowOffset[1] += 3.55F;
    float offsetLength = (float) Math.sqrt(elbowOffset[0] * elbowOffset[0] + elbowOffset[1] * elbowOffset[1] + elbowOffset[2] * elbowOffset[2]);
    float ux = elbowOffset[0] / offsetLength;
    float uy = elbowOffset[1] / offsetLength;
    float uz = elbowOffset[2] / offsetLength;
    float vx = dx / distance;
    float vy = dy / distance;
    float vz = dz / distance;

    // Shortest-arc quaternion turning the arm direction onto the target direction.
    float crossX = uy * vz - uz * vy;
    float crossY = uz * vx - ux * vz;
    float crossZ = ux * vy - uy * vx;
    // For unit u and v, (u × v, 1 + u·v) normalised is the half-angle quaternion that turns u onto
    // v. When u and v point in opposite directions both parts vanish, qLength drops below 0.001,
    // and the method returns with the earlier pose.
    float qw = 1.0F + ux * vx + uy * vy + uz * vz;
    float qLength = (float) Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ + qw * qw);
    if (qLength < 0.001F) {
      return;
    }
    crossX /= qLength;
    crossY /= qLength;
    crossZ /= qLength;
    qw /= qLength;

    // Converts the quaternion to the X, Y and Z angles of an X-then-Y-then-Z rotation, the order
    // rotatePoint uses. orientedZAxisX is the matrix term equal to minus sin(yRot) for that order,
    // and clamping keeps asin within range despite float drift past ±1. The shortest arc adds no
    // twist about the arm's own axis.
    float orientedZAxisX = 2.0F * (crossX * crossZ - qw * crossY);
    this.leftArm.xRot = (float) Math.atan2(2.0F * (crossY * crossZ + qw * crossX), 1.0F - 2.0F * (crossX * crossX + crossY * crossY));
    this.leftArm.yRot = (float) Math.asin(Mth.clamp(-orientedZAxisX, -1.0F, 1.0F));
    this.leftArm.zRot = (float) Math.atan2(2.0F * (crossX * crossY + qw * crossZ), 1.0F - 2.0F * (crossY * crossY + crossZ * crossZ));
  }

  /**
   * Runs once per frame. It writes a complete base pose so nothing from the previous frame carries
   * over, then layers action, support-hand solve, hurt and death on top in that order. Each later
   * step reads or adds to what the earlier ones left.
   */
  @Override
  public void setupAnim(WelveniaArmorLordRenderState state) {
    // Walk speed clamped to 0..1 scales every gait term, so at 0 the figure gets the rest pose
    // plus idle sway.
    float amount = Mth.clamp(state.walkAnimationSpeed, 0.0F, 1.0F);
    float gaitPos = state.walkAnimationPos * 0.56F;
    float stride = Mth.cos(gaitPos) * amount;
    float lateral = Mth.sin(gaitPos) * amount;
    // Raising |cos| to the 8th power turns it into a sharp pulse at the ends of each stride: |cos|
    // = 1 gives 1, 0.9 about 0.43, 0.7 about 0.06. It drives the small dip and jolt of each
    // footfall.
    float contact = (float) Math.pow(Mth.abs(Mth.cos(gaitPos)), 8.0) * amount;
    // armCounter and weaponSwing lag the stride by 0.72 and 1.02 radians, so arm and cloth motion
    // trail the legs.
    float armCounter = Mth.sin(gaitPos - 0.72F) * amount;
    float weaponSwing = Mth.sin(gaitPos - 1.02F) * amount;
    // Sway with a period of 2π / 0.095 ≈ 66 ticks, used only on body.xRot.
    float idle = Mth.sin(state.ageInTicks * 0.095F);

    this.body.xRot = 0.018F + amount * 0.006F + idle * 0.006F + contact * 0.012F;
    this.body.yRot = -0.035F - stride * 0.026F;
    this.body.zRot = -lateral * 0.010F;
    // Replaces the layer's 10.30 each frame. The action methods add to this value, which is why it
    // has to be reset here.
    this.body.y = 10.24F + contact * 0.125F;

    // The head follows the state's look angles only by the factors 0.007 and 0.009, on top of a
    // fixed tilt.
    this.head.xRot = state.xRot * 0.007F - 0.012F - contact * 0.006F;
    this.head.yRot = state.yRot * 0.009F + 0.035F + stride * 0.009F;
    this.head.zRot = lateral * 0.003F;

    this.leftLeg.xRot = -stride * 0.92F;
    this.rightLeg.xRot = stride * 0.92F;
    this.leftLeg.yRot = -lateral * 0.018F;
    this.rightLeg.yRot = lateral * 0.018F;
    this.leftLeg.zRot = 0.054F;
    this.rightLeg.zRot = -0.054F;

    // Right arm, forearm and hand are fully reassigned here. After any action changes,
    // alignSupportHand reads these values to find the haft.
    this.rightArm.xRot = -0.24F + armCounter * 0.032F - contact * 0.006F;
    this.rightArm.yRot = -0.12F - armCounter * 0.018F;
    this.rightArm.zRot = -0.25F + armCounter * 0.022F;
    this.rightForearm.xRot = 0.12F + armCounter * 0.028F;
    this.rightForearm.yRot = 0.02F;
    this.rightForearm.zRot = -0.65F - armCounter * 0.034F;
    this.rightHand.xRot = 0.0F;
    this.rightHand.yRot = 0.0F;
    this.rightHand.zRot = 0.0F;

    // Fallback left-arm pose, kept when alignSupportHand returns early. Action 3 and the death
    // pose write their own.
    this.leftArm.xRot = -0.16F;
    this.leftArm.yRot = 0.12F;
    this.leftArm.zRot = 0.34F;
    this.leftForearm.xRot = 0.0F;
    this.leftForearm.yRot = 0.0F;
    this.leftForearm.zRot = 0.0F;
    this.leftHand.xRot = 0.0F;
    this.leftHand.yRot = 0.0F;
    this.leftHand.zRot = 0.0F;
    this.axe.xRot = 0.08F + amount * 0.006F + armCounter * 0.016F + contact * 0.008F;
    this.axe.yRot = -armCounter * 0.012F;
    this.axe.zRot = -0.40F + armCounter * 0.043F + contact * 0.010F;

    // Cloth swings with the size of the stride, so both extremes of a step lift it the same way.
    // The lagging weaponSwing and the footfall pulse are added on top.
    this.tabard.xRot = 0.09F + Mth.abs(stride) * 0.085F + weaponSwing * 0.018F + contact * 0.012F;
    this.capeLeft.xRot = 0.20F + Mth.abs(stride) * 0.145F + weaponSwing * 0.040F + contact * 0.022F;
    this.capeRight.xRot = 0.19F + Mth.abs(stride) * 0.135F + weaponSwing * 0.034F + contact * 0.019F;
    this.capeLeft.zRot = -0.05F + lateral * 0.026F;
    this.capeRight.zRot = 0.05F - lateral * 0.026F;

    // Each action turns its ticks into progress p = 1 - actionTicks / max(1, actionDuration),
    // which rises from 0 to 1 as actionTicks falls from actionDuration to 0. With a duration of
    // 20, 15 ticks gives p = 0.25. max(1, ...) avoids dividing by zero. Ticks above the duration
    // give a negative p, which every phase clamps to 0. Any action value not tested here keeps the
    // walk pose.
    if (state.action == 6) {
      float p = 1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration);
      // A single eased window from 0.05 to 0.73 overwrites six rotations. No return window
      // follows, so they hold their end values through p = 1.
      float strike = phase(p, 0.05F, 0.73F);
      this.body.xRot = 0.07F - strike * 0.08F;
      this.head.xRot = -0.04F + strike * 0.08F;
      this.rightArm.xRot = -0.24F - strike * 0.24F;
      this.rightArm.zRot = -0.25F + strike * 0.07F;
      this.axe.zRot = -0.40F + strike * 0.08F;
      this.axe.xRot = 0.08F - strike * 0.10F;
    } else if (state.action == 1) {
      float p = 1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration);
      this.overheadSmash(p);
    } else if (state.action == 2) {
      float p = 1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration);
      this.diagonalCleave(p);
    } else if (state.action == 5) {
      float p = 1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration);
      this.dashExecution(p);
    } else if (state.action == 7) {
      float p = 1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration);
      // Runs reverseCleave over the first 48% of the action and overheadSmash over the remaining
      // 52%, each with its own 0..1 progress. p = 0.24 gives reverseCleave(0.5), and p = 0.74
      // gives overheadSmash((0.74 - 0.48) / 0.52) = overheadSmash(0.5).
      float reverseEnd = 0.48F;
      if (p < reverseEnd) {
        this.reverseCleave(p / reverseEnd);
      } else {
        this.overheadSmash((p - reverseEnd) / 0.52F);
      }
    } else if (state.action == 3) {
      float p = 1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration);
      // summon eases in over 0.06–0.37 and release over 0.73–1.0. The arm and body terms add
      // summon × k and subtract release × k, so they hold the raised pose in between and are back
      // at their start values at p = 1. The left arm is posed by hand here, which is why the
      // support-hand solve below skips this action.
      float summon = phase(p, 0.06F, 0.37F);
      float release = phase(p, 0.73F, 1.0F);
      this.body.xRot = 0.07F - summon * 0.12F + release * 0.12F;
      this.head.xRot = -0.07F;
      this.leftArm.xRot = -0.20F - summon * 1.14F + release * 1.14F;
      this.leftArm.yRot = 0.12F + summon * 0.24F - release * 0.24F;
      this.leftArm.zRot = -0.10F - summon * 0.24F + release * 0.24F;
      this.leftForearm.xRot = 0.0F;
      this.leftForearm.yRot = 0.0F;
      this.leftForearm.zRot = 0.0F;
      this.rightArm.xRot = -0.24F - summon * 0.28F + release * 0.28F;
      this.rightForearm.xRot = 0.12F + summon * 0.08F - release * 0.08F;
      this.axe.xRot = 0.08F - summon * 0.07F + release * 0.07F;
      this.capeLeft.xRot += summon * 0.15F;
      this.capeRight.xRot += summon * 0.15F;
    } else if (state.action == 4) {
      float p = 1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration);
      // Full recoil at p = 0, easing to none by p = 1. At p = 0.56 the phase is 0.5, so body.xRot
      // gains 0.05 on top of the walk pose rather than replacing it.
      float recoil = 1.0F - phase(p, 0.12F, 1.0F);
      this.body.xRot += recoil * 0.10F;
      this.rightArm.xRot += recoil * 0.10F;
      this.rightForearm.xRot += recoil * 0.08F;
    }

    // Runs after the action poses because the haft target depends on the right arm and axe angles
    // they set. It is skipped for action 3, whose raised left arm is posed above, and while dying,
    // when the death pose sets the arm.
    if (state.action != 3 && state.deathTime <= 0.0F) {
      this.alignSupportHand();
    }

    // Comes after the solve, so the 0.09 subtraction tilts the solved left arm rather than a rest
    // pose. head.zRot is replaced; the other three are added.
    if (state.hurt && state.deathTime <= 0.0F) {
      float pain = 0.10F;
      this.body.zRot += pain;
      this.head.zRot = -0.08F;
      this.leftArm.zRot -= 0.09F;
      this.rightArm.zRot += 0.07F;
    }

    if (state.deathTime > 0.0F) {
      // deathTime / 20 fed through phase reaches the full slump at deathTime 20 and holds it. At
      // 10 the ease is 0.5, so body.xRot = 0.07 + 0.17 = 0.24. This block runs last and assigns
      // its rotations outright, overriding walk and action values for those parts. body.y and the
      // angles it does not assign keep theirs.
      float p = phase(state.deathTime / 20.0F, 0.0F, 1.0F);
      this.body.xRot = 0.07F + p * 0.34F;
      this.body.zRot = p * 0.15F;
      this.head.xRot = p * 0.24F;
      this.leftArm.xRot = -0.26F + p * 0.60F;
      this.leftForearm.xRot = 0.0F;
      this.leftForearm.yRot = 0.0F;
      this.leftForearm.zRot = p * 0.18F;
      this.leftArm.yRot = 0.22F;
      this.leftArm.zRot = 0.93F - p * 0.58F;
      this.rightArm.xRot = -0.24F + p * 0.54F;
      this.rightForearm.xRot = 0.12F + p * 0.25F;
      this.axe.xRot = 0.08F + p * 0.18F;
      this.axe.zRot = -0.40F;
      this.leftLeg.xRot = p * 0.20F;
      this.rightLeg.xRot = -p * 0.28F;
    }
  }

  /**
   * Builds the part tree in model units. Pivot offsets here are repeated as literals in
   * alignSupportHand: left_arm at (4.20, -4.05, 0), each forearm 3.55 below its arm, right_hand at
   * (-1.00, 4.95, 0) and axe at (-0.12, 0.40, -0.32). Moving any of them must be matched there.
   */
  public static LayerDefinition createBodyLayer() {
    MeshDefinition mesh = new MeshDefinition();
    PartDefinition root = mesh.getRoot();

    PartDefinition body = root.addOrReplaceChild("body",
        CubeListBuilder.create()
            .texOffs(2, 2).addBox(-3.20F, -5.10F, -1.72F, 6.40F, 5.70F, 3.44F)
            .texOffs(29, 2).addBox(-2.45F, -6.05F, -1.64F, 4.90F, 1.10F, 3.28F)
            .texOffs(52, 2).addBox(-3.25F, -2.35F, -2.08F, 6.50F, 2.25F, 0.42F)
            .texOffs(86, 2).addBox(-2.65F, 0.45F, -1.52F, 5.30F, 3.00F, 3.04F)
            .texOffs(115, 2).addBox(-2.15F, 3.25F, -1.38F, 4.30F, 2.35F, 2.76F)
            .texOffs(138, 2).addBox(-3.18F, -1.05F, 1.48F, 6.36F, 4.45F, 0.42F)
            .texOffs(179, 2).addBox(-2.45F, -6.85F, -1.64F, 4.90F, 2.95F, 3.28F),
        PartPose.offsetAndRotation(0.0F, 10.30F, 0.0F, 0.0F, 0.0F, 0.0F));

    PartDefinition head = body.addOrReplaceChild("head",
        CubeListBuilder.create()
            .texOffs(202, 2).addBox(-2.55F, -4.70F, -2.55F, 5.10F, 4.55F, 5.10F)
            .texOffs(229, 2).addBox(-2.58F, -3.78F, -3.02F, 5.16F, 0.92F, 0.54F)
            .texOffs(246, 2).addBox(-2.58F, -1.98F, -3.02F, 0.90F, 1.83F, 0.54F)
            .texOffs(2, 17).addBox(1.68F, -1.98F, -3.02F, 0.90F, 1.83F, 0.54F)
            .texOffs(9, 17).addBox(-1.82F, -3.10F, -3.34F, 3.64F, 1.40F, 0.30F)
            .texOffs(22, 17).addBox(-1.82F, -1.58F, -3.28F, 3.64F, 1.38F, 0.46F)
            .texOffs(35, 17).addBox(-0.18F, -1.48F, -3.48F, 0.36F, 1.20F, 0.28F)
            .texOffs(42, 17).addBox(-1.55F, -2.78F, -3.62F, 1.00F, 0.38F, 0.24F)
            .texOffs(51, 17).addBox(0.55F, -2.78F, -3.62F, 1.00F, 0.38F, 0.24F)
            .texOffs(67, 17).addBox(-2.55F, -4.70F, 2.28F, 5.10F, 3.85F, 0.46F)
            .texOffs(84, 17).addBox(-2.72F, -6.82F, -1.82F, 1.00F, 2.95F, 1.10F)
            .texOffs(95, 17).addBox(1.72F, -6.82F, -1.82F, 1.00F, 2.95F, 1.10F)
            .texOffs(106, 17).addBox(-2.16F, -7.72F, -1.62F, 0.72F, 1.18F, 0.72F)
            .texOffs(113, 17).addBox(1.44F, -7.72F, -1.62F, 0.72F, 1.18F, 0.72F)
            .texOffs(120, 17).addBox(-0.72F, -6.20F, -2.02F, 1.44F, 1.45F, 1.84F),
        PartPose.offsetAndRotation(0.0F, -5.50F, -0.18F, 0.0F, 0.0F, 0.0F));

    PartDefinition leftArm = body.addOrReplaceChild("left_arm",
        CubeListBuilder.create()
            .texOffs(131, 17).addBox(-1.05F, -1.10F, -2.10F, 3.35F, 4.25F, 4.20F)
            .texOffs(154, 17).addBox(-0.55F, -1.48F, -2.18F, 2.75F, 1.05F, 4.36F)
            .texOffs(173, 17).addBox(1.35F, 1.55F, -0.72F, 1.05F, 2.00F, 1.44F),
        PartPose.offsetAndRotation(4.20F, -4.05F, 0.0F, 0.0F, 0.0F, -0.05F));

    PartDefinition leftForearm = leftArm.addOrReplaceChild("left_forearm",
        CubeListBuilder.create()
            .texOffs(184, 17).addBox(-0.82F, -0.90F, -1.92F, 3.05F, 5.35F, 3.72F)
            .texOffs(203, 17).addBox(-0.62F, 2.45F, -2.18F, 2.72F, 1.15F, 0.52F)
            .texOffs(184, 24).addBox(-0.92F, 3.55F, -1.78F, 3.12F, 1.25F, 3.50F),
        PartPose.offsetAndRotation(0.0F, 3.55F, 0.0F, 0.0F, 0.0F, 0.0F));

    leftForearm.addOrReplaceChild("left_hand",
        CubeListBuilder.create()
            .texOffs(214, 17).addBox(-1.22F, 0.00F, -1.42F, 2.44F, 3.15F, 2.84F)
            .texOffs(231, 17).addBox(-1.32F, 1.90F, -1.60F, 2.64F, 0.92F, 0.52F)
            .texOffs(242, 17).addBox(-1.16F, 2.95F, -2.02F, 0.56F, 0.94F, 0.74F)
            .texOffs(249, 17).addBox(0.60F, 2.95F, -2.02F, 0.56F, 0.94F, 0.74F),
        PartPose.offsetAndRotation(1.00F, 4.95F, 0.0F, 0.0F, 0.0F, 0.0F));

    PartDefinition rightArm = body.addOrReplaceChild("right_arm",
        CubeListBuilder.create()
            .texOffs(2, 30).addBox(-2.30F, -1.10F, -2.10F, 3.35F, 4.25F, 4.20F)
            .texOffs(25, 30).addBox(-2.20F, -1.48F, -2.18F, 2.75F, 1.05F, 4.36F)
            .texOffs(44, 30).addBox(-2.40F, 1.55F, -0.72F, 1.05F, 2.00F, 1.44F),
        PartPose.offsetAndRotation(-4.20F, -4.05F, 0.0F, 0.0F, 0.0F, 0.05F));

    PartDefinition rightForearm = rightArm.addOrReplaceChild("right_forearm",
        CubeListBuilder.create()
            .texOffs(55, 30).addBox(-2.23F, -0.90F, -1.92F, 3.05F, 5.35F, 3.72F)
            .texOffs(74, 30).addBox(-2.10F, 2.45F, -2.18F, 2.72F, 1.15F, 0.52F)
            .texOffs(55, 37).addBox(-2.20F, 3.55F, -1.78F, 3.12F, 1.25F, 3.50F),
        PartPose.offsetAndRotation(0.0F, 3.55F, 0.0F, 0.0F, 0.0F, 0.0F));

    PartDefinition rightHand = rightForearm.addOrReplaceChild("right_hand",
        CubeListBuilder.create()
            .texOffs(85, 30).addBox(-1.22F, 0.00F, -1.42F, 2.44F, 3.15F, 2.84F)
            .texOffs(102, 30).addBox(-1.32F, 1.90F, -1.60F, 2.64F, 0.92F, 0.52F)
            .texOffs(113, 30).addBox(-1.16F, 2.95F, -2.02F, 0.56F, 0.94F, 0.74F)
            .texOffs(120, 30).addBox(0.60F, 2.95F, -2.02F, 0.56F, 0.94F, 0.74F),
        PartPose.offsetAndRotation(-1.00F, 4.95F, 0.0F, 0.0F, 0.0F, 0.0F));

    // The haft boxes run along local +Y from -7.10 to 20.90, the line alignSupportHand treats as
    // the grip axis. The blade boxes sit around y 14 to 20.
    rightHand.addOrReplaceChild("axe",
        CubeListBuilder.create()
            .texOffs(4, 128).addBox(-0.46F, -7.10F, -0.46F, 0.92F, 16.20F, 0.92F)
            .texOffs(4, 128).addBox(-0.46F, 9.10F, -0.46F, 0.92F, 11.80F, 0.92F)
            .texOffs(30, 128).addBox(-0.82F, -4.80F, -0.82F, 1.64F, 0.58F, 1.64F)
            .texOffs(46, 128).addBox(-0.65F, 0.70F, -0.65F, 1.30F, 2.80F, 1.30F)
            .texOffs(64, 164).addBox(-1.45F, 15.90F, -0.96F, 2.90F, 3.10F, 1.92F)
            .texOffs(102, 164).addBox(-0.82F, 15.05F, -0.76F, 1.64F, 4.90F, 1.52F)
            .texOffs(138, 164).addBox(-5.65F, 15.05F, -0.60F, 4.75F, 4.50F, 1.20F)
            .texOffs(176, 164).addBox(0.90F, 15.05F, -0.60F, 4.75F, 4.50F, 1.20F)
            .texOffs(214, 164).addBox(-6.55F, 16.00F, -0.46F, 0.90F, 3.00F, 0.92F)
            .texOffs(242, 164).addBox(5.65F, 16.00F, -0.46F, 0.90F, 3.00F, 0.92F)
            .texOffs(270, 164).addBox(-5.80F, 14.35F, -0.48F, 3.90F, 0.72F, 0.96F)
            .texOffs(300, 164).addBox(1.90F, 14.35F, -0.48F, 3.90F, 0.72F, 0.96F)
            .texOffs(336, 164).addBox(-5.80F, 19.55F, -0.48F, 3.90F, 0.72F, 0.96F)
            .texOffs(372, 164).addBox(1.90F, 19.55F, -0.48F, 3.90F, 0.72F, 0.96F)
            .texOffs(410, 164).addBox(-6.72F, 16.00F, -0.50F, 0.20F, 2.95F, 1.00F)
            .texOffs(440, 164).addBox(6.52F, 16.00F, -0.50F, 0.20F, 2.95F, 1.00F)
            .texOffs(8, 212).addBox(-0.16F, 16.35F, -1.08F, 0.32F, 1.62F, 0.16F)
            .texOffs(28, 212).addBox(-0.60F, 17.00F, -1.08F, 1.20F, 0.28F, 0.16F),
        PartPose.offsetAndRotation(-0.12F, 0.40F, -0.32F, 0.0F, 0.0F, 0.0F));

    // Held by no field and given a zero pose, so it moves with the right hand but not with the
    // axe's own rotation.
    rightHand.addOrReplaceChild("axe_grip",
        CubeListBuilder.create()
            .texOffs(278, 90).addBox(-1.25F, 1.05F, -1.80F, 0.84F, 0.78F, 1.38F)
            .texOffs(292, 90).addBox(-1.25F, 2.00F, -1.80F, 0.84F, 0.62F, 1.38F),
        PartPose.ZERO);

    // Legs hang from root rather than body, so body bob and lean do not move them; setupAnim sets
    // their rotations directly.
    PartDefinition leftLeg = root.addOrReplaceChild("left_leg",
        CubeListBuilder.create()
            .texOffs(189, 30).addBox(-1.52F, -0.45F, -1.78F, 3.04F, 5.85F, 3.56F)
            .texOffs(208, 30).addBox(-1.66F, 3.45F, -2.02F, 3.32F, 2.55F, 3.92F)
            .texOffs(229, 30).addBox(-1.18F, 5.70F, -1.45F, 2.36F, 4.50F, 2.96F)
            .texOffs(2, 44).addBox(-1.52F, 8.90F, -1.86F, 3.04F, 2.72F, 4.92F)
            .texOffs(21, 44).addBox(-1.70F, 10.70F, -3.82F, 3.40F, 1.48F, 6.45F)
            .texOffs(246, 44).addBox(-0.70F, 4.55F, -2.38F, 0.44F, 0.62F, 0.44F)
            .texOffs(2, 63).addBox(0.50F, 4.55F, -2.38F, 0.44F, 0.62F, 0.44F),
        PartPose.offsetAndRotation(2.30F, 11.85F, 0.0F, 0.0F, 0.0F, 0.0F));

    PartDefinition rightLeg = root.addOrReplaceChild("right_leg",
        CubeListBuilder.create()
            .texOffs(44, 44).addBox(-1.52F, -0.45F, -1.78F, 3.04F, 5.85F, 3.56F)
            .texOffs(63, 44).addBox(-1.66F, 3.45F, -2.02F, 3.32F, 2.55F, 3.92F)
            .texOffs(84, 44).addBox(-1.18F, 5.70F, -1.45F, 2.36F, 4.50F, 2.96F)
            .texOffs(101, 44).addBox(-1.52F, 8.90F, -1.86F, 3.04F, 2.72F, 4.92F)
            .texOffs(120, 44).addBox(-1.70F, 10.70F, -3.82F, 3.40F, 1.48F, 6.45F)
            .texOffs(9, 63).addBox(-0.70F, 4.55F, -2.38F, 0.44F, 0.62F, 0.44F)
            .texOffs(16, 63).addBox(0.50F, 4.55F, -2.38F, 0.44F, 0.62F, 0.44F),
        PartPose.offsetAndRotation(-2.30F, 11.85F, 0.0F, 0.0F, 0.0F, 0.0F));

    // The pivot sits at the top edge of the cloth, so xRot values from setupAnim and the attacks
    // swing it from there.
    body.addOrReplaceChild("tabard",
        CubeListBuilder.create()
            .texOffs(143, 44).addBox(-1.28F, 0.00F, 0.00F, 2.56F, 8.20F, 0.30F)
            .texOffs(156, 44).addBox(-1.70F, 7.50F, 0.00F, 0.90F, 2.45F, 0.35F)
            .texOffs(165, 44).addBox(-0.36F, 7.50F, 0.00F, 0.90F, 3.45F, 0.35F)
            .texOffs(174, 44).addBox(0.82F, 7.50F, 0.00F, 0.78F, 1.80F, 0.35F)
            .texOffs(181, 44).addBox(-0.26F, 1.50F, -0.12F, 0.52F, 3.40F, 0.30F),
        PartPose.offsetAndRotation(0.0F, 4.15F, -2.42F, 0.0F, 0.0F, 0.0F));

    // Both capes hang from pivots near the shoulder line behind the body. lord_cape_left and
    // lord_cape_right below are their children and swing with them.
    PartDefinition capeLeft = body.addOrReplaceChild("cape_left",
        CubeListBuilder.create()
            .texOffs(188, 44).addBox(-1.60F, 0.00F, 0.00F, 3.10F, 14.00F, 0.45F)
            .texOffs(201, 44).addBox(-1.50F, 13.45F, -0.10F, 1.10F, 2.60F, 0.50F)
            .texOffs(210, 44).addBox(0.65F, 13.45F, -0.10F, 0.80F, 1.10F, 0.50F),
        PartPose.offsetAndRotation(-2.30F, -4.10F, 2.44F, 0.0F, 0.0F, 0.0F));

    PartDefinition capeRight = body.addOrReplaceChild("cape_right",
        CubeListBuilder.create()
            .texOffs(217, 44).addBox(-1.50F, 0.00F, 0.00F, 3.10F, 16.00F, 0.45F)
            .texOffs(230, 44).addBox(-0.35F, 15.15F, -0.10F, 1.60F, 2.15F, 0.50F)
            .texOffs(239, 44).addBox(-1.40F, 14.10F, -0.10F, 0.75F, 1.10F, 0.50F),
        PartPose.offsetAndRotation(2.30F, -4.10F, 2.44F, 0.0F, 0.0F, 0.0F));

    // The lord_* pieces are armour layered on body, head, capes and legs. None is animated
    // directly; each follows its parent part.
    body.addOrReplaceChild("lord_chest_left",
        CubeListBuilder.create()
            .texOffs(434, 4).addBox(-3.48F, -3.90F, -2.78F, 3.10F, 4.65F, 0.74F)
            .texOffs(448, 4).addBox(-3.52F, -4.40F, -3.18F, 3.12F, 0.82F, 1.06F)
            .texOffs(464, 4).addBox(-2.92F, 0.45F, -3.05F, 2.45F, 0.76F, 0.84F),
        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.055F));

    body.addOrReplaceChild("lord_chest_right",
        CubeListBuilder.create()
            .texOffs(476, 4).addBox(0.38F, -3.90F, -2.78F, 3.10F, 4.65F, 0.74F)
            .texOffs(490, 4).addBox(0.40F, -4.40F, -3.18F, 3.12F, 0.82F, 1.06F)
            .texOffs(280, 33).addBox(0.47F, 0.45F, -3.05F, 2.45F, 0.76F, 0.84F),
        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.055F));

    body.addOrReplaceChild("lord_core",
        CubeListBuilder.create()
            .texOffs(292, 33).addBox(-0.31F, -3.45F, -2.72F, 0.62F, 4.40F, 0.30F)
            .texOffs(300, 33).addBox(-0.15F, -2.75F, -3.07F, 0.30F, 3.20F, 0.16F)
            .texOffs(308, 33).addBox(-0.75F, -1.05F, -3.16F, 1.50F, 0.24F, 0.19F),
        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

    body.addOrReplaceChild("lord_belt",
        CubeListBuilder.create()
            .texOffs(318, 33).addBox(-2.55F, 3.10F, -1.55F, 5.10F, 0.70F, 3.10F)
            .texOffs(350, 33).addBox(-1.95F, 4.02F, -1.68F, 1.75F, 1.18F, 0.72F)
            .texOffs(362, 33).addBox(0.20F, 4.05F, -1.68F, 1.75F, 1.02F, 0.72F),
        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

    head.addOrReplaceChild("lord_visor",
        CubeListBuilder.create()
            .texOffs(374, 33).addBox(-3.02F, -4.46F, -3.76F, 6.04F, 1.30F, 1.08F)
            .texOffs(396, 33).addBox(-2.02F, -2.96F, -3.80F, 4.04F, 0.30F, 0.28F)
            .texOffs(412, 33).addBox(-1.65F, -2.93F, -4.00F, 0.88F, 0.22F, 0.21F)
            .texOffs(420, 33).addBox(0.77F, -2.93F, -4.00F, 0.88F, 0.22F, 0.21F)
            .texOffs(428, 39).addBox(-2.62F, -2.40F, -3.82F, 0.58F, 1.24F, 0.44F)
            .texOffs(434, 39).addBox(2.04F, -2.40F, -3.82F, 0.58F, 1.24F, 0.44F),
        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.02F, 0.0F, 0.0F));

    head.addOrReplaceChild("lord_horn_left",
        CubeListBuilder.create()
            .texOffs(428, 33).addBox(-3.08F, -5.85F, -1.85F, 1.45F, 3.90F, 1.60F)
            .texOffs(440, 33).addBox(-4.04F, -9.42F, -1.70F, 1.22F, 4.10F, 1.30F)
            .texOffs(452, 33).addBox(-4.84F, -12.20F, -1.48F, 0.92F, 3.20F, 0.94F),
        PartPose.offsetAndRotation(-0.28F, -0.02F, 0.22F, 0.02F, -0.03F, -0.28F));

    head.addOrReplaceChild("lord_horn_right",
        CubeListBuilder.create()
            .texOffs(460, 33).addBox(1.63F, -5.85F, -1.85F, 1.45F, 3.90F, 1.60F)
            .texOffs(472, 33).addBox(2.82F, -9.42F, -1.70F, 1.22F, 4.10F, 1.30F)
            .texOffs(484, 33).addBox(3.92F, -12.20F, -1.48F, 0.92F, 3.20F, 0.94F),
        PartPose.offsetAndRotation(0.28F, 0.0F, 0.22F, 0.02F, 0.03F, 0.28F));

    body.addOrReplaceChild("lord_spaulder_left",
        CubeListBuilder.create()
            .texOffs(280, 44).addBox(-1.00F, -3.75F, -3.20F, 5.30F, 2.90F, 6.20F)
            .texOffs(310, 44).addBox(0.15F, -4.55F, -3.38F, 4.35F, 1.00F, 6.70F)
            .texOffs(340, 44).addBox(4.22F, -6.30F, -0.86F, 1.62F, 2.86F, 1.98F)
            .texOffs(352, 44).addBox(-0.62F, -1.16F, -4.02F, 4.98F, 1.08F, 0.72F)
            .texOffs(364, 52).addBox(2.92F, -2.48F, -4.18F, 0.98F, 1.38F, 0.78F),
        PartPose.offsetAndRotation(4.20F, -4.05F, 0.0F, 0.0F, 0.0F, -0.12F));

    body.addOrReplaceChild("lord_spaulder_right",
        CubeListBuilder.create()
            .texOffs(368, 44).addBox(-4.30F, -3.50F, -3.20F, 5.30F, 2.85F, 6.20F)
            .texOffs(398, 44).addBox(-4.55F, -4.35F, -3.38F, 4.35F, 1.00F, 6.70F)
            .texOffs(428, 44).addBox(-6.02F, -6.20F, -0.80F, 1.62F, 2.86F, 1.92F)
            .texOffs(440, 44).addBox(-4.58F, -1.04F, -4.00F, 4.98F, 1.04F, 0.72F)
            .texOffs(452, 52).addBox(-3.88F, -2.48F, -4.18F, 0.98F, 1.38F, 0.78F),
        PartPose.offsetAndRotation(-4.20F, -4.05F, 0.0F, 0.0F, 0.0F, 0.11F));

    // The back spikes all pivot at the body origin. Their Z rotations splay the outer ones (±0.18)
    // further than the inner ones (±0.10).
    body.addOrReplaceChild("lord_back_spike_center",
        CubeListBuilder.create()
            .texOffs(12, 226).addBox(-0.70F, -8.80F, 1.65F, 1.40F, 8.10F, 1.20F)
            .texOffs(20, 226).addBox(-0.48F, -10.30F, 1.82F, 0.96F, 1.70F, 0.86F),
        PartPose.ZERO);

    body.addOrReplaceChild("lord_back_spike_left_inner",
        CubeListBuilder.create().texOffs(28, 226).addBox(-2.10F, -7.90F, 1.72F, 1.20F, 7.15F, 1.05F),
        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.04F, 0.0F, -0.10F));

    body.addOrReplaceChild("lord_back_spike_right_inner",
        CubeListBuilder.create().texOffs(36, 226).addBox(0.90F, -7.55F, 1.72F, 1.20F, 6.80F, 1.05F),
        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.04F, 0.0F, 0.10F));

    body.addOrReplaceChild("lord_back_spike_left_outer",
        CubeListBuilder.create().texOffs(44, 226).addBox(-3.45F, -6.65F, 1.82F, 1.00F, 5.90F, 0.92F),
        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.02F, 0.0F, -0.18F));

    body.addOrReplaceChild("lord_back_spike_right_outer",
        CubeListBuilder.create().texOffs(52, 226).addBox(2.45F, -6.35F, 1.82F, 1.00F, 5.60F, 0.92F),
        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.02F, 0.0F, 0.18F));

    capeLeft.addOrReplaceChild("lord_cape_left",
        CubeListBuilder.create()
            .texOffs(456, 44).addBox(-1.52F, 1.00F, -0.25F, 3.00F, 9.00F, 0.55F)
            .texOffs(468, 44).addBox(-1.50F, 10.00F, -0.25F, 1.00F, 3.80F, 0.58F),
        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.03F));

    capeRight.addOrReplaceChild("lord_cape_right",
        CubeListBuilder.create()
            .texOffs(476, 44).addBox(-1.45F, 1.00F, -0.25F, 2.90F, 10.40F, 0.55F)
            .texOffs(488, 44).addBox(0.30F, 10.60F, -0.25F, 1.05F, 4.00F, 0.58F),
        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.02F));

    // Knee guards sit on their legs with a zero pose, so they follow leg rotation.
    leftLeg.addOrReplaceChild("lord_knee_left",
        CubeListBuilder.create()
            .texOffs(280, 61).addBox(-1.88F, 4.35F, -2.74F, 3.76F, 2.05F, 0.84F)
            .texOffs(294, 61).addBox(-0.48F, 5.55F, -3.18F, 0.92F, 1.78F, 0.90F),
        PartPose.ZERO);

    rightLeg.addOrReplaceChild("lord_knee_right",
        CubeListBuilder.create()
            .texOffs(302, 61).addBox(-1.82F, 4.35F, -2.74F, 3.64F, 2.05F, 0.84F)
            .texOffs(316, 61).addBox(0.36F, 5.48F, -3.14F, 0.82F, 1.72F, 0.88F),
        PartPose.ZERO);

    // The texOffs values above reach past x 440 and y 220, within the declared 512 by 256 sheet.
    return LayerDefinition.create(mesh, 512, 256);
  }
}
