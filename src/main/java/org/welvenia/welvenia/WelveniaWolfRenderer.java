/*
 * Draws the wolf mob. The constructor bakes the geometry registered under MODEL_LAYER into a
 * WelveniaWolfModel. Each frame, extractRenderState copies the entity's behaviour flags and colour
 * variant into a WelveniaWolfRenderState, and the texture and tint are chosen from that state
 * alone. createBodyLayer builds the mesh (body, head with face parts, back fur, legs with paws,
 * three-part tail) and passes it to WelveniaCommonMobRemake.layer with a 256 by 128 texture size.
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

public final class WelveniaWolfRenderer extends MobRenderer<WelveniaWolfEntity, WelveniaWolfRenderState, WelveniaWolfModel> {
   /**
    * bakeLayer in the constructor looks geometry up by this location, so a definition must be
    * registered for it before any renderer is built.
    */
   public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "welvenia_wolf"), "main");
   private static final Identifier GRAY_TEXTURE = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/wolf/wolf_gray.png");
   private static final Identifier BLACK_TEXTURE = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/wolf/wolf_black.png");
   private static final Identifier WHITE_TEXTURE = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/wolf/wolf_white.png");

   public WelveniaWolfRenderer(EntityRendererProvider.Context context) {
      // The 0.46F argument is the shadow radius passed to MobRenderer.
      super(context, new WelveniaWolfModel(context.bakeLayer(MODEL_LAYER)), 0.46F);
   }

   public WelveniaWolfRenderState createRenderState() {
      return new WelveniaWolfRenderState();
   }

   public void extractRenderState(WelveniaWolfEntity entity, WelveniaWolfRenderState state, float partialTicks) {
      // The super call fills the shared living-entity fields first; the wolf fields below are
      // independent of it.
      super.extractRenderState(entity, state, partialTicks);
      // angry mirrors isAggressive, not any other anger flag.
      state.angry = entity.isAggressive();
      state.retreating = entity.isRetreating();
      state.leaping = entity.isLeaping();
      state.howling = entity.isHowling();
      state.packFrenzy = entity.hasPackFrenzy();
      // variant is read only by getTextureLocation below.
      state.variant = entity.getVisualVariant();
   }

   public Identifier getTextureLocation(WelveniaWolfRenderState state) {
      // Variant 1 gives black and 2 gives white; 0, negative or any unknown value falls back to
      // gray instead of failing.
      return switch (state.variant) {
         case 1 -> BLACK_TEXTURE;
         case 2 -> WHITE_TEXTURE;
         default -> GRAY_TEXTURE;
      };
   }

   public static LayerDefinition createBodyLayer() {
      MeshDefinition mesh = new MeshDefinition();
      PartDefinition root = mesh.getRoot();
      addBody(root);
      addHead(root);
      addFurCuffs(root);
      addLegs(root);
      addTail(root);
      // UV offsets must fit the 256 by 128 sheet; the farthest used are 166 across and 83 down,
      // plus box extents.
      return WelveniaCommonMobRemake.layer(mesh, "wolf", 256, 128);
   }

   /**
    * Boxes are in model units with y growing downward. The body box runs z -7.2 to 6.6 around its
    * pivot at z 2.5, so it spans -4.7 to 9.1.
    */
   private static void addBody(PartDefinition root) {
      root.addOrReplaceChild(
         "body",
         CubeListBuilder.create().texOffs(0, 0).addBox(-3.65F, -3.5F, -7.2F, 7.3F, 7.0F, 13.8F),
         PartPose.offset(0.0F, 15.5F, 2.5F)
      );
      root.addOrReplaceChild(
         "chest",
         CubeListBuilder.create().texOffs(0, 23).addBox(-4.0F, -4.0F, -3.2F, 8.0F, 8.0F, 6.5F),
         PartPose.offset(0.0F, 15.0F, -5.0F)
      );
      // The neck gets a small -0.08 radian pitch so it angles between chest and head.
      root.addOrReplaceChild(
         "neck",
         CubeListBuilder.create().texOffs(0, 40).addBox(-3.35F, -3.2F, -3.0F, 6.7F, 6.4F, 5.8F),
         PartPose.offsetAndRotation(0.0F, 13.7F, -7.0F, -0.08F, 0.0F, 0.0F)
      );
   }

   private static void addHead(PartDefinition root) {
      // The head part is kept so the face parts become its children and move with any head
      // rotation.
      PartDefinition head = root.addOrReplaceChild(
         "head",
         CubeListBuilder.create().texOffs(46, 0).addBox(-3.55F, -3.35F, -4.1F, 7.1F, 6.7F, 7.2F),
         PartPose.offset(0.0F, 13.2F, -10.0F)
      );
      head.addOrReplaceChild("muzzle", CubeListBuilder.create().texOffs(46, 16).addBox(-2.45F, -1.7F, -5.0F, 4.9F, 3.4F, 5.1F), PartPose.offset(0.0F, 0.7F, -3.7F));
      head.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(46, 27).addBox(-2.15F, -0.2F, -4.1F, 4.3F, 1.45F, 4.2F), PartPose.offset(0.0F, 2.05F, -3.95F));
      // The muzzle pivot sits at z -3.7 and its box reaches -5.0, so its front is -8.7; the nose
      // box spans -9.75 to -8.4 and overlaps that tip.
      head.addOrReplaceChild("nose", CubeListBuilder.create().texOffs(46, 34).addBox(-1.8F, -1.0F, -1.0F, 3.6F, 2.0F, 1.35F), PartPose.offset(0.0F, 0.65F, -8.75F));
      // The eyes, brows and cheek fur are left/right pairs mirrored on x at equal distances from
      // centre.
      head.addOrReplaceChild("left_eye", CubeListBuilder.create().texOffs(70, 16).addBox(-0.5F, -0.5F, -0.26F, 1.0F, 1.0F, 0.6F), PartPose.offset(2.4F, -0.82F, -4.05F));
      head.addOrReplaceChild("right_eye", CubeListBuilder.create().texOffs(75, 16).addBox(-0.5F, -0.5F, -0.26F, 1.0F, 1.0F, 0.6F), PartPose.offset(-2.4F, -0.82F, -4.05F));
      head.addOrReplaceChild("left_brow", CubeListBuilder.create().texOffs(80, 16).addBox(-1.2F, -0.4F, -0.3F, 2.4F, 0.8F, 0.6F), PartPose.offset(2.15F, -1.65F, -3.95F));
      head.addOrReplaceChild("right_brow", CubeListBuilder.create().texOffs(80, 20).addBox(-1.2F, -0.4F, -0.3F, 2.4F, 0.8F, 0.6F), PartPose.offset(-2.15F, -1.65F, -3.95F));
      // The ear boxes mirror their x ranges (-0.15..2.95 against -2.95..0.15) and flip the y and z
      // rotation signs, so each ear grows and tilts outward.
      head.addOrReplaceChild("left_ear", CubeListBuilder.create().texOffs(92, 0).addBox(-0.15F, -4.55F, -1.45F, 3.1F, 4.8F, 2.9F), PartPose.offsetAndRotation(2.0F, -2.65F, -0.65F, -0.1F, -0.1F, -0.1F));
      head.addOrReplaceChild("right_ear", CubeListBuilder.create().texOffs(105, 0).addBox(-2.95F, -4.55F, -1.45F, 3.1F, 4.8F, 2.9F), PartPose.offsetAndRotation(-2.0F, -2.65F, -0.65F, -0.1F, 0.1F, 0.1F));
      head.addOrReplaceChild("left_cheek_fur", CubeListBuilder.create().texOffs(120, 0).addBox(0.0F, -1.6F, -1.8F, 2.0F, 4.0F, 3.6F), PartPose.offsetAndRotation(3.35F, 0.25F, -0.8F, 0.0F, 0.1F, 0.1F));
      head.addOrReplaceChild("right_cheek_fur", CubeListBuilder.create().texOffs(120, 9).addBox(-2.0F, -1.6F, -1.8F, 2.0F, 4.0F, 3.6F), PartPose.offsetAndRotation(-3.35F, 0.25F, -0.8F, 0.0F, -0.1F, -0.1F));
      // The neck fur hangs from root, not head, so it stays put when the head turns.
      root.addOrReplaceChild("neck_fur_left", CubeListBuilder.create().texOffs(138, 0).addBox(0.0F, -2.3F, -2.8F, 2.7F, 5.8F, 5.6F), PartPose.offsetAndRotation(3.0F, 13.8F, -5.7F, 0.0F, 0.06F, -0.12F));
      root.addOrReplaceChild("neck_fur_right", CubeListBuilder.create().texOffs(151, 0).addBox(-2.7F, -2.3F, -2.8F, 2.7F, 5.8F, 5.6F), PartPose.offsetAndRotation(-3.0F, 13.8F, -5.7F, 0.0F, -0.06F, 0.12F));
   }

   private static void addFurCuffs(PartDefinition root) {
      // The back fur narrows front to back (5.6, 5.0, 4.2 wide) and drops slightly (y 11.4, 11.6,
      // 11.9) to follow the back.
      root.addOrReplaceChild("back_fur_front", CubeListBuilder.create().texOffs(166, 0).addBox(-2.8F, -1.55F, -2.3F, 5.6F, 2.6F, 4.6F), PartPose.offset(0.0F, 11.4F, -2.9F));
      root.addOrReplaceChild("back_fur_mid", CubeListBuilder.create().texOffs(166, 9).addBox(-2.5F, -1.4F, -2.6F, 5.0F, 2.4F, 5.2F), PartPose.offset(0.0F, 11.6F, 1.5F));
      root.addOrReplaceChild("back_fur_back", CubeListBuilder.create().texOffs(166, 19).addBox(-2.1F, -1.25F, -2.2F, 4.2F, 2.2F, 4.4F), PartPose.offset(0.0F, 11.9F, 5.9F));
   }

   private static void addLegs(PartDefinition root) {
      // Each leg box starts at y 0, so the pivot is at the top and rotation swings from the hip.
      // Each paw can be named "paw" because names only need to be unique within one parent.
      PartDefinition leftFront = root.addOrReplaceChild("left_front_leg", CubeListBuilder.create().texOffs(0, 64).addBox(-1.35F, 0.0F, -1.35F, 2.7F, 5.7F, 2.7F), PartPose.offset(2.8F, 17.0F, -4.2F));
      // The paw sits 5.25 down a 5.7 leg, overlapping it by 0.45 so no gap shows.
      leftFront.addOrReplaceChild("paw", CubeListBuilder.create().texOffs(0, 74).addBox(-1.5F, 0.0F, -1.85F, 3.0F, 1.7F, 3.7F), PartPose.offset(0.0F, 5.25F, -0.25F));

      PartDefinition rightFront = root.addOrReplaceChild("right_front_leg", CubeListBuilder.create().texOffs(14, 64).addBox(-1.35F, 0.0F, -1.35F, 2.7F, 5.7F, 2.7F), PartPose.offset(-2.8F, 17.0F, -4.2F));
      rightFront.addOrReplaceChild("paw", CubeListBuilder.create().texOffs(14, 74).addBox(-1.5F, 0.0F, -1.85F, 3.0F, 1.7F, 3.7F), PartPose.offset(0.0F, 5.25F, -0.25F));

      // The back legs are 2.9 thick against 2.7 for the front ones, and their paws are wider to
      // match.
      PartDefinition leftBack = root.addOrReplaceChild("left_back_leg", CubeListBuilder.create().texOffs(28, 64).addBox(-1.45F, 0.0F, -1.45F, 2.9F, 5.8F, 2.9F), PartPose.offset(2.9F, 17.0F, 5.4F));
      leftBack.addOrReplaceChild("paw", CubeListBuilder.create().texOffs(28, 74).addBox(-1.6F, 0.0F, -1.9F, 3.2F, 1.7F, 3.8F), PartPose.offset(0.0F, 5.35F, -0.25F));

      PartDefinition rightBack = root.addOrReplaceChild("right_back_leg", CubeListBuilder.create().texOffs(43, 64).addBox(-1.45F, 0.0F, -1.45F, 2.9F, 5.8F, 2.9F), PartPose.offset(-2.9F, 17.0F, 5.4F));
      rightBack.addOrReplaceChild("paw", CubeListBuilder.create().texOffs(43, 74).addBox(-1.6F, 0.0F, -1.9F, 3.2F, 1.7F, 3.8F), PartPose.offset(0.0F, 5.35F, -0.25F));
   }

   private static void addTail(PartDefinition root) {
      // Each addOrReplaceChild returns the new part, so the chain nests tail_mid under tail_base
      // and tail_tip under tail_mid. Child offsets of 5.0 and 4.4 are shorter than the parent
      // lengths 5.7 and 5.0, which overlaps the segments. Pitches add up to 0.47 + 0.16 + 0.1 =
      // 0.73 radians at the tip.
      root.addOrReplaceChild("tail_base", CubeListBuilder.create().texOffs(64, 64).addBox(-1.55F, -1.55F, 0.0F, 3.1F, 3.1F, 5.7F), PartPose.offsetAndRotation(0.0F, 13.8F, 8.2F, 0.47F, 0.0F, 0.0F))
         .addOrReplaceChild("tail_mid", CubeListBuilder.create().texOffs(64, 74).addBox(-1.4F, -1.4F, 0.0F, 2.8F, 2.8F, 5.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 5.0F, 0.16F, 0.0F, 0.0F))
         .addOrReplaceChild("tail_tip", CubeListBuilder.create().texOffs(64, 83).addBox(-1.2F, -1.2F, 0.0F, 2.4F, 2.4F, 4.2F), PartPose.offsetAndRotation(0.0F, 0.0F, 4.4F, 0.1F, 0.0F, 0.0F));
   }

   protected int getModelTint(WelveniaWolfRenderState state) {
      // The tint comes from WelveniaSoldierClient.tint, which is given the state and the default
      // MobRenderer tint.
      return WelveniaSoldierClient.tint(state, super.getModelTint(state));
   }
}
