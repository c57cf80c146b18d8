/*
 * Poses the wolf model each frame from its render state. A diagonal walking gait and a body bob
 * come first, then slow sine waves on age move the ears, tail and fur. After that, the angry,
 * frenzy, retreat, leap and howl flags override parts in that order, so a later flag wins wherever
 * two touch the same part. The shared rig's animate runs last with the same state.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class WelveniaWolfModel extends EntityModel<WelveniaWolfRenderState> {
    private final WelveniaCommonMobRemake.Rig remake;
    private final ModelPart body;
    private final ModelPart chest;
    private final ModelPart neck;
    private final ModelPart head;
    private final ModelPart muzzle;
    private final ModelPart jaw;
    private final ModelPart leftEar;
    private final ModelPart rightEar;
    private final ModelPart leftBrow;
    private final ModelPart rightBrow;
    private final ModelPart neckFurLeft;
    private final ModelPart neckFurRight;
    private final ModelPart backFurFront;
    private final ModelPart backFurMid;
    private final ModelPart backFurBack;
    private final ModelPart leftFrontLeg;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftBackLeg;
    private final ModelPart rightBackLeg;
    private final ModelPart tailBase;
    private final ModelPart tailMid;
    private final ModelPart tailTip;

    /**
     * Parts are looked up by name once. The layer definition must provide each child under the
     * parent used here: muzzle, jaw, ears and brows under head, and the tail as a chain of base,
     * mid and tip, so tail rotations add up.
     */
    public WelveniaWolfModel(ModelPart root) {
        super(root);
        this.remake = new WelveniaCommonMobRemake.Rig(root, "wolf");
        this.body = root.getChild("body");
        this.chest = root.getChild("chest");
        this.neck = root.getChild("neck");
        this.head = root.getChild("head");
        this.muzzle = this.head.getChild("muzzle");
        this.jaw = this.head.getChild("jaw");
        this.leftEar = this.head.getChild("left_ear");
        this.rightEar = this.head.getChild("right_ear");
        this.leftBrow = this.head.getChild("left_brow");
        this.rightBrow = this.head.getChild("right_brow");
        this.neckFurLeft = root.getChild("neck_fur_left");
        this.neckFurRight = root.getChild("neck_fur_right");
        this.backFurFront = root.getChild("back_fur_front");
        this.backFurMid = root.getChild("back_fur_mid");
        this.backFurBack = root.getChild("back_fur_back");
        this.leftFrontLeg = root.getChild("left_front_leg");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftBackLeg = root.getChild("left_back_leg");
        this.rightBackLeg = root.getChild("right_back_leg");
        this.tailBase = root.getChild("tail_base");
        this.tailMid = this.tailBase.getChild("tail_mid");
        this.tailTip = this.tailMid.getChild("tail_tip");
    }

    /**
     * Every rotation that a state flag sets is also written earlier, or in an else branch, so a
     * pose cannot linger after its flag clears.
     */
    @Override
    public void setupAnim(WelveniaWolfRenderState state) {
        // Clamping walkSpeed at 1 caps the stride at 0.79 radians. Diagonal legs swing together,
        // left front with right back. The bob runs at twice the stride frequency and shrinks
        // toward the head, by 0.75 on the chest and 0.55 on the neck.
        float walkSpeed = Math.min(1.0F, state.walkAnimationSpeed);
        float phase = state.walkAnimationPos * 0.78F;
        float stride = Mth.cos(phase) * 0.79F * walkSpeed;
        float bounce = Mth.sin(phase * 2.0F) * 0.045F * walkSpeed;
        this.leftFrontLeg.xRot = stride;
        this.rightBackLeg.xRot = stride;
        this.rightFrontLeg.xRot = -stride;
        this.leftBackLeg.xRot = -stride;
        this.body.y = 15.5F + bounce;
        this.chest.y = 15.0F + bounce * 0.75F;
        this.neck.y = 13.7F + bounce * 0.55F;

        // Two slow sine waves at different rates drive the idle motion, so ears, tail and fur
        // never move in lockstep.
        float pant = Mth.sin(state.ageInTicks * 0.115F);
        float alert = Mth.sin(state.ageInTicks * 0.29F + 0.7F);
        // The state's look angles are converted from degrees to radians, and the head follows 62
        // percent of the yaw and half the pitch.
        this.head.yRot = state.yRot * ((float) Math.PI / 180F) * 0.62F;
        this.head.xRot = state.xRot * ((float) Math.PI / 180F) * 0.5F;
        this.head.zRot = 0.0F;
        this.leftEar.zRot = -0.10F + pant * 0.045F;
        this.rightEar.zRot = 0.10F - pant * 0.045F;
        this.leftBrow.zRot = -0.04F;
        this.rightBrow.zRot = 0.04F;
        this.jaw.xRot = 0.0F;
        this.muzzle.xRot = alert * 0.008F;
        this.tailBase.xRot = 0.47F + alert * 0.045F;
        this.tailBase.yRot = pant * 0.08F;
        this.tailMid.xRot = 0.16F - alert * 0.04F;
        this.tailTip.xRot = 0.10F + alert * 0.06F;

        // Anger raises the fur flutter amplitude from 0.022 to 0.075 radians.
        float furWave = state.angry ? 0.075F : 0.022F;
        this.neckFurLeft.zRot = -0.12F + pant * furWave;
        this.neckFurRight.zRot = 0.12F - pant * furWave;
        this.backFurFront.zRot = pant * furWave;
        this.backFurMid.zRot = -pant * furWave * 0.75F;
        this.backFurBack.zRot = pant * furWave * 0.55F;
        this.body.xRot = 0.0F;
        this.chest.xRot = 0.0F;
        this.neck.xRot = 0.0F;

        // The angry pose replaces the head pitch that follows the look angle with a lowered head.
        // Later flags can still override it.
        if (state.angry) {
            this.head.xRot = 0.13F + alert * 0.018F;
            this.leftEar.zRot = -0.42F;
            this.rightEar.zRot = 0.42F;
            this.leftBrow.zRot = -0.24F;
            this.rightBrow.zRot = 0.24F;
            this.jaw.xRot = 0.08F;
            this.tailBase.xRot = 0.12F;
        }
        // In frenzy, the tail's 0.04 replaces the angry pose's 0.12.
        if (state.packFrenzy) {
            this.backFurFront.xRot = -0.08F;
            this.backFurMid.xRot = -0.05F;
            this.neckFurLeft.xRot = -0.045F;
            this.neckFurRight.xRot = -0.045F;
            this.tailBase.xRot = 0.04F;
        } else {
            this.backFurFront.xRot = 0.0F;
            this.backFurMid.xRot = 0.0F;
            this.neckFurLeft.xRot = 0.0F;
            this.neckFurRight.xRot = 0.0F;
        }
        if (state.retreating) {
            this.leftEar.zRot = -0.62F;
            this.rightEar.zRot = 0.62F;
            this.head.xRot = -0.05F;
            this.tailBase.xRot = 0.98F;
            this.tailMid.xRot = 0.46F;
            this.tailTip.xRot = 0.28F;
        }
        // During a leap, the legs are fixed stretched forward and back, replacing the gait.
        if (state.leaping) {
            this.body.xRot = -0.13F;
            this.chest.xRot = -0.10F;
            this.neck.xRot = -0.08F;
            this.head.xRot = -0.10F;
            this.jaw.xRot = 0.16F;
            this.leftFrontLeg.xRot = -0.84F;
            this.rightFrontLeg.xRot = -0.84F;
            this.leftBackLeg.xRot = 0.62F;
            this.rightBackLeg.xRot = 0.62F;
        }
        // Howling raises the head by 0.62 radians and swaps the gait sway of the body for a slower
        // sway driven by pant.
        if (state.howling) {
            this.neck.xRot = -0.20F;
            this.head.xRot = -0.62F;
            this.jaw.xRot = 0.32F;
            this.leftEar.zRot = -0.18F;
            this.rightEar.zRot = 0.18F;
            this.tailBase.xRot = 0.20F;
            this.tailBase.yRot = 0.0F;
            this.body.zRot = pant * 0.018F;
        } else {
            this.body.zRot = Mth.sin(phase * 2.0F) * 0.015F * walkSpeed;
        }

        this.remake.animate(state);
    }
}
