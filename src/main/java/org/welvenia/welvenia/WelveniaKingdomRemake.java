/*
 * Builds a walled kingdom as a map from block position to tile. The builders run in a fixed order,
 * and each one writes into one shared LinkedHashMap through fill and put. Because put replaces
 * whatever is already at a position, the order in create decides which structure wins where two
 * overlap. Several steps rely on this: they carve air or re-lay stairs after a larger solid has
 * been placed. The final step clears headroom at story points, residents and two entries, so it
 * sees every block placed before it. Each call to create starts from a new instance, so maps from
 * separate calls share no state.
 */
package org.welvenia.welvenia;

import java.util.LinkedHashMap;
import java.util.Map;

final class WelveniaKingdomRemake {
    /**
     * Sole output of the builders. A second put at the same position replaces the tile, and a
     * LinkedHashMap keeps that position's original slot in iteration order when its value is
     * replaced.
     */
    private final LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> out = new LinkedHashMap<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile>();

    /**
     * The order of these calls matters. The ramparts come first so that gatehouses can cut through
     * them. streetFurniture runs last because it ends with clearStation, which must see every
     * block placed before it. The caller receives the live map.
     */
    static Map<WelveniaVillageLayout.Pos, WelveniaVillageLayout.Tile> create() {
        WelveniaKingdomRemake kingdom = new WelveniaKingdomRemake();
        kingdom.ramparts();
        kingdom.gatehouses();
        kingdom.neighbourhoods();
        kingdom.processionalSquare();
        kingdom.royalArchitecture();
        kingdom.gardens();
        kingdom.streetFurniture();
        return kingdom.out;
    }

    /**
     * The main ring wall covers x -72..72 and z -164..104. An inner stair climbs the east wall. A
     * raised upper enclosure spans z -288..-178, and openings are cut through the walls for gates.
     */
    private void ramparts() {
        for (int x = -72; x <= 72; x++) {
            // For the north wall (-164) inward is +1 and for the south wall (104) it is -1, so
            // depth -1..2 always runs from the outer face toward the interior. For the south wall,
            // z takes the values 105, 104, 103 and 102.
            for (int side : new int[]{-164, 104}) {
                int inward = side == 104 ? -1 : 1;
                for (int depth = -1; depth <= 2; depth++) {
                    int z = side + inward * depth;
                    fill(x, 64, z, x, 75, z, "stone_bricks");
                    put(x, 76, z, "smooth_stone");
                }
                // Parapets sit only on the outer (depth -1) and inner (depth 2) faces. floorMod(x,
                // 4) < 2 raises merlons on two columns out of every four, which gives a two-on,
                // two-off crenellation that stays regular for negative x.
                for (int depth : new int[]{-1, 2}) {
                    int z = side + inward * depth;
                    put(x, 77, z, "stone_bricks");
                    if (Math.floorMod(x, 4) < 2) fill(x, 78, z, x, 79, z, "stone_bricks");
                }
                // This matches x ≡ 10 (mod 12), for example -62, -50 … 70. Each match places a
                // taller andesite buttress two blocks outside and a lower stone one three blocks
                // inside.
                if (Math.floorMod(x + 2, 12) == 0) {
                    fill(x - 1, 64, side - inward * 2, x + 1, 73, side - inward * 2, "polished_andesite");
                    fill(x - 1, 64, side + inward * 3, x + 1, 71, side + inward * 3, "stone_bricks");
                    put(x, 74, side - inward * 2, "chiseled_stone_bricks");
                }
            }
        }
        for (int z = -164; z <= 104; z++) {
            for (int side : new int[]{-72, 72}) {
                int inward = side == 72 ? -1 : 1;
                for (int depth = -1; depth <= 2; depth++) {
                    fill(side + inward * depth, 64, z, side + inward * depth, 75, z, "stone_bricks");
                    put(side + inward * depth, 76, z, "smooth_stone");
                }
                for (int depth : new int[]{-1, 2}) {
                    put(side + inward * depth, 77, z, "stone_bricks");
                    if (Math.floorMod(z, 4) < 2) fill(side + inward * depth, 78, z, side + inward * depth, 79, z, "stone_bricks");
                }
                if (Math.floorMod(z + 2, 12) == 0) {
                    fill(side - inward * 2, 64, z - 1, side - inward * 2, 73, z + 1, "polished_andesite");
                    fill(side + inward * 3, 64, z - 1, side + inward * 3, 71, z + 1, "stone_bricks");
                    put(side - inward * 2, 74, z, "chiseled_stone_bricks");
                }
            }
        }

        // These are corner and mid-wall towers. The air cuts run through the tower at y 77..79
        // along both axes, and the plank floor at 76 restores the walkway, so the wall walk passes
        // through the tower that spire has just hollowed.
        for (int x : new int[]{-72, 72}) {
            for (int z : new int[]{-164, -64, 36, 104}) {
                spire(x, z, 63, 24, 6, "stone_bricks", "deepslate_tiles");
                air(x - 6, 77, z - 1, x + 6, 79, z + 1);
                air(x - 1, 77, z - 6, x + 1, 79, z + 6);
                fill(x - 5, 76, z - 5, x + 5, 76, z + 5, "spruce_planks");
            }
        }

        // This is a 13-step flight against the inner face of the east wall. Step i sits at y 64+i
        // and z -97-i, with solid fill beneath and four blocks of headroom above. At i=0 the fill
        // range 64..63 is empty. At i=12 the flight reaches y 76, the walk level, at z -109, and
        // it lands on the platform laid next.
        for (int i = 0; i <= 12; i++) {
            int z = -97 - i;
            fill(63, 64, z, 65, 63 + i, z, "stone_bricks");
            air(63, 64 + i, z, 65, 68 + i, z);
            for (int x = 63; x <= 65; x++) put(x, 64 + i, z, "stone_brick_stairs", "north", "");
        }
        fill(63, 76, -113, 70, 76, -110, "stone_bricks");
        air(63, 77, -113, 70, 80, -110);

        // The upper enclosure's side walls sit on a base 7 higher (71) than the main ring. Their
        // buttresses, every 14 z, point outward: toward -x on the west side and +x on the east
        // side.
        for (int z = -288; z <= -178; z++) {
            for (int x : new int[]{-82, 82}) {
                fill(x - 1, 71, z, x + 1, 79, z, "stone_bricks");
                fill(x - 1, 80, z, x + 1, 80, z, "smooth_stone");
                for (int inward : new int[]{x - 1, x + 1}) {
                    put(inward, 81, z, "stone_bricks");
                    if (Math.floorMod(z, 4) < 2) put(inward, 82, z, "stone_bricks");
                }
                if (Math.floorMod(z, 14) == 0) fill(x + (x < 0 ? -2 : 2), 71, z - 1, x + (x < 0 ? -2 : 2), 77, z + 1, "polished_andesite");
            }
        }
        for (int z : new int[]{-288, -178}) {
            for (int x = -82; x <= 82; x++) {
                fill(x, 71, z - 1, x, 79, z + 1, "stone_bricks");
                fill(x, 80, z - 1, x, 80, z + 1, "smooth_stone");
                for (int inward : new int[]{z - 1, z + 1}) {
                    put(x, 81, inward, "stone_bricks");
                    if (Math.floorMod(x, 4) < 2) put(x, 82, inward, "stone_bricks");
                }
            }
        }
        for (int x : new int[]{-82, 82}) {
            for (int z : new int[]{-288, -178}) spire(x, z, 70, 25, 6, "stone_bricks", "dark_prismarine");
        }

        // These cut the gate openings. The south gate is centred on x 0 at z 104 and the east gate
        // is near z -4 at x 72, and each gets a stone floor at y 63.
        air(-4, 64, 100, 4, 73, 108);
        fill(-4, 63, 100, 4, 63, 108, "stone_bricks");
        air(68, 64, -7, 76, 70, -1);
        fill(68, 63, -7, 76, 63, -1, "stone_bricks");
        // The north opening has a seven-step stair that rises from y 64 at z -165 to y 70 at z
        // -177. Each step has a flat stone tread behind it, and the flight ends on the landing at
        // y 70, the base height of the upper enclosure.
        air(-5, 64, -167, 5, 79, -160);
        for (int i = 1; i <= 7; i++) {
            int y = 63 + i, z = -163 - i * 2;
            fill(-5, y, z - 1, 5, y, z - 1, "stone_bricks");
            for (int x = -5; x <= 5; x++) put(x, y, z, "stone_brick_stairs", "north", "");
        }
        air(-5, 71, -181, 5, 79, -176);
        fill(-5, 70, -181, 5, 70, -177, "stone_bricks");
    }

