/*
 * Builds the box geometry for demon armor pieces as Minecraft layer definitions, one for each
 * pairing of armor set and equipment slot. layer() first creates a skeleton of empty joints at the
 * standard humanoid pivots. It then hands that skeleton to the helmet, chest, legs or boots
 * builder, which adds a shared base of boxes plus a group chosen by a switch on the set, and an
 * optional crest pass can add more boxes afterwards. Boxes are placed by block() and angled(),
 * with slab() and steps() built on block(), and both turn a small texture index into a 64 by 64
 * tile on a 256 by 256 sheet. Left and right pieces come from loops over SIDES, whose sign mirrors
 * x offsets and also picks the arm or leg joint out of the Rig record.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.item.equipment.ArmorType;

/**
 * Holds only static methods and constants; the private constructor below prevents instances.
 */
final class WelveniaDemonArmorModel {

    /**
     * Texture indices passed as tex. block() and angled() turn each one into a tile corner at
     * ((tex % 4) * 64, (tex / 4) * 64). For example, PLATE 0 reads from (0, 0), SOUL 3 from (192,
     * 0), ETCHED 8 from (0, 128) and SCALE 11 from (192, 128).
     */
    private static final int PLATE = 0;
    private static final int WEAVE = 1;
    private static final int EDGE = 2;
    private static final int SOUL = 3;
    private static final int STRAP = 4;
    private static final int BONE = 5;
    private static final int SHADOW = 6;
    private static final int LIGHT = 7;
    private static final int ETCHED = 8;
    private static final int CREST = 9;
    private static final int DRAPE = 10;
    private static final int SCALE = 11;

    /**
     * -1 selects the right-hand joint through Rig.arm and Rig.leg, and +1 selects the left.
     * Multiplying an x offset or a roll by the value mirrors a part across x = 0. Many part names
     * append this value, so "temple" becomes "temple-1" and "temple1", which keeps two children of
     * one parent distinct under addOrReplaceChild.
     */
    private static final int[] SIDES = {-1, 1};

    private WelveniaDemonArmorModel() {
    }

    /**
     * Returns a new definition on each call, because rig() builds a fresh mesh every time. The
     * slot builder runs first and veilCrest second, so crest boxes join the same joints after the
     * base boxes. Any slot other than the four handled throws IllegalArgumentException carrying
     * the slot's name. The 256, 256 arguments give the texture size in which the 64-texel tile
     * offsets are laid out.
     */
    static LayerDefinition layer(WelveniaDemonArmorSet set, ArmorType type,
            boolean vassalCrest) {
        var rig = rig();
        switch (type) {
            case HELMET -> helmet(rig, set);
            case CHESTPLATE -> chest(rig, set);
            case LEGGINGS -> legs(rig, set);
            case BOOTS -> boots(rig, set);
            default -> throw new IllegalArgumentException(type.getName());
        }
        // The crest only adds parts. None of its names match a name used by the slot builders, so
        // no base box is replaced by addOrReplaceChild.
        if (vassalCrest) {
            veilCrest(rig, type);
        }
        return LayerDefinition.create(rig.mesh(), 256, 256);
    }

