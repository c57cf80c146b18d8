/*
 * Defines how the deserter knight is drawn. createBodyLayer builds a mesh on a 256×256 texture; it
 * is baked under MODEL_LAYER and handed to the model, whose lookups rely on these part names. Each
 * frame, extractRenderState copies the action code, timing, desperate flag and hurt flag from the
 * entity into the render state that the model's setupAnim reads. The texture is fixed, and the
 * tint is delegated to the shared WelveniaSoldierClient helper.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class WelveniaDeserterKnightRenderer
        extends MobRenderer<WelveniaDeserterKnightEntity, WelveniaDeserterKnightRenderState, WelveniaDeserterKnightModel> {
    /**
     * The key under which createBodyLayer's definition must be registered, so that bakeLayer in
     * the constructor can find it.
     */
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("welvenia", "deserter_knight"), "main");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
            "welvenia", "textures/entity/deserter/deserter_knight_grip_face.png");

    public WelveniaDeserterKnightRenderer(EntityRendererProvider.Context context) {
        // The baked layer becomes the model's root part; 0.72F is the shadow radius given to
        // MobRenderer.
        super(context, new WelveniaDeserterKnightModel(context.bakeLayer(MODEL_LAYER)), 0.72F);
    }

    @Override
    public WelveniaDeserterKnightRenderState createRenderState() {
        // A fresh state object that extractRenderState then fills on each frame.
        return new WelveniaDeserterKnightRenderState();
    }

    @Override
    public void extractRenderState(
            WelveniaDeserterKnightEntity entity,
            WelveniaDeserterKnightRenderState state,
            float partialTicks) {
        // The base call runs first so walk, age and look fields used by setupAnim are filled
        // before the knight's own fields.
        super.extractRenderState(entity, state, partialTicks);
        state.action = entity.getDeserterAction();
        // Subtracting partialTicks lets the value move within a tick instead of jumping. For
        // example, 5 ticks at partial 0.25 gives 4.75. The clamp keeps it from going below 0.
        state.actionTicks = Math.max(0.0F, entity.getDeserterActionTicks() - partialTicks);
        // Floored at 1 so the model's remaining and t calculations never divide by zero.
        state.actionDuration = Math.max(1.0F, entity.getDeserterActionDuration());
        state.desperate = entity.isDesperate();
        // True for as long as the entity's hurtTime counter is above zero.
        state.hurt = entity.hurtTime > 0;
    }

    @Override
    public Identifier getTextureLocation(WelveniaDeserterKnightRenderState state) {
        return TEXTURE;
    }

    /**
     * Builds the part tree. Each box call takes a texture index, the cube's minimum corner and its
     * size. Each pose sets the pivot relative to the parent. The body pivots at y 8.6, while the
     * legs attach to the root at y 12.8. Part names used by the model (body, chest_plate, cape,
     * cape_left, cape_right, head, visor, arms, forearms, held_knife, sword, legs, shins) must
     * keep these names and this nesting.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        PartDefinition body = root.addOrReplaceChild("body", box(
                        0, -3.6F, -5.0F, -1.9F, 7.2F, 9.4F, 3.8F),
                PartPose.offset(0.0F, 8.6F, 0.0F));

        PartDefinition chest = body.addOrReplaceChild("chest_plate", box(
                        0, -3.8F, -4.9F, -2.45F, 7.6F, 5.8F, 0.65F),
                PartPose.ZERO);
        chest.addOrReplaceChild("breast_left", box(
                        32, -3.65F, -2.8F, -0.32F, 3.6F, 5.4F, 0.64F),
                PartPose.offsetAndRotation(0.0F, -1.7F, -2.6F, 0.0F, -0.12F, -0.10F));
        chest.addOrReplaceChild("breast_right", box(
                        0, 0.05F, -2.8F, -0.32F, 3.6F, 5.4F, 0.64F),
                PartPose.offsetAndRotation(0.0F, -1.7F, -2.6F, 0.0F, 0.12F, 0.10F));
        chest.addOrReplaceChild("broken_badge", box(
                        192, -0.8F, -0.9F, -0.12F, 1.6F, 1.8F, 0.24F),
                PartPose.offsetAndRotation(1.9F, -2.7F, -3.0F, 0.0F, 0.0F, 0.25F));

        body.addOrReplaceChild("belt", box(
                        160, -3.7F, -0.65F, -2.08F, 7.4F, 1.3F, 4.16F),
                PartPose.offset(0.0F, 3.7F, 0.0F));
        body.addOrReplaceChild("buckle", box(
                        192, -0.72F, -0.6F, -0.18F, 1.44F, 1.2F, 0.36F),
                PartPose.offset(0.0F, 3.7F, -2.3F));

        // Side -1 and 1 mirror the x offset and z tilt for paired pieces. The names come out as
        // "tasset_-1" and "tasset_1".
        for (int side : new int[] {-1, 1}) {
            body.addOrReplaceChild("tasset_" + side, box(
                            0, -1.7F, 0.0F, -0.35F, 3.4F, 4.4F, 0.7F),
                    PartPose.offsetAndRotation(side * 2.2F, 4.2F, -2.2F, 0.12F, 0.0F, side * 0.13F));
            body.addOrReplaceChild("hip_" + side, box(
                            64, -0.3F, 0.0F, -1.9F, 0.6F, 3.6F, 3.8F),
                    PartPose.offsetAndRotation(side * 3.7F, 4.1F, 0.0F, 0.0F, 0.0F, side * -0.14F));
        }
        body.addOrReplaceChild("empty_scabbard", box(
                        160, -0.5F, 0.0F, -0.4F, 1.0F, 12.0F, 0.8F),
                PartPose.offsetAndRotation(3.8F, 3.5F, 1.0F, 0.18F, 0.0F, -0.35F));

        PartDefinition cape = body.addOrReplaceChild("cape", box(
                        128, -3.5F, 0.0F, -0.18F, 7.0F, 5.0F, 0.36F),
                PartPose.offset(0.0F, -4.6F, 2.12F));
        cape.addOrReplaceChild("cape_left", box(
                        128, -3.45F, 0.0F, -0.14F, 2.9F, 12.0F, 0.28F),
                PartPose.offsetAndRotation(0.0F, 4.4F, 0.0F, 0.13F, 0.0F, -0.08F));
        cape.addOrReplaceChild("cape_right", box(
                        128, 0.35F, 0.0F, -0.14F, 2.7F, 8.7F, 0.28F),
                PartPose.offsetAndRotation(0.0F, 4.4F, 0.0F, 0.18F, 0.0F, 0.10F));
        cape.addOrReplaceChild("cape_tail", box(
                        128, -0.6F, 0.0F, -0.14F, 1.1F, 10.5F, 0.28F),
                PartPose.offsetAndRotation(0.0F, 4.4F, 0.0F, 0.22F, 0.0F, 0.04F));

        body.addOrReplaceChild("scarf", box(
                        128, -3.3F, -0.8F, -2.3F, 6.6F, 1.6F, 4.6F),
                PartPose.offset(0.0F, -5.2F, 0.0F));

        PartDefinition head = body.addOrReplaceChild("head", box(
                        256, -2.7F, -6.2F, -2.6F, 5.4F, 6.2F, 5.2F),
                PartPose.offset(0.0F, -5.1F, 0.0F));
        head.addOrReplaceChild("helmet_back", box(
                        0, -2.95F, -6.6F, 0.6F, 5.9F, 6.6F, 2.2F), PartPose.ZERO);
        for (int side : new int[] {-1, 1}) {
            head.addOrReplaceChild("temple_" + side, box(
                            0, -0.3F, -2.8F, -2.0F, 0.6F, 5.6F, 4.0F),
                    PartPose.offset(side * 2.9F, -3.2F, 0.1F));
        }
        head.addOrReplaceChild("helm_crown", box(
                        0, -3.0F, -1.2F, -2.8F, 6.0F, 2.4F, 5.6F),
                PartPose.offset(0.0F, -6.0F, 0.0F));
        head.addOrReplaceChild("visor", box(
                        32, -2.85F, -0.48F, -0.28F, 5.7F, 0.96F, 0.56F),
                PartPose.offset(0.0F, -5.05F, -2.83F));
        for (int side : new int[] {-1, 1}) {
            head.addOrReplaceChild("brow_" + side, box(
                            160, -0.72F, -0.12F, -0.10F, 1.44F, 0.24F, 0.20F),
                    PartPose.offset(side * 1.15F, -4.28F, -2.68F));
            head.addOrReplaceChild("eye_" + side, box(
                            224, -0.23F, -0.15F, -0.10F, 0.46F, 0.30F, 0.20F),
                    PartPose.offset(side * 1.15F, -3.82F, -2.70F));
        }
        head.addOrReplaceChild("nose", box(
                        256, -0.33F, -0.48F, -0.20F, 0.66F, 0.96F, 0.40F),
                PartPose.offset(0.0F, -2.95F, -2.72F));
        head.addOrReplaceChild("mouth", box(
                        160, -0.60F, -0.09F, -0.08F, 1.20F, 0.18F, 0.16F),
                PartPose.offset(0.0F, -1.75F, -2.66F));

        PartDefinition leftArm = body.addOrReplaceChild("left_arm", box(
                        64, -1.5F, -1.1F, -1.5F, 3.0F, 5.8F, 3.0F),
                PartPose.offset(4.5F, -3.6F, 0.0F));
        leftArm.addOrReplaceChild("pauldron", box(
                        0, -2.1F, -1.4F, -2.2F, 4.5F, 2.8F, 4.4F),
                PartPose.offsetAndRotation(0.1F, -0.4F, 0.0F, 0.0F, 0.0F, -0.12F));
        leftArm.addOrReplaceChild("pauldron_rim", box(
                        192, -0.25F, -1.4F, -2.25F, 0.5F, 2.8F, 4.5F),
                PartPose.offset(2.4F, -0.4F, 0.0F));
        leftArm.addOrReplaceChild("pauldron_lame", box(
                        96, -1.8F, -0.8F, -2.05F, 3.6F, 1.6F, 4.1F),
                PartPose.offsetAndRotation(0.6F, 1.5F, 0.0F, 0.0F, 0.0F, -0.18F));
        PartDefinition leftForearm = leftArm.addOrReplaceChild("left_forearm", box(
                        0, -1.35F, 0.0F, -1.35F, 2.7F, 5.6F, 2.7F),
                PartPose.offset(0.0F, 4.1F, 0.0F));
        leftForearm.addOrReplaceChild("glove", box(
                        160, -1.4F, 0.0F, -1.45F, 2.8F, 2.0F, 2.9F),
                PartPose.offset(0.0F, 4.3F, 0.0F));
        // Two cubes share this part: the blade from box and a second cube added at texture offset
        // (160, 0). The model shows the part only during action 6 near its end.
        leftForearm.addOrReplaceChild("held_knife", box(
                        32, -0.28F, -4.9F, -0.20F, 0.56F, 5.0F, 0.40F)
                        .texOffs(160, 0).addBox(-0.4F, 0.0F, -0.35F, 0.8F, 2.0F, 0.7F),
                PartPose.offset(0.0F, 5.2F, -1.3F));

        PartDefinition rightArm = body.addOrReplaceChild("right_arm", box(
                        64, -1.45F, -1.1F, -1.4F, 2.9F, 5.8F, 2.8F),
                PartPose.offset(-4.5F, -3.6F, 0.0F));
        rightArm.addOrReplaceChild("torn_sleeve", box(
                        128, -1.6F, -0.75F, -1.6F, 3.2F, 1.5F, 3.2F),
                PartPose.offset(0.0F, 0.5F, 0.0F));
        PartDefinition rightForearm = rightArm.addOrReplaceChild("right_forearm", box(
                        96, -1.3F, 0.0F, -1.3F, 2.6F, 5.6F, 2.6F),
                PartPose.offset(0.0F, 4.1F, 0.0F));
        rightForearm.addOrReplaceChild("glove", box(
                        160, -1.4F, 0.0F, -1.45F, 2.8F, 2.0F, 2.9F),
                PartPose.offset(0.0F, 4.3F, 0.0F));
        // The built-in -HALF_PI tilt is what resetPose restores. setupAnim then sets the same
        // value again each frame.
        PartDefinition sword = rightForearm.addOrReplaceChild("sword", box(
                        160, -0.48F, -1.3F, -0.45F, 0.96F, 3.1F, 0.9F),
                PartPose.offsetAndRotation(0.0F, 5.3F, 0.0F, -Mth.HALF_PI, 0.0F, 0.0F));
        sword.addOrReplaceChild("pommel", box(
                        192, -0.7F, -2.4F, -0.65F, 1.4F, 1.1F, 1.3F), PartPose.ZERO);
        sword.addOrReplaceChild("crossguard", box(
                        192, -3.05F, 1.6F, -0.40F, 6.1F, 0.7F, 0.8F), PartPose.ZERO);
        sword.addOrReplaceChild("blade", box(
                        32, -0.72F, 2.2F, -0.24F, 1.44F, 14.7F, 0.48F), PartPose.ZERO);
        sword.addOrReplaceChild("fuller", box(
                        64, -0.16F, 2.8F, -0.28F, 0.32F, 13.2F, 0.56F), PartPose.ZERO);
        sword.addOrReplaceChild("tip", box(
                        32, -0.4F, 16.8F, -0.20F, 0.8F, 2.4F, 0.4F), PartPose.ZERO);

        // Side 1 yields "left_leg" at x +1.9 with shin texture 0. Side -1 yields "right_leg" at x
        // -1.9 with shin texture 96. The model looks these names up directly.
        for (int side : new int[] {-1, 1}) {
            String prefix = side == 1 ? "left" : "right";
            PartDefinition leg = root.addOrReplaceChild(prefix + "_leg", box(
                            64, -1.6F, 0.0F, -1.6F, 3.2F, 6.2F, 3.2F),
                    PartPose.offset(side * 1.9F, 12.8F, 0.0F));
            leg.addOrReplaceChild("knee", box(
                            0, -1.7F, -1.2F, -0.4F, 3.4F, 2.4F, 0.8F),
                    PartPose.offsetAndRotation(0.0F, 5.1F, -1.8F, 0.12F, 0.0F, 0.0F));
            PartDefinition shin = leg.addOrReplaceChild(prefix + "_shin", box(
                            side == 1 ? 0 : 96, -1.4F, 0.0F, -1.4F, 2.8F, 4.9F, 2.8F),
                    PartPose.offset(0.0F, 5.7F, 0.0F));
            shin.addOrReplaceChild("boot", box(
                            160, -1.55F, 0.0F, -2.3F, 3.1F, 1.8F, 4.0F),
                    PartPose.offset(0.0F, 3.7F, 0.0F));
        }

        // The 256 by 256 texture size here is the width that the box helper's index arithmetic
        // assumes.
        return LayerDefinition.create(mesh, 256, 256);
    }

    /**
     * Packs both texture coordinates into one index: u = texIndex % 256 and v = texIndex / 256 *
     * 32. For example, 224 gives (224, 0) and 256 (head, nose) gives (0, 32). Every other index
     * used here is below 256, so those parts all sit at v 0.
     */
    private static CubeListBuilder box(
            int texIndex,
            float x,
            float y,
            float z,
            float sizeX,
            float sizeY,
            float sizeZ) {
        return CubeListBuilder.create()
                .texOffs(texIndex % 256, texIndex / 256 * 32)
                .addBox(x, y, z, sizeX, sizeY, sizeZ);
    }

    @Override
    protected int getModelTint(WelveniaDeserterKnightRenderState state) {
        // Passes the default tint from MobRenderer into WelveniaSoldierClient.tint as its base
        // value, and returns that helper's result.
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
