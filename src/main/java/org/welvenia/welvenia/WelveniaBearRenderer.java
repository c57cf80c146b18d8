/*
 * Renders the bear on the client by baking one of two model layers into a WelveniaBearModel,
 * chosen once in the constructor. Each frame, extractRenderState copies entity values into a
 * WelveniaBearRenderState, and getTextureLocation and getModelTint then read that state. Both
 * layer definitions come from one shared part tree built in createBodyLayer. They differ only in
 * how the finished mesh is turned into a LayerDefinition. Each definition has to be registered
 * under its matching layer location before a renderer bakes it.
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

/**
 * Renders a WelveniaBearEntity from one of two baked model layers; the texture depends only on
 * the boss flag in the render state.
 */
public final class WelveniaBearRenderer<T extends WelveniaBearEntity>
        extends MobRenderer<T, WelveniaBearRenderState, WelveniaBearModel> {
    /**
     * Baked when ordinaryRemake is false; its definition is the one built by createBodyLayer().
     */
    public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("welvenia", "welvenia_bear"), "main");
    /**
     * Baked when ordinaryRemake is true; its definition is the one built by
     * createOrdinaryBodyLayer().
     */
    public static final ModelLayerLocation ORDINARY_LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("welvenia", "welvenia_bear_remake"), "main");

    private static final Identifier BROWN = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/bear/brown_bear.png");
    private static final Identifier ANCIENT = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/bear/ancient_bear.png");

    /**
     * Defaults to MODEL_LAYER by passing ordinaryRemake as false.
     */
    public WelveniaBearRenderer(EntityRendererProvider.Context context, float shadowRadius) {
        this(context, shadowRadius, false);
    }

    /**
     * The flag only picks which layer location is baked; the model class and shadow radius are
     * handled the same either way.
     */
    public WelveniaBearRenderer(EntityRendererProvider.Context context, float shadowRadius, boolean ordinaryRemake) {
        super(context,
                new WelveniaBearModel(context.bakeLayer(ordinaryRemake ? ORDINARY_LAYER : MODEL_LAYER)),
                shadowRadius);
    }

    @Override
    public WelveniaBearRenderState createRenderState() {
        return new WelveniaBearRenderState();
    }

    @Override
    public void extractRenderState(T entity, WelveniaBearRenderState state, float partialTicks) {
        // The base fields are filled first, then the bear-specific fields are layered on top of
        // the same state object.
        super.extractRenderState(entity, state, partialTicks);
        state.boss = entity.isBearBoss();
        state.enraged = entity.isBearEnraged();
        state.leftPaw = entity.attacksWithLeftPaw();
        state.action = entity.getBearAction();
        // Subtracting partialTicks makes the counter run smoothly between ticks, and the clamp
        // keeps it at zero or above: 3 ticks at partial 0.4 gives 2.6, and 0 ticks gives 0 instead
        // of -0.4.
        state.actionTicks = Math.max(0.0F, entity.getBearActionTicks() - partialTicks);
        // A zero or negative duration reads as 1, so a later division by it can't blow up.
        state.actionDuration = Math.max(1.0F, entity.getBearActionDuration());
        // Max health is floored at 1 so the ratio stays finite: 15 of 30 gives 0.5, and a max of 0
        // divides by 1 instead.
        state.healthRatio = entity.getHealth() / Math.max(1.0F, entity.getMaxHealth());
    }

    @Override
    public Identifier getTextureLocation(WelveniaBearRenderState state) {
        // Only the boss flag matters here; enraged, action and health have no effect on the
        // texture.
        return state.boss ? ANCIENT : BROWN;
    }

    public static LayerDefinition createBodyLayer() {
        return createBodyLayer(false);
    }

    public static LayerDefinition createOrdinaryBodyLayer() {
        return createBodyLayer(true);
    }

    /**
     * Builds the part tree shared by both layers. Each part's pose offset places its pivot, and
     * its boxes are measured from that pivot.
     */
    private static LayerDefinition createBodyLayer(boolean ordinaryRemake) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The body is a direct child of root. The four parts added to it next inherit its offset
        // of (0, 11.8, 2).
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-6.4F, -5.0F, -7.0F, 12.8F, 10.1F, 17.0F)
                        .texOffs(0, 44).addBox(-5.2F, 1.4F, -6.3F, 10.4F, 4.0F, 14.0F)
                        .texOffs(74, 40).addBox(-5.5F, -3.5F, 7.0F, 11.0F, 8.2F, 5.4F),
                PartPose.offset(0.0F, 11.8F, 2.0F));
        // The hump, boss_ridge and boss_necklace parts all use PartPose.ZERO, so they share the
        // body's origin and move with it.
        body.addOrReplaceChild("hump",
                CubeListBuilder.create()
                        .texOffs(90, 0).addBox(-7.0F, -7.1F, -6.8F, 14.0F, 5.1F, 8.8F)
                        .texOffs(0, 81).addBox(-6.7F, -4.8F, -8.1F, 13.4F, 7.3F, 5.2F)
                        .texOffs(65, 87).addBox(-6.2F, -5.4F, -1.0F, 12.4F, 3.1F, 6.7F),
                PartPose.ZERO);
        body.addOrReplaceChild("boss_ridge",
                CubeListBuilder.create()
                        .texOffs(110, 73).addBox(-5.4F, -7.9F, -3.3F, 10.8F, 2.2F, 5.5F)
                        .texOffs(111, 88).addBox(-4.1F, -7.2F, 1.2F, 8.2F, 1.8F, 4.1F)
                        .texOffs(151, 79).addBox(-2.3F, -6.1F, 4.7F, 4.6F, 1.6F, 4.0F),
                PartPose.ZERO);
        body.addOrReplaceChild("boss_necklace",
                CubeListBuilder.create()
                        .texOffs(205, 74).addBox(-5.2F, -0.6F, -8.7F, 10.4F, 1.0F, 1.1F)
                        .texOffs(205, 89).addBox(-0.85F, -0.4F, -9.15F, 1.7F, 3.8F, 1.2F)
                        .texOffs(226, 75).addBox(-4.35F, -0.1F, -9.0F, 1.1F, 2.6F, 1.2F)
                        .texOffs(233, 75).addBox(3.25F, -0.1F, -9.0F, 1.1F, 2.6F, 1.2F),
                PartPose.ZERO);

        // The head is attached to root, not to body, so posing the head does not carry the body
        // with it and the reverse holds too.
        PartDefinition head = root.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 115).addBox(-4.6F, -3.5F, -4.5F, 9.2F, 7.6F, 8.0F)
                        .texOffs(54, 116).addBox(-5.2F, -1.25F, -3.9F, 3.0F, 4.5F, 5.8F)
                        .texOffs(75, 116).addBox(2.2F, -1.25F, -3.9F, 3.0F, 4.5F, 5.8F)
                        .texOffs(104, 115).addBox(-3.0F, 0.15F, -8.4F, 6.0F, 3.4F, 6.5F)
                        .texOffs(144, 115).addBox(-2.65F, 0.4F, -9.05F, 5.3F, 2.4F, 1.05F)
                        .texOffs(182, 14).addBox(-3.2F, -1.3F, -4.64F, 1.05F, 0.85F, 0.28F)
                        .texOffs(182, 14).addBox(2.15F, -1.3F, -4.64F, 1.05F, 0.85F, 0.28F)
                        .texOffs(55, 138).addBox(-4.0F, -2.3F, -4.45F, 2.6F, 0.8F, 1.1F)
                        .texOffs(55, 138).addBox(1.4F, -2.3F, -4.45F, 2.6F, 0.8F, 1.1F),
                PartPose.offset(0.0F, 8.8F, -8.6F));
        // The jaw pivots 2.65 units below the head origin, so rotating it swings the lower snout
        // around that point.
        head.addOrReplaceChild("jaw",
                CubeListBuilder.create()
                        .texOffs(104, 143).addBox(-2.9F, 0.0F, -7.8F, 5.8F, 1.5F, 6.3F)
                        .texOffs(143, 143).addBox(-2.45F, 0.4F, -8.3F, 4.9F, 0.75F, 4.2F),
                PartPose.offset(0.0F, 2.65F, 0.0F));
        // The two ears use identical boxes; only the x offset of +3.6 or -3.6 mirrors them across
        // the head.
        head.addOrReplaceChild("left_ear",
                CubeListBuilder.create()
                        .texOffs(0, 153).addBox(-1.55F, -2.1F, -0.9F, 3.1F, 3.5F, 2.8F)
                        .texOffs(26, 156).addBox(-0.75F, -1.2F, -1.11F, 1.5F, 1.65F, 0.32F),
                PartPose.offset(3.6F, -3.55F, 0.4F));
        head.addOrReplaceChild("right_ear",
                CubeListBuilder.create()
                        .texOffs(0, 153).addBox(-1.55F, -2.1F, -0.9F, 3.1F, 3.5F, 2.8F)
                        .texOffs(26, 156).addBox(-0.75F, -1.2F, -1.11F, 1.5F, 1.65F, 0.32F),
                PartPose.offset(-3.6F, -3.55F, 0.4F));
        // The scar boxes sit at z near -4.65, just in front of the head cube's front face at -4.5,
        // so they show on the face.
        head.addOrReplaceChild("boss_scars",
                CubeListBuilder.create()
                        .texOffs(187, 134).addBox(-2.2F, -2.9F, -4.65F, 0.64F, 4.7F, 0.32F)
                        .texOffs(187, 134).addBox(-1.3F, -2.7F, -4.65F, 0.55F, 3.7F, 0.32F)
                        .texOffs(190, 139).addBox(1.8F, -1.4F, -4.68F, 1.8F, 0.48F, 0.32F),
                PartPose.ZERO);

        // Front legs share boxes and texture offsets, and so do rear legs. Each pair differs only
        // by the sign of its x offset.
        PartDefinition leftFrontLeg = root.addOrReplaceChild("left_front_leg",
                CubeListBuilder.create()
                        .texOffs(0, 173).addBox(-2.75F, -1.0F, -2.8F, 5.5F, 8.5F, 5.7F)
                        .texOffs(56, 173).addBox(-2.95F, 2.3F, -3.0F, 5.9F, 3.8F, 6.0F),
                PartPose.offset(4.7F, 13.3F, -4.65F));
        PartDefinition rightFrontLeg = root.addOrReplaceChild("right_front_leg",
                CubeListBuilder.create()
                        .texOffs(0, 173).addBox(-2.75F, -1.0F, -2.8F, 5.5F, 8.5F, 5.7F)
                        .texOffs(56, 173).addBox(-2.95F, 2.3F, -3.0F, 5.9F, 3.8F, 6.0F),
                PartPose.offset(-4.7F, 13.3F, -4.65F));
        PartDefinition leftRearLeg = root.addOrReplaceChild("left_rear_leg",
                CubeListBuilder.create()
                        .texOffs(115, 170).addBox(-3.05F, -1.2F, -2.8F, 6.1F, 7.6F, 5.7F)
                        .texOffs(56, 173).addBox(-2.85F, 3.1F, -3.3F, 5.7F, 3.7F, 6.4F),
                PartPose.offset(4.2F, 14.0F, 8.5F));
        PartDefinition rightRearLeg = root.addOrReplaceChild("right_rear_leg",
                CubeListBuilder.create()
                        .texOffs(115, 170).addBox(-3.05F, -1.2F, -2.8F, 6.1F, 7.6F, 5.7F)
                        .texOffs(56, 173).addBox(-2.85F, 3.1F, -3.3F, 5.7F, 3.7F, 6.4F),
                PartPose.offset(-4.2F, 14.0F, 8.5F));

        // The same claws child is added to all four legs. Its offset is measured from each leg's
        // own pivot, so one definition lands at every foot.
        for (PartDefinition foot : new PartDefinition[] {leftFrontLeg, rightFrontLeg, leftRearLeg, rightRearLeg}) {
            foot.addOrReplaceChild("claws",
                    CubeListBuilder.create()
                            .texOffs(213, 17).addBox(-2.15F, 0.2F, -1.4F, 0.86F, 1.05F, 1.8F)
                            .texOffs(213, 17).addBox(-0.42F, 0.2F, -1.45F, 0.86F, 1.05F, 1.9F)
                            .texOffs(213, 17).addBox(1.28F, 0.2F, -1.4F, 0.86F, 1.05F, 1.8F),
                    PartPose.offset(0.0F, 6.55F, -2.78F));
        }

        // The tail is another direct child of root. Its boxes start at z 0 and extend backward
        // from a pivot at z 11.
        root.addOrReplaceChild("tail",
                CubeListBuilder.create()
                        .texOffs(172, 172).addBox(-1.6F, -1.25F, 0.0F, 3.2F, 3.1F, 3.6F)
                        .texOffs(195, 173).addBox(-1.4F, -0.95F, 2.1F, 2.8F, 2.6F, 2.6F),
                PartPose.offset(0.0F, 10.1F, 11.0F));
        // The plain path creates a 256x256 layer; the other hands the mesh to
        // WelveniaCommonMobRemake under "bear".
        return ordinaryRemake
                ? WelveniaCommonMobRemake.layer(mesh, "bear", 256, 256)
                : LayerDefinition.create(mesh, 256, 256);
    }

    /**
     * The base tint is computed first and passed along with the state to
     * WelveniaSoldierClient.tint, which returns the final colour.
     */
    @Override
    protected int getModelTint(WelveniaBearRenderState state) {
        return WelveniaSoldierClient.tint(state, super.getModelTint(state));
    }
}
