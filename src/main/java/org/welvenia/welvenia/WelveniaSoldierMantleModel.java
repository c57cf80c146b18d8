/*
 * Mesh and animation for the soldier mantle overlay. createBodyLayer builds a single mesh on a 16
 * by 16 texture with three groups under the root: armor, cloak and seal. Each model instance is
 * given a material index that decides which one group it shows. setupAnim hides the other two
 * groups, then sways the five cloak strips and the four seal shards from ageInTicks and walk
 * speed. Drawing the same mesh three times, once per material, therefore yields three separately
 * coloured pieces.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

final class WelveniaSoldierMantleModel extends EntityModel<LivingEntityRenderState> {
    /**
     * This id must have createBodyLayer registered against it before any instance is baked.
     */
    static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("welvenia", "soldier_mantle"), "main");
    /**
     * Selects the visible group: 0 is armor, 1 is cloak and 2 is seal. Any other value hides all
     * three.
     */
    private final int material;
    private final ModelPart armor;
    private final ModelPart cloak;
    private final ModelPart seal;

    WelveniaSoldierMantleModel(ModelPart root, int material) {
        super(root);
        this.material = material;
        // These child names must match the ones created in createBodyLayer, since getChild looks
        // them up by name.
        armor = root.getChild("armor");
        cloak = root.getChild("cloak");
        seal = root.getChild("seal");
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        super.setupAnim(state);
        armor.visible = material == 0;
        cloak.visible = material == 1;
        seal.visible = material == 2;

        float t = state.ageInTicks;
        for (int i = 0; i < 5; i++) {
            ModelPart strip = cloak.getChild("strip_" + i);
            // Pitch is a base of 0.08 rad, plus up to 0.12 more from walk speed clamped at 1, plus
            // a sine sway of ±0.055. The sway phase shifts by 0.55 per strip, so the strips move
            // out of step. At walk speed 0 and time 0, every strip gets 0.08.
            strip.xRot = .08F + Math.min(1F, state.walkAnimationSpeed) * .12F
                    + (float) Math.sin(t * .065 + i * .55) * .055F;
            // Roll fans the strips around the middle one. Strip 0 starts at -0.028 rad and strip 4
            // at +0.028, and each adds a ±0.02 sine sway.
            strip.zRot = (i - 2) * .014F + (float) Math.sin(t * .05 + i) * .02F;
        }
        // The heart is held at a 45 degree roll, matching the angle it was built with. The shards
        // wobble ±0.1 rad around that same angle.
        seal.getChild("heart").zRot = (float) Math.PI / 4F;
        for (int i = 0; i < 4; i++) {
            seal.getChild("shard_" + i).zRot = (float) Math.PI / 4F + (float) Math.sin(t * .08 + i) * .1F;
        }
    }

    private static void box(PartDefinition p, String name, float x, float y, float z,
                            float w, float h, float d, PartPose pose) {
        // Every box uses texture offset 0,0, so all parts sample the same texture region.
        p.addOrReplaceChild(name, CubeListBuilder.create().texOffs(0, 0).addBox(x, y, z, w, h, d), pose);
    }

    static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition armor = root.addOrReplaceChild("armor", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition cloak = root.addOrReplaceChild("cloak", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition seal = root.addOrReplaceChild("seal", CubeListBuilder.create(), PartPose.ZERO);

        // Sides -1 and 1 mirror each armor piece across x and flip the sign of its roll. The side
        // also enters the part name, as in pauldron_-1 and pauldron_1.
        for (int side : new int[]{-1, 1}) {
            box(armor, "pauldron_" + side, -2.2F, -.7F, -2.5F, 4.4F, 1.4F, 5F,
                    PartPose.offsetAndRotation(side * 5.3F, 3.3F, 0, 0, 0, side * .14F));
            box(armor, "rim_" + side, -2F, -.4F, -2.65F, 4F, .8F, .4F,
                    PartPose.offset(side * 5.3F, 4.4F, 0));
            box(armor, "collar_" + side, -.45F, -1.5F, -2.3F, .9F, 3.3F, .65F,
                    PartPose.offsetAndRotation(side * 3.4F, 4.8F, 0, 0, 0, side * .15F));
        }

        // Each strip has its own length, which gives an uneven hem. The strips are spaced 1.75
        // apart, centred on strip 2, so strip 0 hangs at x = -3.5; all hang from y = 4.5.
        float[] lengths = {8.5F, 12.8F, 10.4F, 14F, 9.8F};
        for (int i = 0; i < 5; i++) {
            float length = lengths[i];
            box(cloak, "strip_" + i, -.9F, 0, 0, 1.8F, length, .16F,
                    PartPose.offset((i - 2) * 1.75F, 4.5F, 2.65F));
        }

        box(seal, "heart", -.65F, -.65F, -.18F, 1.3F, 1.3F, .36F,
                PartPose.offsetAndRotation(0, 7.2F, -3.2F, 0, 0, (float) Math.PI / 4F));
        // Shards sit every 90 degrees on a circle of radius 1.5 around the heart centre at (0,
        // 7.2). Shard 0 is at (1.5, 7.2) and shard 1 at about (0, 8.7). Their z is 0.02 further
        // along negative z than the heart.
        for (int i = 0; i < 4; i++) {
            float angle = i * (float) Math.PI / 2F;
            box(seal, "shard_" + i, -.25F, -.55F, -.12F, .5F, 1.1F, .24F,
                    PartPose.offsetAndRotation((float) Math.cos(angle) * 1.5F,
                            7.2F + (float) Math.sin(angle) * 1.5F, -3.22F, 0, 0, (float) Math.PI / 4F));
        }
        return LayerDefinition.create(mesh, 16, 16);
    }
}
