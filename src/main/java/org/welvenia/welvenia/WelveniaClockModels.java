/*
 * Builds one textured model layer that holds every clockwork figure as its own child of the mesh
 * root. Each figure is made of centered boxes hung on posed pivot nodes. layer() resets the shared
 * box counter, walks the roster, and hands each figure's root node to the builder for humanoids,
 * hound, moth or scribe. The builders combine a few helpers: node adds an empty posed pivot, box
 * adds one centered cube whose texture offset comes from a family number and the running counter,
 * and gear and rivets place rings and pairs of such boxes. Because child names come from that
 * counter, the order of box calls decides both the names and the texture placement.
 */
package org.welvenia.welvenia;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

final class WelveniaClockModels {
    /**
     * Running count of boxes created since the last layer() call. It makes every surface child
     * name unique, so addOrReplaceChild never overwrites an earlier box, and it varies the texture
     * offsets. It is static shared state, so its values depend on the order of every box call in a
     * build.
     */
    private static int serial;

    /**
     * Adds a child that carries no geometry, only a pose, so boxes and further nodes attached to
     * it move and rotate with it. Reusing an id under the same parent replaces the earlier child
     * and everything below it.
     */
    private static PartDefinition node(PartDefinition parent, String id, float x, float y, float z, float pitch, float yaw, float roll) {
        return parent.addOrReplaceChild(id, CubeListBuilder.create(),
            PartPose.offsetAndRotation(x, y, z, pitch, yaw, roll));
    }