    /**
     * The gatehouse body fills the solid block over the north stair, so the stair is re-laid
     * afterwards with air cleared above every step. Without that second pass the top steps near z
     * -174..-177 would stay buried.
     */
    private void gatehouses() {
        gatehouse(0, 104, 63, 9, 19, false);
        gatehouse(0, -178, 70, 9, 20, true);
        // The side posts and the lintel narrow the 13-wide passage. The iron bars then fill the
        // remaining x -3..3 span at z -178, from y 71 to 79.
        fill(-6, 71, -178, -4, 79, -178, "stone_bricks");
        fill(4, 71, -178, 6, 79, -178, "stone_bricks");
        fill(-3, 80, -180, 3, 82, -176, "chiseled_stone_bricks");
        for (int i = 1; i <= 7; i++) {
            int y = 63 + i, z = -163 - i * 2;
            air(-5, y + 1, z - 1, 5, 79, z);
            fill(-5, y, z - 1, 5, y, z - 1, "stone_bricks");
            for (int x = -5; x <= 5; x++) put(x, y, z, "stone_brick_stairs", "north", "");
        }
        fill(-3, 71, -178, 3, 79, -178, "iron_bars");
        // At the east gate two stone side walls stand at z -9 and z 1, with a roof block over them
        // at y 72..76. Lanterns at x 77 hang on the outer side.
        for (int z : new int[]{-9, 1}) fill(70, 64, z, 76, 76, z, "stone_bricks");
        fill(70, 72, -8, 76, 76, 0, "stone_bricks");
        for (int z : new int[]{-8, 0}) put(77, 69, z, "lantern");
    }

    /**
     * This builds a solid gatehouse that is 2·wall+1 wide and 9 deep, centred on (cx, z). A 13×11
     * passage, nine blocks high, is cut through it, and the passage is one block longer than the
     * body at each end. Above the passage sit a plank-floored upper room, windows on both faces, a
     * gable roof and a spire on each flank. The pillars, banners, lanterns and crest all go on the
     * +z face. The dark flag switches the spire roof and banner colours.
     */
    private void gatehouse(int cx, int z, int base, int wall, int height, boolean dark) {
        fill(cx - wall, base + 1, z - 4, cx + wall, base + height, z + 4, "stone_bricks");
        air(cx - 6, base + 1, z - 5, cx + 6, base + 9, z + 5);
        fill(cx - 6, base, z - 5, cx + 6, base, z + 5, "stone_bricks");
        // The tiers narrow from span 6 to 4 at base+10..12, directly above the cleared passage,
        // which forms a stepped arch inside the stone already there.
        for (int tier = 0; tier < 3; tier++) {
            int span = 6 - tier;
            fill(cx - span, base + 10 + tier, z - 4, cx + span, base + 10 + tier, z + 4, "chiseled_stone_bricks");
        }
        air(cx - 7, base + 14, z - 3, cx + 7, base + height - 1, z + 3);
        fill(cx - 7, base + 13, z - 3, cx + 7, base + 13, z + 3, "spruce_planks");
        for (int x : new int[]{cx - 5, cx, cx + 5}) {
            fill(x, base + 15, z + 4, x + 1, base + 17, z + 4, "light_blue_stained_glass");
            fill(x, base + 15, z - 4, x + 1, base + 17, z - 4, "light_blue_stained_glass");
        }
        gable(cx - wall - 1, z - 5, cx + wall + 1, z + 5, base + height + 1, "deepslate_tile_stairs", "deepslate_tiles");
        // The spires sit at cx ± (wall+5) with radius 5, so their inner edge touches the body's
        // outer column. For wall 9 the spires span x 9..19 and x -19..-9.
        for (int x : new int[]{cx - wall - 5, cx + wall + 5}) spire(x, z, base, height + 7, 5, "stone_bricks", dark ? "dark_prismarine" : "deepslate_tiles");
        for (int x : new int[]{cx - 8, cx + 8}) {
            fill(x, base + 3, z + 5, x, base + 10, z + 5, "quartz_pillar");
            put(x, base + 11, z + 5, "chiseled_quartz_block");
            banner(x, base + 15, z + 6, dark ? "purple_wool" : "blue_wool");
            put(x, base + 7, z + 6, "lantern");
        }
        crest(cx, base + 15, z + 5);
        fill(cx - 5, base + 9, z - 3, cx - 5, base + 12, z - 3, "iron_chain");
        fill(cx + 5, base + 9, z - 3, cx + 5, base + 12, z - 3, "iron_chain");
    }

