/*
 * Poses the spider's eight three-joint legs, body, head and fangs each frame from the render
 * state. The constructor looks up every part once by name, and setupAnim then writes absolute
 * rotations onto them. setupAnim runs in layers: a walk cycle for the legs, then idle sway of the
 * body, then head tracking, then an aggressive overlay that adds onto those values, and finally a
 * pounce pose that replaces some of them. Later steps read or override what earlier steps wrote,
 * so their order matters.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public final class WelveniaForestSpiderModel extends EntityModel<WelveniaForestSpiderRenderState> {
    private final ModelPart head;
    private final ModelPart thorax;
    private final ModelPart abdomen;
    private final ModelPart fangLeft;
    private final ModelPart fangRight;
    /**
     * Indexed by leg number: 0 to 3 take side +1 and 4 to 7 take side -1, and index & 3 gives the
     * tier, from 0 nearest the head to 3 at the rear.
     */
    private final ModelPart[] coxae = new ModelPart[8];
    private final ModelPart[] femurs = new ModelPart[8];
    private final ModelPart[] tibias = new ModelPart[8];
    private final ModelPart[] tarsi = new ModelPart[8];

    /**
     * Child names must match those built by WelveniaForestSpiderRenderer.createBodyLayer. Each
     * leg is a nested chain of coxa, femur, tibia and tarsus, so a joint's rotation carries every
     * part below it.
     */
    public WelveniaForestSpiderModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.thorax = root.getChild("thorax");
        this.abdomen = root.getChild("abdomen");
        this.fangLeft = this.head.getChild("fang_left");
        this.fangRight = this.head.getChild("fang_right");
        for (int index = 0; index < 8; index++) {
            this.coxae[index] = root.getChild("leg" + index);
            this.femurs[index] = this.coxae[index].getChild("femur");
            this.tibias[index] = this.femurs[index].getChild("tibia");
            this.tarsi[index] = this.tibias[index].getChild("tarsus");
        }
    }

    @Override
    public void setupAnim(WelveniaForestSpiderRenderState state) {
        float phase = state.walkAnimationPos * 0.72F;
        // Scales stride by walk speed and caps it, so 0.4 gives 0.6 and 0.8 gives 1.2, which is
        // clamped to 1.0.
        float speed = Math.min(1.0F, state.walkAnimationSpeed * 1.5F);
        // At or below 30% health the walk swing and lift grow by 20%.
        float intensity = state.healthRatio <= 0.30F ? 1.2F : 1.0F;
        for (int index = 0; index < 8; index++) {
            boolean right = index < 4;
            int tier = index & 3;
            float side = right ? 1.0F : -1.0F;
            float frontToBack = switch (tier) {
                case 0, 2 -> 0.0F;
                default -> (float) Math.PI;
            };
            // Tiers 0 and 2 share a phase, tiers 1 and 3 are half a cycle apart, and left legs add
            // another half cycle. Leg 0 therefore steps with legs 2, 5 and 7, and leg 1 steps with
            // legs 3, 4 and 6.
            float legOffset = frontToBack + (right ? 0.0F : (float) Math.PI);
            float swing = Mth.cos(phase + legOffset) * 0.18F * speed * intensity;
            float lift = Mth.sin(phase + legOffset) * 0.12F * speed * intensity;
            float splay = switch (tier) {
                case 0 -> 0.82F;
                case 1 -> 0.34F;
                case 2 -> -0.24F;
                default -> -0.74F;
            };
            // The splay fans front tiers forward and rear tiers backward, mirrored by side, and
            // the swing rocks each leg about that rest angle.
            this.coxae[index].yRot = side * splay + swing * side;
            this.coxae[index].xRot = switch (tier) {
                case 0 -> -0.08F;
                case 1 -> -0.02F;
                case 2 -> 0.03F;
                default -> 0.08F;
            };
            // Lift bends the femur and, more weakly, the tibia, while the tarsus counters it. The
            // sin phase is a quarter cycle from the swing, so each leg rises mid-stride.
            this.femurs[index].zRot = -side * (0.5F + lift);
            this.femurs[index].yRot = swing * 0.2F;
            this.tibias[index].zRot = side * (0.98F + lift * 0.5F);
            this.tibias[index].yRot = -swing * 0.22F;
            this.tarsi[index].zRot = side * (0.26F - lift * 0.25F);
            this.tarsi[index].yRot = swing * 0.12F;
            // The 1.73 offset per leg keeps the legs' idle twitches out of step with each other.
            float idleShift = Mth.sin(state.ageInTicks * 0.055F + index * 1.73F) * 0.018F;
            this.femurs[index].xRot = idleShift;
            this.tibias[index].xRot = -idleShift * 0.65F;
        }
        float breathing = Mth.sin(state.ageInTicks * 0.06F) * 0.04F;
        this.abdomen.xRot = 0.035F + breathing;
        this.abdomen.yRot = Mth.sin(state.ageInTicks * 0.037F) * 0.026F;
        this.thorax.yRot = -this.abdomen.yRot * 0.34F;
        // Converts look angles from degrees to radians and damps them. A 30 degree yaw turns the
        // head about 0.157 rad.
        this.head.yRot = state.yRot * (float) (Math.PI / 180.0) * 0.30F;
        this.head.xRot = state.xRot * (float) (Math.PI / 180.0) * 0.18F;
        float hunger = Mth.sin(state.ageInTicks * 0.10F) * 0.025F;
        this.fangLeft.zRot = -0.14F - hunger;
        this.fangRight.zRot = 0.14F + hunger;
        // The += and -= changes build on values assigned earlier in this same call, so they do not
        // pile up from frame to frame. Reach oscillates between 0.12 and 0.26.
        if (state.aggressive) {
            float reach = 0.19F + Mth.sin(state.ageInTicks * 0.15F) * 0.07F;
            this.raiseFrontLeg(0, 1.0F, reach);
            this.raiseFrontLeg(4, -1.0F, reach);
            this.head.xRot += 0.09F;
            this.fangLeft.zRot -= 0.08F;
            this.fangRight.zRot += 0.08F;
        }
        // Runs after the aggressive overlay, so while pouncing it replaces the head pitch and
        // every leg's zRot, including the raised front legs.
        if (state.pouncing) {
            this.head.xRot = -0.23F;
            this.thorax.xRot = -0.12F;
            this.abdomen.xRot = 0.17F;
            for (int index = 0; index < 8; index++) {
                float side = index < 4 ? 1.0F : -1.0F;
                this.femurs[index].zRot = -side * 0.34F;
                this.tibias[index].zRot = side * 0.74F;
                this.tarsi[index].zRot = side * 0.20F;
            }
        } else {
            // Only the pounce branch sets thorax pitch, so it is reset here or the crouch would
            // persist after landing.
            this.thorax.xRot = 0.0F;
        }
    }

    /**
     * Pushes the femur further along its base angle and straightens the tibia against its bend,
     * with side mirroring the result. For leg 0 at reach 0.19, femur zRot drops by 0.19 and tibia
     * zRot by about 0.072.
     */
    private void raiseFrontLeg(int index, float side, float reach) {
        this.femurs[index].zRot -= side * reach;
        this.tibias[index].zRot -= side * reach * 0.38F;
        this.tarsi[index].zRot += side * reach * 0.12F;
    }
}
