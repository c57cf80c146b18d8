/*
 * Builds four separate creature models (a floating mote, a six-legged crawler, a shield-and-lance
 * sentinel and a four-legged warden) as named part trees under one mesh root. The private
 * constructor runs the four builders in turn, each hanging its own top node off `mesh.getRoot()`,
 * and the inherited helpers create the nodes and shapes. `layer()` and `sculpt(root)` each build a
 * fresh instance, so every call rebuilds all four models. `index` turns a baked `ModelPart` tree
 * back into a flat name lookup, which relies on part names being unique.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class WelveniaAstralMobGeometry extends WelveniaSculptedMesh {
    /**
     * Palette indices from 0 to 7, passed as the colour argument of every shape call below.
     */
    static final int DARK = 0;
    static final int SLATE = 1;
    static final int IVORY = 2;
    static final int BRONZE = 3;
    static final int LIGHT = 4;
    static final int METAL = 5;
    static final int PALE = 6;
    static final int INK = 7;

    private WelveniaAstralMobGeometry() {
        mote();
        crawler();
        sentinel();
        warden();
    }

    public static LayerDefinition layer() {
        return new WelveniaAstralMobGeometry().finish();
    }

    public static void sculpt(ModelPart root) {
        new WelveniaAstralMobGeometry().apply(root);
    }

    // Maps each part name to its part by walking the path of every visited cube from the root.
    public static Map<String, ModelPart> index(ModelPart root) {
        // "root" is added by hand because visit paths only name the parts below it.
        final Map<String, ModelPart> parts = new HashMap<>();
        parts.put("root", root);
        root.visit(new PoseStack(), (pose, path, index, child) -> {
            ModelPart current = root;
            // A part that carries several cubes is walked once per cube, so the same entry is
            // written again with the same value. A name that occurs twice in the tree keeps
            // whichever part was reached last.
            for (String segment : path.split("/")) {
                if (segment.isEmpty()) continue;
                current = current.getChild(segment);
                parts.put(segment, current);
            }
        });
        return parts;
    }

    /**
     * Builds a four-pointed star under a new node named `prefix`. At i = 0..3 the angle is 0, π/2,
     * π and 3π/2, so with radius 10 the spike tips land near (0,10), (10,0), (0,-10) and (-10,0).
     * Only the centre hull gets a name, `prefix + "_heart"`, so each prefix must be unique for
     * `index` to find it.
     */
    private void star(PartDefinition parent, String prefix, float x, float y, float z, float radius, int palette) {
        PartDefinition star = node(parent, prefix, x, y, z);
        for (int i = 0; i < 4; i++) {
            double angle = Math.PI * i / 2.0D;
            spike(star, palette, 0, 0, 0, (float) Math.sin(angle) * radius, (float) Math.cos(angle) * radius, 0, radius * 0.44F);
        }
        // Worked example for radius 10: the heart is 3.8 by 3.8 with depth 2.2. It sits at z -0.7,
        // in front of the spikes.
        hull(star, prefix + "_heart", LIGHT, 0, 0, -0.7F, radius * 0.38F, radius * 0.38F, 2.2F);
    }

    private void mote() {
        PartDefinition root = node(mesh.getRoot(), "mote", 0, 8, 0);
        PartDefinition core = node(root, "mote_core", 0, 0, 0);
        star(core, "mote_star", 0, 0, 0, 10, IVORY);
        // The inner star is half size and sits 1.8 in front, layering bronze over the ivory star.
        star(core, "mote_inner", 0, 0, -1.8F, 5, BRONZE);
        hull(core, "mote_lens", LIGHT, 0, 0, -3, 3.2F, 4.2F, 3.2F);
        // Both rings sweep a full 2π circle. They are tilted differently through their `rot`
        // parents, which makes them cross.
        arc(rot(root, "mote_ring", 0, 0, 0, 0.45F, 0.22F, 0.2F), BRONZE, 0, 0, 0, 8.2F, 8.2F, 0, (float) (Math.PI * 2), 0.65F, 20);
        arc(rot(root, "mote_ring2", 0, 0, 0, 1.15F, -0.45F, 0), METAL, 0, 0, 0, 10.5F, 10.5F, 0, (float) (Math.PI * 2), 0.6F, 24);
        for (int i = 0; i < 4; i++) {
            // The 0.7 offset turns the four orbit nodes off the axes. For i = 0 the node is at
            // about (11·cos 0.7, 11·sin 0.7) = (8.4, 7.1).
            double angle = Math.PI * i / 2.0D + 0.7D;
            PartDefinition orbit = node(root, "mote_orbit" + i, (float) Math.cos(angle) * 11, (float) Math.sin(angle) * 11, 0);
            hull(orbit, "mote_shard" + i, i % 2 == 0 ? SLATE : PALE, 0, 0, 0, 3, 5, 2.4F);
            box(orbit, "mote_seam" + i, LIGHT, 0, 0, -1.2F, 0.7F, 2.5F, 0.4F);
        }
    }

    private void crawler() {
        PartDefinition root = node(mesh.getRoot(), "crawler", 0, 15, 1);
        hull(root, "crawler_underbody", DARK, 0, 0, 0, 18, 7, 23);
        for (int i = 0; i < 4; i++) {
            // Shells sit at z = (i − 1.5)·6, which gives -9, -3, 3 and 9. Their width is 20 − |i −
            // 1.5|·2, which gives 17, 19, 19 and 17, so the two middle plates are widest.
            PartDefinition shell = node(root, "crawler_shell" + i, 0, -3, (i - 1.5F) * 6);
            hull(shell, "crawler_rock" + i, i % 2 == 0 ? SLATE : PALE, 0, 0, 0, 20 - Math.abs(i - 1.5F) * 2, 7, 9);
            bone(shell, BRONZE, -7, -1, -1, 7, -1, -1, 0.65F);
            hull(shell, "crawler_plate_core" + i, LIGHT, 0, -3.2F, -1, 2.4F, 1, 3);
        }
        PartDefinition head = node(root, "crawler_head", 0, 0, -15);
        hull(head, "crawler_skull", DARK, 0, 0, 0, 11, 6, 8);
        hull(head, "crawler_visage", PALE, 0, -1, -3, 10, 4, 4);
        // `side` is -1 or 1. It mirrors the x offsets and appears literally in names such as
        // "crawler_eye-1".
        for (int side : new int[]{-1, 1}) {
            box(head, "crawler_eye" + side, LIGHT, side * 3, -1, -5, 0.85F, 0.8F, 0.6F);
            spike(node(head, "crawler_jaw" + side, side * 4, 1, -3), BRONZE, 0, 0, 0, side * 2, 2, -6, 2);
        }
        for (int side : new int[]{-1, 1}) {
            for (int pair = 0; pair < 3; pair++) {
                String key = "crawler_leg" + side + "_" + pair;
                // The three leg pairs per side sit at z -8, 0 and 8 with x ±7. Keys look like
                // "crawler_leg-1_0".
                PartDefinition upper = node(root, key, side * 7, 0, (pair - 1) * 8);
                hull(upper, key + "_joint", BRONZE, 0, 0, 0, 3, 3, 3);
                bone(upper, DARK, 0, 0, 0, side * 8, -2, 1, 2.3F);
                hull(upper, key + "_plate", SLATE, side * 5, -2, 0, 7, 3.5F, 5);
                // The shin node is placed at (side·8, -2, 1), which is the end point of the upper
                // bone, so the lower leg pivots at the knee. Moving either one without the other
                // detaches the shin.
                PartDefinition lower = node(upper, key + "_shin", side * 8, -2, 1);
                bone(lower, METAL, 0, 0, 0, side * 2, 8, 0, 2);
                spike(lower, PALE, side * 2, 5, 0, side * 3, 10, -2, 3);
                box(lower, key + "_lit", LIGHT, side * 0.5F, 1, -1, 0.6F, 3, 0.6F);
            }
        }
    }

    private void sentinel() {
        PartDefinition root = node(mesh.getRoot(), "sentinel", 0, -3, 0);
        PartDefinition chest = node(root, "sentinel_chest", 0, 0, 0);
        hull(chest, "sentinel_chassis", DARK, 0, 0, 0, 12, 14, 7);
        hull(chest, "sentinel_breastplate", IVORY, 0, -1, -3, 13, 12, 5);
        star(chest, "sentinel_breastseal", 0, -2, -6, 3.3F, BRONZE);
        for (int side : new int[]{-1, 1}) {
            bone(chest, BRONZE, side * 2, -6, -5, side * 5, 3, -4, 0.7F);
            // Each tasset is rolled by -side·0.14 around z, so the two skirts splay in opposite
            // directions.
            PartDefinition legSkirt = rot(root, "sentinel_skirt" + side, side * 4, 8, 0, 0, 0, -side * 0.14F);
            hull(legSkirt, "sentinel_tasset" + side, SLATE, 0, 2, 0, 6, 9, 9);
            box(legSkirt, "sentinel_tasset_seam" + side, BRONZE, 0, 3, -4.5F, 0.6F, 7, 0.5F);
            PartDefinition leg = node(root, "sentinel_leg" + side, side * 3.6F, 9, 0);
            bone(leg, METAL, 0, 0, 0, 0, 7, 0, 3.7F);
            // The shin pivot at y 7 matches the end of the thigh bone drawn from 0 to 7.
            PartDefinition shin = node(leg, "sentinel_shin" + side, 0, 7, 0);
            hull(shin, "sentinel_greave" + side, PALE, 0, 3, 0, 4.8F, 8, 5);
            hull(shin, "sentinel_foot" + side, DARK, 0, 8, -1.2F, 5.5F, 3.8F, 9);
            box(shin, "sentinel_knee" + side, BRONZE, 0, 0, -3.2F, 4, 2, 0.8F);
        }
        // The head hangs off the chest rather than the root, so it moves with the chest.
        PartDefinition head = node(chest, "sentinel_head", 0, -10, 0);
        hull(head, "sentinel_helm", PALE, 0, -1, 0, 8, 9, 7);
        hull(head, "sentinel_mask", DARK, 0, 0, -3, 6, 5, 3);
        box(head, "sentinel_eye", LIGHT, 0, -0.5F, -4.6F, 4.8F, 0.65F, 0.4F);
        bone(head, BRONZE, 0, -5, -3, 0, 2, -4.7F, 0.65F);
        panel(head, BRONZE, v(0, -7, -3), v(0, -11, 0), v(0, -7, 5), v(0, -2, 4), 1.1F);
        for (int side : new int[]{-1, 1}) {
            // The upper-arm bone runs from y 1 to 8, and the forearm node at y 8 starts where it
            // ends.
            PartDefinition arm = node(chest, "sentinel_arm" + side, side * 8, -5, 0);
            hull(arm, "sentinel_shoulder" + side, SLATE, 0, 0, 0, 7, 7, 9);
            hull(arm, "sentinel_shoulder_cap" + side, IVORY, side * 0.5F, -2, 0, 8, 4, 9);
            bone(arm, METAL, 0, 1, 0, 0, 8, 0, 3);
            PartDefinition forearm = node(arm, "sentinel_forearm" + side, 0, 8, 0);
            hull(forearm, "sentinel_bracer" + side, PALE, 0, 3, 0, 4.3F, 7, 5);
            hull(forearm, "sentinel_hand" + side, DARK, 0, 7, 0, 4, 3.5F, 4);
            // Side 1 gets the shield and side -1 gets the lance, so exactly one of each is built.
            if (side == 1) {
                PartDefinition shield = rot(forearm, "sentinel_shield", 1, 2, -4, 0.07F, -0.2F, 0);
                hull(shield, "sentinel_shield_base", BRONZE, 0, 0, 0, 15, 23, 3);
                hull(shield, "sentinel_shield_face", SLATE, 0, 0, -1.6F, 12, 20, 2);
                star(shield, "sentinel_shield_star", 0, -2, -3, 5.6F, IVORY);
                // Streaks 0, 1 and 2 sit at y 5, 7 and 9. They shrink in width from 5 to 3.8 to
                // 2.6.
                for (int streak = 0; streak < 3; streak++) box(shield, "sentinel_shield_line" + streak, BRONZE, 0, 5 + streak * 2, -3.1F, 5 - streak * 1.2F, 0.4F, 0.4F);
            } else {
                // The lance is tipped by -0.17 around x. Its shaft runs from y 10 to -28 with the
                // head near -29 to -36, so it points up from the hand.
                PartDefinition lance = rot(forearm, "sentinel_lance", 0, 7, -1, -0.17F, 0, 0);
                bone(lance, METAL, 0, 10, 0, 0, -28, 0, 1.25F);
                bone(lance, BRONZE, 0, -13, 0, 0, -20, 0, 2);
                hull(lance, "sentinel_spearhead", PALE, 0, -29, 0, 5, 14, 2.3F);
                spike(lance, LIGHT, 0, -22, -1.3F, 0, -36, -1.3F, 1.1F);
                bone(lance, BRONZE, -4, -23, 0, 4, -23, 0, 1);
            }
        }
    }

    private void warden() {
        PartDefinition root = node(mesh.getRoot(), "warden", 0, -7, 2);
        PartDefinition body = node(root, "warden_body", 0, 0, 0);
        hull(body, "warden_chassis", DARK, 0, 0, 0, 25, 16, 34);
        hull(body, "warden_carapace", SLATE, 0, -5, 0, 29, 13, 31);
        for (int side : new int[]{-1, 1}) {
            for (int plate = 0; plate < 3; plate++) {
                // Flank plates sit at x ±11 and z -9, 0 and 9, each rolled by side·0.2 so it leans
                // outward.
                PartDefinition scale = rot(body, "warden_flank" + side + "_" + plate, side * 11, -3, (plate - 1) * 9, 0, 0, side * 0.2F);
                hull(scale, "warden_scale" + side + "_" + plate, PALE, 0, 0, 0, 8, 10, 11);
                box(scale, "warden_inlay" + side + "_" + plate, BRONZE, side * 2, -2, -1, 1, 8, 6);
            }
        }
        PartDefinition neck = node(body, "warden_neck", 0, -2, -19);
        hull(neck, "warden_collar", BRONZE, 0, 0, 1, 16, 14, 10);
        PartDefinition head = node(neck, "warden_head", 0, -1, -6);
        hull(head, "warden_cowl", IVORY, 0, -1, 0, 18, 15, 15);
        hull(head, "warden_mask", DARK, 0, 1, -7, 15, 11, 5);
        arc(head, BRONZE, 0, 0, -10, 5.2F, 5.2F, 0, (float) (Math.PI * 2), 1, 16);
        hull(head, "warden_lens", LIGHT, 0, 0, -10.2F, 6, 6, 2.3F);
        hull(head, "warden_lenspupil", INK, 0, 0, -11.5F, 2, 3, 0.5F);
        for (int side : new int[]{-1, 1}) {
            bone(head, BRONZE, side * 6, -5, -7, side * 7, 5, -8, 1);
            hull(head, "warden_cheek" + side, SLATE, side * 8, 4, -3, 5, 8, 9);
        }
        // The armillary is pitched by 0.18, and its inner ring is turned again by 0.65 around y
        // and 0.2 around z, so the two rings do not lie flat together.
        PartDefinition armillary = rot(body, "warden_armillary", 0, -9, 3, 0.18F, 0, 0);
        arc(armillary, BRONZE, 0, 0, 0, 16, 16, 0, (float) (Math.PI * 2), 1.15F, 32);
        PartDefinition inner = rot(armillary, "warden_inner", 0, 0, 0, 0, 0.65F, 0.2F);
        arc(inner, PALE, 0, 0, 0, 12.4F, 12.4F, 0, (float) (Math.PI * 2), 0.75F, 28);
        // The zenith star at y -13 sits just beyond the inner ring's 12.4 radius and turns with
        // that ring.
        star(inner, "warden_zenith", 0, -13, 0, 3, BRONZE);
        // The core is a child of the armillary rather than the inner ring, so it follows only the
        // outer tilt.
        hull(armillary, "warden_core", LIGHT, 0, 0, 0, 5, 6, 5);
        for (int side : new int[]{-1, 1}) {
            for (int segment = 0; segment < 2; segment++) {
                String key = "warden_leg" + side + "_" + segment;
                // Segment 0 is a front leg at z -11 and segment 1 is a back leg at z 12, placed on
                // each side at x ±11.
                PartDefinition leg = node(root, key, side * 11, 8, segment == 0 ? -11 : 12);
                hull(leg, key + "_pivot", BRONZE, 0, 0, 0, 7, 7, 7);
                bone(leg, METAL, 0, 0, 0, side * 5, 10, 0, 6);
                hull(leg, key + "_upper", PALE, side * 3, 5, 0, 9, 13, 11);
                // The shin pivot at (side·5, 10, 0) matches the end of the leg bone, just as the
                // crawler's knees do.
                PartDefinition shin = node(leg, key + "_shin", side * 5, 10, 0);
                hull(shin, key + "_lower", SLATE, 0, 5, -1, 8, 12, 10);
                box(shin, key + "_rune", LIGHT, 0, 3, -6, 1, 6, 0.5F);
                PartDefinition foot = node(shin, key + "_foot", 0, 10, -1);
                hull(foot, key + "_sole", DARK, 0, 1, -1, 10, 4, 14);
                // Toe values -1, 0 and 1 give x -3, 0 and 3, and the names come out as "_toe-1",
                // "_toe0" and "_toe1".
                for (int toe = -1; toe <= 1; toe++) hull(foot, key + "_toe" + toe, IVORY, toe * 3, 1, -6, 2.6F, 3.4F, 6);
            }
        }
        // The tail is a child of the body at z 20. Its counterweight and seal step back along z to
        // 9 and 14.
        PartDefinition tail = node(body, "warden_tail", 0, 1, 20);
        hull(tail, "warden_tailshaft", BRONZE, 0, 0, 3, 5, 5, 10);
        hull(tail, "warden_counterweight", SLATE, 0, 0, 9, 11, 9, 9);
        star(tail, "warden_tailseal", 0, 0, 14, 3.3F, IVORY);
    }
}
