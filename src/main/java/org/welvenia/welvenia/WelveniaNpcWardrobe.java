package org.welvenia.welvenia;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;

import static org.welvenia.welvenia.WelveniaVillageNpcModel.B;
import static org.welvenia.welvenia.WelveniaVillageNpcModel.H;
import static org.welvenia.welvenia.WelveniaVillageNpcModel.L;
import static org.welvenia.welvenia.WelveniaVillageNpcModel.R;

/**
 * The props of each of the 24 NPC looks (WelveniaNpcLooks names them), baked as a "kit" + look
 * child of the joints that carry them; the model shows only the current look's kit.
 */
final class WelveniaNpcWardrobe {
    private WelveniaNpcWardrobe() {}

    /**
     * Per look, its pieces as joint, x, y, z, width, height, depth in that joint's own space (head
     * above y 0, coat y 0 to 12, arms hanging from their shoulder pivot with the hand near y 10;
     * -z is the front). At most four pieces a look.
     */
    private static final float[][][] KITS = {
        {{R, -1.5F, 9, -3, 1, 13, 1}},                                               // elder: cane
        {{B, -4, 5, -2.5F, 8, 7, 0.5F}, {L, 0, 9, -3.5F, 2, 3, 2}},                  // innkeeper: apron, mug
        {{B, -4, 2, -2.5F, 8, 10, 0.5F}, {R, -1.5F, 9.5F, -6, 1, 1, 5}, {R, -2.5F, 8.5F, -7, 3, 3, 2}}, // smith: apron, hammer
        {{H, -6, -7, -6, 12, 1, 12}, {H, -4.5F, -10, -4.5F, 9, 3, 9}},               // farmer: straw hat
        {{B, -3.5F, 1, 2, 7, 8, 3}, {R, -1.5F, 0, -3, 1, 16, 1}},                    // traveler: pack, staff
        {{H, -4.5F, -9, -4.5F, 9, 4, 9}, {R, -1.5F, -8, -3, 1, 20, 1}},              // guard: helmet, spear
        {{L, -1.5F, 7, -2.5F, 5, 2, 5}, {R, -3.5F, 7, -2.5F, 5, 2, 5}},              // prisoner: shackles
        {{R, -3.6F, 6, -2.6F, 5.2F, 4, 5.2F}},                                       // retainer: towel on the arm
        {{H, -4.5F, -10, -4.5F, 9, 2, 9}, {B, -4.5F, 0, 2.2F, 9, 14, 1}},            // noble: cap, cape
        {{L, -2, 9.5F, -6, 6, 1, 5}},                                                // librarian: open book
        {{H, -4.5F, -9, -4.5F, 9, 5, 9}, {B, -4.5F, 0, -2.5F, 9, 8, 5}, {B, 4, 7, -0.5F, 1, 10, 1}}, // knight: helm, plate, sword
        {{H, -4.5F, -11, -4.5F, 9, 3, 9}, {B, -4.5F, 0, 2.2F, 9, 20, 1}},            // king: crown, long cape
        {{L, -0.5F, 9, -5, 3, 4, 4}},                                                // career master: tome
        {{H, -4.5F, -8.5F, -4.5F, 9, 9, 9}, {R, -1.5F, -6, -3, 1, 18, 1}},           // forest master: hood, staff
        {{H, -4.5F, -8.5F, -4.5F, 9, 9, 9}, {L, 0, 11, -3, 2, 3, 2}},                // grave master: hood, lantern
        {{L, -0.5F, 10, -5, 3, 3, 3}, {B, -4.5F, 0, -2.5F, 9, 2, 5}},                // soul master: orb, sash
        {{B, 3.5F, 6, -1.5F, 2, 4, 3}, {R, -2, 10, -2, 1, 2, 1}},                    // healer: satchel, vial
        {{H, -3.5F, -13, -3.5F, 7, 5, 7}, {L, -1, 9, -6, 5, 3, 4}},                  // baker: toque, bread basket
        {{L, -0.5F, 9.5F, -5, 3, 3, 3}, {B, -4.5F, -0.5F, -2.5F, 9, 4, 5}},          // weaver: yarn, shawl
        {{B, 3.5F, 5, -1.5F, 2, 4, 3}, {L, -0.5F, 10, -5, 3, 1, 2}},                 // courier: satchel, letter
        {{L, 0, 9.5F, -3, 2, 2, 2}},                                                 // child: toy
        {{B, -4, -1, 2, 8, 9, 6}},                                                   // porter: crate on the back
        {{H, -4.5F, -9, -4.5F, 9, 2, 9}},                                            // mariner: cap
        {{B, -4.5F, 7, -2.5F, 9, 1, 5}}                                              // townsfolk: belt
    };

    /**
     * Each piece takes its own 64 by 24 cell of the skin's free lower band (u 0 or 64, v 80 or
     * 104), the same cells on every look's texture.
     */
    static void bake(PartDefinition[] joints, int look) {
        CubeListBuilder[] kit = new CubeListBuilder[joints.length];
        float[][] pieces = KITS[look];
        for (int k = 0; k < pieces.length; k++) {
            float[] p = pieces[k];
            int joint = (int) p[0];
            if (kit[joint] == null) kit[joint] = CubeListBuilder.create();
            kit[joint].texOffs(64 * (k % 2), 80 + 24 * (k / 2)).addBox(p[1], p[2], p[3], p[4], p[5], p[6]);
        }
        for (int joint = 0; joint < joints.length; joint++) {
            if (kit[joint] != null) joints[joint].addOrReplaceChild("kit" + look, kit[joint], PartPose.ZERO);
        }
    }
}