    /**
     * Each remodel call rebuilds one house on the footprint it is given. The seeds 0..9 only
     * choose the awning and chimney materials. After the houses come three one-off landmarks and a
     * shop front: a stair tower at (49, 62), a clock tower at (-48, -128), and the shop near (48,
     * 55).
     */
    private void neighbourhoods() {
        remodel(-51, 57, -28, 81, -40, "white_terracotta", "dark_oak_log", "spruce_stairs", "spruce_planks", 83, 0);
        remodel(28, 58, 52, 82, 43, "white_terracotta", "stripped_dark_oak_log", "dark_oak_stairs", "dark_oak_planks", 87, 1);
        remodel(-53, -1, -29, 18, -42, "bricks", "polished_andesite", "deepslate_tile_stairs", "deepslate_tiles", 81, 2);
        remodel(28, -1, 52, 18, 37, "calcite", "quartz_pillar", "dark_prismarine_stairs", "dark_prismarine", 84, 3);
        remodel(-53, -53, -29, -23, -41, "white_terracotta", "stripped_spruce_log", "dark_oak_stairs", "dark_oak_planks", 83, 4);
        remodel(28, -53, 52, -23, 38, "smooth_quartz", "quartz_pillar", "dark_prismarine_stairs", "dark_prismarine", 86, 5);
        remodel(-53, -100, -29, -76, -41, "gray_terracotta", "stripped_dark_oak_log", "spruce_stairs", "spruce_planks", 80, 6);
        remodel(28, -101, 52, -77, 42, "stone_bricks", "polished_andesite", "deepslate_tile_stairs", "deepslate_tiles", 84, 7);
        remodel(-53, -139, -29, -116, -39, "white_terracotta", "quartz_pillar", "dark_prismarine_stairs", "dark_prismarine", 89, 8);
        remodel(29, -138, 53, -116, 42, "bricks", "stripped_spruce_log", "spruce_stairs", "spruce_planks", 81, 9);

        spire(49, 62, 63, 30, 3, "white_terracotta", "dark_oak_planks");
        air(46, 64, 61, 46, 66, 63);
        fill(47, 71, 60, 51, 71, 64, "spruce_planks");
        // These are two identical seven-step flights, one from y 64 and one from y 71. Each climbs
        // north from z 68 to 62 across x 47..49 and has three blocks of air above every step.
        for (int base : new int[]{64, 71}) {
            for (int i = 0; i < 7; i++) {
                for (int x = 47; x <= 49; x++) {
                    air(x, base + i, 68 - i, x, base + i + 3, 68 - i);
                    put(x, base + i, 68 - i, "spruce_stairs", "north", "");
                }
            }
        }

        spire(-48, -128, 63, 40, 4, "smooth_quartz", "dark_prismarine");
        clock(-48, 96, -123);
        air(-48, 64, -123, -47, 66, -123);
        for (int x : new int[]{-51, -31}) fill(x, 64, -115, x, 90, -115, "quartz_pillar");
        fill(-44, 78, -115, -37, 86, -115, "light_blue_stained_glass");
        // This is a stepped gable above the window. Row i spans x -44+i .. -37-i, so i=0 covers
        // eight blocks and i=3 covers two (-41..-40).
        for (int i = 0; i <= 3; i++) fill(-44 + i, 87 + i, -115, -37 - i, 87 + i, -115, "smooth_quartz");

        for (int x : new int[]{40, 53, 66}) fill(x, 64, 15, x, 76, 15, "polished_andesite");
        for (int z : new int[]{17, 34, 52}) fill(40, 64, z, 40, 75, z, "polished_andesite");
        fill(43, 74, 56, 54, 74, 59, "dark_oak_slab");
        for (int x : new int[]{43, 54}) fill(x, 64, 59, x, 73, 59, "dark_oak_fence");
        fill(52, 74, 55, 52, 80, 55, "stripped_dark_oak_log");
        fill(48, 80, 55, 52, 80, 55, "stripped_dark_oak_log");
        fill(48, 76, 55, 48, 79, 55, "iron_chain");
        put(48, 75, 55, "lantern", "", "hanging");
        air(48, 64, 55, 49, 65, 55);
        door(48, 64, 55, "dark_oak_door", "right");
        door(49, 64, 55, "dark_oak_door", "left");
    }

