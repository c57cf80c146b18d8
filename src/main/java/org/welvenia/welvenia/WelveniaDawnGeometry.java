/*
 * Builds a fresh part tree for a jointed figure and returns it as a layer definition read against
 * a 512 by 512 texture. Joints such as hips, torso, armr, forer, sword, wing and braid carry only
 * an offset and a rotation in radians, with y growing downward as in the game's model space. Child
 * parts with a zero pose and a 0.5 scale hold the boxes, so box numbers are written at twice their
 * rendered size. Because addOrReplaceChild returns the part it makes, each parent must exist
 * before its children, and a chained call nests the second part under the first.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds no state and exposes one package-private static builder, so code in the same package gets
 * the layer by calling bake instead of creating an instance.
 */
final class WelveniaDawnGeometry {
    /**
     * The private constructor, with the final modifier, keeps the class from being instantiated or
     * extended.
     */
    private WelveniaDawnGeometry() {
    }

    // Builds the part hierarchy; the "surf" children hold the cubes at half scale.
    static LayerDefinition bake() {
        // A new mesh is built on every call, so no parts are shared between results. Every part
        // below is reachable from root.getRoot(), and the same root goes to LayerDefinition.create
        // at the end, so all parts must be added before that return. Parts that later parts hang
        // from are kept in locals; leaf parts are added through chained calls without a variable.
        MeshDefinition root = new MeshDefinition();
        // The figure joint is the only direct child of the mesh root, and its offset of 24 puts
        // its origin 24 units below the root pivot. Every other offset is relative to a parent, so
        // hips end up at y 24 - 14 = 10 and moving figure moves the whole model.
        PartDefinition figure = root.getRoot().addOrReplaceChild("figure", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Like the other joints, hips has an empty cube list and only places its children. A
        // part's own offset is not scaled by its own scale, so joint positions here are real model
        // units while box numbers under the surf parts are doubled.
        PartDefinition hips = figure.addOrReplaceChild("hips", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -14.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Torso sits 0.6 above hips, at y 9.4 in root space. Every part added to torso below,
        // including neck, both arms, the stole, the wing and the horizon segments, turns with it
        // when the torso is rotated.
        PartDefinition torso = hips.addOrReplaceChild("torso", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -0.6F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Neck is 15 above the torso pivot, at y -5.6 in root space, and holds no boxes; the head
        // geometry is added to it near the end through head_hi.
        PartDefinition neck = torso.addOrReplaceChild("neck", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -15.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The zero offset and rotation make the 0.5 scale act about the torso pivot itself. For
        // example, the first box spans y -28.2 to -21.2 as written but renders from -14.1 to
        // -10.6, which brackets the arm pivots placed at y -12.4. Each box still maps its written
        // width, height and depth in texels, so a 9-wide box draws 9 texels across 4.5 rendered
        // units.
        torso.addOrReplaceChild("surf0", CubeListBuilder.create()
        .texOffs(411, 100).addBox(-4.5F, -28.2F, -4.0F, 9.0F, 7.0F, 8.0F)
        .texOffs(447, 100).addBox(-8.0F, -26.7F, -4.5F, 16.0F, 6.0F, 9.0F)
        .texOffs(245, 53).addBox(-8.5F, -23.2F, -5.0F, 17.0F, 10.0F, 10.0F)
        .texOffs(89, 79).addBox(-7.5F, -13.8F, -4.5F, 15.0F, 9.0F, 9.0F)
        .texOffs(131, 135).addBox(-7.5F, -5.4F, -4.5F, 15.0F, 4.0F, 9.0F)
        .texOffs(181, 135).addBox(-8.3F, -27.3F, -4.9F, 5.0F, 3.0F, 10.0F)
        .texOffs(493, 165).addBox(-6.16F, -8.76F, -5.86F, 5.0F, 7.0F, 2.0F)
        .texOffs(447, 189).addBox(-7.4F, -2.98F, -5.8F, 6.0F, 4.0F, 2.0F)
        .texOffs(229, 135).addBox(4.1F, -27.3F, -4.9F, 5.0F, 3.0F, 10.0F)
        .texOffs(1, 178).addBox(1.24F, -8.76F, -5.86F, 5.0F, 7.0F, 2.0F)
        .texOffs(465, 189).addBox(2.08F, -2.98F, -5.8F, 6.0F, 4.0F, 2.0F)
        .texOffs(447, 178).addBox(-2.86F, -21.9F, -6.04F, 6.0F, 5.0F, 2.0F)
        .texOffs(211, 198).addBox(-2.24F, -21.28F, -6.38F, 5.0F, 4.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Added to hips rather than torso, so these boxes stay put when only the torso turns.
        // Halved, the first box spans y -1.9 to 1.6 around the hips pivot and the lowest box, from
        // 6.5 to 10.5 as written, ends 5.25 below it.
        hips.addOrReplaceChild("surf1", CubeListBuilder.create()
        .texOffs(1, 100).addBox(-7.5F, -3.8F, -4.5F, 15.0F, 7.0F, 9.0F)
        .texOffs(51, 100).addBox(-8.0F, 1.5F, -5.0F, 16.0F, 6.0F, 10.0F)
        .texOffs(205, 118).addBox(-8.5F, 6.5F, -5.0F, 17.0F, 4.0F, 10.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Since addOrReplaceChild returns the child it made, the chained call puts surf2 under
        // pivot1 rather than under torso, so pivot1's tilt of about -3 degrees around x and -29
        // degrees around z applies to the box. pivot3 below repeats this pose with x and the z
        // angle negated.
        torso.addOrReplaceChild("pivot1", CubeListBuilder.create(), PartPose.offsetAndRotation(-3.05F, -13.18F, -2.48F, -0.05236F, 0.0F, -0.50615F))
        .addOrReplaceChild("surf2", CubeListBuilder.create()
        .texOffs(341, 151).addBox(-2.2F, -1.3F, -0.7F, 5.0F, 9.0F, 2.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // The box starts at y -0.04 and grows along +y, so once halved it hangs about 5.5 units
        // from the pivot and the z rotation of about 14 degrees swings its lower end sideways.
        // pivot4 mirrors this pose across x = 0.
        torso.addOrReplaceChild("pivot2", CubeListBuilder.create(), PartPose.offsetAndRotation(-0.92F, -9.66F, -2.74F, -0.03491F, 0.0F, 0.24435F))
        .addOrReplaceChild("surf3", CubeListBuilder.create()
        .texOffs(213, 135).addBox(-2.0F, -0.04F, -0.8F, 5.0F, 11.0F, 2.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Same box size as surf2 under the mirrored pose; only the texture offset differs, so the
        // two sides read separate areas of the texture.
        torso.addOrReplaceChild("pivot3", CubeListBuilder.create(), PartPose.offsetAndRotation(3.05F, -13.18F, -2.48F, -0.05236F, 0.0F, 0.50615F))
        .addOrReplaceChild("surf4", CubeListBuilder.create()
        .texOffs(357, 151).addBox(-2.2F, -1.3F, -0.7F, 5.0F, 9.0F, 2.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Mirror of pivot2, with offset x and z angle negated and the box unchanged.
        torso.addOrReplaceChild("pivot4", CubeListBuilder.create(), PartPose.offsetAndRotation(0.92F, -9.66F, -2.74F, -0.03491F, 0.0F, -0.24435F))
        .addOrReplaceChild("surf5", CubeListBuilder.create()
        .texOffs(261, 135).addBox(-2.0F, -0.04F, -0.8F, 5.0F, 11.0F, 2.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // armr is kept in a local because forer and, through it, the sword hang from it; arml
        // further down uses the same numbers with x positive.
        PartDefinition armr = torso.addOrReplaceChild("armr", CubeListBuilder.create(), PartPose.offsetAndRotation(-5.57F, -12.4F, 0.0F, 0.0F, 0.0F, 0.0F));
        // forer sits 6.8 below armr, so turning armr carries forer, its boxes and the sword
        // attached to forer later.
        PartDefinition forer = armr.addOrReplaceChild("forer", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 6.8F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Halved, the first box covers y -0.93 to 2.57 and the second 2.32 to 7.32, so the two
        // overlap by 0.25 and the upper arm reaches about 0.5 past the forer pivot at 6.8,
        // overlapping the forearm boxes at the joint.
        armr.addOrReplaceChild("surf6", CubeListBuilder.create()
        .texOffs(261, 118).addBox(-3.5F, -1.86F, -3.5F, 7.0F, 7.0F, 7.0F)
        .texOffs(105, 100).addBox(-3.0F, 4.64F, -3.0F, 6.0F, 10.0F, 6.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Measured from the forer pivot, the boxes stack downward; the lowest, from 10.44 to
        // 15.44, ends 7.72 below the pivot once halved. The last, 1-deep box starts at z -3.8, 0.3
        // further toward -z than the 7-deep box it overlaps, so it stands out from that surface.
        forer.addOrReplaceChild("surf7", CubeListBuilder.create()
        .texOffs(205, 165).addBox(-3.0F, -1.3F, -3.0F, 6.0F, 4.0F, 6.0F)
        .texOffs(231, 165).addBox(-3.5F, -0.3F, -3.5F, 7.0F, 3.0F, 7.0F)
        .texOffs(291, 118).addBox(-3.5F, 2.3F, -3.5F, 7.0F, 7.0F, 7.0F)
        .texOffs(17, 178).addBox(-3.0F, 8.9F, -3.0F, 6.0F, 3.0F, 6.0F)
        .texOffs(475, 135).addBox(-3.5F, 10.44F, -3.5F, 7.0F, 5.0F, 7.0F)
        .texOffs(305, 198).addBox(-2.7F, 10.6F, -3.8F, 5.0F, 3.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // thighr is 2.2 to the -x side of the hips pivot and 0.1 along z; thighl below uses x 2.2,
        // so the legs pivot symmetrically.
        PartDefinition thighr = hips.addOrReplaceChild("thighr", CubeListBuilder.create(), PartPose.offsetAndRotation(-2.2F, 0.0F, 0.1F, 0.0F, 0.0F, 0.0F));
        // A separate shinr part lets the lower leg rotate on its own about a point 6.7 below the
        // thigh pivot.
        PartDefinition shinr = thighr.addOrReplaceChild("shinr", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 6.7F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Halved, the long box covers y -0.75 to 6.75, ending just past the shinr pivot at 6.7;
        // the 3-tall box lies inside its lower end.
        thighr.addOrReplaceChild("surf8", CubeListBuilder.create()
        .texOffs(457, 1).addBox(-4.0F, -1.5F, -4.0F, 8.0F, 15.0F, 8.0F)
        .texOffs(373, 151).addBox(-4.0F, 10.7F, -4.0F, 8.0F, 3.0F, 8.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Worked height: hips at 10 plus shinr's 6.7 gives 16.7, and the lowest boxes end at 14.5,
        // or 7.25 once halved, so the soles reach y 23.95 in root space, just 0.05 above the
        // figure origin at 24. Those two boxes span z -6.7 to 4.3, reaching further toward -z than
        // the rest of the leg.
        shinr.addOrReplaceChild("surf9", CubeListBuilder.create()
        .texOffs(277, 135).addBox(-3.5F, -1.5F, -3.5F, 7.0F, 6.0F, 7.0F)
        .texOffs(407, 151).addBox(-4.0F, 0.8F, -4.0F, 8.0F, 3.0F, 8.0F)
        .texOffs(131, 100).addBox(-3.5F, 3.24F, -3.5F, 7.0F, 9.0F, 7.0F)
        .texOffs(321, 118).addBox(-4.0F, 11.5F, -6.7F, 8.0F, 3.0F, 11.0F)
        .texOffs(1, 151).addBox(-4.0F, 13.5F, -6.7F, 8.0F, 1.0F, 11.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // skirtr is tilted about 5 degrees around z, and skirtl uses the negated angle and x. The
        // three boxes overlap by 0.42 in y (0 to 9, 8.58 to 17.58, 17.16 to 23.16) while widening
        // from 6 to 8, and each starts slightly further toward -z, so the overlapping parts never
        // share a face depth.
        hips.addOrReplaceChild("skirtr", CubeListBuilder.create(), PartPose.offsetAndRotation(-2.37F, -1.4F, -2.73F, 0.0F, 0.0F, 0.08727F))
        .addOrReplaceChild("surf10", CubeListBuilder.create()
        .texOffs(441, 151).addBox(-3.0F, 0.0F, -0.88F, 6.0F, 9.0F, 2.0F)
        .texOffs(459, 151).addBox(-3.5F, 8.58F, -0.92F, 7.0F, 9.0F, 2.0F)
        .texOffs(219, 178).addBox(-4.0F, 17.16F, -0.94F, 8.0F, 6.0F, 2.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // tailr sits 2.3 along +z from hips with the same 5-degree tilt as skirtr. Its boxes stack
        // with overlaps of 0.3 and 0.56 (0 to 10, 9.7 to 19.7, 19.14 to 23.14). taill mirrors it.
        hips.addOrReplaceChild("tailr", CubeListBuilder.create(), PartPose.offsetAndRotation(-2.2F, -0.8F, 2.3F, 0.0F, 0.0F, 0.08727F))
        .addOrReplaceChild("surf11", CubeListBuilder.create()
        .texOffs(41, 151).addBox(-2.8F, 0.0F, -0.1F, 6.0F, 10.0F, 2.0F)
        .texOffs(59, 151).addBox(-3.28F, 9.7F, -0.06F, 7.0F, 10.0F, 2.0F)
        .texOffs(483, 189).addBox(-3.68F, 19.14F, -0.06F, 8.0F, 4.0F, 2.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Same numbers as armr with x positive; its boxes under surf12 and surf13 copy surf6 and
        // surf7 in size and place but read other texture offsets.
        PartDefinition arml = torso.addOrReplaceChild("arml", CubeListBuilder.create(), PartPose.offsetAndRotation(5.57F, -12.4F, 0.0F, 0.0F, 0.0F, 0.0F));
        // forel mirrors forer, but nothing besides its box part is attached to it.
        PartDefinition forel = arml.addOrReplaceChild("forel", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 6.8F, 0.0F, 0.0F, 0.0F, 0.0F));
        arml.addOrReplaceChild("surf12", CubeListBuilder.create()
        .texOffs(361, 118).addBox(-3.5F, -1.86F, -3.5F, 7.0F, 7.0F, 7.0F)
        .texOffs(161, 100).addBox(-3.0F, 4.64F, -3.0F, 6.0F, 10.0F, 6.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        forel.addOrReplaceChild("surf13", CubeListBuilder.create()
        .texOffs(261, 165).addBox(-3.0F, -1.3F, -3.0F, 6.0F, 4.0F, 6.0F)
        .texOffs(287, 165).addBox(-3.5F, -0.3F, -3.5F, 7.0F, 3.0F, 7.0F)
        .texOffs(391, 118).addBox(-3.5F, 2.3F, -3.5F, 7.0F, 7.0F, 7.0F)
        .texOffs(43, 178).addBox(-3.0F, 8.9F, -3.0F, 6.0F, 3.0F, 6.0F)
        .texOffs(79, 151).addBox(-3.5F, 10.44F, -3.5F, 7.0F, 5.0F, 7.0F)
        .texOffs(319, 198).addBox(-2.7F, 10.6F, -3.8F, 5.0F, 3.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // thighl mirrors thighr at x 2.2, and its shin and boxes repeat the thighr set with their
        // own texture offsets.
        PartDefinition thighl = hips.addOrReplaceChild("thighl", CubeListBuilder.create(), PartPose.offsetAndRotation(2.2F, 0.0F, 0.1F, 0.0F, 0.0F, 0.0F));
        PartDefinition shinl = thighl.addOrReplaceChild("shinl", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 6.7F, 0.0F, 0.0F, 0.0F, 0.0F));
        thighl.addOrReplaceChild("surf14", CubeListBuilder.create()
        .texOffs(101, 53).addBox(-4.0F, -1.5F, -4.0F, 8.0F, 15.0F, 8.0F)
        .texOffs(479, 151).addBox(-4.0F, 10.7F, -4.0F, 8.0F, 3.0F, 8.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        shinl.addOrReplaceChild("surf15", CubeListBuilder.create()
        .texOffs(307, 135).addBox(-3.5F, -1.5F, -3.5F, 7.0F, 6.0F, 7.0F)
        .texOffs(1, 165).addBox(-4.0F, 0.8F, -4.0F, 8.0F, 3.0F, 8.0F)
        .texOffs(187, 100).addBox(-3.5F, 3.24F, -3.5F, 7.0F, 9.0F, 7.0F)
        .texOffs(421, 118).addBox(-4.0F, 11.5F, -6.7F, 8.0F, 3.0F, 11.0F)
        .texOffs(109, 151).addBox(-4.0F, 13.5F, -6.7F, 8.0F, 1.0F, 11.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // skirtl is kept in a local, unlike skirtr, because five children hang from it: its box
        // part and pivot5 to pivot8.
        PartDefinition skirtl = hips.addOrReplaceChild("skirtl", CubeListBuilder.create(), PartPose.offsetAndRotation(2.37F, -1.4F, -2.73F, 0.0F, 0.0F, -0.08727F));
        skirtl.addOrReplaceChild("surf16", CubeListBuilder.create()
        .texOffs(35, 165).addBox(-3.0F, 0.0F, -0.88F, 6.0F, 9.0F, 2.0F)
        .texOffs(53, 165).addBox(-3.5F, 8.58F, -0.92F, 7.0F, 9.0F, 2.0F)
        .texOffs(241, 178).addBox(-4.0F, 17.16F, -0.94F, 8.0F, 6.0F, 2.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // pivot5 tilts its 1 by 6 by 1 box about 25 degrees around z. Its texture offset sits at
        // the edge of the 512-wide sheet: a box unwraps to 2 × (depth + width) by depth + height
        // texels, here 4 by 7, so it uses u 507 to 510 and v 1 to 7.
        skirtl.addOrReplaceChild("pivot5", CubeListBuilder.create(), PartPose.offsetAndRotation(0.35F, 6.3F, -0.58F, 0.0F, 0.0F, 0.43633F))
        .addOrReplaceChild("surf17", CubeListBuilder.create()
        .texOffs(507, 1).addBox(-0.48F, -0.2F, -0.26F, 1.0F, 6.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // pivot6 to pivot8 share one box size, a z offset of -0.69 and a tilt of about 22 degrees;
        // their offsets step by -0.42 in x and +0.85 in y each time (0.46, 6.85 to 0.04, 7.7 to
        // -0.38, 8.55), so the three small bars line up along a diagonal.
        skirtl.addOrReplaceChild("pivot6", CubeListBuilder.create(), PartPose.offsetAndRotation(0.46F, 6.85F, -0.69F, 0.0F, 0.0F, 0.38397F))
        .addOrReplaceChild("surf18", CubeListBuilder.create()
        .texOffs(1, 206).addBox(-1.1F, -0.3F, -0.38F, 2.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        skirtl.addOrReplaceChild("pivot7", CubeListBuilder.create(), PartPose.offsetAndRotation(0.04F, 7.7F, -0.69F, 0.0F, 0.0F, 0.38397F))
        .addOrReplaceChild("surf19", CubeListBuilder.create()
        .texOffs(9, 206).addBox(-1.1F, -0.3F, -0.38F, 2.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        skirtl.addOrReplaceChild("pivot8", CubeListBuilder.create(), PartPose.offsetAndRotation(-0.38F, 8.55F, -0.69F, 0.0F, 0.0F, 0.38397F))
        .addOrReplaceChild("surf20", CubeListBuilder.create()
        .texOffs(17, 206).addBox(-1.1F, -0.3F, -0.38F, 2.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Mirror of tailr, with x and the z angle negated.
        hips.addOrReplaceChild("taill", CubeListBuilder.create(), PartPose.offsetAndRotation(2.2F, -0.8F, 2.3F, 0.0F, 0.0F, -0.08727F))
        .addOrReplaceChild("surf21", CubeListBuilder.create()
        .texOffs(149, 151).addBox(-2.8F, 0.0F, -0.1F, 6.0F, 10.0F, 2.0F)
        .texOffs(167, 151).addBox(-3.28F, 9.7F, -0.06F, 7.0F, 10.0F, 2.0F)
        .texOffs(1, 198).addBox(-3.68F, 19.14F, -0.06F, 8.0F, 4.0F, 2.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Two 24-tall strips, 12 once halved, hang from a point 12.72 above the torso pivot and
        // 2.18 along +z; as rendered they span x -3.68 to -1.18 and 1.08 to 3.58.
        torso.addOrReplaceChild("backstole", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -12.72F, 2.18F, 0.0F, 0.0F, 0.0F))
        .addOrReplaceChild("surf22", CubeListBuilder.create()
        .texOffs(425, 1).addBox(-7.36F, 0.0F, -0.04F, 5.0F, 24.0F, 2.0F)
        .texOffs(441, 1).addBox(2.16F, 0.0F, -0.04F, 5.0F, 24.0F, 2.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // sword hangs from forer, so it follows both armr and forer; its pivot is 5.6 below forer
        // and 0.9 toward -z.
        PartDefinition sword = forer.addOrReplaceChild("sword", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 5.6F, -0.9F, 0.0F, 0.0F, 0.0F));
        // The first boxes form a 3-wide shaft from -6.2 to 7.8 and a 16-wide crossbar at 6.76.
        // From 8.6 down the blade is an 8-wide piece, then pieces 6, 4 and 2 wide, each 4 tall and
        // all starting at x -4.06, so the +x edge steps inward. Halved, this blade runs 4.3 to
        // 19.3 below the sword pivot.
        sword.addOrReplaceChild("surf23", CubeListBuilder.create()
        .texOffs(227, 79).addBox(-1.5F, -6.2F, -1.5F, 3.0F, 14.0F, 3.0F)
        .texOffs(465, 178).addBox(-2.0F, -7.7F, -2.0F, 4.0F, 3.0F, 4.0F)
        .texOffs(1, 189).addBox(-8.0F, 6.76F, -2.0F, 16.0F, 3.0F, 4.0F)
        .texOffs(483, 178).addBox(-8.3F, 6.16F, -1.96F, 2.0F, 3.0F, 4.0F)
        .texOffs(497, 178).addBox(6.5F, 6.16F, -1.96F, 2.0F, 3.0F, 4.0F)
        .texOffs(263, 178).addBox(-2.5F, 7.44F, -2.2F, 5.0F, 4.0F, 4.0F)
        .texOffs(135, 53).addBox(-4.06F, 8.6F, -1.68F, 8.0F, 18.0F, 3.0F)
        .texOffs(43, 189).addBox(-4.06F, 26.6F, -1.68F, 6.0F, 4.0F, 3.0F)
        .texOffs(63, 189).addBox(-4.06F, 30.6F, -1.68F, 4.0F, 4.0F, 3.0F)
        .texOffs(79, 189).addBox(-4.06F, 34.6F, -1.68F, 2.0F, 4.0F, 3.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // ribbon is kept in a local because its box part and four tilted strips hang from it.
        PartDefinition ribbon = sword.addOrReplaceChild("ribbon", CubeListBuilder.create(), PartPose.offsetAndRotation(1.54F, 3.68F, -1.24F, 0.0F, 0.0F, 0.0F));
        ribbon.addOrReplaceChild("surf24", CubeListBuilder.create()
        .texOffs(23, 198).addBox(-1.34F, -1.14F, -0.92F, 3.0F, 3.0F, 3.0F)
        .texOffs(375, 198).addBox(-2.76F, -1.46F, -0.6F, 2.0F, 1.0F, 2.0F)
        .texOffs(385, 198).addBox(1.24F, -0.96F, -0.6F, 2.0F, 1.0F, 2.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // pivot9 and pivot10 share one pose, so surf25's 8-long strip and surf26's cap from y 7.4
        // to 9.4 turn together by about -20 degrees, the cap overlapping the strip's end by 0.6.
        // They need distinct names: adding a second child with an existing name to ribbon would
        // replace the first.
        ribbon.addOrReplaceChild("pivot9", CubeListBuilder.create(), PartPose.offsetAndRotation(0.16F, 0.15F, 0.0F, 0.0F, 0.0F, -0.34907F))
        .addOrReplaceChild("surf25", CubeListBuilder.create()
        .texOffs(69, 178).addBox(-0.96F, 0.0F, -0.6F, 2.0F, 8.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        ribbon.addOrReplaceChild("pivot10", CubeListBuilder.create(), PartPose.offsetAndRotation(0.16F, 0.15F, 0.0F, 0.0F, 0.0F, -0.34907F))
        .addOrReplaceChild("surf26", CubeListBuilder.create()
        .texOffs(395, 198).addBox(-1.24F, 7.4F, -0.6F, 3.0F, 2.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // pivot11 and pivot12 pair the same way at about 17 degrees the other way, with a 10-long
        // strip and a cap from 9.4 to 11.4 overlapping it by 0.6.
        ribbon.addOrReplaceChild("pivot11", CubeListBuilder.create(), PartPose.offsetAndRotation(0.4F, 0.15F, 0.0F, 0.0F, 0.0F, 0.29671F))
        .addOrReplaceChild("surf27", CubeListBuilder.create()
        .texOffs(505, 135).addBox(-0.96F, 0.0F, -0.94F, 2.0F, 10.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        ribbon.addOrReplaceChild("pivot12", CubeListBuilder.create(), PartPose.offsetAndRotation(0.4F, 0.15F, 0.0F, 0.0F, 0.0F, 0.29671F))
        .addOrReplaceChild("surf28", CubeListBuilder.create()
        .texOffs(405, 198).addBox(-1.24F, 9.4F, -0.94F, 3.0F, 2.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Halved and shifted by light's 4.3 offset, these boxes fill the blade's stepped edge: the
        // first, x 1.94 to 3.94 and y 18 to 22, renders 13.3 to 15.3 below the sword pivot, beside
        // surf23's 6-wide piece at x -4.06 to 1.94, 26.6 to 30.6 halved. Together the two parts
        // form a full 8-wide blade from 4.3 to 25.3, tapering to a point at 30.3; as its own named
        // part, light can be posed apart from surf23.
        sword.addOrReplaceChild("light", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 4.3F, 0.0F, 0.0F, 0.0F, 0.0F))
        .addOrReplaceChild("surf29", CubeListBuilder.create()
        .texOffs(91, 189).addBox(1.94F, 18.0F, -1.68F, 2.0F, 4.0F, 3.0F)
        .texOffs(103, 189).addBox(-0.06F, 22.0F, -1.68F, 4.0F, 4.0F, 3.0F)
        .texOffs(119, 189).addBox(-2.06F, 26.0F, -1.68F, 6.0F, 4.0F, 3.0F)
        .texOffs(1, 118).addBox(-4.06F, 30.0F, -1.68F, 8.0F, 12.0F, 3.0F)
        .texOffs(139, 189).addBox(-3.06F, 42.0F, -1.68F, 6.0F, 4.0F, 3.0F)
        .texOffs(37, 198).addBox(-2.06F, 46.0F, -1.68F, 4.0F, 3.0F, 3.0F)
        .texOffs(53, 198).addBox(-1.06F, 49.0F, -1.68F, 2.0F, 3.0F, 3.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // wing, pinion and tips form a three-joint chain: pinion sits 6.5 along x from wing and
        // tips 5.5 further. Feather parts attach at all three levels, so turning wing moves
        // everything, turning pinion moves its own feathers plus tips, and turning tips moves only
        // surf32, primary0, primary1 and secondary0.
        PartDefinition wing = torso.addOrReplaceChild("wing", CubeListBuilder.create(), PartPose.offsetAndRotation(3.54F, -12.1F, 3.2F, 0.0F, 0.0F, 0.0F));
        PartDefinition pinion = wing.addOrReplaceChild("pinion", CubeListBuilder.create(), PartPose.offsetAndRotation(6.5F, -0.62F, 0.15F, 0.0F, 0.0F, 0.0F));
        PartDefinition tips = pinion.addOrReplaceChild("tips", CubeListBuilder.create(), PartPose.offsetAndRotation(5.5F, -0.8F, 0.15F, 0.0F, 0.0F, 0.0F));
        // Halved, the bar spans x -0.15 to 6.85, just past the pinion pivot at 6.5; the three
        // 1-deep boxes start at z 2.36, 2.41 and 2.46, each 0.05 further along +z than the last.
        wing.addOrReplaceChild("surf30", CubeListBuilder.create()
        .texOffs(159, 189).addBox(-0.3F, -2.0F, -0.7F, 14.0F, 4.0F, 3.0F)
        .texOffs(251, 189).addBox(0.0F, -2.2F, 2.36F, 6.0F, 6.0F, 1.0F)
        .texOffs(187, 151).addBox(5.6F, -4.0F, 2.41F, 6.0F, 11.0F, 1.0F)
        .texOffs(241, 79).addBox(11.2F, -5.4F, 2.46F, 6.0F, 16.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // The bar ends at 5.85 once halved, past tips at 5.5; its three tall boxes continue the
        // 0.05 z steps from 2.51 to 2.61.
        pinion.addOrReplaceChild("surf31", CubeListBuilder.create()
        .texOffs(195, 189).addBox(-0.3F, -2.0F, -0.7F, 12.0F, 4.0F, 3.0F)
        .texOffs(491, 1).addBox(3.8F, -5.36F, 2.51F, 6.0F, 20.0F, 1.0F)
        .texOffs(409, 1).addBox(9.4F, -7.76F, 2.56F, 6.0F, 26.0F, 1.0F)
        .texOffs(153, 1).addBox(15.0F, -10.16F, 2.61F, 6.0F, 31.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Continuing the steps to 2.76 puts all nine tall boxes across the three bars at distinct
        // depths.
        tips.addOrReplaceChild("surf32", CubeListBuilder.create()
        .texOffs(227, 189).addBox(-0.3F, -2.0F, -0.7F, 8.0F, 4.0F, 3.0F)
        .texOffs(121, 1).addBox(9.6F, -11.16F, 2.66F, 6.0F, 35.0F, 1.0F)
        .texOffs(137, 1).addBox(15.2F, -12.36F, 2.71F, 6.0F, 34.0F, 1.0F)
        .texOffs(285, 1).addBox(20.8F, -10.16F, 2.76F, 4.0F, 27.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Each feather part chains boxes along +x that overlap the previous one by exactly 1 unit
        // (-0.1 to 8.9, then 7.9 to 16.9, and so on to 53.9), while the front face steps 0.02
        // toward +z per box, so overlaps never share a depth. The last three boxes are 1-unit
        // strips at z about -1.1, further toward -z than the blades. This pose tilts the chain
        // about -31 degrees.
        tips.addOrReplaceChild("primary0", CubeListBuilder.create(), PartPose.offsetAndRotation(-0.5F, -0.68F, -0.32F, 0.0F, 0.0F, -0.54105F))
        .addOrReplaceChild("surf33", CubeListBuilder.create()
        .texOffs(317, 165).addBox(-0.1F, -3.37437F, -0.84F, 9.0F, 8.0F, 2.0F)
        .texOffs(25, 118).addBox(7.9F, -6.62948F, -0.82F, 9.0F, 13.0F, 2.0F)
        .texOffs(139, 79).addBox(15.9F, -9.14681F, -0.8F, 9.0F, 16.0F, 2.0F)
        .texOffs(163, 79).addBox(23.9F, -10.48896F, -0.78F, 9.0F, 16.0F, 2.0F)
        .texOffs(257, 79).addBox(31.9F, -11.17929F, -0.76F, 7.0F, 15.0F, 2.0F)
        .texOffs(461, 118).addBox(37.9F, -10.92293F, -0.74F, 6.0F, 12.0F, 2.0F)
        .texOffs(77, 178).addBox(42.9F, -10.10112F, -0.72F, 5.0F, 8.0F, 1.0F)
        .texOffs(65, 198).addBox(46.9F, -9.4509F, -0.7F, 4.0F, 5.0F, 1.0F)
        .texOffs(415, 198).addBox(49.9F, -8.7328F, -0.68F, 4.0F, 2.0F, 1.0F)
        .texOffs(25, 206).addBox(5.0F, -1.247F, -1.12F, 10.0F, 1.0F, 1.0F)
        .texOffs(49, 206).addBox(14.0F, -2.9745F, -1.104F, 10.0F, 1.0F, 1.0F)
        .texOffs(73, 206).addBox(24.0F, -4.8085F, -1.088F, 10.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Same layout with one more unit of reach, the chain ending at 56.9, and a tilt of about
        // -12 degrees.
        tips.addOrReplaceChild("primary1", CubeListBuilder.create(), PartPose.offsetAndRotation(-1.25F, -0.05F, -0.57F, 0.0F, 0.0F, -0.20944F))
        .addOrReplaceChild("surf34", CubeListBuilder.create()
        .texOffs(73, 165).addBox(-0.1F, -3.61437F, -0.84F, 10.0F, 9.0F, 2.0F)
        .texOffs(277, 79).addBox(8.9F, -7.03448F, -0.82F, 9.0F, 15.0F, 2.0F)
        .texOffs(301, 53).addBox(16.9F, -9.40181F, -0.8F, 10.0F, 18.0F, 2.0F)
        .texOffs(327, 53).addBox(25.9F, -10.59896F, -0.78F, 9.0F, 18.0F, 2.0F)
        .texOffs(421, 53).addBox(33.9F, -11.15929F, -0.76F, 7.0F, 17.0F, 2.0F)
        .texOffs(49, 118).addBox(39.9F, -10.47293F, -0.74F, 7.0F, 13.0F, 2.0F)
        .texOffs(341, 165).addBox(45.9F, -9.56612F, -0.72F, 5.0F, 9.0F, 1.0F)
        .texOffs(267, 189).addBox(49.9F, -8.8509F, -0.7F, 4.0F, 6.0F, 1.0F)
        .texOffs(333, 198).addBox(52.9F, -8.0778F, -0.68F, 4.0F, 3.0F, 1.0F)
        .texOffs(97, 206).addBox(6.0F, -1.057F, -1.12F, 10.0F, 1.0F, 1.0F)
        .texOffs(121, 206).addBox(15.0F, -2.6095F, -1.104F, 11.0F, 1.0F, 1.0F)
        .texOffs(147, 206).addBox(25.0F, -4.2635F, -1.088F, 11.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // On pinion rather than tips, so this feather turns with pinion but not with tips; tilt
        // about 5 degrees, reach to 55.9.
        pinion.addOrReplaceChild("primary2", CubeListBuilder.create(), PartPose.offsetAndRotation(3.65F, 0.37F, -0.77F, 0.0F, 0.0F, 0.08727F))
        .addOrReplaceChild("surf35", CubeListBuilder.create()
        .texOffs(99, 165).addBox(-0.1F, -3.57437F, -0.84F, 10.0F, 9.0F, 2.0F)
        .texOffs(301, 79).addBox(8.9F, -6.91698F, -0.82F, 9.0F, 15.0F, 2.0F)
        .texOffs(351, 53).addBox(16.9F, -9.20931F, -0.8F, 9.0F, 18.0F, 2.0F)
        .texOffs(375, 53).addBox(24.9F, -10.33396F, -0.78F, 9.0F, 18.0F, 2.0F)
        .texOffs(441, 53).addBox(32.9F, -10.82929F, -0.76F, 8.0F, 17.0F, 2.0F)
        .texOffs(69, 118).addBox(39.9F, -10.08793F, -0.74F, 6.0F, 13.0F, 2.0F)
        .texOffs(355, 165).addBox(44.9F, -9.13862F, -0.72F, 5.0F, 9.0F, 1.0F)
        .texOffs(279, 189).addBox(48.9F, -8.3909F, -0.7F, 4.0F, 6.0F, 1.0F)
        .texOffs(345, 198).addBox(51.9F, -7.5903F, -0.68F, 4.0F, 3.0F, 1.0F)
        .texOffs(173, 206).addBox(6.0F, -0.962F, -1.12F, 9.0F, 1.0F, 1.0F)
        .texOffs(195, 206).addBox(15.0F, -2.427F, -1.104F, 10.0F, 1.0F, 1.0F)
        .texOffs(219, 206).addBox(25.0F, -3.991F, -1.088F, 10.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Also on pinion, tilted about 21 degrees, reaching 49.9.
        pinion.addOrReplaceChild("primary3", CubeListBuilder.create(), PartPose.offsetAndRotation(1.38F, 0.71F, -1.04F, 0.0F, 0.0F, 0.36652F))
        .addOrReplaceChild("surf36", CubeListBuilder.create()
        .texOffs(125, 165).addBox(-0.1F, -3.52637F, -0.84F, 9.0F, 9.0F, 2.0F)
        .texOffs(217, 100).addBox(7.9F, -6.45598F, -0.82F, 8.0F, 14.0F, 2.0F)
        .texOffs(463, 53).addBox(14.9F, -8.65831F, -0.8F, 9.0F, 17.0F, 2.0F)
        .texOffs(487, 53).addBox(22.9F, -9.69596F, -0.78F, 7.0F, 17.0F, 2.0F)
        .texOffs(187, 79).addBox(28.9F, -10.11329F, -0.76F, 7.0F, 16.0F, 2.0F)
        .texOffs(479, 118).addBox(34.9F, -9.30593F, -0.74F, 6.0F, 12.0F, 2.0F)
        .texOffs(369, 165).addBox(39.9F, -8.62562F, -0.72F, 5.0F, 9.0F, 1.0F)
        .texOffs(291, 189).addBox(43.9F, -7.8389F, -0.7F, 4.0F, 6.0F, 1.0F)
        .texOffs(357, 198).addBox(46.9F, -7.0053F, -0.68F, 3.0F, 3.0F, 1.0F)
        .texOffs(243, 206).addBox(5.0F, -0.848F, -1.12F, 9.0F, 1.0F, 1.0F)
        .texOffs(265, 206).addBox(13.0F, -2.208F, -1.104F, 10.0F, 1.0F, 1.0F)
        .texOffs(289, 206).addBox(22.0F, -3.664F, -1.088F, 9.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Attached to wing itself, so only wing's rotation and the joints above it move it; tilt
        // about 36 degrees, reach 41.9.
        wing.addOrReplaceChild("primary4", CubeListBuilder.create(), PartPose.offsetAndRotation(3.38F, 0.87F, -1.3F, 0.0F, 0.0F, 0.62832F))
        .addOrReplaceChild("surf37", CubeListBuilder.create()
        .texOffs(91, 178).addBox(-0.1F, -2.86237F, -0.84F, 8.0F, 7.0F, 2.0F)
        .texOffs(337, 135).addBox(6.9F, -5.42548F, -0.82F, 7.0F, 11.0F, 2.0F)
        .texOffs(239, 100).addBox(12.9F, -7.58281F, -0.8F, 7.0F, 14.0F, 2.0F)
        .texOffs(259, 100).addBox(18.9F, -8.57696F, -0.78F, 7.0F, 14.0F, 2.0F)
        .texOffs(87, 118).addBox(24.9F, -8.95529F, -0.76F, 6.0F, 13.0F, 2.0F)
        .texOffs(203, 151).addBox(29.9F, -8.43493F, -0.74F, 5.0F, 10.0F, 2.0F)
        .texOffs(283, 178).addBox(33.9F, -7.72912F, -0.72F, 3.0F, 7.0F, 1.0F)
        .texOffs(77, 198).addBox(35.9F, -7.2429F, -0.7F, 4.0F, 5.0F, 1.0F)
        .texOffs(427, 198).addBox(38.9F, -6.3928F, -0.68F, 3.0F, 2.0F, 1.0F)
        .texOffs(311, 206).addBox(4.0F, -0.791F, -1.12F, 7.0F, 1.0F, 1.0F)
        .texOffs(329, 206).addBox(11.0F, -2.0985F, -1.104F, 8.0F, 1.0F, 1.0F)
        .texOffs(349, 206).addBox(18.0F, -3.5005F, -1.088F, 8.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // The secondary parts keep the 1-unit overlaps and 0.02 depth steps but have no 1-unit
        // strips; this one turns with tips at about -22 degrees.
        tips.addOrReplaceChild("secondary0", CubeListBuilder.create(), PartPose.offsetAndRotation(-0.15F, -0.15F, -1.58F, 0.0F, 0.0F, -0.38397F))
        .addOrReplaceChild("surf38", CubeListBuilder.create()
        .texOffs(113, 178).addBox(-0.1F, -2.95037F, -0.84F, 8.0F, 7.0F, 2.0F)
        .texOffs(357, 135).addBox(6.9F, -5.68398F, -0.82F, 7.0F, 11.0F, 2.0F)
        .texOffs(279, 100).addBox(12.9F, -8.00631F, -0.8F, 7.0F, 14.0F, 2.0F)
        .texOffs(299, 100).addBox(18.9F, -9.15996F, -0.78F, 7.0F, 14.0F, 2.0F)
        .texOffs(105, 118).addBox(24.9F, -9.68129F, -0.76F, 6.0F, 13.0F, 2.0F)
        .texOffs(219, 151).addBox(29.9F, -9.28193F, -0.74F, 5.0F, 10.0F, 2.0F)
        .texOffs(293, 178).addBox(33.9F, -8.66962F, -0.72F, 3.0F, 7.0F, 1.0F)
        .texOffs(89, 198).addBox(35.9F, -8.2549F, -0.7F, 4.0F, 5.0F, 1.0F)
        .texOffs(437, 198).addBox(38.9F, -7.4653F, -0.68F, 3.0F, 2.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Hangs from pinion at about -3 degrees; its chain reaches 45.9.
        pinion.addOrReplaceChild("secondary1", CubeListBuilder.create(), PartPose.offsetAndRotation(4.55F, 0.11F, -1.74F, 0.0F, 0.0F, -0.05236F))
        .addOrReplaceChild("surf39", CubeListBuilder.create()
        .texOffs(383, 165).addBox(-0.1F, -3.27037F, -0.84F, 8.0F, 8.0F, 2.0F)
        .texOffs(1, 135).addBox(6.9F, -6.00398F, -0.82F, 8.0F, 12.0F, 2.0F)
        .texOffs(325, 79).addBox(13.9F, -8.32631F, -0.8F, 8.0F, 15.0F, 2.0F)
        .texOffs(347, 79).addBox(20.9F, -9.47996F, -0.78F, 7.0F, 15.0F, 2.0F)
        .texOffs(319, 100).addBox(26.9F, -10.00129F, -0.76F, 6.0F, 14.0F, 2.0F)
        .texOffs(377, 135).addBox(31.9F, -9.60193F, -0.74F, 6.0F, 11.0F, 2.0F)
        .texOffs(135, 178).addBox(36.9F, -8.98962F, -0.72F, 4.0F, 8.0F, 1.0F)
        .texOffs(101, 198).addBox(39.9F, -8.2549F, -0.7F, 4.0F, 5.0F, 1.0F)
        .texOffs(447, 198).addBox(42.9F, -7.4653F, -0.68F, 3.0F, 2.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Also on pinion, at about 14 degrees, reaching 42.9; its pivot lies 0.2 further toward -z
        // than secondary1's, so the two overlapping feathers keep separate depths.
        pinion.addOrReplaceChild("secondary2", CubeListBuilder.create(), PartPose.offsetAndRotation(2.73F, 0.56F, -1.94F, 0.0F, 0.0F, 0.24435F))
        .addOrReplaceChild("surf40", CubeListBuilder.create()
        .texOffs(405, 165).addBox(-0.1F, -3.27037F, -0.84F, 8.0F, 8.0F, 2.0F)
        .texOffs(23, 135).addBox(6.9F, -6.00398F, -0.82F, 7.0F, 12.0F, 2.0F)
        .texOffs(367, 79).addBox(12.9F, -8.32631F, -0.8F, 7.0F, 15.0F, 2.0F)
        .texOffs(387, 79).addBox(18.9F, -9.47996F, -0.78F, 7.0F, 15.0F, 2.0F)
        .texOffs(337, 100).addBox(24.9F, -10.00129F, -0.76F, 6.0F, 14.0F, 2.0F)
        .texOffs(395, 135).addBox(29.9F, -9.60193F, -0.74F, 5.0F, 11.0F, 2.0F)
        .texOffs(147, 178).addBox(33.9F, -8.98962F, -0.72F, 4.0F, 8.0F, 1.0F)
        .texOffs(113, 198).addBox(36.9F, -8.2549F, -0.7F, 4.0F, 5.0F, 1.0F)
        .texOffs(457, 198).addBox(39.9F, -7.4653F, -0.68F, 3.0F, 2.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // On wing at about 28 degrees, reaching 37.9.
        wing.addOrReplaceChild("secondary3", CubeListBuilder.create(), PartPose.offsetAndRotation(5.68F, 0.73F, -2.13F, 0.0F, 0.0F, 0.48869F))
        .addOrReplaceChild("surf41", CubeListBuilder.create()
        .texOffs(159, 178).addBox(-0.1F, -2.95037F, -0.84F, 7.0F, 7.0F, 2.0F)
        .texOffs(411, 135).addBox(5.9F, -5.68398F, -0.82F, 6.0F, 11.0F, 2.0F)
        .texOffs(355, 100).addBox(10.9F, -8.00631F, -0.8F, 7.0F, 14.0F, 2.0F)
        .texOffs(375, 100).addBox(16.9F, -9.15996F, -0.78F, 6.0F, 14.0F, 2.0F)
        .texOffs(123, 118).addBox(21.9F, -9.68129F, -0.76F, 6.0F, 13.0F, 2.0F)
        .texOffs(235, 151).addBox(26.9F, -9.28193F, -0.74F, 4.0F, 10.0F, 2.0F)
        .texOffs(303, 178).addBox(29.9F, -8.66962F, -0.72F, 4.0F, 7.0F, 1.0F)
        .texOffs(125, 198).addBox(32.9F, -8.2549F, -0.7F, 3.0F, 5.0F, 1.0F)
        .texOffs(467, 198).addBox(34.9F, -7.4653F, -0.68F, 3.0F, 2.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // The coverts repeat the chain pattern at smaller sizes; covert0 hangs from pinion, tilted
        // about -21 degrees, and reaches 26.9.
        pinion.addOrReplaceChild("covert0", CubeListBuilder.create(), PartPose.offsetAndRotation(1.1F, -0.52F, -2.25F, 0.0F, 0.0F, -0.36652F))
        .addOrReplaceChild("surf42", CubeListBuilder.create()
        .texOffs(315, 178).addBox(-0.1F, -2.63037F, -0.84F, 5.0F, 6.0F, 2.0F)
        .texOffs(149, 165).addBox(3.9F, -5.04398F, -0.82F, 5.0F, 9.0F, 2.0F)
        .texOffs(429, 135).addBox(7.9F, -7.04631F, -0.8F, 5.0F, 11.0F, 2.0F)
        .texOffs(445, 135).addBox(11.9F, -8.19996F, -0.78F, 5.0F, 11.0F, 2.0F)
        .texOffs(249, 151).addBox(15.9F, -8.72129F, -0.76F, 4.0F, 10.0F, 2.0F)
        .texOffs(427, 165).addBox(18.9F, -8.64193F, -0.74F, 3.0F, 8.0F, 2.0F)
        .texOffs(303, 189).addBox(20.9F, -8.34962F, -0.72F, 3.0F, 6.0F, 1.0F)
        .texOffs(225, 198).addBox(22.9F, -7.9349F, -0.7F, 3.0F, 4.0F, 1.0F)
        .texOffs(477, 198).addBox(24.9F, -7.4653F, -0.68F, 2.0F, 2.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // covert1 to covert3 attach to wing at about -4, 14 and 32 degrees, with pivot z stepping
        // -2.4, -2.55, -2.72, so each lies slightly further toward -z than the one before; covert1
        // reaches 31.9.
        wing.addOrReplaceChild("covert1", CubeListBuilder.create(), PartPose.offsetAndRotation(3.45F, -0.35F, -2.4F, 0.0F, 0.0F, -0.06981F))
        .addOrReplaceChild("surf43", CubeListBuilder.create()
        .texOffs(331, 178).addBox(-0.1F, -2.63037F, -0.84F, 6.0F, 6.0F, 2.0F)
        .texOffs(263, 151).addBox(4.9F, -5.36398F, -0.82F, 6.0F, 10.0F, 2.0F)
        .texOffs(497, 79).addBox(9.9F, -7.36631F, -0.8F, 5.0F, 12.0F, 2.0F)
        .texOffs(43, 135).addBox(13.9F, -8.51996F, -0.78F, 6.0F, 12.0F, 2.0F)
        .texOffs(499, 100).addBox(18.9F, -9.04129F, -0.76F, 4.0F, 11.0F, 2.0F)
        .texOffs(165, 165).addBox(21.9F, -8.96193F, -0.74F, 4.0F, 9.0F, 2.0F)
        .texOffs(313, 189).addBox(24.9F, -8.34962F, -0.72F, 4.0F, 6.0F, 1.0F)
        .texOffs(505, 189).addBox(27.9F, -7.9349F, -0.7F, 2.0F, 4.0F, 1.0F)
        .texOffs(485, 198).addBox(28.9F, -7.4653F, -0.68F, 3.0F, 2.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        wing.addOrReplaceChild("covert2", CubeListBuilder.create(), PartPose.offsetAndRotation(1.93F, 0.32F, -2.55F, 0.0F, 0.0F, 0.24435F))
        .addOrReplaceChild("surf44", CubeListBuilder.create()
        .texOffs(349, 178).addBox(-0.1F, -2.63037F, -0.84F, 5.0F, 6.0F, 2.0F)
        .texOffs(281, 151).addBox(3.9F, -5.36398F, -0.82F, 5.0F, 10.0F, 2.0F)
        .texOffs(497, 118).addBox(7.9F, -7.36631F, -0.8F, 5.0F, 12.0F, 2.0F)
        .texOffs(61, 135).addBox(11.9F, -8.51996F, -0.78F, 5.0F, 12.0F, 2.0F)
        .texOffs(461, 135).addBox(15.9F, -9.04129F, -0.76F, 4.0F, 11.0F, 2.0F)
        .texOffs(179, 165).addBox(18.9F, -8.96193F, -0.74F, 4.0F, 9.0F, 2.0F)
        .texOffs(325, 189).addBox(21.9F, -8.34962F, -0.72F, 3.0F, 6.0F, 1.0F)
        .texOffs(235, 198).addBox(23.9F, -7.9349F, -0.7F, 3.0F, 4.0F, 1.0F)
        .texOffs(495, 198).addBox(25.9F, -7.4653F, -0.68F, 2.0F, 2.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // The shortest feather chain here, ending at 20.9.
        wing.addOrReplaceChild("covert3", CubeListBuilder.create(), PartPose.offsetAndRotation(0.74F, 0.58F, -2.72F, 0.0F, 0.0F, 0.55851F))
        .addOrReplaceChild("surf45", CubeListBuilder.create()
        .texOffs(335, 189).addBox(-0.1F, -2.31037F, -0.84F, 4.0F, 5.0F, 2.0F)
        .texOffs(439, 165).addBox(2.9F, -4.72398F, -0.82F, 4.0F, 8.0F, 2.0F)
        .texOffs(297, 151).addBox(5.9F, -6.72631F, -0.8F, 4.0F, 10.0F, 2.0F)
        .texOffs(311, 151).addBox(8.9F, -7.87996F, -0.78F, 4.0F, 10.0F, 2.0F)
        .texOffs(193, 165).addBox(11.9F, -8.40129F, -0.76F, 3.0F, 9.0F, 2.0F)
        .texOffs(179, 178).addBox(13.9F, -8.32193F, -0.74F, 3.0F, 7.0F, 2.0F)
        .texOffs(135, 198).addBox(15.9F, -8.02962F, -0.72F, 3.0F, 5.0F, 1.0F)
        .texOffs(367, 198).addBox(17.9F, -7.6149F, -0.7F, 2.0F, 3.0F, 1.0F)
        .texOffs(503, 198).addBox(18.9F, -7.4653F, -0.68F, 2.0F, 2.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // horizon holds no boxes; it places twelve segments from a point 10.8 above the torso
        // pivot and 5.5 along +z, in unscaled units.
        PartDefinition horizon = torso.addOrReplaceChild("horizon", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -10.8F, 5.5F, 0.0F, 0.0F, 0.0F));
        // The twelve sunseg centres lie on a circle of radius 21.8 about horizon: here √(21.24127²
        // + 4.90393²) ≈ 21.8, and sunseg8 at (-1.9, -21.71704) gives the same. Each next centre is
        // 9 degrees further round, and each z angle grows by 0.15708 rad (9 degrees), from about
        // -77 to +22, which turns the x-long box along the circle's tangent. The z offset rises
        // 0.08 per segment, from 0 to 0.88.
        horizon.addOrReplaceChild("sunseg0", CubeListBuilder.create(), PartPose.offsetAndRotation(-21.24127F, -4.90393F, 0.0F, 0.0F, 0.0F, -1.3439F))
        .addOrReplaceChild("surf46", CubeListBuilder.create()
        .texOffs(369, 206).addBox(-2.84F, -0.52F, -0.5F, 6.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // Each box is 6 long as written, 3 once halved, while neighbouring centres 9 degrees apart
        // on radius 21.8 are 2 × 21.8 × sin 4.5° ≈ 3.42 apart, so the segments leave small gaps.
        horizon.addOrReplaceChild("sunseg1", CubeListBuilder.create(), PartPose.offsetAndRotation(-20.21261F, -8.16642F, 0.08F, 0.0F, 0.0F, -1.18682F))
        .addOrReplaceChild("surf47", CubeListBuilder.create()
        .texOffs(385, 206).addBox(-2.84F, -0.52F, -0.5F, 6.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        horizon.addOrReplaceChild("sunseg2", CubeListBuilder.create(), PartPose.offsetAndRotation(-18.68625F, -11.22783F, 0.16F, 0.0F, 0.0F, -1.02974F))
        .addOrReplaceChild("surf48", CubeListBuilder.create()
        .texOffs(401, 206).addBox(-2.84F, -0.52F, -0.5F, 6.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        horizon.addOrReplaceChild("sunseg3", CubeListBuilder.create(), PartPose.offsetAndRotation(-16.69977F, -14.01277F, 0.24F, 0.0F, 0.0F, -0.87266F))
        .addOrReplaceChild("surf49", CubeListBuilder.create()
        .texOffs(417, 206).addBox(-2.84F, -0.52F, -0.5F, 6.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        horizon.addOrReplaceChild("sunseg4", CubeListBuilder.create(), PartPose.offsetAndRotation(-14.30209F, -16.45267F, 0.32F, 0.0F, 0.0F, -0.71558F))
        .addOrReplaceChild("surf50", CubeListBuilder.create()
        .texOffs(433, 206).addBox(-2.84F, -0.52F, -0.5F, 6.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        horizon.addOrReplaceChild("sunseg5", CubeListBuilder.create(), PartPose.offsetAndRotation(-11.55224F, -18.48745F, 0.4F, 0.0F, 0.0F, -0.55851F))
        .addOrReplaceChild("surf51", CubeListBuilder.create()
        .texOffs(449, 206).addBox(-2.84F, -0.52F, -0.5F, 6.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        horizon.addOrReplaceChild("sunseg6", CubeListBuilder.create(), PartPose.offsetAndRotation(-8.51794F, -20.06701F, 0.48F, 0.0F, 0.0F, -0.40143F))
        .addOrReplaceChild("surf52", CubeListBuilder.create()
        .texOffs(465, 206).addBox(-2.84F, -0.52F, -0.5F, 6.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        horizon.addOrReplaceChild("sunseg7", CubeListBuilder.create(), PartPose.offsetAndRotation(-5.2739F, -21.15245F, 0.56F, 0.0F, 0.0F, -0.24435F))
        .addOrReplaceChild("surf53", CubeListBuilder.create()
        .texOffs(481, 206).addBox(-2.84F, -0.52F, -0.5F, 6.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        horizon.addOrReplaceChild("sunseg8", CubeListBuilder.create(), PartPose.offsetAndRotation(-1.9F, -21.71704F, 0.64F, 0.0F, 0.0F, -0.08727F))
        .addOrReplaceChild("surf54", CubeListBuilder.create()
        .texOffs(497, 206).addBox(-2.84F, -0.52F, -0.5F, 6.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // The z angle passes zero here, from about -5 degrees on sunseg8 to +4. Its texture offset
        // starts a new row at (1, 210) because a 6 by 1 by 1 box unwraps to 2 × (1 + 6) = 14 by 2
        // texels, so surf54 at u 497 already fills up to 510.
        horizon.addOrReplaceChild("sunseg9", CubeListBuilder.create(), PartPose.offsetAndRotation(1.52069F, -21.7469F, 0.72F, 0.0F, 0.0F, 0.06981F))
        .addOrReplaceChild("surf55", CubeListBuilder.create()
        .texOffs(1, 210).addBox(-2.84F, -0.52F, -0.5F, 6.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        horizon.addOrReplaceChild("sunseg10", CubeListBuilder.create(), PartPose.offsetAndRotation(4.90393F, -21.24127F, 0.8F, 0.0F, 0.0F, 0.22689F))
        .addOrReplaceChild("surf56", CubeListBuilder.create()
        .texOffs(17, 210).addBox(-2.84F, -0.52F, -0.5F, 6.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        horizon.addOrReplaceChild("sunseg11", CubeListBuilder.create(), PartPose.offsetAndRotation(8.16642F, -20.21261F, 0.88F, 0.0F, 0.0F, 0.38397F))
        .addOrReplaceChild("surf57", CubeListBuilder.create()
        .texOffs(33, 210).addBox(-2.84F, -0.52F, -0.5F, 6.0F, 1.0F, 1.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // head_hi is the only part here with both boxes and children, and its 0.5 scale applies to
        // its children's offsets and boxes too: face_fine renders at 0.25, and every pivot and the
        // braid under head_hi sits at half its written offset.
        PartDefinition head_hi = neck.addOrReplaceChild("head_hi", CubeListBuilder.create()
        .texOffs(453, 165).addBox(-3.5F, -2.0F, -2.4F, 7.0F, 5.0F, 5.0F)
        .texOffs(1, 79).addBox(-8.35F, -17.65F, -6.7F, 17.0F, 4.0F, 15.0F)
        .texOffs(159, 53).addBox(-9.0F, -15.15F, -3.72F, 18.0F, 9.0F, 12.0F)
        .texOffs(407, 79).addBox(-8.4F, -10.0F, 1.25F, 17.0F, 10.0F, 7.0F)
        .texOffs(377, 189).addBox(-8.73F, -9.5F, -1.92F, 2.0F, 4.0F, 3.0F)
        .texOffs(389, 189).addBox(7.37F, -9.5F, -1.92F, 2.0F, 4.0F, 3.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // With the inherited half scale, these boxes render at a quarter of their written size, 4
        // texels per unit: the 32-wide box spans 8 units, less than head_hi's own 17-wide box at
        // 8.5. Its unwrap is 2 × (27 + 32) = 118 by 27 + 23 = 50 texels, covering u 1 to 118 and v
        // 1 to 50, clear of the next box at u 169.
        head_hi.addOrReplaceChild("face_fine", CubeListBuilder.create()
        .texOffs(1, 1).addBox(-16.0F, -34.0F, -14.0F, 32.0F, 23.0F, 27.0F)
        .texOffs(169, 1).addBox(-15.55F, -11.0F, -13.83F, 31.0F, 5.0F, 26.0F)
        .texOffs(297, 1).addBox(-14.95F, -6.0F, -13.63F, 30.0F, 3.0F, 25.0F)
        .texOffs(1, 53).addBox(-12.9F, -3.0F, -13.15F, 26.0F, 1.0F, 23.0F)
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F).withScale(0.5F));
        // From here the head pieces hold boxes themselves instead of through a surf child, so only
        // head_hi's scale applies: the offset (-7.28, -17.48, -1.1) lands at (-3.64, -8.74, -0.55)
        // from the neck. The box starts at x 0, so it pivots about one end and the z tilt of about
        // -10 degrees raises or lowers its far end.
        head_hi.addOrReplaceChild("pivot13", CubeListBuilder.create()
        .texOffs(141, 118).addBox(0.0F, -0.25F, -6.0F, 9.0F, 3.0F, 12.0F)
        , PartPose.offsetAndRotation(-7.28F, -17.48F, -1.1F, 0.0F, 0.01745F, -0.17453F));
        head_hi.addOrReplaceChild("pivot14", CubeListBuilder.create()
        .texOffs(77, 135).addBox(0.0F, -0.25F, -5.5F, 6.0F, 3.0F, 11.0F)
        , PartPose.offsetAndRotation(0.63F, -18.82F, -1.4F, 0.0F, -0.03491F, 0.20944F));
        head_hi.addOrReplaceChild("pivot15", CubeListBuilder.create()
        .texOffs(349, 189).addBox(0.0F, -0.25F, -2.0F, 9.0F, 3.0F, 4.0F)
        , PartPose.offsetAndRotation(-6.32F, -16.15F, -6.79F, -0.10472F, 0.0F, -0.38397F));
        head_hi.addOrReplaceChild("pivot16", CubeListBuilder.create()
        .texOffs(145, 198).addBox(0.0F, -0.25F, -1.5F, 7.0F, 3.0F, 3.0F)
        , PartPose.offsetAndRotation(-7.62F, -13.9F, -7.12F, 0.01745F, 0.0F, -0.61087F));
        head_hi.addOrReplaceChild("pivot17", CubeListBuilder.create()
        .texOffs(167, 198).addBox(0.0F, -0.25F, -1.5F, 6.0F, 3.0F, 3.0F)
        , PartPose.offsetAndRotation(1.15F, -17.53F, -6.82F, -0.06981F, 0.05236F, 0.2618F));
        // pivot18 to pivot25 instead centre their boxes in x and z and extend them along +y from
        // 0, so each hangs from its pivot and tilts about that top point.
        head_hi.addOrReplaceChild("pivot18", CubeListBuilder.create()
        .texOffs(191, 178).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 6.0F, 3.0F)
        , PartPose.offsetAndRotation(6.44F, -15.82F, -6.32F, -0.08727F, 0.03491F, -0.20944F));
        head_hi.addOrReplaceChild("pivot19", CubeListBuilder.create()
        .texOffs(365, 178).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 5.0F, 3.0F)
        , PartPose.offsetAndRotation(8.11F, -12.25F, -6.2F, 0.05236F, 0.05236F, -0.01745F));
        head_hi.addOrReplaceChild("pivot20", CubeListBuilder.create()
        .texOffs(205, 178).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 6.0F, 3.0F)
        , PartPose.offsetAndRotation(-7.43F, -13.02F, -5.82F, -0.22689F, 0.01745F, 0.27925F));
        head_hi.addOrReplaceChild("pivot21", CubeListBuilder.create()
        .texOffs(379, 178).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 5.0F, 3.0F)
        , PartPose.offsetAndRotation(-8.93F, -8.88F, -6.86F, -0.03491F, -0.13963F, -0.22689F));
        head_hi.addOrReplaceChild("pivot22", CubeListBuilder.create()
        .texOffs(187, 198).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 3.0F, 3.0F)
        , PartPose.offsetAndRotation(-8.38F, -5.28F, -6.81F, 0.12217F, 0.05236F, 0.03491F));
        head_hi.addOrReplaceChild("pivot23", CubeListBuilder.create()
        .texOffs(245, 198).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 3.0F, 2.0F)
        , PartPose.offsetAndRotation(-8.38F, -2.83F, -6.48F, 0.34907F, -0.13963F, 0.45379F));
        head_hi.addOrReplaceChild("pivot24", CubeListBuilder.create()
        .texOffs(479, 165).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 7.0F, 3.0F)
        , PartPose.offsetAndRotation(8.18F, -9.72F, -4.48F, 0.05236F, 0.08727F, 0.0F));
        head_hi.addOrReplaceChild("pivot25", CubeListBuilder.create()
        .texOffs(201, 198).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 4.0F, 2.0F)
        , PartPose.offsetAndRotation(8.1F, -3.76F, -3.98F, 0.17453F, -0.08727F, 0.20944F));
        // braid holds no boxes; its offset, like its children's, is halved by head_hi, landing
        // 2.81 above and 2.19 along +z from the neck.
        PartDefinition braid = head_hi.addOrReplaceChild("braid", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -5.62F, 4.38F, 0.0F, 0.0F, 0.0F));
        // pivot26 starts the first strand; pivot27 sits 11.14 units along its tilted 12-long box,
        // 0.86 short of the end, so the pieces overlap, and pivot28 and pivot29 lie further along
        // +y.
        braid.addOrReplaceChild("pivot26", CubeListBuilder.create()
        .texOffs(457, 79).addBox(-2.5F, 0.0F, -2.5F, 5.0F, 12.0F, 5.0F)
        , PartPose.offsetAndRotation(-6.72F, -4.45F, -0.05F, 0.17453F, 0.0F, 0.13963F));
        braid.addOrReplaceChild("pivot27", CubeListBuilder.create()
        .texOffs(113, 135).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 10.0F, 4.0F)
        , PartPose.offsetAndRotation(-8.24683F, 6.41399F, 1.88444F, 0.22689F, 0.0F, 0.08098F));
        braid.addOrReplaceChild("pivot28", CubeListBuilder.create()
        .texOffs(401, 189).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 4.0F, 3.0F)
        , PartPose.offsetAndRotation(-8.97357F, 15.36824F, 3.95849F, 0.2618F, 0.0F, -0.13963F));
        braid.addOrReplaceChild("pivot29", CubeListBuilder.create()
        .texOffs(255, 198).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 3.0F, 2.0F)
        , PartPose.offsetAndRotation(-9.1785F, 17.8933F, 4.54336F, 0.2618F, 0.0F, -0.06981F));
        // Worked placement: pivot31 sits 14.14 units along this 15-long box after its tilts of 12
        // degrees around x and 5 around z: 14.14 × sin 12° ≈ 2.94 in z, 14.14 × cos 12° × cos 5° ≈
        // 13.78 in y and 14.14 × cos 12° × sin 5° ≈ 1.21 toward -x, matching the offset
        // differences (-1.21, 13.78, 2.94) and leaving a 0.86 overlap.
        braid.addOrReplaceChild("pivot30", CubeListBuilder.create()
        .texOffs(399, 53).addBox(-2.5F, 0.0F, -2.5F, 5.0F, 15.0F, 5.0F)
        , PartPose.offsetAndRotation(-3.4F, -4.3F, 1.5F, 0.20944F, 0.0F, 0.08727F));
        braid.addOrReplaceChild("pivot31", CubeListBuilder.create()
        .texOffs(479, 79).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 13.0F, 4.0F)
        , PartPose.offsetAndRotation(-4.60545F, 9.47838F, 4.43987F, 0.2618F, 0.0F, 0.05061F));
        braid.addOrReplaceChild("pivot32", CubeListBuilder.create()
        .texOffs(393, 178).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 5.0F, 3.0F)
        , PartPose.offsetAndRotation(-5.20263F, 21.26687F, 7.60264F, 0.29671F, 0.0F, -0.08727F));
        braid.addOrReplaceChild("pivot33", CubeListBuilder.create()
        .texOffs(265, 198).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 3.0F, 2.0F)
        , PartPose.offsetAndRotation(-5.36879F, 24.54682F, 8.48262F, 0.29671F, 0.0F, -0.01745F));
        // The strand from pivot34 to pivot37 ends lowest in the braid, its last pivot at y 26.23
        // as written, 13.1 once halved.
        braid.addOrReplaceChild("pivot34", CubeListBuilder.create()
        .texOffs(221, 53).addBox(-3.0F, 0.0F, -2.5F, 6.0F, 16.0F, 5.0F)
        , PartPose.offsetAndRotation(0.2F, -4.75F, 2.7F, 0.19199F, 0.0F, -0.03491F));
        braid.addOrReplaceChild("pivot35", CubeListBuilder.create()
        .texOffs(207, 79).addBox(-2.5F, 0.0F, -2.0F, 5.0F, 14.0F, 4.0F)
        , PartPose.offsetAndRotation(0.71867F, 10.10278F, 5.58885F, 0.24435F, 0.0F, -0.02025F));
        braid.addOrReplaceChild("pivot36", CubeListBuilder.create()
        .texOffs(407, 178).addBox(-2.0F, 0.0F, -1.5F, 4.0F, 5.0F, 3.0F)
        , PartPose.offsetAndRotation(0.97835F, 22.92746F, 8.78706F, 0.27925F, 0.0F, 0.03491F));
        braid.addOrReplaceChild("pivot37", CubeListBuilder.create()
        .texOffs(275, 198).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 3.0F, 2.0F)
        , PartPose.offsetAndRotation(1.04514F, 26.22579F, 9.60959F, 0.27925F, 0.0F, 0.10472F));
        braid.addOrReplaceChild("pivot38", CubeListBuilder.create()
        .texOffs(67, 79).addBox(-2.5F, 0.0F, -2.5F, 5.0F, 14.0F, 5.0F)
        , PartPose.offsetAndRotation(4.18F, -4.7F, 1.95F, 0.22689F, 0.0F, -0.01745F));
        braid.addOrReplaceChild("pivot39", CubeListBuilder.create()
        .texOffs(393, 100).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F)
        , PartPose.offsetAndRotation(4.40345F, 8.10127F, 4.90586F, 0.27925F, 0.0F, -0.01012F));
        braid.addOrReplaceChild("pivot40", CubeListBuilder.create()
        .texOffs(423, 178).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 5.0F, 3.0F)
        , PartPose.offsetAndRotation(4.51262F, 18.88608F, 7.99851F, 0.31416F, 0.0F, 0.01745F));
        braid.addOrReplaceChild("pivot41", CubeListBuilder.create()
        .texOffs(285, 198).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 3.0F, 2.0F)
        , PartPose.offsetAndRotation(4.54571F, 22.1542F, 8.93567F, 0.31416F, 0.0F, 0.08727F));
        braid.addOrReplaceChild("pivot42", CubeListBuilder.create()
        .texOffs(185, 118).addBox(-2.0F, 0.0F, -2.5F, 4.0F, 10.0F, 5.0F)
        , PartPose.offsetAndRotation(6.88F, -3.95F, 0.1F, 0.19199F, 0.0F, -0.13963F));
        braid.addOrReplaceChild("pivot43", CubeListBuilder.create()
        .texOffs(325, 151).addBox(-1.5F, 0.0F, -2.0F, 3.0F, 8.0F, 4.0F)
        , PartPose.offsetAndRotation(8.12867F, 4.93476F, 1.84399F, 0.24435F, 0.0F, -0.08098F));
        braid.addOrReplaceChild("pivot44", CubeListBuilder.create()
        .texOffs(415, 189).addBox(-1.0F, 0.0F, -1.5F, 2.0F, 4.0F, 3.0F)
        , PartPose.offsetAndRotation(8.69538F, 11.91733F, 3.59067F, 0.27925F, 0.0F, 0.13963F));
        braid.addOrReplaceChild("pivot45", CubeListBuilder.create()
        .texOffs(295, 198).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 3.0F, 2.0F)
        , PartPose.offsetAndRotation(8.89946F, 14.43183F, 4.21967F, 0.27925F, 0.0F, 0.20944F));
        // pivot46 to pivot49 turn their +y-growing boxes by large z angles, about 141, 177, 174
        // and 109 degrees, so the boxes point toward -y or sideways rather than hanging; at 177
        // degrees the box runs almost straight along -y from its pivot.
        head_hi.addOrReplaceChild("pivot46", CubeListBuilder.create()
        .texOffs(437, 178).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 6.0F, 2.0F)
        , PartPose.offsetAndRotation(-6.56F, -14.86F, -1.38F, -0.12217F, 0.0F, 2.46091F));
        head_hi.addOrReplaceChild("pivot47", CubeListBuilder.create()
        .texOffs(427, 189).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 5.0F, 2.0F)
        , PartPose.offsetAndRotation(-9.94F, -19.17F, -2.02F, -0.06981F, 0.0F, 3.08923F));
        head_hi.addOrReplaceChild("pivot48", CubeListBuilder.create()
        .texOffs(507, 53).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 3.0F, 1.0F)
        , PartPose.offsetAndRotation(-10.1F, -22.92F, -2.33F, -0.06981F, 0.0F, 3.03687F));
        head_hi.addOrReplaceChild("pivot49", CubeListBuilder.create()
        .texOffs(437, 189).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 5.0F, 2.0F)
        , PartPose.offsetAndRotation(-9.42F, -18.77F, -1.94F, 0.13963F, 0.0F, 1.90241F));
        // Every texOffs value is a texel position on a 512 by 512 sheet; the game divides UVs by
        // these sizes, so they must match the pixel size of the texture drawn with this layer. The
        // used rows reach v 211, and the widest row ends at u 511.
        return LayerDefinition.create(root, 512, 512);
    }
}
