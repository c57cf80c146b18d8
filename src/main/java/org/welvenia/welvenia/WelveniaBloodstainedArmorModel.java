/*
 * Defines the part tree of an armored humanoid holding a long bladed weapon, and poses that tree
 * from a render state on each call to setupAnim. createBodyLayer builds the named parts, and the
 * constructor looks them up by the same names and parent links, so the two must be changed
 * together. setupAnim first writes a full base pose from walk, idle and variant inputs. It then
 * lets the state's action code, hurt flag and death timer add to or overwrite that pose, in that
 * order. The attack helpers share smooth, phase and staged, which turn a 0–1 progress into eased
 * stage weights and blend key angles. alignSupportHand places the left arm by solving a two-bone
 * reach toward a point carried through the right-arm chain.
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
 * Poses parts of the one tree passed to the constructor. The references are final, so animation
 * works only by writing each part's rotation and offset fields, and every value written here
 * persists on the part until it is written again.
 */
public final class WelveniaBloodstainedArmorModel extends EntityModel<WelveniaArmorLordRenderState> {
    /**
     * Root of the upper body: head, both arms, tabard, capes, core, socket and the decorative
     * pieces hang under it, so body rotations and body.y move all of them but not the legs.
     */
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart leftArm;
    private final ModelPart leftForearm;
    /**
     * The right-arm chain is hidden and zeroed in setupAnim, yet alignSupportHand still reads its
     * rotations as a reference frame.
     */
    private final ModelPart rightArm;
    private final ModelPart rightForearm;
    private final ModelPart leftHand;
    private final ModelPart rightHand;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    /**
     * Child of leftHand, so the weapon inherits the whole left shoulder–elbow–wrist chain before
     * its own rotation is applied.
     */
    private final ModelPart axe;
    private final ModelPart tabard;
    private final ModelPart capeLeft;
    private final ModelPart capeRight;
    /**
     * Looked up under the name lord_core; setupAnim drives it only from the corruption signal,
     * never from walk or attack weights.
     */
    private final ModelPart heartCore;
    private final ModelPart severedSocket;
    /**
     * Child of the axe, so its cloth sway is added on top of every weapon rotation.
     */
    private final ModelPart swordRag;

    /**
     * Resolves each animated part by the exact child names used in createBodyLayer.
     * ModelPart.getChild throws if a name is absent, so renaming a part in the layer without
     * renaming it here fails at construction.
     */
    public WelveniaBloodstainedArmorModel(ModelPart root) {
        super(root);
        this.body = root.getChild("body");
        this.head = this.body.getChild("head");
        this.leftArm = this.body.getChild("left_arm");
        this.rightArm = this.body.getChild("right_arm");
        this.leftForearm = this.leftArm.getChild("left_forearm");
        this.leftHand = this.leftForearm.getChild("left_hand");
        this.rightForearm = this.rightArm.getChild("right_forearm");
        this.rightHand = this.rightForearm.getChild("right_hand");
        // The weapon is looked up under the left hand, matching its parent in createBodyLayer.
        this.axe = this.leftHand.getChild("axe");
        // Legs are children of the root, not the body, so the body.y bobbing in setupAnim does not
        // lift them.
        this.leftLeg = root.getChild("left_leg");
        this.rightLeg = root.getChild("right_leg");
        this.tabard = this.body.getChild("tabard");
        this.capeLeft = this.body.getChild("cape_left");
        this.capeRight = this.body.getChild("cape_right");
        this.heartCore = this.body.getChild("lord_core");
        this.severedSocket = this.body.getChild("blood_severed_socket");
        this.swordRag = this.axe.getChild("blood_sword_rag");
    }