    /**
     * Rebuilds a house whose walls enclose x1..x2 and z1..z2. The roof stack starts at roofY.
     * "east" is the x of the front bay on the z2 face, which holds the dormer, balcony and both
     * doors. Everything from y 78 to 101 within one block of the footprint is cleared first, so no
     * earlier roof survives.
     */
    private void remodel(int x1, int z1, int x2, int z2, int east, String plaster, String timber, String roofStair, String roofBlock, int roofY, int seed) {
        air(x1 - 1, 78, z1 - 1, x2 + 1, 101, z2 + 1);
        int wallTop = roofY - 1;
        for (int y = 64; y <= wallTop; y++) {
            // Stone band courses replace plaster at y 64, 70 and 77. Where wallTop is below 77,
            // the top band does not appear.
            shell(x1, y, z1, x2, z2, y == 64 || y == 70 || y == 77 ? "stone_bricks" : plaster);
        }
        fill(x1 + 1, 77, z1 + 1, x2 - 1, 77, z2 - 1, "spruce_planks");
        // Timber posts run from 65 to wallTop+1 (roofY): every 6 blocks along the z faces and
        // every 7 along the x faces, starting at the corners.
        for (int x = x1; x <= x2; x += 6) for (int z : new int[]{z1, z2}) fill(x, 65, z, x, wallTop + 1, z, timber);
        for (int z = z1; z <= z2; z += 7) for (int x : new int[]{x1, x2}) fill(x, 65, z, x, wallTop + 1, z, timber);
        // These are window rows at three heights. For example, with roofY 81 the row at 80 is
        // skipped (82 ≥ 81) and the row at 73 is kept. With roofY 83, all three rows fit.
        for (int y : new int[]{66, 73, 80}) {
            // Window rows that would reach the roof line are skipped.
            if (y + 2 >= roofY) continue;
            for (int x = x1 + 3; x <= x2 - 3; x += 6) for (int z : new int[]{z1, z2}) {
                fill(x, y, z, x + 1, y + 2, z, "glass_pane");
                put(x - 1, y, z, "dark_oak_trapdoor", "south", "");
                put(x + 2, y, z, "dark_oak_trapdoor", "south", "");
                // The slab sill goes one block outside the face: z2+1 on the front, z1-1 on the
                // back.
                fill(x - 1, y - 1, z + (z == z2 ? 1 : -1), x + 2, y - 1, z + (z == z2 ? 1 : -1), "stone_brick_slab");
            }
            for (int z = z1 + 4; z <= z2 - 3; z += 7) for (int x : new int[]{x1, x2}) fill(x, y, z, x, y + 2, z + 1, "glass_pane");
        }
        gable(x1 - 1, z1 - 1, x2 + 1, z2 + 1, roofY, roofStair, roofBlock);
        // This is a slab eave along the front, one block out at wallTop.
        fill(x1 - 1, wallTop, z2 + 1, x2 + 1, wallTop, z2 + 1, "dark_oak_slab");
        // This is the dormer's front wall. Row i spans east-4+i .. east+4-i, so it narrows from 9
        // blocks wide at roofY+2 to 1 block at roofY+6. It is topped by facing stairs one block in
        // front, which rise from roofY+3 to roofY+7.
        for (int i = 0; i < 5; i++) fill(east - 4 + i, roofY + 2 + i, z2 - 2, east + 4 - i, roofY + 2 + i, z2 + 2, plaster);
        for (int i = 0; i <= 4; i++) {
            put(east - 4 + i, roofY + 3 + i, z2 + 3, roofStair, "east", "");
            put(east + 4 - i, roofY + 3 + i, z2 + 3, roofStair, "west", "");
        }
        fill(east - 1, roofY + 2, z2 + 3, east + 1, roofY + 4, z2 + 3, "glass_pane");
        // This is a balcony platform at y 70 that reaches three blocks out from the front, with
        // fence rails at 71 on the front and on both sides. The upper door at y 71 opens onto it.
        fill(east - 4, 70, z2 + 1, east + 4, 70, z2 + 3, "spruce_planks");
        fill(east - 4, 71, z2 + 3, east + 4, 71, z2 + 3, "dark_oak_fence");
        fill(east - 4, 71, z2 + 1, east - 4, 71, z2 + 2, "dark_oak_fence");
        fill(east + 4, 71, z2 + 1, east + 4, 71, z2 + 2, "dark_oak_fence");
        door(east, 64, z2, "spruce_door", "left");
        door(east, 71, z2, "spruce_door", "right");
        fill(east - 2, 67, z2 + 1, east + 2, 67, z2 + 2, seed % 2 == 0 ? "blue_wool" : "dark_oak_slab");
        put(east - 2, 66, z2 + 1, "lantern");
        put(east + 2, 66, z2 + 1, "lantern");
        // The chimney is 2×2 and 14 blocks tall above roofY. It is bricks when seed is 0, 3, 6 or
        // 9, and it has a 4×4 slab cap.
        fill(x1 + 4, roofY, z1 + 5, x1 + 5, roofY + 13, z1 + 6, seed % 3 == 0 ? "bricks" : "stone_bricks");
        fill(x1 + 3, roofY + 14, z1 + 4, x1 + 6, roofY + 14, z1 + 7, "stone_brick_slab");
        // The internal stair climbs north from y 71 at z1+10 to y 77 at z1+4. Its air cut goes
        // through the y 77 floor laid above, so the stair opens onto the upper storey.
        for (int i = 0; i <= 6; i++) for (int x = x2 - 5; x <= x2 - 3; x++) {
            air(x, 71 + i, z1 + 10 - i, x, 74 + i, z1 + 10 - i);
            put(x, 71 + i, z1 + 10 - i, "spruce_stairs", "north", "");
        }
        put(x1 + 2, 76, z1 + 2, "lantern", "", "hanging");
    }

