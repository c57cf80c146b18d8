/*
 * Poses the boar model's parts each frame from its render state. Walk cycle, body bob, head look
 * and idle sway are applied first. The aggressive flag then overrides face and tusk angles, and
 * one of windup, charging, staggered or neutral adjusts the torso and head. Finally the shared rig
 * animates with the same state.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class WelveniaBoarModel extends EntityModel<WelveniaBoarRenderState> {
    private final WelveniaCommonMobRemake.Rig remake;
    private final ModelPart body;
    private final ModelPart shoulder;
    private final ModelPart rump;
    private final ModelPart head;
    private final ModelPart snout;
    private final ModelPart jaw;
    private final ModelPart leftEar;
    private final ModelPart rightEar;
    private final ModelPart leftBrow;
    private final ModelPart rightBrow;
    private final ModelPart leftTusk;
    private final ModelPart rightTusk;
    private final ModelPart maneFront;
    private final ModelPart maneMidA;
    private final ModelPart maneMidB;
    private final ModelPart maneBack;
    private final ModelPart leftFrontLeg;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftBackLeg;
    private final ModelPart rightBackLeg;
    private final ModelPart tail;
    private final ModelPart tailTip;

    public WelveniaBoarModel(ModelPart root) {
        super(root);
        // The shared rig gets the same root part, with the "boar" key.
        this.remake = new WelveniaCommonMobRemake.Rig(root, "boar");
        this.body = root.getChild("body");
        this.shoulder = root.getChild("shoulder");
        this.rump = root.getChild("rump");
        this.head = root.getChild("head");
        this.snout = this.head.getChild("snout");
        this.jaw = this.head.getChild("jaw");
        this.leftEar = this.head.getChild("left_ear");
        this.rightEar = this.head.getChild("right_ear");
        this.leftBrow = this.head.getChild("left_brow");
        this.rightBrow = this.head.getChild("right_brow");
        this.leftTusk = this.head.getChild("left_tusk");
        this.rightTusk = this.head.getChild("right_tusk");
        this.maneFront = root.getChild("mane_front");
        this.maneMidA = root.getChild("mane_mid_a");
        this.maneMidB = root.getChild("mane_mid_b");
        this.maneBack = root.getChild("mane_back");
        this.leftFrontLeg = root.getChild("left_front_leg");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftBackLeg = root.getChild("left_back_leg");
        this.rightBackLeg = root.getChild("right_back_leg");
        this.tail = root.getChild("tail");
        this.tailTip = this.tail.getChild("tail_tip");
    }

    @Override
    public void setupAnim(WelveniaBoarRenderState state) {
        // Tusks are only bent in the aggressive block, so they are zeroed first to drop last
        // frame's angle.
        this.leftTusk.zRot = 0.0F;
        this.rightTusk.zRot = 0.0F;

        float walk = state.walkAnimationPos;
        // Speed is capped at 1, so fast movement does not exaggerate the leg swing or the bob.
        float speed = Math.min(1.0F, state.walkAnimationSpeed);
        float legSwing = Mth.cos(walk * 0.70F) * 0.74F * speed;
        float bodyBob = Mth.sin(walk * 1.40F) * 0.055F * speed;

        // Diagonal legs move together: left front with right back, right front with left back.
        this.leftFrontLeg.xRot = legSwing;
        this.rightBackLeg.xRot = legSwing;
        this.rightFrontLeg.xRot = -legSwing;
        this.leftBackLeg.xRot = -legSwing;

        // Bob scales down toward the rear: shoulder gets 75%, rump 55%.
        this.body.y = 15.20F + bodyBob;
        this.shoulder.y = 15.00F + bodyBob * 0.75F;
        this.rump.y = 15.35F + bodyBob * 0.55F;

        float idle = Mth.sin(state.ageInTicks * 0.105F);
        float tailFlick = Mth.sin(state.ageInTicks * 0.28F + 0.8F);

        // Look angles in degrees become radians, then scaled down. A 30 degree yaw is 0.524 rad,
        // and times 0.46 gives about 0.241 rad.
        this.head.yRot = state.yRot * Mth.DEG_TO_RAD * 0.46F;
        this.head.xRot = state.xRot * Mth.DEG_TO_RAD * 0.34F;

        this.leftEar.zRot = -0.16F + idle * 0.055F;
        this.rightEar.zRot = 0.16F - idle * 0.055F;
        this.leftBrow.zRot = -0.08F;
        this.rightBrow.zRot = 0.08F;

        this.tail.yRot = tailFlick * 0.14F;
        this.tailTip.yRot = -tailFlick * 0.18F;
        this.jaw.xRot = 0.0F;
        this.snout.xRot = idle * 0.012F;

        // Mane sway is almost three times wider when aggressive. It tapers from front to back at
        // 100, 80, 65 and 50 percent, with alternating signs.
        float maneControl = state.aggressive ? 0.085F : 0.030F;
        this.maneFront.zRot = idle * maneControl;
        this.maneMidA.zRot = -idle * maneControl * 0.80F;
        this.maneMidB.zRot = idle * maneControl * 0.65F;
        this.maneBack.zRot = -idle * maneControl * 0.50F;

        // Aggressive pose overrides the look-based head pitch and the idle ear angles set above.
        if (state.aggressive) {
            this.head.xRot = 0.15F + tailFlick * 0.025F;
            this.leftEar.zRot = -0.36F;
            this.rightEar.zRot = 0.36F;
            this.leftBrow.zRot = -0.23F;
            this.rightBrow.zRot = 0.23F;
            this.leftTusk.zRot = -0.05F + tailFlick * 0.010F;
            this.rightTusk.zRot = 0.05F - tailFlick * 0.010F;
        }

        // These branches are exclusive, with windup first, then charging, then staggered. Windup
        // lowers the head to 0.48 and braces only the front legs, so the back legs keep their walk
        // swing.
        if (state.windingUp) {
            this.head.xRot = 0.48F + tailFlick * 0.025F;
            this.body.xRot = 0.065F;
            this.shoulder.xRot = 0.085F;
            this.leftFrontLeg.xRot = 0.18F + tailFlick * 0.08F;
            this.rightFrontLeg.xRot = -0.18F - tailFlick * 0.08F;
            this.jaw.xRot = 0.08F;
        } else if (state.charging) {
            // A fast oscillation drives the head and a slight body roll during the charge.
            float charge = Mth.sin(state.ageInTicks * 0.92F);
            this.body.xRot = -0.085F;
            this.shoulder.xRot = -0.105F;
            this.rump.xRot = 0.035F;
            this.head.xRot = 0.29F + charge * 0.022F;
            this.body.zRot = charge * 0.020F;
            this.jaw.xRot = 0.15F;
        } else if (state.staggered) {
            float stagger = Mth.sin(state.ageInTicks * 0.58F);
            this.body.xRot = 0.0F;
            this.shoulder.xRot = 0.0F;
            this.rump.xRot = 0.0F;
            this.body.zRot = stagger * 0.075F;
            this.head.zRot = -stagger * 0.10F;
            this.head.xRot = 0.08F;
            // Stagger flattens the ears further than the aggressive pose and overrides it.
            this.leftEar.zRot = -0.58F;
            this.rightEar.zRot = 0.58F;
        } else {
            this.body.xRot = 0.0F;
            this.shoulder.xRot = 0.0F;
            this.rump.xRot = 0.0F;
            this.body.zRot = 0.0F;
            this.head.zRot = 0.0F;
        }

        // The shared rig runs after every pose in this method is set.
        this.remake.animate(state);
    }
}
