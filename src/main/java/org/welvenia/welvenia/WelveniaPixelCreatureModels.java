/*
 * Builds seven blocky creature models as one part tree made only of axis-aligned cubes, then gives
 * each cube its texture coordinates in a shared atlas. The static define method creates an
 * instance around a root PartDefinition and calls one builder per creature. Each builder creates a
 * named group under the root and fills it through the shared helpers node, rot, box, beam, eyes,
 * arm, leg, face, robe and wing. Every cube is named after its material index and a running serial
 * number. paint then reads that index back out of each name on the built ModelPart tree to pick
 * the texture cell, so box and paint must agree on the name format.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;

final class WelveniaPixelCreatureModels {

    /**
     * Material indices 0 to 15 fill a 4 by 4 grid of 64-pixel cells in the 256-pixel atlas that
     * paint addresses; index 14, for example, is column 2, row 3.
     */
    private static final int IRON = 0;
    private static final int STEEL = 1;
    private static final int GOLD = 2;
    private static final int BONE = 3;
    private static final int CLOTH = 4;
    private static final int LEATHER = 5;
    private static final int CYAN = 6;
    private static final int VOID = 7;
    private static final int SKIN = 8;
    private static final int STONE = 9;
    private static final int VIOLET = 10;
    private static final int FUR = 11;
    private static final int PALE = 12;
    private static final int CRIMSON = 13;
    private static final int RED = 14;
    private static final int WING = 15;

    /**
     * Parent of every creature group, fixed for the life of the instance.
     */
    private final PartDefinition root;
    /**
     * Counter shared by every box and beam call on this instance, so each cube part gets a
     * distinct name and addOrReplaceChild never overwrites an earlier sibling.
     */
    private int serial;

    private WelveniaPixelCreatureModels(PartDefinition root) {
        this.root = root;
    }

    /**
     * The seven builders run in this order and all draw on one serial counter, so cube names stay
     * unique across the whole tree and depend on this call order.
     */
    static void define(PartDefinition root) {
        WelveniaPixelCreatureModels models = new WelveniaPixelCreatureModels(root);
        models.ghoul();
        models.troll();
        models.wolf();
        models.vampire();
        models.arcanist();
        models.seravelle();
        models.nerez();
    }

    /**
     * Empty pivot part with no cubes; only its offset matters, and children are placed relative to
     * it.
     */
    private PartDefinition node(PartDefinition parent, String name, float x, float y, float z) {
        return rot(parent, name, x, y, z, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Pivot part with an offset and rotation in radians and no cubes of its own; it rotates every
     * cube hung under it.
     */
    private PartDefinition rot(
            PartDefinition parent, String name, float x, float y, float z, float xr, float yr, float zr
    ) {
        return parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offsetAndRotation(x, y, z, xr, yr, zr));
    }

    /**
     * Adds one cube centred on (x, y, z) in the parent's space, with full size dx by dy by dz, as
     * its own child part so that paint can find its material from its name.
     */
    private void box(PartDefinition parent, int material, float x, float y, float z, float dx, float dy, float dz) {
        // The inset grows with the serial: id 0 gives e = 0.0001, id 198 gives 0.0199, and id 199
        // wraps back to 0.0001, so neighbouring cubes rarely shrink by exactly the same amount.
        int id = serial++;
        // Tiny per-cube inset keeps overlapping faces from z-fighting.
        float e = 0.0001F * (1 + id % 199);
        // The name format pixel_m, material, underscore, id is parsed by paint; the cube is shrunk
        // by e on every face, so a 4-unit edge becomes 4 - 2e.
        parent.addOrReplaceChild(
                "pixel_m" + material + "_" + id,
                CubeListBuilder.create().addBox(
                        -dx / 2.0F + e,
                        -dy / 2.0F + e,
                        -dz / 2.0F + e,
                        dx - 2.0F * e,
                        dy - 2.0F * e,
                        dz - 2.0F * e
                ),
                PartPose.offset(x, y, z)
        );
    }

    /**
     * Places a square rod of the given thickness from point 1 to point 2 by tilting a pivot at the
     * midpoint and hanging a box along its local y axis.
     */
    private void beam(
            PartDefinition parent, int material, float x1, float y1, float z1, float x2, float y2, float z2, float size
    ) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        // Rod length is the straight-line distance; for (0,0,0) to (6,-7,0.3) that is sqrt(36 + 49
        // + 0.09), about 9.22.
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The pivot takes the name beam plus the serial that the following box will consume. The x
        // rotation is the angle between the segment and the y axis, taken from its horizontal and
        // vertical spans. The y rotation is the heading atan2(dx, dz). A segment along +y gets
        // both angles 0.
        PartDefinition segment = rot(
                parent,
                "beam" + serial,
                (x1 + x2) / 2.0F,
                (y1 + y2) / 2.0F,
                (z1 + z2) / 2.0F,
                (float) Math.atan2(Math.sqrt(dx * dx + dz * dz), dy),
                (float) Math.atan2(dx, dz),
                0.0F
        );
        // The box is centred on the pivot, so with a pivot at the midpoint its ends reach both
        // endpoints.
        box(segment, material, 0.0F, 0.0F, 0.0F, size, length, size);
    }

    /**
     * Draws a mirrored pair of eyes at plus and minus x, each a dark socket with a smaller
     * coloured iris in front of it.
     */
    private void eyes(PartDefinition parent, int material, float x, float y, float z, float size) {
        for (int side : new int[]{-1, 1}) {
            // The socket is 0.8 wider than the iris and 0.3 deep, so its front face lies at z -
            // 0.15.
            box(parent, VOID, side * x, y, z, size + 0.8F, 1.15F, 0.3F);
            // The iris is 0.12 deep and centred 0.23 toward negative z, so it spans z - 0.29 to z
            // - 0.17 and sits just in front of the socket face.
            box(parent, material, side * x, y, z - 0.23F, size, 0.5F, 0.12F);
        }
    }

    /**
     * Builds a three-joint limb (shoulder, elbow, hand) named arm plus the side, so the parts are
     * arm-1 and arm1. Callers later find elbow and hand by these names. trim colours the hand and
     * fingers, and claw colours the fingertips.
     */
    private PartDefinition arm(
            PartDefinition parent,
            int side,
            int skin,
            float x,
            float y,
            float z,
            float upper,
            float lower,
            float wide,
            int trim,
            int claw,
            boolean taloned
    ) {
        // Each box is centred at half its length, so it runs from the joint to the next joint: the
        // upper arm spans y 0 to upper, and the elbow sits at upper.
        PartDefinition shoulder = node(parent, "arm" + side, side * x, y, z);
        box(shoulder, skin, 0.0F, upper / 2.0F, 0.0F, wide, upper, wide * 1.06F);
        PartDefinition elbow = node(shoulder, "elbow", 0.0F, upper, -0.3F);
        box(elbow, skin, 0.0F, lower / 2.0F, -0.2F, wide * 0.86F, lower, wide * 0.92F);
        PartDefinition hand = node(elbow, "hand", 0.0F, lower, -0.5F);
        box(hand, trim, 0.0F, 0.7F, 0.0F, wide * 1.05F, 2.0F, wide * 0.95F);
        // Three fingers at x of minus, zero and plus 0.29 times wide; with wide 2.6 that puts them
        // at -0.754, 0 and 0.754.
        for (int finger = -1; finger <= 1; finger++) {
            PartDefinition nail = node(hand, "finger" + finger, finger * wide * 0.29F, 1.0F, -wide * 0.26F);
            box(nail, trim, 0.0F, 0.9F, 0.0F, wide * 0.24F, 1.8F, wide * 0.48F);
            // The talon tip is 1.5 tall, centred at 2.55, and spans 1.8 to 3.3. The plain tip is
            // 0.6 tall, centred at 1.9, and spans 1.6 to 2.2. Both start at the end of the
            // 1.8-long finger box.
            box(nail, claw, 0.0F, taloned ? 2.55F : 1.9F, -wide * 0.25F, wide * 0.2F, taloned ? 1.5F : 0.6F, wide * 0.25F);
        }
        // Returns the shoulder so callers can add armour to it or reach elbow and hand with
        // getChild.
        return shoulder;
    }

    /**
     * Two-joint leg named leg plus the side, with a knee child. The troll reaches that knee by
     * name to add a knee plate.
     */
    private PartDefinition leg(
            PartDefinition parent, int side, int material, float x, float y, float z, float upper, float lower, float wide
    ) {
        PartDefinition hip = node(parent, "leg" + side, side * x, y, z);
        box(hip, material, 0.0F, upper / 2.0F, 0.0F, wide, upper, wide * 1.05F);
        PartDefinition knee = node(hip, "knee", 0.0F, upper, 0.0F);
        box(knee, material, 0.0F, lower / 2.0F, 0.15F, wide * 0.84F, lower, wide * 0.9F);
        // Foot block just past the shin's end at lower + 0.3, pushed 1.0 toward negative z and 1.8
        // times the width deep, so it sticks out in front of the shin.
        box(knee, material, 0.0F, lower + 0.3F, -1.0F, wide * 1.15F, 1.8F, wide * 1.8F);
        return hip;
    }

    /**
     * Low, hunched creature, its group at the origin; the head hangs forward at z -7 from the
     * group pivot rather than from the torso.
     */
    private void ghoul() {
        PartDefinition g = node(this.root, "grave_ghoul", 0.0F, 0.0F, 0.0F);
        PartDefinition torso = node(g, "torso", 0.0F, 0.0F, 0.0F);
        box(torso, SKIN, 0.0F, 12.0F, 1.0F, 8.0F, 6.0F, 10.0F);
        box(torso, SKIN, 0.0F, 16.0F, 4.8F, 6.0F, 5.0F, 6.0F);
        // Six stitches step 0.3 down and 1.8 back each, running from (8.7, -3.0) to (10.2, 6.0) in
        // y and z.
        for (int stitch = 0; stitch < 6; stitch++) {
            box(torso, BONE, 0.0F, 8.7F + stitch * 0.3F, -3.0F + stitch * 1.8F, 1.4F, 1.1F, 1.6F);
        }
        for (int side : new int[]{-1, 1}) {
            for (int rib = 0; rib < 3; rib++) {
                // Three ribs per side, each tilted about z by side times 0.23 rad so the left and
                // right ribs mirror.
                PartDefinition bone = rot(torso, "rib" + side + "_" + rib, side * 3.5F, 12.0F + rib * 0.7F,
                        -2.5F + rib * 2.3F, 0.0F, 0.0F, side * 0.23F);
                box(bone, BONE, 0.0F, 0.0F, 0.0F, 1.3F, 3.5F, 0.8F);
            }
            // Arms, legs and cloth scraps are built inside the side loop, so each side value gives
            // a mirrored pair.
            arm(g, side, SKIN, 5.0F, 10.5F, -3.5F, 5.3F, 3.8F, 2.6F, SKIN, BONE, true);
            leg(g, side, SKIN, 2.6F, 16.0F, 5.0F, 3.0F, 3.0F, 2.6F);
            box(torso, CLOTH, side * 2.4F, 18.0F, 7.8F, 2.4F, 4.0F, 0.6F);
        }
        PartDefinition head = node(g, "head", 0.0F, 9.0F, -7.0F);
        box(head, SKIN, 0.0F, -0.6F, 0.0F, 6.8F, 5.5F, 5.5F);
        box(head, BONE, -1.25F, -0.4F, -2.85F, 2.6F, 4.0F, 0.6F);
        eyes(head, CYAN, 1.6F, -0.3F, -3.3F, 0.7F);
        box(head, VOID, 0.0F, 0.8F, -3.22F, 0.75F, 1.1F, 0.2F);
        PartDefinition jaw = node(head, "jaw", 0.0F, 2.0F, -0.3F);
        box(jaw, BONE, 0.0F, 1.0F, -0.7F, 5.8F, 1.5F, 4.8F);
        for (int tooth = -2; tooth <= 2; tooth++) {
            box(jaw, BONE, tooth * 1.0F, -0.1F, -2.6F, 0.6F, 1.2F, 0.65F);
        }
        for (int side : new int[]{-1, 1}) {
            box(head, BONE, side * 2.0F, 1.9F, -2.9F, 0.6F, 1.5F, 0.6F);
        }
        box(head, SKIN, 3.4F, -0.2F, 0.5F, 1.0F, 1.6F, 1.2F);
    }

    private void troll() {
        // The whole troll group is offset by -14 on y, which moves every part of this creature
        // together.
        PartDefinition t = node(this.root, "rift_troll", 0.0F, -14.0F, 0.0F);
        PartDefinition torso = node(t, "torso", 0.0F, 0.0F, 0.0F);
        box(torso, STONE, 0.0F, 12.0F, 1.0F, 18.0F, 18.0F, 12.0F);
        box(torso, STONE, 0.0F, 4.0F, 1.0F, 22.0F, 7.0F, 14.0F);
        box(torso, STONE, 0.0F, 23.0F, 1.0F, 13.0F, 6.0F, 10.0F);
        box(torso, VOID, 0.0F, 11.0F, -6.4F, 7.0F, 10.0F, 0.8F);
        box(torso, CYAN, 0.0F, 11.0F, -7.0F, 2.3F, 7.5F, 1.2F);
        box(torso, VIOLET, 0.6F, 6.4F, -7.0F, 1.4F, 1.7F, 1.0F);
        box(torso, CYAN, -0.4F, 15.5F, -6.9F, 1.3F, 1.5F, 0.8F);
        for (int side : new int[]{-1, 1}) {
            for (int plate = 0; plate < 3; plate++) {
                // Three armour plates per side step 0.5 inward and 5 units along y (9, 14, 19),
                // and their depth shrinks from 13.2 to 11.6.
                box(torso, IRON, side * (8.2F - plate * 0.5F), 9 + plate * 5, 1.0F, 3.2F, 4.4F, 13.2F - plate * 0.8F);
                box(torso, VIOLET, side * (6.2F - plate * 1.1F), 5 + plate * 5, -6.4F, 0.65F, 3.2F, 0.3F);
            }
            PartDefinition hip = leg(t, side, STONE, 4.7F, 26.0F, 1.0F, 5.0F, 5.0F, 5.8F);
            // The knee plate goes on the knee child that leg named, so that name in leg must not
            // change.
            box(hip.getChild("knee"), IRON, 0.0F, 5.4F, -0.7F, 7.6F, 2.4F, 8.5F);
        }
        arm(t, -1, STONE, 12.0F, 7.0F, 0.0F, 8.0F, 8.0F, 5.3F, STONE, IRON, false);
        // The right arm is built separately from the left and is larger (upper and lower 10, width
        // 8), and its result is kept so the club and geodes can be attached.
        PartDefinition right = arm(t, 1, STONE, 13.7F, 4.0F, 0.5F, 10.0F, 10.0F, 8.0F, STONE, IRON, false);
        box(right, IRON, 0.6F, 1.0F, 0.0F, 10.0F, 6.0F, 10.0F);
        // The club box hangs on the elbow, so it follows the forearm.
        PartDefinition club = right.getChild("elbow");
        box(club, IRON, 0.3F, 5.0F, -0.5F, 10.5F, 8.0F, 10.5F);
        for (int ore = 0; ore < 5; ore++) {
            // Five geodes on the right shoulder, 1.5 apart in x, fanned about z from -0.24 to 0.24
            // rad; each is a violet shaft with a cyan tip 2.4 units further out.
            PartDefinition vein = rot(right, "geode" + ore, -2.7F + ore * 1.5F, -2.5F, 0.6F, 0.0F, 0.0F, (ore - 2) * 0.12F);
            box(vein, VIOLET, 0.0F, -1.3F, 0.0F, 2.0F, 3.7F, 2.2F);
            box(vein, CYAN, 0.0F, -3.7F, 0.0F, 1.2F, 1.1F, 1.3F);
        }
        box(club, VIOLET, -2.4F, 3.3F, -5.9F, 1.1F, 5.6F, 0.5F);
        box(club, CYAN, 0.4F, 6.5F, -5.85F, 4.5F, 0.6F, 0.4F);
        PartDefinition head = node(t, "head", 0.0F, 3.0F, -7.5F);
        box(head, STONE, 0.0F, 0.0F, 0.0F, 9.5F, 7.0F, 7.0F);
        for (int side : new int[]{-1, 1}) {
            PartDefinition brow = rot(head, "stone_brow" + side, side * 2.3F, -1.8F, -3.8F, 0.0F, 0.0F, -side * 0.12F);
            box(brow, IRON, 0.0F, 0.0F, 0.0F, 4.5F, 1.4F, 1.5F);
        }
        eyes(head, CYAN, 2.0F, -0.2F, -3.9F, 0.85F);
        PartDefinition jaw = node(head, "jaw", 0.0F, 2.0F, -1.4F);
        box(jaw, IRON, 0.0F, 1.0F, -0.4F, 7.2F, 2.5F, 4.8F);
        for (int tooth = -1; tooth <= 1; tooth++) {
            box(jaw, STONE, tooth * 1.7F, -0.4F, -2.3F, 1.1F, 1.0F, 1.0F);
        }
    }

    private void wolf() {
        // Group offset -7 on y; the legs are built by hand instead of through leg, but keep the
        // same leg-side and knee names.
        PartDefinition w = node(this.root, "dusk_werewolf", 0.0F, -7.0F, 0.0F);
        PartDefinition torso = node(w, "torso", 0.0F, 0.0F, 0.0F);
        box(torso, FUR, 0.0F, 5.0F, 0.0F, 10.0F, 10.0F, 7.0F);
        box(torso, FUR, 0.0F, 13.5F, 1.7F, 6.0F, 7.0F, 5.0F);
        box(torso, FUR, 0.0F, 1.0F, 2.0F, 8.0F, 5.0F, 6.0F);
        box(torso, BONE, 0.0F, 4.5F, -3.9F, 4.2F, 5.6F, 0.7F);
        for (int side : new int[]{-1, 1}) {
            for (int mane = 0; mane < 4; mane++) {
                PartDefinition tuft = rot(torso, "mane" + side + "_" + mane, side * (3.0F + mane * 0.65F),
                        1.0F + mane * 1.4F, 1.0F, 0.0F, 0.0F, -side * 0.35F);
                box(tuft, LEATHER, 0.0F, 0.0F, 0.0F, 2.3F, 3.5F, 4.3F);
            }
            PartDefinition wiry = arm(w, side, FUR, 6.2F, 4.0F, -0.5F, 7.0F, 7.0F, 3.5F, FUR, BONE, true);
            for (int scar = 0; scar < 2; scar++) {
                box(wiry.getChild("elbow"), LEATHER, side * 1.4F, 2.5F + scar * 2.4F, 1.4F, 1.5F, 2.8F, 2.0F);
            }
            // Here side * 3 is an int and x is 3 or -3; the thigh sits 1.5 back, and the knee
            // moves 2.4 forward from it.
            PartDefinition thigh = node(w, "leg" + side, side * 3, 18.0F, 1.5F);
            box(thigh, FUR, 0.0F, 2.5F, -1.0F, 4.3F, 5.0F, 4.4F);
            // The shin, ankle and paw boxes all hang on the knee, and each step moves backward and
            // down (z 1.4, then 2.2, then -0.5 for the paw), which gives the bent hind leg.
            PartDefinition knee = node(thigh, "knee", 0.0F, 5.0F, -2.4F);
            box(knee, FUR, 0.0F, 2.2F, 1.4F, 2.8F, 4.4F, 3.7F);
            box(knee, FUR, 0.0F, 5.4F, 2.2F, 2.2F, 2.2F, 2.7F);
            box(knee, FUR, 0.0F, 7.0F, -0.5F, 4.2F, 2.0F, 5.6F);
            for (int claw = -1; claw <= 1; claw++) {
                box(knee, BONE, claw * 1.1F, 7.2F, -3.5F, 0.65F, 0.65F, 1.1F);
            }
        }
        PartDefinition head = node(w, "head", 0.0F, -0.5F, -5.4F);
        box(head, FUR, 0.0F, -0.3F, 0.0F, 7.4F, 6.2F, 6.4F);
        box(head, LEATHER, 0.0F, 1.1F, -4.8F, 5.0F, 2.2F, 5.3F);
        box(head, VOID, 0.0F, 0.8F, -7.6F, 3.0F, 1.4F, 0.9F);
        eyes(head, RED, 2.0F, -0.6F, -3.5F, 0.85F);
        PartDefinition jaw = node(head, "jaw", 0.0F, 2.1F, -2.0F);
        box(jaw, FUR, 0.0F, 0.5F, -2.5F, 4.4F, 1.4F, 5.5F);
        for (int side : new int[]{-1, 1}) {
            PartDefinition ear = rot(head, "ear" + side, side * 2.8F, -4.0F, 0.2F, 0.0F, 0.0F, side * 0.12F);
            box(ear, FUR, 0.0F, 0.0F, 0.0F, 2.0F, 3.0F, 1.8F);
            box(ear, FUR, 0.0F, -2.2F, 0.0F, 1.1F, 1.5F, 1.5F);
            box(ear, PALE, 0.0F, 0.2F, -1.0F, 1.0F, 1.8F, 0.2F);
            box(head, BONE, side * 1.6F, 1.9F, -5.8F, 0.65F, 1.5F, 0.65F);
            box(jaw, BONE, side * 1.3F, -0.3F, -4.1F, 0.6F, 1.0F, 0.6F);
        }
        PartDefinition tail = node(w, "tail", 0.0F, 15.0F, 4.0F);
        box(tail, FUR, 0.0F, -0.2F, 2.7F, 2.8F, 2.8F, 5.4F);
        box(tail, FUR, 0.0F, -1.2F, 7.0F, 2.2F, 2.4F, 3.2F);
        box(tail, LEATHER, 0.0F, -2.8F, 10.2F, 1.5F, 1.8F, 3.3F);
    }

    /**
     * Shared head for the two pale creatures. With sharp set, the head is 7.4 wide instead of 8.0,
     * the eyes sit at 1.65 instead of 1.8, and the two side pieces are 9.5 tall instead of 6.7. No
     * jaw node is made.
     */
    private void face(PartDefinition parent, boolean sharp) {
        box(parent, PALE, 0.0F, -0.8F, 0.0F, sharp ? 7.4F : 8.0F, 7.4F, 7.3F);
        eyes(parent, RED, sharp ? 1.65F : 1.8F, -0.8F, -3.8F, 1.0F);
        box(parent, PALE, 0.0F, 0.2F, -4.0F, 1.2F, 1.8F, 0.8F);
        box(parent, CRIMSON, 0.0F, 1.8F, -3.92F, 1.8F, 0.4F, 0.2F);
        for (int side : new int[]{-1, 1}) {
            box(parent, BONE, side * 0.6F, 2.4F, -4.05F, 0.4F, 1.0F, 0.35F);
        }
        // The void boxes sit on top, behind and beside the pale head box, and the top one is 8.3
        // wide, a little wider than the head.
        box(parent, VOID, 0.0F, -4.0F, 0.3F, 8.3F, 2.2F, 7.8F);
        box(parent, VOID, 0.0F, -2.6F, -3.65F, 1.8F, 1.1F, 0.55F);
        box(parent, VOID, 0.0F, 0.3F, 3.6F, 8.0F, 8.0F, 1.2F);
        for (int side : new int[]{-1, 1}) {
            box(parent, VOID, side * 3.7F, 0.4F, 1.4F, 1.1F, sharp ? 9.5F : 6.7F, 3.6F);
        }
    }

    private void vampire() {
        // Group offset -5 on y. The head comes from face without a jaw, and the rapier is attached
        // after the side loop.
        PartDefinition v = node(this.root, "bloodline_vampire", 0.0F, -5.0F, 0.0F);
        PartDefinition torso = node(v, "torso", 0.0F, 0.0F, 0.0F);
        box(torso, CLOTH, 0.0F, 9.5F, 0.0F, 8.0F, 13.0F, 5.0F);
        box(torso, CLOTH, 0.0F, 17.0F, 0.0F, 7.0F, 4.0F, 4.6F);
        box(torso, BONE, 0.0F, 5.0F, -2.9F, 2.2F, 4.5F, 0.65F);
        box(torso, RED, 0.0F, 6.8F, -3.4F, 0.8F, 1.1F, 0.35F);
        for (int side : new int[]{-1, 1}) {
            PartDefinition lapel = rot(torso, "lapel" + side, side * 2.8F, 6.0F, -3.1F, 0.0F, 0.0F, side * 0.17F);
            box(lapel, CRIMSON, 0.0F, 0.0F, 0.0F, 2.2F, 6.0F, 0.6F);
            PartDefinition collar = rot(torso, "collar" + side, side * 3.1F, 1.5F, 1.6F, 0.0F, 0.0F, side * 0.35F);
            box(collar, CRIMSON, 0.0F, 0.0F, 0.0F, 2.3F, 5.8F, 1.0F);
            // The arm's hand and fingers use PALE as trim, while the sleeve uses CLOTH.
            PartDefinition arm = arm(v, side, CLOTH, 5.0F, 3.5F, 0.0F, 5.6F, 5.7F, 2.7F, PALE, BONE, false);
            box(arm, IRON, 0.0F, 0.5F, 0.0F, 3.7F, 2.4F, 4.2F);
            box(arm.getChild("elbow"), BONE, 0.0F, 4.8F, -0.3F, 3.0F, 1.1F, 3.1F);
            leg(v, side, IRON, 2.0F, 18.0F, 0.0F, 5.0F, 5.0F, 2.7F);
            // Cape halves hang from separate pivots per side, each with a cloth back, a crimson
            // lining 0.55 in front of it, and a wider hem at y 22.
            PartDefinition cape = node(v, "cape" + side, side * 2.2F, 3.0F, 3.2F);
            box(cape, CLOTH, 0.0F, 10.0F, 1.2F, 5.5F, 20.0F, 0.8F);
            box(cape, CRIMSON, 0.0F, 10.0F, 0.65F, 5.0F, 18.0F, 0.25F);
            box(cape, CLOTH, side * 0.4F, 22.0F, 2.0F, 6.3F, 4.0F, 0.8F);
            box(torso, CLOTH, side * 3.1F, 22.0F, 1.5F, 2.5F, 8.5F, 3.3F);
            for (int bat = 0; bat < 3; bat++) {
                box(torso, GOLD, side * 0.95F, 9.0F + bat * 2.5F, -2.8F, 0.4F, 0.5F, 0.3F);
            }
        }
        face(node(v, "head", 0.0F, -0.3F, -0.2F), false);
        // The rapier hangs on the hand of arm1, found by name, so it must come after the loop has
        // built that arm. The blade points toward negative y from the grip, and the pommel, guard
        // and rings are gold boxes around it.
        PartDefinition blade = rot(v.getChild("arm1").getChild("elbow").getChild("hand"), "rapier", 0.0F, -1.0F, -1.0F, -0.12F, 0.0F, 0.52F);
        box(blade, LEATHER, 0.0F, -1.0F, 0.0F, 1.0F, 5.0F, 1.1F);
        box(blade, STEEL, 0.0F, -12.0F, 0.0F, 0.75F, 17.0F, 0.75F);
        box(blade, STEEL, 0.0F, -21.7F, 0.0F, 0.4F, 2.4F, 0.4F);
        box(blade, GOLD, 0.0F, -3.1F, 0.0F, 5.8F, 0.7F, 1.0F);
        box(blade, GOLD, -2.4F, -0.5F, 0.0F, 0.7F, 4.6F, 1.0F);
        box(blade, GOLD, 2.4F, -0.5F, 0.0F, 0.7F, 4.6F, 1.0F);
        box(blade, GOLD, 0.0F, 1.8F, 0.0F, 5.0F, 0.7F, 1.0F);
    }

    /**
     * Adds the leg-side and knee pivots with no cubes, so robed creatures keep the same leg
     * hierarchy names as the legged ones, then puts six cloth panels in a ring at height hip.
     */
    private void robe(PartDefinition parent, float hip, float length, boolean reaper) {
        for (int side : new int[]{-1, 1}) {
            // hip + 2.0 puts the empty hip pivot 2 units below the hem ring; side * 2 is an int,
            // so x is 2 or -2.
            node(node(parent, "leg" + side, side * 2, hip + 2.0F, 1.0F), "knee", 0.0F, 4.0F, 0.0F);
        }
        for (int segment = 0; segment < 6; segment++) {
            // Panels are spaced 60 degrees apart on an ellipse of radius 2.8 in x and 2.5 in z,
            // shifted 1 back. Segment 1 (pi/3) lands at x 1.4, z about 3.17, and is turned by
            // -pi/3 about y to face outward.
            double angle = segment * Math.PI / 3.0;
            PartDefinition panel = rot(parent, "hem" + segment, (float) Math.cos(angle) * 2.8F, hip,
                    (float) Math.sin(angle) * 2.5F + 1.0F, 0.0F, (float) -angle, 0.0F);
            // Each panel hangs from the ring down to length, with a narrower flap below it whose
            // centre is 1 past the end; reaper panels are wider.
            box(panel, CLOTH, 0.0F, length / 2.0F, 0.0F, reaper ? 4.6F : 3.8F, length, 0.65F);
            box(panel, CLOTH, 0.35F, length + 1.0F, 0.1F, reaper ? 3.3F : 2.8F, 2.0F, 0.65F);
            // The trim strip is 2 shorter than the panel and centred at mid-length, so it leaves 1
            // unit bare at each end.
            box(panel, reaper ? GOLD : BONE, -1.35F, length / 2.0F, -0.5F, 0.4F, length - 2.0F, 0.25F);
        }
    }

    private void arcanist() {
        // Group offset -7 on y. A robe replaces the legs, and the hood covers a dark face plane
        // with a small violet mark.
        PartDefinition a = node(this.root, "ossuary_arcanist", 0.0F, -7.0F, 0.0F);
        PartDefinition torso = node(a, "torso", 0.0F, 0.0F, 0.0F);
        box(torso, CLOTH, 0.0F, 9.0F, 1.0F, 8.0F, 14.0F, 6.0F);
        for (int side : new int[]{-1, 1}) {
            PartDefinition arm = arm(a, side, BONE, 5.0F, 4.0F, 0.4F, 5.5F, 6.5F, 1.9F, BONE, BONE, false);
            box(arm, CLOTH, 0.0F, 3.0F, 1.0F, 4.0F, 6.0F, 5.0F);
            box(arm, CLOTH, 0.0F, 7.0F, 1.0F, 5.0F, 2.0F, 5.6F);
            box(torso, GOLD, side * 3.1F, 10.0F, -2.2F, 0.5F, 10.0F, 0.3F);
            for (int bead = 0; bead < 2; bead++) {
                box(arm, BONE, side * (1.5F + bead * 0.8F), 0.7F + bead, 0.0F, 1.4F, 2.3F, 2.4F);
            }
        }
        robe(a, 17.0F, 12.3F, false);
        PartDefinition head = node(a, "head", 0.0F, -1.0F, -0.1F);
        box(head, CLOTH, 0.0F, -1.0F, 1.4F, 8.6F, 8.5F, 6.0F);
        box(head, VOID, 0.0F, -1.0F, -2.4F, 7.0F, 6.9F, 0.8F);
        box(head, CLOTH, 0.0F, -5.1F, -2.0F, 8.0F, 1.8F, 3.2F);
        for (int side : new int[]{-1, 1}) {
            box(head, CLOTH, side * 3.8F, -1.0F, -3.1F, 1.6F, 7.8F, 1.5F);
        }
        box(head, VIOLET, 0.0F, -0.4F, -3.0F, 0.6F, 3.0F, 0.3F);
        box(head, VIOLET, 0.0F, -0.8F, -3.22F, 1.7F, 0.45F, 0.2F);
        PartDefinition jaw = node(head, "jaw", 0.0F, 2.4F, -1.8F);
        box(jaw, BONE, 0.0F, 0.5F, -0.7F, 2.8F, 1.0F, 1.4F);
        // The staff with its lantern cage hangs on the hand of arm1. The pole is 24 long and
        // centred at -2, so it spans 10 above to 14 below the hand. The cage is centred at -17,
        // between the bone plates at -20.3 and -13.7.
        PartDefinition lantern = node(a.getChild("arm1").getChild("elbow").getChild("hand"), "soul_lantern", 0.0F, 0.0F, -1.5F);
        box(lantern, LEATHER, 0.0F, -2.0F, 0.0F, 1.2F, 24.0F, 1.2F);
        for (int side : new int[]{-1, 1}) {
            box(lantern, BONE, side * 2.2F, -17.0F, 0.0F, 0.8F, 6.5F, 3.4F);
            box(lantern, GOLD, side * 1.0F, -17.0F, -1.8F, 0.35F, 6.0F, 0.35F);
        }
        box(lantern, BONE, 0.0F, -20.3F, 0.0F, 5.2F, 0.8F, 3.6F);
        box(lantern, BONE, 0.0F, -13.7F, 0.0F, 5.2F, 0.8F, 3.6F);
        box(lantern, VIOLET, 0.0F, -17.0F, 0.0F, 1.8F, 3.5F, 1.8F);
        // The open book hangs on the hand of arm-1, tilted -0.55 rad about x; each page half is
        // turned 0.18 rad about z in the opposite direction from the other.
        PartDefinition book = rot(a.getChild("arm-1").getChild("elbow").getChild("hand"), "grimoire", 0.0F, -1.0F, -2.0F, -0.55F, 0.0F, 0.0F);
        for (int side : new int[]{-1, 1}) {
            PartDefinition page = rot(book, "page" + side, side * 1.8F, -0.4F, 0.0F, 0.0F, 0.0F, side * 0.18F);
            box(page, LEATHER, 0.0F, 0.0F, 0.0F, 3.6F, 0.5F, 5.5F);
            box(page, BONE, 0.0F, -0.4F, 0.0F, 3.3F, 0.4F, 5.0F);
            for (int line = 0; line < 3; line++) {
                box(page, VIOLET, 0.0F, -0.68F, -1.4F + line * 1.2F, 2.2F, 0.12F, 0.25F);
            }
        }
    }

    /**
     * Builds a wing of six feathers under a pivot named wing plus the side; side * 3 is an int, so
     * the pivot is 3 out from the centre, 3 down and 3 back.
     */
    private void wing(PartDefinition parent, int side) {
        PartDefinition root = node(parent, "wing" + side, side * 3, 3.0F, 3.0F);
        // Feather lengths from the inner feather to the outer one; the loop indexes this array, so
        // it needs exactly six entries.
        float[] lengths = new float[]{15.0F, 18.0F, 17.0F, 14.0F, 11.0F, 6.0F};
        for (int feather = 0; feather < 6; feather++) {
            float x = side * (4.5F + feather * 2.8F);
            float y = -7.0F - feather * 0.12F;
            // Feathers step 2.8 outward and start 0.12 higher each. Feather 0 sits at x side times
            // 4.5, runs from y -7.0 down to 8.0, and is centred at 0.5.
            box(root, WING, x, y + lengths[feather] / 2.0F, 1.1F, 2.8F, lengths[feather], 0.55F);
            // The crimson inner layer is 3 shorter than its feather, but never shorter than 2.
            // Feather 5 (length 6) gets 3, and 0.73 places it on the front face of the feather.
            box(root, CRIMSON, x, y + lengths[feather] / 2.0F, 0.73F, 2.4F, Math.max(2.0F, lengths[feather] - 3.0F), 0.15F);
        }
        // Five iron rods, drawn with beam: one from the pivot to a joint at side times 6, then
        // four spreading from that joint to different tips.
        beam(root, IRON, 0.0F, 0.0F, 0.0F, side * 6, -7.0F, 0.3F, 1.15F);
        beam(root, IRON, side * 6, -7.0F, 0.3F, side * 20, -8.0F, 0.4F, 0.9F);
        beam(root, IRON, side * 6, -7.0F, 0.3F, side * 8, 10.0F, 1.0F, 0.75F);
        beam(root, IRON, side * 6, -7.0F, 0.3F, side * 14, 6.0F, 1.0F, 0.65F);
        beam(root, IRON, side * 6, -7.0F, 0.3F, side * 19, -1.0F, 1.0F, 0.55F);
        // The bone tip covers the end of the longest rod at x side times 20.
        box(root, BONE, side * 20, -8.3F, 0.3F, 1.2F, 2.6F, 1.4F);
    }

    private void seravelle() {
        // Group offset -10 on y. The body, long skirt halves and empty leg pivots sit under the
        // group, and the face is built with sharp set.
        PartDefinition s = node(this.root, "seravelle", 0.0F, -10.0F, 0.0F);
        PartDefinition torso = node(s, "torso", 0.0F, 0.0F, 0.0F);
        box(torso, CRIMSON, 0.0F, 7.5F, 0.0F, 7.4F, 10.0F, 5.0F);
        box(torso, IRON, 0.0F, 14.0F, 0.0F, 5.6F, 4.0F, 4.2F);
        box(torso, CRIMSON, 0.0F, 18.0F, 0.0F, 8.6F, 5.0F, 6.0F);
        box(torso, IRON, 0.0F, 8.0F, -2.9F, 5.8F, 7.0F, 0.6F);
        box(torso, RED, 0.0F, 6.3F, -3.35F, 1.3F, 1.9F, 0.3F);
        box(torso, CRIMSON, 0.0F, 25.5F, 1.1F, 4.2F, 16.0F, 6.9F);
        for (int side : new int[]{-1, 1}) {
            PartDefinition arm = arm(s, side, PALE, 4.6F, 3.0F, 0.0F, 6.0F, 6.0F, 2.4F, PALE, RED, false);
            box(arm, PALE, 0.0F, 0.7F, 0.0F, 4.0F, 3.0F, 4.0F);
            box(arm.getChild("elbow"), IRON, 0.0F, 3.7F, -0.2F, 2.8F, 5.2F, 3.0F);
            box(torso, GOLD, side * 2.6F, 8.0F, -3.4F, 0.35F, 6.0F, 0.25F);
            PartDefinition skirt = node(s, "skirt" + side, side * 2.2F, 17.0F, 0.6F);
            box(skirt, CRIMSON, 0.0F, 2.5F, 0.0F, 4.5F, 5.0F, 6.0F);
            box(skirt, CRIMSON, side * 0.25F, 7.75F, 0.3F, 6.2F, 5.5F, 7.6F);
            box(skirt, WING, side * 0.6F, 13.5F, 0.7F, 7.0F, 6.0F, 8.4F);
            box(skirt, CRIMSON, 0.0F, 12.5F, -3.7F, 3.2F, 6.0F, 0.55F);
            // Leg and knee pivots with no cubes keep the usual limb names here too.
            node(node(s, "leg" + side, side * 1.9F, 24.0F, 0.0F), "knee", 0.0F, 4.0F, 0.0F);
            wing(s, side);
        }
        PartDefinition head = node(s, "head", 0.0F, -0.5F, -0.2F);
        face(head, true);
        for (int side : new int[]{-1, 1}) {
            box(head, VOID, side * 2.8F, 6.8F, 3.3F, 1.4F, 5.0F, 2.2F);
        }
        box(head, GOLD, 0.0F, -4.5F, 0.0F, 8.2F, 1.0F, 7.5F);
        for (int peak = -2; peak <= 2; peak++) {
            // Peak heights fall 0.8 per step from the centre: 4.2, 3.4, 2.6. Centring at -5 -
            // height/2 puts the bottom of every peak at y -5, on top of the band at -4.5, which
            // spans -5 to -4.
            float height = 4.2F - Math.abs(peak) * 0.8F;
            box(head, GOLD, peak * 1.6F, -5.0F - height / 2.0F, 0.0F, 0.9F, height, 1.0F);
        }
        box(head, RED, 0.0F, -5.7F, -3.9F, 1.2F, 1.6F, 0.35F);
    }

    private void nerez() {
        // Group offset -15 on y. A reaper robe replaces the legs, a crowned skull sits above the
        // torso, and a frame and six relics hang behind the body.
        PartDefinition n = node(this.root, "nerez", 0.0F, -15.0F, 0.0F);
        PartDefinition torso = node(n, "torso", 0.0F, 0.0F, 0.0F);
        box(torso, CLOTH, 0.0F, 10.0F, 0.6F, 9.0F, 16.0F, 7.0F);
        box(torso, IRON, 0.0F, 9.0F, -3.4F, 6.5F, 10.0F, 0.7F);
        box(torso, VIOLET, 0.0F, 9.0F, -3.95F, 1.0F, 5.0F, 0.35F);
        box(torso, BONE, 0.0F, 0.6F, 0.0F, 3.0F, 2.5F, 3.0F);
        for (int side : new int[]{-1, 1}) {
            for (int bracelet = 0; bracelet < 3; bracelet++) {
                box(torso, BONE, side * 2.4F, 6.5F + bracelet * 3, -4.0F, 2.3F, 0.7F, 0.4F);
            }
            PartDefinition arm = arm(n, side, BONE, 5.8F, 4.0F, 0.3F, 6.4F, 7.4F, 2.4F, BONE, VIOLET, false);
            box(arm, IRON, side * 0.3F, 0.3F, 0.0F, 6.0F, 4.5F, 7.0F);
            for (int claw = 0; claw < 2; claw++) {
                box(arm, GOLD, side * (1.5F + claw * 1.3F), -2.8F - claw * 0.5F, 0.0F, 0.9F, 3.6F, 0.9F);
            }
        }
        robe(n, 21.0F, 15.2F, true);
        PartDefinition head = node(n, "head", 0.0F, -1.2F, -0.5F);
        box(head, BONE, 0.0F, -1.4F, 0.0F, 8.0F, 7.6F, 7.0F);
        eyes(head, VIOLET, 1.9F, -1.4F, -3.75F, 1.1F);
        box(head, VOID, 0.0F, 0.5F, -3.7F, 0.8F, 1.2F, 0.25F);
        PartDefinition jaw = node(head, "jaw", 0.0F, 2.2F, -0.5F);
        box(jaw, BONE, 0.0F, 1.0F, -0.7F, 6.2F, 1.5F, 5.3F);
        for (int tooth = -2; tooth <= 2; tooth++) {
            box(head, BONE, tooth * 1.0F, 2.4F, -3.0F, 0.65F, 1.2F, 0.65F);
            box(jaw, BONE, tooth * 1.0F, -0.1F, -3.0F, 0.55F, 1.0F, 0.55F);
        }
        box(head, GOLD, 0.0F, -5.0F, 0.0F, 8.6F, 1.0F, 7.6F);
        for (int peak = -2; peak <= 2; peak++) {
            // Peaks fall 1.2 per step (6.8, 5.6, 4.4) and each ends at y -5.5, the top of the band
            // centred at -5.
            float height = 6.8F - Math.abs(peak) * 1.2F;
            box(head, GOLD, peak * 1.65F, -5.5F - height / 2.0F, 0.5F, 1.05F, height, 1.3F);
            // Each cap is 1 tall and centred at -6 - height, so it sits right on top of its peak,
            // whose top is at -5.5 - height.
            box(head, GOLD, peak * 1.65F, -6.0F - height, 0.5F, 0.6F, 1.0F, 0.8F);
        }
        box(head, VIOLET, 0.0F, -3.9F, -3.8F, 1.0F, 1.4F, 0.5F);
        PartDefinition halo = node(n, "halo", 0.0F, 2.8F, 5.2F);
        for (int side : new int[]{-1, 1}) {
            box(halo, IRON, side * 12.8F, 0.0F, 0.0F, 1.6F, 25.0F, 1.8F);
            box(halo, GOLD, side * 11.7F, 0.0F, -0.4F, 0.4F, 23.0F, 0.4F);
            box(halo, IRON, side * 7.7F, -14.0F, 0.0F, 10.0F, 1.6F, 1.8F);
            box(halo, GOLD, side * 7.7F, -15.1F, -0.3F, 9.3F, 0.4F, 0.4F);
            box(halo, IRON, side * 13.5F, 13.5F, 0.0F, 4.0F, 2.0F, 2.2F);
        }
        for (int relic = 0; relic < 6; relic++) {
            // Relics 0 to 2 go on the negative side and 3 to 5 on the positive side. row = relic %
            // 3 spaces them 7 apart in y and 0.8 further out each row. Relic 4, for example, is at
            // x 12.3, y 0.
            int side = relic < 3 ? -1 : 1;
            int row = relic % 3;
            PartDefinition mote = node(n, "relic" + relic, side * (11.5F + row * 0.8F), -7 + row * 7, 4.4F);
            box(mote, IRON, 0.0F, 0.0F, 0.0F, 3.4F, 5.6F, 2.8F);
            box(mote, IRON, 0.0F, -3.5F, 0.0F, 2.3F, 1.4F, 2.2F);
            box(mote, GOLD, 0.0F, -4.75F, 0.0F, 1.0F, 1.1F, 1.0F);
            box(mote, STEEL, 0.0F, 3.2F, 0.0F, 3.8F, 0.8F, 3.3F);
            box(mote, VIOLET, 0.0F, 0.0F, -1.7F, 1.3F, 3.3F, 0.6F);
            box(mote, GOLD, 0.0F, -2.2F, -1.65F, 3.0F, 0.45F, 0.3F);
        }
        // The sceptre hangs on the hand of arm1, so it needs the arm built in the loop above. The
        // pole is 28 long and centred at -3, and the gold head and violet gem sit near y -19 to
        // -22.5.
        PartDefinition sceptre = node(n.getChild("arm1").getChild("elbow").getChild("hand"), "lich_sceptre", 0.0F, -1.0F, -1.2F);
        box(sceptre, IRON, 0.0F, -3.0F, 0.0F, 1.3F, 28.0F, 1.3F);
        box(sceptre, GOLD, -3.0F, -19.0F, 0.0F, 1.0F, 7.0F, 1.2F);
        box(sceptre, GOLD, 0.0F, -22.5F, 0.0F, 6.6F, 1.0F, 1.2F);
        box(sceptre, GOLD, 3.0F, -21.0F, 0.0F, 1.0F, 3.0F, 1.2F);
        box(sceptre, VIOLET, 0.0F, -18.6F, 0.0F, 2.0F, 3.3F, 2.0F);
    }

    /**
     * Straight-line distance between two vertices in model units, used by paint to measure each
     * face's edge lengths.
     */
    private static float length(ModelPart.Vertex a, ModelPart.Vertex b) {
        float x = a.x() - b.x();
        float y = a.y() - b.y();
        float z = a.z() - b.z();
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Walks every cube of the built tree and replaces each face of a pixel cube with a copy that
     * has new UVs from that cube's material cell. The edge vertices are kept, and the face normal
     * is passed through.
     */
    static void paint(ModelPart root) {
        root.visit(new PoseStack(), (pose, path, index, cube) -> {
            // Only the last path segment is used; if the path has no slash, lastIndexOf gives -1
            // and the whole path is taken.
            String name = path.substring(path.lastIndexOf('/') + 1);
            // Only cubes that box created carry this prefix; node, rot and beam pivots have no
            // cubes of their own.
            if (!name.startsWith("pixel_m")) {
                return;
            }
            // The material index is encoded in the part name and selects a 64x64 cell of the 256x256 atlas.
            int material = Integer.parseInt(name.substring(7, name.indexOf('_', 7)));
            for (int face = 0; face < cube.polygons.length; face++) {
                ModelPart.Polygon polygon = cube.polygons[face];
                ModelPart.Vertex[] vertices = polygon.vertices();
                // Vertex 0 to 1 is taken as the U edge and 1 to 2 as the V edge, each clamped to
                // 0.1 to 14 units. At 4 pixels per unit, a face uses at most 56 pixels, which fits
                // inside a 64-pixel cell after the 4-pixel offset.
                float physicalU = Math.clamp(length(vertices[0], vertices[1]), 0.1F, 14.0F);
                float physicalV = Math.clamp(length(vertices[1], vertices[2]), 0.1F, 14.0F);
                float scale = 4.0F;
                // Material 14 gives u = 2 * 64 + 4 = 132 and v = 3 * 64 + 4 = 196. A 3 by 5 face
                // then maps to pixels 132 to 144 across and 196 to 216 down.
                float u = material % 4 * 64 + 4;
                float v = material / 4 * 64 + 4;
                float width = physicalU * scale;
                float height = physicalV * scale;
                // The new face keeps the four original vertex positions, assigning the corners of
                // the pixel rectangle in order, divided by 256 to give 0 to 1 texture coordinates.
                cube.polygons[face] = new ModelPart.Polygon(new ModelPart.Vertex[]{
                        vertices[0].remap(u / 256.0F, v / 256.0F),
                        vertices[1].remap((u + width) / 256.0F, v / 256.0F),
                        vertices[2].remap((u + width) / 256.0F, (v + height) / 256.0F),
                        vertices[3].remap(u / 256.0F, (v + height) / 256.0F)
                }, polygon.normal());
            }
        });
    }
}