    /**
     * Lays the paved processional road and the plaza, then adds a fountain, a monument, two
     * covered colonnades and four striped awnings.
     */
    private void processionalSquare() {
        for (int x = -5; x <= 5; x++) for (int z = -159; z <= 98; z++) {
            // The road is 11 wide (x -5..5). Its andesite edges are at |x|=5, smooth stone sits at
            // |x|=4, and a chiseled course runs across it wherever z is a multiple of 9.
            put(x, 63, z, Math.abs(x) == 5 ? "polished_andesite" : Math.abs(x) == 4 ? "smooth_stone" : Math.floorMod(z, 9) == 0 ? "chiseled_stone_bricks" : "stone_bricks");
        }
        // This is the plaza outside the road strip. A smooth-stone grid line falls wherever x or z
        // is a multiple of 8, and floorMod keeps the grid aligned for negative x.
        for (int x = -26; x <= 26; x++) for (int z = 22; z <= 63; z++) if (Math.abs(x) > 5) put(x, 63, z, Math.floorMod(x, 8) == 0 || Math.floorMod(z, 8) == 0 ? "smooth_stone" : "stone_bricks");

        for (int x = -20; x <= -10; x++) for (int z = 36; z <= 46; z++) {
            if (x == -20 || x == -10 || z == 36 || z == 46) put(x, 64, z, "quartz_slab");
        }
        fill(-16, 64, 40, -14, 66, 42, "chiseled_quartz_block");
        fill(-15, 67, 41, -15, 69, 41, "quartz_pillar");
        fill(-17, 70, 39, -13, 70, 43, "quartz_slab");
        put(-15, 71, 41, "water");
        for (int x : new int[]{-17, -13}) for (int z : new int[]{39, 43}) put(x, 68, z, "lantern");

        fill(-19, 63, -141, -11, 63, -133, "polished_andesite");
        fill(-18, 64, -140, -12, 65, -134, "smooth_quartz");
        fill(-16, 66, -138, -14, 68, -136, "chiseled_quartz_block");
        fill(-15, 69, -137, -15, 74, -137, "quartz_pillar");
        fill(-17, 72, -137, -13, 72, -137, "gold_block");
        put(-15, 75, -137, "gold_block");
        for (int x : new int[]{-19, -11}) for (int z : new int[]{-141, -133}) put(x, 66, z, "lantern");

        // The two colonnades at x ±23 have a 5-wide slab roof at y 72. Their pillars stand every
        // 15 z from -113 to -23, each with a hanging lantern two blocks south.
        for (int x : new int[]{-23, 23}) {
            fill(x - 2, 72, -115, x + 2, 72, -18, "dark_oak_slab");
            for (int z = -113; z <= -20; z += 15) {
                fill(x, 64, z, x, 71, z, "quartz_pillar");
                put(x, 71, z + 2, "lantern", "", "hanging");
            }
        }
        for (int x : new int[]{-17, 17}) for (int z : new int[]{26, 55}) {
            // The awning height is 68 + (4-|i|)/2. That gives 70 at the centre, 69 at |i| 1..2 and
            // 68 at |i| 3..4. Java's % returns -1 for odd negative i, so every odd offset on
            // either side is white and every even offset is blue.
            for (int i = -4; i <= 4; i++) fill(x + i, 68 + (4 - Math.abs(i)) / 2, z - 3, x + i, 68 + (4 - Math.abs(i)) / 2, z + 3, i % 2 == 0 ? "blue_wool" : "white_wool");
            put(x, 69, z, "lantern", "", "hanging");
        }
    }

