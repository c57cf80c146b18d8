/*
 * Builds and animates a small humanoid model with a tail for the child entity. bake defines the
 * part tree once for layer registration, and the constructor then looks up the animated parts by
 * name. setupAnim poses those parts each frame from ChildState. While walking, a sine of the age
 * in ticks drives leg and arm swing, a body bob and tail motion; when not walking, slower sines
 * give a head nod and a tail sway.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

final class WelveniaDawnChildModel extends EntityModel<WelveniaDawnClient.ChildState> {
    private final ModelPart child;
    private final ModelPart head;
    private final ModelPart rarm;
    private final ModelPart larm;
    private final ModelPart rleg;
    private final ModelPart lleg;
    private final ModelPart tail;

    /**
     * Part names here must match those given in bake, because getChild looks them up by name. body
     * and neck are not kept, since setupAnim never moves them.
     */
    WelveniaDawnChildModel(ModelPart root) {
        super(root);
        child = root.getChild("child");
        head = child.getChild("head");
        larm = child.getChild("larm");
        rarm = child.getChild("rarm");
        lleg = child.getChild("lleg");
        rleg = child.getChild("rleg");
        tail = child.getChild("tail");
    }

    /**
     * Builds two boxes of the same size at the same place. The first uses the texture offset
     * (outerU, outerV). The second uses (innerU, innerV) and is grown by 0.125 on every side, so
     * it sits as an overlay over the first.
     */
    private static CubeListBuilder skin(
            int outerU, int outerV, int innerU, int innerV,
            float x, float y, float z, int w, int h, int d) {
        return CubeListBuilder.create()
                .texOffs(outerU, outerV).addBox(x, y, z, w, h, d)
                .texOffs(innerU, innerV).addBox(x, y, z, w, h, d, new CubeDeformation(0.125F));
    }

    static LayerDefinition bake() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // setupAnim rewrites child.y from this base of 24 on every frame, lowering it slightly
        // while walking.
        PartDefinition child = root.addOrReplaceChild("child",
                CubeListBuilder.create(),
                PartPose.offset(0f, 24f, 0f));

        child.addOrReplaceChild("head", skin(0, 0, 32, 0, -4f, -8f, -4f, 8, 8, 8),
                PartPose.offset(0f, -23.8f, 0f));
        child.addOrReplaceChild("body", skin(16, 16, 16, 32, -4f, -24f, -2f, 8, 12, 4),
                PartPose.ZERO);
        child.addOrReplaceChild("neck", CubeListBuilder.create()
                .texOffs(64, 96).addBox(-4.5f, -24.5f, -2.6f, 9f, 3f, 5f), PartPose.ZERO);
        child.addOrReplaceChild("tail", CubeListBuilder.create()
                .texOffs(64, 96).addBox(-1f, 0f, 0f, 3f, 7f, 1f), PartPose.offset(2f, -23f, 2.45f));
        child.addOrReplaceChild("larm", skin(32, 48, 48, 48, -1f, -2f, -2f, 4, 12, 4),
                PartPose.offset(5f, -22f, 0f));
        child.addOrReplaceChild("rarm", skin(40, 16, 40, 32, -3f, -2f, -2f, 4, 12, 4),
                PartPose.offset(-5f, -22f, 0f));
        child.addOrReplaceChild("lleg", skin(16, 48, 0, 48, -2f, 0f, -2f, 4, 12, 4),
                PartPose.offset(1.95f, -12f, 0f));
        child.addOrReplaceChild("rleg", skin(0, 16, 0, 32, -2f, 0f, -2f, 4, 12, 4),
                PartPose.offset(-1.95f, -12f, 0f));
        // The texture sheet is 128 by 128, which leaves room for texture offsets up to 96 plus the
        // box sizes.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(WelveniaDawnClient.ChildState state) {
        super.setupAnim(state);
        float t = state.ageInTicks;
        // While walking, walk runs between -1 and 1, about one cycle per 10 ticks (2π/0.62 ≈
        // 10.1). When standing it is 0, so every term scaled by walk drops out.
        float walk = state.walking ? Mth.sin(t * 0.62F) : 0f;

        child.xScale = 0.62f;
        child.yScale = child.zScale = 0.64f;
        // The bob uses abs(walk), so the body dips twice per stride. At |walk| = 1, child.y is 24
        // - 0.24 = 23.76.
        child.y = 24f - Math.abs(walk) * 0.24f;
        head.xScale = head.yScale = head.zScale = 1.12f;
        head.xRot = (state.walking ? 0.035f : -0.055f) + 0.015f * Mth.sin(t * 0.08f);
        // state.yRot is in degrees and is clamped to ±30 before conversion, so 50 becomes 30,
        // which is about 0.524 radians.
        head.yRot = Mth.clamp(state.yRot, -30f, 30f) * Mth.DEG_TO_RAD;
        // The legs take opposite signs, and each arm takes the sign opposite to the leg on its own
        // side, giving a cross-body swing.
        lleg.xRot = walk * 0.67f;
        rleg.xRot = -walk * 0.67f;
        larm.xRot = -0.11f - walk * 0.55f;
        rarm.xRot = -0.12f + walk * 0.55f;
        larm.zRot = -0.075f;
        rarm.zRot = 0.075f;
        // While walking, the tail lifts to a base of 0.89 radians (0.14 + 0.75) and wiggles by
        // ±0.18. When idle it stays near 0.14 with a ±0.07 sway.
        tail.xRot = 0.14f + (state.walking ? 0.75f + Mth.sin(t * 0.59F) * 0.18f : Mth.sin(t * 0.094F) * 0.07f);
        tail.zRot = -0.16f;
    }
}
