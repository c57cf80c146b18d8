/*
 * Builds and poses the client-side goblin humanoid model. The static createBodyLayer starts from
 * the vanilla humanoid mesh and adds every role's gear, the gruk boss armour and all weapons as
 * named child parts. The constructor then looks those parts up by the same names, and nested parts
 * are reached through their parent. On each frame setupAnim runs the base humanoid pose and shows
 * or hides gear from the role and boss flags. It then adds lean offsets or sets absolute arm
 * angles for each active behaviour flag, applies morale last, and passes the state to the shared
 * remake rig.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class WelveniaGoblinModel extends HumanoidModel<WelveniaGoblinRenderState> {
	public static final ModelLayerLocation GOBLIN_LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "goblin"), "main");
	public static final ModelLayerLocation GRUK_LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("welvenia", "gruk"), "main");
	/**
	 * Holds the same instance as GOBLIN_LAYER, so code that uses this name gets the goblin mesh,
	 * not the gruk one.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = GOBLIN_LAYER;
	/**
	 * Built from the same baked root as this model. Its animate call runs at the very end of
	 * setupAnim, so anything it writes to shared parts replaces the values set here.
	 */
	private final WelveniaCommonMobRemake.Rig remake;
	private final ModelPart scoutGoggle;
	private final ModelPart scoutHood;
	private final ModelPart scoutScarf;
	private final ModelPart bruteJawGuard;
	private final ModelPart bruteBackPlate;
	private final ModelPart brow;
	private final ModelPart jaw;
	private final ModelPart leftTusk;
	private final ModelPart rightTusk;
	private final ModelPart grukFaceGuard;
	private final ModelPart grukHelmet;
	private final ModelPart alertCrest;
	private final ModelPart shoulderLeft;
	private final ModelPart raiderPauldron;
	private final ModelPart raiderKnifeStrap;
	private final ModelPart shoulderRight;
	private final ModelPart chestPlate;
	private final ModelPart backpack;
	private final ModelPart lootPouch;
	private final ModelPart backTrophy;
	private final ModelPart bandolier;
	private final ModelPart bombSatchel;
	private final ModelPart grukNeckGuard;
	private final ModelPart grukJawArmor;
	private final ModelPart grukWarlordPauldron;
	private final ModelPart grukTrophyRack;
	private final ModelPart grukCloak;
	private final ModelPart grukBossBadge;
	private final ModelPart grukCleaverHead;
	private final ModelPart grukShieldRim;
	private final ModelPart dagger;
	private final ModelPart scoutHorn;
	private final ModelPart cleaver;
	private final ModelPart shield;
	private final ModelPart shieldSpikes;

	/**
	 * The root must be baked from a layer that declares every child name looked up below,
	 * including the nested ones. Each lookup goes through the part the child was attached to in
	 * createBodyLayer, so renaming or reparenting a part there means changing the matching line
	 * here.
	 */
	public WelveniaGoblinModel(ModelPart root) {
		super(root);
		this.remake = new WelveniaCommonMobRemake.Rig(root, "goblin");
		this.scoutGoggle = head.getChild("scout_goggle");
		this.scoutHood = head.getChild("scout_hood");
		this.scoutScarf = body.getChild("scout_scarf");
		this.bruteJawGuard = head.getChild("brute_jaw_guard");
		this.bruteBackPlate = body.getChild("brute_back_plate");
		this.brow = head.getChild("brow");
		this.jaw = head.getChild("jaw");
		// The tusks hang off the jaw rather than the head, so any rotation of the jaw carries them
		// along.
		this.leftTusk = jaw.getChild("left_tusk");
		this.rightTusk = jaw.getChild("right_tusk");
		this.grukFaceGuard = head.getChild("gruk_face_guard");
		this.grukHelmet = head.getChild("gruk_helmet");
		// The crest is a child of the helmet. It is only meaningful while the helmet is also
		// shown, and setupAnim ties both to grukBoss.
		this.alertCrest = grukHelmet.getChild("alert_crest");
		this.shoulderLeft = body.getChild("shoulder_left");
		this.raiderPauldron = body.getChild("raider_pauldron");
		this.raiderKnifeStrap = body.getChild("raider_knife_strap");
		this.shoulderRight = body.getChild("shoulder_right");
		this.chestPlate = body.getChild("chest_plate");
		this.backpack = body.getChild("backpack");
		this.lootPouch = body.getChild("loot_pouch");
		this.backTrophy = body.getChild("back_trophy");
		this.bandolier = body.getChild("bandolier");
		this.bombSatchel = body.getChild("bomb_satchel");
		this.grukNeckGuard = body.getChild("gruk_neck_guard");
		this.grukJawArmor = head.getChild("gruk_jaw_armor");
		this.grukWarlordPauldron = body.getChild("gruk_warlord_pauldron");
		this.grukTrophyRack = body.getChild("gruk_trophy_rack");
		this.grukCloak = body.getChild("gruk_cloak");
		this.grukBossBadge = body.getChild("gruk_boss_badge");
		this.grukCleaverHead = rightArm.getChild("gruk_cleaver_head");
		this.grukShieldRim = leftArm.getChild("gruk_shield_rim");
		this.dagger = rightArm.getChild("dagger");
		this.scoutHorn = rightArm.getChild("scout_horn");
		this.cleaver = rightArm.getChild("cleaver");
		this.shield = leftArm.getChild("shield");
		this.shieldSpikes = shield.getChild("shield_spikes");
	}

	/**
	 * Returns the goblin mesh from createBodyLayer unchanged.
	 */
	public static LayerDefinition createGoblinLayer() {
		return createBodyLayer();
	}

	/**
	 * Delegates to WelveniaGrukModel's own builder, so the gruk layer's geometry is defined there,
	 * not in createBodyLayer below.
	 */
	public static LayerDefinition createGrukLayer() {
		return WelveniaGrukModel.createBodyLayer();
	}

	/**
	 * Every part for every role and for the boss is baked into one mesh. Parts are not added or
	 * removed per entity; setupAnim only flips their visible flags. The vanilla head, body and arm
	 * definitions are fetched so the extras attach to them and follow their rotations.
	 * CubeListBuilder.texOffs sets the UV origin for every following addBox until it is called
	 * again, so boxes chained after one texOffs share that texture region.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F);
		PartDefinition root = mesh.getRoot();
		PartDefinition headDef = root.getChild("head");
		PartDefinition bodyDef = root.getChild("body");
		PartDefinition rightArmDef = root.getChild("right_arm");
		PartDefinition leftArmDef = root.getChild("left_arm");
		// Goblin common body shape.
		headDef.addOrReplaceChild("left_ear", CubeListBuilder.create().texOffs(64, 0).addBox(0.0F, -2.0F, -0.5F, 4.0F, 4.0F, 1.0F), PartPose.offsetAndRotation(3.5F, -4.5F, 0.0F, 0.0F, 0.0F, -0.24F));
		// Mirrors the left ear. The box extends toward negative x instead of positive, the z roll
		// changes sign from -0.24 to 0.24, and mirror() flips the shared texture at 64,0.
		headDef.addOrReplaceChild("right_ear", CubeListBuilder.create().texOffs(64, 0).mirror().addBox(-4.0F, -2.0F, -0.5F, 4.0F, 4.0F, 1.0F), PartPose.offsetAndRotation(-3.5F, -4.5F, 0.0F, 0.0F, 0.0F, 0.24F));
		headDef.addOrReplaceChild("nose", CubeListBuilder.create().texOffs(74, 0).addBox(-1.0F, -1.0F, -3.0F, 2.0F, 2.0F, 3.0F), PartPose.offset(0.0F, -3.3F, -4.0F));
		headDef.addOrReplaceChild("scout_goggle", CubeListBuilder.create().texOffs(86, 0).addBox(-1.2F, -1.2F, -0.6F, 2.4F, 2.4F, 1.0F), PartPose.offset(1.75F, -4.7F, -4.15F));
		headDef.addOrReplaceChild("scout_hood", CubeListBuilder.create().texOffs(64, 82).addBox(-4.45F, -8.45F, -3.75F, 8.9F, 4.1F, 7.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.55F, -0.05F, 0.0F, 0.0F));
		// The two side bars both use UV 96,87, because the second texOffs call stays in effect for
		// both boxes that follow it.
		headDef.addOrReplaceChild("brute_jaw_guard", CubeListBuilder.create().texOffs(96, 82).addBox(-3.6F, -1.2F, -0.75F, 7.2F, 2.9F, 1.4F).texOffs(96, 87).addBox(-3.9F, -1.7F, -0.15F, 1.3F, 4.0F, 1.0F).addBox(2.6F, -1.7F, -0.15F, 1.3F, 4.0F, 1.0F), PartPose.offset(0.0F, -0.8F, -4.15F));
		headDef.addOrReplaceChild("brow", CubeListBuilder.create().texOffs(64, 72).addBox(-3.4F, -0.5F, -0.7F, 6.8F, 1.0F, 1.2F), PartPose.offsetAndRotation(0.0F, -5.25F, -4.0F, -0.1F, 0.0F, 0.0F));
		// The jaw definition is kept so the two tusks below can be parented to it.
		PartDefinition jawDef = headDef.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(76, 72).addBox(-3.1F, -1.2F, -1.5F, 6.2F, 2.7F, 2.4F), PartPose.offset(0.0F, -1.0F, -3.6F));
		jawDef.addOrReplaceChild("left_tusk", CubeListBuilder.create().texOffs(96, 72).addBox(-0.5F, -2.1F, -0.5F, 1.0F, 2.4F, 1.0F), PartPose.offsetAndRotation(2.15F, 0.5F, -1.15F, -0.25F, 0.0F, 0.08F));
		jawDef.addOrReplaceChild("right_tusk", CubeListBuilder.create().texOffs(96, 72).addBox(-0.5F, -2.1F, -0.5F, 1.0F, 2.4F, 1.0F), PartPose.offsetAndRotation(-2.15F, 0.5F, -1.15F, -0.25F, 0.0F, -0.08F));
		headDef.addOrReplaceChild("gruk_face_guard", CubeListBuilder.create().texOffs(104, 72).addBox(-4.35F, -3.2F, -0.7F, 2.1F, 5.5F, 1.2F), PartPose.offsetAndRotation(0.0F, -3.2F, -4.0F, 0.0F, 0.0F, 0.08F));
		headDef.addOrReplaceChild("gruk_jaw_armor", CubeListBuilder.create().texOffs(128, 4).addBox(-3.9F, -1.5F, -0.9F, 7.8F, 3.5F, 1.6F).texOffs(128, 12).addBox(-4.35F, -0.7F, -0.25F, 1.5F, 3.1F, 1.2F).addBox(2.85F, -0.7F, -0.25F, 1.5F, 3.1F, 1.2F), PartPose.offsetAndRotation(0.0F, -0.55F, -4.0F, -0.08F, 0.0F, 0.0F));
		// The helmet definition is kept as the parent for the horns, the brow plate and the crest.
		// Only the crest gets a field; the horns and brow plate have none and show whenever the
		// helmet does.
		PartDefinition helmetDef = headDef.addOrReplaceChild("gruk_helmet", CubeListBuilder.create().texOffs(64, 12).addBox(-5.2F, -2.4F, -5.0F, 10.4F, 3.6F, 10.0F), PartPose.offset(0.0F, -7.0F, 0.0F));
		helmetDef.addOrReplaceChild("left_horn", CubeListBuilder.create().texOffs(64, 26).addBox(0.0F, -1.2F, -1.2F, 5.6F, 2.4F, 2.4F), PartPose.offsetAndRotation(4.6F, -1.0F, 0.0F, 0.0F, -0.2F, -0.4F));
		helmetDef.addOrReplaceChild("right_horn", CubeListBuilder.create().texOffs(64, 26).mirror().addBox(-5.6F, -1.2F, -1.2F, 5.6F, 2.4F, 2.4F), PartPose.offsetAndRotation(-4.6F, -1.0F, 0.0F, 0.0F, 0.2F, 0.4F));
		helmetDef.addOrReplaceChild("brow_plate", CubeListBuilder.create().texOffs(112, 18).addBox(-3.5F, -0.7F, -0.8F, 7.0F, 1.4F, 1.4F), PartPose.offsetAndRotation(0.0F, 1.1F, -4.25F, 0.1F, 0.0F, 0.0F));
		helmetDef.addOrReplaceChild("alert_crest", CubeListBuilder.create().texOffs(112, 0).addBox(-0.75F, -5.0F, -0.75F, 1.5F, 5.0F, 1.5F), PartPose.offset(0.0F, -1.8F, 0.8F));
		bodyDef.addOrReplaceChild("shoulder_left", CubeListBuilder.create().texOffs(88, 16).addBox(-1.0F, -1.0F, -3.0F, 3.0F, 4.0F, 6.0F), PartPose.offset(4.0F, 1.5F, 0.0F));
		// The raider pauldron sits at x -4.4, on the same side as shoulder_right at -4.0, and uses
		// its own UV block at 64,96.
		bodyDef.addOrReplaceChild("raider_pauldron", CubeListBuilder.create().texOffs(64, 96).addBox(-1.0F, -1.4F, -3.3F, 4.2F, 3.6F, 6.6F).texOffs(64, 107).addBox(1.8F, -2.0F, -0.8F, 2.2F, 2.2F, 1.6F), PartPose.offsetAndRotation(-4.4F, 1.3F, 0.0F, 0.0F, 0.0F, -0.1F));
		bodyDef.addOrReplaceChild("shoulder_right", CubeListBuilder.create().texOffs(88, 16).mirror().addBox(-2.0F, -1.0F, -3.0F, 3.0F, 4.0F, 6.0F), PartPose.offset(-4.0F, 1.5F, 0.0F));
		bodyDef.addOrReplaceChild("chest_plate", CubeListBuilder.create().texOffs(106, 16).addBox(-4.5F, 0.0F, -2.7F, 9.0F, 8.0F, 1.0F), PartPose.offset(0.0F, 1.0F, 0.0F));
		bodyDef.addOrReplaceChild("backpack", CubeListBuilder.create().texOffs(64, 34).addBox(-3.0F, -4.0F, 0.0F, 6.0F, 8.0F, 3.0F), PartPose.offset(0.0F, 5.0F, 2.0F));
		// The scarf reuses UV 64,82, the same origin as scout_hood. The second box is a dangling
		// tail placed toward the back at z 2.0.
		bodyDef.addOrReplaceChild("scout_scarf", CubeListBuilder.create().texOffs(64, 82).addBox(-4.2F, -0.8F, -2.65F, 8.4F, 1.8F, 5.3F).texOffs(82, 88).addBox(2.2F, 0.4F, 2.0F, 2.0F, 5.8F, 0.8F), PartPose.offsetAndRotation(0.0F, 1.2F, 0.0F, 0.02F, 0.0F, -0.03F));
		// The back plate reuses the chest plate's UV at 106,16 and is offset to z 2.35 so it sits
		// behind the torso.
		bodyDef.addOrReplaceChild("brute_back_plate", CubeListBuilder.create().texOffs(106, 16).addBox(-4.6F, 0.0F, -0.5F, 9.2F, 8.4F, 1.0F).texOffs(112, 26).addBox(-2.2F, 7.3F, -0.75F, 4.4F, 2.1F, 1.5F), PartPose.offset(0.0F, 1.0F, 2.35F));
		// The strap's blade box reuses UV 64,52, the same region as the dagger on the right arm.
		bodyDef.addOrReplaceChild("raider_knife_strap", CubeListBuilder.create().texOffs(86, 96).addBox(-0.7F, -5.0F, -0.45F, 1.4F, 10.0F, 0.9F).texOffs(64, 52).addBox(-1.0F, 3.5F, -0.7F, 2.0F, 5.5F, 1.4F), PartPose.offsetAndRotation(2.1F, 5.0F, 2.15F, 0.0F, 0.0F, 0.42F));
		bodyDef.addOrReplaceChild("loot_pouch", CubeListBuilder.create().texOffs(110, 34).addBox(-1.8F, -1.6F, -1.2F, 3.6F, 3.2F, 2.4F), PartPose.offsetAndRotation(3.9F, 9.1F, 1.0F, 0.0F, 0.0F, -0.16F));
		bodyDef.addOrReplaceChild("back_trophy", CubeListBuilder.create().texOffs(96, 42).addBox(-1.1F, -7.0F, -0.8F, 2.2F, 9.0F, 1.6F).texOffs(104, 42).addBox(-3.0F, -7.8F, -1.0F, 6.0F, 2.2F, 2.0F), PartPose.offsetAndRotation(-2.6F, 4.0F, 2.4F, 0.12F, 0.0F, -0.2F));
		bodyDef.addOrReplaceChild("bandolier", CubeListBuilder.create().texOffs(86, 96).addBox(-1.0F, -5.2F, -0.55F, 2.0F, 11.2F, 1.1F), PartPose.offsetAndRotation(-0.4F, 5.1F, -2.25F, 0.0F, 0.0F, -0.48F));
		bodyDef.addOrReplaceChild("bomb_satchel", CubeListBuilder.create().texOffs(94, 96).addBox(-2.0F, -2.0F, -1.4F, 4.0F, 4.2F, 2.8F).texOffs(110, 96).addBox(-1.1F, -3.0F, -0.9F, 2.2F, 1.5F, 1.8F), PartPose.offsetAndRotation(-4.3F, 9.0F, 0.9F, 0.0F, 0.0F, 0.12F));
		bodyDef.addOrReplaceChild("gruk_neck_guard", CubeListBuilder.create().texOffs(64, 112).addBox(-4.8F, -1.0F, -3.2F, 9.6F, 3.3F, 6.4F).texOffs(96, 112).addBox(-5.5F, -0.5F, -1.3F, 11.0F, 1.5F, 2.6F), PartPose.offsetAndRotation(0.0F, 0.1F, 0.1F, -0.08F, 0.0F, 0.0F));
		bodyDef.addOrReplaceChild("gruk_warlord_pauldron", CubeListBuilder.create().texOffs(128, 24).addBox(-1.6F, -2.0F, -4.2F, 6.8F, 5.4F, 8.4F).texOffs(158, 24).addBox(3.6F, -4.2F, -1.0F, 2.0F, 3.8F, 2.0F).texOffs(166, 24).addBox(4.2F, -6.1F, -0.7F, 1.4F, 2.5F, 1.4F), PartPose.offsetAndRotation(4.35F, 1.0F, 0.0F, 0.0F, 0.0F, -0.12F));
		bodyDef.addOrReplaceChild("gruk_trophy_rack", CubeListBuilder.create().texOffs(128, 48).addBox(-4.8F, -7.4F, -0.7F, 1.2F, 11.0F, 1.4F).addBox(3.6F, -7.4F, -0.7F, 1.2F, 11.0F, 1.4F).texOffs(136, 48).addBox(-5.0F, -7.9F, -0.9F, 10.0F, 1.5F, 1.8F).texOffs(160, 48).addBox(-5.8F, -9.1F, -1.4F, 2.6F, 2.6F, 2.8F).addBox(3.2F, -9.1F, -1.4F, 2.6F, 2.6F, 2.8F), PartPose.offsetAndRotation(0.0F, 5.4F, 3.1F, 0.04F, 0.0F, 0.0F));
		bodyDef.addOrReplaceChild("gruk_cloak", CubeListBuilder.create().texOffs(128, 72).addBox(-4.8F, -0.5F, -0.35F, 9.6F, 10.8F, 0.7F).texOffs(150, 72).addBox(-4.6F, 9.6F, -0.3F, 2.8F, 3.8F, 0.6F).addBox(1.5F, 9.6F, -0.3F, 3.0F, 2.8F, 0.6F), PartPose.offsetAndRotation(0.0F, 1.2F, 2.45F, 0.1F, 0.0F, 0.0F));
		bodyDef.addOrReplaceChild("gruk_boss_badge", CubeListBuilder.create().texOffs(176, 72).addBox(-1.8F, -1.8F, -0.45F, 3.6F, 3.6F, 0.9F).texOffs(188, 72).addBox(-0.55F, -3.4F, -0.4F, 1.1F, 2.0F, 0.8F), PartPose.offsetAndRotation(1.6F, 5.1F, -2.7F, -0.05F, 0.0F, 0.1F));
		// The belt, like the ears and nose, has no field and is never toggled, so it shows on
		// every goblin.
		bodyDef.addOrReplaceChild("belt", CubeListBuilder.create().texOffs(84, 34).addBox(-4.3F, -1.0F, -2.3F, 8.6F, 2.0F, 4.6F), PartPose.offset(0.0F, 10.5F, 0.0F));
		rightArmDef.addOrReplaceChild("dagger", CubeListBuilder.create().texOffs(64, 52).addBox(-0.7F, -1.0F, -0.8F, 1.4F, 8.0F, 1.6F), PartPose.offsetAndRotation(-1.0F, 8.0F, -0.3F, 0.0F, 0.0F, 0.18F));
		rightArmDef.addOrReplaceChild("scout_horn", CubeListBuilder.create().texOffs(112, 8).addBox(-1.2F, -1.2F, -1.2F, 2.4F, 5.0F, 2.4F).texOffs(120, 8).addBox(-1.8F, 2.6F, -1.8F, 3.6F, 2.4F, 3.6F), PartPose.offsetAndRotation(-1.0F, 7.0F, -0.7F, 0.25F, 0.0F, 0.0F));
		rightArmDef.addOrReplaceChild("cleaver", CubeListBuilder.create().texOffs(72, 52).addBox(-1.1F, -2.0F, -0.9F, 2.2F, 11.0F, 1.8F).texOffs(82, 52).addBox(-1.6F, 4.0F, -1.0F, 4.6F, 6.0F, 2.0F), PartPose.offsetAndRotation(-1.0F, 7.0F, -0.4F, 0.0F, 0.0F, 0.12F));
		rightArmDef.addOrReplaceChild("gruk_cleaver_head", CubeListBuilder.create().texOffs(128, 112).addBox(-2.1F, -1.5F, -1.55F, 6.6F, 7.8F, 3.1F).texOffs(154, 112).addBox(3.5F, -0.4F, -1.25F, 2.8F, 5.3F, 2.5F).texOffs(166, 112).addBox(-2.5F, 5.2F, -1.2F, 2.0F, 2.6F, 2.4F), PartPose.offsetAndRotation(-1.3F, 11.0F, -0.4F, 0.0F, 0.0F, 0.1F));
		// The shield definition is kept as the parent for its spikes and boss plate. The boss
		// plate has no field, so it follows the shield's visibility alone.
		PartDefinition shieldDef = leftArmDef.addOrReplaceChild("shield", CubeListBuilder.create().texOffs(96, 52).addBox(-0.8F, -5.0F, -4.0F, 1.6F, 10.0F, 8.0F), PartPose.offset(1.6F, 4.5F, -1.6F));
		shieldDef.addOrReplaceChild("shield_spikes", CubeListBuilder.create().texOffs(120, 52).addBox(-2.6F, -0.7F, -0.7F, 2.6F, 1.4F, 1.4F).addBox(-2.6F, -4.0F, -0.7F, 2.6F, 1.4F, 1.4F).addBox(-2.6F, 2.6F, -0.7F, 2.6F, 1.4F, 1.4F), PartPose.offsetAndRotation(-0.6F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		shieldDef.addOrReplaceChild("boss_plate", CubeListBuilder.create().texOffs(112, 104).addBox(-1.0F, -2.6F, -2.7F, 0.9F, 5.2F, 5.4F), PartPose.offset(-0.2F, 0.0F, 0.0F));
		// The rim uses exactly the shield's offset of 1.6, 4.5, -1.6 so it lines up with it. It is
		// a sibling on the arm, not a child of the shield, and is toggled through its own field.
		leftArmDef.addOrReplaceChild("gruk_shield_rim", CubeListBuilder.create().texOffs(176, 112).addBox(-1.25F, -7.0F, -5.3F, 2.1F, 1.5F, 10.6F).addBox(-1.25F, 5.5F, -5.3F, 2.1F, 1.5F, 10.6F).texOffs(176, 138).addBox(-1.25F, -5.5F, -5.3F, 2.1F, 11.0F, 1.4F).addBox(-1.25F, -5.5F, 3.9F, 2.1F, 11.0F, 1.4F).texOffs(196, 138).addBox(-1.6F, -2.2F, -2.2F, 2.5F, 4.4F, 4.4F), PartPose.offsetAndRotation(1.6F, 4.5F, -1.6F, 0.0F, 0.0F, 0.0F));
		// Hands the finished mesh to the shared helper with the "goblin" key and a 256 by 256
		// texture size, which covers UV origins as high as 196,138.
		return WelveniaCommonMobRemake.layer(mesh, "goblin", 256, 256);
	}

	@Override
	public void setupAnim(WelveniaGoblinRenderState state) {
		// The base humanoid pose is set first. Every += below is an offset from it, and every
		// plain = throws away the walk or look angle for that axis.
		super.setupAnim(state);
		// The boss flag overrides the role. For example, combatRole 1 with grukBoss set makes all
		// three role booleans false. A combatRole other than 0, 1 or 2 with no boss also leaves
		// all three false.
		boolean isScout = state.combatRole == 1 && !state.grukBoss;
		boolean isBrute = state.combatRole == 2 && !state.grukBoss;
		boolean isRaider = state.combatRole == 0 && !state.grukBoss;
		// Visibility stays on the parts between calls, so every toggle is assigned on every frame.
		// Otherwise gear shown for one goblin would carry over to the next.
		this.scoutGoggle.visible = isScout;
		this.scoutHood.visible = isScout;
		this.scoutScarf.visible = isScout;
		this.bruteJawGuard.visible = isBrute;
		this.bruteBackPlate.visible = isBrute;
		this.backpack.visible = isScout;
		this.brow.visible = true;
		this.jaw.visible = true;
		this.leftTusk.visible = true;
		this.rightTusk.visible = true;
		this.grukFaceGuard.visible = state.grukBoss;
		this.grukHelmet.visible = state.grukBoss;
		// Needs the boss flag and an alert level of at least 2. At level 1 the helmet shows
		// without its crest.
		this.alertCrest.visible = state.grukBoss && state.grukAlertLevel >= 2;
		this.shoulderLeft.visible = isBrute;
		this.raiderPauldron.visible = isRaider;
		this.raiderKnifeStrap.visible = isRaider;
		// Brutes get both plain shoulders. Raiders get only the right one plus their pauldron, and
		// scouts and the boss get neither.
		this.shoulderRight.visible = isRaider || isBrute;
		this.chestPlate.visible = isBrute || state.grukBoss;
		this.lootPouch.visible = isRaider || isScout;
		this.backTrophy.visible = state.grukBoss;
		this.bandolier.visible = isRaider || isScout;
		// Shown for raiders, scouts and the boss, and hidden only for brutes and for a non-boss
		// goblin with no known role.
		this.bombSatchel.visible = isRaider || isScout || state.grukBoss;
		this.grukNeckGuard.visible = state.grukBoss;
		this.grukJawArmor.visible = state.grukBoss;
		this.grukWarlordPauldron.visible = state.grukBoss;
		this.grukTrophyRack.visible = state.grukBoss;
		this.grukCloak.visible = state.grukBoss;
		this.grukBossBadge.visible = state.grukBoss;
		this.grukCleaverHead.visible = state.grukBoss;
		this.grukShieldRim.visible = state.grukBoss;
		// Hidden for the boss, for brutes and whenever scoutAlarmActive is set, whatever the role.
		// A scout with the alarm up swaps the dagger for the horn on the next line.
		this.dagger.visible = !state.grukBoss && !isBrute && !state.scoutAlarmActive;
		this.scoutHorn.visible = isScout && state.scoutAlarmActive;
		this.cleaver.visible = isBrute || state.grukBoss;
		this.shield.visible = state.grukBoss;
		this.shieldSpikes.visible = state.grukBoss;
		this.hat.visible = false;
		// Sets the default hunch in radians. A regular goblin leans its body 0.12 and tilts its
		// head back 0.06, while the boss stands nearly upright at 0.03 and 0.02.
		this.body.xRot += state.grukBoss ? 0.03F : 0.12F;
		this.head.xRot -= state.grukBoss ? 0.02F : 0.06F;
		// Scouts lean a further 0.1 on top of the 0.12 default.
		if (isScout) {
			this.body.xRot += 0.1F;
			// The alarm pose sets absolute arm angles, replacing the walk swing, and adds a 0.18
			// head turn.
			if (state.scoutAlarmActive) {
				this.rightArm.xRot = -1.48F;
				this.rightArm.yRot = -0.25F;
				this.leftArm.xRot = -0.35F;
				this.head.yRot += 0.18F;
			}
			// Dodge is checked after alarm, so when both are set the dodge's arm xRot and zRot
			// values win. The alarm's rightArm.yRot of -0.25 and head turn remain. Body lean
			// accumulates: with both set it is the base plus 0.12 + 0.1 + 0.28 = 0.5.
			if (state.scoutDodgeActive) {
				this.body.xRot += 0.28F;
				this.head.xRot -= 0.18F;
				this.rightArm.xRot = 0.55F;
				this.leftArm.xRot = 0.42F;
				this.rightArm.zRot = 0.18F;
				this.leftArm.zRot = -0.16F;
			}
		}
		if (isRaider && state.raiderAmbushActive) {
			this.body.xRot += 0.24F;
			this.head.xRot -= 0.14F;
			this.rightArm.xRot = -1.02F;
			this.rightArm.yRot = -0.38F;
			this.rightArm.zRot = 0.28F;
			this.leftArm.xRot = 0.24F;
		}
		// The brute's resting offsets are additive. Each active move then sets absolute arm xRot
		// values, which discard the -0.28 and +0.18 here.
		if (isBrute) {
			this.rightArm.xRot -= 0.28F;
			this.leftArm.xRot += 0.18F;
			// The intercept widens the arms by adding to zRot. A later stomp or charge overwrites
			// that zRot with absolute values.
			if (state.bruteInterceptActive) {
				this.body.xRot += 0.08F;
				this.rightArm.zRot += 0.36F;
				this.leftArm.zRot -= 0.38F;
				this.rightArm.xRot = -0.44F;
				this.leftArm.xRot = -0.30F;
			}
			// Body and head changes from intercept, stomp and charge stack. With all three set the
			// body leans 0.08 - 0.10 + 0.32 = 0.30 beyond the base, while the arms take the charge
			// angles because that check runs last.
			if (state.bruteStompActive) {
				this.body.xRot -= 0.10F;
				this.head.xRot += 0.08F;
				this.rightArm.xRot = -1.18F;
				this.leftArm.xRot = -0.82F;
				this.rightArm.zRot = 0.18F;
				this.leftArm.zRot = -0.18F;
			}
			if (state.bruteChargeActive) {
				this.body.xRot += 0.32F;
				this.head.xRot -= 0.22F;
				this.rightArm.xRot = -0.95F;
				this.leftArm.xRot = -0.72F;
				this.rightArm.zRot = 0.24F;
				this.leftArm.zRot = -0.24F;
			}
		}
		if (state.grukBoss) {
			this.body.xRot -= 0.025F;
			this.head.xRot += 0.035F;
			this.rightArm.zRot += 0.10F;
			this.leftArm.zRot -= 0.12F;
			// Replaces the mesh's 0.1 cloak tilt with a sway between 0.055 and 0.105 radians. The
			// period is about 2π / 0.06 ≈ 105 ticks.
			this.grukCloak.xRot = 0.08F + Mth.sin(state.ageInTicks * 0.06F) * 0.025F;
			// Absolute assignment, so the rack swings within ±0.018 radians, with a period of
			// about 140 ticks, instead of drifting.
			this.grukTrophyRack.zRot = Mth.sin(state.ageInTicks * 0.045F) * 0.018F;
			// Sets the boss's raised-shield stance as offsets, which the absolute arm angles in
			// the move branches below can replace.
			this.leftArm.xRot -= 0.32F;
			this.leftArm.yRot -= 0.18F;
			this.rightArm.xRot -= 0.18F;
			// The moves are checked in a fixed order: guard, dirty trick, feigning, pocket sand,
			// backstab. When several are active, the last absolute arm value assigned wins, while
			// body and head offsets add up.
			if (state.grukGuardActive) {
				this.leftArm.xRot = -1.18F;
				this.leftArm.yRot = -0.50F;
				this.leftArm.zRot = -0.16F;
				this.rightArm.xRot = -0.62F;
				this.body.yRot = 0.10F;
			}
			if (state.grukDirtyTrickActive) {
				this.body.xRot += 0.20F;
				this.head.xRot -= 0.10F;
				// A head shake of ±0.10 radians with a period of about 35 ticks, added on top of
				// any earlier head yaw.
				this.head.yRot += Mth.sin(state.ageInTicks * 0.18F) * 0.10F;
				this.rightArm.xRot = -0.95F;
				this.leftArm.xRot = -0.52F;
			}
			// The only branch that adds to head.xRot, tipping the head down 0.28, and that swings
			// both arms to positive xRot.
			if (state.grukFeigning) {
				this.body.xRot += 0.34F;
				this.head.xRot += 0.28F;
				this.rightArm.xRot = 0.52F;
				this.rightArm.zRot = 0.18F;
				this.leftArm.xRot = 0.48F;
				this.leftArm.yRot = 0.10F;
			}
			if (state.grukPocketSandActive) {
				this.body.xRot += 0.14F;
				this.body.yRot -= 0.12F;
				this.rightArm.xRot = -1.22F;
				this.rightArm.yRot = -0.62F;
				this.rightArm.zRot = 0.30F;
				this.leftArm.xRot = -0.74F;
				this.head.xRot -= 0.08F;
			}
			if (state.grukBackstabActive) {
				this.body.xRot += 0.31F;
				this.body.yRot += 0.10F;
				this.head.xRot -= 0.16F;
				this.rightArm.xRot = -0.88F;
				this.rightArm.zRot = 0.42F;
				this.leftArm.xRot = -0.42F;
				this.leftArm.yRot = -0.24F;
			}
			// Adds only offsets and never absolute values, so the raid pulse stacks on whichever
			// move pose is active. The pulse of ±0.08 repeats about every 28.6 ticks, and the
			// right arm's zRot gains between 0.12 and 0.28.
			if (state.grukFinalRaid) {
				float raidPulse = Mth.sin(state.ageInTicks * 0.22F) * 0.08F;
				this.body.xRot += 0.15F;
				this.head.xRot += raidPulse;
				this.rightArm.zRot += 0.20F + raidPulse;
				this.leftArm.zRot -= 0.10F;
			}
		}
		// Applies to every role, the boss included, and is purely additive on top of the role and
		// move poses. Rallied is checked first, so a state with both morale flags set takes only
		// the rallied offsets.
		if (state.moraleRallied) {
			this.body.xRot -= 0.05F;
			this.rightArm.xRot -= 0.18F;
		} else if (state.moraleShaken) {
			this.body.xRot += 0.15F;
			this.head.xRot += 0.12F;
			this.rightArm.xRot += 0.22F;
			this.leftArm.xRot += 0.22F;
		}
		// Runs after every pose change above, so any angle or visibility the rig writes replaces
		// the values set in this method.
		this.remake.animate(state);
	}
}