    /**
     * Builds the palace on the upper enclosure: four corner spires, a main block with a ridge
     * profile and an arcade, a central spire with a clock, two side halls with front spires, a
     * pillared front with a portal and crest, and a porch.
     */
    private void royalArchitecture() {
        air(-46, 103, -274, 46, 123, -189);
        for (int x : new int[]{-44, 44}) for (int z : new int[]{-272, -191}) {
            spire(x, z, 70, 47, 6, "smooth_quartz", "dark_prismarine");
            fill(x - 5, 84, z - 5, x + 5, 84, z + 5, "spruce_planks");
        }
        for (int x = -47; x <= 47; x++) {
            // The central nave (|x| ≤ 16) peaks at 116 + (16-|x|)/2. The wings fall from 104 +
            // (47-|x|)/5. For example, x 0 gives 124, x 10 gives 119, x 17 gives 110, x 30 gives
            // 107, and x 47 gives 104.
            int peak = Math.abs(x) <= 16 ? 116 + (16 - Math.abs(x)) / 2 : 104 + (47 - Math.abs(x)) / 5;
            fill(x, 103, -275, x, peak - 1, -189, "smooth_quartz");
            fill(x, peak, -276, x, peak, -188, "dark_prismarine");
            // The interior is hollowed to three below the roof line for |x| < 44, leaving the
            // outer four columns at each end and two-block end walls in z as solid quartz.
            if (Math.abs(x) < 44) air(x, 103, -271, x, peak - 3, -192);
            // Java's remainder is 0 for every multiple of 6, negative ones included, so the gold
            // finials stand at x 0, ±6 … ±42 on both roof ends.
            if (x % 6 == 0) {
                fill(x, peak + 1, -276, x, peak + 1, -275, "gold_block");
                fill(x, peak + 1, -189, x, peak + 1, -188, "gold_block");
            }
        }
        // The arcade frames stand at z -273, -259 … -203. The next step, -189, passes the -191
        // limit.
        for (int z = -273; z <= -191; z += 14) {
            for (int x : new int[]{-16, 16}) fill(x, 103, z, x, 116, z, "quartz_pillar");
            fill(-16, 116, z, 16, 117, z, "chiseled_quartz_block");
        }
        spire(0, -259, 102, 26, 7, "smooth_quartz", "dark_prismarine");
        for (int x : new int[]{-3, 3}) fill(x, 117, -251, x, 123, -251, "gold_block");
        clock(0, 120, -251);
        for (int side : new int[]{-1, 1}) {
            // x1 and x2 mirror the side hall across x=0: -69..-49 for side -1 and 49..69 for side
            // +1.
            int x1 = side < 0 ? -69 : 49, x2 = side < 0 ? -49 : 69;
            hall(x1, -241, x2, -191, 70, 26, "smooth_quartz");
            gable(x1 - 1, -243, x2 + 1, -189, 98, "dark_prismarine_stairs", "dark_prismarine");
            spire(side * 59, -192, 70, 35, 5, "smooth_quartz", "dark_prismarine");
            // This cuts a doorway, with a floor at y 70, through the front of the side spire that
            // spire() had just walled and capped.
            air(side * 59 - 1, 71, -191, side * 59 + 1, 74, -189);
            fill(side * 59 - 1, 70, -191, side * 59 + 1, 70, -189, "smooth_quartz");
            for (int z = -233; z <= -205; z += 14) {
                fill(x1 + 3, 71, z, x1 + 5, 71, z, "spruce_slab");
                put(x2 - 3, 79, z, "lantern", "", "hanging");
            }
        }
        for (int x : new int[]{-38, -27, -16, 16, 27, 38}) {
            fill(x, 71, -190, x, 99, -188, "quartz_pillar");
            fill(x - 1, 100, -191, x + 1, 101, -188, "chiseled_quartz_block");
            fill(x - 1, 82, -187, x + 1, 83, -186, "smooth_quartz");
            banner(x, 95, -186, "blue_wool");
            put(x, 79, -187, "lantern");
        }
        // These are side pillars at x ±45 for z -266, -252, -238, -224 and -210, each capped in
        // gold one block above.
        for (int z = -266; z <= -199; z += 14) for (int x : new int[]{-45, 45}) {
            fill(x, 71, z, x, 100, z, "quartz_pillar");
            put(x, 101, z, "gold_block");
        }
        for (int y : new int[]{83, 101}) fill(-39, y, -190, 39, y, -190, "chiseled_quartz_block");
        for (int x : new int[]{-7, 7}) fill(x, 71, -191, x, 93, -187, "quartz_pillar");
        fill(-6, 81, -191, 6, 90, -191, "light_blue_stained_glass");
        for (int i = 0; i < 5; i++) fill(-6 + i, 91 + i, -191, 6 - i, 91 + i, -191, "smooth_quartz");
        fill(-7, 80, -192, 7, 80, -186, "chiseled_quartz_block");
        // This portal opening is cut after the window, pillars and lintel, so it removes any of
        // their blocks inside x -3..3 before the double door goes in.
        air(-3, 71, -192, 3, 79, -190);
        door(-1, 71, -191, "dark_oak_door", "right");
        door(0, 71, -191, "dark_oak_door", "left");
        crest(0, 86, -190);
        fill(-18, 80, -187, 18, 81, -181, "smooth_quartz");
        // The gold caps at y 80 overwrite the porch canopy directly above each pillar.
        for (int x : new int[]{-18, -11, 11, 18}) {
            fill(x, 71, -183, x, 79, -183, "quartz_pillar");
            put(x, 80, -183, "gold_block");
        }
        for (int x : new int[]{-7, 7}) put(x, 79, -184, "lantern", "", "hanging");
    }

    /**
     * Lays two walled gardens that mirror each other across x=0, then a forecourt with two pools
     * in front of the palace.
     */
    private void gardens() {
        for (int side : new int[]{-1, 1}) {
            int x1 = side < 0 ? -77 : 48, x2 = side < 0 ? -48 : 77;
            fill(x1, 70, -281, x2, 70, -249, "grass_block");
            for (int x = x1; x <= x2; x++) for (int z = -281; z <= -249; z++) {
                if (x == x1 || x == x2 || z == -281 || z == -249) put(x, 71, z, "oak_leaves");
                // This adds cross paths along z -265 and the midpoint column. The midpoint is
                // (x1+x2)/2, and because Java division truncates toward zero, -125/2 gives -62 and
                // 125/2 gives 62, which keeps the two gardens symmetric.
                if ((z == -265 || x == (x1 + x2) / 2)) put(x, 70, z, "smooth_stone");
            }
            int cx = (x1 + x2) / 2;
            fill(cx - 3, 70, -269, cx + 3, 70, -261, "smooth_quartz");
            fill(cx - 2, 71, -268, cx + 2, 71, -262, "water");
            for (int x : new int[]{cx - 3, cx + 3}) fill(x, 71, -269, x, 71, -261, "quartz_slab");
            for (int z : new int[]{-269, -261}) fill(cx - 3, 71, z, cx + 3, 71, z, "quartz_slab");
            put(cx, 72, -265, "chiseled_quartz_block");
            // Water on top of the chiseled block at y 73 forms a spout above the pool.
            put(cx, 73, -265, "water");
            for (int x : new int[]{x1 + 3, x2 - 3}) for (int z : new int[]{-278, -252}) {
                fill(x, 71, z, x, 75, z, "spruce_log");
                // The leaf block starts at y 75, so it overwrites the trunk's top block.
                fill(x - 2, 75, z - 2, x + 2, 77, z + 2, "oak_leaves");
                put(x, 78, z, "oak_leaves");
                put(x + 2, 71, z + 2, "rose_bush", "", "lower");
                put(x + 2, 72, z + 2, "rose_bush", "", "upper");
            }
            // This opens a three-wide gap in the hedge on the z -249 edge, centred on the path.
            air(cx - 1, 71, -249, cx + 1, 73, -249);
        }
        for (int x = -40; x <= 40; x++) for (int z = -186; z <= -179; z++) put(x, 70, z, Math.floorMod(x, 6) == 0 ? "chiseled_quartz_block" : "smooth_stone");
        for (int x : new int[]{-32, 32}) {
            fill(x - 4, 70, -186, x + 4, 70, -181, "smooth_quartz");
            fill(x - 3, 71, -185, x + 3, 71, -182, "water");
            for (int edge : new int[]{x - 4, x + 4}) fill(edge, 71, -186, edge, 71, -181, "quartz_slab");
            for (int edge : new int[]{-186, -181}) fill(x - 4, 71, edge, x + 4, 71, edge, "quartz_slab");
        }
    }

