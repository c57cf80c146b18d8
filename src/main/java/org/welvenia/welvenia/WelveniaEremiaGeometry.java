/*
 * Builds the baked model layer for a robed, hooded and winged figure from code, as one tree of
 * named parts under a single empty "body" pivot. createBodyLayer adds the torso, collar, head and
 * hood, halo, arms, legs with robe panels, tabard, cradle and six wings; the private helpers build
 * the boxes. Each box gets its texture offset from box, which lays out a 512x512 texture as a 4x4
 * grid of 128-pixel cells. Parts are chained parent to child, such as arm to forearm to hand, or
 * wing root to elbow to tip, so a child's offset is measured from its parent's pivot.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class WelveniaEremiaGeometry {
    /**
     * Values 0 to 9 line up with the region numbers passed to box below, where region r maps to
     * texture cell column r % 4, row r / 4.
     */
    static final int IVORY = 0;
    static final int WARM = 1;
    static final int SHADOW = 2;
    static final int GOLD = 3;
    static final int GOLD_LIGHT = 4;
    static final int GOLD_DARK = 5;
    static final int TEAL = 6;
    static final int DEEP = 7;
    static final int GLOW = 8;
    static final int MOUTH = 9;
    /**
     * Uniform scale for every head-related box and for the veil pivots, so the head, hood and
     * veils come out at 76% of the sizes written in the code.
     */
    private static final float HEAD = 0.76F;

    // Texture offset: a 128x128 cell picked by region, shifted inside the cell by salt so the box still fits.
    private static CubeListBuilder box(
            CubeListBuilder builder,
            int region,
            int salt,
            float x,
            float y,
            float z,
            float width,
            float height,
            float depth
    ) {
        // A box's unwrapped texture needs 2*(width+depth) pixels across and height+depth down, so
        // the salt shift is capped to keep it inside the cell; e.g. the torso core at 13.6 x 28 x
        // 8.6 gives maxU = 126 - 45 = 81 and maxV = 126 - 37 = 89, and the floor of 1 keeps
        // floorMod from dividing by zero on oversized boxes.
        int maxU = Math.max(1, 126 - (int) Math.ceil(2.0F * (width + depth)));
        int maxV = Math.max(1, 126 - (int) Math.ceil(height + depth));
        // For region 7 and salt 1 this gives u = 384 + 1 + 13 = 398 and v = 128 + 1 + 19 = 148;
        // regions above 15 would fall outside the 512x512 texture.
        return builder.texOffs(
                (region % 4) * 128 + 1 + Math.floorMod(salt * 13, maxU),
                (region / 4) * 128 + 1 + Math.floorMod(salt * 19, maxV)
        ).addBox(x, y, z, width, height, depth);
    }

    private static CubeListBuilder cube(
            int region,
            int salt,
            float x,
            float y,
            float z,
            float width,
            float height,
            float depth
    ) {
        return box(CubeListBuilder.create(), region, salt, x, y, z, width, height, depth);
    }

    private static PartDefinition part(
            PartDefinition parent,
            String name,
            CubeListBuilder geometry,
            float x,
            float y,
            float z
    ) {
        // addOrReplaceChild replaces any earlier child of the same name, so names must be unique
        // under each parent, though the same name may repeat under different parents.
        return parent.addOrReplaceChild(name, geometry, PartPose.offset(x, y, z));
    }

    private static PartDefinition rotated(
            PartDefinition parent,
            String name,
            CubeListBuilder geometry,
            float x,
            float y,
            float z,
            float pitch,
            float yaw,
            float roll
    ) {
        // Angles are in radians and the pose is given relative to the parent's pivot.
        return parent.addOrReplaceChild(name, geometry, PartPose.offsetAndRotation(x, y, z, pitch, yaw, roll));
    }

    private static CubeListBuilder headCube(int region, int salt, float x, float y, float z, float width, float height, float depth) {
        // Position and size are both scaled, so the box shrinks toward the head pivot rather than
        // only getting smaller in place.
        return cube(region, salt, x * HEAD, y * HEAD, z * HEAD, width * HEAD, height * HEAD, depth * HEAD);
    }

    private static CubeListBuilder headBox(CubeListBuilder builder, int region, int salt, float x, float y, float z, float width, float height, float depth) {
        return box(builder, region, salt, x * HEAD, y * HEAD, z * HEAD, width * HEAD, height * HEAD, depth * HEAD);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Empty pivot at the origin; every other part hangs under it, so moving or rotating body
        // moves the whole figure.
        PartDefinition body = part(root, "body", CubeListBuilder.create(), 0.0F, 0.0F, 0.0F);

        CubeListBuilder torso = cube(7, 1, -6.8F, -25.0F, -3.7F, 13.6F, 28.0F, 8.6F);
        box(torso, 6, 3, -5.2F, -23.0F, -4.08F, 10.4F, 23.0F, 0.55F);
        for (int side : new int[]{-1, 1}) {
            // Right-side x of 2.8 plus the width of 4.1 ends at 6.9, mirroring the left box that
            // starts at -6.9; the same holds for -3.6 and 2.7 + 0.9 a few lines down.
            float x = side < 0 ? -6.9F : 2.8F;
            box(torso, 0, 5, x, -22.5F, -4.8F, 4.1F, 20.5F, 1.7F);
            box(torso, 1, 7, x + 0.6F, -20.0F, -5.1F, 2.9F, 17.0F, 0.45F);
            box(torso, 3, 8, side < 0 ? -3.6F : 2.7F, -23.0F, -5.46F, 0.9F, 20.7F, 0.5F);
        }
        box(torso, 5, 1, -7.2F, -2.5F, -4.8F, 14.4F, 2.5F, 10.0F);
        box(torso, 3, 6, -7.7F, -1.8F, -5.4F, 15.4F, 1.3F, 10.8F);
        box(torso, 0, 5, -2.1F, -2.7F, -5.7F, 4.2F, 3.3F, 0.9F);
        box(torso, 4, 6, -0.65F, -2.1F, -6.25F, 1.3F, 2.1F, 0.55F);
        // Torso boxes use absolute coordinates, so the torso pivot stays at the origin.
        part(body, "torso", torso, 0.0F, 0.0F, 0.0F);

        CubeListBuilder collar = cube(7, 4, -3.4F, -7.6F, -2.8F, 6.8F, 8.6F, 6.2F);
        box(collar, 0, 4, -7.6F, -1.8F, -5.4F, 15.2F, 2.0F, 10.8F);
        box(collar, 3, 5, -2.5F, -0.8F, -6.0F, 5.0F, 1.4F, 1.6F);
        box(collar, 4, 6, -1.1F, -1.6F, -6.15F, 2.2F, 1.8F, 0.7F);
        part(body, "collar", collar, 0.0F, -24.0F, 0.0F);
        for (int side : new int[]{-1, 1}) {
            // A fresh builder for each side, since a builder added to one part would otherwise be
            // shared by both folds.
            CubeListBuilder collarFold = cube(3, 4, -1.5F, -3.9F, -0.5F, 3.0F, 7.0F, 1.0F);
            box(collarFold, 4, 5, -1.2F, -3.2F, -0.72F, 0.75F, 5.4F, 0.4F);
            // Roll is -side * 0.52 rad, about 30 degrees, so the left and right folds lean in
            // opposite directions.
            rotated(
                    body,
                    side < 0 ? "leftCollarFold" : "rightCollarFold",
                    collarFold,
                    side * 3.4F,
                    -25.2F,
                    -5.8F,
                    0.0F,
                    0.0F,
                    -side * 0.52F
            );
        }

        // Head-local coordinates are scaled by HEAD, but the head part's own offset below is not,
        // so the head sits at the unscaled height -33.7.
        CubeListBuilder head = headCube(7, 1, -6.1F, -8.2F, -3.9F, 12.2F, 15.5F, 9.1F);
        headBox(head, 1, 1, -5.0F, -7.1F, -6.45F, 10.0F, 9.6F, 2.5F);
        headBox(head, 0, 0, -4.65F, -6.9F, -6.75F, 9.3F, 9.5F, 1.85F);
        headBox(head, 0, 2, -4.1F, 2.6F, -6.73F, 8.2F, 2.7F, 1.8F);
        headBox(head, 1, 3, -3.2F, 5.3F, -6.59F, 6.4F, 1.3F, 1.6F);
        headBox(head, 0, 4, -3.05F, 5.24F, -6.8F, 6.1F, 0.75F, 0.3F);
        // The region 9 boxes stay only 0.18 deep and sit at z -6.88 before scaling, just in front
        // of the face plates around -6.75, so they show on the face surface.
        headBox(head, 9, 0, -2.0F, 3.75F, -6.88F, 4.0F, 0.55F, 0.18F);
        headBox(head, 9, 1, -2.85F, 3.05F, -6.88F, 1.05F, 0.75F, 0.18F);
        headBox(head, 9, 2, 1.8F, 3.05F, -6.88F, 1.05F, 0.75F, 0.18F);
        headBox(head, 9, 3, -3.35F, 2.4F, -6.88F, 0.6F, 0.75F, 0.18F);
        headBox(head, 9, 4, 2.75F, 2.4F, -6.88F, 0.6F, 0.75F, 0.18F);
        PartDefinition headPart = part(body, "head", head, 0.0F, -33.7F, -0.6F);

        CubeListBuilder hood = headCube(0, 3, -5.6F, -11.0F, -6.7F, 11.2F, 2.4F, 12.3F);
        headBox(hood, 1, 4, -4.8F, -10.8F, -7.9F, 9.6F, 2.0F, 1.5F);
        headBox(hood, 0, 6, -4.2F, -10.3F, -8.15F, 8.4F, 1.25F, 0.55F);
        headBox(hood, 2, 2, -7.3F, -8.0F, 4.5F, 14.6F, 15.8F, 2.3F);
        for (int side : new int[]{-1, 1}) {
            headBox(hood, 0, 5, side < 0 ? -7.1F : 4.8F, -9.1F, -7.65F, 2.3F, 3.4F, 12.8F);
            headBox(hood, 1, 6, side < 0 ? -8.1F : 5.9F, -5.9F, -7.6F, 2.2F, 10.4F, 12.5F);
            headBox(hood, 0, 7, side < 0 ? -8.5F : 6.7F, 3.5F, -6.9F, 1.8F, 4.3F, 11.4F);
            headBox(hood, 0, 8, side < 0 ? -7.15F : 5.65F, -6.4F, -8.22F, 1.5F, 10.0F, 0.7F);
            headBox(hood, 1, 9, side < 0 ? -7.9F : 6.4F, 3.3F, -7.55F, 1.5F, 4.0F, 0.65F);
        }
        // Hood is a child of the head at zero offset, so it turns with the head.
        part(headPart, "hood", hood, 0.0F, 0.0F, 0.0F);
        for (int side : new int[]{-1, 1}) {
            CubeListBuilder veil = headCube(0, 8, -1.65F, 0.0F, -1.0F, 3.3F, 15.7F, 2.4F);
            headBox(veil, 1, 9, -1.6F, 13.2F, -1.05F, 3.2F, 3.2F, 2.3F);
            headBox(veil, 3, 10, -0.6F, 1.0F, -1.25F, 0.8F, 13.8F, 0.4F);
            // The veil pivots are multiplied by HEAD by hand because they are offsets inside the
            // head part and must match the scaled hood; each veil rolls outward by 0.13 rad on its
            // own side.
            rotated(
                    headPart,
                    side < 0 ? "leftVeil" : "rightVeil",
                    veil,
                    side * 7.2F * HEAD,
                    6.0F * HEAD,
                    -4.6F * HEAD,
                    0.0F,
                    0.0F,
                    -side * 0.13F
            );
        }

        // Holds eight segments around its own pivot, set high above and behind the head.
        PartDefinition halo = part(body, "halo", CubeListBuilder.create(), 0.0F, -56.5F, 4.8F);
        for (int i = 0; i < 8; i++) {
            // Steps of pi/4 give eight positions; with model y pointing down, (sin, -cos) puts
            // segment 0 directly above the centre, e.g. i = 0 gives (0, -8.8) and i = 2 gives
            // (8.8, 0).
            float angle = (float) (i * Math.PI / 4.0);
            float radius = 8.8F;
            // Rolling each segment by its own angle turns its 6-wide long axis along the circle;
            // the ring's circumference of about 55.3 shares out to about 6.9 per segment, which
            // leaves small gaps.
            CubeListBuilder haloSegment = cube(3, 11 + i, -3.0F, -0.8F, -0.75F, 6.0F, 1.6F, 1.5F);
            box(haloSegment, 4, i, -2.65F, -0.93F, -0.88F, 5.3F, 0.38F, 1.68F);
            box(haloSegment, 8, 0, -1.3F, -0.22F, -0.94F, 2.6F, 0.38F, 0.18F);
            rotated(
                    halo,
                    "haloSegment" + i,
                    haloSegment,
                    (float) Math.sin(angle) * radius,
                    -(float) Math.cos(angle) * radius,
                    0.0F,
                    0.0F,
                    0.0F,
                    angle
            );
        }

        for (int side : new int[]{-1, 1}) {
            String name = side < 0 ? "left" : "right";
            // The arm box is the upper arm; shoulder, sleeve and forearm are children, so turning
            // the arm carries them all.
            PartDefinition arm = part(body, name + "Arm", cube(2, 10, -2.2F, -1.0F, -2.15F, 4.4F, 15.0F, 4.8F), side * 10.2F, -23.0F, 0.0F);
            CubeListBuilder shoulder = cube(5, 2, -4.5F, -3.2F, -4.4F, 9.0F, 2.0F, 9.0F);
            box(shoulder, 3, 3, -4.6F, -3.45F, -4.55F, 9.2F, 0.65F, 9.3F);
            box(shoulder, 0, 4, -3.6F, -3.65F, -3.55F, 7.2F, 0.38F, 7.4F);
            box(shoulder, 3, 5, -0.62F, -3.91F, -2.75F, 1.24F, 0.3F, 5.7F);
            box(shoulder, 3, 6, -2.1F, -3.93F, -1.1F, 4.2F, 0.3F, 1.25F);
            box(shoulder, 4, 7, -4.6F, -3.52F, -4.64F, 9.2F, 0.65F, 0.55F);
            // Pitch 0.61 tips the shoulder plate forward, and side * 0.21 tilts each plate outward
            // on its own side.
            rotated(arm, name + "Shoulder", shoulder, side * 0.8F, -0.6F, -0.7F, 0.61F, 0.0F, side * 0.21F);

            CubeListBuilder upperSleeve = cube(0, 12, -2.7F, 0.0F, -2.8F, 5.4F, 7.5F, 5.5F);
            box(upperSleeve, 3, 13, -2.8F, 6.3F, -2.95F, 5.6F, 0.8F, 5.8F);
            rotated(arm, name + "UpperSleeve", upperSleeve, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, -side * 0.05F);

            CubeListBuilder forearm = cube(0, 13, -2.6F, 0.0F, -2.7F, 5.2F, 9.8F, 5.6F);
            box(forearm, 1, 14, -3.0F, 6.8F, -3.05F, 6.0F, 4.8F, 6.3F);
            box(forearm, 3, 1, -3.1F, 10.2F, -3.18F, 6.2F, 0.9F, 6.55F);
            box(forearm, 0, 5, -2.6F, 10.65F, -3.35F, 5.2F, 0.7F, 0.4F);
            // Forearm pivot sits 12 units below the arm pivot, near the bottom of the 15-tall
            // upper arm box, so it can bend there.
            PartDefinition forearmPart = part(arm, name + "Forearm", forearm, 0.0F, 12.0F, 0.0F);

            CubeListBuilder hand = cube(0, 8, -2.05F, 0.0F, -1.8F, 4.1F, 3.8F, 3.9F);
            box(hand, 1, 1, -1.95F, 3.2F, -1.92F, 3.9F, 1.4F, 1.75F);
            for (int finger = 0; finger < 3; finger++) {
                // Three fingers at x -1.7, -0.55 and 0.6, each 0.95 wide, leaving 0.2 between
                // them.
                box(hand, 0, 2 + finger, -1.7F + finger * 1.15F, 4.0F, -1.9F, 0.95F, 1.3F, 1.6F);
            }
            // Thumb x is mirrored by side so it sits on the opposite edge of each hand.
            box(hand, 0, 6, side < 0 ? 1.6F : -2.6F, 1.4F, -1.45F, 1.0F, 2.4F, 1.65F);
            part(forearmPart, name + "Hand", hand, 0.0F, 11.3F, 0.0F);
        }

        for (int side : new int[]{-1, 1}) {
            String name = side < 0 ? "left" : "right";
            // Leg, shin and foot are chained, with the shin pivot 11 below the leg pivot and the
            // foot 6.2 below the shin.
            PartDefinition leg = part(body, name + "Leg", cube(7, 0, -2.5F, 0.0F, -2.8F, 5.0F, 13.0F, 5.5F), side * 4.1F, 5.0F, 1.2F);
            PartDefinition shin = part(leg, name + "Shin", cube(1, 1, -2.4F, 0.0F, -2.7F, 4.8F, 8.5F, 5.4F), 0.0F, 11.0F, 0.0F);
            CubeListBuilder foot = cube(0, 5, -2.9F, -1.0F, -5.0F, 5.8F, 2.8F, 8.0F);
            box(foot, 3, 7, -3.0F, -0.9F, -5.2F, 6.0F, 0.9F, 8.4F);
            part(shin, name + "Foot", foot, 0.0F, 6.2F, -0.8F);

            CubeListBuilder frontPanel = robePlate(4, 9.6F, 20.2F, 1.25F);
            rotated(body, name + "Robe", frontPanel, side * 5.1F, 1.0F, -5.3F, -0.025F, side * 0.045F, -side * 0.15F);
            CubeListBuilder sidePanel = robePlate(8, 9.6F, 23.2F, 1.7F);
            // Kept as a part so the outer and overlay panels below can follow the side panel's yaw
            // and roll.
            PartDefinition sidePart = rotated(body, name + "RobeSide", sidePanel, side * 9.7F, -1.2F, 1.1F, 0.035F, side * 0.43F, -side * 0.22F);
            // Yaw and roll are multiplied by side, so the panels fan outward symmetrically on both
            // legs.
            rotated(sidePart, name + "RobeOuter", robePlate(12, 8.2F, 18.4F, 1.3F), side * 1.6F, 2.1F, 2.8F, -0.06F, side * 0.38F, -side * 0.1F);
            rotated(sidePart, name + "RobeOverlay", robePlate(16, 6.8F, 13.8F, 1.1F), side * 0.7F, -0.8F, -1.65F, 0.03F, -side * 0.08F, -side * 0.08F);
        }

        // One tall strip hanging 42 units from its pivot at y -22, with the trim boxes laid on its
        // front face at growing negative z.
        CubeListBuilder tabard = cube(5, 6, -2.5F, 0.0F, -0.7F, 5.0F, 42.0F, 1.4F);
        box(tabard, 3, 5, -2.45F, 0.5F, -0.91F, 4.9F, 38.5F, 0.5F);
        box(tabard, 0, 8, -1.7F, 1.0F, -1.18F, 3.4F, 33.5F, 0.5F);
        box(tabard, 4, 3, -0.55F, 1.2F, -1.46F, 1.1F, 25.0F, 0.35F);
        box(tabard, 3, 4, -1.65F, 6.3F, -1.5F, 3.3F, 1.2F, 0.4F);
        box(tabard, 3, 5, -1.65F, 27.1F, -1.5F, 3.3F, 1.25F, 0.4F);
        box(tabard, 3, 6, -0.55F, 25.3F, -1.52F, 1.1F, 5.2F, 0.4F);
        box(tabard, 0, 8, -1.7F, 34.5F, -1.2F, 3.4F, 3.0F, 0.5F);
        box(tabard, 0, 9, -1.1F, 37.5F, -1.2F, 2.2F, 2.0F, 0.5F);
        box(tabard, 3, 10, -1.65F, 39.0F, -0.95F, 3.3F, 1.7F, 0.5F);
        box(tabard, 4, 11, -0.75F, 40.5F, -0.95F, 1.5F, 1.5F, 0.5F);
        part(body, "tabard", tabard, 0.0F, -22.0F, -6.2F);
        // A yaw of pi turns the plate around so its trim, which robePlate places on the -z face,
        // faces backward.
        rotated(body, "backRobe", robePlate(5, 17.5F, 24.3F, 2.1F), 0.0F, -2.7F, 6.7F, 0.025F, (float) Math.PI, 0.0F);
        part(body, "cradle", cradle(), 0.0F, -2.0F, -13.0F);

        for (int side : new int[]{-1, 1}) {
            for (int segment = 0; segment < 3; segment++) {
                // Names such as "leftWingUpper" keep the six wing roots distinct under body.
                wing(body, side, segment);
            }
        }
        // Texture size 512x512 matches the 4x4 grid of 128-pixel cells used by box.
        return LayerDefinition.create(mesh, 512, 512);
    }

    /**
     * Builds a panel that hangs down from its pivot, exactly height tall: a body of height-4, a
     * 2.4 band, then a 1.6 hem, plus trim strips set 0.25 proud of the front; e.g. height 20.2
     * gives body 0 to 16.2, band 16.2 to 18.6, hem 18.6 to 20.2. Each plate uses the seven salts
     * salt to salt+6.
     */
    private static CubeListBuilder robePlate(int salt, float width, float height, float depth) {
        CubeListBuilder builder = cube(0, salt, -width / 2.0F, 0.0F, -depth / 2.0F, width, height - 4.0F, depth);
        box(builder, 1, salt + 1, -width / 2.0F + 0.65F, height - 4.0F, -depth / 2.0F + 0.1F, width - 1.3F, 2.4F, depth - 0.2F);
        box(builder, 0, salt + 2, -width / 2.0F + 1.3F, height - 1.6F, -depth / 2.0F + 0.1F, width - 2.6F, 1.6F, depth - 0.2F);
        // Side trims start at y 1 and are height-5.2 tall, so they end at height-4.2, where the
        // horizontal trim strip begins.
        box(builder, 3, salt + 3, -width / 2.0F + 0.25F, 1.0F, -depth / 2.0F - 0.25F, 0.65F, height - 5.2F, 0.4F);
        box(builder, 3, salt + 4, width / 2.0F - 0.9F, 1.0F, -depth / 2.0F - 0.25F, 0.65F, height - 5.2F, 0.4F);
        box(builder, 3, salt + 5, -width / 2.0F + 0.7F, height - 4.2F, -depth / 2.0F - 0.24F, width - 1.4F, 0.7F, 0.4F);
        box(builder, 4, salt + 6, -width / 2.0F + 1.4F, height - 1.8F, -depth / 2.0F - 0.24F, width - 2.8F, 0.65F, 0.4F);
        return builder;
    }

    private static CubeListBuilder cradle() {
        // Builds a tray centred on its pivot: a base slab, four 3-tall rim walls, top rails, an
        // inner pad, and a pair of runners and end posts on each side.
        CubeListBuilder builder = cube(5, 2, -8.5F, -1.0F, -5.0F, 17.0F, 2.0F, 10.0F);
        box(builder, 3, 3, -9.0F, -4.0F, -5.6F, 18.0F, 3.0F, 1.4F);
        box(builder, 3, 4, -9.0F, -4.0F, 4.2F, 18.0F, 3.0F, 1.4F);
        box(builder, 3, 4, -9.0F, -4.0F, -5.6F, 1.4F, 3.0F, 11.2F);
        box(builder, 3, 5, 7.6F, -4.0F, -5.6F, 1.4F, 3.0F, 11.2F);
        box(builder, 4, 6, -9.5F, -4.7F, -5.8F, 19.0F, 1.0F, 1.5F);
        box(builder, 4, 7, -9.5F, -4.7F, 4.3F, 19.0F, 1.0F, 1.5F);
        box(builder, 0, 4, -7.2F, -1.8F, -3.7F, 14.4F, 1.0F, 7.4F);
        box(builder, 8, 0, -2.4F, -2.05F, -2.0F, 4.8F, 0.4F, 4.0F);
        for (int side : new int[]{-1, 1}) {
            box(builder, 3, 8, side < 0 ? -8.5F : 6.5F, 1.0F, -4.0F, 2.0F, 2.0F, 8.0F);
            box(builder, 4, 2, side < 0 ? -10.5F : 9.0F, -7.0F, -3.0F, 1.5F, 5.5F, 6.0F);
        }
        return builder;
    }

    private static void wing(PartDefinition body, int side, int index) {
        // Index 0, 1 or 2 picks the name suffix, scale, root height and depth; any other index
        // throws ArrayIndexOutOfBoundsException.
        String name = (side < 0 ? "left" : "right") + "Wing" + new String[]{"Upper", "Middle", "Lower"}[index];
        float scale = new float[]{1.0F, 0.86F, 0.82F}[index];
        float shoulderSpan = 16.0F * scale;
        float elbowSpan = 22.0F * scale;
        float wristSpan = 24.0F * scale;
        // Depth grows by 0.6 per index, so lower wings sit slightly further back and their plumes
        // don't share a plane.
        PartDefinition root = part(
                body,
                name,
                wingBone(side, shoulderSpan, 0),
                side * 8.6F,
                new float[]{-24.0F, -14.0F, -6.5F}[index],
                6.1F + index * 0.6F
        );
        plume(root, "covert0", side, 2.0F * scale, 4.0F * scale, -1.4F, (index < 2 ? 13.5F : 18.0F) * scale, 7.0F * scale, 1.0F, 0);
        plume(root, "covert1", side, 4.0F * scale, 4.0F * scale, -1.62F, (index < 2 ? 18.5F : 24.0F) * scale, 7.3F * scale, 0.72F, 1);
        plume(root, "covert2", side, 6.0F * scale, 4.0F * scale, -1.84F, (index < 2 ? 23.0F : 29.0F) * scale, 7.7F * scale, 0.56F, 2);

        // The elbow sits at side * shoulderSpan, the far end of the root bone, because wingBone
        // runs from 0 toward side * span; e.g. the middle wing has scale 0.86, so the elbow is
        // 13.76 out and the tip 18.92 past it.
        PartDefinition elbow = part(root, name + "Elbow", wingBone(side, elbowSpan, 1), side * shoulderSpan, 0.0F, 0.0F);
        plume(elbow, "primary0", side, -6.0F * scale, 4.0F * scale, -2.06F, 33.0F * scale, 8.5F * scale, 0.43F, 3);
        plume(elbow, "primary1", side, -3.0F * scale, 4.0F * scale, -2.28F, 37.0F * scale, 8.7F * scale, 0.28F, 4);
        plume(elbow, "primary2", side, 0.0F, 3.8F * scale, -2.5F, 41.0F * scale, 8.8F * scale, 0.15F, 5);
        PartDefinition tip = part(elbow, name + "Tip", wingBone(side, wristSpan, 2), side * elbowSpan, 0.0F, 0.0F);
        plume(tip, "flight0", side, -20.0F * scale, 3.8F * scale, -2.72F, 41.0F * scale, 8.1F * scale, 0.12F, 6);
        plume(tip, "flight1", side, -10.0F * scale, 4.2F * scale, -2.94F, 34.0F * scale, 7.8F * scale, 0.0F, 7);
        // Plume names repeat in every wing, but each wing has its own root, elbow and tip parents,
        // so addOrReplaceChild never collides.
        plume(root, "rootLayer0", side, 0.0F, 2.3F * scale, -3.2F, 12.0F * scale, 5.6F * scale, 0.16F, 8);
        plume(root, "rootLayer1", side, 8.0F * scale, 2.8F * scale, -3.35F, 11.0F * scale, 5.4F * scale, 0.06F, 9);
        plume(elbow, "jointLayer", side, 0.0F, 2.7F * scale, -3.3F, 11.0F * scale, 5.6F * scale, 0.02F, 10);
    }

    /**
     * For a negative side the boxes start at -span, so the bone grows leftward from its pivot and
     * the wing mirrors without any rotation.
     */
    private static CubeListBuilder wingBone(int side, float span, int skeleton) {
        CubeListBuilder bone = cube(2, skeleton + 7, side < 0 ? -span : 0.0F, -1.1F, -0.9F, span, 2.2F, 1.8F);
        box(bone, 3, skeleton + 8, side < 0 ? -span : 0.0F, -1.65F, -1.15F, span, 0.9F, 2.3F);
        box(bone, 4, skeleton + 9, side < 0 ? -span : 0.0F, -1.76F, -1.28F, span, 0.28F, 0.4F);
        // Extra trim goes only on the shoulder and elbow bones; the tip bone (skeleton 2) stays
        // plain.
        if (skeleton < 2) {
            box(bone, 6, skeleton + 10, side < 0 ? -4.2F : 0.0F, -0.55F, -1.3F, 4.2F, 0.8F, 0.35F);
            box(bone, 8, skeleton + 11, side < 0 ? -3.5F : 0.7F, -0.31F, -1.5F, 2.8F, 0.28F, 0.22F);
        }
        return bone;
    }

    private static void plume(
            PartDefinition parent,
            String name,
            int side,
            float rootX,
            float rootY,
            float rootZ,
            float length,
            float width,
            float droop,
            int region
    ) {
        // The split fractions 0.58, 0.25 and 0.17 add up to 1, so the three sections together span
        // length; e.g. length 13.5 gives 7.83, 3.375 and 2.295.
        float central = length * 0.58F;
        float outer = length * 0.25F;
        float tip = length * 0.17F;
        // The region argument is used only as a texture salt here; the cells come from the fixed 0
        // and 1 region values, and the salts run from region to region+5.
        CubeListBuilder builder = cube(1, region, side < 0 ? -central : 0.0F, -width / 2.0F, -0.55F, central, width, 1.1F);
        box(builder, 0, region + 1, side < 0 ? -central + 0.1F : 0.1F, -width * 0.43F, -0.87F, central - 0.2F, width * 0.86F, 0.5F);
        // Outer and tip sections start 0.08 inside the previous section and are 0.08 wider, so
        // neighbours overlap with no seam; on the right the tip ends at central + outer - 0.08 +
        // tip + 0.08 = length.
        box(builder, 0, region + 2, side < 0 ? -central - outer : central - 0.08F, -width * 0.38F, -0.72F, outer + 0.08F, width * 0.76F, 1.0F);
        box(builder, 1, region + 3, side < 0 ? -length : central + outer - 0.08F, -width * 0.23F, -0.56F, tip + 0.08F, width * 0.46F, 0.9F);
        // A 1.25-wide end cap sticks out about 1.2 past length, mirrored to -length - 1.2 on the
        // left.
        box(builder, 0, region + 4, side < 0 ? -length - 1.2F : length - 0.05F, -width * 0.11F, -0.46F, 1.25F, width * 0.22F, 0.75F);
        box(builder, 3, region + 5, side < 0 ? -length : central + outer + tip - 0.65F, -width * 0.23F, -0.72F, 0.65F, width * 0.46F, 0.3F);
        // rootX and droop are multiplied by side, so the same arguments place and tilt mirrored
        // plumes on left and right wings.
        rotated(parent, name, builder, side * rootX, rootY, rootZ, 0.0F, 0.0F, side * droop);
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private WelveniaEremiaGeometry() {
    }
}
