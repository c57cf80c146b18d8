/*
 * Builds a model with torso, head, arm, leg and banner parts out of many small centred boxes hung
 * on pivot parts, then repaints every box's texture coordinates onto a shared 256 by 128 atlas.
 * define creates a fresh instance, whose serial counter names each box. Each box name also carries
 * a one-digit slot index, which paint later reads back from the baked ModelPart. All parts hang
 * under one root pivot, and the sword and shield are attached last by looking up arm parts already
 * created. define runs on the PartDefinition tree, and paint runs on the ModelPart baked from it.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;

final class WelveniaMorvainClassicModel {
    /**
     * Slot indices 0 to 7 for the first argument of box. The box calls pass these values as
     * literals, and paint turns each into a 64-texel cell of the atlas, with column u % 4 and row
     * u / 4.
     */
    private static final int IRON = 0;
    private static final int STEEL = 1;
    private static final int GOLD = 2;
    private static final int BONE = 3;
    private static final int CLOTH = 4;
    private static final int LEATHER = 5;
    private static final int CYAN = 6;
    private static final int SHADOW = 7;
    /**
     * Counter appended to every box name so that each child name is distinct. addOrReplaceChild
     * replaces a child with the same name, so without it a second box with the same slot on one
     * part would overwrite the first. It starts at 0 for each instance.
     */
    private int serial;

    /**
     * Adds an empty pivot part offset from its parent; boxes and further pivots hung beneath it
     * move with it.
     */
    private PartDefinition node(PartDefinition parent, String name, float x, float y, float z) {
        return parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(x, y, z));
    }

    /**
     * Like node, but also rotated. rx, ry and rz are radians applied at the pivot, so children
     * placed at 0,0,0 turn around that point.
     */
    private PartDefinition rot(PartDefinition parent, String name, float x, float y, float z,
            float rx, float ry, float rz) {
        return parent.addOrReplaceChild(name, CubeListBuilder.create(),
                PartPose.offsetAndRotation(x, y, z, rx, ry, rz));
    }

    /**
     * Adds one box of size w by h by d centred on (x, y, z), since the cube spans -w/2 to w/2
     * around its own offset; for example, w 10 gives -5 to 5. The name is classic_m, then the slot
     * digit, then an underscore and the serial, which is what paint parses.
     */
    private void box(PartDefinition part, int u, float x, float y, float z,
            float w, float h, float d) {
        part.addOrReplaceChild("classic_m" + u + "_" + (serial++),
                CubeListBuilder.create().addBox(-w / 2, -h / 2, -d / 2, w, h, d),
                PartPose.offset(x, y, z));
    }

    /**
     * Creating a new instance per call keeps serial local to one definition tree.
     */
    static void define(PartDefinition root) {
        new WelveniaMorvainClassicModel().build(root);
    }

    private void build(PartDefinition root) {
        // Root pivot raised 12 units; every other part descends from it, so moving it shifts the
        // whole figure.
        PartDefinition morvain = node(root, "morvain", 0, -12, 0);
        PartDefinition torso = node(morvain, "torso", 0, 0, 0);
        box(torso, 4, 0, 10, 0.4f, 10.0f, 14.0f, 5.6f);
        box(torso, 0, 0, 5, 0, 12.0f, 6.0f, 7.2f);
        box(torso, 0, 0, 10, 0, 10.5f, 4.0f, 6.6f);
        box(torso, 0, 0, 14, 0, 8.5f, 4.0f, 6.0f);
        box(torso, 0, 0, 0.5f, 0.5f, 6.5f, 3.0f, 5.0f);
        box(torso, 5, 0, 18, 0.2f, 9.6f, 2.5f, 6.7f);
        box(torso, 2, 0, 18, -3.5f, 2.7f, 2.0f, 1.0f);
        // Each pass builds one mirrored half: x offsets and z rotations are multiplied by side,
        // and part names get -1 or 1 appended, giving names such as arm-1 and arm1.
        for (int side : new int[] {-1, 1}) {
            PartDefinition plate = rot(torso, "breastplate" + side,
                    side * 3.2f, 5, -4.0f, 0, 0, -side * 0.14f);
            box(plate, 1, 0, 0, 0, 4.7f, 5.4f, 0.8f);
            box(plate, 0, 0, 1, -0.55f, 3.6f, 2.2f, 0.4f);
            // Two boxes per side, at y 12.8 and at 15.1 (12.8 + 2.3), added to torso rather than
            // to the rotated plate, so the plate's tilt does not apply to them.
            for (int row = 0; row < 2; row++) {
                box(torso, 3, side * 2.4f, 12.8f + row * 2.3f, -3.55f,
                        2.6f, 0.65f, 0.65f);
            }

            PartDefinition arm = node(morvain, "arm" + side, side * 8, 4, 0.5f);
            box(arm, 5, 0, 3.8f, 0, 4.3f, 8.0f, 4.4f);
            box(arm, 0, 0, 1, 0, 6.0f, 5.0f, 7.3f);
            // The side -1 arm gets the larger three-tier shoulder and the angled spur, while the
            // side 1 arm gets a smaller two-tier one, so the two arms differ here.
            if (side < 0) {
                box(arm, 0, -0.4f, -1.5f, 0, 8.8f, 3.0f, 9.0f);
                box(arm, 1, -0.4f, 1.0f, 0, 7.8f, 2.0f, 8.4f);
                box(arm, 0, -0.4f, 2.6f, 0, 7.2f, 1.2f, 7.8f);
                box(arm, 3, -0.4f, -0.4f, -4.6f, 6.0f, 0.6f, 0.4f);
                PartDefinition spur = rot(arm, "shoulder_spur",
                        -2.4f, -3, 0.8f, 0, 0, -0.22f);
                box(spur, 3, 0, -1.6f, 0, 2.2f, 3.2f, 2.2f);
                box(spur, 3, -0.25f, -3.9f, 0, 1.2f, 1.4f, 1.2f);
            } else {
                box(arm, 0, 0.2f, -0.8f, 0, 7.0f, 3.0f, 7.8f);
                box(arm, 1, 0.2f, 1.7f, 0, 6.5f, 2.0f, 7.4f);
                box(arm, 1, 0.2f, -0.3f, -4.05f, 5.2f, 1.0f, 0.6f);
            }

            // The elbow pivot sits 7.5 below the arm pivot and the hand 7.1 below the elbow, so
            // rotating arm swings elbow and hand, while rotating elbow swings only the hand.
            PartDefinition elbow = node(arm, "elbow", 0, 7.5f, 0);
            box(elbow, 0, 0, 3.75f, 0, 5.6f, 7.5f, 5.4f);
            box(elbow, 1, 0, 4, -3.1f, 4.6f, 5.0f, 1.0f);
            box(elbow, 3, 0, 6.3f, -3.7f, 3.8f, 0.55f, 0.25f);

            PartDefinition hand = node(elbow, "hand", 0, 7.1f, 0);
            box(hand, 0, 0, 1, 0, 5.2f, 3.2f, 4.6f);
            // Three finger pivots, at x -1.4, 0 and 1.4.
            for (int finger = -1; finger <= 1; finger++) {
                PartDefinition f = node(hand, "finger" + finger,
                        finger * 1.4f, 1.9f, -1.6f);
                box(f, 1, 0, 0.75f, 0, 1.15f, 1.5f, 1.6f);
            }

            PartDefinition leg = node(morvain, "leg" + side, side * 3.1f, 20, 0);
            box(leg, 5, 0, 3.5f, 0, 4.8f, 7.0f, 4.5f);
            box(leg, 0, 0, 2, -2.8f, 5.4f, 5.5f, 1.3f);
            box(leg, 1, 0, 4.9f, -3.7f, 4.6f, 0.6f, 0.4f);

            PartDefinition knee = node(leg, "knee", 0, 7, 0);
            box(knee, 0, 0, 3.5f, 0, 5.0f, 7.0f, 5.0f);
            box(knee, 1, 0, 0.3f, -2.9f, 4.2f, 2.5f, 1.0f);
            box(knee, 0, 0, 7.5f, -0.8f, 5.8f, 3.0f, 7.5f);
            box(knee, 1, 0, 7.5f, -4.5f, 5.6f, 2.0f, 1.2f);

            // Banner pivot behind the torso at z 3.9; its boxes step down to y 25.2, and their x
            // shifts are scaled by side.
            PartDefinition banner = node(morvain, "banner" + side,
                    side * 2.8f, 3.0f, 3.9f);
            box(banner, 4, 0, 8, 0.3f, 5.0f, 14.0f, 0.65f);
            box(banner, 4, side * 0.2f, 19.5f, 0.7f, 3.8f, 9.0f, 0.65f);
            box(banner, 4, -side * 0.6f, 25.2f, 0.7f, 1.8f, 2.4f, 0.65f);
            box(banner, 3, -side * 1.5f, 13, -0.15f, 0.45f, 2.8f, 0.2f);
        }
        // Unmirrored front pieces added once after the loop; they still draw fresh serials, so
        // their names never collide with the looped boxes.
        box(torso, 2, 0, 8.1f, -3.9f, 2.8f, 2.8f, 0.5f);
        box(torso, 7, 0, 8.1f, -4.25f, 1.9f, 1.9f, 0.3f);
        box(torso, 6, 0, 8, -4.45f, 0.5f, 1.25f, 0.12f);
        box(torso, 6, 0.35f, 8.35f, -4.48f, 0.8f, 0.4f, 0.1f);
        box(torso, 4, -1.9f, 22.9f, -4.0f, 3.2f, 7.2f, 0.55f);
        box(torso, 4, -2.3f, 27.2f, -4.0f, 1.4f, 1.4f, 0.55f);

        PartDefinition head = node(morvain, "head", 0, -0.4f, -0.2f);
        box(head, 0, 0, -1.7f, 0, 9.0f, 6.0f, 8.5f);
        box(head, 0, 0, 2.5f, 0, 7.0f, 2.4f, 7.7f);
        box(head, 1, 0, -5, 0, 9.6f, 1.5f, 8.9f);
        box(head, 7, 0, -0.2f, -4.35f, 7.8f, 2.8f, 0.4f);
        for (int side : new int[] {-1, 1}) {
            PartDefinition brow = rot(head, "brow" + side,
                    side * 2, -1.55f, -4.75f, 0, 0, side * 0.1f);
            box(brow, 1, 0, 0, 0, 3.7f, 0.9f, 0.8f);
            box(head, 6, side * 1.9f, -0.45f, -4.75f, 1.7f, 0.5f, 0.12f);
            PartDefinition cheek = rot(head, "cheek" + side,
                    side * 3.5f, 1.3f, -4.2f, 0, 0, -side * 0.1f);
            box(cheek, 1, 0, 0, 0, 1.4f, 3.5f, 0.9f);
            box(head, 2, side * 3.6f, -3.6f, -4.5f, 0.6f, 0.6f, 0.35f);
        }
        box(head, 0, 0, 0.6f, -4.8f, 1.2f, 3.0f, 0.6f);
        box(head, 3, 0, 2.5f, -4.2f, 3.2f, 1.1f, 0.9f);
        for (int tooth = -1; tooth <= 1; tooth++) {
            box(head, 7, tooth * 0.85f, 2.9f, -4.73f, 0.4f, 0.65f, 0.15f);
        }
        // The horn is a chain: hook is a child of broken_horn, so its -0.55 z rotation adds to the
        // horn's -0.42. The lone box at x 3.7 on the other side has no pivot and no rotation.
        PartDefinition brokenHorn = rot(head, "broken_horn",
                -3.8f, -4.8f, 1.1f, 0, 0, -0.42f);
        box(brokenHorn, 3, 0, -1.9f, 0, 2.3f, 4.2f, 2.3f);
        PartDefinition hook = rot(brokenHorn, "hook",
                0, -3.8f, 0, 0, 0, -0.55f);
        box(hook, 3, 0, -1.6f, 0, 1.5f, 3.2f, 1.5f);
        box(head, 3, 3.7f, -6.0f, 1.1f, 1.7f, 1.6f, 1.7f);

        // These lookups rely on the loop above having created arm1 and arm-1 with their elbow and
        // hand children. They must stay after the loop, and renaming those parts breaks these
        // chained getChild calls.
        PartDefinition rightHand = morvain.getChild("arm1")
                .getChild("elbow").getChild("hand");
        sword(rightHand);
        // The shield goes on the side -1 elbow rather than its hand, so it follows the forearm but
        // not the hand's own rotation.
        PartDefinition leftArm = morvain.getChild("arm-1").getChild("elbow");
        shield(leftArm);
    }

    /**
     * Blade pivot at the hand's origin, tilted -0.92 radians about x. Hilt boxes sit at negative
     * y, and the blade runs toward positive y up to the tip step at 24.3.
     */
    private void sword(PartDefinition parent) {
        PartDefinition sword = rot(parent, "executioner",
                0, 0, -1.0f, -0.92f, 0, -0.14f);
        box(sword, 5, 0, -2.5f, 0, 1.7f, 6.0f, 1.8f);
        box(sword, 0, 0, -5.8f, 0, 2.8f, 1.8f, 2.8f);
        box(sword, 2, 0, -5.8f, -1.5f, 1.2f, 1.2f, 0.3f);
        box(sword, 0, 0, 1, 0, 9.0f, 1.8f, 2.5f);
        for (int side : new int[] {-1, 1}) {
            PartDefinition guard = rot(sword, "guard" + side,
                    side * 4.1f, 1.5f, 0, 0, 0, side * 0.35f);
            box(guard, 1, 0, 0.6f, 0, 1.5f, 3.2f, 2.8f);
            // Blade edge boxes are added to sword rather than to guard, so the guard's tilt does
            // not apply. An edge 1.4 wide at x 1.95 spans 1.25 to 2.65, starting where the
            // 2.5-wide core's ±1.25 ends.
            box(sword, 1, side * 1.95f, 10.5f, 0, 1.4f, 17.0f, 1.25f);
        }
        box(sword, 0, 0, 10.5f, 0, 2.5f, 17.0f, 1.4f);
        // Four boxes narrowing from 4.5 to 0.9 wide and shifting up to 1.0 toward negative x step
        // the tip off-centre.
        box(sword, 1, 0, 20, 0, 4.5f, 2.0f, 1.25f);
        box(sword, 1, -0.3f, 22, 0, 3.3f, 2.0f, 1.25f);
        box(sword, 1, -0.7f, 23.5f, 0, 1.9f, 1.0f, 1.25f);
        box(sword, 1, -1.0f, 24.3f, 0, 0.9f, 0.6f, 1.25f);
        // Three pairs repeated every 4.1 along the blade; the first box of each pair sits at y
        // 5.1, 9.2 and 13.3.
        for (int stripe = 0; stripe < 3; stripe++) {
            box(sword, 6, 0, 5.1f + stripe * 4.1f, -0.8f, 0.55f, 1.6f, 0.15f);
            box(sword, 6, 0.4f, 5.5f + stripe * 4.1f, -0.81f, 0.8f, 0.4f, 0.12f);
        }
    }

    private void shield(PartDefinition parent) {
        PartDefinition shield = rot(parent, "coffin_shield",
                -1, 4.6f, -3.6f, 0, -0.16f, 0.06f);
        // Slot-0 slabs, all 2.2 deep, widest (9.8) in the middle and narrowing toward y 10 and y
        // -8.5; the thinner slot-1 faces sit 1.35 in front.
        box(shield, 0, 0, -2, 0, 9.8f, 10.0f, 2.2f);
        box(shield, 0, 0, -8.5f, 0, 7.0f, 3.0f, 2.2f);
        box(shield, 0, 0, 4.5f, 0, 8.0f, 3.0f, 2.2f);
        box(shield, 0, 0, 7.5f, 0, 5.6f, 3.0f, 2.2f);
        box(shield, 0, 0, 10, 0, 3.2f, 2.0f, 2.2f);
        box(shield, 1, 0, -2, -1.35f, 8.0f, 9.0f, 0.6f);
        box(shield, 1, 0, -8.5f, -1.35f, 6.0f, 2.0f, 0.6f);
        for (int side : new int[] {-1, 1}) {
            box(shield, 3, side * 4.45f, -2, -1.85f, 0.55f, 9.8f, 0.35f);
            PartDefinition topEdge = rot(shield, "top_edge" + side,
                    side * 3.6f, -7.4f, -1.85f, 0, 0, side * 0.42f);
            box(topEdge, 3, 0, 0, 0, 0.55f, 3.3f, 0.35f);
            PartDefinition lowerEdge = rot(shield, "lower_edge" + side,
                    side * 2.4f, 7.5f, -1.5f, 0, 0, side * 0.42f);
            box(lowerEdge, 3, 0, 0, 0, 0.55f, 5.1f, 0.35f);
        }
        box(shield, 2, 0, -9.4f, -1.85f, 5.8f, 0.55f, 0.35f);
        box(shield, 3, 0, -3, -2.1f, 3.4f, 3.0f, 1.1f);
        for (int side : new int[] {-1, 1}) {
            box(shield, 7, side * 0.85f, -3.4f, -2.73f, 1.05f, 0.85f, 0.15f);
            box(shield, 6, side * 0.85f, -3.35f, -2.85f, 0.5f, 0.5f, 0.1f);
        }
        box(shield, 3, 0, -1.1f, -2.1f, 2.0f, 1.0f, 1.0f);
        for (int tooth = -1; tooth <= 1; tooth++) {
            box(shield, 3, tooth * 0.65f, -0.25f, -2.2f, 0.45f, 0.7f, 0.7f);
        }
        box(shield, 3, 0, 5, -1.9f, 0.8f, 7.0f, 0.5f);
        box(shield, 3, 0, 2.8f, -2, 4.0f, 0.8f, 0.4f);
    }

    /**
     * Straight-line distance between two vertex positions, which paint uses as a face's side
     * length.
     */
    private static float edge(ModelPart.Vertex a, ModelPart.Vertex b) {
        float x = a.x() - b.x();
        float y = a.y() - b.y();
        float z = a.z() - b.z();
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Walks every cube and keeps only those whose part name starts with classic_m. It overwrites
     * each face's texture coordinates so that all faces of a box sample the same corner region of
     * the slot's cell.
     */
    static void paint(ModelPart part) {
        part.visit(new PoseStack(), (pose, path, index, cube) -> {
            // The last path segment is the part's own name; parent segments are dropped.
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (!name.startsWith("classic_m")) {
                return;
            }
            // classic_m is nine characters long, so index 9 is the slot digit written by box.
            // Reading one character holds because every slot passed is 0 to 7.
            int u = name.charAt(9) - '0';
            for (int i = 0; i < cube.polygons.length; i++) {
                ModelPart.Polygon polygon = cube.polygons[i];
                ModelPart.Vertex[] uv = polygon.vertices();
                // The face's first two edges give its width and height, clamped to 0.1–14 units
                // and scaled by 4 texels per unit. A face therefore uses at most 56 texels and
                // stays inside its 64-texel cell after the 4-texel inset (4 + 56 = 60).
                float width = Math.clamp(edge(uv[0], uv[1]), 0.1f, 14.0f) * 4.0f;
                float height = Math.clamp(edge(uv[1], uv[2]), 0.1f, 14.0f) * 4.0f;
                // Example: slot 6 gives startU = 2*64+4 = 132 and startV = 1*64+4 = 68. A face 10
                // units wide then spans U 132 to 172, which is divided by 256 and 128 to get 0 to
                // 1 coordinates.
                float startU = (u % 4) * 64 + 4;
                float startV = (u / 4) * 64 + 4;
                // Replaces the face in place, keeping its normal and positions; only U and V
                // change, with vertices 0 to 3 mapped in order to the rectangle's corners.
                cube.polygons[i] = new ModelPart.Polygon(new ModelPart.Vertex[] {
                        uv[0].remap(startU / 256.0f, startV / 128.0f),
                        uv[1].remap((startU + width) / 256.0f, startV / 128.0f),
                        uv[2].remap((startU + width) / 256.0f, (startV + height) / 128.0f),
                        uv[3].remap(startU / 256.0f, (startV + height) / 128.0f)
                }, polygon.normal());
            }
        });
    }

    /**
     * Private, so instances come only through define.
     */
    private WelveniaMorvainClassicModel() {
    }
}
