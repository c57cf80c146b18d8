/*
 * Draws the bandit mob on the client. Each frame, extractRenderState copies the entity's variant,
 * action, action timer and hurt flag into a WelveniaBanditRenderState. After that,
 * getTextureLocation and getModelTint read only that state, never the entity. createBodyLayer
 * describes the one static mesh, and the constructor bakes the layer stored under MODEL_LAYER into
 * a WelveniaBanditModel. That bake only succeeds if createBodyLayer was registered under the same
 * location before the renderer is built. All variant pieces (scout scarf and cowl, raider mask,
 * pauldron and bracer) live in that single mesh.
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

public final class WelveniaBanditRenderer extends MobRenderer<WelveniaBanditEntity, WelveniaBanditRenderState, WelveniaBanditModel> {
    /**
     * Key of the baked layer: namespace welvenia, path welvenia_bandit, layer name main.
     * Registration of createBodyLayer and the bake in the constructor must use this same object,
     * because the lookup goes by this location.
     */
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("welvenia", "welvenia_bandit"),
            "main"
    );
    /**
     * The three texture identifiers are built once when the class loads, so texture selection per
     * frame allocates nothing.
     */
    private static final Identifier HIGHWAYMAN = tex("bandit_highwayman");
    private static final Identifier SCOUT = tex("bandit_scout");
    private static final Identifier RAIDER = tex("bandit_raider");

    /**
     * Builds a path in the welvenia namespace; for example "bandit_scout" becomes
     * welvenia:textures/entity/bandit/bandit_scout.png.
     */
    private static Identifier tex(String id) {
        return Identifier.fromNamespaceAndPath("welvenia", "textures/entity/bandit/" + id + ".png");
    }

    public WelveniaBanditRenderer(EntityRendererProvider.Context context) {
        // bakeLayer turns the registered definition for MODEL_LAYER into model parts, and 0.56F is
        // the shadow radius in blocks.
        super(context, new WelveniaBanditModel(context.bakeLayer(MODEL_LAYER)), 0.56F);
    }

    @Override
    public WelveniaBanditRenderState createRenderState() {
        // Returns an empty state that extractRenderState fills before each draw.
        return new WelveniaBanditRenderState();
    }

    @Override
    public void extractRenderState(WelveniaBanditEntity entity, WelveniaBanditRenderState state, float partialTicks) {
        // The superclass fills the shared living-entity fields first, and the bandit-specific
        // fields are then added on top.
        super.extractRenderState(entity, state, partialTicks);
        state.variant = entity.getVisualVariant();
        state.action = entity.getBanditAction();
        state.actionTicks = entity.getActionTicks();
        // Reduces the hurt counter to a flag. Any positive hurtTime, for example 10 right after a
        // hit while it counts down to 1, gives true, and 0 gives false.
        state.hurt = entity.hurtTime > 0;
    }

    @Override
    public Identifier getTextureLocation(WelveniaBanditRenderState state) {
        // Maps the copied variant to a texture. 1 gives scout and 2 gives raider; any other value,
        // such as 0, 7 or -1, falls to highwayman.
        return switch (state.variant) {
            case 1 -> SCOUT;
            case 2 -> RAIDER;
            default -> HIGHWAYMAN;
        };
    }

    /**
     * Model space here has y growing downward in 1/16-block units, and rotations are in radians.
     * Each child's pose is relative to its parent, so moving a parent moves its whole subtree.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The torso pivots at y=7 with a 0.065 rad forward tilt. Its second box is 5.1 deep
        // against the torso's 4.3, so it rings the waist and stands out on every side.
        PartDefinition body = root.addOrReplaceChild(
                "body",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-3.75F, -5.5F, -2.15F, 7.5F, 10.2F, 4.3F)
                        .texOffs(144, 0).addBox(-3.2F, 3.7F, -2.55F, 6.4F, 1.15F, 5.1F),
                PartPose.offsetAndRotation(0.0F, 7.0F, 0.3F, 0.065F, 0.0F, 0.0F)
        );
        body.addOrReplaceChild("chest_strap", CubeListBuilder.create()
                .texOffs(144, 0).addBox(-3.5F, -5.55F, -2.47F, 1.0F, 9.65F, 0.55F)
                .texOffs(144, 0).addBox(-1.05F, 2.85F, -2.54F, 3.8F, 0.8F, 0.65F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.36F));
        body.addOrReplaceChild("chest_buckle", CubeListBuilder.create()
                .texOffs(192, 0).addBox(-0.58F, -0.58F, -2.79F, 1.16F, 1.16F, 0.38F), PartPose.offsetAndRotation(0.0F, 0.7F, 0.0F, 0.0F, 0.0F, -0.29F));
        // The second addBox has no texOffs of its own, so CubeListBuilder keeps the current offset
        // of 232,144 for it.
        body.addOrReplaceChild("neck_scarf", CubeListBuilder.create()
                .texOffs(232, 144).addBox(-2.0F, -0.4F, -0.22F, 4.0F, 1.12F, 0.46F)
                .addBox(0.72F, 0.56F, -0.1F, 0.85F, 2.25F, 0.28F), PartPose.offsetAndRotation(0.0F, -5.15F, -2.3F, 0.1F, 0.0F, 0.1F));
        body.addOrReplaceChild("belt_pouch", CubeListBuilder.create()
                .texOffs(144, 0).addBox(-1.85F, -1.3F, -0.85F, 3.7F, 3.1F, 1.75F)
                .texOffs(192, 64).addBox(-0.5F, -0.8F, -1.06F, 1.0F, 0.86F, 0.35F), PartPose.offsetAndRotation(2.7F, 3.55F, -2.05F, 0.0F, 0.0F, 0.11F));
        // Because the cape hangs off body, it inherits the torso tilt, and its three strips in
        // turn inherit the cape's pose.
        PartDefinition cape = body.addOrReplaceChild(
                "cape",
                CubeListBuilder.create().texOffs(48, 64).addBox(-3.5F, -4.8F, -0.1F, 7.0F, 3.8F, 0.64F),
                PartPose.offsetAndRotation(0.0F, -0.52F, 2.6F, 0.12F, 0.0F, 0.0F)
        );

        // Each strip stacks pieces that narrow as they go down: 3.48, then 2.42, then 1.18 wide.
        // The left strip's lowest piece ends at 10.65+2.1=12.75 below its pivot, while the right
        // reaches only 9.0+1.38=10.38, which gives the cape its uneven hem.
        cape.addOrReplaceChild(
                "cape_left",
                CubeListBuilder.create()
                        .texOffs(48, 64).addBox(-3.6F, -0.25F, 0.0F, 3.48F, 8.5F, 0.48F)
                        .texOffs(48, 64).addBox(-3.26F, 8.0F, 0.03F, 2.42F, 3.0F, 0.42F)
                        .texOffs(48, 64).addBox(-2.83F, 10.65F, 0.05F, 1.18F, 2.1F, 0.34F),
                PartPose.offsetAndRotation(-0.1F, -0.9F, 0.19F, 0.11F, 0.0F, -0.075F)
        );
        cape.addOrReplaceChild(
                "cape_right",
                CubeListBuilder.create()
                        .texOffs(48, 64).addBox(0.0F, -0.25F, 0.0F, 3.32F, 7.05F, 0.47F)
                        .texOffs(48, 64).addBox(1.16F, 6.4F, 0.05F, 1.98F, 3.05F, 0.39F)
                        .texOffs(48, 64).addBox(2.1F, 9.0F, 0.06F, 0.76F, 1.38F, 0.3F),
                PartPose.offsetAndRotation(0.12F, -0.9F, 0.17F, 0.13F, 0.0F, 0.07F)
        );
        cape.addOrReplaceChild(
                "cape_center_shred",
                CubeListBuilder.create()
                        .texOffs(48, 64).addBox(-0.48F, 0.0F, 0.03F, 1.2F, 7.9F, 0.34F)
                        .texOffs(48, 64).addBox(-0.18F, 7.55F, 0.04F, 0.48F, 2.15F, 0.29F),
                PartPose.offsetAndRotation(0.0F, -0.75F, 0.12F, 0.095F, 0.0F, -0.02F)
        );
        body.addOrReplaceChild(
                "hip_rag_left",
                CubeListBuilder.create().texOffs(0, 64).addBox(-3.15F, 0.0F, -0.22F, 3.2F, 5.6F, 0.52F),
                PartPose.offsetAndRotation(-0.05F, 4.2F, -2.0F, 0.04F, 0.0F, -0.04F)
        );
        body.addOrReplaceChild(
                "hip_rag_right",
                CubeListBuilder.create().texOffs(0, 64).addBox(-0.15F, 0.0F, -0.22F, 2.75F, 3.95F, 0.48F),
                PartPose.offsetAndRotation(0.05F, 4.2F, -2.0F, 0.04F, 0.0F, 0.08F)
        );

        // The head hangs from root rather than from body, so the torso's tilt is not carried into
        // the head or anything attached to it.
        PartDefinition head = root.addOrReplaceChild(
                "head",
                CubeListBuilder.create().texOffs(96, 0).addBox(-2.17F, -5.2F, -2.03F, 4.34F, 5.15F, 4.15F),
                PartPose.offsetAndRotation(0.0F, 2.4F, -0.6F, 0.08F, 0.0F, -0.04F)
        );
        // Left and right face parts mirror each other: the x offsets swap sign (about -1.51 and
        // 1.5), and so do the y and z rotations.
        head.addOrReplaceChild(
                "face_left_cheek",
                CubeListBuilder.create().texOffs(176, 128).addBox(-0.44F, -0.6F, -0.1F, 0.88F, 1.23F, 0.2F),
                PartPose.offsetAndRotation(-1.51F, -2.47F, -2.13F, 0.0F, -0.08F, -0.06F)
        );
        head.addOrReplaceChild(
                "face_right_cheek",
                CubeListBuilder.create().texOffs(176, 128).addBox(-0.43F, -0.59F, -0.1F, 0.86F, 1.19F, 0.2F),
                PartPose.offsetAndRotation(1.5F, -2.45F, -2.13F, 0.0F, 0.08F, 0.06F)
        );
        head.addOrReplaceChild(
                "nose_bridge",
                CubeListBuilder.create().texOffs(192, 128).addBox(-0.23F, -0.49F, -0.13F, 0.46F, 0.96F, 0.28F),
                PartPose.offset(0.0F, -2.61F, -2.16F)
        );
        // Five boxes shape the hood: a top slab, a smaller upper cap, two 0.58-thick side walls at
        // x=-2.84 and x=2.26, and a back panel starting at z=2.06.
        PartDefinition hood = head.addOrReplaceChild(
                "hood",
                CubeListBuilder.create()
                        .texOffs(48, 0).addBox(-2.72F, -6.14F, -2.7F, 5.44F, 1.08F, 5.6F)
                        .texOffs(48, 0).addBox(-2.22F, -6.73F, -2.31F, 4.44F, 0.82F, 4.98F)
                        .texOffs(48, 0).addBox(-2.84F, -5.3F, -1.95F, 0.58F, 4.06F, 5.04F)
                        .texOffs(48, 0).addBox(2.26F, -5.3F, -1.95F, 0.58F, 4.06F, 5.04F)
                        .texOffs(48, 0).addBox(-2.25F, -5.21F, 2.06F, 4.5F, 5.24F, 0.83F),
                PartPose.offsetAndRotation(0.0F, -0.17F, 0.02F, -0.05F, 0.0F, -0.025F)
        );
        hood.addOrReplaceChild(
                "crown_ridge",
                CubeListBuilder.create().texOffs(48, 0).addBox(-1.83F, -0.4F, -1.93F, 3.66F, 0.62F, 4.0F),
                PartPose.offsetAndRotation(-0.28F, -6.78F, 0.18F, 0.04F, 0.0F, -0.09F)
        );
        head.addOrReplaceChild(
                "left_eye",
                CubeListBuilder.create().texOffs(208, 144).addBox(-0.47F, -0.14F, -0.09F, 0.94F, 0.28F, 0.2F),
                PartPose.offsetAndRotation(0.96F, -3.53F, -2.15F, 0.0F, 0.0F, -0.16F)
        );
        head.addOrReplaceChild(
                "right_eye",
                CubeListBuilder.create().texOffs(216, 144).addBox(-0.47F, -0.14F, -0.09F, 0.94F, 0.28F, 0.2F),
                PartPose.offsetAndRotation(-0.94F, -3.45F, -2.15F, 0.0F, 0.0F, 0.16F)
        );
        PartDefinition mask = head.addOrReplaceChild(
                "mask",
                CubeListBuilder.create()
                        .texOffs(232, 144).addBox(-1.84F, -0.48F, -0.14F, 3.68F, 0.95F, 0.19F)
                        .texOffs(232, 144).addBox(-1.54F, 0.3F, -0.08F, 3.08F, 0.86F, 0.16F)
                        .texOffs(232, 144).addBox(-1.05F, 1.01F, 0.02F, 2.1F, 0.61F, 0.13F),
                PartPose.offsetAndRotation(0.0F, -1.77F, -2.14F, -0.1F, 0.0F, 0.035F)
        );
        mask.addOrReplaceChild(
                "cowl_central_fold",
                CubeListBuilder.create().texOffs(232, 160).addBox(-0.25F, -0.28F, -0.07F, 0.5F, 1.18F, 0.14F),
                PartPose.offsetAndRotation(0.35F, 0.55F, -0.11F, 0.04F, 0.0F, -0.14F)
        );
        head.addOrReplaceChild(
                "mask_left_wrap",
                CubeListBuilder.create().texOffs(240, 152).addBox(-0.15F, -0.42F, -1.24F, 0.3F, 1.55F, 2.3F),
                PartPose.offsetAndRotation(2.14F, -1.5F, -0.8F, 0.0F, 0.04F, 0.13F)
        );
        head.addOrReplaceChild(
                "mask_right_wrap",
                CubeListBuilder.create().texOffs(240, 152).addBox(-0.15F, -0.42F, -1.24F, 0.3F, 1.55F, 2.3F),
                PartPose.offsetAndRotation(-2.14F, -1.5F, -0.8F, 0.0F, -0.04F, -0.13F)
        );
        head.addOrReplaceChild(
                "hood_tail",
                CubeListBuilder.create().texOffs(48, 64).addBox(-1.5F, 0.0F, 0.0F, 3.0F, 3.3F, 0.55F)
                        .texOffs(48, 64).addBox(-0.87F, 3.08F, 0.0F, 1.74F, 1.5F, 0.44F),
                PartPose.offsetAndRotation(0.0F, -1.62F, 2.97F, 0.18F, 0.0F, -0.05F)
        );
        // The scout and raider parts from here on are built into every bandit mesh, whatever the
        // variant. This method does not decide which of them are drawn.
        head.addOrReplaceChild(
                "scout_scarf",
                CubeListBuilder.create().texOffs(224, 160).addBox(-0.29F, -0.12F, -0.26F, 0.58F, 3.52F, 0.4F)
                        .texOffs(224, 160).addBox(3.05F, -0.32F, -0.23F, 0.61F, 2.38F, 0.4F),
                PartPose.offsetAndRotation(-1.67F, -0.68F, -2.14F, 0.03F, 0.0F, -0.07F)
        );
        // ZERO puts the cowl at the head pivot itself. Its top at y=-6.99 sits just above the
        // hood's upper cap, which lies at -6.73 plus the hood's -0.17 offset, about -6.90, so the
        // cowl covers the hood crown.
        head.addOrReplaceChild(
                "scout_cowl",
                CubeListBuilder.create().texOffs(144, 112).addBox(-2.81F, -6.99F, -2.82F, 5.62F, 0.78F, 5.81F),
                PartPose.ZERO
        );
        PartDefinition raiderMask = head.addOrReplaceChild(
                "raider_mask",
                CubeListBuilder.create().texOffs(192, 0).addBox(-2.04F, -0.36F, -0.14F, 0.46F, 1.82F, 0.32F)
                        .texOffs(192, 0).addBox(1.58F, -0.36F, -0.14F, 0.46F, 1.82F, 0.32F)
                        .texOffs(192, 0).addBox(-1.02F, 0.98F, -0.1F, 0.65F, 0.4F, 0.25F)
                        .texOffs(192, 0).addBox(0.37F, 0.98F, -0.1F, 0.65F, 0.4F, 0.25F),
                PartPose.offsetAndRotation(0.0F, -2.2F, -2.43F, -0.025F, 0.0F, 0.0F)
        );
        raiderMask.addOrReplaceChild("skull_brow", CubeListBuilder.create()
                .texOffs(192, 0).addBox(-1.96F, -0.24F, -0.19F, 3.92F, 0.47F, 0.35F), PartPose.offset(0.0F, 0.26F, -0.02F));

        // The arms pivot 4.6 to either side of centre. On the left, the shoulder pitch of -0.16
        // plus the forearm's -0.17 bends the hand about -0.33 rad; on the right, -0.16 and -0.28
        // make about -0.44.
        PartDefinition leftArm = root.addOrReplaceChild(
                "left_arm",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-1.08F, -0.9F, -1.08F, 2.16F, 6.3F, 2.16F)
                        .texOffs(144, 0).addBox(-1.33F, -1.15F, -1.35F, 2.65F, 2.0F, 2.7F),
                PartPose.offsetAndRotation(4.6F, 2.2F, 0.0F, -0.16F, 0.0F, 0.04F)
        );
        leftArm.addOrReplaceChild("leather_pauldron", CubeListBuilder.create()
                .texOffs(192, 64).addBox(-1.72F, -1.45F, -1.55F, 3.44F, 1.34F, 3.15F)
                .texOffs(192, 64).addBox(-1.45F, -0.42F, -1.46F, 2.9F, 0.83F, 2.92F)
                .texOffs(192, 64).addBox(-1.2F, 0.32F, -1.35F, 2.4F, 0.65F, 2.7F), PartPose.offsetAndRotation(0.0F, -0.23F, 0.0F, 0.0F, 0.0F, 0.1F));
        // The forearm pivot at 5.25 sits just below the upper-arm box, which spans -0.9 to 5.4, so
        // the elbow joint falls inside the arm.
        PartDefinition leftForearm = leftArm.addOrReplaceChild(
                "left_forearm",
                CubeListBuilder.create().texOffs(0, 0).addBox(-0.95F, 0.0F, -0.95F, 1.9F, 5.95F, 1.9F)
                        .texOffs(96, 64).addBox(-1.26F, 4.65F, -1.15F, 2.52F, 2.45F, 2.3F),
                PartPose.offsetAndRotation(0.0F, 5.25F, -0.05F, -0.17F, 0.0F, 0.0F)
        );
        leftForearm.addOrReplaceChild(
                "left_glove",
                CubeListBuilder.create().texOffs(96, 64).addBox(-1.35F, -0.25F, -1.15F, 2.7F, 1.95F, 2.4F),
                PartPose.offsetAndRotation(0.0F, 5.9F, 0.0F, 0.0F, 0.0F, 0.0F)
        );
        leftArm.addOrReplaceChild(
                "raider_pauldron",
                CubeListBuilder.create().texOffs(192, 0).addBox(-1.9F, -1.55F, -1.76F, 3.9F, 2.55F, 3.65F)
                        .texOffs(192, 0).addBox(-1.6F, 0.3F, -1.85F, 3.1F, 1.3F, 3.9F),
                PartPose.offsetAndRotation(0.0F, -0.2F, 0.0F, 0.0F, 0.0F, -0.08F)
        );

        PartDefinition rightArm = root.addOrReplaceChild(
                "right_arm",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-1.05F, -0.85F, -1.06F, 2.1F, 6.3F, 2.12F)
                        .texOffs(144, 0).addBox(-1.28F, -1.1F, -1.35F, 2.55F, 1.86F, 2.65F),
                PartPose.offsetAndRotation(-4.6F, 2.18F, 0.0F, -0.16F, 0.0F, -0.06F)
        );
        rightArm.addOrReplaceChild("right_strap_guard", CubeListBuilder.create()
                .texOffs(192, 64).addBox(-1.28F, -1.15F, -1.28F, 2.56F, 0.78F, 2.56F)
                .texOffs(192, 64).addBox(-1.11F, 0.68F, -1.17F, 2.22F, 0.62F, 2.34F), PartPose.ZERO);
        // The right forearm is bent more than the left (-0.28 against -0.17), and the dagger is
        // attached to it, so the blade inherits that bend.
        PartDefinition rightForearm = rightArm.addOrReplaceChild(
                "right_forearm",
                CubeListBuilder.create().texOffs(0, 0).addBox(-0.86F, 0.0F, -0.86F, 1.72F, 5.9F, 1.72F)
                        .texOffs(96, 64).addBox(-1.12F, 4.55F, -1.07F, 2.24F, 2.65F, 2.14F),
                PartPose.offsetAndRotation(0.0F, 5.25F, 0.0F, -0.28F, 0.0F, 0.0F)
        );
        rightForearm.addOrReplaceChild(
                "right_glove",
                CubeListBuilder.create().texOffs(96, 64).addBox(-1.12F, -1.0F, -1.15F, 2.24F, 2.25F, 2.3F),
                PartPose.offsetAndRotation(0.0F, 5.65F, -0.12F, 0.0F, 0.0F, 0.0F)
        );
        // The dagger is placed at the hand end of the forearm, at y=6.06. Its pieces run along
        // negative z: the guard at -1.08, the blade to -5.06, then narrower pieces to -6.42 and to
        // a tip at -6.98. Their widths narrow 0.94, 0.62, 0.34.
        rightForearm.addOrReplaceChild(
                "dagger",
                CubeListBuilder.create()
                        .texOffs(144, 64).addBox(-0.3F, -0.3F, -0.62F, 0.6F, 0.62F, 1.4F)
                        .texOffs(192, 0).addBox(-0.92F, -0.24F, -1.08F, 1.84F, 0.48F, 0.5F)
                        .texOffs(192, 120).addBox(-0.47F, -0.19F, -5.06F, 0.94F, 0.38F, 4.03F)
                        .texOffs(192, 120).addBox(-0.31F, -0.15F, -6.42F, 0.62F, 0.3F, 1.37F)
                        .texOffs(192, 120).addBox(-0.17F, -0.1F, -6.98F, 0.34F, 0.2F, 0.6F),
                PartPose.offsetAndRotation(0.0F, 6.06F, -0.33F, 0.0F, 0.0F, -0.07F)
        );
        rightForearm.addOrReplaceChild("raider_bracer", CubeListBuilder.create()
                .texOffs(192, 0).addBox(-1.24F, 0.0F, -1.22F, 2.5F, 3.0F, 2.45F), PartPose.offsetAndRotation(0.0F, 2.2F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The legs sit at x=±1.95 with the hip at y=11.4. The shin pivot 6.22 below the hip plus
        // its 6.85 height puts the lower edge at 11.4+6.22+6.85=24.47, around the y=24 floor of
        // entity model space.
        PartDefinition leftLeg = root.addOrReplaceChild(
                "left_leg",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.45F, 0.0F, -1.3F, 2.9F, 6.7F, 2.6F),
                PartPose.offsetAndRotation(1.95F, 11.4F, 0.1F, 0.0F, 0.0F, 0.0F)
        );
        // The shin's second box is 4.0 deep starting at z=-2.0, so it reaches forward past the
        // 2.3-deep shin to form the foot.
        leftLeg.addOrReplaceChild("left_shin", CubeListBuilder.create()
                .texOffs(96, 64).addBox(-1.13F, 0.0F, -1.15F, 2.26F, 6.85F, 2.3F)
                .texOffs(96, 64).addBox(-1.46F, 5.25F, -2.0F, 2.92F, 1.75F, 4.0F), PartPose.offsetAndRotation(0.0F, 6.22F, -0.1F, 0.0F, 0.0F, 0.0F));
        PartDefinition rightLeg = root.addOrReplaceChild(
                "right_leg",
                CubeListBuilder.create().texOffs(0, 0).addBox(-1.45F, 0.0F, -1.3F, 2.9F, 6.7F, 2.6F),
                PartPose.offsetAndRotation(-1.95F, 11.4F, 0.1F, 0.0F, 0.0F, 0.0F)
        );
        rightLeg.addOrReplaceChild("right_shin", CubeListBuilder.create()
                .texOffs(96, 64).addBox(-1.13F, 0.0F, -1.15F, 2.26F, 6.85F, 2.3F)
                .texOffs(96, 64).addBox(-1.46F, 5.25F, -2.0F, 2.92F, 1.75F, 4.0F), PartPose.offsetAndRotation(0.0F, 6.22F, -0.1F, 0.0F, 0.0F, 0.0F));
        // The texture offsets used in this mesh reach at most 240 across and 160 down, which stays
        // inside the 256 by 192 passed here with the name bandit.
        return WelveniaCommonMobRemake.layer(mesh, "bandit", 256, 192);
    }

    @Override
    protected int getModelTint(WelveniaBanditRenderState state) {
        // Hands the state and the superclass tint to the shared soldier helper, which decides the
        // final colour.
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }

}