    /**
     * Unrotated variant of the pivot helper.
     */
    private static PartDefinition node(PartDefinition parent, String id, float x, float y, float z) {
        return node(parent, id, x, y, z, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Adds one cube of size sx by sy by sz centered on (x, y, z) in the parent's frame. addBox
     * starts at minus half of each size, and the pose then moves that center into place.
     */
    private static void box(PartDefinition parent, int family, float x, float y, float z, float sx, float sy, float sz) {
        int id = serial++;
        // Each family owns a 128x128 cell of the atlas; the serial scatters surfaces within it.
        int atlasX = (family % 4) * 128 + 4 + (id * 13 % 43);
        // Worked example: family 6 and id 20 give atlasX = 2*128 + 4 + (260 % 43) = 262 and atlasY
        // = 1*128 + 4 + (140 % 37) = 161. The scatter adds 0 to 42 across and 0 to 36 down.
        // Families 0 to 12, the ones used below, stay in rows 0 to 3, inside the 512 by 512 size
        // passed in layer().
        int atlasY = (family / 4) * 128 + 4 + (id * 7 % 37);
        // The child name repeats the serial, so each box stays distinct even under a parent that
        // receives many boxes.
        parent.addOrReplaceChild("surface_" + id,
            CubeListBuilder.create()
                .texOffs(atlasX, atlasY)
                .addBox(-sx / 2.0F, -sy / 2.0F, -sz / 2.0F, sx, sy, sz),
            PartPose.offset(x, y, z));
    }

    /**
     * Builds a ring of teeth in the parent's XY plane under a group node named id, so sibling
     * gears under one parent need different ids. Each tooth adds two boxes: one at the full radius
     * and a rim segment at 0.87 of it. A 12-tooth gear therefore adds 24 boxes.
     */
    private static void gear(PartDefinition parent, String id, float x, float y, float z, float radius, int family, int teeth) {
        PartDefinition group = node(parent, id, x, y, z);
        for (int tooth = 0; tooth < teeth; tooth++) {
            // Teeth are evenly spaced by angle. With 8 teeth, tooth 2 sits at angle pi/2, so sin
            // gives x = radius and cos gives y close to 0.
            float angle = (float) ((Math.PI * 2.0D * tooth) / teeth);
            // Rolling each tooth by minus its angle turns the box's long Y side outward along the
            // radius. Tooth 0 lies straight along +Y with no roll.
            PartDefinition toothNode = node(group, "tooth" + tooth,
                (float) Math.sin(angle) * radius, (float) Math.cos(angle) * radius, 0.0F,
                0.0F, 0.0F, -angle);
            box(toothNode, family, 0.0F, 0.0F, 0.0F, 1.4F, 2.6F, 1.2F);
            PartDefinition inner = node(group, "rim" + tooth,
                (float) Math.sin(angle) * radius * 0.87F, (float) Math.cos(angle) * radius * 0.87F, 0.0F,
                0.0F, 0.0F, -angle);
            // The rim box is wide along its own X, which the roll turns tangent to the circle. Its
            // width scales with the radius, so larger gears get longer segments.
            box(inner, family, 0.0F, 0.0F, 0.0F, radius * 0.56F, 1.0F, 1.0F);
        }
    }

    /**
     * Places a mirrored pair of small family-3 studs at x minus and plus spacing, both at the same
     * y and z.
     */
    private static void rivets(PartDefinition parent, float x, float y, float z, float spacing) {
        for (int side : new int[]{-1, 1}) {
            box(parent, 3, x + side * spacing, y, z, 0.65F, 0.65F, 0.35F);
        }
    }

    /**
     * Builds the shared humanoid body; eoran and warden switch in larger proportions, extra armor,
     * headgear and gears. If both flags were true, the eoran values of s, legTop, headY and hipY
     * would win, because each ternary tests eoran first. layer() sets at most one of them.
     */
    private static void human(PartDefinition root, boolean eoran, boolean warden) {
        float s = eoran ? 1.35F : (warden ? 1.30F : 1.0F);
        // legTop is the point both legs hang from. The leg code below splits the distance down to
        // y = 23 into thigh and shin, so a higher top gives longer legs.
        float legTop = eoran ? 6.0F : (warden ? 7.0F : 12.0F);
        float headY = eoran ? -17.0F : (warden ? -16.0F : -5.0F);
        float hipY = eoran ? -4.0F : (warden ? -3.0F : 4.0F);
        // Torso, head, arms and legs are separate nodes under the actor root, so each can be posed
        // on its own. The breasts, belt and eoran chest dial hang on the torso.
        PartDefinition torso = node(root, "torso", 0.0F, hipY, 0.0F);
        box(torso, 4, 0.0F, 0.0F, 0.0F, 9.0F * s, 12.0F * s, 6.0F * s);
        for (int side : new int[]{-1, 1}) {
            // side is -1 or 1, so the loop mirrors each part and names the two breast-1 and
            // breast1.
            PartDefinition breast = node(torso, "breast" + side,
                side * 2.5F * s, -1.0F, -3.5F * s,
                0.0F, side * -0.08F, side * 0.06F);
            box(breast, warden ? 0 : 2, 0.0F, 0.0F, 0.0F, 4.9F * s, 7.7F * s, 1.5F);
            rivets(breast, 0.0F, -2.5F, -1.0F, 1.6F * s);
            for (int row = 0; row < 3; row++) {
                box(breast, 1, 0.0F, -1.0F + row * 1.8F, -0.83F,
                    3.1F * s, 0.35F, 0.20F);
            }
        }
        box(torso, 0, 0.0F, 4.8F * s, -3.5F * s, 10.0F * s, 1.5F, 1.5F);
        box(torso, 3, 0.0F, 4.8F * s, -4.4F * s, 2.5F, 2.3F, 0.5F);

        // Placed on the actor root 5 units below headY, between head and torso, so it does not
        // follow the head node's pose.
        box(root, eoran ? 5 : 2, 0.0F, headY + 5.0F, 0.0F, 3.2F, 3.2F, 3.2F);
        PartDefinition head = node(root, "head", 0.0F, headY, 0.0F);
        box(head, eoran ? 5 : 2, 0.0F, 0.0F, 0.0F, 7.3F, 8.1F, 7.2F);
        // The eoran head gets extra shell and face boxes, a five-spike crown and, on the actor
        // root, two concentric gears with hands behind the head. The other variants get a front
        // band, brow strip, top plate, four-piece crest and side plates.
        if (eoran) {
            box(head, 6, 0.0F, -3.6F, 0.5F, 8.1F, 1.7F, 7.7F);
            box(head, 6, 0.0F, 1.2F, 3.3F, 8.0F, 8.2F, 1.6F);
            for (int side : new int[]{-1, 1}) {
                for (int i = 0; i < 3; i++) {
                    box(head, i == 1 ? 10 : 6, side * 3.6F, 1.1F + i * 0.5F,
                        1.8F - i * 1.8F, 1.1F, 5.8F + i * 0.5F, 1.7F);
                }
                box(head, 9, side * 1.65F, -0.8F, -3.7F, 1.65F, 0.65F, 0.35F);
                box(head, 10, side * 1.8F, -1.75F, -3.8F, 2.1F, 0.55F, 0.35F);
                box(head, 6, side * 1.7F, 2.1F, -3.85F, 2.6F, 0.65F, 0.5F);
                box(head, 10, side * 1.5F, 3.25F, -3.7F, 2.4F, 1.5F, 0.75F);
                box(head, 5, side * 3.85F, 0.5F, 0.2F, 0.8F, 2.0F, 1.4F);
            }
            box(head, 5, 0.0F, 0.5F, -4.0F, 1.1F, 2.0F, 1.0F);
            box(head, 9, 0.0F, 2.45F, -4.4F, 1.6F, 0.35F, 0.25F);
            box(head, 10, 0.0F, 3.4F, -3.85F, 2.2F, 1.6F, 0.9F);
            box(head, 12, -2.7F, 0.1F, -3.85F, 0.3F, 2.2F, 0.2F);
            box(head, 5, 1.8F, 1.1F, -3.86F, 1.8F, 0.3F, 0.2F);
            box(head, 0, 0.0F, -4.3F, 0.0F, 8.7F, 1.5F, 8.5F);
            box(head, 1, 0.0F, -4.3F, -4.35F, 8.5F, 0.4F, 0.35F);
            for (int i = 0; i < 5; i++) {
                // Crown tips fan out by roll: i = 0 to 4 gives -0.12, -0.06, 0, 0.06 and 0.12.
                // Spike lengths are 1.5 for i = 0, 3.3 for i = 2 and 2.3 for the rest.
                float angle = (i - 2) * 0.06F;
                PartDefinition tip = node(head, "crown_tip" + i, -3.6F + i * 1.8F, -5.1F, -3.7F,
                    0.0F, 0.0F, angle);
                float spike = i == 2 ? 3.3F : (i == 0 ? 1.5F : 2.3F);
                // Shifting the box by half its length toward negative Y puts its base at the tip
                // node, so every spike grows from the same line whatever its length.
                box(tip, 0, 0.0F, -spike / 2.0F, 0.0F, 0.9F, spike, 1.1F);
            }
            box(head, 7, 0.0F, -4.6F, -4.5F, 1.2F, 1.7F, 0.5F);
            // The halo, inner ring and hands use z 6.0, 6.3 and 6.6, which stacks them at slightly
            // different depths so their faces do not coincide.
            gear(root, "halo", 0.0F, -17.0F, 6.0F, 12.2F, 0, 16);
            gear(root, "halo_inner", 0.0F, -17.0F, 6.3F, 9.4F, 2, 12);
            PartDefinition hands = node(root, "halo_hands", 0.0F, -17.0F, 6.6F);
            box(hands, 7, 0.0F, -3.5F, 0.0F, 0.6F, 7.0F, 0.7F);
            box(hands, 3, 2.5F, 0.0F, 0.0F, 5.0F, 0.6F, 0.8F);
        } else {
            box(head, 1, 0.0F, -0.7F, -3.85F, 7.8F, 1.8F, 0.7F);
            box(head, 7, 0.0F, -0.65F, -4.25F, 5.5F, 0.65F, 0.35F);
            box(head, 0, 0.0F, 1.6F, -3.9F, 7.7F, 1.9F, 0.7F);
            for (int i = -2; i <= 2; i++) {
                box(head, 1, i * 1.15F, 1.8F, -4.3F, 0.4F, 1.2F, 0.3F);
            }
            box(head, 0, 0.0F, -4.35F, 0.0F, 8.0F, 1.3F, 8.2F);
            for (int i = 0; i < 4; i++) {
                // Each crest piece steps 0.4 further along negative Y and 1.5 further toward
                // negative Z, forming a ridge over the head. Warden uses family 12 for it.
                box(head, warden ? 12 : 0, 0.0F, -5.4F - i * 0.4F, 2.2F - i * 1.5F,
                    1.3F, 2.1F, 1.5F);
            }
            for (int side : new int[]{-1, 1}) {
                box(head, 0, side * 3.6F, 0.6F, 0.0F, 1.3F, 7.0F, 5.4F);
                box(head, 2, side * 4.1F, 0.5F, -0.3F, 0.7F, 1.4F, 2.0F);
            }
        }

        for (int side : new int[]{-1, 1}) {
            // Arm x positions scale with s, so wider variants move the shoulders outward; s = 1.35
            // puts them at x = plus or minus 9.585. Their height follows hipY.
            PartDefinition arm = node(root, "arm" + side, side * 7.1F * s, hipY - 4.4F, 0.0F,
                0.0F, 0.0F, side * -0.05F);
            box(arm, 4, 0.0F, 4.0F, 0.0F, 3.4F * s, 8.0F, 4.1F);
            for (int i = 0; i < 3; i++) {
                PartDefinition armor = node(arm, "plate" + i, side * i * 0.6F, -1.0F + i * 1.5F, 0.0F,
                    0.0F, 0.0F, side * 0.12F);
                box(armor, eoran ? 3 : 0, 0.0F, 0.0F, 0.0F, (5.3F - i * 0.5F) * s, 2.0F, 6.2F - i * 0.4F);
            }
            rivets(arm, 0.0F, 1.0F, -3.35F, 1.6F);
            gear(arm, "joint", 0.0F, 8.0F, -2.4F, 1.9F, 0, 8);
            // The forearm node sits at the end of the 8-unit upper arm and is pitched by -0.13, so
            // everything below it, including a weapon or shield, bends at the elbow.
            PartDefinition forearm = node(arm, "elbow", 0.0F, 8.0F, 0.0F,
                -0.13F, 0.0F, 0.0F);
            box(forearm, 2, 0.0F, 3.5F, -0.3F, 3.1F * s, 7.0F, 3.8F);
            for (int i = 0; i < 3; i++) {
                box(forearm, 0, 0.0F, 1.2F + i * 2.3F, -2.3F, 3.5F * s, 1.5F, 0.7F);
            }
            box(forearm, eoran ? 5 : 1, 0.0F, 8.0F, -0.4F, 3.1F, 2.1F, 3.7F);
            for (int i = 0; i < 3; i++) {
                box(forearm, eoran ? 5 : 2, -1 + i, 8.5F, -2.2F, 0.65F, 1.6F, 0.8F);
            }

            // Only the side -1 arm carries a weapon. The side 1 arm gets a shield only for warden
            // and is otherwise left bare.
            if (side == -1) {
                PartDefinition weapon = node(forearm, "weapon", 0.0F, 8.0F, -0.5F, 0.0F, 0.0F, -0.46F);
                box(weapon, 1, 0.0F, 1.5F, 0.0F, 1.1F, 8.0F, 1.3F);
                box(weapon, 0, 0.0F, -3.5F, 0.0F, 6.8F, 1.3F, 1.8F);
                box(weapon, 0, 0.0F, 6.0F, 0.0F, 2.0F, 2.0F, 2.0F);
                if (warden) {
                    // Warden adds a 30-unit shaft reaching toward negative Y, up to the blade node
                    // at -24. The four blade boxes then step outward along +X and grow wider.
                    box(weapon, 1, 0.0F, -13.0F, 0.0F, 1.3F, 30.0F, 1.4F);
                    PartDefinition blade = node(weapon, "blade", 0.0F, -24.0F, 0.0F,
                        0.0F, 0.0F, -0.12F);
                    for (int i = 0; i < 4; i++) {
                        box(blade, i == 3 ? 3 : 2, 3.0F + i * 0.7F, -2.0F + i * 1.7F, 0.0F,
                            4.5F + i * 0.5F, 2.0F, 1.1F);
                    }
                    box(blade, 3, 0.0F, -5.0F, 0.0F, 1.1F, 8.0F, 1.0F);
                } else {
                    PartDefinition blade = node(weapon, "blade", 0.0F, -13.0F, 0.0F);
                    for (int i = 0; i < 5; i++) {
                        // Segments narrow by 0.4 and move 3.1 toward negative Y at each step, so
                        // widths run 2.8, 2.4, 2.0, 1.6 and 1.2. Each segment has an edge strip
                        // offset by 40 percent of its width.
                        float taper = 2.8F - i * 0.4F;
                        box(blade, 3, 0.0F, 7.0F - i * 3.1F, 0.0F, taper, 3.4F, 0.75F);
                        box(blade, 0, -taper * 0.4F, 7.0F - i * 3.1F, -0.1F, 0.5F, 3.5F, 0.9F);
                    }
                    if (eoran) {
                        box(blade, 7, 0.0F, 1.0F, -0.45F, 0.55F, 12.0F, 0.25F);
                        gear(weapon, "guard_dial", 0.0F, -3.5F, -1.1F, 2.4F, 0, 8);
                    }
                }
            } else if (warden) {
                PartDefinition shield = node(forearm, "shield", 0.0F, 3.0F, -3.0F,
                    0.0F, 0.0F, -0.08F);
                box(shield, 1, 0.0F, 0.0F, 0.0F, 10.5F, 17.0F, 2.0F);
                for (int i = 0; i < 4; i++) {
                    box(shield, 0, 0.0F, -6 + i * 4, -1.2F, 10.2F, 3.6F, 0.8F);
                }
                gear(shield, "dial", 0.0F, 0.0F, -2.0F, 4.0F, 3, 12);
                box(shield, 7, 0.0F, -1.0F, -2.9F, 0.7F, 5.0F, 0.4F);
                box(shield, 3, 1.4F, 0.0F, -3.0F, 3.0F, 0.5F, 0.4F);
                rivets(shield, 0.0F, -7.0F, -2.0F, 3.8F);
            }

            PartDefinition leg = node(root, "leg" + side, side * 3.3F, legTop, 0.0F);
            // Half the drop from legTop to y = 23 goes to each segment: legTop 12 gives a thigh of
            // 5.5, eoran's 6 gives 8.5, and warden's 7 gives 8. The shin node starts at thigh and
            // its main box spans another thigh, so the leg ends at 23 in every variant.
            float thigh = (23.0F - legTop) / 2.0F;
            box(leg, 4, 0.0F, thigh / 2.0F, 0.0F, 4.4F, thigh, 4.6F);
            box(leg, 0, 0.0F, thigh, -0.3F, 4.8F, 2.5F, 5.3F);
            rivets(leg, 0.0F, thigh, -3.1F, 1.3F);
            PartDefinition shin = node(leg, "shin", 0.0F, thigh, 0.0F);
            box(shin, 2, 0.0F, thigh / 2.0F, 0.0F, 4.0F, thigh, 4.3F);
            box(shin, 0, 0.0F, thigh / 2.0F, -2.2F, 1.0F, thigh, 0.55F);
            box(shin, 1, 0.0F, thigh, -1.1F, 5.1F, 2.0F, 7.0F);
            box(shin, 0, 0.0F, thigh - 0.9F, -3.0F, 4.8F, 1.0F, 3.3F);

            // Coat panels hang from the root beside each leg, starting 2 units above legTop, and
            // only for eoran and warden.
            if (eoran || warden) {
                PartDefinition coat = node(root, "coat" + side, side * 5.1F, legTop - 2.0F, 1.3F,
                    0.0F, 0.0F, side * -0.08F);
                box(coat, eoran ? 4 : 0, 0.0F, 5.0F, 0.0F, 5.8F, 10.0F, 1.3F);
                box(coat, 0, side * 2.2F, 5.0F, -0.8F, 0.6F, 10.0F, 0.5F);
                for (int i = 0; i < 3; i++) {
                    box(coat, 3, 0.0F, 2.5F + i * 2.5F, -0.8F, 3.5F, 0.35F, 0.3F);
                }
            }
        }

        if (eoran) {
            for (int side : new int[]{-1, 1}) {
                // The mantles use a fixed x of plus or minus 9 and y of -9.3 instead of values
                // derived from s and hipY.
                PartDefinition shoulder = node(root, "mantle" + side, side * 9, -9.3F, 0.0F,
                    0.0F, 0.0F, side * 0.13F);
                box(shoulder, 3, 0.0F, 0.0F, 0.0F, 8.0F, 2.4F, 8.7F);
                rivets(shoulder, 0.0F, 0.0F, -4.7F, 2.6F);
                for (int i = 0; i < 3; i++) {
                    box(shoulder, 0, side * (1.0F + i * 0.75F), 1.3F + i * 0.6F, -0.2F,
                        1.5F, 2.0F, 8.0F - i * 0.8F);
                }
                // These boxes go onto the torso node, not the mantle, so they follow the torso's
                // pose.
                box(torso, 0, side * 3.2F, -5.7F, -4.7F, 1.7F, 1.2F, 0.5F);
            }
            for (int i = 0; i < 5; i++) {
                float x = (i - 2) * 3.3F;
                // Five cape strips spread 3.3 apart from x = -6.6 to 6.6. Each is tilted back by
                // 0.12 and rolled 0.035 per step away from the center strip.
                PartDefinition cape = node(root, "cape" + i, x, -9.0F, 5.3F,
                    0.12F, 0.0F, (i - 2) * 0.035F);
                // Odd strips (i = 1 and 3) are 21.2 tall instead of 23, and their hem box rises by
                // the same 1.8, which gives the lower edge alternating lengths.
                box(cape, 4, 0.0F, 11.5F, 0.0F, 3.7F, 23.0F - (i % 2) * 1.8F, 1.2F);
                box(cape, 0, 0.0F, 21.5F - (i % 2) * 1.8F, -0.75F, 3.7F, 0.7F, 0.4F);
            }
            gear(torso, "heart_dial", 0.0F, -0.5F, -5.8F, 3.2F, 0, 12);
            box(torso, 7, 0.0F, -1.3F, -6.6F, 0.6F, 3.5F, 0.35F);
            box(torso, 3, 1.3F, -0.5F, -6.7F, 2.7F, 0.55F, 0.4F);
        } else {
            // Non-eoran figures get a drive gear and hand at hip height behind the body instead of
            // the chest dial.
            gear(root, "back_drive", 0.0F, hipY, 4.4F, 3.7F, 0, 12);
            box(root, 7, 0.0F, hipY, 5.3F, 1.5F, 4.0F, 0.6F);
        }
    }

    /**
     * Builds the four-legged figure directly on the actor node: body boxes, ribs, flank gears, a
     * head with a jaw child, four legs and a chained tail.
     */
    private static void hound(PartDefinition body) {
        box(body, 1, 0.0F, 14.0F, 1.0F, 7.0F, 6.5F, 14.5F);
        for (int i = 0; i < 5; i++) {
            // Five rib bands step 2.8 along Z, from -4.0 to 7.2.
            box(body, 0, 0.0F, 11.5F, -4.0F + i * 2.8F, 8.6F, 1.3F, 2.5F);
            box(body, 2, 0.0F, 10.6F, -4.0F + i * 2.8F, 3.4F, 0.8F, 1.8F);
        }
        for (int side : new int[]{-1, 1}) {
            gear(body, "flank" + side, side * 4.0F, 14.0F, 0.0F, 2.8F, 0, 10);
            box(body, 7, side * 4.3F, 14.0F, -0.2F, 0.6F, 2.6F, 3.2F);
        }

        PartDefinition head = node(body, "head", 0.0F, 12.0F, -8.0F, -0.08F, 0.0F, 0.0F);
        box(head, 0, 0.0F, -0.3F, -0.4F, 6.2F, 5.5F, 6.8F);
        box(head, 2, 0.0F, -1.9F, -3.8F, 5.0F, 1.5F, 4.0F);
        PartDefinition snout = node(head, "jaw", 0.0F, 1.8F, -1.0F,
            0.08F, 0.0F, 0.0F);
        box(snout, 1, 0.0F, 0.0F, -3.0F, 4.5F, 2.0F, 6.0F);
        box(snout, 9, 0.0F, -0.3F, -6.0F, 3.4F, 1.5F, 1.5F);
        for (int side : new int[]{-1, 1}) {
            box(head, 7, side * 2.8F, -0.6F, -3.0F, 1.2F, 0.65F, 0.4F);
            PartDefinition ear = node(head, "ear" + side, side * 2.0F, -3.0F, 1.0F,
                0.0F, 0.0F, side * 0.15F);
            box(ear, 0, 0.0F, -1.0F, 0.0F, 1.4F, 3.8F, 2.0F);
            box(ear, 1, 0.0F, -1.0F, -1.1F, 0.55F, 2.2F, 0.3F);
            for (int fang = 0; fang < 2; fang++) {
                // Fangs go on the jaw node so they move with it. Because they sit inside the side
                // loop, each side gets two.
                box(snout, 3, side * 1.5F, -1.2F, -3.0F - fang * 1.4F, 0.6F, 1.6F, 0.8F);
            }
            for (int pair = 0; pair < 2; pair++) {
                // pair selects the front leg at z -4.5 or the rear leg at z 5.5. Names such as
                // paw-1_0 keep all four legs distinct under the body.
                PartDefinition limb = node(body, "paw" + side + "_" + pair,
                    side * 3.8F, 15.2F, pair * 10 - 4.5F,
                    0.0F, 0.0F, side * 0.08F);
                box(limb, 0, 0.0F, 2.0F, 0.0F, 3.2F, 4.7F, 3.7F);
                PartDefinition claw = node(limb, "lower", 0.0F, 4.0F, 0.0F,
                    -0.22F, 0.0F, 0.0F);
                box(claw, 2, 0.0F, 2.0F, 0.0F, 2.3F, 4.0F, 2.5F);
                box(claw, 1, 0.0F, 4.0F, -1.0F, 3.8F, 2.0F, 5.2F);
                for (int claws = -1; claws <= 1; claws++) {
                    box(claw, 3, claws * 1.1F, 4.5F, -3.6F, 0.7F, 0.7F, 1.7F);
                }
            }
        }
        // Each tail segment is a child of the previous one, so the offsets and the -0.15 pitch
        // accumulate and the tail curls. Only the first segment is placed relative to the body.
        PartDefinition tail = body;
        for (int i = 0; i < 5; i++) {
            tail = node(tail, "tail" + i, 0.0F, i == 0 ? 12.0F : -0.9F,
                i == 0 ? 8.0F : 2.2F, -0.15F, 0.0F, 0.0F);
            box(tail, i % 2 == 0 ? 0 : 2, 0.0F, 0.0F, 1.0F,
                2.2F - i * 0.2F, 2.1F - i * 0.15F, 3.0F);
        }
    }

    /**
     * Builds the winged figure: a thorax with feelers, a banded abdomen and a drive gear, plus
     * four wings attached to the actor node rather than to the thorax.
     */
    private static void moth(PartDefinition body) {
        PartDefinition thorax = node(body, "torso", 0.0F, 11.5F, 0.0F);
        box(thorax, 1, 0.0F, 0.0F, 0.0F, 3.8F, 6.0F, 5.0F);
        box(thorax, 2, 0.0F, -2.0F, -2.0F, 4.8F, 3.0F, 4.2F);
        for (int side : new int[]{-1, 1}) {
            box(thorax, 7, side * 1.4F, -2.2F, -4.2F, 1.2F, 0.8F, 0.5F);
            PartDefinition feeler = node(thorax, "feeler" + side, side * 1.7F, -4.2F, -2.0F,
                0.0F, 0.0F, side * 0.45F);
            box(feeler, 0, 0.0F, -2.0F, 0.0F, 0.6F, 4.0F, 0.7F);
            box(feeler, 7, 0.0F, -4.2F, 0.0F, 0.9F, 0.9F, 0.9F);
        }
        for (int i = 0; i < 4; i++) {
            box(thorax, i == 1 ? 7 : 0, 0.0F, 3.0F + i * 1.5F, 1.0F,
                3.7F - i * 0.6F, 1.1F, 4.0F - i * 0.5F);
        }
        gear(thorax, "drive", 0.0F, 0.0F, -3.0F, 2.4F, 0, 10);
        for (int side : new int[]{-1, 1}) {
            for (int pair = 0; pair < 2; pair++) {
                PartDefinition wing = node(body, "wing" + side + "_" + pair,
                    side * 2.0F, 10.7F + pair * 4.0F, -1.0F + pair * 4.0F,
                    0.0F, side * 0.25F, side * 0.15F);
                for (int plate = 0; plate < 5; plate++) {
                    float width = 2.1F;
                    // Upper wings (pair 0) start at 9.0 tall and lower wings at 7.5, and each
                    // plate is 0.85 shorter than the one before; pair 0 plate 4 is 9.0 - 3.4 =
                    // 5.6.
                    float height = (pair == 0 ? 9.0F : 7.5F) - plate * 0.85F;
                    PartDefinition part = node(wing, "plate" + plate,
                        side * (2.4F + plate * 1.7F), -1.0F + plate * 0.7F, 0.0F,
                        0.0F, 0.0F, side * 0.2F);
                    box(part, plate % 2 == 0 ? 3 : 0, 0.0F, 0.0F, 0.0F, width, height, 0.65F);
                    box(part, 1, 0.0F, 0.0F, -0.42F, 0.35F, height, 0.2F);
                    // The mark sits a quarter of the plate height toward negative Y, so its
                    // position tracks each plate's size.
                    box(part, 7, 0.0F, -height * 0.25F, -0.45F, 1.0F, 0.7F, 0.2F);
                }
                box(wing, 0, side * 4.5F, 0.0F, -0.5F, 8.0F, 0.7F, 0.7F);
            }
        }
    }

    /**
     * Builds the robed figure: head with side panels, eight skirt folds, forward-pitched arms, an
     * open book and three loose pages around it.
     */
    private static void scribe(PartDefinition root) {
        PartDefinition robe = node(root, "torso", 0.0F, 7.0F, 0.0F);
        box(robe, 4, 0.0F, 2.0F, 0.0F, 7.5F, 9.0F, 5.5F);
        box(robe, 1, 0.0F, -1.0F, -3.0F, 4.0F, 7.0F, 0.8F);
        PartDefinition head = node(root, "head", 0.0F, -4.7F, 0.0F);
        box(head, 9, 0.0F, 0.2F, 0.0F, 6.8F, 7.0F, 6.4F);
        box(head, 4, 0.0F, -3.6F, 0.0F, 7.8F, 1.7F, 7.2F);
        for (int side : new int[]{-1, 1}) {
            box(head, 4, side * 3.4F, 0.5F, 0.0F, 1.6F, 7.5F, 7.0F);
            box(head, 3, side * 2.7F, 0.6F, -3.7F, 0.75F, 5.5F, 0.7F);
        }
        box(head, 3, 0.0F, 2.7F, -3.7F, 5.0F, 1.2F, 0.7F);
        box(head, 7, 0.0F, -0.1F, -3.7F, 4.6F, 0.65F, 0.4F);
        box(head, 0, 0.0F, -3.7F, -3.8F, 1.2F, 1.2F, 0.5F);
        for (int i = 0; i < 8; i++) {
            // Folds lie on an ellipse with radii 3.3 in X and 2.5 in Z, at steps of pi/4. Pitch
            // and roll scale with cos and -sin of the same angle, so each fold tips away from the
            // center. For i = 2, angle pi/2 gives x = 3.3, z near 0, pitch near 0 and roll -0.08.
            float angle = (float) (i * Math.PI / 4.0D);
            PartDefinition fold = node(root, "robe" + i,
                (float) Math.sin(angle) * 3.3F, 12.0F, (float) Math.cos(angle) * 2.5F,
                0.08F * (float) Math.cos(angle), 0.0F, -0.08F * (float) Math.sin(angle));
            box(fold, 4, 0.0F, 3.6F, 0.0F, 3.4F, 7.2F, 2.8F);
            box(fold, 0, 0.0F, 6.7F, -1.5F, 3.3F, 0.7F, 0.5F);
        }
        for (int side : new int[]{-1, 1}) {
            PartDefinition arm = node(root, "arm" + side, side * 5.0F, 3.0F, -1.0F,
                -0.65F, 0.0F, side * 0.32F);
            box(arm, 4, 0.0F, 3.8F, 0.0F, 3.0F, 7.6F, 3.6F);
            box(arm, 0, 0.0F, 7.0F, 0.0F, 3.4F, 1.3F, 4.0F);
            box(arm, 2, 0.0F, 8.0F, -1.0F, 2.3F, 2.0F, 3.0F);
        }
        // The book sits in front at z -8, pitched by -0.6, and its two pages are yawed plus and
        // minus 0.4 to open it.
        PartDefinition book = node(root, "book", 0.0F, 7.0F, -8.0F, -0.6F, 0.0F, 0.0F);
        for (int side : new int[]{-1, 1}) {
            PartDefinition page = node(book, "page" + side, side * 2.4F, 0.0F, 0.0F,
                0.0F, side * 0.4F, 0.0F);
            box(page, 1, 0.0F, 0.0F, 0.6F, 5.1F, 6.9F, 0.8F);
            box(page, 8, 0.0F, 0.0F, 0.0F, 4.5F, 6.0F, 0.7F);
            for (int line = 0; line < 4; line++) {
                box(page, 6, 0.0F, -2.0F + line * 1.2F, -0.5F, 3.1F, 0.25F, 0.15F);
            }
        }
        for (int i = 0; i < 3; i++) {
            // Loose pages are spread by i - 1, so the middle one (i = 1) sits at x 0 with no yaw
            // or roll, and the outer two mirror out to plus or minus 5.3.
            PartDefinition loose = node(root, "loose_page" + i, (i - 1) * 5.3F,
                -1.0F + i * 1.4F, 3.5F, 0.0F, (i - 1) * 0.4F, (i - 1) * 0.22F);
            box(loose, 8, 0.0F, 0.0F, 0.0F, 3.2F, 4.1F, 0.35F);
            for (int line = 0; line < 3; line++) {
                box(loose, 1, 0.0F, -1 + line, -0.22F, 2.1F, 0.2F, 0.12F);
            }
        }
    }

    /**
     * Resets serial first, so every call names and textures its boxes identically. Each roster
     * value gets an empty node named by its id, all at the origin, which the builder chosen by its
     * case then fills; a value matched by no case keeps an empty node. Roster ids must differ,
     * since a repeated id would replace an earlier figure.
     */
    static LayerDefinition layer() {
        serial = 0;
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (WelveniaClockRoster roster : WelveniaClockRoster.values()) {
            PartDefinition actor = node(root, roster.id, 0.0F, 0.0F, 0.0F);
            switch (roster) {
                case SENTINEL, WARDEN, EORAN -> human(actor, roster == WelveniaClockRoster.EORAN,
                    roster == WelveniaClockRoster.WARDEN);
                case HOUND -> hound(actor);
                case MOTH -> moth(actor);
                case SCRIBE -> scribe(actor);
                default -> {
                }
            }
        }
        // 512 by 512 matches the four by four grid of 128-unit family cells that box uses.
        return LayerDefinition.create(mesh, 512, 512);
    }

    /**
     * The class only offers static builders and is never instantiated.
     */
    private WelveniaClockModels() {
    }
}
