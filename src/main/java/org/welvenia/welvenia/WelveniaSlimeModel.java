/*
 * Animates the custom slime on top of the vanilla slime pose. After super.setupAnim, two sine
 * waves driven by the entity's age sway the sprout, bob the cheeks and twist the inner core. The
 * slime's squish then tilts the stem and squashes the core. The shared rig is animated last, after
 * all these parts are set.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.monster.slime.SlimeModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.SlimeRenderState;
import net.minecraft.util.Mth;

public final class WelveniaSlimeModel extends SlimeModel {
    private final WelveniaCommonMobRemake.Rig remake;
    private final ModelPart sproutStem;
    private final ModelPart sproutLeafLeft;
    private final ModelPart sproutLeafRight;
    private final ModelPart cheekLeft;
    private final ModelPart cheekRight;
    private final ModelPart innerCore;

    /**
     * Every child named here must exist in WelveniaSlimeRenderer.createBodyLayer, because
     * getChild fails on a missing name.
     */
    public WelveniaSlimeModel(ModelPart root) {
        super(root);
        this.remake = new WelveniaCommonMobRemake.Rig(root, "slime");
        this.sproutStem = root.getChild("sprout_stem");
        this.sproutLeafLeft = root.getChild("sprout_leaf_left");
        this.sproutLeafRight = root.getChild("sprout_leaf_right");
        this.cheekLeft = root.getChild("cheek_left");
        this.cheekRight = root.getChild("cheek_right");
        this.innerCore = root.getChild("inner_core");
    }

    @Override
    public void setupAnim(EntityRenderState state) {
        super.setupAnim(state);
        // bounce repeats about every 54.6 ticks (2π / 0.115). breath runs twice as fast, with a
        // 0.9 phase offset.
        float bounce = Mth.sin(state.ageInTicks * 0.115F);
        float breath = Mth.sin(state.ageInTicks * 0.23F + 0.9F);

        this.sproutStem.zRot = bounce * 0.055F;
        this.sproutStem.xRot = breath * 0.025F;
        // The leaves rest at ∓0.30 rad and swing in opposite directions, so at bounce = 1 the left
        // leaf sits at -0.19 and the right at 0.19.
        this.sproutLeafLeft.zRot = -0.30F + bounce * 0.11F;
        this.sproutLeafRight.zRot = 0.30F - bounce * 0.11F;

        // 20.7 matches the cheek offset in createBodyLayer, so breathing moves the cheeks only
        // ±0.05 around their rest height.
        this.cheekLeft.y = 20.7F + breath * 0.05F;
        this.cheekRight.y = 20.7F + breath * 0.05F;
        this.innerCore.yRot = bounce * 0.035F;

        // States that are not slime states get zero squish, and the clamp bounds squish to [-1,
        // 1]. At squish = 1 the core is 1.06 wide and 0.90 tall, and the stem tilts an extra 0.18
        // rad.
        float squish = state instanceof SlimeRenderState slimeState ? Mth.clamp(slimeState.squish, -1.0F, 1.0F) : 0.0F;
        // This is added to the breath value set above, so both tilts combine.
        this.sproutStem.xRot += squish * 0.18F;
        this.innerCore.xScale = 1.0F + squish * 0.06F;
        this.innerCore.yScale = 1.0F - squish * 0.10F;
        this.innerCore.zScale = 1.0F + squish * 0.06F;

        this.remake.animate(state);
    }
}