    /**
     * Clamps to 0–1, then applies the cubic ease 3t² − 2t³, which has zero slope at both ends. For
     * example, 0.25 gives 0.0625 × 2.5 = 0.15625, and 0.5 gives 0.5. Inputs below 0 or above 1
     * return exactly 0 or 1, so stage weights never overshoot.
     */
    private static float smooth(float value) {
        float clamped = Mth.clamp(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Maps value linearly so start becomes 0 and end becomes 1, then eases it. Before start the
     * weight stays 0 and after end it stays 1. For example, phase(0.115, 0.03, 0.20) gives (0.085
     * / 0.17) = 0.5 and then 0.5. Every call in this class passes start below end, so the divisor
     * is positive.
     */
    private static float phase(float value, float start, float end) {
        return smooth((value - start) / (end - start));
    }

    /**
     * Two-key form of staged: the three weights carry the value from rest to a, from a to b, and
     * from b back to rest. The terms telescope, so with all weights at 1 the result is exactly
     * rest.
     */
    private static float pose(float rest, float a, float b, float from, float hold, float to) {
        return rest + (a - rest) * from + (b - a) * hold + (rest - b) * to;
    }

    // Blends from the rest value through three key poses and back to rest, one phase weight per transition.
    private static float staged(
            float rest,
            float windupPose,
            float heavyPose,
            float releasePose,
            float prepare,
            float fast,
            float heavy,
            float recover
    ) {
        // With the weights filled in order, each finished stage lands exactly on its key. For
        // example, overheadSmash body.xRot with prepare=1 and the rest at 0 gives 0.080. At
        // progress 0.70, heavy is about 0.741, which gives −0.120 + 0.580 × 0.741 ≈ 0.310. With
        // all four weights at 1 the pose returns to rest.
        return rest + (windupPose - rest) * prepare + (heavyPose - windupPose) * fast + (releasePose - heavyPose) * heavy + (rest - releasePose) * recover;
    }

    /**
     * Builds a two-handed overhead swing. The stage windows leave gaps, and in a gap the pose
     * holds a key: between 0.46 and 0.64 it holds the second key, and between 0.73 and 0.88 it
     * holds the third. The right-arm and axe angles are absolute; the body height, leg, tabard and
     * cape terms are added to whatever setupAnim wrote before.
     */
    private void overheadSmash(float progress) {
        float prepare = phase(progress, 0.03F, 0.20F);
        float loadWeight = phase(progress, 0.20F, 0.46F);
        float heavy = phase(progress, 0.64F, 0.73F);
        float recover = phase(progress, 0.88F, 0.995F);
        // Rises with the strike and falls with recovery. It is 1 from 0.73 to 0.88 and 0 at both
        // ends of the motion.
        float impact = heavy * (1.0F - recover);

        this.body.xRot = staged(0.018F, 0.080F, -0.120F, 0.460F, prepare, loadWeight, heavy, recover);
        this.body.yRot = staged(-0.035F, -0.040F, -0.030F, 0.020F, prepare, loadWeight, heavy, recover);
        this.body.zRot = staged(0.000F, -0.020F, 0.020F, 0.030F, prepare, loadWeight, heavy, recover);
        this.head.xRot = staged(-0.012F, -0.050F, 0.040F, -0.200F, prepare, loadWeight, heavy, recover);
        this.head.yRot = staged(0.035F, 0.020F, 0.000F, 0.020F, prepare, loadWeight, heavy, recover);

        this.rightArm.xRot = staged(-0.240F, -0.817F, -1.033F, 0.434F, prepare, loadWeight, heavy, recover);
        this.rightArm.yRot = staged(-0.120F, 0.145F, -0.159F, -0.113F, prepare, loadWeight, heavy, recover);
        this.rightArm.zRot = staged(-0.250F, -0.272F, -0.519F, -0.612F, prepare, loadWeight, heavy, recover);
        this.rightForearm.xRot = staged(0.120F, 0.102F, -0.598F, -1.632F, prepare, loadWeight, heavy, recover);
        this.rightForearm.yRot = staged(0.020F, -0.044F, 0.297F, 0.307F, prepare, loadWeight, heavy, recover);
        this.rightForearm.zRot = staged(-0.650F, -0.903F, -0.831F, -0.531F, prepare, loadWeight, heavy, recover);

        this.axe.xRot = staged(0.080F, 0.232F, -0.165F, 0.285F, prepare, loadWeight, heavy, recover);
        this.axe.yRot = staged(0.000F, 0.065F, 0.098F, -0.027F, prepare, loadWeight, heavy, recover);
        this.axe.zRot = staged(-0.400F, -0.693F, -1.214F, 0.220F, prepare, loadWeight, heavy, recover);

        // Additive, so the base pose must already have been written this frame; otherwise the
        // offsets would pile up across frames. At full impact with the load complete, body.y ends
        // 0.58 − 0.10 = 0.48 below the base height.
        this.body.y += -0.10F * loadWeight + 0.58F * impact;
        this.leftLeg.xRot -= 0.14F * loadWeight + 0.27F * impact;
        this.rightLeg.xRot += 0.13F * loadWeight + 0.38F * impact;
        this.leftLeg.zRot += 0.04F * loadWeight;
        this.rightLeg.zRot -= 0.04F * loadWeight;
        this.tabard.xRot += 0.21F * impact;
        this.capeLeft.xRot += 0.31F * impact;
        this.capeRight.xRot += 0.34F * impact;
    }

    /**
     * Horizontal cross-body cut driven mostly by body.yRot, which goes from −0.035 through −0.380
     * and −0.820 to 1.020. The cut window is short (0.47–0.56), so most of the swing happens in
     * about a tenth of the progress range.
     */
    private void diagonalCleave(float progress) {
        float entry = phase(progress, 0.02F, 0.22F);
        float turn = phase(progress, 0.22F, 0.42F);
        float cut = phase(progress, 0.47F, 0.56F);
        float recover = phase(progress, 0.78F, 0.98F);
        float impact = cut * (1.0F - recover);

        this.body.xRot = staged(0.018F, 0.020F, -0.060F, 0.230F, entry, turn, cut, recover);
        this.body.yRot = staged(-0.035F, -0.380F, -0.820F, 1.020F, entry, turn, cut, recover);
        this.body.zRot = staged(0.000F, -0.040F, -0.120F, 0.160F, entry, turn, cut, recover);
        this.head.xRot = staged(-0.012F, -0.020F, 0.020F, -0.070F, entry, turn, cut, recover);
        this.head.yRot = staged(0.035F, -0.080F, -0.200F, 0.180F, entry, turn, cut, recover);

        this.rightArm.xRot = staged(-0.240F, -0.480F, -0.720F, -1.620F, entry, turn, cut, recover);
        this.rightArm.yRot = staged(-0.120F, -0.380F, -0.720F, -0.240F, entry, turn, cut, recover);
        this.rightArm.zRot = staged(-0.250F, -0.540F, -0.780F, 0.300F, entry, turn, cut, recover);
        this.rightForearm.xRot = staged(0.120F, 0.220F, -0.160F, 0.080F, entry, turn, cut, recover);
        this.rightForearm.yRot = staged(0.020F, 0.000F, -0.080F, 0.040F, entry, turn, cut, recover);
        this.rightForearm.zRot = staged(-0.650F, -0.840F, -1.020F, 0.220F, entry, turn, cut, recover);
        this.axe.xRot = staged(0.080F, 0.180F, 0.640F, 1.100F, entry, turn, cut, recover);
        this.axe.yRot = staged(0.000F, -0.040F, -0.080F, 0.050F, entry, turn, cut, recover);
        this.axe.zRot = staged(-0.400F, 0.080F, 0.340F, -1.860F, entry, turn, cut, recover);

        this.body.y += 0.20F * impact;
        this.leftLeg.xRot -= 0.14F * impact;
        this.rightLeg.xRot += 0.18F * impact;
        this.leftLeg.yRot -= 0.12F * impact;
        this.rightLeg.yRot -= 0.09F * impact;
        this.tabard.xRot += 0.14F * impact;
        this.capeLeft.xRot += 0.31F * impact;
        this.capeRight.xRot += 0.27F * impact;
    }

    /**
     * Mirror-direction cut, with body.yRot swinging positive before the cut and negative after it.
     */
    private void reverseCleave(float progress) {
        float entry = phase(progress, 0.02F, 0.20F);
        float turn = phase(progress, 0.20F, 0.39F);
        float cut = phase(progress, 0.45F, 0.55F);
        float recover = phase(progress, 0.73F, 0.96F);
        float impact = cut * (1.0F - recover);

        this.body.xRot = staged(0.018F, 0.000F, -0.178F, 0.497F, entry, turn, cut, recover);
        this.body.yRot = staged(-0.035F, 0.340F, 0.611F, -0.785F, entry, turn, cut, recover);
        this.body.zRot = staged(0.000F, 0.040F, -0.176F, -0.052F, entry, turn, cut, recover);
        this.head.xRot = staged(-0.012F, -0.020F, 0.035F, -0.100F, entry, turn, cut, recover);
        this.head.yRot = staged(0.035F, 0.090F, -0.120F, 0.140F, entry, turn, cut, recover);

        this.rightArm.xRot = staged(-0.240F, -0.380F, 0.011F, -1.453F, entry, turn, cut, recover);
        this.rightArm.yRot = staged(-0.120F, 0.180F, 1.091F, -0.047F, entry, turn, cut, recover);
        this.rightArm.zRot = staged(-0.250F, 0.100F, 0.397F, -0.344F, entry, turn, cut, recover);
        this.rightForearm.xRot = staged(0.120F, 0.240F, -0.318F, 0.295F, entry, turn, cut, recover);
        // These two angles are held constant for the whole motion instead of being staged.
        this.rightForearm.yRot = 0.020F;
        this.rightForearm.zRot = staged(-0.650F, -0.360F, -0.661F, -0.642F, entry, turn, cut, recover);
        this.axe.xRot = staged(0.080F, 0.140F, 0.187F, 0.947F, entry, turn, cut, recover);
        this.axe.yRot = 0.000F;
        this.axe.zRot = staged(-0.400F, -1.360F, -1.897F, 0.549F, entry, turn, cut, recover);

        this.body.y += 0.18F * impact;
        this.leftLeg.xRot -= 0.10F * impact;
        this.rightLeg.xRot += 0.14F * impact;
        this.capeLeft.xRot += 0.27F * impact;
        this.capeRight.xRot += 0.31F * impact;
    }

    /**
     * Lunge-then-cut motion that writes no head.yRot, rightForearm.yRot or axe.yRot, so those keep
     * the values written earlier in the frame.
     */
    private void dashExecution(float progress) {
        float wind = phase(progress, 0.02F, 0.22F);
        float lunge = phase(progress, 0.22F, 0.48F);
        float cut = phase(progress, 0.54F, 0.66F);
        float recover = phase(progress, 0.80F, 0.99F);
        // Leg spread and body drop follow the lunge weight, while push adds a smaller extra drop
        // from the cut; recovery fades both.
        float impact = lunge * (1.0F - recover);
        float push = cut * (1.0F - recover);

        this.body.xRot = staged(0.018F, 0.320F, 0.390F, 0.080F, wind, lunge, cut, recover);
        this.body.yRot = staged(-0.035F, -0.120F, -0.180F, 0.560F, wind, lunge, cut, recover);
        this.body.zRot = staged(0.000F, -0.060F, -0.080F, 0.100F, wind, lunge, cut, recover);
        this.head.xRot = staged(-0.012F, -0.110F, -0.140F, -0.040F, wind, lunge, cut, recover);
        this.rightArm.xRot = staged(-0.240F, -0.180F, -0.280F, -1.360F, wind, lunge, cut, recover);
        this.rightArm.yRot = staged(-0.120F, -0.460F, -0.540F, -0.180F, wind, lunge, cut, recover);
        this.rightArm.zRot = staged(-0.250F, -0.620F, -0.680F, 0.140F, wind, lunge, cut, recover);
        this.rightForearm.xRot = staged(0.120F, 0.300F, 0.220F, -0.180F, wind, lunge, cut, recover);
        this.rightForearm.zRot = staged(-0.650F, -0.940F, -1.020F, 0.040F, wind, lunge, cut, recover);
        this.axe.xRot = staged(0.080F, 0.050F, 0.020F, 0.920F, wind, lunge, cut, recover);
        this.axe.zRot = staged(-0.400F, 0.120F, 0.180F, -1.340F, wind, lunge, cut, recover);

        this.body.y += 0.30F * impact + 0.12F * push;
        this.leftLeg.xRot -= 0.48F * impact;
        this.rightLeg.xRot += 0.44F * impact;
        this.capeLeft.xRot += 0.33F * impact;
        this.capeRight.xRot += 0.33F * impact;
    }

    /**
     * Rotates the 3-vector in place: about X first, then about the new Y, then about Z. Each pass
     * copies the inputs before writing, so the rotations don't feed into themselves. For example,
     * (0, 1, 0) with x = π/2 becomes (0, 0, 1). Chaining calls with translations in between
     * carries a point from a child part's frame out to its parent's frame.
     */
    private static void rotatePoint(float[] point, float x, float y, float z) {
        float cosX = Mth.cos(x);
        float sinX = Mth.sin(x);
        float py = point[1];
        float pz = point[2];
        point[1] = cosX * py - sinX * pz;
        point[2] = sinX * py + cosX * pz;

        float cosY = Mth.cos(y);
        float sinY = Mth.sin(y);
        float px = point[0];
        pz = point[2];
        point[0] = cosY * px + sinY * pz;
        point[2] = -sinY * px + cosY * pz;

        float cosZ = Mth.cos(z);
        float sinZ = Mth.sin(z);
        px = point[0];
        py = point[1];
        point[0] = cosZ * px - sinZ * py;
        point[1] = sinZ * px + cosZ * py;
    }

    // Picks a grip point along the weapon held by the right arm and solves the left arm chain to reach it.
    private void alignSupportHand() {
        // Length from the left elbow pivot to the wrist point (1.05, 5.5, −0.15) used below: 1.05²
        // + 5.5² + 0.15² = 31.375, so about 5.601.
        float forearmLength = (float) Math.sqrt(31.374998092651367D);
        // A two-bone chain with segments 3.55 and about 5.601 can only reach distances between
        // their difference and their sum. The 0.12 margin keeps the target inside that range,
        // giving about 2.171 to 9.031.
        float minGrip = forearmLength - 3.55F + 0.12F;
        float maxGrip = forearmLength + 3.55F - 0.12F;
        float handX = 0.0F;
        float handY = 0.0F;
        float handZ = 0.0F;
        float gripX = 0.0F;
        float gripY = 1.0F;
        float gripZ = 0.0F;
        float[] handPoint = {handX, handY, handZ};
        float[] gripDirection = {gripX, gripY, gripZ};
        // The grip direction starts as the axe's local +Y axis, the axis along which its boxes
        // extend. It is only rotated and never translated, because it is a direction and not a
        // position.
        rotatePoint(handPoint, this.axe.xRot, this.axe.yRot, this.axe.zRot);
        rotatePoint(gripDirection, this.axe.xRot, this.axe.yRot, this.axe.zRot);

        // Fixed offset applied after the axe rotation, so it acts in the hand's frame; the handle
        // origin is then carried outward joint by joint.
        handPoint[0] -= 0.12F;
        handPoint[1] += 0.40F;
        handPoint[2] -= 0.32F;
        // The translations that follow match the right_hand offset (−1.0, 4.95), the right_forearm
        // offset of 3.55 and the right_arm offset (−4.2, −4.05) in createBodyLayer. Changing those
        // poses in the layer without changing these numbers makes the two disagree.
        rotatePoint(handPoint, this.rightHand.xRot, this.rightHand.yRot, this.rightHand.zRot);
        rotatePoint(gripDirection, this.rightHand.xRot, this.rightHand.yRot, this.rightHand.zRot);
        handPoint[0] -= 1.0F;
        handPoint[1] += 4.95F;

        rotatePoint(handPoint, this.rightForearm.xRot, this.rightForearm.yRot, this.rightForearm.zRot);
        rotatePoint(gripDirection, this.rightForearm.xRot, this.rightForearm.yRot, this.rightForearm.zRot);
        handPoint[1] += 3.55F;
        rotatePoint(handPoint, this.rightArm.xRot, this.rightArm.yRot, this.rightArm.zRot);
        rotatePoint(gripDirection, this.rightArm.xRot, this.rightArm.yRot, this.rightArm.zRot);
        // handPoint is now in body space. The samples below subtract the left_arm pivot (4.2,
        // −4.05) so that distances are measured from the left shoulder.
        handPoint[0] -= 4.2F;
        handPoint[1] -= 4.05F;

        float desiredOffset = 5.1F;
        float bestOffset = desiredOffset;
        float bestScore = Float.MAX_VALUE;
        // Tests 321 evenly spaced points along the weapon axis, with offsets from −5.5 to 12.1 in
        // steps of 0.055.
        for (int sample = 0; sample <= 320; sample++) {
            float offset = -5.5F + sample * 0.055F;
            float sampleX = handPoint[0] + gripDirection[0] * offset - 4.20F;
            float sampleY = handPoint[1] + gripDirection[1] * offset + 4.05F;
            float sampleZ = handPoint[2] + gripDirection[2] * offset;
            float sampleDistance = (float) Math.sqrt(sampleX * sampleX + sampleY * sampleY + sampleZ * sampleZ);
            float overshoot = Math.max(minGrip - sampleDistance, 0.0F);
            float overstretch = Math.max(sampleDistance - maxGrip, 0.0F);
            // Reach error outside the grip range costs 36 per unit, and drifting from the
            // preferred offset 5.1 costs 0.75 per unit. One unit out of range therefore outweighs
            // 48 units of slide. When every sample is in range, the grid point nearest 5.1 wins:
            // sample 193, offset 5.115, score about 0.011.
            float score = (overshoot + overstretch) * 36.0F + Math.abs(offset - desiredOffset) * 0.75F;
            // Strict comparison, so on equal scores the earliest sample, the one lowest along the
            // axis, is kept.
            if (score < bestScore) {
                bestScore = score;
                bestOffset = offset;
            }
        }

        float supportX = handPoint[0] + gripDirection[0] * bestOffset;
        float supportY = handPoint[1] + gripDirection[1] * bestOffset;
        float supportZ = handPoint[2] + gripDirection[2] * bestOffset;
        float localX = supportX - 4.20F;
        float localY = supportY + 4.05F;
        float localZ = supportZ;
        float supportDistance = (float) Math.sqrt(localX * localX + localY * localY + localZ * localZ);
        // A target at the shoulder pivot has no direction, so the arm is left exactly as the
        // caller posed it.
        if (supportDistance < 0.001F) {
            return;
        }

        // Clamping means an unreachable point still yields a fully bent or fully stretched arm
        // aimed at it, rather than a NaN from acos.
        float targetDistance = Mth.clamp(supportDistance, minGrip, maxGrip);
        // Law of cosines for segments a = 3.55 and b ≈ 5.601: (d² − a² − b²) / (2ab), where
        // 12.6025 = 3.55² and 7.1 = 2 × 3.55. For d = 5.1 this gives (26.01 − 12.6025 − 31.375) /
        // 39.77 ≈ −0.452, and acos of that is about 2.040 rad.
        float elbowCos = (targetDistance * targetDistance - 12.6025F - forearmLength * forearmLength) / (7.1F * forearmLength);
        elbowCos = Mth.clamp(elbowCos, -1.0F, 1.0F);
        // The wrist point sits about 0.19 rad off the forearm's Y axis. Adding that angle lets the
        // forearm-to-wrist vector end acos(elbowCos) away from the upper arm, so the
        // shoulder-to-wrist distance comes out near targetDistance. For d = 5.1 the elbow angle is
        // about 2.229.
        float shoulderReference = (float) Math.atan2(1.05F, 5.5F);
        float elbowAngle = shoulderReference + (float) Math.acos(elbowCos);

        // Elbow bend is solved purely about Z; the shoulder then aims the whole chain, so the
        // forearm's other two angles are zeroed.
        this.leftForearm.xRot = 0.0F;
        this.leftForearm.yRot = 0.0F;
        this.leftForearm.zRot = elbowAngle;

        // Rebuilds the bent wrist position in shoulder space: rotate by the elbow, then add the
        // 3.55 upper-arm length, giving the vector the shoulder must turn onto the target.
        float[] wrist = {1.05F, 5.5F, -0.15F};
        rotatePoint(wrist, 0.0F, 0.0F, elbowAngle);
        wrist[1] += 3.55F;
        float wristDistance = (float) Math.sqrt(wrist[0] * wrist[0] + wrist[1] * wrist[1] + wrist[2] * wrist[2]);
        float unitWristX = wrist[0] / wristDistance;
        float unitWristY = wrist[1] / wristDistance;
        float unitWristZ = wrist[2] / wristDistance;
        float unitTargetX = localX / supportDistance;
        float unitTargetY = localY / supportDistance;
        float unitTargetZ = localZ / supportDistance;

        // Shortest-arc rotation from the wrist direction to the target direction, converted to Euler angles.
        float crossX = unitWristY * unitTargetZ - unitWristZ * unitTargetY;
        float crossY = unitWristZ * unitTargetX - unitWristX * unitTargetZ;
        float crossZ = unitWristX * unitTargetY - unitWristY * unitTargetX;
        // This is 1 + cos θ between the two unit vectors. Together with the cross product as the
        // vector part, it forms an unnormalized half-angle quaternion for the shortest rotation
        // from wrist to target.
        float dot = 1.0F + unitWristX * unitTargetX + unitWristY * unitTargetY + unitWristZ * unitTargetZ;
        float quaternionLength = (float) Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ + dot * dot);
        // Length near zero happens only when the wrist and target directions point opposite ways.
        // The shortest arc is then undefined, so the shoulder keeps its previous angles while the
        // forearm keeps the bend set above.
        if (quaternionLength < 0.001F) {
            return;
        }

        float qx = crossX / quaternionLength;
        float qy = crossY / quaternionLength;
        float qz = crossZ / quaternionLength;
        float qw = dot / quaternionLength;
        // Converts the unit quaternion to X, Y and Z angles with the usual atan2 / asin / atan2
        // formulas. The asin argument is clamped because rounding can push it just past ±1.
        float m20 = 2.0F * (qx * qz - qw * qy);
        this.leftArm.xRot = (float) Math.atan2(2.0F * (qy * qz + qw * qx), 1.0F - 2.0F * (qx * qx + qy * qy));
        this.leftArm.yRot = (float) Math.asin(Mth.clamp(-m20, -1.0F, 1.0F));
        this.leftArm.zRot = (float) Math.atan2(2.0F * (qx * qy + qw * qz), 1.0F - 2.0F * (qy * qy + qz * qz));
    }

    /**
     * Single-handed overhead swing on the left-arm chain, which is the chain setupAnim leaves
     * visible. It also stages leftHand, and its stage windows are structured like those of the
     * two-handed version.
     */
    private void oneArmOverhead(float progress) {
        float prepare = phase(progress, 0.02F, 0.22F);
        float loadWeight = phase(progress, 0.22F, 0.50F);
        float heavy = phase(progress, 0.60F, 0.72F);
        float recover = phase(progress, 0.84F, 0.995F);
        float impact = heavy * (1.0F - recover);

        // Rest values here match the base pose setupAnim writes with no walking, so each motion
        // begins and ends near the idle stance.
        this.body.xRot = staged(0.045F, 0.140F, -0.120F, 0.520F, prepare, loadWeight, heavy, recover);
        this.body.yRot = staged(-0.045F, 0.240F, 0.100F, -0.100F, prepare, loadWeight, heavy, recover);
        this.body.zRot = staged(-0.035F, -0.100F, -0.060F, 0.070F, prepare, loadWeight, heavy, recover);
        this.head.xRot = staged(-0.020F, -0.080F, 0.030F, -0.240F, prepare, loadWeight, heavy, recover);
        this.head.yRot = staged(0.030F, 0.100F, 0.020F, -0.040F, prepare, loadWeight, heavy, recover);

        this.leftArm.xRot = staged(-0.300F, -0.820F, -1.600F, 0.420F, prepare, loadWeight, heavy, recover);
        this.leftArm.yRot = staged(0.180F, 0.300F, 0.180F, -0.120F, prepare, loadWeight, heavy, recover);
        this.leftArm.zRot = staged(0.340F, 0.620F, 0.760F, 0.140F, prepare, loadWeight, heavy, recover);
        this.leftForearm.xRot = staged(0.160F, 0.340F, -0.280F, -1.580F, prepare, loadWeight, heavy, recover);
        this.leftForearm.yRot = staged(0.020F, 0.080F, 0.160F, 0.220F, prepare, loadWeight, heavy, recover);
        this.leftForearm.zRot = staged(0.480F, 0.660F, 0.460F, 0.080F, prepare, loadWeight, heavy, recover);
        this.leftHand.xRot = staged(-0.040F, -0.080F, -0.180F, -0.020F, prepare, loadWeight, heavy, recover);
        this.leftHand.yRot = staged(0.020F, 0.030F, 0.050F, 0.040F, prepare, loadWeight, heavy, recover);
        this.leftHand.zRot = staged(0.040F, 0.060F, 0.100F, 0.020F, prepare, loadWeight, heavy, recover);

        this.axe.xRot = staged(0.085F, 0.200F, -0.140F, 0.400F, prepare, loadWeight, heavy, recover);
        this.axe.yRot = staged(-0.025F, -0.050F, 0.020F, 0.040F, prepare, loadWeight, heavy, recover);
        this.axe.zRot = staged(0.380F, 0.500F, 0.180F, -0.160F, prepare, loadWeight, heavy, recover);

        // Added on top of the walking base pose. At full impact body.y drops 0.70 − 0.12 = 0.58
        // and the legs brace further apart.
        this.body.y += -0.12F * loadWeight + 0.70F * impact;
        this.leftLeg.xRot -= 0.12F * loadWeight + 0.24F * impact;
        this.rightLeg.xRot += 0.12F * loadWeight + 0.38F * impact;
        this.leftLeg.zRot += 0.03F * loadWeight;
        this.rightLeg.zRot -= 0.03F * loadWeight;
        this.tabard.xRot += 0.28F * impact;
        this.capeLeft.xRot += 0.38F * impact;
        this.capeRight.xRot += 0.30F * impact;
    }

    /**
     * Turning cut in which body.yRot winds to 0.860 and releases to −1.120, and the axe's zRot
     * swings from −0.340 at the cut key to 1.720 at release.
     */
    private void oneArmCleave(float progress) {
        float prepare = phase(progress, 0.02F, 0.21F);
        float turn = phase(progress, 0.21F, 0.42F);
        float cut = phase(progress, 0.48F, 0.60F);
        float recover = phase(progress, 0.79F, 0.99F);
        float impact = cut * (1.0F - recover);

        this.body.xRot = staged(0.045F, 0.020F, -0.080F, 0.260F, prepare, turn, cut, recover);
        this.body.yRot = staged(-0.045F, 0.460F, 0.860F, -1.120F, prepare, turn, cut, recover);
        this.body.zRot = staged(-0.035F, 0.050F, 0.120F, -0.180F, prepare, turn, cut, recover);
        this.head.xRot = staged(-0.018F, -0.030F, 0.020F, -0.080F, prepare, turn, cut, recover);
        this.head.yRot = staged(0.030F, 0.110F, 0.200F, -0.200F, prepare, turn, cut, recover);

        this.leftArm.xRot = staged(-0.300F, -0.480F, -0.720F, -1.620F, prepare, turn, cut, recover);
        this.leftArm.yRot = staged(0.180F, 0.460F, 0.820F, 0.180F, prepare, turn, cut, recover);
        this.leftArm.zRot = staged(0.340F, 0.600F, 0.880F, -0.240F, prepare, turn, cut, recover);
        this.leftForearm.xRot = staged(0.160F, 0.260F, -0.120F, 0.140F, prepare, turn, cut, recover);
        this.leftForearm.yRot = staged(0.020F, 0.020F, 0.080F, -0.040F, prepare, turn, cut, recover);
        this.leftForearm.zRot = staged(0.480F, 0.740F, 0.940F, -0.100F, prepare, turn, cut, recover);
        this.leftHand.xRot = staged(-0.040F, -0.020F, 0.060F, 0.040F, prepare, turn, cut, recover);
        this.leftHand.zRot = staged(0.040F, 0.060F, 0.120F, -0.040F, prepare, turn, cut, recover);

        this.axe.xRot = staged(0.085F, 0.180F, 0.640F, 1.120F, prepare, turn, cut, recover);
        this.axe.yRot = staged(-0.025F, 0.020F, 0.080F, -0.040F, prepare, turn, cut, recover);
        this.axe.zRot = staged(0.380F, 0.000F, -0.340F, 1.720F, prepare, turn, cut, recover);

        this.body.y += 0.22F * impact;
        this.leftLeg.xRot -= 0.14F * impact;
        this.rightLeg.xRot += 0.18F * impact;
        this.leftLeg.yRot -= 0.08F * impact;
        this.rightLeg.yRot -= 0.06F * impact;
        this.tabard.xRot += 0.12F * impact;
        this.capeLeft.xRot += 0.34F * impact;
        this.capeRight.xRot += 0.28F * impact;
    }

    /**
     * Faster reverse cut: all four windows finish by 0.92, and the cut lasts only 0.40–0.50.
     * Because oneArmCombo plays it in the first 42% of its progress, the cut falls at about 17–21%
     * of the combo.
     */
    private void oneArmReverseCleave(float progress) {
        float prepare = phase(progress, 0.02F, 0.18F);
        float turn = phase(progress, 0.18F, 0.34F);
        float cut = phase(progress, 0.40F, 0.50F);
        float recover = phase(progress, 0.66F, 0.92F);
        float impact = cut * (1.0F - recover);

        this.body.xRot = staged(0.045F, 0.000F, -0.140F, 0.220F, prepare, turn, cut, recover);
        this.body.yRot = staged(-0.045F, -0.240F, -0.560F, 0.720F, prepare, turn, cut, recover);
        this.body.zRot = staged(-0.035F, -0.040F, -0.120F, 0.080F, prepare, turn, cut, recover);
        this.head.yRot = staged(0.030F, -0.080F, -0.160F, 0.160F, prepare, turn, cut, recover);
        this.head.xRot = staged(-0.020F, -0.020F, 0.020F, -0.060F, prepare, turn, cut, recover);

        this.leftArm.xRot = staged(-0.300F, -0.340F, -0.020F, -1.240F, prepare, turn, cut, recover);
        this.leftArm.yRot = staged(0.180F, 0.100F, -0.260F, 0.520F, prepare, turn, cut, recover);
        this.leftArm.zRot = staged(0.340F, 0.180F, -0.020F, 0.560F, prepare, turn, cut, recover);
        this.leftForearm.xRot = staged(0.160F, 0.260F, -0.120F, 0.180F, prepare, turn, cut, recover);
        this.leftForearm.yRot = staged(0.020F, -0.020F, -0.100F, 0.040F, prepare, turn, cut, recover);
        this.leftForearm.zRot = staged(0.480F, 0.440F, 0.100F, 0.740F, prepare, turn, cut, recover);
        this.leftHand.xRot = staged(-0.040F, -0.060F, 0.040F, 0.020F, prepare, turn, cut, recover);
        this.leftHand.zRot = staged(0.040F, 0.080F, 0.000F, 0.100F, prepare, turn, cut, recover);

        this.axe.xRot = staged(0.085F, 0.160F, 0.340F, 0.860F, prepare, turn, cut, recover);
        this.axe.yRot = staged(-0.025F, -0.030F, -0.060F, 0.000F, prepare, turn, cut, recover);
        this.axe.zRot = staged(0.380F, 1.000F, 1.620F, -0.060F, prepare, turn, cut, recover);

        this.body.y += 0.16F * impact;
        this.leftLeg.xRot -= 0.08F * impact;
        this.rightLeg.xRot += 0.12F * impact;
        this.capeLeft.xRot += 0.20F * impact;
        this.capeRight.xRot += 0.24F * impact;
    }

    /**
     * Lunge and stab. Legs, body drop and cloth follow the lunge weight, while push adds a smaller
     * extra dip and tabard lift from the stab stage.
     */
    private void oneArmDash(float progress) {
        float prepare = phase(progress, 0.02F, 0.22F);
        float lunge = phase(progress, 0.22F, 0.52F);
        float stab = phase(progress, 0.58F, 0.70F);
        float recover = phase(progress, 0.82F, 0.995F);
        float impact = lunge * (1.0F - recover);
        // Zero until the stab starts and back to zero once recovery ends, so the extra dip only
        // exists between those points.
        float push = stab * (1.0F - recover);

        this.body.xRot = staged(0.045F, 0.340F, 0.420F, 0.120F, prepare, lunge, stab, recover);
        this.body.yRot = staged(-0.045F, 0.200F, 0.260F, -0.540F, prepare, lunge, stab, recover);
        this.body.zRot = staged(-0.035F, -0.050F, -0.080F, 0.100F, prepare, lunge, stab, recover);
        this.head.xRot = staged(-0.020F, -0.120F, -0.160F, -0.040F, prepare, lunge, stab, recover);
        this.head.yRot = staged(0.030F, 0.040F, 0.060F, -0.100F, prepare, lunge, stab, recover);
        this.leftArm.xRot = staged(-0.300F, -0.160F, -0.200F, -1.340F, prepare, lunge, stab, recover);
        this.leftArm.yRot = staged(0.180F, 0.500F, 0.580F, 0.120F, prepare, lunge, stab, recover);
        this.leftArm.zRot = staged(0.340F, 0.620F, 0.720F, -0.180F, prepare, lunge, stab, recover);
        this.leftForearm.xRot = staged(0.160F, 0.320F, 0.200F, -0.180F, prepare, lunge, stab, recover);
        this.leftForearm.yRot = staged(0.020F, 0.030F, 0.060F, -0.020F, prepare, lunge, stab, recover);
        this.leftForearm.zRot = staged(0.480F, 0.860F, 0.980F, -0.040F, prepare, lunge, stab, recover);
        this.leftHand.xRot = staged(-0.040F, -0.020F, 0.020F, 0.040F, prepare, lunge, stab, recover);
        this.leftHand.zRot = staged(0.040F, 0.100F, 0.120F, -0.020F, prepare, lunge, stab, recover);
        this.axe.xRot = staged(0.085F, 0.020F, 0.000F, 0.940F, prepare, lunge, stab, recover);
        this.axe.yRot = staged(-0.025F, -0.030F, -0.050F, 0.020F, prepare, lunge, stab, recover);
        this.axe.zRot = staged(0.380F, -0.120F, -0.180F, 1.420F, prepare, lunge, stab, recover);

        this.body.y += 0.34F * impact + 0.15F * push;
        this.leftLeg.xRot -= 0.50F * impact;
        this.rightLeg.xRot += 0.46F * impact;
        this.leftLeg.yRot += 0.04F * impact;
        this.rightLeg.yRot -= 0.04F * impact;
        this.tabard.xRot += 0.12F * impact + 0.08F * push;
        this.capeLeft.xRot += 0.38F * impact;
        this.capeRight.xRot += 0.34F * impact;
    }

    /**
     * Plays three pieces in sequence over one progress value. The reverse cleave fills 0–0.42, a
     * fixed-blend transition fills 0.42–0.54, and the overhead swing fills the rest, each rescaled
     * to its own 0–1.
     */
    private void oneArmCombo(float progress) {
        if (progress < 0.42F) {
            // Rescales to the sub-motion, so progress 0.21 plays the reverse cleave at 0.5.
            this.oneArmReverseCleave(progress / 0.42F);
            return;
        }
        if (progress < 0.54F) {
            // Eased 0–1 over this 0.12-wide window; at progress 0.48 the hook weight is 0.5.
            float hook = phase((progress - 0.42F) / 0.12F, 0.0F, 1.0F);
            this.body.xRot = 0.140F - 0.060F * hook;
            this.body.yRot = 0.160F - 0.120F * hook;
            this.body.zRot = -0.060F + 0.030F * hook;
            this.head.xRot = -0.050F;
            this.head.yRot = 0.060F;
            this.leftArm.xRot = -0.560F + 0.200F * hook;
            this.leftArm.yRot = 0.340F - 0.100F * hook;
            this.leftArm.zRot = 0.480F - 0.060F * hook;
            this.leftForearm.xRot = 0.060F - 0.120F * hook;
            this.leftForearm.zRot = 0.520F - 0.080F * hook;
            this.axe.xRot = 0.360F - 0.280F * hook;
            this.axe.zRot = 0.760F - 0.420F * hook;
            // Constant additions on top of the base pose. The early return keeps the overhead
            // branch from also running in this window.
            this.body.y += 0.10F;
            this.tabard.xRot += 0.08F;
            this.capeLeft.xRot += 0.12F;
            this.capeRight.xRot += 0.10F;
            return;
        }
        // Remaps 0.54–1 onto 0–1; progress 0.77 gives 0.5.
        this.oneArmOverhead((progress - 0.54F) / 0.46F);
    }

    /**
     * Writes the complete base pose first, so the additive code in the branches after it starts
     * from fresh values each frame. It then applies the variant extras, one action branch chosen
     * by state.action, the hurt flinch, and finally the death pose, which overwrites the parts it
     * touches.
     */
    @Override
    public void setupAnim(WelveniaArmorLordRenderState state) {
        // Walk strength clamped to 0–1. At 0 every walk-driven term below vanishes, leaving only
        // the idle and corruption motion.
        float walkBlend = Mth.clamp(state.walkAnimationSpeed, 0.0F, 1.0F);
        // One full stride cycle spans about 2π / 0.52 ≈ 12.08 units of walkAnimationPos.
        float stride = state.walkAnimationPos * 0.52F;
        float swingX = Mth.cos(stride) * walkBlend;
        float lateralSwing = Mth.sin(stride) * walkBlend;
        // The eighth power makes short spikes near each peak of |cos|, twice per stride. For
        // example, |cos| = 0.9 gives only about 0.43, so the body bob and cloth kick land as brief
        // footfalls.
        float cadence = (float) Math.pow(Mth.abs(Mth.cos(stride)), 8.0D) * walkBlend;
        // The weapon and the cloth use the same stride sine delayed by 0.78 and 1.06 rad, so they
        // trail the body's swing.
        float axeLag = Mth.sin(stride - 0.78F) * walkBlend;
        float clothSwing = Mth.sin(stride - 1.06F) * walkBlend;
        // Slow breathing wave with a period of about 2π / 0.09 ≈ 70 ticks.
        float idle = Mth.sin(state.ageInTicks * 0.09F);
        // Sum of a wave and its double-frequency harmonic at 0.35 strength, giving an irregular
        // flicker bounded by 1.35 in magnitude.
        float corruption = Mth.sin(state.ageInTicks * 0.22F) + Mth.sin(state.ageInTicks * 0.44F) * 0.35F;

        // The right-arm chain is hidden on every frame, so only the left chain and the weapon it
        // carries are drawn.
        this.rightArm.visible = false;
        this.rightForearm.visible = false;
        this.rightHand.visible = false;
        this.leftArm.visible = true;
        this.leftForearm.visible = true;
        this.leftHand.visible = true;

        // Core jitter follows corruption alone, independent of walking.
        this.heartCore.xRot = -0.015F + corruption * 0.018F;
        this.heartCore.yRot = corruption * 0.010F;
        this.heartCore.zRot = corruption * 0.012F;
        // Pushes the core further along −Z as |corruption| grows, from −0.060 down to about
        // −0.121.
        this.heartCore.z = -0.060F - Mth.abs(corruption) * 0.045F;
        this.severedSocket.xRot = 0.015F + idle * 0.012F;
        this.severedSocket.yRot = -0.025F + corruption * 0.008F;
        this.severedSocket.zRot = -0.075F + idle * 0.020F;
        // The rag swings with the stride and also lags it through clothSwing and axeLag.
        this.swordRag.xRot = 0.100F + Mth.abs(swingX) * 0.100F + clothSwing * 0.055F;
        this.swordRag.yRot = axeLag * 0.025F;
        this.swordRag.zRot = -0.100F + lateralSwing * 0.035F;

        // Base torso lean plus small walk, breathing and footfall contributions. The action
        // branches below overwrite it with staged values.
        this.body.xRot = 0.045F + 0.008F * walkBlend + 0.006F * idle + cadence * 0.012F;
        this.body.yRot = -0.045F - swingX * 0.022F;
        this.body.zRot = -0.035F - lateralSwing * 0.012F;
        // Absolute assignment resets the height each frame; the layer's 10.3 offset is replaced by
        // 10.24 plus up to 0.13 of footfall bob.
        this.body.y = 10.24F + cadence * 0.13F;

        // Scales the view angles from the render state down heavily, so the head only hints at
        // looking around.
        this.head.xRot = state.xRot * 0.007F - 0.018F - cadence * 0.006F;
        this.head.yRot = state.yRot * 0.009F + 0.030F + swingX * 0.008F;
        this.head.zRot = lateralSwing * 0.003F;

        // Opposite signs on the same swing make the legs alternate, with slightly different
        // amplitudes per side.
        this.leftLeg.xRot = -swingX * 0.820F - 0.050F * walkBlend;
        this.rightLeg.xRot = swingX * 0.940F + 0.030F * walkBlend;
        this.leftLeg.yRot = -lateralSwing * 0.015F;
        this.rightLeg.yRot = lateralSwing * 0.018F;
        this.leftLeg.zRot = 0.058F;
        this.rightLeg.zRot = -0.050F;

        // Left-arm base stance; every term is multiplied by walkBlend through axeLag or cadence,
        // so it is static when standing.
        this.leftArm.xRot = -0.360F + axeLag * 0.028F - cadence * 0.010F;
        this.leftArm.yRot = 0.240F + axeLag * 0.014F;
        this.leftArm.zRot = 0.420F - axeLag * 0.018F;
        this.leftForearm.xRot = 0.100F + axeLag * 0.020F;
        this.leftForearm.yRot = 0.035F;
        this.leftForearm.zRot = 0.560F + axeLag * 0.026F;
        this.leftHand.xRot = -0.040F;
        this.leftHand.yRot = 0.020F;
        this.leftHand.zRot = 0.040F;
        this.axe.xRot = 0.085F + 0.008F * walkBlend + axeLag * 0.012F + cadence * 0.006F;
        this.axe.yRot = -0.025F + axeLag * 0.008F;
        this.axe.zRot = 0.380F - axeLag * 0.032F - cadence * 0.010F;

        // Zeroed every frame even though the chain is hidden. alignSupportHand reads these
        // rotations, so they must not keep values from an earlier frame.
        this.rightArm.xRot = 0.000F;
        this.rightArm.yRot = 0.000F;
        this.rightArm.zRot = 0.000F;
        this.rightForearm.xRot = 0.000F;
        this.rightForearm.yRot = 0.000F;
        this.rightForearm.zRot = 0.000F;
        this.rightHand.xRot = 0.000F;
        this.rightHand.yRot = 0.000F;
        this.rightHand.zRot = 0.000F;
        // Cloth hangs at a base angle and lifts with |swingX|, so both directions of leg swing
        // raise it.
        this.tabard.xRot = 0.090F + Mth.abs(swingX) * 0.085F + clothSwing * 0.018F + cadence * 0.012F;
        this.capeLeft.xRot = 0.220F + Mth.abs(swingX) * 0.150F + clothSwing * 0.042F + cadence * 0.023F;
        this.capeRight.xRot = 0.170F + Mth.abs(swingX) * 0.120F + clothSwing * 0.030F + cadence * 0.017F;
        this.capeLeft.zRot = -0.070F + lateralSwing * 0.028F;
        this.capeRight.zRot = 0.030F - lateralSwing * 0.020F;

        // Extra lean and stronger core effects for variant values of 2 and up. Action branches
        // overwrite body.xRot, body.zRot, leftArm.zRot and axe.zRot, so during an action only the
        // core, socket and rag extras survive.
        if (state.variant >= 2) {
            this.body.xRot += 0.030F;
            this.body.zRot -= 0.022F;
            this.leftArm.zRot += 0.055F;
            this.axe.zRot += Mth.sin(state.ageInTicks * 0.18F) * 0.024F;
            this.heartCore.xRot += corruption * 0.028F;
            this.heartCore.z -= Mth.abs(corruption) * 0.060F;
            this.severedSocket.zRot -= Mth.sin(state.ageInTicks * 0.15F) * 0.018F;
            this.swordRag.xRot += Mth.abs(Mth.sin(state.ageInTicks * 0.20F)) * 0.080F;
        }

        // Exactly one action branch runs; action codes not handled here leave the base pose as it
        // is.
        if (state.action == 6) {
            // Progress runs from 0 to 1 as actionTicks falls from actionDuration to 0. For
            // example, duration 20 with 15 ticks left gives 0.25. The max with 1 prevents division
            // by zero on a zero duration. Ticks above the duration give negative progress, which
            // phase clamps to zero weights.
            float rawProgress = 1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration);
            float prepare = phase(rawProgress, 0.04F, 0.38F);
            float heavy = phase(rawProgress, 0.38F, 0.74F);
            float settle = phase(rawProgress, 0.82F, 0.995F);
            // Because heavy drives both middle transitions, their terms combine to (third key −
            // first key) × heavy. The pose moves straight from the first key to the third, and the
            // second key has no effect on the result.
            this.body.xRot = staged(0.080F, 0.140F, -0.050F, 0.030F, prepare, heavy, heavy, settle);
            this.body.yRot = staged(-0.045F, 0.180F, 0.060F, -0.040F, prepare, heavy, heavy, settle);
            this.body.zRot = staged(-0.035F, -0.080F, -0.040F, 0.020F, prepare, heavy, heavy, settle);
            this.head.xRot = staged(-0.050F, -0.100F, 0.050F, -0.020F, prepare, heavy, heavy, settle);
            this.head.yRot = staged(0.030F, 0.060F, 0.020F, 0.000F, prepare, heavy, heavy, settle);
            this.leftArm.xRot = staged(-0.300F, -0.620F, -0.280F, -0.380F, prepare, heavy, heavy, settle);
            this.leftArm.yRot = staged(0.180F, 0.280F, 0.180F, 0.220F, prepare, heavy, heavy, settle);
            this.leftArm.zRot = staged(0.340F, 0.580F, 0.440F, 0.400F, prepare, heavy, heavy, settle);
            this.leftForearm.xRot = staged(0.160F, 0.120F, 0.080F, 0.180F, prepare, heavy, heavy, settle);
            this.leftForearm.zRot = staged(0.480F, 0.580F, 0.500F, 0.560F, prepare, heavy, heavy, settle);
            this.axe.xRot = staged(0.050F, -0.020F, 0.080F, 0.000F, prepare, heavy, heavy, settle);
            this.axe.zRot = staged(0.300F, 0.020F, 0.180F, 0.260F, prepare, heavy, heavy, settle);
            this.capeLeft.xRot += 0.180F * heavy;
            this.capeRight.xRot += 0.120F * heavy;
            this.tabard.xRot += 0.060F * heavy;
        } else if (state.action == 1) {
            // Each of these branches hands its progress to a helper that overwrites the rotations
            // it stages and adds to the walk-based leg, height and cloth values.
            this.oneArmOverhead(1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration));
        } else if (state.action == 2) {
            this.oneArmCleave(1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration));
        } else if (state.action == 5) {
            this.oneArmDash(1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration));
        } else if (state.action == 7) {
            this.oneArmCombo(1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration));
        } else if (state.action == 3) {
            // Inline staged swing whose turn and cut windows touch at 0.50 with no hold between
            // them.
            float rawProgress = 1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration);
            float prepare = phase(rawProgress, 0.04F, 0.22F);
            float turn = phase(rawProgress, 0.22F, 0.50F);
            float cut = phase(rawProgress, 0.50F, 0.70F);
            float recover = phase(rawProgress, 0.82F, 0.995F);
            this.body.xRot = staged(0.080F, 0.160F, -0.220F, 0.220F, prepare, turn, cut, recover);
            this.body.yRot = staged(-0.045F, 0.120F, 0.020F, -0.060F, prepare, turn, cut, recover);
            this.body.zRot = staged(-0.035F, -0.080F, -0.140F, 0.080F, prepare, turn, cut, recover);
            this.head.xRot = staged(-0.060F, -0.120F, -0.200F, 0.020F, prepare, turn, cut, recover);
            this.head.yRot = staged(0.030F, 0.060F, 0.020F, 0.000F, prepare, turn, cut, recover);
            this.leftArm.xRot = staged(-0.300F, -0.620F, -1.100F, -0.200F, prepare, turn, cut, recover);
            this.leftArm.yRot = staged(0.180F, 0.320F, 0.460F, 0.160F, prepare, turn, cut, recover);
            this.leftArm.zRot = staged(0.340F, 0.540F, 0.800F, 0.240F, prepare, turn, cut, recover);
            this.leftForearm.xRot = staged(0.160F, 0.200F, -0.180F, 0.180F, prepare, turn, cut, recover);
            this.leftForearm.yRot = staged(0.035F, 0.060F, 0.100F, 0.020F, prepare, turn, cut, recover);
            this.leftForearm.zRot = staged(0.560F, 0.700F, 0.920F, 0.500F, prepare, turn, cut, recover);
            this.leftHand.xRot = staged(-0.040F, -0.080F, -0.120F, -0.020F, prepare, turn, cut, recover);
            this.axe.xRot = staged(0.050F, -0.050F, -0.300F, 0.160F, prepare, turn, cut, recover);
            this.axe.yRot = staged(-0.025F, -0.030F, 0.020F, 0.000F, prepare, turn, cut, recover);
            this.axe.zRot = staged(0.300F, 0.100F, -0.100F, 0.220F, prepare, turn, cut, recover);
            // Height and cloth offsets grow with turn and cut but have no recovery term, so they
            // stay at full strength until the action ends.
            this.body.y += 0.100F * turn + 0.180F * cut;
            this.tabard.xRot += 0.080F * turn + 0.100F * cut;
            this.capeLeft.xRot += 0.260F * turn + 0.140F * cut;
            this.capeRight.xRot += 0.180F * turn + 0.100F * cut;
        } else if (state.action == 4) {
            // Same shared-weight staging as the earlier branch: slam drives both middle
            // transitions, so the second key cancels out.
            float rawProgress = 1.0F - state.actionTicks / Math.max(1.0F, state.actionDuration);
            float prepare = phase(rawProgress, 0.04F, 0.24F);
            float slam = phase(rawProgress, 0.24F, 0.56F);
            float settle = phase(rawProgress, 0.70F, 0.995F);
            // At settle = 1 each part lands on its staged rest value, for example body.xRot =
            // 0.100.
            this.body.xRot = staged(0.100F, 0.280F, 0.180F, 0.040F, prepare, slam, slam, settle);
            this.body.yRot = staged(0.000F, 0.100F, 0.060F, 0.000F, prepare, slam, slam, settle);
            this.body.zRot = staged(-0.020F, 0.080F, 0.040F, 0.000F, prepare, slam, slam, settle);
            this.head.xRot = staged(0.000F, 0.100F, 0.060F, 0.000F, prepare, slam, slam, settle);
            this.leftArm.xRot = staged(-0.200F, 0.200F, 0.040F, -0.160F, prepare, slam, slam, settle);
            this.leftArm.yRot = staged(0.200F, 0.260F, 0.180F, 0.180F, prepare, slam, slam, settle);
            this.leftArm.zRot = staged(0.360F, 0.500F, 0.400F, 0.360F, prepare, slam, slam, settle);
            this.leftForearm.xRot = staged(0.160F, 0.420F, 0.200F, 0.140F, prepare, slam, slam, settle);
            this.axe.xRot = staged(0.120F, 0.540F, 0.280F, 0.080F, prepare, slam, slam, settle);
            this.axe.zRot = staged(0.240F, 0.700F, 0.420F, 0.260F, prepare, slam, slam, settle);
            this.body.y += 0.140F * slam;
            this.leftLeg.xRot += 0.180F * slam;
            this.rightLeg.xRot -= 0.100F * slam;
            this.capeLeft.xRot += 0.160F * prepare;
            this.capeRight.xRot += 0.120F * prepare;
        }

        // Applied after the action pose, so the flinch tilts whatever attack is playing. It is
        // skipped once the death timer starts so it never mixes with the death pose.
        if (state.hurt && state.deathTime <= 0.0F) {
            this.body.zRot -= 0.120F;
            this.body.yRot += 0.050F;
            // Assigned rather than added, replacing the small walk-based head roll.
            this.head.zRot = 0.100F;
            this.head.xRot += 0.030F;
            this.leftArm.zRot += 0.160F;
            this.leftForearm.xRot += 0.100F;
            this.axe.zRot += 0.180F;
            this.capeLeft.xRot += 0.100F;
        }

        // Runs last and assigns absolute values, discarding the walk and action results for every
        // part it lists.
        if (state.deathTime > 0.0F) {
            // Completes over 20 units of deathTime and then holds. At deathTime 10 the weight is
            // 0.5, so body.xRot = 0.12 + 0.21 = 0.33.
            float death = phase(state.deathTime / 20.0F, 0.0F, 1.0F);
            this.body.xRot = 0.120F + 0.420F * death;
            this.body.yRot = -0.100F * death;
            this.body.zRot = -0.050F - 0.240F * death;
            // Sinks the body by up to 0.62 below the 10.24 base height, independent of the cadence
            // bob.
            this.body.y = 10.24F + 0.620F * death;
            this.head.xRot = 0.320F * death;
            this.head.yRot = -0.120F * death;
            this.head.zRot = 0.100F * death;
            this.leftArm.xRot = -0.300F + 0.860F * death;
            this.leftArm.yRot = 0.180F - 0.180F * death;
            this.leftArm.zRot = 0.340F - 0.560F * death;
            this.leftForearm.xRot = 0.160F + 0.420F * death;
            this.leftForearm.zRot = 0.560F - 0.240F * death;
            this.axe.xRot = 0.050F + 0.340F * death;
            this.axe.zRot = 0.300F - 0.340F * death;
            this.tabard.xRot = 0.090F + 0.300F * death;
            this.capeLeft.xRot = 0.220F + 0.240F * death;
            this.capeRight.xRot = 0.170F + 0.180F * death;
            this.leftLeg.xRot = 0.280F * death;
            this.rightLeg.xRot = -0.380F * death;
            this.leftLeg.zRot = 0.058F - 0.100F * death;
            this.rightLeg.zRot = -0.050F + 0.140F * death;
        }
    }

    /**
     * Builds the full part tree. Names and nesting must match the constructor's getChild calls.
     * Parts without fields are positioned only here and move only with their parents.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // This pivot height is replaced each frame by setupAnim's body.y assignment.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(2, 2).addBox(-3.2F, -5.1F, -1.72F, 6.4F, 5.7F, 3.44F)
                        .texOffs(29, 2).addBox(-2.45F, -6.05F, -1.64F, 4.9F, 1.1F, 3.28F)
                        .texOffs(52, 2).addBox(-3.25F, -2.35F, -2.08F, 6.5F, 2.25F, 0.42F)
                        .texOffs(86, 2).addBox(-2.65F, 0.45F, -1.52F, 5.3F, 3.0F, 3.04F)
                        .texOffs(115, 2).addBox(-2.15F, 3.25F, -1.38F, 4.3F, 2.35F, 2.76F)
                        .texOffs(138, 2).addBox(-3.18F, -1.05F, 1.48F, 6.36F, 4.45F, 0.42F)
                        .texOffs(179, 2).addBox(-2.45F, -6.85F, -1.64F, 4.9F, 2.95F, 3.28F),
                PartPose.offset(0.0F, 10.3F, 0.0F));

        // Head pivot above the body; everything attached to the head follows its rotation.
        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
                        .texOffs(202, 2).addBox(-2.55F, -4.7F, -2.55F, 5.1F, 4.55F, 5.1F)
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
                PartPose.offset(0.0F, -5.5F, -0.18F));

        // The built-in −0.05 Z tilt is overwritten by setupAnim on every frame, since all three
        // left-arm rotations are assigned there.
        PartDefinition leftArm = body.addOrReplaceChild("left_arm", CubeListBuilder.create()
                        .texOffs(131, 17).addBox(-1.05F, -1.10F, -2.10F, 3.35F, 4.25F, 4.20F)
                        .texOffs(154, 17).addBox(-0.55F, -1.48F, -2.18F, 2.75F, 1.05F, 4.36F)
                        .texOffs(173, 17).addBox(1.35F, 1.55F, -0.72F, 1.05F, 2.00F, 1.44F),
                PartPose.offsetAndRotation(4.2F, -4.05F, 0.0F, 0.0F, 0.0F, -0.05F));

        PartDefinition leftForearm = leftArm.addOrReplaceChild("left_forearm", CubeListBuilder.create()
                        .texOffs(184, 17).addBox(-0.82F, -0.90F, -1.92F, 3.05F, 5.35F, 3.72F)
                        .texOffs(203, 17).addBox(-0.62F, 2.45F, -2.18F, 2.72F, 1.15F, 0.52F)
                        .texOffs(184, 24).addBox(-0.92F, 3.55F, -1.78F, 3.12F, 1.25F, 3.50F),
                PartPose.offset(0.0F, 3.55F, 0.0F));

        PartDefinition leftHand = leftForearm.addOrReplaceChild("left_hand", CubeListBuilder.create()
                        .texOffs(214, 17).addBox(-1.22F, 0.0F, -1.42F, 2.44F, 3.15F, 2.84F)
                        .texOffs(231, 17).addBox(-1.32F, 1.90F, -1.60F, 2.64F, 0.92F, 0.52F)
                        .texOffs(242, 17).addBox(-1.16F, 2.95F, -2.02F, 0.56F, 0.94F, 0.74F)
                        .texOffs(249, 17).addBox(0.60F, 2.95F, -2.02F, 0.56F, 0.94F, 0.74F),
                PartPose.offset(1.0F, 4.95F, 0.0F));

        // Pivot (−4.2, −4.05) and the child offsets 3.55 and (−1.0, 4.95) are the values
        // alignSupportHand hard-codes when walking this chain.
        PartDefinition rightArm = body.addOrReplaceChild("right_arm", CubeListBuilder.create()
                        .texOffs(2, 30).addBox(-2.30F, -1.10F, -2.10F, 3.35F, 4.25F, 4.20F)
                        .texOffs(25, 30).addBox(-2.20F, -1.48F, -2.18F, 2.75F, 1.05F, 4.36F)
                        .texOffs(44, 30).addBox(-2.40F, 1.55F, -0.72F, 1.05F, 2.00F, 1.44F),
                PartPose.offsetAndRotation(-4.2F, -4.05F, 0.0F, 0.0F, 0.0F, 0.05F));

        PartDefinition rightForearm = rightArm.addOrReplaceChild("right_forearm", CubeListBuilder.create()
                        .texOffs(55, 30).addBox(-2.23F, -0.90F, -1.92F, 3.05F, 5.35F, 3.72F)
                        .texOffs(74, 30).addBox(-2.10F, 2.45F, -2.18F, 2.72F, 1.15F, 0.52F)
                        .texOffs(55, 37).addBox(-2.20F, 3.55F, -1.78F, 3.12F, 1.25F, 3.50F),
                PartPose.offset(0.0F, 3.55F, 0.0F));

        rightForearm.addOrReplaceChild("right_hand", CubeListBuilder.create()
                        .texOffs(85, 30).addBox(-1.22F, 0.0F, -1.42F, 2.44F, 3.15F, 2.84F)
                        .texOffs(102, 30).addBox(-1.32F, 1.90F, -1.60F, 2.64F, 0.92F, 0.52F)
                        .texOffs(113, 30).addBox(-1.16F, 2.95F, -2.02F, 0.56F, 0.94F, 0.74F)
                        .texOffs(120, 30).addBox(0.60F, 2.95F, -2.02F, 0.56F, 0.94F, 0.74F),
                PartPose.offset(-1.0F, 4.95F, 0.0F));

        // The boxes extend along local +Y to about y = 27.7, far past the hand, which is why
        // alignSupportHand treats local +Y as the grip axis.
        PartDefinition axe = leftHand.addOrReplaceChild("axe", CubeListBuilder.create()
                        .texOffs(4, 128).addBox(-0.36F, -2.20F, -0.36F, 0.72F, 5.40F, 0.72F)
                        .texOffs(30, 128).addBox(-0.92F, -2.95F, -0.92F, 1.84F, 0.82F, 1.84F)
                        .texOffs(46, 128).addBox(-0.58F, -1.18F, -0.58F, 1.16F, 3.20F, 1.16F)
                        .texOffs(64, 164).addBox(-3.10F, 3.05F, -0.66F, 6.20F, 0.92F, 1.32F)
                        .texOffs(96, 164).addBox(-1.18F, 2.48F, -0.96F, 2.36F, 1.18F, 1.92F)
                        .texOffs(138, 164).addBox(-2.35F, 3.92F, -0.52F, 4.70F, 10.60F, 1.04F)
                        .texOffs(184, 164).addBox(-2.05F, 14.52F, -0.47F, 4.10F, 7.25F, 0.94F)
                        .texOffs(214, 164).addBox(-1.62F, 21.77F, -0.40F, 3.24F, 3.90F, 0.80F)
                        .texOffs(236, 164).addBox(-1.02F, 25.67F, -0.32F, 2.04F, 2.05F, 0.64F)
                        .texOffs(258, 164).addBox(-2.58F, 5.10F, -0.62F, 0.28F, 7.30F, 1.24F)
                        .texOffs(270, 164).addBox(-2.50F, 13.10F, -0.60F, 0.25F, 5.25F, 1.20F)
                        .texOffs(282, 164).addBox(-2.34F, 19.15F, -0.56F, 0.23F, 3.10F, 1.12F)
                        .texOffs(294, 164).addBox(2.30F, 5.10F, -0.62F, 0.28F, 6.15F, 1.24F)
                        .texOffs(306, 164).addBox(2.24F, 12.10F, -0.60F, 0.25F, 6.20F, 1.20F)
                        .texOffs(318, 164).addBox(2.10F, 19.00F, -0.56F, 0.23F, 3.00F, 1.12F)
                        .texOffs(330, 164).addBox(-1.72F, 4.10F, -0.90F, 3.44F, 0.56F, 1.80F)
                        .texOffs(354, 164).addBox(-0.32F, 5.30F, 0.40F, 0.64F, 18.10F, 0.24F)
                        .texOffs(8, 212).addBox(-0.16F, 6.00F, -0.76F, 0.32F, 16.70F, 0.18F)
                        .texOffs(28, 212).addBox(-0.60F, 11.20F, -0.76F, 1.20F, 0.32F, 0.18F)
                        .texOffs(44, 212).addBox(-0.52F, 17.80F, -0.76F, 1.04F, 0.32F, 0.18F),
                PartPose.offsetAndRotation(0.16F, 1.0F, -0.12F, 0.08F, 0.0F, -0.18F));

        // Attached to the weapon with its own resting tilt; setupAnim replaces all three rotations
        // each frame.
        axe.addOrReplaceChild("blood_sword_rag", CubeListBuilder.create()
                        .texOffs(60, 212).addBox(-0.72F, 0.00F, -0.12F, 1.44F, 5.80F, 0.24F)
                        .texOffs(68, 212).addBox(-0.64F, 5.35F, -0.12F, 0.56F, 2.40F, 0.24F)
                        .texOffs(74, 212).addBox(0.12F, 5.35F, -0.12F, 0.48F, 1.55F, 0.24F),
                PartPose.offsetAndRotation(2.55F, 3.45F, 0.62F, 0.08F, 0.0F, -0.16F));

        // Zero pose under the left hand, so it follows the hand exactly and is never animated on
        // its own.
        leftHand.addOrReplaceChild("axe_grip", CubeListBuilder.create()
                        .texOffs(278, 90).addBox(-0.62F, 0.78F, -1.28F, 1.24F, 0.70F, 0.56F)
                        .texOffs(292, 90).addBox(-0.62F, 1.62F, -1.28F, 1.24F, 0.58F, 0.56F),
                PartPose.ZERO);

        // Legs pivot at y 11.85 from the root and are unaffected by body.y.
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                        .texOffs(189, 30).addBox(-1.52F, -0.45F, -1.78F, 3.04F, 5.85F, 3.56F)
                        .texOffs(208, 30).addBox(-1.66F, 3.45F, -2.02F, 3.32F, 2.55F, 3.92F)
                        .texOffs(229, 30).addBox(-1.18F, 5.70F, -1.45F, 2.36F, 4.50F, 2.96F)
                        .texOffs(2, 44).addBox(-1.52F, 8.90F, -1.86F, 3.04F, 2.72F, 4.92F)
                        .texOffs(21, 44).addBox(-1.70F, 10.70F, -3.82F, 3.40F, 1.48F, 6.45F)
                        .texOffs(246, 44).addBox(-0.70F, 4.55F, -2.38F, 0.44F, 0.62F, 0.44F)
                        .texOffs(2, 63).addBox(0.50F, 4.55F, -2.38F, 0.44F, 0.62F, 0.44F),
                PartPose.offset(2.3F, 11.85F, 0.0F));

        PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                        .texOffs(44, 44).addBox(-1.52F, -0.45F, -1.78F, 3.04F, 5.85F, 3.56F)
                        .texOffs(63, 44).addBox(-1.66F, 3.45F, -2.02F, 3.32F, 2.55F, 3.92F)
                        .texOffs(84, 44).addBox(-1.18F, 5.70F, -1.45F, 2.36F, 4.50F, 2.96F)
                        .texOffs(101, 44).addBox(-1.52F, 8.90F, -1.86F, 3.04F, 2.72F, 4.92F)
                        .texOffs(120, 44).addBox(-1.70F, 10.70F, -3.82F, 3.40F, 1.48F, 6.45F)
                        .texOffs(9, 63).addBox(-0.70F, 4.55F, -2.38F, 0.44F, 0.62F, 0.44F)
                        .texOffs(16, 63).addBox(0.50F, 4.55F, -2.38F, 0.44F, 0.62F, 0.44F),
                PartPose.offset(-2.3F, 11.85F, 0.0F));

        // Set on the −Z side of the body; only its xRot is animated, so it swings but never
        // twists.
        body.addOrReplaceChild("tabard", CubeListBuilder.create()
                        .texOffs(143, 44).addBox(-1.28F, 0.0F, 0.0F, 2.56F, 8.20F, 0.30F)
                        .texOffs(156, 44).addBox(-1.70F, 7.50F, 0.0F, 0.90F, 2.45F, 0.35F)
                        .texOffs(165, 44).addBox(-0.36F, 7.50F, 0.0F, 0.90F, 3.45F, 0.35F)
                        .texOffs(174, 44).addBox(0.82F, 7.50F, 0.0F, 0.78F, 1.80F, 0.35F)
                        .texOffs(181, 44).addBox(-0.26F, 1.50F, -0.12F, 0.52F, 3.40F, 0.30F),
                PartPose.offset(0.0F, 4.15F, -2.42F));

        // The two capes pivot at x = ∓2.3 on the +Z side of the body, and each carries a child
        // layer that inherits its swing.
        PartDefinition capeLeft = body.addOrReplaceChild("cape_left", CubeListBuilder.create()
                        .texOffs(188, 44).addBox(-1.60F, 0.0F, 0.0F, 3.10F, 14.00F, 0.45F)
                        .texOffs(201, 44).addBox(-1.50F, 13.45F, -0.10F, 1.10F, 2.60F, 0.50F)
                        .texOffs(210, 44).addBox(0.65F, 13.45F, -0.10F, 0.80F, 1.10F, 0.50F),
                PartPose.offset(-2.3F, -4.1F, 2.44F));

        PartDefinition capeRight = body.addOrReplaceChild("cape_right", CubeListBuilder.create()
                        .texOffs(217, 44).addBox(-1.50F, 0.0F, 0.0F, 3.10F, 16.00F, 0.45F)
                        .texOffs(230, 44).addBox(-0.35F, 15.15F, -0.10F, 1.60F, 2.15F, 0.50F)
                        .texOffs(239, 44).addBox(-1.40F, 14.10F, -0.10F, 0.75F, 1.10F, 0.50F),
                PartPose.offset(2.3F, -4.1F, 2.44F));

        // The two chest pieces are mirror tilts of ±0.055 about Z and stay fixed to the body.
        body.addOrReplaceChild("lord_chest_left", CubeListBuilder.create()
                        .texOffs(434, 4).addBox(-3.48F, -3.90F, -2.78F, 3.10F, 4.65F, 0.74F)
                        .texOffs(448, 4).addBox(-3.52F, -4.40F, -3.18F, 3.12F, 0.82F, 1.06F)
                        .texOffs(464, 4).addBox(-2.92F, 0.45F, -3.05F, 2.45F, 0.76F, 0.84F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.055F));

        body.addOrReplaceChild("lord_chest_right", CubeListBuilder.create()
                        .texOffs(476, 4).addBox(0.38F, -3.90F, -2.78F, 3.10F, 4.65F, 0.74F)
                        .texOffs(490, 4).addBox(0.40F, -4.40F, -3.18F, 3.12F, 0.82F, 1.06F)
                        .texOffs(280, 33).addBox(0.47F, 0.45F, -3.05F, 2.45F, 0.76F, 0.84F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.055F));

        // The boxes stack slightly along −Z. setupAnim also moves the whole part on Z, so its
        // depth offset shifts with corruption.
        body.addOrReplaceChild("lord_core", CubeListBuilder.create()
                        .texOffs(292, 33).addBox(-0.52F, -3.62F, -2.88F, 1.04F, 4.95F, 0.42F)
                        .texOffs(300, 33).addBox(-0.30F, -3.08F, -3.28F, 0.60F, 3.95F, 0.24F)
                        .texOffs(308, 33).addBox(-1.05F, -1.24F, -3.36F, 2.10F, 0.38F, 0.26F)
                        .texOffs(318, 61).addBox(-0.88F, -2.58F, -3.16F, 1.76F, 1.28F, 0.24F)
                        .texOffs(334, 61).addBox(-1.46F, -3.12F, -3.04F, 0.42F, 2.45F, 0.34F)
                        .texOffs(344, 61).addBox(1.04F, -3.02F, -3.04F, 0.42F, 2.35F, 0.34F),
                PartPose.ZERO);

        body.addOrReplaceChild("lord_belt", CubeListBuilder.create()
                        .texOffs(318, 33).addBox(-2.55F, 3.10F, -1.55F, 5.10F, 0.70F, 3.10F)
                        .texOffs(350, 33).addBox(-1.95F, 4.02F, -1.68F, 1.75F, 1.18F, 0.72F)
                        .texOffs(362, 33).addBox(0.20F, 4.05F, -1.68F, 1.75F, 1.02F, 0.72F),
                PartPose.ZERO);

        head.addOrReplaceChild("lord_visor", CubeListBuilder.create()
                        .texOffs(374, 33).addBox(-3.02F, -4.46F, -3.76F, 6.04F, 1.30F, 1.08F)
                        .texOffs(396, 33).addBox(-2.02F, -2.96F, -3.80F, 4.04F, 0.30F, 0.28F)
                        .texOffs(412, 33).addBox(-1.65F, -2.93F, -4.00F, 0.88F, 0.22F, 0.21F)
                        .texOffs(420, 33).addBox(0.77F, -2.93F, -4.00F, 0.88F, 0.22F, 0.21F)
                        .texOffs(428, 39).addBox(-2.62F, -2.40F, -3.82F, 0.58F, 1.24F, 0.44F)
                        .texOffs(434, 39).addBox(2.04F, -2.40F, -3.82F, 0.58F, 1.24F, 0.44F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.02F, 0.0F, 0.0F));

        head.addOrReplaceChild("lord_horn_left", CubeListBuilder.create()
                        .texOffs(428, 33).addBox(-1.18F, -8.70F, -1.24F, 0.96F, 4.90F, 1.10F)
                        .texOffs(440, 33).addBox(-2.08F, -11.40F, -1.05F, 0.82F, 3.05F, 0.92F),
                PartPose.offsetAndRotation(-0.15F, -0.02F, 0.20F, 0.04F, 0.0F, -0.10F));

        head.addOrReplaceChild("lord_horn_right", CubeListBuilder.create()
                        .texOffs(460, 33).addBox(0.22F, -9.20F, -1.24F, 0.96F, 5.40F, 1.10F)
                        .texOffs(472, 33).addBox(1.26F, -12.20F, -1.02F, 0.82F, 3.40F, 0.92F),
                PartPose.offsetAndRotation(0.18F, 0.0F, 0.20F, 0.06F, 0.0F, 0.08F));

        // Shares the arm pivots but is parented to the body, so these pieces follow torso motion
        // and not arm swing, and the right one stays drawn while the right arm is hidden.
        body.addOrReplaceChild("lord_spaulder_left", CubeListBuilder.create()
                        .texOffs(280, 44).addBox(-1.25F, -4.20F, -3.65F, 6.20F, 3.35F, 7.10F)
                        .texOffs(310, 44).addBox(-0.10F, -5.10F, -3.82F, 5.20F, 1.15F, 7.60F)
                        .texOffs(340, 44).addBox(4.95F, -6.80F, -1.00F, 1.95F, 3.40F, 2.30F)
                        .texOffs(352, 44).addBox(-0.92F, -1.20F, -4.42F, 5.70F, 1.15F, 0.82F)
                        .texOffs(364, 52).addBox(3.45F, -2.72F, -4.62F, 1.10F, 1.60F, 0.90F),
                PartPose.offsetAndRotation(4.2F, -4.05F, 0.0F, 0.0F, 0.0F, -0.16F));

        body.addOrReplaceChild("lord_spaulder_right", CubeListBuilder.create()
                        .texOffs(368, 44).addBox(-3.42F, -3.18F, -2.62F, 3.30F, 1.90F, 4.55F)
                        .texOffs(398, 44).addBox(-3.72F, -3.86F, -2.78F, 2.45F, 0.72F, 4.85F)
                        .texOffs(428, 44).addBox(-4.15F, -4.78F, -0.52F, 0.86F, 1.65F, 1.28F)
                        .texOffs(440, 44).addBox(-3.84F, -1.34F, -3.16F, 2.30F, 0.72F, 0.52F),
                PartPose.offsetAndRotation(-4.2F, -4.05F, 0.0F, 0.0F, 0.0F, 0.12F));

        // Its rotation is animated by setupAnim; the three shard children below keep fixed angles
        // relative to it.
        PartDefinition severedSocket = body.addOrReplaceChild("blood_severed_socket", CubeListBuilder.create()
                        .texOffs(452, 61).addBox(-5.62F, -3.18F, -1.70F, 1.08F, 2.62F, 3.40F)
                        .texOffs(466, 61).addBox(-5.86F, -2.58F, -1.28F, 0.38F, 1.38F, 2.56F)
                        .texOffs(478, 61).addBox(-5.48F, -3.78F, -0.74F, 0.62F, 0.72F, 1.48F)
                        .texOffs(488, 61).addBox(-5.92F, -1.98F, -0.94F, 0.28F, 0.72F, 0.78F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.075F));

        // Each shard has a fixed tilt relative to the socket and moves only as the socket rotates.
        severedSocket.addOrReplaceChild("socket_shard_top", CubeListBuilder.create()
                        .texOffs(452, 70).addBox(-0.34F, -2.05F, -0.42F, 0.68F, 2.20F, 0.84F),
                PartPose.offsetAndRotation(-5.30F, -3.05F, -0.82F, 0.10F, 0.12F, -0.42F));

        severedSocket.addOrReplaceChild("socket_shard_front", CubeListBuilder.create()
                        .texOffs(462, 70).addBox(-0.28F, -1.25F, -0.34F, 0.56F, 1.60F, 0.68F),
                PartPose.offsetAndRotation(-5.42F, -1.35F, -1.52F, -0.18F, 0.20F, -0.62F));

        severedSocket.addOrReplaceChild("socket_shard_back", CubeListBuilder.create()
                        .texOffs(472, 70).addBox(-0.24F, -1.05F, -0.30F, 0.48F, 1.45F, 0.60F),
                PartPose.offsetAndRotation(-5.36F, -1.52F, 1.40F, 0.22F, -0.12F, -0.48F));

        // Back spikes have zero or fixed small tilts and no fields, so they move only with the
        // body.
        body.addOrReplaceChild("lord_back_spike_center", CubeListBuilder.create()
                        .texOffs(12, 226).addBox(-0.70F, -8.80F, 1.65F, 1.40F, 8.10F, 1.20F)
                        .texOffs(20, 226).addBox(-0.48F, -10.30F, 1.82F, 0.96F, 1.70F, 0.86F),
                PartPose.ZERO);

        body.addOrReplaceChild("lord_back_spike_left_inner", CubeListBuilder.create()
                        .texOffs(28, 226).addBox(-2.10F, -7.90F, 1.72F, 1.20F, 7.15F, 1.05F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.04F, 0.0F, -0.10F));

        body.addOrReplaceChild("lord_back_spike_right_inner", CubeListBuilder.create()
                        .texOffs(36, 226).addBox(0.90F, -7.55F, 1.72F, 1.20F, 6.80F, 1.05F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.04F, 0.0F, 0.10F));

        body.addOrReplaceChild("lord_back_spike_left_outer", CubeListBuilder.create()
                        .texOffs(44, 226).addBox(-3.45F, -6.65F, 1.82F, 1.00F, 5.90F, 0.92F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.02F, 0.0F, -0.18F));

        body.addOrReplaceChild("lord_back_spike_right_outer", CubeListBuilder.create()
                        .texOffs(52, 226).addBox(2.45F, -6.35F, 1.82F, 1.00F, 5.60F, 0.92F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.02F, 0.0F, 0.18F));

        // Inner cape layers add a slight Z tilt on top of their parent cape's animated rotation.
        capeLeft.addOrReplaceChild("lord_cape_left", CubeListBuilder.create()
                        .texOffs(456, 44).addBox(-1.52F, 1.00F, -0.25F, 3.00F, 9.00F, 0.55F)
                        .texOffs(468, 44).addBox(-1.50F, 10.00F, -0.25F, 1.00F, 3.80F, 0.58F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.03F));

        capeRight.addOrReplaceChild("lord_cape_right", CubeListBuilder.create()
                        .texOffs(476, 44).addBox(-1.45F, 1.00F, -0.25F, 2.90F, 10.40F, 0.55F)
                        .texOffs(488, 44).addBox(0.30F, 10.60F, -0.25F, 1.05F, 4.00F, 0.58F),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.02F));

        // Knee plates have a zero pose under each leg and swing with the leg rotation.
        leftLeg.addOrReplaceChild("lord_knee_left", CubeListBuilder.create()
                        .texOffs(280, 61).addBox(-1.88F, 4.35F, -2.74F, 3.76F, 2.05F, 0.84F)
                        .texOffs(294, 61).addBox(-0.48F, 5.55F, -3.18F, 0.92F, 1.78F, 0.90F),
                PartPose.ZERO);

        rightLeg.addOrReplaceChild("lord_knee_right", CubeListBuilder.create()
                        .texOffs(302, 61).addBox(-1.82F, 4.35F, -2.74F, 3.64F, 2.05F, 0.84F)
                        .texOffs(316, 61).addBox(0.36F, 5.48F, -3.14F, 0.82F, 1.72F, 0.88F),
                PartPose.ZERO);

        // Texture size 512 by 256; every texOffs above lies within it.
        return LayerDefinition.create(mesh, 512, 256);
    }
}