    /**
     * Places lamp posts, bins, a brazier, flower beds and, last of all, the clearing at every
     * scripted standing spot.
     */
    private void streetFurniture() {
        for (int z : new int[]{-150, -126, -102, -78, -54, -30, -6, 18, 66, 90, 118}) for (int x : new int[]{-10, 10}) {
            fill(x - 1, 63, z - 1, x + 1, 63, z + 1, "polished_andesite");
            fill(x, 64, z, x, 68, z, "stone_brick_wall");
            fill(x - 1, 69, z, x + 1, 69, z, "dark_oak_fence");
            put(x - 1, 68, z, "lantern", "", "hanging");
            put(x + 1, 68, z, "lantern", "", "hanging");
            // banner() writes a six-tall column from y 63, with gold at its foot on the ground
            // course, so only posts with z < 0 carry one.
            if (z < 0) banner(x, 68, z + 1, "blue_wool");
        }
        for (int x : new int[]{-65, 65}) for (int z : new int[]{79, 11, -35, -87, -131}) {
            put(x, 64, z, "composter");
            put(x, 65, z, "oak_leaves");
            put(x + 1, 64, z, "barrel");
        }
        fill(-51, 64, 20, -46, 64, 23, "cobblestone");
        fill(-50, 65, 20, -47, 65, 22, "iron_bars");
        put(-49, 64, 21, "magma_block");
        fill(-49, 66, 21, -49, 79, 21, "bricks");
        fill(-50, 80, 20, -48, 80, 22, "stone_brick_slab");
        for (int x : new int[]{-31, 31}) for (int z : new int[]{-146, 17, 86}) {
            fill(x - 3, 63, z - 1, x + 3, 63, z + 1, "grass_block");
            // Gold-free alternating flowers: poppies at even offsets (0, ±2), bluets at odd.
            for (int i = -3; i <= 3; i++) put(x + i, 64, z, Math.abs(i) % 2 == 0 ? "poppy" : "azure_bluet");
        }
        // These must come after every builder, including the ones above. Clearing any earlier
        // would let a later fill put blocks back on a station.
        for (WelveniaVillageLayout.StoryPoint point : WelveniaKingdomLayout.POINTS) clearStation(point.approach());
        for (WelveniaKingdomLayout.Resident resident : WelveniaKingdomLayout.RESIDENTS) clearStation(resident.pos());
        clearStation(WelveniaKingdomLayout.ENTRY4);
        clearStation(WelveniaKingdomLayout.ENTRY5);
    }

    // Clears a three-block-high standing space, leaving doors and levers in place.
    private void clearStation(WelveniaVillageLayout.Pos pos) {
        // Positions outside y 64..85 are ignored. Only positions that already have a non-air tile
        // are rewritten, so this never adds air where nothing was placed. Doors (any block ending
        // in "_door") and levers are kept so that they stay usable.
        if (pos.y() < 64 || pos.y() > 85) return;
        for (int y = pos.y(); y <= pos.y() + 2; y++) {
            WelveniaVillageLayout.Pos key = new WelveniaVillageLayout.Pos(pos.x(), y, pos.z());
            WelveniaVillageLayout.Tile tile = out.get(key);
            if (tile != null && !tile.block().equals("air") && !tile.block().endsWith("_door") && !tile.block().equals("lever")) out.put(key, new WelveniaVillageLayout.Tile("air", "", ""));
        }
    }

    /**
     * Builds a rectangular hall. The floor is at base, the perimeter walls rise from base+1 to
     * base+height with a chiseled band at every seventh layer (7, 14, 21), and the slab roof sits
     * at base+height. The air pass clears anything inside the walls before the windows and corner
     * pillars are added. The pillars rise one block above the roof.
     */
    private void hall(int x1, int z1, int x2, int z2, int base, int height, String wall) {
        fill(x1, base, z1, x2, base, z2, "smooth_quartz");
        for (int y = 1; y <= height; y++) shell(x1, base + y, z1, x2, z2, y % 7 == 0 ? "chiseled_quartz_block" : wall);
        air(x1 + 1, base + 1, z1 + 1, x2 - 1, base + height - 1, z2 - 1);
        fill(x1, base + height, z1, x2, base + height, z2, "smooth_quartz");
        for (int x = x1 + 3; x <= x2 - 3; x += 7) for (int z : new int[]{z1, z2}) fill(x, base + 5, z, x + 2, base + 12, z, "light_blue_stained_glass");
        for (int z = z1 + 5; z <= z2 - 5; z += 10) for (int x : new int[]{x1, x2}) {
            fill(x, base + 5, z, x, base + 12, z + 2, "light_blue_stained_glass");
            fill(x, base + 15, z, x, base + 21, z + 2, "light_blue_stained_glass");
        }
        for (int x : new int[]{x1, x2}) for (int z : new int[]{z1, z2}) fill(x, base + 1, z, x, base + height + 1, z, "quartz_pillar");
    }

