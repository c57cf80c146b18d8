/*
 * Builds and animates one block model for a family of creature, ground-effect and burst variants
 * chosen by an integer kind. createLayer lays every part under a single "rig" node and sends the
 * kind to one of six builders, with a ground ring added for kinds 11, 12 and 13. The constructor
 * bakes that layer and keeps the rig, and setupAnim then looks parts up by the exact names the
 * builders gave them, so a renamed part must be renamed in both places. visualScale supplies a
 * per-kind size factor, which setupAnim also divides out of the ring's scale.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;

public final class WelveniaDruidModel extends Model<WelveniaDruidRenderState> {
    /**
     * Chosen at construction and fixed; it must match the kind the layer was built for, or the
     * getChild lookups in setupAnim will ask for parts that do not exist.
     */
    private final int kind;
    private final ModelPart rig;
    /**
     * Indices into UV, one per texture region; each builder picks a region by passing one of
     * these.
     */
    private static final int BODY = 0;
    private static final int DARK = 1;
    private static final int LIGHT = 2;
    private static final int BARK = 3;
    private static final int LEAF = 4;
    private static final int GOLD = 5;
    private static final int EYE = 6;
    private static final int BONE = 7;
    private static final int RUNE = 8;
    /**
     * Texture offsets (u, v) on the 128x128 sheet, indexed by the constants above, so the order of
     * rows must follow their values.
     */
    private static final int[][] UV = {
        {0, 0}, {64, 0}, {96, 0}, {0, 48}, {64, 48}, {0, 80}, {32, 80}, {64, 80}, {96, 80}
    };

    public WelveniaDruidModel(int kind) {
        // Bakes a fresh layer for this kind, so each instance owns its own part tree and the
        // animation changes on one model do not touch another.
        super(createLayer(kind).bakeRoot(), RenderTypes::entityTranslucent);
        this.kind = kind;
        // The name must match the node created in createLayer.
        this.rig = this.root.getChild("rig");
    }

    // Kinds up to 4 are beasts, 16 and above are impact effects; the rest are ground summons.
    public static LayerDefinition createLayer(int kind) {
        // The order of the checks matters: anything at or below 4, negatives included, is a beast
        // before the special cases are tested. Kinds 5 to 11 and 15 fall through to roots.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition rigPart = node(mesh.getRoot(), "rig", 0f, 0f, 0f);
        if (kind <= 4) beast(rigPart, kind);
        else if (kind >= 16) impact(rigPart, kind);
        else if (kind == 13) tree(rigPart);
        else if (kind == 12) totem(rigPart);
        else if (kind == 14) bloom(rigPart);
        else roots(rigPart, kind);
        // Kind 11 gets both the roots and the ring; the same three kinds are tested again in
        // setupAnim to scale the ring.
        if (kind == 11 || kind == 13 || kind == 12) rangeRing(rigPart);
        // The 128x128 size must agree with the offsets in UV.
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * Beast kinds get a fixed factor; the rest mostly derive it from size, clamped. For example,
     * kind 14 with size 2 gives 1.4, and the default branch with size 4 gives 4 / 1.15 ≈ 3.48,
     * while size 5 would exceed 3.50 and is clamped to it.
     */
    public static float visualScale(int kind, float size) {
        if (kind <= 4) return kind == 2 ? 1.17f : kind == 4 ? 1.12f : 1.08f;
        return switch (kind) {
            case 13 -> 1.15f;
            case 12 -> 1.10f;
            case 14 -> Mth.clamp(size * 0.70f, 0.90f, 2.0f);
            case 10 -> Mth.clamp(size * 0.75f, 0.80f, 1.60f);
            // Burst kinds pass size through unchanged.
            case 16, 17, 18, 19 -> size;
            // Covers every kind not listed, which includes 11 and 15 as well as kinds above 19.
            default -> Mth.clamp(size / 1.15f, 0.80f, 3.50f);
        };
    }

    private static void rangeRing(PartDefinition parent) {
        // Offset 24 puts the ring at the base of the model, where the beasts' paws and the ground
        // props also rest.
        PartDefinition ring = node(parent, "range_ring", 0f, 24f, 0f);
        // Thirty-two segments spaced PI/16 apart close the full circle at radius 16. Every fourth
        // segment (8 of them) uses GOLD, and the yaw of -angle turns each segment's long depth
        // axis along the circle.
        for (int i = 0; i < 32; i++) {
            float angle = i * Mth.PI / 16f;
            cube(ring, "segment_" + i, i % 4 == 0 ? GOLD : RUNE, -0.1f, -.12f, -1.4f, .2f, .16f, 2.8f, pose(Mth.cos(angle) * 16f, 0f, Mth.sin(angle) * 16f, 0f, -angle, 0f));
        }
    }

    private static PartDefinition node(PartDefinition parent, String name, float x, float y, float z) {
        // An empty pivot group; cubes hang from it so they can be moved or scaled together.
        return parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(x, y, z));
    }

    private static PartDefinition cube(
            PartDefinition parent,
            String name,
            int uv,
            float x,
            float y,
            float z,
            float width,
            float height,
            float depth,
            PartPose pose
    ) {
        // addOrReplaceChild means a repeated name under the same parent replaces the earlier
        // child, which is why every looped part gets its index in its name.
        return parent.addOrReplaceChild(
            name,
            CubeListBuilder.create().texOffs(UV[uv][0], UV[uv][1]).addBox(x, y, z, width, height, depth),
            pose
        );
    }

    private static PartDefinition box(PartDefinition parent, String name, int uv, float x, float y, float z, float width, float height, float depth) {
        // Same as cube but with no offset or rotation, so the box sits in the parent's own frame.
        return cube(parent, name, uv, x, y, z, width, height, depth, PartPose.ZERO);
    }

    private static PartPose pose(float x, float y, float z, float pitch, float yaw, float roll) {
        // Rotations are in radians, in the order pitch, yaw, roll.
        return PartPose.offsetAndRotation(x, y, z, pitch, yaw, roll);
    }

    /**
     * The three flags pick the body plan; every other beast kind uses the last branch of each
     * ternary. Negative z is the front: the head sits at z -12 and the tail starts behind the
     * torso.
     */
    private static void beast(PartDefinition parent, int kind) {
        boolean leader = kind == 2;
        boolean ancient = kind == 3;
        boolean sun = kind == 4;
        // chestW is half the chest width. For example, the leader's 6.7 gives a torso 13.4 wide.
        float chestW = leader ? 6.7f : ancient ? 4.25f : sun ? 5.2f : 3.6f;
        // bodyZ is the torso length, and it also places the haunch, the hind legs and the tail.
        // For example, the default 18.5 puts the hind legs at 11.3 and the tail at 13.
        float bodyZ = ancient ? 21f : leader ? 15f : sun ? 18f : 18.5f;
        float bodyY = leader ? 10.8f : ancient ? 12f : sun ? 9.7f : 11.2f;
        box(parent, "torso", BODY, -chestW, bodyY, -5f, chestW * 2f, leader ? 8.9f : ancient ? 5.8f : 6.4f, bodyZ);
        PartDefinition chest = cube(parent, "chest", BODY, -chestW - 1f, -4f, -4f, (chestW + 1f) * 2f, leader ? 11.2f : ancient ? 8f : 9.5f, leader ? 9f : 8f,
            PartPose.offset(0f, leader ? 8.2f : ancient ? 11.2f : 9.2f, -6.2f));
        cube(parent, "haunch", BODY, leader ? -5.3f : ancient ? -4.8f : -3.4f, -3f, -3f, leader ? 10.6f : ancient ? 9.6f : 6.8f, leader ? 8f : ancient ? 7f : 6f, leader ? 7f : 6f,
            PartPose.offset(0f, leader ? 13.7f : ancient ? 12.8f : 13f, bodyZ - 7f));
        // Two underside plates, at z -2 and z 4.
        for (int i = 0; i < 2; i++) box(parent, "belly_" + i, LIGHT, -2.3f, bodyY + (leader ? 7.6f : 5.1f), -2 + i * 6, 4.6f, 1.2f, 6.3f);
        PartDefinition neck = cube(parent, "neck", BODY, -(leader ? 4.5f : 3f), -3.6f, -3.5f, leader ? 9f : 6f, leader ? 8.2f : 7.6f, 7f,
            pose(0f, leader ? 8.6f : ancient ? 10.2f : sun ? 6.3f : 7.7f, -9f, -.13f, 0f, 0f));
        if (leader) {
            cube(parent, "shoulder_hump", BODY, -6.1f, -3.7f, -4f, 12.2f, 7.4f, 8f, pose(0f, 6.8f, -5.6f, -.12f, 0f, 0f));
            for (int side : new int[]{-1, 1}) {
                // One bark block per side at x ±6.8, each carrying three moss strips and a gold
                // rune on its front face.
                PartDefinition guardian = cube(parent, "guardian_" + side, BARK, -2.6f, -3.7f, -3.7f, 5.2f, 7.4f, 7.4f, pose(side * 6.8f, 9.7f, -6.1f, 0.08f, side * .1f, side * -.15f));
                for (int k = 0; k < 3; k++) cube(guardian, "moss_" + k, LEAF, -1.4f, -.5f, -1.6f, 2.8f, 1f, 3.2f, pose(side * .4f, -3.4f + k * .35f, -2.2f + k * 2.2f, -.1f, 0f, side * .1f));
                cube(guardian, "rune", GOLD, -.6f, -2f, -.3f, 1.2f, 4f, .6f, pose(0f, -.2f, -3.9f, 0f, 0f, side * .18f));
            }
            box(parent, "heart", GOLD, -1.5f, 7.5f, -10.4f, 3f, 3.7f, .55f);
        } else if (!ancient) {
            // Neck ruff and mane tips.
            for (int side : new int[]{-1, 1}) for (int k = 0; k < 4; k++) cube(neck, "ruff_" + side + "_" + k, k % 2 == 0 ? LIGHT : BODY, -1.15f, -3f, -2.4f, 2.3f, 6.4f * (1f - k * .12f), 4.8f, pose(side * (3.2f + k * .24f), -.7f + k * .8f, -1.7f + k * 1.35f, .12f, side * .16f, side * -.34f));
            for (int side : new int[]{-1, 1}) cube(chest, "mane_tip_" + side, LIGHT, -1.1f, -1f, -2.1f, 2.2f, 5.6f, 4.2f, pose(side * 3.6f, 2f, -3f, .2f, 0f, side * -.35f));
        } else {
            for (int side : new int[]{-1, 1}) cube(chest, "shoulder_muscle_" + side, BODY, -1.8f, -2.5f, -2.6f, 3.6f, 5f, 5.2f, pose(side * 4, 0f, -1.6f, -.1f, side * .12f, side * -.08f));
        }
        float headW = leader ? 5.2f : ancient ? 4.15f : sun ? 3.5f : 3.15f;
        // The head is a named child that setupAnim turns and offsets, and the face parts below
        // hang from it so they move with it.
        PartDefinition head = cube(parent, "head", BODY, -headW, leader ? -3.9f : ancient ? -2.9f : -3.4f, -4f, headW * 2f, leader ? 8.2f : ancient ? 6.1f : sun ? 8.2f : 6.6f, leader ? 8.4f : ancient ? 7.4f : 7f, pose(0f, leader ? 9f : ancient ? 10.1f : sun ? 5.8f : 6.7f, -12f, -.05f, 0f, 0f));
        if (sun) {
            // Face mask with a gold rune stripe.
            cube(head, "mask", LIGHT, -2.5f, -3.5f, -4.6f, 5f, 8.4f, 1.2f, pose(0f, 0f, 0f, .02f, 0f, 0f));
            box(head, "mask_rune", GOLD, -.55f, -3.7f, -5.35f, 1.1f, 6.2f, .45f);
        } else {
            box(head, "forehead", leader ? BODY : ancient ? DARK : LIGHT, -2.5f, leader ? -4.25f : -3.5f, -3.9f, 5f, leader ? 1.3f : .8f, 4.7f);
        }
        // The muzzle's front z; the nose is placed 0.4 further forward so it caps the muzzle.
        float muzzleZ = leader ? -6.4f : ancient ? -7.1f : sun ? -7.7f : -9f;
        float muzzleW = leader ? 3.4f : ancient ? 3.1f : sun ? 2.2f : 1.95f;
        box(head, "muzzle", LIGHT, -muzzleW, leader ? .2f : ancient ? -.1f : .15f, muzzleZ, muzzleW * 2f, leader ? 2.9f : ancient ? 2.4f : 2.55f, leader ? 3f : ancient ? 3.6f : 5.2f);
        box(head, "nose", DARK, -(leader ? 1.75f : ancient ? 1.55f : 1f), .5f, muzzleZ - .4f, leader ? 3.5f : ancient ? 3.1f : 2f, 1.4f, .9f);
        // The jaw is inset 0.2 on each side of the muzzle and is hinged at its own offset, so
        // setupAnim can open it by setting xRot.
        PartDefinition jaw = cube(head, "jaw", leader ? BODY : LIGHT, -muzzleW + .2f, 0f, -(leader ? 2.7f : ancient ? 3.3f : 4.9f), muzzleW * 2f - .4f, 1.2f, leader ? 3f : ancient ? 3.6f : 5.3f, PartPose.offset(0f, leader ? 2.8f : 2.3f, -3.7f));
        for (int side : new int[]{-1, 1}) {
            // The x value of side * (muzzleW - 0.55) - 0.28 centres each 0.55-wide fang just
            // inside the muzzle edge.
            box(jaw, "fang_" + side, BONE, side * (muzzleW - .55f) - .28f, -.35f, leader ? -2f : ancient ? -2.8f : -4.25f, .55f, leader ? 1.3f : ancient ? 2.1f : 1.6f, .8f);
            if (!leader && !ancient) {
                // Pointed ears with a separate tip.
                PartDefinition ear = cube(head, "ear_" + side, BODY, -1.05f, -3.8f, -1f, 2.1f, 4.5f, 2f,
                    pose(side * 2.45f, -2.5f, .3f, .1f, 0f, side * .15f));
                cube(ear, "tip", LIGHT, -.6f, -2f, -.65f, 1.2f, 2.4f, 1.3f, pose(0f, -3.35f, 0f, 0f, 0f, side * .11f));
                box(ear, "inner", DARK, -.65f, -3.3f, -1.08f, 1.3f, 2.7f, .24f);
            } else {
                // Round ears with a cap.
                PartDefinition ear = cube(head, "ear_" + side, BODY, -1.55f, -1.45f, -1.1f, 3.1f, 2.9f, 2.2f,
                    pose(side * (leader ? 4.05f : 3.35f), leader ? -3.9f : -2.8f, 1.05f, .05f, 0f, side * .08f));
                box(ear, "round_cap", BODY, -1.05f, -1.95f, -.8f, 2.1f, .65f, 1.6f);
                box(ear, "inner", leader ? DARK : LIGHT, -.85f, -.8f, -1.17f, 1.7f, 1.65f, .25f);
            }
            // Eyes and brows share one x per side, so the brow sits directly above its eye.
            float eyeX = leader ? 3.4f : ancient ? 3.05f : 2.25f;
            cube(head, "eye_" + side, EYE, -.78f, -.38f, -.22f, 1.56f, .76f, .5f, pose(side * eyeX, -.95f, -4.12f, 0f, side * -.16f, side * -.1f));
            cube(head, "brow_" + side, DARK, -1.25f, -.24f, -.4f, 2.5f, .48f, .8f, pose(side * eyeX, -1.67f, -3.98f, 0f, 0f, side * -.16f));
            cube(head, "cheek_" + side, ancient ? LIGHT : BODY, -1f, -1.35f, -1.7f, 2f, 2.7f, 3.4f, pose(side * (headW - .25f), 1.05f, -1.9f, .1f, side * .2f, side * -.13f));
            if (ancient) {
                // Face stripes and whiskers.
                for (int k = 0; k < 3; k++) cube(head, "face_stripe_" + side + "_" + k, DARK, -.25f, -.9f, -.2f, .5f, 1.8f, .4f, pose(side * (3.15f + k * .18f), -1.4f + k * .82f, -3.95f + k * .1f, 0f, side * .18f, side * -.38f));
                cube(head, "whisker_" + side, BONE, -1.4f, -.12f, -.13f, 2.8f, .24f, .26f, pose(side * 3.25f, 1.2f, muzzleZ + .55f, 0f, side * .35f, side * .1f));
            }
        }
        // Even indices are left legs (side -1) and odd are right; indices 0 and 1 are the front
        // pair. setupAnim relies on this numbering for its gait phases.
        for (int i = 0; i < 4; i++) {
            int side = i % 2 == 0 ? -1 : 1;
            boolean front = i < 2;
            float hipX = side * (leader ? (front ? 5.05f : 4.8f) : ancient ? 3.5f : sun ? 3.9f : 2.95f);
            float top = leader ? 13f : ancient ? 13.5f : sun ? 9.9f : 11.6f;
            float upper = leader ? 5.5f : ancient ? 5.1f : sun ? 7.3f : 6.2f;
            // Chosen so that the hip height plus the two leg segments reaches y 24, putting the
            // paw on the base. For example, the default 11.6 + 6.2 leaves 6.2 for the shin.
            float lower = 24f - top - upper;
            float legW = leader ? 4.5f : ancient ? 3.35f : sun ? 3.2f : 2.6f;
            PartDefinition leg = cube(parent, "leg_" + i, BODY, -legW / 2f, 0f, -legW * .52f, legW, upper, legW * 1.04f, PartPose.offset(hipX, top, front ? -6.7f : bodyZ - 7.2f));
            // The nesting runs leg, then shin (offset by upper), then paw (offset by lower), so
            // bending the leg or shin carries the paw with it.
            PartDefinition paw = cube(cube(leg, "shin", leader ? BODY : LIGHT, -legW * .37f, 0f, -legW * .37f, legW * .74f, lower - .35f, legW * .74f, PartPose.offset(0f, upper, front ? 0f : .4f)), "paw", DARK, -legW * .65f, -1.45f, -(leader ? 3.5f : 2.8f), legW * 1.3f, 1.5f, leader ? 6.3f : 4.9f, PartPose.offset(0f, lower, 0f));
            // Three claws at -0.44, 0 and +0.44 of the leg width.
            for (int claw = 0; claw < 3; claw++) box(paw, "claw_" + claw, BONE, -legW * .44f + claw * legW * .44f, -.75f, leader ? -4.5f : -3.6f, leader ? .7f : .5f, .6f, leader ? 2f : 1.4f);
            if (ancient && front) cube(leg, "wrist_stripe", DARK, -1.75f, 1.4f, -1.8f, 3.5f, .65f, 3.6f, PartPose.ZERO);
        }
        // Builds a nested chain of tail, then mid, then tip (and, for the ancient form, end),
        // which setupAnim walks by these names to send a wave along it.
        PartDefinition mid = cube(cube(parent, "tail", BODY, -(leader ? 1.8f : ancient ? .95f : 1.65f), -(leader ? 1.8f : ancient ? .95f : 1.65f), 0f, leader ? 3.6f : ancient ? 1.9f : 3.3f, leader ? 3.6f : ancient ? 1.9f : 3.3f, leader ? 2.1f : ancient ? 6.5f : 5.2f, pose(0f, leader ? 15.3f : ancient ? 14f : 13f, bodyZ - 5.5f, leader ? 0f : ancient ? -.1f : -.34f, 0f, 0f)), "mid", BODY, -(ancient ? .8f : 1.2f), -(ancient ? .8f : 1.2f), 0f, ancient ? 1.6f : 2.4f, ancient ? 1.6f : 2.4f, leader ? .5f : ancient ? 6f : 4.4f, pose(0f, 0f, leader ? 1.7f : ancient ? 5.8f : 4.5f, ancient ? .24f : -.19f, 0f, 0f));
        PartDefinition tip = cube(mid, "tip", ancient ? DARK : LIGHT, -(ancient ? .85f : 1.5f), -(ancient ? .85f : 1.5f), 0f, ancient ? 1.7f : 3f, ancient ? 1.7f : 3f, leader ? .5f : ancient ? 5.5f : 3.8f, pose(0f, 0f, leader ? .4f : ancient ? 5.3f : 3.8f, ancient ? -.12f : -.09f, 0f, 0f));
        if (ancient) {
            cube(tip, "end", DARK, -.7f, -.7f, 0f, 1.4f, 1.4f, 4.2f, pose(0f, 0f, 4.7f, .27f, 0f, 0f));
            // Side and back stripes along the body.
            for (int s = 0; s < 7; s++) for (int side : new int[]{-1, 1}) {
                // Seven stripes per side, from z -3.6 to 12.9 in steps of 2.75; even ones lean one
                // way and odd ones the other.
                float stripeZ = -3.6f + s * 2.75f;
                cube(parent, "stripe_" + side + "_" + s, DARK, -.18f, -2.2f, -.7f, .36f, 4.4f, 1.4f, pose(side * (chestW + .12f), 14.8f, stripeZ, 0f, side * .1f, side * (s % 2 == 0 ? .33f : -.21f)));
                cube(parent, "back_stripe_" + side + "_" + s, DARK, -2.1f, -.13f, -.7f, 4.2f, .26f, 1.4f, pose(side * 2.1f, bodyY - .1f, stripeZ, 0f, side * .18f, 0f));
            }
            for (int i = 0; i < 3; i++) box(mid, "tail_stripe_" + i, DARK, -.85f, -.86f, .8f + i * 1.6f, 1.7f, 1.72f, .6f);
        }
        // Five ridges along the back, from z -3 to 8.6, each tilted 0.18 forward.
        for (int i = 0; i < 5; i++) cube(parent, "spine_" + i, sun ? GOLD : leader ? BARK : ancient ? BODY : LIGHT, -.4f, -1.4f, -1f, .8f, leader ? 1.7f : sun ? 3.4f : 2.1f, 2f, pose(0f, bodyY - .25f, -3f + i * 2.9f, .18f, 0f, 0f));
        if (sun) {
            for (int side : new int[]{-1, 1}) {
                PartDefinition antler = cube(head, "antler_" + side, BARK, -.65f, -11f, -.65f, 1.3f, 11f, 1.3f, pose(side * 2.4f, -3.1f, .8f, -.18f, 0f, side * .4f));
                // Each of the four prongs is 0.7 longer and placed further up and out than the one
                // before, alternating gold and bone.
                for (int k = 0; k < 4; k++) cube(antler, "prong_" + k, k % 2 == 0 ? GOLD : BONE, -.4f, -(3.7f + k * .7f), -.4f, .8f, 3.7f + k * .7f, .8f, pose(side * (.6f + k * .55f), -3f - k * 1.9f, 0f, -.1f, 0f, side * (.55f + k * .05f)));
            }
            // Layered leaf mantle with gold veins.
            for (int side : new int[]{-1, 1}) for (int k = 0; k < 5; k++) {
                // Ten plates named leaf_mantle_<side>_<k>; setupAnim moves them only for kind 4,
                // the only kind that builds them.
                PartDefinition mantle = cube(parent, "leaf_mantle_" + side + "_" + k, LEAF, -1.35f, -1f, -1.2f, 2.7f, 8.5f + k * .8f, 2.4f, pose(side * (5.5f + k * .44f), 6.8f + k * .65f, -3f + k * 2.8f, .27f, side * .08f, side * -.34f));
                cube(mantle, "vein", GOLD, -.2f, 0f, -1.35f, .4f, 7f, .3f, PartPose.ZERO);
            }
            for (int side : new int[]{-1, 1}) cube(chest, "heart_frame_" + side, BARK, -.6f, -3f, -.8f, 1.2f, 6f, 1.6f, pose(side * 1.8f, 0f, -4.2f, 0f, 0f, side * .38f));
            box(chest, "heart", EYE, -1.15f, -1.8f, -4.5f, 2.3f, 3.6f, .6f);
        }
    }

    /**
     * Burst effects centred near y 24. Kinds 17 and 19 have their own layouts, and every other
     * kind that reaches here gets the arc layout.
     */
    private static void impact(PartDefinition parent, int kind) {
        if (kind == 17) {
            // Ten cracks 36 degrees apart radiate flat from the centre, with a bark fragment at
            // radius 9 along each.
            for (int k = 0; k < 10; k++) {
                float angle = k * Mth.PI / 5f;
                cube(parent, "crack_" + k, GOLD, -.38f, -.18f, -12f, .76f, .36f, 8f, pose(0f, 23.7f, 0f, 0f, angle, 0f));
                cube(parent, "fragment_" + k, BARK, -.8f, -.7f, -.8f, 1.6f, 1.4f, 1.6f, pose(Mth.sin(angle) * 9f, 23.2f, Mth.cos(angle) * 9f, .2f * k, angle, .15f * k));
            }
        } else if (kind == 19) {
            // Eight seeds on an upright circle of radius 8 around (0, 24), each rolled by -angle
            // and carrying a tilted leaf.
            for (int k = 0; k < 8; k++) {
                float angle = k * Mth.PI / 4f;
                cube(cube(parent, "seed_" + k, GOLD, -.45f, -2f, -.35f, .9f, 4f, .7f, pose(Mth.sin(angle) * 8f, 24f + Mth.cos(angle) * 8f, 0f, 0f, 0f, -angle)), "leaf", LEAF, -.8f, -2.8f, -.5f, 1.6f, 3.4f, 1f, pose(0f, -1.2f, 0f, 0f, 0f, .45f));
            }
            cube(parent, "heart", EYE, -1.1f, -1.1f, -1.1f, 2.2f, 2.2f, 2.2f, PartPose.offset(0f, 24f, 0f));
        } else {
            // Kind 18 has three arcs spread to x -4, 0 and 4; the others have two arcs at x 0,
            // separated slightly in z.
            int arcs = kind == 18 ? 3 : 2;
            for (int arc = 0; arc < arcs; arc++) {
                PartDefinition arcNode = node(parent, "arc_" + arc, kind == 18 ? ((arc - 1) * 4) : 0f, 24f, arc * .15f);
                for (int k = 0; k < 7; k++) {
                    // Seven cuts span about -1.05 to 1.05 radians in steps of 0.35. For kind 16
                    // the second arc adds PI, so it lands on the opposite side.
                    float angle = -1.05f + k * .35f + (kind == 16 ? arc * Mth.PI : 0f);
                    float r = kind == 16 ? 7.5f : 8f;
                    cube(arcNode, "cut_" + k, k == 3 ? EYE : BONE, -.3f, -1.55f, -.16f, .6f, 3.1f, .32f, pose(Mth.cos(angle) * r, Mth.sin(angle) * r, 0f, 0f, 0f, angle));
                    // Echoes appear only on the even cuts (four per arc), 1.8 further out and 0.3
                    // forward.
                    if (k % 2 == 0) cube(arcNode, "echo_" + k, GOLD, -.16f, -1.2f, -.12f, .32f, 2.4f, .24f, pose(Mth.cos(angle) * (r + 1.8f), Mth.sin(angle) * (r + 1.8f), .3f, 0f, 0f, angle));
                }
                if (kind == 18) cube(arcNode, "tip", GOLD, -.2f, -2f, -.13f, .4f, 4f, .26f, pose(6f, -7f, 0f, 0f, 0f, -.65f));
            }
        }
    }

    private static void roots(PartDefinition parent, int kind) {
        // These counts and the part names must match the loop at the end of setupAnim.
        int count = kind == 10 ? 5 : 8;
        for (int j = 0; j < count; j++) {
            // Stalks are spread evenly; with 5 stalks they sit 72 degrees apart at radius 8, and
            // with 8 they sit 45 degrees apart at radius 12.
            float angle = (float) (Math.PI * 2.0 * j / count);
            float radius = kind == 10 ? 8f : 12f;
            PartDefinition stalk = cube(parent, "stalk_" + j, BARK, -1.2f, -9f, -1.2f, 2.4f, 9f, 2.4f, pose(Mth.cos(angle) * radius, 24f, Mth.sin(angle) * radius, -.25f, angle, .18f));
            // Each stalk carries a leafy tip with a bone thorn, plus its own gold thorn; both are
            // named "thorn" but live under different parents, so neither replaces the other.
            cube(cube(stalk, "tip", LEAF, -.75f, -7f, -.75f, 1.5f, 7f, 1.5f, pose(0f, -7f, 0f, -.35f, 0f, .35f)), "thorn", BONE, -.3f, -3f, -.3f, .6f, 3f, .6f, pose(0f, -5f, 0f, -.5f, 0f, .2f));
            cube(stalk, "thorn", GOLD, -.35f, -3f, -.35f, .7f, 3f, .7f, pose(1f, -5f, 0f, 0f, 0f, .8f));
            // A flat runner of length radius on the base, turned by -angle - PI/2 for each stalk.
            cube(parent, "ground_" + j, BARK, -.8f, -.6f, -radius, 1.6f, 1.2f, radius, pose(0f, 23.8f, 0f, 0f, -angle - Mth.PI / 2f, 0f));
        }
        // Only kind 15 adds twelve runes 30 degrees apart at radius 16, hovering at y 21.
        if (kind == 15) for (int r = 0; r < 12; r++) {
            float angle = r * Mth.PI / 6f;
            cube(parent, "rune_" + r, RUNE, -.45f, -2f, -.25f, .9f, 4f, .5f, pose(Mth.cos(angle) * 16f, 21f, Mth.sin(angle) * 16f, 0f, -angle, angle));
        }
    }

    private static void tree(PartDefinition parent) {
        // The trunk rises 25 from the base at y 24.
        cube(parent, "trunk", BARK, -3f, -25f, -3f, 6f, 25f, 6f, PartPose.offset(0f, 24f, 0f));
        cube(parent, "crown_core", BARK, -2.2f, -19f, -2.2f, 4.4f, 19f, 4.4f, pose(0f, 1f, 0f, 0f, .12f, -.12f));
        for (int i = 0; i < 7; i++) {
            float angle = i * Mth.PI * 2f / 7f;
            cube(parent, "root_" + i, BARK, -1.2f, -1f, -11f, 2.4f, 2f, 12f, pose(0f, 23f, 0f, -.1f, angle, 0f));
            // Seven branches around the trunk at heights 5, 8 and 11 (cycling with i % 3), tilted
            // outward by 0.8 and alternately rolled; setupAnim sways them by name.
            PartDefinition branch = cube(parent, "branch_" + i, BARK, -1.1f, -16f, -1.1f, 2.2f, 16f, 2.2f, pose(0f, 5 + (i % 3) * 3, 0f, .8f, angle, i % 2 == 0 ? .3f : -.3f));
            cube(branch, "fork", BARK, -.7f, -9f, -.7f, 1.4f, 9f, 1.4f, pose(0f, -8f, 0f, .25f, .2f, .5f));
            cube(branch, "leaves", LEAF, -9f, -3f, -7f, 18f, 6f, 14f, pose(0f, -16f, 0f, .1f, angle, 0f));
            cube(branch, "leaf_edge", LIGHT, -4f, -2f, -4f, 8f, 3f, 8f, pose(2f, -20f, 1f, .2f, 0f, .15f));
            cube(branch, "seed", GOLD, -.65f, 0f, -.65f, 1.3f, 3f, 1.3f, PartPose.offset(0f, -8f, -2f));
        }
        cube(parent, "heart", GOLD, -1.1f, -2f, -.4f, 2.2f, 4f, .8f, pose(0f, 9f, -3.2f, 0f, 0f, .6f));
        // Four runes on the trunk front, alternating sides at heights 3, 7, 11 and 15.
        for (int i = 0; i < 4; i++) cube(parent, "rune_" + i, RUNE, -.45f, -1.5f, -.35f, .9f, 3f, .7f, pose(i % 2 == 0 ? -2.3f : 2.3f, 3 + i * 4, -3.25f, 0f, 0f, .25f));
    }

    private static void totem(PartDefinition parent) {
        cube(parent, "trunk", BARK, -1.9f, -16f, -1.9f, 3.8f, 16f, 3.8f, PartPose.offset(0f, 24f, 0f));
        cube(parent, "cross", BARK, -6f, -1f, -1f, 12f, 2f, 2f, pose(0f, 11f, 0f, 0f, 0f, .1f));
        cube(parent, "heart", GOLD, -1.8f, -2f, -.7f, 3.6f, 4f, 1.4f, pose(0f, 8f, -2.2f, 0f, 0f, .7f));
        for (int side : new int[]{-1, 1}) {
            cube(parent, "leaf_" + side, LEAF, -1.8f, -4f, -.7f, 3.6f, 8f, 1.4f, pose(side * 4.9f, 10f, 0f, 0f, 0f, side * .5f));
            cube(parent, "root_" + side, BARK, -.8f, -.7f, -5f, 1.6f, 1.4f, 7f, pose(side * 2f, 23.6f, 0f, -.06f, side * .7f, 0f));
        }
        // All four wisps start at the same point; setupAnim overwrites their positions every frame
        // to place them on an orbit.
        for (int i = 0; i < 4; i++) cube(cube(parent, "wisp_" + i, EYE, -.8f, -.8f, -.8f, 1.6f, 1.6f, 1.6f, PartPose.offset(0f, 12f, 0f)), "leaf", LEAF, -.4f, -2f, -.2f, .8f, 2f, .4f, pose(0f, -.8f, 0f, 0f, 0f, .4f));
    }

    private static void bloom(PartDefinition parent) {
        cube(parent, "heart", EYE, -1.5f, -2f, -1.5f, 3f, 4f, 3f, PartPose.offset(0f, 18f, 0f));
        for (int i = 0; i < 8; i++) {
            float angle = i * Mth.PI / 4f;
            // Eight petals around a centre radius of 2, each pitched -0.7 so it leans outward,
            // with matching roots and seeds at radius 8.
            cube(parent, "petal_" + i, LEAF, -1.7f, -7f, -.5f, 3.4f, 7f, 1f, pose(Mth.sin(angle) * 2f, 21f, Mth.cos(angle) * 2f, -.7f, angle, 0f));
            cube(parent, "root_" + i, BARK, -.5f, -.4f, -7f, 1f, .8f, 8f, pose(0f, 23.8f, 0f, 0f, angle, 0f));
            cube(parent, "seed_" + i, GOLD, -.4f, -1f, -.4f, .8f, 2f, .8f, pose(Mth.sin(angle) * 8f, 20f, Mth.cos(angle) * 8f, 0f, angle, .4f));
        }
    }

    @Override
    public void setupAnim(WelveniaDruidRenderState state) {
        // Runs first so each part starts from its baked pose; most changes below use += and are
        // offsets from that pose.
        super.setupAnim(state);
        float t = state.druidAge;
        if (kind == 11 || kind == 13 || kind == 12) {
            ModelPart ring = this.rig.getChild("range_ring");
            // The ring's 16-unit radius is scaled by radius divided by this kind's visual scale.
            // For example, kind 12 with radius 5 gives 5 / 1.10 ≈ 4.55.
            ring.xScale = ring.zScale = state.radius / visualScale(kind, state.radius);
        }
        if (kind <= 4) {
            boolean stalker = kind == 2;
            boolean ancient = kind == 3;
            boolean serpent = kind == 4;
            // walkRate drives the leg cycle and gait sets its swing size, each tuned per kind.
            float walkRate = state.walkPhase * (stalker ? .61f : ancient ? .88f : .82f);
            float gait = state.walkSpeed * (stalker ? .48f : ancient ? .78f : .91f);
            float attack = Mth.clamp(state.attack, 0f, 1f);
            // Three attack curves over attack from 0 to 1. windup peaks at 0.5; lunge runs from 0
            // to 0.52 and peaks at 0.26; recover runs from 0.30 to 1 and peaks at 0.65. For
            // example, at attack 0.4 lunge is about 0.66 and recover about 0.43.
            float windup = Mth.sin(attack * Mth.PI);
            float lunge = Mth.sin(Mth.clamp(attack / .52f, 0f, 1f) * Mth.PI);
            float recover = Mth.sin(Mth.clamp((attack - .30f) / .70f, 0f, 1f) * Mth.PI);
            float breathe = Mth.sin(t * (stalker ? .065f : .09f)) * (stalker ? .12f : .07f);
            // Alternate the attacking side with each attack.
            float attackSide = (state.attackSequence & 1) == 0 ? 1f : -1f;
            // rig.y is assigned rather than added, so it sets the whole rig height. Negative y is
            // up, so the body bobs upward twice per stride.
            this.rig.y = breathe - Math.abs(Mth.sin(walkRate)) * state.walkSpeed * (stalker ? .28f : .65f);
            // Moves the rig toward negative z, the head end, peaking at mid-attack; for the
            // default kind it moves 6.1 units.
            this.rig.z = -windup * (stalker ? 1.3f : ancient ? 5.7f : serpent ? 3.8f : 6.1f);
            this.rig.xRot = (state.airborne ? -.15f : 0f) - windup * (ancient ? .08f : .13f);
            this.rig.zRot = Mth.sin(walkRate) * state.walkSpeed * (stalker ? .035f : .016f);
            this.rig.yRot = ancient ? attackSide * windup * .18f : 0f;
            // Attack style 1 dips and pitches the body during the lunge, then lifts it back by 0.9
            // of recover.
            if (stalker && state.attackStyle == 1) {
                this.rig.y -= lunge * 2.4f;
                this.rig.xRot -= lunge * .19f;
                this.rig.y += recover * .9f;
            }
            if (stalker && state.attackStyle == 0) this.rig.yRot = attackSide * windup * .14f;
            if (state.crouching) {
                this.rig.y += 1.6f;
                this.rig.xRot -= .045f;
            }
            this.rig.getChild("torso").yScale = 1f + breathe * .022f;
            ModelPart head = this.rig.getChild("head");
            ModelPart neck = this.rig.getChild("neck");
            // The head angle mixes the looked-at pitch and yaw with the attack curve for the kind.
            head.xRot += state.headPitch * 0.0105f + (stalker ? lunge * .14f - recover * .28f : ancient ? -windup * .16f : windup * .10f);
            head.yRot += state.headYaw * 0.0090f + (ancient ? attackSide * windup * .16f : 0f);
            head.y += stalker ? recover * 1.3f : ancient ? windup * .6f : windup * 1.3f;
            neck.xRot += stalker ? lunge * .16f : windup * .07f;
            // Kind 1 compresses its jaw curve by 1.45, so the bite peaks near attack 0.34 and
            // finishes by about 0.69.
            float jawWindup = kind == 1 ? Mth.sin(Mth.clamp(attack * 1.45f, 0f, 1f) * Mth.PI) : windup;
            head.getChild("jaw").xRot = 0.025f + jawWindup * (stalker ? .32f : ancient ? .47f : serpent ? .40f : .82f) + state.walkSpeed * .045f;
            for (int side : new int[]{-1, 1}) head.getChild("ear_" + side).zRot += Mth.sin(t * .11f + side) * (stalker ? .018f : .044f);
            for (int i = 0; i < 4; i++) {
                ModelPart leg = this.rig.getChild("leg_" + i);
                boolean front = i < 2;
                // The stalker moves both legs on one side together (even versus odd indices).
                // Other kinds pair legs 0 and 3 against 1 and 2, so diagonal legs swing together.
                float phase = stalker ? (i % 2 == 0 ? 0f : Mth.PI) : (i == 0 || i == 3 ? 0f : Mth.PI);
                leg.xRot += Mth.cos(walkRate + phase) * gait;
                if (state.airborne) leg.xRot += front ? -.68f : .67f;
                if (state.crouching) leg.xRot += front ? -.15f : .22f;
                if (front) {
                    if (stalker) {
                        if (state.attackStyle == 1) leg.xRot += -lunge * 1.28f + recover * .36f;
                        else if ((i == 0) == (attackSide > 0f)) {
                            leg.xRot -= windup * .90f;
                            leg.yRot += attackSide * windup * .65f;
                        }
                    } else if (ancient) {
                        // Leg 1 starts 0.25 later, and the 1.65 factor makes each leap finish
                        // early: leg 0 ends near attack 0.61 and leg 1 near 0.86.
                        float leap = Mth.sin(Mth.clamp((attack - (i == 0 ? 0f : .25f)) * 1.65f, 0f, 1f) * Mth.PI);
                        leg.xRot -= leap * .95f;
                        leg.yRot += (i == 0 ? -1f : 1f) * attackSide * leap * .67f;
                        leg.zRot += (i == 0 ? -1f : 1f) * leap * .19f;
                    } else leg.xRot -= windup * (serpent ? .85f : .72f);
                }
                // The shin bends by 48% of any forward swing (negative xRot). For example, a leg
                // at -0.5 gives a shin +0.24; backward swings add nothing.
                leg.getChild("shin").xRot += Math.max(0f, -leg.xRot) * .48f + (ancient && front ? windup * .15f : 0f);
            }
            ModelPart tail = this.rig.getChild("tail");
            tail.yRot += Mth.sin(t * (ancient ? .07f : .10f)) * (stalker ? .045f : ancient ? .32f : .18f);
            // Each segment further down the tail lags by 0.6 radians more, so the sway travels
            // toward the tip.
            tail.getChild("mid").yRot += Mth.sin(t * .09f - .6f) * (ancient ? .31f : .17f);
            tail.getChild("mid").getChild("tip").yRot += Mth.sin(t * .09f - 1.2f) * (ancient ? .29f : .20f);
            if (ancient) tail.getChild("mid").getChild("tip").getChild("end").yRot += Mth.sin(t * .09f - 1.8f) * .25f;
            for (int i = 0; i < 5; i++) this.rig.getChild("spine_" + i).xRot += Mth.sin(t * .08f + i * .5f) * .035f;
            if (serpent) for (int side : new int[]{-1, 1}) for (int k = 0; k < 5; k++) {
                ModelPart mantle = this.rig.getChild("leaf_mantle_" + side + "_" + k);
                mantle.xRot += Mth.sin(t * .07f + k * .55f) * .08f + state.walkSpeed * .13f;
                mantle.zRot += side * windup * -.32f;
            }
            // Each kind block ends with a return, so only one animation branch runs per call.
            return;
        }
        if (kind >= 16) {
            // Progress runs from 0 to 1 over the first 12 units of druidAge, then holds.
            float p = Mth.clamp(t / 12f, 0f, 1f);
            if (kind == 17) {
                // The cracks spread from 0.45 to 1.4 scale. Fragments rise and fall once, to
                // heights of 4, 5.5 and 7 cycling by index.
                this.rig.xScale = this.rig.zScale = .45f + p * .95f;
                for (int i = 0; i < 10; i++) this.rig.getChild("fragment_" + i).y -= Mth.sin(p * Mth.PI) * (4f + i % 3 * 1.5f);
            } else if (kind == 19) {
                // Rolls up to 0.65, grows from 0.45 to 1.25 in x and y, and spins the heart 2.5
                // radians.
                this.rig.zRot = p * .65f;
                this.rig.xScale = this.rig.yScale = .45f + p * .8f;
                this.rig.getChild("heart").yRot = p * 2.5f;
            } else {
                // Arc bursts sweep 0.45 radians from their start roll (-0.55 for kind 18, 0.1 for
                // the others) while growing from 0.7 to 1.15.
                this.rig.zRot = (kind == 18 ? -.55f : .1f) + p * .45f;
                this.rig.xScale = this.rig.yScale = .7f + p * .45f;
            }
            return;
        }
        if (kind == 13) {
            for (int i = 0; i < 7; i++) {
                ModelPart branch = this.rig.getChild("branch_" + i);
                branch.zRot += Mth.sin(t * .045f + i * .8f) * .05f;
                branch.getChild("fork").xRot += Mth.sin(t * .05f + i) * .07f;
                branch.getChild("seed").y += Mth.sin(t * .10f + i) * .8f;
            }
            // Pulses the heart by 14% in x and y.
            this.rig.getChild("heart").xScale = this.rig.getChild("heart").yScale = 1f + Mth.sin(t * .14f) * .14f;
            return;
        }
        if (kind == 12) {
            for (int i = 0; i < 4; i++) {
                // The four wisps sit a quarter turn apart on a radius-10 orbit, bobbing between y
                // 8 and 14. These are direct assignments, replacing the baked position each frame.
                float angle = t * .07f + i * Mth.PI / 2f;
                ModelPart wisp = this.rig.getChild("wisp_" + i);
                wisp.x = Mth.cos(angle) * 10f;
                wisp.z = Mth.sin(angle) * 10f;
                wisp.y = 11f + Mth.sin(angle * 1.4f) * 3f;
                wisp.yRot = -angle;
            }
            this.rig.getChild("heart").zRot += Mth.sin(t * .08f) * .12f;
            return;
        }
        if (kind == 14) {
            for (int i = 0; i < 8; i++) {
                // Petals flex and seeds bob, each offset by its index so they do not move in
                // unison.
                this.rig.getChild("petal_" + i).xRot -= Mth.sin(t * .10f + i * .3f) * .10f;
                this.rig.getChild("seed_" + i).y += Mth.sin(t * .13f + i) * 1.4f;
            }
            return;
        }
        // The remaining kinds are the root builds; the counts here must match roots.
        int count = kind == 10 ? 5 : 8;
        for (int k = 0; k < count; k++) {
            ModelPart stalk = this.rig.getChild("stalk_" + k);
            stalk.zRot += Mth.sin(t * .11f + k) * .10f;
            stalk.getChild("tip").xRot += Mth.sin(t * .13f + k * .7f) * .18f;
        }
        // Only kind 15 built the twelve runes, so only it animates them.
        if (kind == 15) for (int k = 0; k < 12; k++) this.rig.getChild("rune_" + k).y -= Mth.sin(t * .15f + k) * 1.2f;
    }
}
