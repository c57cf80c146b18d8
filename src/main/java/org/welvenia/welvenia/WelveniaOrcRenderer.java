/*
 * Renders the orc mob by copying its orc-specific fields into a render state each frame, choosing
 * one of four textures from that state's variant, and tinting through WelveniaSoldierClient. It
 * also builds the orc's full part tree as a static mesh on a 1024 by 1024 texture. The mesh is
 * finished either through WelveniaCommonMobRemake.layer or through a plain LayerDefinition.create.
 * The constructor bakes whatever definition is registered under MODEL_LAYER into a
 * WelveniaOrcModel, so that layer must be registered before a renderer is made. The base
 * MobRenderer then calls createRenderState, extractRenderState, getTextureLocation and
 * getModelTint.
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
 * The three type parameters fix the entity this renderer accepts, the state object
 * extractRenderState fills, and the model the base class draws with that state.
 */
public final class WelveniaOrcRenderer extends MobRenderer<WelveniaOrcEntity, WelveniaOrcRenderState, WelveniaOrcModel> {
  /**
   * The key shared by layer registration and the constructor. Whichever LayerDefinition is
   * registered under it is the one bakeLayer returns, so both factories below only take effect
   * through registration against this key.
   */
  public static final ModelLayerLocation MODEL_LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "welvenia_orc"), "main");

  /**
   * Built once when the class loads. getTextureLocation returns only these four, with RAIDER as
   * the fallback for any variant it does not name.
   */
  private static final Identifier RAIDER = tex("orc_raider");
  private static final Identifier BLOODTUSK = tex("orc_bloodtusk");
  private static final Identifier IRONHIDE = tex("orc_ironhide");
  private static final Identifier SHAMAN = tex("orc_shaman");

  /**
   * Builds a path under the welvenia namespace. For example, "orc_raider" becomes
   * textures/entity/orc/orc_raider.png.
   */
  private static Identifier tex(String name) {
    return Identifier.fromNamespaceAndPath("welvenia", "textures/entity/orc/" + name + ".png");
  }

  /**
   * bakeLayer(MODEL_LAYER) turns the registered definition into live model parts for
   * WelveniaOrcModel. 1.25F is the shadow radius MobRenderer draws under the mob. The info line is
   * logged once for every renderer constructed.
   */
  public WelveniaOrcRenderer(EntityRendererProvider.Context context) { super(context, new WelveniaOrcModel(context.bakeLayer(MODEL_LAYER)), 1.25F); Welvenia.LOGGER.info("[Welvenia] ORC_PRO_STRAIGHT_V2_ACTIVE (v55-21.4)"); }

  /**
   * Supplies the state object the base renderer fills through extractRenderState. That object can
   * be reused from frame to frame, so every field the model reads must be reassigned in
   * extractRenderState, or it keeps the previous value.
   */
  @Override
  
  public WelveniaOrcRenderState createRenderState() { return new WelveniaOrcRenderState(); }

  /**
   * Runs super first so the base living-entity fields are in place, then overwrites the orc fields
   * from the entity's getters. Each field is assigned on every call, which keeps a reused state
   * from carrying stale orc data.
   */
  @Override
  
  public void extractRenderState(WelveniaOrcEntity entity, WelveniaOrcRenderState state, float partialTick) {
    super.extractRenderState(entity, state, partialTick);
    state.variant = entity.getVisualVariant();
    state.action = entity.getOrcAction();
    // Interpolates the action counter toward the next tick and clamps it so it never goes
    // negative. For example, 5 ticks at partialTick 0.25 gives 4.75, and 0 ticks at partialTick
    // 0.6 gives -0.6, which is raised to 0.
    state.actionTicks = Math.max(0.0F, entity.getOrcActionTicks() - partialTick);
    // The floor of 1 keeps the duration positive even when the entity reports 0 or less, so any
    // ratio taken against it cannot divide by zero. For example, a duration of 0 becomes 1, and a
    // duration of 20 stays 20.
    state.actionDuration = Math.max(1.0F, entity.getOrcActionDuration());
    state.punchLeft = entity.isOrcPunchLeft();
    state.chargeWindup = entity.isOrcChargeWindup();
    state.raging = entity.isRaging();
    // Reduces the entity's hurt countdown to a flag: any positive hurtTime counts as hurt, and
    // zero does not.
    state.hurt = entity.hurtTime > 0;
  }

  /**
   * Maps the variant copied in extractRenderState to a texture, so this reads only state and never
   * the entity.
   */
  @Override
  
  public Identifier getTextureLocation(WelveniaOrcRenderState state) {
    // Only 1, 2 and 3 have their own texture. Variant 0, any negative value and anything above 3
    // all fall to RAIDER, so an unknown variant still draws with a valid texture.
    return switch (state.variant) { case 1 -> BLOODTUSK; case 2 -> IRONHIDE; case 3 -> SHAMAN; default -> RAIDER; };
  }

  /**
   * Both public factories build the identical mesh and differ only in the last step: this one
   * passes true, so the mesh goes through WelveniaCommonMobRemake.layer.
   */
  public static LayerDefinition createBodyLayer() { return createBodyLayer(true); }
  /**
   * Passes false, so the same mesh is wrapped by LayerDefinition.create directly, bypassing
   * WelveniaCommonMobRemake.
   */
  public static LayerDefinition createBossBodyLayer() { return createBodyLayer(false); }

  /**
   * Builds every part for every variant and does not select by variant. Helmet, mask, necklace,
   * captain pieces, axe and staff are always present in the mesh. Each pose is the offset and
   * rotation in radians relative to its parent, with +Y pointing down. addBox takes a corner and a
   * size, and texOffs takes the UV corner within the 1024 by 1024 texture. A child added under a
   * name that already exists on the same parent replaces the earlier child.
   */
  private static LayerDefinition createBodyLayer(boolean common) {
    MeshDefinition mesh = new MeshDefinition();
    PartDefinition root = mesh.getRoot();

    // Pelvis, torso and both legs are root parts; head and arms hang off the torso.
    PartDefinition pelvis = root.addOrReplaceChild("pelvis", CubeListBuilder.create()
        .texOffs(4,4).addBox(-4.1F, -1.9F, -2.65F, 8.2F, 3.7F, 5.3F)
        .texOffs(39,4).addBox(-4.5F, -1.65F, -2.95F, 9.0F, 1.3F, 5.9F)
        .texOffs(77,4).addBox(-3.3F, 0.2F, -2.45F, 6.6F, 1.5F, 4.9F),
        PartPose.offsetAndRotation(0.0F, 10.4F, 0.35F, 0.0F, 0.0F, 0.0F));
    // The four boxes form a ring: front, back, left side and right side. For example, the front
    // box spans z -3.2 to -2.55 and the back box spans z 2.7 to 3.34. The belt pivot sits 0.75
    // above the pelvis pivot.
    var belt = pelvis.addOrReplaceChild("waist_belt", CubeListBuilder.create()
        .texOffs(108,4).addBox(-4.6F, -0.7F, -3.2F, 9.2F, 1.4F, 0.65F)
        .texOffs(136,4).addBox(-4.6F, -0.7F, 2.7F, 9.2F, 1.4F, 0.64F)
        .texOffs(164,4).addBox(-4.7F, -0.7F, -2.7F, 0.72F, 1.4F, 5.4F)
        .texOffs(185,4).addBox(4.0F, -0.7F, -2.7F, 0.72F, 1.4F, 5.4F),
        PartPose.offsetAndRotation(0.0F, -0.75F, 0.0F, 0.0F, 0.0F, 0.0F));
    // Offset z -3.35 in belt space, just ahead of the belt's front face at -3.2, so the buckle
    // sits in front of the strap rather than inside it.
    belt.addOrReplaceChild("belt_buckle", CubeListBuilder.create()
        .texOffs(206,4).addBox(-1.2F, -1.0F, -0.3F, 2.4F, 2.0F, 0.58F)
        .texOffs(220,4).addBox(-0.72F, -0.55F, -0.55F, 1.44F, 1.1F, 0.32F)
        .texOffs(232,4).addBox(-0.18F, -0.56F, -0.8F, 0.36F, 1.3F, 0.25F),
        PartPose.offsetAndRotation(0.0F, 0.0F, -3.35F, 0.0F, 0.0F, 0.0F));
    // The 0.09 rad pitch (about 5 degrees) tilts the front cloth one way, while backcloth below
    // uses -0.12 rad. The two panels therefore lean in opposite directions from the pelvis.
    pelvis.addOrReplaceChild("loincloth", CubeListBuilder.create()
        .texOffs(242,4).addBox(-3.4F, 0.0F, -0.25F, 6.8F, 2.65F, 0.55F)
        .texOffs(265,4).addBox(-3.2F, 2.42F, -0.2F, 1.55F, 3.5F, 0.55F)
        .texOffs(278,4).addBox(-1.5F, 2.45F, -0.2F, 2.0F, 4.25F, 0.55F)
        .texOffs(292,4).addBox(0.7F, 2.42F, -0.2F, 1.75F, 3.25F, 0.55F)
        .texOffs(305,4).addBox(2.3F, 2.3F, -0.17F, 0.78F, 1.6F, 0.48F)
        .texOffs(316,4).addBox(-3.15F, 0.22F, -0.38F, 0.45F, 4.0F, 0.62F),
        PartPose.offsetAndRotation(0.0F, 0.7F, -2.95F, 0.09F, 0.0F, -0.04F));
    pelvis.addOrReplaceChild("backcloth", CubeListBuilder.create()
        .texOffs(327,4).addBox(-3.2F, 0.0F, 0.0F, 6.4F, 5.5F, 0.56F)
        .texOffs(349,4).addBox(-2.5F, 4.9F, 0.02F, 1.85F, 2.0F, 0.49F)
        .texOffs(362,4).addBox(0.9F, 5.0F, 0.04F, 1.55F, 1.7F, 0.45F),
        PartPose.offsetAndRotation(0.0F, 1.0F, 2.65F, -0.12F, 0.0F, 0.05F));
    // The torso is a root child, not a child of the pelvis, so pelvis rotations do not carry it.
    // Its 0.09 rad pitch is inherited by everything attached to it, including the head and both
    // arms.
    PartDefinition torso = root.addOrReplaceChild("torso", CubeListBuilder.create()
        .texOffs(374,4).addBox(-4.15F, -4.3F, -3.05F, 8.3F, 9.65F, 6.1F)
        .texOffs(411,4).addBox(-5.85F, -5.35F, -3.35F, 11.7F, 4.0F, 6.7F)
        .texOffs(456,4).addBox(-4.85F, -1.8F, -3.2F, 9.7F, 4.0F, 6.35F)
        .texOffs(497,4).addBox(-3.65F, 2.5F, -2.75F, 7.3F, 3.1F, 5.5F),
        PartPose.offsetAndRotation(0.0F, 5.1F, 0.7F, 0.09F, 0.0F, 0.0F));
    // A mirrored pair with right_pec: the x offset sign and the y and z rotation signs are
    // flipped. Edits to one usually need the matching edit to the other.
    torso.addOrReplaceChild("left_pec", CubeListBuilder.create()
        .texOffs(531,4).addBox(-2.5F, -1.6F, -0.35F, 5.0F, 3.5F, 1.1F)
        .texOffs(552,4).addBox(-2.45F, 1.5F, -0.1F, 4.5F, 0.55F, 1.1F),
        PartPose.offsetAndRotation(2.7F, -3.3F, -3.27F, -0.08F, -0.13F, -0.13F));
    torso.addOrReplaceChild("right_pec", CubeListBuilder.create()
        .texOffs(572,4).addBox(-2.5F, -1.6F, -0.35F, 5.0F, 3.5F, 1.1F)
        .texOffs(593,4).addBox(-2.05F, 1.5F, -0.1F, 4.45F, 0.55F, 1.1F),
        PartPose.offsetAndRotation(-2.7F, -3.3F, -3.27F, -0.08F, 0.13F, 0.13F));
    torso.addOrReplaceChild("abdomen", CubeListBuilder.create()
        .texOffs(613,4).addBox(-3.35F, -1.2F, -0.3F, 6.7F, 3.1F, 0.95F)
        .texOffs(637,4).addBox(-3.1F, 1.35F, -0.18F, 6.2F, 0.6F, 0.8F),
        PartPose.offsetAndRotation(0.0F, 0.9F, -3.08F, 0.05F, 0.0F, 0.0F));
    // A mirrored pair with right_trap. The left box spans x -1.65 to 1.85, and mirroring it gives
    // -1.85 to 1.65, which is exactly the right box.
    torso.addOrReplaceChild("left_trap", CubeListBuilder.create().texOffs(659,4).addBox(-1.65F, -0.95F, -2.15F, 3.5F, 2.5F, 4.3F), PartPose.offsetAndRotation(4.7F, -5.55F, -0.05F, 0.08F, 0.0F, -0.34F));
    torso.addOrReplaceChild("right_trap", CubeListBuilder.create().texOffs(683,4).addBox(-1.85F, -0.95F, -2.15F, 3.5F, 2.5F, 4.3F), PartPose.offsetAndRotation(-4.7F, -5.55F, -0.05F, 0.08F, 0.0F, 0.34F));
    // Any part that finds the neck, or any other piece, by name depends on these strings, because
    // ModelPart.getChild looks children up by name.
    torso.addOrReplaceChild("neck", CubeListBuilder.create().texOffs(707,4).addBox(-2.3F, -1.1F, -1.8F, 4.6F, 3.0F, 3.6F), PartPose.offsetAndRotation(0.0F, -5.4F, -0.75F, 0.0F, 0.0F, 0.0F));
    // The chained addOrReplaceChild returns the harness's own PartDefinition. harness_buckle
    // therefore hangs under leather_harness, not the torso, and turns with the harness's -0.61 rad
    // roll.
    torso.addOrReplaceChild("leather_harness", CubeListBuilder.create()
        .texOffs(732,4).addBox(-0.65F, -5.0F, -0.33F, 1.3F, 10.0F, 0.65F)
        .texOffs(744,4).addBox(-0.72F, -4.25F, -0.4F, 1.45F, 0.85F, 0.8F),
        PartPose.offsetAndRotation(-0.6F, -1.75F, -3.82F, 0.0F, 0.0F, -0.61F))
        .addOrReplaceChild("harness_buckle", CubeListBuilder.create()
        .texOffs(757,4).addBox(-0.72F, -0.72F, -0.21F, 1.44F, 1.44F, 0.42F)
        .texOffs(769,4).addBox(-0.33F, -0.35F, -0.38F, 0.66F, 0.7F, 0.33F),
        PartPose.offsetAndRotation(0.0F, 1.0F, -0.56F, 0.0F, 0.0F, 0.0F));

    // Positive z places these behind the torso. The torso core box reaches z 3.05, so back_harness
    // at 3.45 and back_pack at 3.6 sit just outside its rear face.
    torso.addOrReplaceChild("back_harness", CubeListBuilder.create().texOffs(779,4).addBox(-0.6F, -4.55F, -0.3F, 1.2F, 9.1F, 0.58F), PartPose.offsetAndRotation(0.55F, -2.0F, 3.45F, 0.0F, 0.0F, 0.52F));
    torso.addOrReplaceChild("back_pack", CubeListBuilder.create().texOffs(791,4).addBox(-1.75F, -2.1F, -0.12F, 3.5F, 4.0F, 1.2F).texOffs(809,4).addBox(-1.5F, -1.8F, 1.0F, 3.0F, 3.1F, 0.5F).texOffs(824,4).addBox(-1.2F, -1.95F, 1.45F, 2.4F, 0.44F, 0.4F), PartPose.offsetAndRotation(-1.9F, -1.7F, 3.6F, 0.08F, 0.0F, 0.09F));
    // Attached to the pelvis despite sitting among torso parts here. It follows pelvis movement,
    // not torso movement.
    pelvis.addOrReplaceChild("bone_trophy", CubeListBuilder.create().texOffs(838,4).addBox(-0.33F, -0.6F, -0.5F, 0.66F, 2.1F, 1.0F).texOffs(850,4).addBox(-0.2F, -1.1F, -0.28F, 0.4F, 0.65F, 0.58F), PartPose.offsetAndRotation(-3.75F, -0.9F, -2.85F, 0.0F, 0.0F, -0.2F));

    // The head hangs off the torso, 5 units up from the torso pivot. Ignoring the torso pitch,
    // that puts the head pivot near root y 0.1, since 5.1 minus 5.0 is 0.1.
    PartDefinition head = torso.addOrReplaceChild("head", CubeListBuilder.create()
        .texOffs(860,4).addBox(-3.25F, -5.15F, -2.6F, 6.5F, 3.75F, 5.45F)
        .texOffs(892,4).addBox(-3.0F, -2.25F, -2.55F, 6.0F, 1.7F, 4.9F)
        .texOffs(922,4).addBox(-2.65F, -5.55F, -2.15F, 5.3F, 0.92F, 4.15F),
        PartPose.offsetAndRotation(0.0F, -5.0F, -1.55F, -0.05F, 0.0F, -0.02F));
    head.addOrReplaceChild("forehead", CubeListBuilder.create()
        .texOffs(949,4).addBox(-2.75F, -0.65F, -0.55F, 5.5F, 1.4F, 0.83F)
        .texOffs(970,4).addBox(-2.1F, -0.92F, -0.58F, 4.15F, 0.49F, 0.8F),
        PartPose.offsetAndRotation(0.0F, -4.15F, -2.72F, 0.0F, 0.0F, 0.0F));
    head.addOrReplaceChild("left_brow", CubeListBuilder.create().texOffs(988,4).addBox(-1.15F, -0.38F, -0.42F, 2.3F, 0.72F, 0.68F), PartPose.offsetAndRotation(1.35F, -3.58F, -3.0F, 0.0F, -0.04F, -0.1F));
    head.addOrReplaceChild("right_brow", CubeListBuilder.create().texOffs(1002,4).addBox(-1.15F, -0.38F, -0.42F, 2.3F, 0.72F, 0.68F), PartPose.offsetAndRotation(-1.35F, -3.58F, -3.0F, 0.0F, 0.04F, 0.1F));
    // Socket boxes span z -3.07 to -2.69. The eye boxes below, offset to z -3.12, span -3.21 to
    // -3.03, so each eye pokes slightly in front of its socket.
    head.addOrReplaceChild("left_socket", CubeListBuilder.create().texOffs(4,28).addBox(-0.83F, -0.48F, -0.2F, 1.66F, 0.94F, 0.38F), PartPose.offsetAndRotation(1.32F, -2.91F, -2.87F, 0.0F, 0.0F, 0.0F));
    head.addOrReplaceChild("right_socket", CubeListBuilder.create().texOffs(17,28).addBox(-0.83F, -0.48F, -0.2F, 1.66F, 0.94F, 0.38F), PartPose.offsetAndRotation(-1.32F, -2.91F, -2.87F, 0.0F, 0.0F, 0.0F));
    head.addOrReplaceChild("left_eye", CubeListBuilder.create().texOffs(30,28).addBox(-0.22F, -0.18F, -0.09F, 0.44F, 0.38F, 0.18F), PartPose.offsetAndRotation(1.32F, -2.91F, -3.12F, 0.0F, 0.0F, 0.0F));
    head.addOrReplaceChild("right_eye", CubeListBuilder.create().texOffs(40,28).addBox(-0.22F, -0.18F, -0.09F, 0.44F, 0.38F, 0.18F), PartPose.offsetAndRotation(-1.32F, -2.91F, -3.12F, 0.0F, 0.0F, 0.0F));
    // nostrils is chained onto the nose, so it is a child of the nose and moves with it, not
    // directly with the head.
    head.addOrReplaceChild("nose", CubeListBuilder.create()
        .texOffs(50,28).addBox(-0.95F, -0.8F, -0.88F, 1.9F, 1.3F, 1.45F)
        .texOffs(65,28).addBox(-1.08F, 0.1F, -1.0F, 2.16F, 0.6F, 0.88F),
        PartPose.offsetAndRotation(0.0F, -1.75F, -3.0F, 0.0F, 0.0F, 0.0F)).addOrReplaceChild("nostrils", CubeListBuilder.create().texOffs(80,28).addBox(-0.61F, -0.12F, -0.07F, 0.36F, 0.24F, 0.14F).texOffs(89,28).addBox(0.25F, -0.12F, -0.07F, 0.36F, 0.24F, 0.14F), PartPose.offsetAndRotation(0.0F, 0.45F, -1.08F, 0.0F, 0.0F, 0.0F));
    head.addOrReplaceChild("left_cheek", CubeListBuilder.create().texOffs(98,28).addBox(-0.65F, -0.68F, -0.64F, 1.45F, 1.8F, 1.65F), PartPose.offsetAndRotation(2.5F, -1.68F, -2.4F, 0.0F, 0.0F, -0.16F));
    head.addOrReplaceChild("right_cheek", CubeListBuilder.create().texOffs(113,28).addBox(-0.8F, -0.68F, -0.64F, 1.45F, 1.8F, 1.65F), PartPose.offsetAndRotation(-2.5F, -1.68F, -2.4F, 0.0F, 0.0F, 0.16F));
    head.addOrReplaceChild("mouth_cavity", CubeListBuilder.create().texOffs(128,28).addBox(-2.22F, -0.5F, -0.32F, 4.44F, 1.15F, 0.42F), PartPose.offsetAndRotation(0.0F, -0.65F, -2.7F, 0.0F, 0.0F, 0.0F));
    // Kept in a variable so the tusks can attach to it. Any rotation later given to the jaw also
    // carries both tusks.
    PartDefinition lowerJaw = head.addOrReplaceChild("lower_jaw", CubeListBuilder.create()
        .texOffs(146,28).addBox(-2.85F, -0.36F, -2.5F, 5.7F, 1.5F, 3.1F)
        .texOffs(172,28).addBox(-2.35F, 0.81F, -2.62F, 4.7F, 0.53F, 2.75F)
        .texOffs(195,28).addBox(-2.0F, -0.34F, -2.68F, 4.0F, 0.52F, 0.55F),
        PartPose.offsetAndRotation(0.0F, -0.22F, -1.22F, 0.06F, 0.0F, 0.0F));
    // left_tusk and right_tusk share box sizes and mirror only the x offset and z roll, at ±2.06
    // and ∓0.12.
    lowerJaw.addOrReplaceChild("left_tusk", CubeListBuilder.create()
        .texOffs(213,28).addBox(-0.58F, -1.55F, -0.51F, 1.16F, 1.58F, 1.1F)
        .texOffs(226,28).addBox(-0.42F, -2.17F, -0.39F, 0.84F, 0.76F, 0.84F)
        .texOffs(238,28).addBox(-0.25F, -2.57F, -0.23F, 0.5F, 0.52F, 0.53F),
        PartPose.offsetAndRotation(2.06F, -0.1F, -2.86F, 0.0F, 0.0F, -0.12F));
    lowerJaw.addOrReplaceChild("right_tusk", CubeListBuilder.create()
        .texOffs(249,28).addBox(-0.58F, -1.55F, -0.51F, 1.16F, 1.58F, 1.1F)
        .texOffs(262,28).addBox(-0.42F, -2.17F, -0.39F, 0.84F, 0.76F, 0.84F)
        .texOffs(274,28).addBox(-0.25F, -2.57F, -0.23F, 0.5F, 0.52F, 0.53F),
        PartPose.offsetAndRotation(-2.06F, -0.1F, -2.86F, 0.0F, 0.0F, 0.12F));
    // Each ear box starts at its pivot and extends outward. The left one runs from x 0 to 2.2, and
    // the right one runs from -2.2 to 0, so both grow away from the head.
    head.addOrReplaceChild("left_ear", CubeListBuilder.create().texOffs(285,28).addBox(0.0F, -0.55F, -0.45F, 2.2F, 1.22F, 1.05F).texOffs(300,28).addBox(1.0F, -0.28F, -0.48F, 0.92F, 0.55F, 0.28F), PartPose.offsetAndRotation(3.19F, -2.75F, 0.2F, 0.0F, 0.0F, -0.18F));
    head.addOrReplaceChild("right_ear", CubeListBuilder.create().texOffs(311,28).addBox(-2.2F, -0.55F, -0.45F, 2.2F, 1.22F, 1.05F).texOffs(326,28).addBox(-1.94F, -0.28F, -0.48F, 0.92F, 0.55F, 0.28F), PartPose.offsetAndRotation(-3.19F, -2.75F, 0.2F, 0.0F, 0.0F, 0.18F));
    head.addOrReplaceChild("topknot", CubeListBuilder.create().texOffs(337,28).addBox(-0.65F, -0.63F, -0.65F, 1.3F, 1.25F, 1.3F).texOffs(351,28).addBox(-0.43F, -1.14F, -0.48F, 0.86F, 0.6F, 0.98F), PartPose.offsetAndRotation(0.0F, -5.6F, 1.35F, 0.0F, 0.0F, 0.0F));
    // From here down to shaman_back_totem, the variant-named parts are always added. This method
    // builds them all and leaves any hiding by variant to code outside it.
    head.addOrReplaceChild("iron_helmet", CubeListBuilder.create().texOffs(363,28).addBox(-3.5F, -1.0F, -3.0F, 7.0F, 1.15F, 6.3F).texOffs(398,28).addBox(-3.53F, -0.2F, -3.0F, 1.0F, 2.25F, 6.0F).texOffs(420,28).addBox(2.53F, -0.2F, -3.0F, 1.0F, 2.25F, 6.0F), PartPose.offsetAndRotation(0.0F, -4.95F, 0.0F, 0.0F, 0.0F, 0.0F));
    head.addOrReplaceChild("shaman_mask", CubeListBuilder.create().texOffs(442,28).addBox(-2.55F, -0.95F, -0.28F, 5.1F, 1.65F, 0.5F).texOffs(462,28).addBox(-0.7F, 0.7F, -0.25F, 1.4F, 1.05F, 0.44F), PartPose.offsetAndRotation(0.0F, -1.78F, -3.25F, 0.0F, 0.0F, 0.0F));
    torso.addOrReplaceChild("blood_necklace", CubeListBuilder.create().texOffs(474,28).addBox(-3.0F, -0.25F, -0.2F, 6.0F, 0.5F, 0.42F).texOffs(495,28).addBox(-2.2F, -0.14F, -0.45F, 0.54F, 1.68F, 0.9F).texOffs(506,28).addBox(-0.26F, -0.15F, -0.45F, 0.54F, 1.83F, 0.9F).texOffs(517,28).addBox(1.84F, -0.14F, -0.45F, 0.54F, 1.68F, 0.9F), PartPose.offsetAndRotation(0.0F, -4.2F, -3.6F, 0.0F, 0.0F, 0.0F));
    torso.addOrReplaceChild("blood_back_spike", CubeListBuilder.create().texOffs(528,28).addBox(-0.9F, -3.2F, -0.52F, 1.8F, 4.2F, 1.05F).texOffs(542,28).addBox(-0.55F, -3.8F, -0.3F, 1.1F, 0.85F, 0.6F), PartPose.offsetAndRotation(0.0F, -5.15F, 3.25F, -0.22F, 0.0F, 0.0F));
    torso.addOrReplaceChild("iron_chest", CubeListBuilder.create().texOffs(554,28).addBox(-4.2F, -1.8F, -0.35F, 8.4F, 1.65F, 0.78F).texOffs(581,28).addBox(-3.35F, -0.2F, -0.32F, 6.7F, 2.1F, 0.7F), PartPose.offsetAndRotation(0.0F, -3.15F, -3.81F, 0.0F, 0.0F, 0.0F));
    torso.addOrReplaceChild("shaman_mantle", CubeListBuilder.create().texOffs(604,28).addBox(-4.1F, -1.6F, -0.4F, 8.2F, 1.35F, 0.75F).texOffs(630,28).addBox(-2.9F, -0.4F, -0.3F, 5.8F, 3.0F, 0.65F), PartPose.offsetAndRotation(0.0F, -3.0F, -3.63F, 0.0F, 0.0F, 0.0F));
    torso.addOrReplaceChild("shaman_back_totem", CubeListBuilder.create().texOffs(651,28).addBox(-0.7F, -5.0F, -0.8F, 1.4F, 8.0F, 1.6F).texOffs(665,28).addBox(-1.9F, -3.2F, -0.75F, 3.8F, 2.7F, 1.5F).texOffs(684,28).addBox(-0.48F, -5.85F, -0.45F, 0.96F, 1.2F, 0.9F), PartPose.offsetAndRotation(0.0F, -4.3F, 3.4F, 0.13F, 0.0F, 0.0F));

    // The arm pivot sits 7.25 to the side of the torso pivot. Its arm box spans y -0.85 to 5.95,
    // so it hangs down from the shoulder.
    PartDefinition leftArm = torso.addOrReplaceChild("left_arm", CubeListBuilder.create()
        .texOffs(696,28).addBox(-2.45F, -0.85F, -2.25F, 4.9F, 6.8F, 4.5F)
        .texOffs(723,28).addBox(-2.1F, 4.65F, -1.95F, 4.2F, 1.95F, 3.9F),
        PartPose.offsetAndRotation(7.25F, -3.3F, -0.16F, 0.10F, 0.0F, 0.10F));
    leftArm.addOrReplaceChild("left_deltoid", CubeListBuilder.create()
        .texOffs(748,28).addBox(-2.7F, -1.05F, -2.65F, 5.4F, 2.75F, 5.1F)
        .texOffs(777,28).addBox(-2.5F, 1.1F, -2.35F, 5.0F, 1.35F, 4.7F),
        PartPose.offsetAndRotation(0.0F, 0.05F, -0.05F, 0.04F, 0.0F, 0.06F));
    // Kept so pauldrons, the blood spike and the captain shoulder can attach here and follow
    // shoulder rotation.
    PartDefinition leftShoulder = leftArm.addOrReplaceChild("left_shoulder", CubeListBuilder.create()
        .texOffs(805,28).addBox(-2.9F, -1.28F, -2.6F, 5.8F, 1.7F, 5.2F)
        .texOffs(835,28).addBox(-2.55F, 0.32F, -2.43F, 5.1F, 0.75F, 4.9F),
        PartPose.offsetAndRotation(0.0F, -0.68F, 0.0F, 0.0F, 0.0F, -0.08F));
    // The plates step down and forward: y 0, then 0.66. The widths shrink from 5.1 to 4.8. The
    // right shoulder adds a third plate at 1.32 that the left lacks.
    leftShoulder.addOrReplaceChild("left_pauldron_0", CubeListBuilder.create().texOffs(863,28).addBox(-2.55F, -0.43F, -0.27F, 5.1F, 0.76F, 4.65F), PartPose.offsetAndRotation(0.0F, 0.0F, -2.15F, 0.04F, 0.0F, -0.09F));
    leftShoulder.addOrReplaceChild("left_pauldron_1", CubeListBuilder.create().texOffs(891,28).addBox(-2.4F, -0.43F, -0.27F, 4.8F, 0.76F, 4.45F), PartPose.offsetAndRotation(0.0F, 0.66F, -1.97F, 0.04F, 0.0F, -0.13F));
    // The forearm pivot is 5.85 below the arm pivot, and the hand is another 6.02 below that.
    // Before rotations, the hand pivot therefore sits 11.87 below the arm pivot.
    PartDefinition leftForearm = leftArm.addOrReplaceChild("left_forearm", CubeListBuilder.create()
        .texOffs(918,28).addBox(-1.85F, -0.2F, -1.84F, 3.7F, 6.6F, 3.68F)
        .texOffs(941,28).addBox(-2.0F, 1.9F, -1.96F, 4.0F, 2.7F, 3.9F),
        PartPose.offsetAndRotation(0.0F, 5.85F, -0.34F, -0.08F, 0.0F, 0.0F));
    leftForearm.addOrReplaceChild("left_bracer", CubeListBuilder.create()
        .texOffs(965,28).addBox(-2.25F, -0.58F, -2.17F, 4.5F, 1.0F, 4.34F)
        .texOffs(991,28).addBox(-2.14F, 1.25F, -2.07F, 4.28F, 0.65F, 4.14F)
        .texOffs(4,48).addBox(-2.06F, -0.38F, -2.25F, 4.1F, 2.65F, 0.55F),
        PartPose.offsetAndRotation(0.0F, 2.55F, -0.03F, 0.0F, 0.0F, 0.0F));
    PartDefinition leftHand = leftForearm.addOrReplaceChild("left_hand", CubeListBuilder.create()
        .texOffs(22,48).addBox(-1.85F, -0.15F, -1.65F, 3.7F, 2.8F, 3.3F)
        .texOffs(44,48).addBox(-1.85F, 1.94F, -1.67F, 3.7F, 0.61F, 3.35F),
        PartPose.offsetAndRotation(0.0F, 6.02F, -0.15F, 0.04F, 0.0F, 0.0F));
    // The thumb sits on the -x side of the left hand at -1.72. The right thumb mirrors it at +1.72
    // with the opposite roll.
    leftHand.addOrReplaceChild("left_thumb", CubeListBuilder.create().texOffs(67,48).addBox(-0.45F, -0.25F, -0.5F, 0.9F, 1.5F, 1.05F), PartPose.offsetAndRotation(-1.72F, 0.73F, -1.34F, 0.0F, 0.0F, 0.24F));

    // Mirrors left_arm through x -7.25 and the opposite z roll. The two arms share box sizes.
    PartDefinition rightArm = torso.addOrReplaceChild("right_arm", CubeListBuilder.create()
        .texOffs(79,48).addBox(-2.45F, -0.85F, -2.25F, 4.9F, 6.8F, 4.5F)
        .texOffs(106,48).addBox(-2.1F, 4.65F, -1.95F, 4.2F, 1.95F, 3.9F),
        PartPose.offsetAndRotation(-7.25F, -3.3F, -0.16F, 0.10F, 0.0F, -0.10F));
    rightArm.addOrReplaceChild("right_deltoid", CubeListBuilder.create()
        .texOffs(131,48).addBox(-2.7F, -1.05F, -2.65F, 5.4F, 2.75F, 5.1F)
        .texOffs(160,48).addBox(-2.5F, 1.1F, -2.35F, 5.0F, 1.35F, 4.7F),
        PartPose.offsetAndRotation(0.0F, 0.05F, -0.05F, 0.04F, 0.0F, -0.06F));
    PartDefinition rightShoulder = rightArm.addOrReplaceChild("right_shoulder", CubeListBuilder.create()
        .texOffs(188,48).addBox(-2.9F, -1.28F, -2.6F, 5.8F, 1.7F, 5.2F)
        .texOffs(218,48).addBox(-2.55F, 0.32F, -2.43F, 5.1F, 0.75F, 4.9F),
        PartPose.offsetAndRotation(0.0F, -0.68F, 0.0F, 0.0F, 0.0F, 0.08F));
    rightShoulder.addOrReplaceChild("right_pauldron_0", CubeListBuilder.create().texOffs(246,48).addBox(-2.55F, -0.43F, -0.27F, 5.1F, 0.76F, 4.65F), PartPose.offsetAndRotation(0.0F, 0.0F, -2.15F, 0.04F, 0.0F, 0.09F));
    rightShoulder.addOrReplaceChild("right_pauldron_1", CubeListBuilder.create().texOffs(274,48).addBox(-2.4F, -0.43F, -0.27F, 4.8F, 0.76F, 4.45F), PartPose.offsetAndRotation(0.0F, 0.66F, -1.97F, 0.04F, 0.0F, 0.13F));
    rightShoulder.addOrReplaceChild("right_pauldron_2", CubeListBuilder.create().texOffs(301,48).addBox(-2.25F, -0.43F, -0.27F, 4.5F, 0.76F, 4.25F), PartPose.offsetAndRotation(0.0F, 1.32F, -1.79F, 0.04F, 0.0F, 0.17F));
    PartDefinition rightForearm = rightArm.addOrReplaceChild("right_forearm", CubeListBuilder.create().texOffs(327,48).addBox(-1.85F, -0.2F, -1.84F, 3.7F, 6.6F, 3.68F).texOffs(350,48).addBox(-2.0F, 1.9F, -1.96F, 4.0F, 2.7F, 3.9F), PartPose.offsetAndRotation(0.0F, 5.85F, -0.34F, -0.08F, 0.0F, 0.0F));
    rightForearm.addOrReplaceChild("right_bracer", CubeListBuilder.create().texOffs(374,48).addBox(-2.25F, -0.58F, -2.17F, 4.5F, 1.0F, 4.34F).texOffs(400,48).addBox(-2.14F, 1.25F, -2.07F, 4.28F, 0.65F, 4.14F).texOffs(425,48).addBox(-2.06F, -0.38F, -2.25F, 4.1F, 2.65F, 0.55F), PartPose.offsetAndRotation(0.0F, 2.55F, -0.03F, 0.0F, 0.0F, 0.0F));
    PartDefinition rightHand = rightForearm.addOrReplaceChild("right_hand", CubeListBuilder.create().texOffs(443,48).addBox(-1.85F, -0.15F, -1.65F, 3.7F, 2.8F, 3.3F).texOffs(465,48).addBox(-1.85F, 1.94F, -1.67F, 3.7F, 0.61F, 3.35F), PartPose.offsetAndRotation(0.0F, 6.02F, -0.15F, 0.04F, 0.0F, 0.0F));
    rightHand.addOrReplaceChild("right_thumb", CubeListBuilder.create().texOffs(488,48).addBox(-0.45F, -0.25F, -0.5F, 0.9F, 1.5F, 1.05F), PartPose.offsetAndRotation(1.72F, 0.73F, -1.34F, 0.0F, 0.0F, -0.24F));

    // Added after both arms but still attached to leftShoulder. The position in the builder
    // sequence does not change the hierarchy.
    leftShoulder.addOrReplaceChild("blood_left_spike", CubeListBuilder.create().texOffs(500,48).addBox(-0.58F, -2.6F, -0.7F, 1.16F, 2.7F, 1.4F).texOffs(514,48).addBox(-0.3F, -3.3F, -0.32F, 0.6F, 0.95F, 0.65F), PartPose.offsetAndRotation(0.0F, -0.3F, 0.0F, 0.0F, 0.0F, -0.16F));
    rightShoulder.addOrReplaceChild("iron_right_shoulder", CubeListBuilder.create().texOffs(525,48).addBox(-3.25F, -1.15F, -2.65F, 6.5F, 1.1F, 5.3F).texOffs(557,48).addBox(-2.65F, -0.15F, -2.62F, 5.3F, 1.15F, 5.24F), PartPose.offsetAndRotation(0.0F, -0.27F, -0.2F, 0.0F, 0.0F, 0.0F));
    // Attached to the right hand, so the axe follows the whole right arm chain. The shaft box
    // spans y -5.35 to 5.75 around the grip pivot.
    PartDefinition axe = rightHand.addOrReplaceChild("axe", CubeListBuilder.create()
        .texOffs(8,168).addBox(-0.57F, -5.35F, -0.57F, 1.14F, 11.1F, 1.14F)
        .texOffs(21,168).addBox(-0.68F, -0.9F, -0.69F, 1.36F, 1.85F, 1.38F)
        .texOffs(35,168).addBox(-0.67F, 5.05F, -0.66F, 1.34F, 0.70F, 1.32F),
        PartPose.offsetAndRotation(0.56F, 0.04F, -1.12F, 0.0F, 0.0F, 0.0F));
    // The head pivot is 4.35 down the shaft. Its blade boxes reach into negative x, as far as
    // -6.75, so the blade extends to one side of the shaft.
    PartDefinition axeHead = axe.addOrReplaceChild("axe_head", CubeListBuilder.create()
        .texOffs(49,168).addBox(-2.2F, -1.3F, -0.9F, 2.95F, 2.6F, 1.8F)
        .texOffs(67,168).addBox(-2.85F, -0.85F, -0.69F, 0.8F, 1.7F, 1.38F)
        .texOffs(80,168).addBox(-5.55F, -3.8F, -0.48F, 0.45F, 0.9F, 0.96F)
        .texOffs(91,168).addBox(-6.3F, -3.0F, -0.48F, 1.95F, 0.65F, 0.96F)
        .texOffs(106,168).addBox(-6.75F, -2.35F, -0.48F, 3.45F, 0.9F, 0.96F)
        .texOffs(124,168).addBox(-6.25F, -1.45F, -0.48F, 3.7F, 0.95F, 0.96F)
        .texOffs(143,168).addBox(-5.85F, -0.55F, -0.48F, 3.75F, 1.3F, 0.96F)
        .texOffs(162,168).addBox(-6.25F, 0.6F, -0.48F, 3.7F, 0.95F, 0.96F)
        .texOffs(181,168).addBox(-6.75F, 1.45F, -0.48F, 3.45F, 0.9F, 0.96F)
        .texOffs(199,168).addBox(-6.3F, 2.3F, -0.48F, 1.95F, 0.65F, 0.96F)
        .texOffs(214,168).addBox(-5.55F, 2.95F, -0.48F, 0.45F, 0.9F, 0.96F),
        PartPose.offsetAndRotation(0.0F, 4.35F, -0.12F, 0.0F, 0.0F, 0.0F));
    // The zero pose makes these coordinates read directly in axe_head space. Each 0.5-wide edge
    // box sits just beyond a blade row: for example, the row starting at -6.75 has its edge at
    // -7.25 to -6.75.
    axeHead.addOrReplaceChild("axe_edge", CubeListBuilder.create()
        .texOffs(225,168).addBox(-6.0F, -3.8F, -0.32F, 0.5F, 0.9F, 0.64F)
        .texOffs(236,168).addBox(-6.8F, -3.0F, -0.32F, 0.5F, 0.65F, 0.64F)
        .texOffs(247,168).addBox(-7.25F, -2.35F, -0.32F, 0.5F, 0.9F, 0.64F)
        .texOffs(258,168).addBox(-6.75F, -1.45F, -0.32F, 0.5F, 0.95F, 0.64F)
        .texOffs(269,168).addBox(-6.35F, -0.55F, -0.32F, 0.5F, 1.3F, 0.64F)
        .texOffs(280,168).addBox(-6.75F, 0.6F, -0.32F, 0.5F, 0.95F, 0.64F)
        .texOffs(291,168).addBox(-7.25F, 1.45F, -0.32F, 0.5F, 0.9F, 0.64F)
        .texOffs(302,168).addBox(-6.8F, 2.3F, -0.32F, 0.5F, 0.65F, 0.64F)
        .texOffs(313,168).addBox(-6.0F, 2.95F, -0.32F, 0.5F, 0.9F, 0.64F)
        .texOffs(324,168).addBox(-6.35F, -3.15F, -0.62F, 0.9F, 0.35F, 0.2F)
        .texOffs(335,168).addBox(-6.35F, 2.75F, -0.62F, 0.9F, 0.35F, 0.2F),
        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    axeHead.addOrReplaceChild("axe_rivet", CubeListBuilder.create().texOffs(346,168).addBox(-0.46F, -0.39F, -1.01F, 0.92F, 0.78F, 0.25F).texOffs(357,168).addBox(-0.46F, -0.39F, 0.76F, 0.92F, 0.78F, 0.25F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    axe.addOrReplaceChild("axe_grip_wrap", CubeListBuilder.create().texOffs(368,168).addBox(-0.72F, -0.84F, -0.71F, 1.44F, 0.46F, 1.42F).texOffs(382,168).addBox(-0.72F, 0.4F, -0.71F, 1.44F, 0.43F, 1.42F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    axeHead.addOrReplaceChild("axe_hammered_rim", CubeListBuilder.create().texOffs(396,168).addBox(-3.83F, -2.11F, -0.66F, 1.82F, 0.23F, 1.32F).texOffs(411,168).addBox(-3.83F, 1.9F, -0.66F, 1.82F, 0.23F, 1.32F).texOffs(426,168).addBox(-3.28F, -0.31F, -0.97F, 0.50F, 0.62F, 0.20F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    axeHead.addOrReplaceChild("iron_axe_fang", CubeListBuilder.create().texOffs(436,168).addBox(-3.0F, -2.18F, -0.59F, 1.7F, 0.8F, 1.18F).texOffs(450,168).addBox(-3.72F, -2.65F, -0.35F, 1.06F, 0.6F, 0.7F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    // Added to the same right hand as the axe, so the hand always carries both in the mesh. The
    // staff box spans y -12 to 7.
    rightHand.addOrReplaceChild("shaman_staff", CubeListBuilder.create().texOffs(813,48).addBox(-0.58F, -12.0F, -0.57F, 1.16F, 19.0F, 1.14F).texOffs(826,48).addBox(-1.5F, -13.0F, -1.05F, 3.0F, 2.2F, 2.1F).texOffs(845,48).addBox(-0.52F, -14.6F, -0.54F, 1.04F, 1.82F, 1.08F), PartPose.offsetAndRotation(0.0F, 0.90F, -0.12F, 0.0F, 0.0F, -0.03F));

    // Leg pivots are root children at y 10.75, ±2.65 to each side. Shin and foot then stack 5.72
    // and 5.55 lower, putting the foot pivot 11.27 below the hip before rotations.
    PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create()
        .texOffs(858,48).addBox(-2.18F, -0.3F, -1.92F, 4.36F, 6.65F, 3.84F)
        .texOffs(883,48).addBox(-2.35F, -0.15F, -2.05F, 4.7F, 1.45F, 4.1F),
        PartPose.offsetAndRotation(2.65F, 10.75F, 0.2F, 0.0F, 0.0F, 0.05F));
    leftLeg.addOrReplaceChild("left_thigh_plate", CubeListBuilder.create().texOffs(909,48).addBox(-2.38F, -0.5F, -0.38F, 4.76F, 2.35F, 0.78F).texOffs(929,48).addBox(-2.05F, 1.4F, -0.42F, 4.1F, 0.48F, 0.86F), PartPose.offsetAndRotation(0.0F, 1.3F, -2.05F, -0.12F, 0.0F, 0.06F));
    PartDefinition leftShin = leftLeg.addOrReplaceChild("left_shin", CubeListBuilder.create().texOffs(947,48).addBox(-1.8F, -0.12F, -1.67F, 3.6F, 6.1F, 3.34F).texOffs(969,48).addBox(-2.08F, 1.15F, -1.96F, 4.16F, 3.3F, 3.92F), PartPose.offsetAndRotation(0.0F, 5.72F, 0.0F, 0.08F, 0.0F, 0.0F));
    leftShin.addOrReplaceChild("left_shin_bands", CubeListBuilder.create().texOffs(994,48).addBox(-2.16F, -0.35F, -2.03F, 4.32F, 0.8F, 4.06F).texOffs(4,77).addBox(-2.15F, 2.3F, -2.02F, 4.3F, 0.62F, 4.04F), PartPose.offsetAndRotation(0.0F, 1.4F, -0.05F, 0.0F, 0.0F, 0.0F));
    // The last three boxes are small blocks at z -3.02, ahead of the foot's front at -2.85. Their
    // x positions are spaced about 1.3 apart across the toe.
    leftShin.addOrReplaceChild("left_foot", CubeListBuilder.create().texOffs(29,77).addBox(-2.2F, -0.4F, -2.25F, 4.4F, 2.05F, 4.8F).texOffs(56,77).addBox(-2.32F, 0.55F, -2.85F, 4.64F, 1.1F, 5.36F).texOffs(84,77).addBox(-1.65F, 0.78F, -3.02F, 0.76F, 0.56F, 1.2F).texOffs(96,77).addBox(-0.35F, 0.78F, -3.02F, 0.76F, 0.56F, 1.2F).texOffs(108,77).addBox(0.96F, 0.78F, -3.02F, 0.76F, 0.56F, 1.2F), PartPose.offsetAndRotation(0.0F, 5.55F, -0.45F, 0.0F, 0.0F, 0.0F));

    PartDefinition rightLeg = root.addOrReplaceChild("right_leg", CubeListBuilder.create()
        .texOffs(120,77).addBox(-2.18F, -0.3F, -1.92F, 4.36F, 6.65F, 3.84F)
        .texOffs(145,77).addBox(-2.35F, -0.15F, -2.05F, 4.7F, 1.45F, 4.1F),
        PartPose.offsetAndRotation(-2.65F, 10.75F, 0.2F, 0.0F, 0.0F, -0.05F));
    rightLeg.addOrReplaceChild("right_thigh_plate", CubeListBuilder.create().texOffs(171,77).addBox(-2.38F, -0.5F, -0.38F, 4.76F, 2.35F, 0.78F).texOffs(191,77).addBox(-2.05F, 1.4F, -0.42F, 4.1F, 0.48F, 0.86F), PartPose.offsetAndRotation(0.0F, 1.3F, -2.05F, -0.12F, 0.0F, -0.06F));
    PartDefinition rightShin = rightLeg.addOrReplaceChild("right_shin", CubeListBuilder.create().texOffs(209,77).addBox(-1.8F, -0.12F, -1.67F, 3.6F, 6.1F, 3.34F).texOffs(231,77).addBox(-2.08F, 1.15F, -1.96F, 4.16F, 3.3F, 3.92F), PartPose.offsetAndRotation(0.0F, 5.72F, 0.0F, 0.08F, 0.0F, 0.0F));
    rightShin.addOrReplaceChild("right_shin_bands", CubeListBuilder.create().texOffs(256,77).addBox(-2.16F, -0.35F, -2.03F, 4.32F, 0.8F, 4.06F).texOffs(281,77).addBox(-2.15F, 2.3F, -2.02F, 4.3F, 0.62F, 4.04F), PartPose.offsetAndRotation(0.0F, 1.4F, -0.05F, 0.0F, 0.0F, 0.0F));
    rightShin.addOrReplaceChild("right_foot", CubeListBuilder.create().texOffs(306,77).addBox(-2.2F, -0.4F, -2.25F, 4.4F, 2.05F, 4.8F).texOffs(333,77).addBox(-2.32F, 0.55F, -2.85F, 4.64F, 1.1F, 5.36F).texOffs(361,77).addBox(-1.65F, 0.78F, -3.02F, 0.76F, 0.56F, 1.2F).texOffs(373,77).addBox(-0.35F, 0.78F, -3.02F, 0.76F, 0.56F, 1.2F).texOffs(385,77).addBox(0.96F, 0.78F, -3.02F, 0.76F, 0.56F, 1.2F), PartPose.offsetAndRotation(0.0F, 5.55F, -0.45F, 0.0F, 0.0F, 0.0F));

    // Added after the legs but still children of axeHead. Their pivots at x -5.54 and y ±2.68
    // place them near the blade's upper and lower corners.
    axeHead.addOrReplaceChild("axe_upper_bevel", CubeListBuilder.create().texOffs(244,118).addBox(-1.65F, -0.68F, -0.57F, 2.85F, 0.87F, 1.14F).texOffs(260,118).addBox(-0.94F, -1.10F, -0.45F, 1.83F, 0.53F, 0.90F), PartPose.offsetAndRotation(-5.54F, -2.68F, -0.02F, 0.0F, 0.0F, -0.18F));
    axeHead.addOrReplaceChild("axe_lower_bevel", CubeListBuilder.create().texOffs(274,118).addBox(-1.65F, -0.17F, -0.57F, 2.85F, 0.86F, 1.14F).texOffs(290,118).addBox(-0.90F, 0.57F, -0.45F, 1.83F, 0.51F, 0.90F), PartPose.offsetAndRotation(-5.54F, 2.68F, -0.02F, 0.0F, 0.0F, 0.17F));

    axeHead.addOrReplaceChild("axe_spine", CubeListBuilder.create().texOffs(304,118).addBox(-0.80F, -1.62F, -0.88F, 1.65F, 3.25F, 1.76F).texOffs(319,118).addBox(0.51F, -0.75F, -0.65F, 0.69F, 1.50F, 1.30F), PartPose.offsetAndRotation(0.56F, 0.0F, 0.04F, 0.0F, 0.0F, 0.0F));

    // Attached to the right hand, not the axe, so these stay with the hand even if the axe part is
    // moved on its own.
    rightHand.addOrReplaceChild("axe_grip_fingers", CubeListBuilder.create().texOffs(331,118).addBox(-0.84F, -0.15F, -0.30F, 0.47F, 1.35F, 0.67F).texOffs(342,118).addBox(-0.22F, -0.12F, -0.30F, 0.47F, 1.37F, 0.67F).texOffs(353,118).addBox(0.40F, -0.10F, -0.30F, 0.44F, 1.31F, 0.67F), PartPose.offsetAndRotation(0.0F, 0.65F, -1.65F, 0.0F, 0.0F, 0.0F));

    // The captain parts reuse UV corners already used elsewhere: 525,48 and 557,48 from
    // iron_right_shoulder, and 436,168 and 450,168 from iron_axe_fang. Painting those texture
    // regions changes both sets of parts.
    leftHand.addOrReplaceChild("captain_left_knuckle", CubeListBuilder.create().texOffs(525,48).addBox(-2.45F, -0.55F, -2.65F, 4.9F, 3.45F, 1.25F).texOffs(557,48).addBox(-2.20F, -0.30F, -3.05F, 4.4F, 0.78F, 0.55F).texOffs(436,168).addBox(-1.75F, -0.38F, -3.35F, 0.72F, 0.72F, 0.65F).texOffs(450,168).addBox(-0.36F, -0.38F, -3.35F, 0.72F, 0.72F, 0.65F).texOffs(436,168).addBox(1.03F, -0.38F, -3.35F, 0.72F, 0.72F, 0.65F), PartPose.offsetAndRotation(0.0F, 0.10F, 0.0F, 0.0F, 0.0F, 0.0F));
    rightHand.addOrReplaceChild("captain_right_knuckle", CubeListBuilder.create().texOffs(525,48).addBox(-2.45F, -0.55F, -2.65F, 4.9F, 3.45F, 1.25F).texOffs(557,48).addBox(-2.20F, -0.30F, -3.05F, 4.4F, 0.78F, 0.55F).texOffs(436,168).addBox(-1.75F, -0.38F, -3.35F, 0.72F, 0.72F, 0.65F).texOffs(450,168).addBox(-0.36F, -0.38F, -3.35F, 0.72F, 0.72F, 0.65F).texOffs(436,168).addBox(1.03F, -0.38F, -3.35F, 0.72F, 0.72F, 0.65F), PartPose.offsetAndRotation(0.0F, 0.10F, 0.0F, 0.0F, 0.0F, 0.0F));
    // Reuses the iron_helmet UV corners 363,28 and 398,28. captain_chest below likewise reuses
    // iron_chest's 554,28 and 581,28.
    head.addOrReplaceChild("captain_crest", CubeListBuilder.create().texOffs(363,28).addBox(-0.95F, -4.8F, -0.7F, 1.9F, 5.1F, 1.4F).texOffs(398,28).addBox(-0.7F, -6.3F, -0.48F, 1.4F, 1.8F, 0.96F), PartPose.offsetAndRotation(0.0F, -4.9F, 1.15F, -0.08F, 0.0F, 0.0F));
    torso.addOrReplaceChild("captain_chest", CubeListBuilder.create().texOffs(554,28).addBox(-4.65F, -2.15F, -0.48F, 9.3F, 2.15F, 0.92F).texOffs(581,28).addBox(-3.75F, -0.1F, -0.42F, 7.5F, 2.65F, 0.84F).texOffs(525,48).addBox(-0.62F, -2.55F, -0.7F, 1.24F, 5.4F, 0.42F), PartPose.offsetAndRotation(0.0F, -2.95F, -3.9F, 0.02F, 0.0F, 0.0F));
    leftShoulder.addOrReplaceChild("captain_left_shoulder", CubeListBuilder.create().texOffs(525,48).addBox(-3.65F, -1.75F, -3.15F, 7.3F, 1.45F, 6.3F).texOffs(557,48).addBox(-3.10F, -0.35F, -3.0F, 6.2F, 1.3F, 6.0F).texOffs(436,168).addBox(-0.55F, -3.45F, -0.7F, 1.1F, 1.95F, 1.4F), PartPose.offsetAndRotation(0.0F, -0.65F, -0.05F, 0.0F, 0.0F, -0.08F));
    rightShoulder.addOrReplaceChild("captain_right_shoulder", CubeListBuilder.create().texOffs(525,48).addBox(-4.05F, -2.0F, -3.35F, 8.1F, 1.55F, 6.7F).texOffs(557,48).addBox(-3.40F, -0.48F, -3.15F, 6.8F, 1.42F, 6.3F).texOffs(450,168).addBox(-0.60F, -4.1F, -0.76F, 1.2F, 2.35F, 1.52F), PartPose.offsetAndRotation(0.0F, -0.80F, -0.10F, 0.0F, 0.0F, 0.10F));
    axeHead.addOrReplaceChild("captain_axe_spike", CubeListBuilder.create().texOffs(436,168).addBox(0.2F, -1.3F, -0.7F, 2.6F, 2.6F, 1.4F).texOffs(450,168).addBox(2.45F, -0.72F, -0.48F, 2.35F, 1.44F, 0.96F), PartPose.offsetAndRotation(0.45F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    // This branch is the only difference between the two public factories. Both pass the same 1024
    // by 1024 texture size that every texOffs above is laid out against.
    return common ? WelveniaCommonMobRemake.layer(mesh, "orc", 1024, 1024) : LayerDefinition.create(mesh, 1024, 1024);
  }

  /**
   * The default tint from super is passed in with the state, so WelveniaSoldierClient.tint
   * receives both values.
   */
  @Override
  protected int getModelTint(WelveniaOrcRenderState state) {
    return WelveniaSoldierClient.tint(state, super.getModelTint(state));
  }
}