    /**
     * Adds the same crest for a given slot whatever the set, since the set is never consulted. The
     * helmet and chest cases add mirrored pieces in the loop and then one centred piece. The
     * leggings and boots cases add a mirrored pair on each leg. Other slots fall to the empty
     * default, though layer() has already thrown for them.
     */
    private static void veilCrest(Rig rig, ArmorType type) {
        switch (type) {
            case HELMET -> {
                for (int side : SIDES) {
                    // With side 1 this gives four slabs centred at x 3.25, 3.77, 4.29 and 4.81,
                    // climbing from y -8.78 to -11.24. Their widths fall 1.8, 1.48, 1.16, 0.84 and
                    // their depths 1.72, 1.56, 1.40, 1.24. Side -1 gives the same run at negated
                    // x.
                    steps(rig.head(), "moon_rake" + side, LIGHT, side, 4,
                            3.25F, -8.78F, 1.4F, 0.52F, -0.82F, 0.46F,
                            1.8F, 1.32F, 1.72F, 0.32F);
                    // Both x and roll are multiplied by side, so the shard on the other side is a
                    // true mirror image, tilting the opposite way.
                    angled(rig.head(), "veil_shard" + side, SOUL,
                            side * 2.68F, -8.02F, -5.1F, 0.86F, 1.32F,
                            0.43F, side * 0.38F);
                }
                // Added once after the loop, so the centred piece is not duplicated per side. Its
                // fixed roll of 0.35 is not mirrored.
                angled(rig.head(), "eclipse_peak", CREST, 0.0F, -9.05F,
                        -4.92F, 0.95F, 1.66F, 0.61F, 0.35F);
            }
            case CHESTPLATE -> {
                for (int side : SIDES) {
                    // These slabs hang from the arm joints, so their x is measured from each arm
                    // pivot at -5 or 5. The name still carries side, even though each arm is a
                    // separate parent.
                    steps(rig.arm(side), "silver_pinions" + side, LIGHT, side, 4,
                            1.46F, -3.6F, 0.51F, 0.64F, 0.06F, 0.43F,
                            3.25F, 0.52F, 3.28F, 0.68F);
                    // The ribbon's roll uses -side while gilt_rune below also uses -side with a
                    // different angle, so both pairs lean symmetrically about the body's centre
                    // line.
                    angled(rig.body(), "rear_ribbon" + side, DRAPE, side * 2.18F,
                            5.7F, 3.45F, 1.46F, 7.65F, 0.49F, -side * 0.21F);
                    angled(rig.body(), "gilt_rune" + side, SOUL,
                            side * 2.31F, 3.1F, -3.61F, 0.36F, 3.21F,
                            0.36F, -side * 0.35F);
                }
                // The centred rune is added after the loop, so it is created only once.
                angled(rig.body(), "moon_rune", CREST, 0.0F, 6.02F, -3.85F,
                        1.12F, 1.42F, 0.52F, 0.78F);
            }
            case LEGGINGS -> {
                for (int side : SIDES) {
                    // Each leg is its own parent, so the plain names "moon_inlay" and "fauld" do
                    // not collide between the two legs. side still mirrors their x and roll.
                    angled(rig.leg(side), "moon_inlay", SOUL, side * 0.69F,
                            2.65F, -2.86F, 0.51F, 3.42F, 0.42F, side * 0.28F);
                    slab(rig.leg(side), "fauld", EDGE, side * 0.8F, 0.75F,
                            -2.71F, 2.53F, 0.77F, 0.5F);
                }
            }
            case BOOTS -> {
                for (int side : SIDES) {
                    // Boot crest parts also attach to the leg joints, at y values near the bottom
                    // of the leg, like the shared boot pieces.
                    angled(rig.leg(side), "crescent_greave", LIGHT, side * 0.38F,
                            8.86F, -2.95F, 0.86F, 2.85F, 0.44F, -side * 0.38F);
                    slab(rig.leg(side), "heel_crescent", SOUL, side * 0.11F,
                            10.64F, 2.23F, 2.21F, 0.45F, 0.51F);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Creates the joint tree with no boxes: each joint carries only a pivot, and every later box
     * is positioned relative to one of them. The arm pivots (-5, 2, 0) and (5, 2, 0) and the leg
     * pivots (-1.9, 12, 0) and (1.9, 12, 0) match the standard humanoid skeleton. The empty hat
     * child keeps the head's child list in that same shape.
     */
    private static Rig rig() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition head = joint(root, "head", 0.0F, 0.0F, 0.0F);
        joint(head, "hat", 0.0F, 0.0F, 0.0F);
        // Rig's components run head, body, right arm, left arm, right leg, left leg. arm() and
        // leg() rely on the right-hand joints landing in ra and rl.
        return new Rig(mesh, head, joint(root, "body", 0.0F, 0.0F, 0.0F),
                joint(root, "right_arm", -5.0F, 2.0F, 0.0F),
                joint(root, "left_arm", 5.0F, 2.0F, 0.0F),
                joint(root, "right_leg", -1.9F, 12.0F, 0.0F),
                joint(root, "left_leg", 1.9F, 12.0F, 0.0F));
    }

    /**
     * Adds an empty child with only an offset, so the joint moves its children without drawing
     * anything itself. Because this uses addOrReplaceChild, reusing a name would overwrite the
     * earlier joint and its children.
     */
    private static PartDefinition joint(PartDefinition parent, String name, float x, float y, float z) {
        return parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(x, y, z));
    }

    // Texture indices map to 64x64 tiles laid out four per row on the 256x256 sheet.
    private static void block(PartDefinition parent, String name, int tex, float x, float y, float z,
            float width, float height, float depth) {
        // PartPose.ZERO gives the child no offset or rotation of its own, so the box coordinates
        // are read directly in the parent joint's space. The unfolded box needs 2 * (width +
        // depth) by depth + height texels from the tile corner. For the 8.8 by 10.1 by 4.84 chest
        // jack that is 27.28 by 14.94, inside one 64 tile.
        parent.addOrReplaceChild(name, CubeListBuilder.create()
                .texOffs((tex % 4) * 64, (tex / 4) * 64)
                .addBox(x, y, z, width, height, depth), PartPose.ZERO);
    }

    // Box horizontally centred on centerX.
    private static void slab(PartDefinition parent, String name, int tex, float centerX, float y, float z,
            float width, float height, float depth) {
        // Only x is centred; y and z stay the box's minimum corner. For example, the helmet skull
        // has width 8.84 at centerX 0, so it spans x -4.42 to 4.42 and starts at y -8.75.
        block(parent, name, tex, centerX - width / 2.0F, y, z, width, height, depth);
    }

    // Box centred on its pivot and rolled around the Z axis.
    private static void angled(PartDefinition parent, String name, int tex, float x, float y, float z,
            float width, float height, float depth, float roll) {
        // The box spans minus to plus half its size around the child's own origin, and the pose
        // places that origin at (x, y, z). This makes the roll, in radians about Z, spin the box
        // about its centre rather than a corner. A roll of 0.785, about a quarter of pi, turns a
        // square face such as the 1.04 by 1.04 helmet amethyst into a diamond.
        parent.addOrReplaceChild(name, CubeListBuilder.create()
                .texOffs((tex % 4) * 64, (tex / 4) * 64)
                .addBox(-width / 2.0F, -height / 2.0F, -depth / 2.0F, width, height, depth),
                PartPose.offsetAndRotation(x, y, z, 0.0F, 0.0F, roll));
    }

    // A run of slabs, each shifted by (dx, dy, dz) and narrowed by shrink, mirrored by side.
    private static void steps(PartDefinition parent, String prefix, int tex, int side, int count,
            float startX, float startY, float startZ, float dx, float dy, float dz,
            float width, float height, float deepestWidth, float shrink) {
        // Slab i is moved by i times (dx, dy, dz) from the start and narrowed by shrink * i. Its
        // depth, starting from deepestWidth, drops by only half that, shrink * i * 0.5. side
        // multiplies the whole x centre, not dy or dz, so only the horizontal direction mirrors.
        // The last width is width - shrink * (count - 1), so callers must keep it positive; for
        // crown_membrane that is 2.4 - 0.48 * 3 = 0.96. Names join prefix and index, for example
        // "crown_membrane-1" plus 2 gives "crown_membrane-12".
        for (int index = 0; index < count; index++) {
            slab(parent, prefix + index, tex, side * (startX + dx * index),
                    startY + dy * index, startZ + dz * index,
                    width - shrink * index, height, deepestWidth - shrink * index * 0.5F);
        }
    }

    /**
     * Every set shares the skull, nape, temples and face edges on the head joint, and the switch
     * then adds the set's own pieces to the same joint. soft changes only textures for LETHEIA:
     * skull and temples read WEAVE instead of PLATE, and the nape reads DRAPE instead of ETCHED.
     * Sizes stay the same.
     */
    private static void helmet(Rig rig, WelveniaDemonArmorSet set) {
        PartDefinition head = rig.head();
        boolean soft = set == WelveniaDemonArmorSet.LETHEIA;
        slab(head, "skull", soft ? WEAVE : PLATE, 0.0F, -8.75F, -4.42F, 8.84F, 1.34F, 8.84F);
        slab(head, "nape", soft ? DRAPE : ETCHED, 0.0F, -7.6F, 3.48F, 8.8F, 7.4F, 1.08F);
        // A temple at side * 4.05 with width 1.24 spans 3.43 to 4.67 on the +1 side, just outside
        // the skull's 4.42 half-width.
        for (int side : SIDES) {
            slab(head, "temple" + side, soft ? WEAVE : PLATE, side * 4.05F,
                    -7.7F, -3.77F, 1.24F, 5.12F, 7.7F);
            slab(head, "face_edge" + side, SHADOW, side * 3.86F, -4.55F,
                    -4.36F, 1.18F, 3.78F, 1.34F);
        }
        // Any set value without a case here reaches the empty default and keeps only the shared
        // head pieces above.
        switch (set) {
            case LUCERINA -> {
                slab(head, "garnet_brow", ETCHED, 0.0F, -7.59F, -4.89F, 6.8F, 1.4F, 1.1F);
                for (int side : SIDES) {
                    angled(head, "diadem" + side, EDGE, side * 2.08F, -8.05F, -4.76F, 3.8F, 0.62F, 0.82F, -side * 0.38F);
                    // Two runs per side start close together: the PLATE membrane, and a thinner
                    // LIGHT wire starting at x 3.56 and y -9.06. Each keeps its own dx, dy, dz and
                    // shrink, so the two stay roughly parallel over four steps.
                    steps(head, "crown_membrane" + side, PLATE, side, 4,
                            3.1F, -8.62F, -3.2F, 0.67F, -0.62F, 0.54F,
                            2.4F, 1.35F, 2.5F, 0.48F);
                    steps(head, "crown_wire" + side, LIGHT, side, 4,
                            3.56F, -9.06F, -3.0F, 0.61F, -0.64F, 0.53F,
                            1.45F, 0.58F, 1.17F, 0.23F);
                    angled(head, "tear" + side, SOUL, side * 3.72F, -4.97F,
                            -4.6F, 0.4F, 1.65F, 0.42F, side * 0.19F);
                }
                angled(head, "amethyst", SOUL, 0.0F, -8.14F, -5.1F, 1.04F, 1.04F, 0.58F, 0.785F);
            }
            case LETHEIA -> {
                slab(head, "hood_top", DRAPE, 0.0F, -9.37F, -4.76F, 8.4F, 1.03F, 9.1F);
                slab(head, "hood_inner", SHADOW, 0.0F, -7.8F, -4.86F, 7.76F, 1.25F, 0.73F);
                for (int side : SIDES) {
                    slab(head, "hood_fold" + side, DRAPE, side * 4.23F, -7.55F, -4.77F, 1.25F, 6.5F, 2.6F);
                    slab(head, "silver_stitch" + side, EDGE, side * 3.91F, -6.87F, -4.95F,
                            0.34F, 4.3F, 0.33F);
                    // A negative dx moves the run toward the middle as it rises. The centres fall
                    // at 4.65, 4.04, 3.43 and 2.82, and y goes from -6.4 to -10.45, ending near
                    // halo_lock at x 1.98, y -10.54.
                    steps(head, "dream_halo" + side, EDGE, side, 4,
                            4.65F, -6.4F, 3.22F, -0.61F, -1.35F, 0.09F,
                            1.65F, 1.42F, 0.92F, 0.15F);
                    slab(head, "halo_lock" + side, SOUL, side * 1.98F, -10.54F,
                            3.59F, 1.0F, 0.84F, 0.73F);
                }
                // The bridge is centred on x = 0 with width 3.0, so it spans -1.5 to 1.5 and
                // reaches the inner edges of both halo_lock pieces at 1.48.
                slab(head, "halo_bridge", LIGHT, 0.0F, -11.42F, 3.38F, 3.0F, 0.7F, 1.0F);
                slab(head, "hood_pin", CREST, 0.0F, -8.35F, -5.0F, 1.24F, 1.2F, 0.41F);
            }
            case BELGRAS -> {
                slab(head, "vault_circlet", EDGE, 0.0F, -8.55F, -4.87F, 8.84F, 2.0F, 1.0F);
                slab(head, "treasury_lintel", LIGHT, 0.0F, -9.52F, -4.63F, 8.1F, 0.53F, 4.0F);
                // drop is the distance from the centre coin, so the middle coin sits highest and
                // tallest, and the coins step down outward. Offset 0 gives y -11.18 and height 2.2
                // with the CREST tile. Offset 2 gives x 2.98, y -9.94 and height 1.7 with ETCHED.
                // Names carry the signed offset, such as "coin_crown-2".
                for (int offset = -2; offset <= 2; offset++) {
                    float drop = Math.abs(offset);
                    slab(head, "coin_crown" + offset, offset == 0 ? CREST : ETCHED,
                            offset * 1.49F, -11.18F + drop * 0.62F, -4.62F,
                            1.28F, 2.2F - drop * 0.25F, 1.9F);
                }
                for (int side : SIDES) {
                    slab(head, "temple_escutcheon" + side, EDGE, side * 4.27F,
                            -6.97F, -4.17F, 1.42F, 4.9F, 2.9F);
                    slab(head, "coin_pivot" + side, LIGHT, side * 4.95F, -5.94F,
                            -2.36F, 0.43F, 2.23F, 2.23F);
                }
                slab(head, "crown_ruby", SOUL, 0.0F, -9.87F, -5.18F, 1.07F, 2.1F, 0.6F);
            }
            case GRIMOS -> {
                slab(head, "carapace_skull", SCALE, 0.0F, -9.3F, -4.44F, 9.45F, 1.52F, 8.92F);
                slab(head, "upper_jaw", BONE, 0.0F, -8.45F, -5.3F, 8.85F, 1.13F, 1.5F);
                for (int side : SIDES) {
                    slab(head, "lower_hinge" + side, PLATE, side * 4.22F, -5.9F, -4.18F, 1.58F, 5.56F, 5.5F);
                    slab(head, "jaw_bone" + side, BONE, side * 3.95F, -2.1F, -5.1F, 1.55F, 1.38F, 2.0F);
                    // Only three tusk segments, so the last width is 1.9 - 0.44 * 2 = 1.02.
                    steps(head, "tusk" + side, BONE, side, 3,
                            4.19F, -8.5F, -2.21F, 0.7F, -0.85F, 0.61F,
                            1.9F, 1.7F, 2.3F, 0.44F);
                    // The teeth sit at x 2.14, 2.91 and 3.68 times side. Only the outermost tooth,
                    // index 2, is taller at 1.22 + 0.77 = 1.99. Names combine side and tooth, for
                    // example "tooth-1_2".
                    for (int tooth = 0; tooth < 3; tooth++) {
                        slab(head, "tooth" + side + "_" + tooth, LIGHT,
                                side * (2.14F + tooth * 0.77F), -7.44F, -5.12F,
                                0.51F, 1.22F + (tooth == 2 ? 0.77F : 0.0F), 0.82F);
                    }
                }
                // The scutes run along the centre line, each 1.62 further back and 0.23 lower: z
                // -0.57, 1.05, 2.67.
                for (int scute = 0; scute < 3; scute++) {
                    slab(head, "crest_scute" + scute, SHADOW, 0.0F, -10.18F + scute * 0.23F,
                            -0.57F + scute * 1.62F, 1.54F, 1.33F, 1.65F);
                }
            }
            case IVELIA -> {
                slab(head, "mirror_brow", EDGE, 0.0F, -7.57F, -4.83F, 6.58F, 1.3F, 1.0F);
                angled(head, "mirror_seam", LIGHT, -1.48F, -8.41F, -4.89F, 3.04F, 0.38F, 0.3F, -0.51F);
                // The set uses fixed sides instead of a SIDES loop, so the head is asymmetric.
                // Four SOUL slabs go on the +1 side and three CREST slabs on the -1 side, each
                // with its own offsets. The single fracture, tiny_shard and pin pieces below are
                // not mirrored either.
                steps(head, "left_glass1", SOUL, 1, 4,
                        2.21F, -8.99F, -3.52F, 0.58F, -0.73F, 0.43F,
                        2.32F, 1.5F, 1.4F, 0.48F);
                steps(head, "right_glass1", CREST, -1, 3,
                        3.05F, -8.77F, -3.44F, 0.44F, -0.56F, 0.7F,
                        1.57F, 1.34F, 1.26F, 0.32F);
                angled(head, "fracture", SOUL, 3.36F, -4.8F, -4.62F, 0.67F, 2.74F, 0.55F, -0.31F);
                angled(head, "tiny_shard", LIGHT, -3.76F, -5.38F, -4.47F, 0.45F, 1.62F, 0.4F, 0.47F);
                slab(head, "frosted_pin", LIGHT, 0.33F, -7.69F, -5.08F, 0.77F, 1.3F, 0.4F);
            }
            case PRIDE -> {
                slab(head, "ivory_crown", BONE, 0.0F, -8.88F, -4.48F, 8.6F, 1.2F, 8.61F);
                slab(head, "gilded_diadem", EDGE, 0.0F, -7.66F, -4.92F, 6.8F, 1.36F, 1.19F);
                for (int side : SIDES) {
                    // Each crest run steps back by 0.66 and up by 0.75 per slab, from z -2.16 to
                    // -0.18 and y -8.72 to -10.97, while its width narrows from 2.3 to 1.1.
                    steps(head, "dragon_crest" + side, BONE, side, 4,
                            3.25F, -8.72F, -2.16F, 0.6F, -0.75F, 0.66F,
                            2.3F, 1.67F, 2.42F, 0.4F);
                    slab(head, "wyrm_jaw" + side, EDGE, side * 4.01F, -7.94F, -4.84F, 1.8F, 1.3F, 3.7F);
                    slab(head, "wyrm_eye" + side, SOUL, side * 4.65F, -8.02F, -4.95F, 0.51F, 0.62F, 1.05F);
                    slab(head, "wyrm_whisker" + side, LIGHT, side * 4.17F, -6.8F, -4.65F, 0.71F, 0.47F, 3.55F);
                }
                angled(head, "sunstone", SOUL, 0.0F, -8.48F, -5.2F, 1.24F, 1.24F, 0.52F, 0.785F);
            }
            case WRATH -> {
                slab(head, "ash_crown", SCALE, 0.0F, -9.18F, -4.53F, 9.3F, 1.38F, 9.2F);
                slab(head, "split_visor", SHADOW, 0.0F, -7.6F, -5.12F, 8.5F, 1.35F, 1.55F);
                for (int side : SIDES) {
                    // The horn runs from x 3.8 to 5.6 and y -8.58 to -11.64 over four slabs. It
                    // ends next to horn_bone at x 5.46, y -11.71, which therefore caps the horn
                    // tip.
                    steps(head, "basalt_horn" + side, ETCHED, side, 4,
                            3.8F, -8.58F, -0.32F, 0.6F, -1.02F, 0.72F,
                            2.67F, 2.0F, 2.5F, 0.58F);
                    angled(head, "burning_brow" + side, SOUL, side * 2.43F, -7.57F,
                            -5.2F, 3.23F, 0.32F, 0.29F, -side * 0.16F);
                    slab(head, "chin_guard" + side, PLATE, side * 3.56F, -2.06F, -4.86F, 1.85F, 1.4F, 2.0F);
                    slab(head, "horn_bone" + side, LIGHT, side * 5.46F, -11.71F,
                            2.1F, 0.82F, 0.86F, 1.07F);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Places torso boxes on body, and each arm's shoulder, sleeve, elbow and wrist boxes relative
     * to that arm's own pivot. heavy marks WRATH, GRIMOS and BELGRAS; for them the shoulder is
     * larger and the sleeve uses WEAVE instead of DRAPE. The set switch afterwards may add more
     * boxes to both body and arms.
     */
    private static void chest(Rig rig, WelveniaDemonArmorSet set) {
        PartDefinition body = rig.body();
        boolean heavy = set == WelveniaDemonArmorSet.WRATH
                || set == WelveniaDemonArmorSet.GRIMOS
                || set == WelveniaDemonArmorSet.BELGRAS;
        slab(body, "jack", WEAVE, 0.0F, 0.14F, -2.42F, 8.8F, 10.1F, 4.84F);
        slab(body, "casing", PLATE, 0.0F, 0.95F, -2.9F, 8.9F, 7.95F, 1.35F);
        slab(body, "neck_band", EDGE, 0.0F, -0.45F, -2.65F, 6.1F, 1.1F, 5.3F);
        slab(body, "waist", STRAP, 0.0F, 9.25F, -2.64F, 8.8F, 1.64F, 5.28F);
        slab(body, "spine", ETCHED, 0.0F, 1.05F, 2.22F, 7.8F, 7.8F, 0.89F);
        for (int side : SIDES) {
            PartDefinition arm = rig.arm(side);
            // side has the same sign as the chosen arm's pivot x (the right arm at -5 gets -1.06),
            // so every arm piece is pushed 1.06 further away from the body on either side.
            float face = side * 1.06F;
            // A heavy shoulder is 6.56 by 3.5 by 6.28 starting at y -2.52, instead of 5.43 by 2.87
            // by 5.22 at -2.06. Its half-width around face therefore grows from 2.715 to 3.28.
            slab(arm, "base_shoulder", PLATE, face, heavy ? -2.52F : -2.06F,
                    heavy ? -3.14F : -2.61F, heavy ? 6.56F : 5.43F,
                    heavy ? 3.5F : 2.87F, heavy ? 6.28F : 5.22F);
            slab(arm, "sleeve", heavy ? WEAVE : DRAPE, face, 0.34F, -2.31F,
                    4.64F, 6.04F, 4.62F);
            // The switch expression picks only the elbow plate's tile. Any set not listed,
            // LUCERINA, LETHEIA and IVELIA among them, falls back to PLATE.
            int cap = switch (set) {
                case BELGRAS -> ETCHED;
                case GRIMOS, WRATH -> SCALE;
                case PRIDE -> BONE;
                default -> PLATE;
            };
            slab(arm, "elbow_plate", cap, face, 3.31F, -2.57F, 4.71F, 2.17F, 1.1F);
            slab(arm, "elbow_seam", EDGE, face, 5.0F, -2.7F, 3.78F, 0.35F, 0.42F);
            slab(arm, "wrist", ETCHED, face, 6.02F, -2.34F, 4.66F, 3.52F, 4.68F);
            slab(arm, "wrist_border", EDGE, face, 8.94F, -2.48F, 4.92F, 0.49F, 4.96F);
        }
        switch (set) {
            case LUCERINA -> {
                for (int side : SIDES) {
                    angled(body, "velvet_lapel" + side, DRAPE, side * 2.03F, 3.2F, -3.06F, 2.55F, 4.92F, 0.84F, -side * 0.34F);
                    angled(body, "silver_lapel" + side, EDGE, side * 1.13F, 3.31F, -3.57F, 0.53F, 5.1F, 0.37F, -side * 0.39F);
                    // Both fan runs attach to the arm. The gild run starts slightly outward and
                    // above the lamella run with a 0.26 height, so it forms a thin band along the
                    // lamellae.
                    steps(rig.arm(side), "wing_lamella" + side, ETCHED, side, 4,
                            1.48F, -3.09F, -2.85F, 0.73F, 0.21F, 0.38F,
                            3.2F, 1.13F, 5.3F, 0.65F);
                    steps(rig.arm(side), "wing_gild" + side, EDGE, side, 4,
                            1.64F, -3.26F, -2.86F, 0.72F, 0.21F, 0.39F,
                            2.93F, 0.26F, 1.08F, 0.61F);
                    slab(body, "split_back_veil" + side, DRAPE, side * 2.31F, 2.21F,
                            2.98F, 3.23F, 8.37F, 0.56F);
                }
                angled(body, "crescent_stone", SOUL, 0.0F, 5.6F, -3.66F, 1.27F, 1.27F, 0.55F, 0.785F);
            }
            case LETHEIA -> {
                slab(body, "shawl", DRAPE, 0.0F, 0.09F, -3.14F, 9.3F, 3.57F, 6.44F);
                slab(body, "dream_tabard", DRAPE, 0.0F, 2.72F, -3.26F, 3.12F, 7.66F, 0.56F);
                for (int side : SIDES) {
                    // Four links on each side step outward by 1.07 and up by 0.62, from x 0.6 to
                    // 3.81 and y 4.82 to 2.96. Their roll alternates by link parity between -0.43
                    // and -0.2 times side.
                    for (int link = 0; link < 4; link++) {
                        angled(body, "linked_chain" + side + "_" + link, EDGE,
                                side * (0.6F + link * 1.07F), 4.82F - link * 0.62F,
                                -3.65F, 1.2F, 0.64F, 0.5F,
                                side * (link % 2 == 0 ? -0.43F : -0.2F));
                    }
                    PartDefinition arm = rig.arm(side);
                    // Each of the three folds sits 1.05 lower and 0.14 further back than the last
                    // and narrows by 0.39, giving widths 5.78, 5.39 and 5.0.
                    for (int fold = 0; fold < 3; fold++) {
                        slab(arm, "mantle_fold" + fold, DRAPE, side * 1.1F,
                                -2.4F + fold * 1.05F, -2.79F + fold * 0.14F,
                                5.78F - fold * 0.39F, 1.13F, 5.58F - fold * 0.24F);
                    }
                    slab(arm, "binding_a", EDGE, side * 1.05F, 6.36F, -2.51F, 4.9F, 0.55F, 5.02F);
                    slab(arm, "binding_b", EDGE, side * 1.05F, 7.86F, -2.5F, 4.9F, 0.44F, 5.0F);
                }
                slab(body, "dream_lock", CREST, 0.0F, 4.29F, -3.94F, 1.65F, 1.67F, 0.62F);
                slab(body, "back_clasp", EDGE, 0.0F, 1.35F, 3.34F, 3.34F, 2.62F, 0.64F);
            }
            case BELGRAS -> {
                slab(body, "vault_frame", EDGE, 0.0F, 1.66F, -3.39F, 7.96F, 6.99F, 1.34F);
                slab(body, "vault_face", ETCHED, 0.0F, 2.33F, -3.76F, 6.63F, 5.58F, 0.81F);
                slab(body, "vault_seal", CREST, 0.0F, 3.45F, -4.24F, 3.1F, 2.84F, 0.73F);
                slab(body, "seal_gem", SOUL, 0.0F, 4.03F, -4.61F, 1.36F, 1.55F, 0.52F);
                // Hinges mirror across the vault at x ±3.66. The coffer, lid and coin attach to
                // each arm at side * 1.44, with the coin slightly further out at 1.48.
                for (int side : SIDES) {
                    slab(body, "brass_hinge" + side, EDGE, side * 3.66F, 2.27F, -4.12F, 0.79F, 5.92F, 0.79F);
                    PartDefinition arm = rig.arm(side);
                    slab(arm, "coffer", ETCHED, side * 1.44F, -3.23F, -3.43F, 6.36F, 2.16F, 6.43F);
                    slab(arm, "coffer_lid", EDGE, side * 1.44F, -3.67F, -3.33F, 6.36F, 0.56F, 6.39F);
                    slab(arm, "gold_coin", CREST, side * 1.48F, -2.97F, -3.71F, 2.78F, 2.37F, 0.55F);
                }
                slab(body, "counting_plate", CREST, 0.0F, 3.48F, 2.83F, 5.24F, 3.89F, 0.67F);
            }
            case GRIMOS -> {
                slab(body, "maw", SHADOW, 0.0F, 2.12F, -3.44F, 6.84F, 6.72F, 1.02F);
                slab(body, "maw_inner", SOUL, 0.0F, 4.27F, -3.82F, 3.13F, 2.22F, 0.56F);
                for (int side : SIDES) {
                    // Ribs move inward and down while straightening. Their x is 2.47, 2.31, 2.15
                    // times side, y is 2.92, 4.57, 6.22, and roll is 0.4, 0.27, 0.14 times side.
                    // The rear scutes in the same loop step by 2.29 instead of 1.65.
                    for (int rib = 0; rib < 3; rib++) {
                        angled(body, "ribs" + side + "_" + rib, BONE, side * (2.47F - rib * 0.16F),
                                2.92F + rib * 1.65F, -3.95F, 2.82F, 0.69F, 0.82F,
                                side * (0.4F - rib * 0.13F));
                        slab(body, "rear_scute" + side + "_" + rib, SCALE,
                                side * (1.79F + rib * 0.2F), 1.11F + rib * 2.29F,
                                2.95F, 3.2F, 1.95F, 1.16F);
                    }
                    PartDefinition arm = rig.arm(side);
                    slab(arm, "shell", SCALE, side * 1.28F, -3.45F, -3.48F, 6.6F, 1.67F, 6.96F);
                    steps(arm, "shoulder_tusk", BONE, side, 4,
                            2.05F, -3.5F, -2.91F, 0.62F, -0.47F, 0.86F,
                            2.48F, 1.38F, 2.52F, 0.51F);
                    slab(arm, "arm_claw", BONE, side * 1.35F, 7.06F, -2.87F, 2.37F, 1.55F, 0.73F);
                }
            }
            case IVELIA -> {
                angled(body, "silver_sash", LIGHT, 0.0F, 4.85F, -3.14F, 1.8F, 8.65F, 0.77F, -0.57F);
                // These tiles and shards are not mirrored, so the chest is asymmetric. Mirror
                // tiles march from x -2.75 to 0.01 with SOUL only in the middle. Dorsal shards run
                // from x 2.37 to -0.43 and alternate ETCHED, SOUL, ETCHED.
                for (int tile = 0; tile < 3; tile++) {
                    angled(body, "mirror_tile" + tile, tile == 1 ? SOUL : CREST,
                            -2.75F + tile * 1.38F, 2.27F + tile * 1.11F, -3.53F,
                            1.53F, 2.76F, 0.59F, -0.58F);
                    angled(body, "dorsal_shard" + tile, tile % 2 == 0 ? ETCHED : SOUL,
                            2.37F - tile * 1.4F, 3.16F + tile * 1.72F, 3.15F,
                            1.53F, 3.48F, 0.72F, 0.48F);
                }
                for (int side : SIDES) {
                    PartDefinition arm = rig.arm(side);
                    // The +1 arm gets a four-slab CREST mantle and the -1 arm a two-slab EDGE
                    // mantle, while both get the same mirrored bracer.
                    int top = side == 1 ? CREST : EDGE;
                    steps(arm, "shard_mantle", top, side, side == 1 ? 4 : 2,
                            1.16F, -3.25F, -2.96F, 0.83F, -0.41F, 0.79F,
                            3.6F, 1.6F, 3.22F, 0.69F);
                    angled(arm, "mirror_bracer", SOUL, side * 1.01F, 7.8F,
                            -2.66F, 2.64F, 2.87F, 0.65F, side * 0.37F);
                }
            }
            case PRIDE -> {
                slab(body, "imperial_pane", BONE, 0.0F, 1.2F, -3.18F, 8.55F, 6.36F, 0.68F);
                for (int side : SIDES) {
                    // Front scales move inward by 0.58 per tier, with only tier 0 on EDGE. Rear
                    // tails move outward by 0.68 per tier and thin from 1.12 to 0.74 deep, with
                    // only tier 2 on EDGE.
                    for (int tier = 0; tier < 3; tier++) {
                        angled(body, "dragon_scale" + side + "_" + tier,
                                tier == 0 ? EDGE : LIGHT, side * (2.53F - 0.58F * tier),
                                2.6F + tier * 1.48F, -3.59F, 2.8F, 0.62F, 0.73F,
                                -side * 0.46F);
                        slab(body, "paired_tail" + side + "_" + tier,
                                tier == 2 ? EDGE : BONE, side * (1.36F + tier * 0.68F),
                                1.5F + tier * 2.28F, 3.03F, 2.18F, 2.74F,
                                1.12F - tier * 0.19F);
                    }
                    PartDefinition arm = rig.arm(side);
                    steps(arm, "wyrm_fan", BONE, side, 4,
                            1.32F, -3.21F, -2.89F, 0.71F, 0.33F, 0.35F,
                            4.1F, 1.17F, 5.56F, 0.79F);
                    steps(arm, "gilded_fan", EDGE, side, 4,
                            1.68F, -3.39F, -2.97F, 0.7F, 0.34F, 0.37F,
                            3.52F, 0.34F, 1.13F, 0.71F);
                    slab(arm, "draw_guard", LIGHT, side * 1.0F, 6.27F, -2.56F, 3.33F, 2.59F, 0.54F);
                }
                angled(body, "wyrm_pearl", SOUL, 0.0F, 3.15F, -3.97F, 1.65F, 1.65F, 0.7F, 0.785F);
            }
            case WRATH -> {
                for (int side : SIDES) {
                    // Panels and their molten seams share the 2.45 spacing and the side * 0.14
                    // roll, so each seam stays lined up with its panel. The rear bastions step by
                    // 2.6 instead.
                    for (int band = 0; band < 3; band++) {
                        angled(body, "basalt_panel" + side + "_" + band, ETCHED,
                                side * 2.48F, 2.49F + band * 2.45F, -3.16F,
                                4.06F, 1.96F, 1.58F, side * 0.14F);
                        angled(body, "molten_join" + side + "_" + band, SOUL,
                                side * 2.38F, 3.53F + band * 2.45F, -3.79F,
                                3.83F, 0.3F, 0.42F, side * 0.14F);
                        slab(body, "back_bastion" + side + "_" + band, SCALE,
                                side * 2.01F, 1.45F + band * 2.6F, 2.92F,
                                4.05F, 2.16F, 1.25F);
                    }
                    PartDefinition arm = rig.arm(side);
                    // Each plate sits 0.33 further out and 1.17 lower than the last and narrows by
                    // 0.31, so three overlapping layers run down the shoulder.
                    for (int plate = 0; plate < 3; plate++) {
                        slab(arm, "laminated_iron" + plate, SCALE,
                                side * (1.32F + plate * 0.33F),
                                -3.82F + plate * 1.17F, -3.47F,
                                6.92F - plate * 0.31F, 1.21F,
                                6.98F - plate * 0.24F);
                    }
                    steps(arm, "ember_spur", ETCHED, side, 3,
                            2.22F, -4.14F, 0.36F, 0.74F, -0.65F, 0.43F,
                            2.48F, 1.21F, 2.18F, 0.53F);
                    slab(arm, "pauldron_fault", SOUL, side * 1.63F, -2.5F, -3.54F,
                            4.26F, 0.36F, 0.43F);
                }
                slab(body, "heart_void", SHADOW, 0.0F, 3.09F, -3.81F, 2.13F, 4.0F, 0.68F);
                angled(body, "split_ember_a", CREST, -0.23F, 4.21F, -4.23F, 0.7F, 2.1F, 0.55F, -0.31F);
                angled(body, "split_ember_b", SOUL, 0.35F, 5.56F, -4.23F, 0.43F, 1.55F, 0.55F, 0.25F);
            }
            default -> {
            }
        }
    }

    /**
     * The belt and clasp go on body once, outside the leg loop. Each leg then gets the shared pant
     * and knee_base followed by its set pieces. The switch sits inside the loop, so set pieces are
     * built once per leg and can mirror with side. The belt spans y 10.25 to 12.35, reaching past
     * the leg pivots at y 12.
     */
    private static void legs(Rig rig, WelveniaDemonArmorSet set) {
        slab(rig.body(), "hip_belt", STRAP, 0.0F, 10.25F, -2.57F, 8.72F, 2.1F, 5.14F);
        slab(rig.body(), "sigil_clasp", CREST, 0.0F, 10.71F, -2.94F, 1.55F, 1.02F, 0.53F);
        for (int side : SIDES) {
            PartDefinition leg = rig.leg(side);
            slab(leg, "pant", WEAVE, 0.0F, 0.08F, -2.32F, 4.64F, 8.15F, 4.64F);
            slab(leg, "knee_base", PLATE, 0.0F, 4.55F, -2.72F, 4.73F, 2.5F, 1.18F);
            switch (set) {
                case LUCERINA -> {
                    angled(leg, "thigh_ribbon", DRAPE, side * 0.47F, 2.3F, -2.55F,
                            2.34F, 4.84F, 0.72F, side * 0.34F);
                    slab(leg, "coat_tail", DRAPE, side * 0.29F, -0.12F, 2.23F,
                            2.86F, 6.28F, 0.73F);
                    angled(leg, "crescent_knee", EDGE, side * 0.18F, 5.38F, -2.93F,
                            2.87F, 0.46F, 0.47F, -side * 0.28F);
                }
                case LETHEIA -> {
                    slab(leg, "chain_skirt", DRAPE, side * 0.49F, 0.2F, -2.57F,
                            3.68F, 5.14F, 0.69F);
                    // The three links sit at y 1.23, 2.3 and 3.37, and their roll flips sign each
                    // link: side * 0.42, then -side * 0.42, then side * 0.42.
                    for (int link = 0; link < 3; link++) {
                        angled(leg, "chain" + link, EDGE, side * 0.45F,
                                1.23F + link * 1.07F, -2.92F, 1.42F, 0.48F, 0.42F,
                                side * (link % 2 == 0 ? 0.42F : -0.42F));
                    }
                    slab(leg, "knee_cuff", EDGE, 0.0F, 5.48F, -2.88F, 4.78F, 0.59F, 0.48F);
                }
                case BELGRAS -> {
                    slab(leg, "gold_tasset", ETCHED, side * 0.46F, 0.12F, -2.71F,
                            3.98F, 4.44F, 1.07F);
                    slab(leg, "tasset_frame", EDGE, side * 0.46F, 0.44F, -2.96F,
                            3.88F, 0.48F, 0.49F);
                    slab(leg, "knee_seal", CREST, 0.0F, 4.95F, -2.99F, 2.69F, 1.6F, 0.56F);
                }
                case GRIMOS -> {
                    for (int band = 0; band < 3; band++) {
                        slab(leg, "shell_band" + band, SCALE, side * 0.19F,
                                0.17F + band * 1.31F, -2.66F,
                                4.53F - band * 0.23F, 1.25F, 0.94F);
                    }
                    angled(leg, "kneecap_fang", BONE, side * 0.65F, 5.89F, -2.94F,
                            1.22F, 2.11F, 0.84F, side * 0.33F);
                }
                case IVELIA -> {
                    // The texture depends on side: the +1 leg reads SOUL and the -1 leg reads
                    // CREST, so the two legs differ in colour as well as tilt.
                    angled(leg, "cut_glass", side > 0 ? SOUL : CREST, side * 0.52F,
                            2.47F, -2.63F, 2.44F, 4.22F, 0.62F, side * 0.34F);
                    angled(leg, "mirror_knee", LIGHT, side * 0.34F, 5.51F, -2.97F,
                            1.45F, 1.45F, 0.46F, 0.78F);
                }
                case PRIDE -> {
                    // Scales move inward by 0.28 and down by 1.34 per step, with only the middle
                    // scale on EDGE.
                    for (int scale = 0; scale < 3; scale++) {
                        angled(leg, "wyrm_scale" + scale, scale == 1 ? EDGE : BONE,
                                side * (0.58F - scale * 0.28F), 0.98F + scale * 1.34F,
                                -2.59F, 3.41F, 0.98F, 0.84F, -side * 0.25F);
                    }
                    slab(leg, "pearl_cap", CREST, 0.0F, 5.1F, -3.01F, 2.4F, 1.44F, 0.47F);
                }
                case WRATH -> {
                    for (int scale = 0; scale < 3; scale++) {
                        slab(leg, "scale" + scale, SCALE, side * 0.18F,
                                0.28F + scale * 1.64F, -2.75F, 4.56F, 1.54F, 1.1F);
                    }
                    angled(leg, "burned_knee", SOUL, side * 0.3F, 5.78F, -3.0F,
                            0.49F, 1.6F, 0.37F, -side * 0.25F);
                }
                default -> {
                }
            }
        }
    }

    /**
     * Every boot box attaches to a leg joint. ankle, toe and sole are shared by all sets, with the
     * sole spanning y 11.75 to 12.33, and the switch then adds set pieces per leg. Sets without a
     * case keep only those three shared boxes.
     */
    private static void boots(Rig rig, WelveniaDemonArmorSet set) {
        for (int side : SIDES) {
            PartDefinition boot = rig.leg(side);
            slab(boot, "ankle", PLATE, 0.0F, 7.29F, -2.4F, 4.8F, 4.7F, 4.8F);
            slab(boot, "toe", ETCHED, 0.0F, 10.3F, -3.5F, 4.86F, 1.7F, 3.9F);
            slab(boot, "sole", SHADOW, 0.0F, 11.75F, -3.59F, 4.94F, 0.58F, 6.04F);
            switch (set) {
                case LUCERINA -> {
                    angled(boot, "silver_stride", EDGE, side * 0.38F, 8.85F, -2.61F,
                            0.61F, 3.31F, 0.47F, -side * 0.26F);
                    slab(boot, "pointed_toe", PLATE, side * 0.22F, 10.58F, -3.93F,
                            2.7F, 1.24F, 1.31F);
                }
                case LETHEIA -> {
                    for (int link = 0; link < 3; link++) {
                        slab(boot, "shackle" + link, link == 1 ? LIGHT : EDGE, 0.0F,
                                7.43F + link * 1.4F, -2.58F, 4.99F, 0.57F, 5.15F);
                    }
                    slab(boot, "ankle_lock", CREST, 0.0F, 8.55F, -2.94F, 1.5F, 1.6F, 0.56F);
                }
                case BELGRAS -> {
                    slab(boot, "gold_sabatons", EDGE, 0.0F, 9.98F, -3.68F,
                            4.92F, 0.83F, 3.6F);
                    slab(boot, "coin_guard", CREST, 0.0F, 7.77F, -2.83F, 2.48F, 2.46F, 0.63F);
                }
                case GRIMOS -> {
                    // The claws sit at x -1.35, 0 and 1.35. The centre claw reaches furthest
                    // forward at z -4.35, and the outer pair starts at -4.14. Names carry the
                    // signed index, for example "claw-1".
                    for (int claw = -1; claw <= 1; claw++) {
                        slab(boot, "claw" + claw, BONE, claw * 1.35F, 10.66F,
                                -4.35F + Math.abs(claw) * 0.21F, 1.02F, 1.14F, 2.08F);
                    }
                    slab(boot, "shin_shell", SCALE, 0.0F, 7.67F, -2.88F, 3.63F, 2.94F, 0.75F);
                }
                case IVELIA -> {
                    angled(boot, "glass_instep", side > 0 ? SOUL : CREST, side * 0.43F,
                            8.81F, -2.75F, 1.51F, 3.16F, 0.61F, -side * 0.38F);
                    slab(boot, "white_edge", LIGHT, 0.0F, 10.86F, -3.71F, 4.28F, 0.39F, 0.69F);
                }
                case PRIDE -> {
                    // Scales step down by 1.25 and forward by 0.31 while narrowing by 0.34, giving
                    // widths 4.25, 3.91 and 3.57. Only the lowest one is on EDGE.
                    for (int scale = 0; scale < 3; scale++) {
                        slab(boot, "ivory_scale" + scale, scale == 2 ? EDGE : BONE,
                                0.0F, 7.38F + scale * 1.25F,
                                -2.57F - scale * 0.31F, 4.25F - scale * 0.34F,
                                1.04F, 0.81F);
                    }
                    slab(boot, "gilded_toe", LIGHT, 0.0F, 10.42F, -3.74F,
                            3.94F, 0.94F, 0.94F);
                }
                case WRATH -> {
                    slab(boot, "front_bastion", SCALE, 0.0F, 7.6F, -2.78F, 4.6F, 2.72F, 1.12F);
                    angled(boot, "hot_fault", SOUL, side * 0.32F, 8.83F, -3.02F,
                            0.42F, 2.59F, 0.37F, side * 0.31F);
                    slab(boot, "heel_slag", SHADOW, 0.0F, 9.73F, 2.05F, 4.4F, 1.86F, 0.91F);
                }
                default -> {
                }
            }
        }
    }

    /**
     * Bundles the mesh with the joints the builders attach boxes to. ra, la, rl and ll hold the
     * joints rig() created as right_arm, left_arm, right_leg and left_leg.
     */
    private record Rig(MeshDefinition mesh, PartDefinition head, PartDefinition body,
            PartDefinition ra, PartDefinition la, PartDefinition rl, PartDefinition ll) {

        /**
         * Any negative side returns ra; any other value, including 0, returns la.
         */
        PartDefinition arm(int side) {
            return side < 0 ? ra : la;
        }

        /**
         * Same rule as arm(): a negative side gives rl, and anything else gives ll.
         */
        PartDefinition leg(int side) {
            return side < 0 ? rl : ll;
        }
    }
}
