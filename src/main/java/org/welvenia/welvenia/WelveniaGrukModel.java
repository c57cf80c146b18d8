/*
 * Builds and animates a goblin mesh on top of the standard humanoid skeleton. createBodyLayer adds
 * the accessories (helmet, scarf, pouches, cleaver, shield and so on) as children of the head,
 * body and arms, and the constructor fetches them again by the same string names. setupAnim starts
 * from the humanoid pose, adds a hunched stance and small idle sways, then lets each active flag
 * on the render state override the arms and add extra lean. Because the flag blocks run in a fixed
 * order, a later active flag wins wherever two of them assign the same rotation.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public final class WelveniaGrukModel extends HumanoidModel<WelveniaGoblinRenderState> {
    /**
     * Each accessory part is attached to a humanoid bone, so it follows that bone's animation
     * without any extra code.
     */
    private final ModelPart crookedHelmet;
    private final ModelPart brokenSpike;
    private final ModelPart noseGuard;
    private final ModelPart scarf;
    private final ModelPart scrapPauldron;
    private final ModelPart chestStrap;
    private final ModelPart lootPouch;
    private final ModelPart coinPouch;
    private final ModelPart bombBag;
    private final ModelPart backBundle;
    private final ModelPart cleaver;
    private final ModelPart cleaverBlade;
    private final ModelPart shield;
    private final ModelPart shieldPatch;
    private final ModelPart shieldNails;

    public WelveniaGrukModel(ModelPart root) {
        // These names must match the names used in createBodyLayer exactly, or the child lookup
        // fails when the model is built.
        super(root);
        this.crookedHelmet = this.head.getChild("gruk_crooked_helmet");
        this.brokenSpike = this.crookedHelmet.getChild("gruk_broken_spike");
        this.noseGuard = this.head.getChild("gruk_nose_guard");
        this.scarf = this.body.getChild("gruk_scarf");
        this.scrapPauldron = this.body.getChild("gruk_scrap_pauldron");
        this.chestStrap = this.body.getChild("gruk_chest_strap");
        this.lootPouch = this.body.getChild("gruk_loot_pouch");
        this.coinPouch = this.body.getChild("gruk_coin_pouch");
        this.bombBag = this.body.getChild("gruk_bomb_bag");
        this.backBundle = this.body.getChild("gruk_back_bundle");
        this.cleaver = this.rightArm.getChild("gruk_cleaver");
        this.cleaverBlade = this.cleaver.getChild("gruk_cleaver_blade");
        this.shield = this.leftArm.getChild("gruk_dented_shield");
        this.shieldPatch = this.shield.getChild("gruk_shield_patch");
        this.shieldNails = this.shield.getChild("gruk_shield_nails");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F);
        PartDefinition root = mesh.getRoot();
        PartDefinition head = root.getChild("head");
        PartDefinition body = root.getChild("body");
        PartDefinition rightArm = root.getChild("right_arm");
        PartDefinition leftArm = root.getChild("left_arm");

        // Every accessory uses texture offsets from column 128 onward in the 256x256 sheet, which
        // keeps them clear of the standard humanoid layout in the top-left corner.
        PartDefinition crookedHelmet = head.addOrReplaceChild("gruk_crooked_helmet",
            CubeListBuilder.create()
                .texOffs(128, 0).addBox(-4.9F, -8.9F, -4.8F, 9.8F, 2.9F, 9.6F)
                .texOffs(128, 14).addBox(-5.2F, -6.7F, -4.9F, 3.1F, 2.1F, 9.8F),
            PartPose.offsetAndRotation(0.25F, 0.15F, 0.0F, 0.02F, 0.0F, 0.10F));
        // The spike is a child of the helmet, so its offset and its -0.44 roll are measured from
        // the helmet's tilted frame, not from the head.
        crookedHelmet.addOrReplaceChild("gruk_broken_spike",
            CubeListBuilder.create()
                .texOffs(176, 0).addBox(0.0F, -1.0F, -1.0F, 3.4F, 2.0F, 2.0F)
                .texOffs(188, 0).addBox(2.8F, -0.65F, -0.65F, 1.7F, 1.3F, 1.3F),
            PartPose.offsetAndRotation(4.0F, -7.1F, 0.1F, 0.0F, -0.10F, -0.44F));
        head.addOrReplaceChild("gruk_nose_guard",
            CubeListBuilder.create()
                .texOffs(128, 24).addBox(-1.0F, -0.7F, -0.75F, 2.0F, 2.3F, 1.2F),
            PartPose.offsetAndRotation(-0.55F, -3.0F, -4.55F, 0.08F, 0.0F, 0.10F));

        body.addOrReplaceChild("gruk_scarf",
            CubeListBuilder.create()
                .texOffs(184, 48).addBox(-4.6F, -0.9F, -2.65F, 9.2F, 2.1F, 5.3F)
                .texOffs(184, 56).addBox(2.2F, 0.6F, 2.2F, 2.0F, 6.0F, 0.8F),
            PartPose.offsetAndRotation(0.0F, 0.3F, 0.0F, 0.02F, 0.0F, -0.03F));
        // The baked -0.12 roll only holds until setupAnim runs, because setupAnim assigns this
        // part's zRot outright each frame.
        body.addOrReplaceChild("gruk_scrap_pauldron",
            CubeListBuilder.create()
                .texOffs(128, 48).addBox(-1.0F, -1.8F, -3.7F, 5.8F, 4.0F, 7.4F)
                .texOffs(154, 48).addBox(3.5F, -2.9F, -0.7F, 1.8F, 2.4F, 1.4F),
            PartPose.offsetAndRotation(4.2F, 1.6F, 0.0F, 0.0F, 0.0F, -0.12F));
        body.addOrReplaceChild("gruk_chest_strap",
            CubeListBuilder.create()
                .texOffs(128, 65).addBox(-1.1F, -1.0F, -2.45F, 2.2F, 13.0F, 0.8F)
                .texOffs(136, 65).addBox(-4.2F, 8.1F, -2.55F, 8.4F, 2.3F, 0.9F),
            PartPose.offsetAndRotation(-0.5F, 0.5F, 0.0F, 0.0F, 0.0F, -0.40F));
        body.addOrReplaceChild("gruk_loot_pouch",
            CubeListBuilder.create()
                .texOffs(128, 76).addBox(-2.2F, -2.0F, -1.6F, 4.4F, 4.2F, 3.2F),
            PartPose.offsetAndRotation(4.5F, 9.0F, 0.9F, 0.0F, 0.0F, -0.10F));
        body.addOrReplaceChild("gruk_coin_pouch",
            CubeListBuilder.create()
                .texOffs(144, 76).addBox(-1.7F, -1.6F, -1.3F, 3.4F, 3.4F, 2.6F),
            PartPose.offsetAndRotation(-4.4F, 9.8F, -0.4F, 0.0F, 0.0F, 0.12F));
        body.addOrReplaceChild("gruk_bomb_bag",
            CubeListBuilder.create()
                .texOffs(184, 76).addBox(-2.2F, -2.0F, -1.8F, 4.4F, 4.5F, 3.6F)
                .texOffs(201, 76).addBox(-0.8F, -3.0F, -0.8F, 1.6F, 1.3F, 1.6F),
            PartPose.offsetAndRotation(-4.9F, 6.3F, 2.0F, 0.0F, 0.0F, 0.18F));
        body.addOrReplaceChild("gruk_back_bundle",
            CubeListBuilder.create()
                .texOffs(128, 106).addBox(-3.1F, -2.5F, -1.2F, 6.2F, 6.0F, 2.4F)
                .texOffs(150, 106).addBox(-0.7F, -5.4F, -0.6F, 1.4F, 3.1F, 1.2F),
            PartPose.offsetAndRotation(0.8F, 5.7F, 3.0F, -0.05F, 0.0F, 0.06F));

        // The handle runs from y -0.8 to 11.5 below the right-arm pivot, and the blade below is
        // placed at 10.8 so that it sits at the end of the handle.
        PartDefinition cleaver = rightArm.addOrReplaceChild("gruk_cleaver",
            CubeListBuilder.create()
                .texOffs(128, 136).addBox(-0.8F, -0.8F, -0.7F, 1.6F, 12.3F, 1.4F),
            PartPose.offsetAndRotation(0.2F, 7.0F, 0.0F, 0.18F, 0.0F, 0.10F));
        cleaver.addOrReplaceChild("gruk_cleaver_blade",
            CubeListBuilder.create()
                .texOffs(128, 158).addBox(-3.5F, -5.5F, -1.15F, 7.0F, 7.0F, 2.3F)
                .texOffs(152, 158).addBox(1.8F, -6.8F, -0.95F, 2.2F, 2.0F, 1.9F),
            PartPose.offsetAndRotation(0.0F, 10.8F, 0.0F, 0.0F, 0.0F, -0.18F));

        PartDefinition shield = leftArm.addOrReplaceChild("gruk_dented_shield",
            CubeListBuilder.create()
                .texOffs(128, 180).addBox(-1.0F, -5.9F, -4.8F, 2.0F, 11.8F, 9.6F),
            PartPose.offsetAndRotation(1.0F, 5.1F, -1.2F, 0.0F, 0.0F, 0.03F));
        shield.addOrReplaceChild("gruk_shield_patch",
            CubeListBuilder.create()
                .texOffs(184, 180).addBox(-1.25F, -2.4F, -2.8F, 2.5F, 5.0F, 5.6F),
            PartPose.offsetAndRotation(-0.25F, 0.8F, 0.6F, 0.0F, 0.0F, 0.18F));
        // Without a new texOffs call, the last two nail boxes reuse offset 224,180 and sample the
        // same texels as the first one.
        shield.addOrReplaceChild("gruk_shield_nails",
            CubeListBuilder.create()
                .texOffs(224, 180).addBox(-1.45F, -0.6F, -0.6F, 2.9F, 1.2F, 1.2F)
                .addBox(-1.45F, -3.8F, 2.3F, 2.9F, 1.0F, 1.0F)
                .addBox(-1.45F, 3.0F, -2.7F, 2.9F, 1.0F, 1.0F),
            PartPose.offset(0.0F, 0.0F, 0.0F));

        return LayerDefinition.create(mesh, 256, 256);
    }

    @Override
    public void setupAnim(WelveniaGoblinRenderState state) {
        // The += and -= tweaks below are added to whatever the humanoid setup chose this frame,
        // such as walk swing and head look, rather than replacing it.
        super.setupAnim(state);

        // Hiding the hat layer keeps the outer head overlay from showing through the helmet.
        this.hat.visible = false;
        this.body.xRot += 0.13F;
        this.body.zRot += 0.025F;
        this.head.xRot -= 0.06F;
        this.head.zRot -= 0.035F;
        this.rightArm.xRot -= 0.28F;
        this.rightArm.zRot += 0.22F;
        this.leftArm.xRot -= 0.62F;
        this.leftArm.yRot -= 0.18F;
        this.leftArm.zRot -= 0.25F;

        // Sine at 0.16 rad per tick repeats about every 39 ticks, swinging the head by at most
        // 0.025 rad.
        float idleSway = Mth.sin(state.ageInTicks * 0.16F) * 0.025F;
        this.head.yRot += idleSway;
        // These accessory rotations are assigned, not added, so they replace the baked poses from
        // createBodyLayer each frame; the pauldron, for example, moves from -0.12 to -0.10 ±
        // 0.015.
        this.scrapPauldron.zRot = -0.10F + Mth.sin(state.ageInTicks * 0.07F) * 0.015F;
        this.scarf.xRot = 0.02F + Mth.sin(state.ageInTicks * 0.06F) * 0.025F;
        this.lootPouch.zRot = Mth.sin(state.ageInTicks * 0.11F) * 0.035F;
        // Mirroring the loot pouch at 80% makes the two pouches sway in opposite directions
        // without a second sine.
        this.coinPouch.zRot = -this.lootPouch.zRot * 0.8F;
        this.bombBag.zRot = 0.18F + Mth.sin(state.ageInTicks * 0.09F) * 0.025F;

        // Guard raises the shield arm to fixed values, which discards both the walk swing and the
        // stance offsets applied above.
        if (state.grukGuardActive) {
            this.body.xRot += 0.10F;
            this.head.yRot += 0.16F;
            this.leftArm.xRot = -1.30F;
            this.leftArm.yRot = -0.72F;
            this.leftArm.zRot = -0.08F;
            this.rightArm.xRot = -0.46F;
        }

        // Several of the flag blocks assign rightArm.xRot and leftArm.xRot, so when more than one
        // is active the last active block in this order decides the arms; with guard and pocket
        // sand both set, rightArm.xRot ends at -1.38.
        if (state.grukDirtyTrickActive) {
            this.body.xRot += 0.28F;
            this.body.yRot += 0.10F;
            this.head.xRot -= 0.13F;
            this.rightArm.xRot = -0.92F;
            this.leftArm.xRot = -0.74F;
        }

        // Feigning swings both arms forward to positive angles and tips the head down, unlike the
        // other flags, which raise the arms.
        if (state.grukFeigning) {
            this.body.xRot += 0.42F;
            this.body.zRot += 0.08F;
            this.head.xRot += 0.28F;
            this.rightArm.xRot = 0.72F;
            this.leftArm.xRot = 0.58F;
        }

        if (state.grukPocketSandActive) {
            this.body.xRot += 0.19F;
            this.body.yRot -= 0.20F;
            this.rightArm.xRot = -1.38F;
            this.rightArm.yRot = -0.72F;
            this.leftArm.xRot = -0.92F;
        }

        // Body lean adds up across flags, so dirty trick plus backstab leans the body forward by
        // an extra 0.28 + 0.33 = 0.61 rad.
        if (state.grukBackstabActive) {
            this.body.xRot += 0.33F;
            this.body.yRot += 0.08F;
            this.head.xRot -= 0.16F;
            this.rightArm.xRot = -0.88F;
            this.rightArm.zRot = 0.52F;
            this.leftArm.xRot = -0.60F;
        }

        // Final raid adds to the pose already set instead of overriding it, so it layers over any
        // other active flag.
        if (state.grukFinalRaid) {
            // At 0.48 rad per tick the chant repeats about every 13 ticks, and the head rolls
            // opposite to the yaw at 35% of its size.
            float chant = Mth.sin(state.ageInTicks * 0.48F) * 0.075F;
            this.body.xRot += 0.11F;
            this.head.yRot += chant;
            this.head.zRot -= chant * 0.35F;
            this.leftArm.xRot -= 0.14F;
            this.rightArm.zRot += 0.08F;
        }

        // Every accessory is made visible again each frame, so any visibility change made
        // elsewhere lasts at most until the next setupAnim call.
        this.crookedHelmet.visible = true;
        this.brokenSpike.visible = true;
        this.noseGuard.visible = true;
        this.scarf.visible = true;
        this.scrapPauldron.visible = true;
        this.chestStrap.visible = true;
        this.lootPouch.visible = true;
        this.coinPouch.visible = true;
        this.bombBag.visible = true;
        this.backBundle.visible = true;
        this.cleaver.visible = true;
        this.cleaverBlade.visible = true;
        this.shield.visible = true;
        this.shieldPatch.visible = true;
        this.shieldNails.visible = true;
    }
}