    // Hollow square tower with cut corners, topped by a stepped roof, gold finial and lightning rod.
    private void spire(int cx, int cz, int base, int height, int radius, String wall, String roof) {
        // The four corner columns are skipped. A column is hollow only when both |x| and |z| are
        // below radius-1, so the walls are two blocks thick. For radius 6, columns at |x| ≤ 4 are
        // air, and the rings at 5 and 6 are wall.
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
            if (Math.abs(x) == radius && Math.abs(z) == radius) continue;
            fill(cx + x, base, cz + z, cx + x, base + height, cz + z,
                    Math.abs(x) < radius - 1 && Math.abs(z) < radius - 1 ? "air" : wall);
            put(cx + x, base, cz + z, "stone_bricks");
            // The top layer is solid, so the shaft is closed both at base and at base+height.
            put(cx + x, base + height, cz + z, "chiseled_quartz_block");
        }
        // Window tiers are placed at y 6, 13, 20 … while y < height-2. For example, height 24
        // gives three tiers. Glass replaces only the outermost ring at the middle of each face,
        // and a chiseled band is laid two below each tier around the full square, corners
        // included.
        for (int y = 6; y < height - 2; y += 7) {
            for (int side : new int[]{-radius, radius}) {
                fill(cx - 1, base + y, cz + side, cx + 1, base + y + 3, cz + side, "light_blue_stained_glass");
                fill(cx + side, base + y, cz - 1, cx + side, base + y + 3, cz + 1, "light_blue_stained_glass");
            }
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) if (Math.abs(x) == radius || Math.abs(z) == radius) put(cx + x, base + y - 2, cz + z, "chiseled_stone_bricks");
        }
        // Roof layer i is two blocks tall and spans radius+1-i. The loop stops once the span drops
        // below 0, so there are radius+2 layers and the top one is a single column.
        for (int i = 0; i <= radius + 2; i++) {
            int span = radius + 1 - i;
            if (span < 0) break;
            fill(cx - span, base + height + 1 + i * 2, cz - span, cx + span, base + height + 2 + i * 2, cz + span, roof);
        }
        // The finial sits directly on the single-column top layer. For example, base 63, height 24
        // and radius 6 give roof layers at y 88..103, gold at 104..107 and the rod at 108.
        fill(cx, base + height + radius * 2 + 5, cz, cx, base + height + radius * 2 + 8, cz, "gold_block");
        put(cx, base + height + radius * 2 + 9, cz, "lightning_rod");
    }

    /**
     * Builds a roof whose ridge runs along z. Its height at x is base + min(x-x1, x2-x)/2. For
     * example, x1 27 and x2 53 rise from base at the eaves to base+6 at x 40, with the ridge trim
     * at base+7. Stairs face east up to the midpoint and west after it. The trim fills both gable
     * ends from base-1.
     */
    private void gable(int x1, int z1, int x2, int z2, int base, String stair, String trim) {
        for (int x = x1; x <= x2; x++) {
            int y = base + Math.min(x - x1, x2 - x) / 2;
            fill(x, base - 1, z1, x, y, z1, trim);
            fill(x, base - 1, z2, x, y, z2, trim);
            for (int z = z1; z <= z2; z++) put(x, y, z, stair, x <= (x1 + x2) / 2 ? "east" : "west", "");
            if (x == (x1 + x2) / 2) fill(x, y + 1, z1, x, y + 1, z2, trim);
        }
    }

    /**
     * The wool column runs from y-5 to y, but its bottom block is replaced by gold, leaving five
     * wool blocks with gold at both ends.
     */
    private void banner(int x, int y, int z, String color) {
        fill(x, y - 5, z, x, y, z, color);
        put(x, y - 5, z, "gold_block");
        put(x, y + 1, z, "gold_block");
    }

    /**
     * The wool square fills the z plane. The gold cross and the three gold points at cy+3 sit one
     * block in front, at cz+1, with the points above the square's edges and centre.
     */
    private void crest(int cx, int cy, int cz) {
        fill(cx - 2, cy - 2, cz, cx + 2, cy + 2, cz, "blue_wool");
        fill(cx, cy - 1, cz + 1, cx, cy + 1, cz + 1, "gold_block");
        fill(cx - 1, cy, cz + 1, cx + 1, cy, cz + 1, "gold_block");
        put(cx - 2, cy + 3, cz, "gold_block");
        put(cx, cy + 3, cz, "gold_block");
        put(cx + 2, cy + 3, cz, "gold_block");
    }

    /**
     * The hands stand one block in front of the face. One hand runs up three blocks and one runs
     * right three blocks from the centre, sharing the centre block.
     */
    private void clock(int cx, int cy, int z) {
        fill(cx - 3, cy - 3, z, cx + 3, cy + 3, z, "smooth_quartz");
        for (int side : new int[]{-3, 3}) {
            fill(cx + side, cy - 3, z, cx + side, cy + 3, z, "gold_block");
            fill(cx - 3, cy + side, z, cx + 3, cy + side, z, "gold_block");
        }
        fill(cx, cy, z + 1, cx, cy + 2, z + 1, "black_wool");
        fill(cx, cy, z + 1, cx + 2, cy, z + 1, "black_wool");
    }

    /**
     * Writes both halves facing south, encoding the half and the hinge side together as
     * "lower_"/"upper_" followed by hinge.
     */
    private void door(int x, int y, int z, String type, String hinge) {
        put(x, y, z, type, "south", "lower_" + hinge);
        put(x, y + 1, z, type, "south", "upper_" + hinge);
    }

    /**
     * Only the four perimeter edges are written, so the interior keeps whatever it held before.
     */
    private void shell(int x1, int y, int z1, int x2, int z2, String block) {
        fill(x1, y, z1, x2, y, z1, block);
        fill(x1, y, z2, x2, y, z2, block);
        fill(x1, y, z1, x1, y, z2, block);
        fill(x2, y, z1, x2, y, z2, block);
    }

    private void air(int x1, int y1, int z1, int x2, int y2, int z2) {
        fill(x1, y1, z1, x2, y2, z2, "air");
    }

    /**
     * All bounds are inclusive. If any lower bound exceeds its upper bound, nothing is written.
     */
    private void fill(int x1, int y1, int z1, int x2, int y2, int z2, String block) {
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) put(x, y, z, block);
    }

    private void put(int x, int y, int z, String block) {
        put(x, y, z, block, "", "");
    }

    /**
     * Every write goes through here. An existing tile at the same position is replaced outright.
     */
    private void put(int x, int y, int z, String block, String facing, String half) {
        out.put(new WelveniaVillageLayout.Pos(x, y, z), new WelveniaVillageLayout.Tile(block, facing, half));
    }
}
