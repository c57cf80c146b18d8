/*
 * Builds a circular bear-den clearing in a server world and spawns an ancient bear boss bound to
 * its center. generateForPlayer picks a spot 77 blocks ahead of the player on the horizontal look
 * direction and finds natural ground there. It rejects the spot for water, a previous den anchor
 * or uneven ground, and otherwise calls generate and then spawnBoss. generate seeds its randomness
 * from the world seed and the center, so a given center always gets the same layout. It flattens
 * the ground into a shallow bowl, plants a crying obsidian anchor and places every decoration
 * through at(), which works in entrance-relative coordinates. markDefeated turns the anchor into
 * plain obsidian, and the world blocks are the only state kept between calls.
 */
package org.welvenia.welvenia;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WelveniaBearDen {
    /**
     * Radius of the flattened circle, also used by the terrain sampling and, plus 4, by the boss
     * search box.
     */
    public static final int RADIUS = 34;
    /**
     * Forward distance at which the entrance trail and gate (negative forward) and the den facade
     * (positive forward) sit; also the outer edge of the middle surface ring.
     */
    private static final int CLEAR_RADIUS = 21;
    private static final int TEST_DISTANCE = 77;
    /**
     * Minimum height of air cleared above the floor in every column.
     */
    private static final int HEIGHT_CLEARANCE = 19;

    private WelveniaBearDen() {
    }

    /**
     * Returns a living bear already near the player, null when the site is rejected (after
     * messaging the player), or the newly spawned bear.
     */
    public static WelveniaAncientBearEntity generateForPlayer(ServerPlayer player) {
        ServerLevel level = player.level();
        // Any living bear within 142 blocks of the player's box stops generation, and the first
        // one found is returned unchanged.
        for (WelveniaAncientBearEntity existing : level.getEntitiesOfClass(
                WelveniaAncientBearEntity.class,
                player.getBoundingBox().inflate(142.0D))) {
            if (existing.isAlive()) {
                player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.bear_den_existing")));
                return existing;
            }
        }

        Vec3 lookVector = player.getLookAngle();
        Vec3 direction = new Vec3(lookVector.x, 0.0D, lookVector.z);
        // Looking straight up or down leaves almost no horizontal part, so +Z is used instead of
        // normalizing a near-zero vector; e.g. look (0.6, 0.8, 0) flattens to (0.6, 0, 0) and
        // normalizes to (1, 0, 0), putting the target 77 blocks east.
        direction = direction.lengthSqr() < 0.001D
                ? new Vec3(0.0D, 0.0D, 1.0D)
                : direction.normalize();

        Vec3 target = player.position().add(direction.scale(TEST_DISTANCE));
        // Math.floor keeps negative coordinates on the right block: -3.2 becomes -4, where a plain
        // cast would give -3.
        int x = (int) Math.floor(target.x);
        int z = (int) Math.floor(target.z);
        int y = naturalGroundY(level, x, z);
        if (y == Integer.MIN_VALUE) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.bear_den_terrain")));
            return null;
        }

        BlockPos center = new BlockPos(x, y, z);
        // Either obsidian variant two blocks under the center marks an earlier den, whether
        // defeated or not, so the spot is refused.
        if (level.getBlockState(anchor(center)).is(Blocks.OBSIDIAN)
                || level.getBlockState(anchor(center)).is(Blocks.CRYING_OBSIDIAN)) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.bear_den_used")));
            return null;
        }
        if (!isSafeTerrain(level, center)) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.bear_den_terrain")));
            return null;
        }

        // The player's direction becomes the entrance direction, so the trail and gate at negative
        // forward face back toward the player.
        generate(level, center, direction);
        WelveniaAncientBearEntity bear = spawnBoss(level, center);
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable(
                "message.welvenia.bear_den_generated",
                center.getX(),
                center.getY(),
                center.getZ())));
        return bear;
    }

    /**
     * Entry point for callers without a player; the entrance faces +Z.
     */
    public static void generate(ServerLevel level, BlockPos center) {
        generate(level, center, new Vec3(0.0D, 0.0D, 1.0D));
    }

    private static void generate(ServerLevel level, BlockPos center, Vec3 entranceDirection) {
        // The same world seed and center always give the same sequence, and the layout also
        // depends on the order in which the steps below draw from it.
        RandomSource random = RandomSource.create(level.getSeed() ^ center.asLong());
        // Terraforming must come first so later builders stand on the finished floor; later put
        // calls overwrite earlier blocks, while ifAir calls skip occupied ones.
        terraform(level, center, entranceDirection, random);

        // The obsidian anchor is hidden under the clearing, exactly two blocks deep.
        level.setBlock(anchor(center), Blocks.CRYING_OBSIDIAN.defaultBlockState(), 3);

        buildEntranceTrail(level, center, entranceDirection);
        buildClawMarks(level, center, entranceDirection);
        buildDenFacade(level, center, entranceDirection);
        buildAncientGate(level, center, entranceDirection);
        buildStoneRim(level, center, entranceDirection, random);
        buildBrokenPines(level, center, entranceDirection, random);
        buildHunterCamp(level, center, entranceDirection);
        buildTotems(level, center, entranceDirection);
        scatterUndergrowth(level, center, entranceDirection, random);
    }

    /**
     * Samples every fourth column inside the radius (offsets -34, -30, ..., 30, 34 on each axis).
     * A sample fails when it has no ground or its ground is more than 12 blocks above or below the
     * center.
     */
    private static boolean isSafeTerrain(ServerLevel level, BlockPos center) {
        int centerY = center.getY();
        for (int ox = -RADIUS; ox <= RADIUS; ox += 4) {
            for (int oz = -RADIUS; oz <= RADIUS; oz += 4) {
                if (ox * ox + oz * oz > RADIUS * RADIUS) {
                    continue;
                }

                int y = naturalGroundY(level, center.getX() + ox, center.getZ() + oz);
                if (y == Integer.MIN_VALUE || Math.abs(y - centerY) > 12) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Scans down from the topmost motion-blocking non-leaf block for at most 47 blocks, stopping
     * at the world bottom, and returns one above the first accepted ground block. Logs and other
     * blocks are passed over, while a fluid met first gives Integer.MIN_VALUE; e.g. heightmap 70
     * with a log at 69 and grass at 64 returns 65.
     */
    private static int naturalGroundY(ServerLevel level, int x, int z) {
        int start = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        for (int y = start; y >= Math.max(level.getMinY(), start - 46); y--) {
            BlockState state = level.getBlockState(new BlockPos(x, y, z));
            // Checked before the block type, so water or any block holding fluid above the ground
            // rejects the column.
            if (!state.getFluidState().isEmpty()) {
                return Integer.MIN_VALUE;
            }
            if (state.is(Blocks.GRASS_BLOCK)
                    || state.is(Blocks.DIRT)
                    || state.is(Blocks.COARSE_DIRT)
                    || state.is(Blocks.PODZOL)
                    || state.is(Blocks.ROOTED_DIRT)
                    || state.is(Blocks.MOSS_BLOCK)
                    || state.is(Blocks.STONE)
                    || state.is(Blocks.DEEPSLATE)
                    || state.is(Blocks.SAND)
                    || state.is(Blocks.GRAVEL)
                    || state.is(Blocks.SNOW_BLOCK)
                    || state.is(Blocks.MUD)) {
                return y + 1;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * For each column inside the circle it fills dirt up to the bowl floor, clears air above it
     * and sets a random surface block on the floor.
     */
    private static void terraform(ServerLevel level, BlockPos center, Vec3 entrance, RandomSource random) {
        for (int ox = -RADIUS; ox <= RADIUS; ox++) {
            for (int oz = -RADIUS; oz <= RADIUS; oz++) {
                double distance = Math.sqrt(ox * ox + oz * oz);
                if (distance > RADIUS) {
                    continue;
                }

                int x = center.getX() + ox;
                int z = center.getZ() + oz;
                int floorY = floorFor(center, entrance, x, z);
                int natural = naturalGroundY(level, x, z);
                // With no natural ground found, naturalTop becomes floorY - 1, so no dirt is
                // filled and only the surface block is set.
                int naturalTop = natural == Integer.MIN_VALUE ? floorY - 1 : natural - 1;
                int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;

                // Fill carved basins and remove trees just above the manufactured ground.
                for (int y = naturalTop + 1; y <= floorY; y++) {
                    putTerrain(level, new BlockPos(x, y, z), Blocks.DIRT);
                }
                // Clears at least 19 blocks above the floor and 9 above the current top block, so
                // tall trees are cut too; e.g. floorY 64 and surface 80 give clearTop max(83, 89)
                // = 89.
                int clearTop = Math.max(floorY + HEIGHT_CLEARANCE, surface + 9);
                for (int y = floorY + 1; y <= clearTop; y++) {
                    BlockPos air = new BlockPos(x, y, z);
                    // Air is skipped to avoid setting blocks that are already empty.
                    if (!level.getBlockState(air).isAir()) {
                        putTerrain(level, air, Blocks.AIR);
                    }
                }

                Block surfaceBlock;
                // Chained nextInt calls only draw again when the earlier one misses, so each
                // column uses one or two draws, shifting the random stream for every later column
                // and builder.
                if (distance < 8.0D) {
                    surfaceBlock = random.nextInt(6) == 0 ? Blocks.MOSS_BLOCK : Blocks.PODZOL;
                } else if (distance <= CLEAR_RADIUS) {
                    surfaceBlock = random.nextInt(4) == 0 ? Blocks.COARSE_DIRT
                            : random.nextInt(5) == 0 ? Blocks.ROOTED_DIRT : Blocks.PODZOL;
                } else {
                    surfaceBlock = random.nextInt(6) == 0 ? Blocks.MOSS_BLOCK
                            : random.nextInt(4) == 0 ? Blocks.COARSE_DIRT : Blocks.PODZOL;
                }
                putTerrain(level, new BlockPos(x, floorY, z), surfaceBlock);
            }
        }
    }

    /**
     * Floor height is center.y - 1 plus a rise by distance: 0 up to 23, 1 above 23, 2 above 27, 3
     * above 31; e.g. distance 30 gives center.y + 1, making a shallow bowl.
     */
    private static int floorFor(BlockPos center, Vec3 entrance, int x, int z) {
        int ox = x - center.getX();
        int oz = z - center.getZ();
        double distance = Math.sqrt(ox * ox + oz * oz);
        int offset = distance > 31 ? 3 : distance > 27 ? 2 : distance > 23 ? 1 : 0;

        // side and forward are the column's offset projected onto the entrance axes; forward runs
        // along the entrance and side across it, matching the rotation at() applies.
        double side = -entrance.z * ox + entrance.x * oz;
        double forward = entrance.x * ox + entrance.z * oz;
        // A five-wide corridor behind the entrance stays at offset 0, or 1 beyond forward -31, so
        // the trail runs lower than the rising rim around it.
        if (forward < -CLEAR_RADIUS - 2 && Math.abs(side) <= 5.0D) {
            offset = forward < -CLEAR_RADIUS - 10 ? 1 : 0;
        }

        return center.getY() - 1 + offset;
    }

    /**
     * Rotates an entrance-relative (side, forward) into world x and z and takes y from floorFor
     * plus height, so structures follow the bowl; e.g. entrance (1, 0, 0) with side 2, forward 5
     * gives x + 5, z + 2. Off-axis directions round, so neighbouring inputs can land on the same
     * block.
     */
    private static BlockPos at(BlockPos center, Vec3 entrance, double side, double forward, int height) {
        int x = center.getX() + (int) Math.round(-entrance.z * side + entrance.x * forward);
        int z = center.getZ() + (int) Math.round(entrance.x * side + entrance.z * forward);
        return new BlockPos(x, floorFor(center, entrance, x, z) + height, z);
    }

    /**
     * Flag 2 sends the change to clients without neighbour updates, used for bulk terrain; put
     * uses 3, which adds block updates.
     */
    private static void putTerrain(ServerLevel level, BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), 2);
    }

    private static void put(ServerLevel level, BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), 3);
    }

    /**
     * Only fills empty blocks, so decorations never replace structure blocks placed earlier.
     */
    private static void ifAir(ServerLevel level, BlockPos pos, Block block) {
        if (level.getBlockState(pos).isAir()) {
            put(level, pos, block);
        }
    }

    /**
     * Persistent leaves do not decay even though no log is within reach.
     */
    private static void persistentNeedles(ServerLevel level, BlockPos pos) {
        if (level.getBlockState(pos).isAir()) {
            level.setBlock(pos, Blocks.SPRUCE_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true), 3);
        }
    }

    private static void buildEntranceTrail(ServerLevel level, BlockPos center, Vec3 entrance) {
        // Trail from forward -33 to -11, seven blocks wide; edge blocks are skipped where forward
        // is a multiple of 4, which the bitmask still detects for negative values (-32 & 3 is 0).
        for (int forward = -CLEAR_RADIUS - 12; forward <= -CLEAR_RADIUS + 10; forward++) {
            for (int side = -3; side <= 3; side++) {
                if (Math.abs(side) == 3 && (forward & 3) == 0) {
                    continue;
                }
                // Java's remainder is negative or zero for negative sums, but exact multiples
                // still give 0; e.g. forward -25, side 0 gives rooted dirt.
                Block block = (forward + side) % 5 == 0 ? Blocks.ROOTED_DIRT : Blocks.COARSE_DIRT;
                put(level, at(center, entrance, side, forward, 0), block);
            }
        }

        for (int side = -3; side <= 3; side += 3) {
            for (int forward = -CLEAR_RADIUS + 1; forward <= -CLEAR_RADIUS + 14; forward++) {
                if ((forward + side) % 6 != 0) {
                    // forward / 7 truncates toward zero, so the three rooted lines shift by -2 for
                    // forward -20 to -14 and by -1 for -13 to -7.
                    put(level, at(center, entrance, side + forward / 7, forward, 0), Blocks.ROOTED_DIRT);
                }
            }
        }
    }

    private static void buildClawMarks(ServerLevel level, BlockPos center, Vec3 entrance) {
        // Three diagonal streaks at side -3, 0 and 3, each 22 steps long, stepping one block
        // sideways every six steps, cut off at 19 blocks from the center; steps divisible by 4 add
        // a rooted block beside the mark.
        for (int mark = -1; mark <= 1; mark++) {
            for (int step = -9; step <= 12; step++) {
                int side = mark * 3 + step / 6;
                int forward = step + 2;
                if (side * side + forward * forward >= 19 * 19) {
                    continue;
                }
                put(level, at(center, entrance, side, forward, 0), Blocks.COARSE_DIRT);
                if (step % 4 == 0) {
                    put(level, at(center, entrance, side + 1, forward, 0), Blocks.ROOTED_DIRT);
                }
            }
        }
    }

    private static void buildDenFacade(ServerLevel level, BlockPos center, Vec3 entrance) {
        // Stone shell around the den mouth, leaving the low central opening clear.
        for (int forward = CLEAR_RADIUS + 7; forward <= CLEAR_RADIUS + 11; forward++) {
            for (int side = -8; side <= 8; side++) {
                if (side * side + forward * forward > RADIUS * RADIUS) {
                    continue;
                }
                int height = 3 + (Math.abs(side) > 4 ? 2 : 0) + (forward == CLEAR_RADIUS + 11 ? 2 : 0);
                for (int up = 1; up <= height; up++) {
                    if (Math.abs(side) <= 3 && forward <= CLEAR_RADIUS + 9 && up <= 4) {
                        continue;
                    }
                    Block block = (side + forward + up) % 5 == 0 ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLED_DEEPSLATE;
                    put(level, at(center, entrance, side, forward, up), block);
                }
            }
        }

        // Side walls of the mouth and the arch above it.
        for (int forward = CLEAR_RADIUS + 3; forward <= CLEAR_RADIUS + 8; forward++) {
            for (int side : new int[] {-6, 6}) {
                // Wall height alternates 4 and 5 with the parity of forward.
                for (int up = 1; up <= 4 + (forward % 2); up++) {
                    Block block = up % 3 == 0 ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLED_DEEPSLATE;
                    put(level, at(center, entrance, side, forward, up), block);
                }
            }
        }
        for (int side = -5; side <= 5; side++) {
            int ceiling = Math.abs(side) <= 3 ? 6 : 4;
            // The upper bound works out to 7 for every side from -5 to 5, so the middle seven
            // columns fill heights 6-7 and the outer ones 4-7.
            for (int up = ceiling; up <= 7 + (3 - Math.abs(side)) / 4; up++) {
                put(level, at(center, entrance, side, CLEAR_RADIUS + 6, up), Blocks.COBBLED_DEEPSLATE);
            }
        }
        put(level, at(center, entrance, 0.0D, CLEAR_RADIUS + 6, 8), Blocks.MOSSY_COBBLESTONE);

        // Dripstone columns four high with a pointed tip flank the mouth at side -10 and 10,
        // forward 25.
        for (int side : new int[] {-10, 10}) {
            for (int up = 1; up <= 4; up++) {
                put(level, at(center, entrance, side, CLEAR_RADIUS + 4, up), Blocks.DRIPSTONE_BLOCK);
            }
            put(level, at(center, entrance, side, CLEAR_RADIUS + 4, 5), Blocks.POINTED_DRIPSTONE);
        }

        for (int side = -2; side <= 2; side++) {
            for (int forward = CLEAR_RADIUS + 7; forward <= CLEAR_RADIUS + 9; forward++) {
                put(level, at(center, entrance, side, forward, 0), Blocks.MOSS_BLOCK);
            }
        }
        ifAir(level, at(center, entrance, -4.0D, CLEAR_RADIUS + 7, 1), Blocks.BONE_BLOCK);
        ifAir(level, at(center, entrance, 4.0D, CLEAR_RADIUS + 8, 1), Blocks.BONE_BLOCK);
    }

    private static void buildAncientGate(ServerLevel level, BlockPos center, Vec3 entrance) {
        // Two deepslate gate pillars at the entrance.
        for (int side : new int[] {-6, 6}) {
            for (int up = 1; up <= 6; up++) {
                Block pillar = up % 3 == 0 ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLED_DEEPSLATE;
                put(level, at(center, entrance, side, -CLEAR_RADIUS - 8, up), pillar);
            }
            put(level, at(center, entrance, side, -CLEAR_RADIUS - 8, 7), Blocks.CHISELED_DEEPSLATE);
            // A mossy footing row runs one block outside each pillar, from forward -30 to -27 at
            // ground level.
            for (int forward = -CLEAR_RADIUS - 9; forward <= -CLEAR_RADIUS - 6; forward++) {
                put(level, at(center, entrance, side + (side < 0 ? -1 : 1), forward, 1), Blocks.MOSSY_COBBLESTONE);
            }
        }

        // Spruce fence posts beside the gate pillars.
        for (int side : new int[] {-7, 7}) {
            ifAir(level, at(center, entrance, side, -CLEAR_RADIUS - 8, 2), Blocks.SPRUCE_FENCE);
            ifAir(level, at(center, entrance, side, -CLEAR_RADIUS - 8, 3), Blocks.SPRUCE_FENCE);
        }
    }

    private static void buildStoneRim(ServerLevel level, BlockPos center, Vec3 entrance, RandomSource random) {
        for (int stone = 0; stone < 26; stone++) {
            // 26 stones spaced evenly around the circle with up to 0.08 radians of jitter, at
            // radius 29 to 32.
            double angle = Math.PI * 2.0D * stone / 26.0D + random.nextDouble() * 0.08D;
            int base = 29 + random.nextInt(4);
            int side = (int) Math.round(Math.cos(angle) * base);
            int forward = (int) Math.round(Math.sin(angle) * base);
            // Stones are skipped in the entrance gap and the facade gap, but their angle and
            // radius draws have already been made.
            if (forward < -CLEAR_RADIUS - 2 && Math.abs(side) < 10) {
                continue;
            }
            if (forward > CLEAR_RADIUS + 2 && Math.abs(side) < 12) {
                continue;
            }

            int height = 1 + random.nextInt(3);
            for (int up = 1; up <= height; up++) {
                Block block = random.nextInt(3) == 0 ? Blocks.MOSSY_COBBLESTONE : Blocks.COBBLED_DEEPSLATE;
                put(level, at(center, entrance, side, forward, up), block);
            }
            if (stone % 3 == 0) {
                // Every third stone gets an extra mossy block on its inward side.
                put(level, at(center, entrance, side + (side > 0 ? -1 : 1), forward, 1), Blocks.MOSSY_COBBLESTONE);
            }
        }
    }

    private static void buildBrokenPines(ServerLevel level, BlockPos center, Vec3 entrance, RandomSource random) {
        for (int tree = 0; tree < 19; tree++) {
            // 19 pines at radius 28 to 32, skipping the same entrance and facade gaps as the
            // stones.
            double angle = Math.PI * 2.0D * (tree + 0.2D + random.nextDouble() * 0.22D) / 19.0D;
            int base = 28 + random.nextInt(5);
            int side = (int) Math.round(Math.cos(angle) * base);
            int forward = (int) Math.round(Math.sin(angle) * base);
            if (forward < -CLEAR_RADIUS - 2 && Math.abs(side) < 10) {
                continue;
            }
            if (forward > CLEAR_RADIUS + 2 && Math.abs(side) < 12) {
                continue;
            }

            int trunkHeight = 5 + random.nextInt(5);
            // Two in three trees are broken: a stripped top log and no foliage; trees whose index
            // is divisible by 3 keep a crown.
            boolean broken = tree % 3 != 0;
            for (int up = 1; up <= trunkHeight; up++) {
                Block trunk = up == trunkHeight && broken ? Blocks.STRIPPED_SPRUCE_LOG : Blocks.SPRUCE_LOG;
                put(level, at(center, entrance, side, forward, up), trunk);
            }
            for (int direction = -1; direction <= 1; direction += 2) {
                // Four stripped logs at ground level around each trunk act as roots.
                put(level, at(center, entrance, side + direction, forward, 1), Blocks.STRIPPED_SPRUCE_LOG);
                put(level, at(center, entrance, side, forward + direction, 1), Blocks.STRIPPED_SPRUCE_LOG);
            }

            if (!broken) {
                for (int x = -2; x <= 2; x++) {
                    for (int z = -2; z <= 2; z++) {
                        // The cut |x| + |z| < 4 keeps 21 of the 5 by 5 square, dropping only the
                        // four corners, followed by a three-block spire.
                        if (Math.abs(x) + Math.abs(z) < 4) {
                            persistentNeedles(level, at(center, entrance, side + x, forward + z, trunkHeight + 1));
                        }
                    }
                }
                for (int up = trunkHeight + 2; up <= trunkHeight + 4; up++) {
                    persistentNeedles(level, at(center, entrance, side, forward, up));
                }
            }
        }
    }

    private static void buildHunterCamp(ServerLevel level, BlockPos center, Vec3 entrance) {
        // The loop variable named forward is passed as at()'s side argument, so the camp occupies
        // side 22 to 28, forward -14 to -8, the area scatterUndergrowth avoids.
        for (int forward = 22; forward <= 28; forward++) {
            for (int side = -14; side <= -8; side++) {
                if (forward * forward + side * side >= 33 * 33) {
                    continue;
                }
                put(level, at(center, entrance, forward, side, 0), Blocks.COARSE_DIRT);
            }
        }
        for (int side = -14; side <= -8; side++) {
            // Fence row at side 27 with a two-block gap at forward -11 and -10.
            if (side != -11 && side != -10) {
                put(level, at(center, entrance, 27.0D, side, 1), Blocks.SPRUCE_FENCE);
            }
        }
        for (int forward = 23; forward <= 26; forward++) {
            put(level, at(center, entrance, forward, -14.0D, 1), Blocks.SPRUCE_LOG);
        }
        put(level, at(center, entrance, 25.0D, -11.0D, 1), Blocks.CAMPFIRE);
        put(level, at(center, entrance, 23.0D, -11.0D, 1), Blocks.BARREL);
        put(level, at(center, entrance, 27.0D, -12.0D, 1), Blocks.COBBLESTONE);
        put(level, at(center, entrance, 22.0D, -9.0D, 1), Blocks.BONE_BLOCK);
        put(level, at(center, entrance, 24.0D, -8.0D, 1), Blocks.MOSSY_COBBLESTONE);
    }

    private static void buildTotems(ServerLevel level, BlockPos center, Vec3 entrance) {
        // Each pair is (side, forward): a four-high deepslate column with chiseled deepslate at
        // height 3, a mossy cap at 5 and mossy blocks on both sides at ground level.
        for (int[] totem : new int[][] {{-26, -6}, {-25, 12}, {24, 15}}) {
            int side = totem[0];
            int forward = totem[1];
            for (int up = 1; up <= 4; up++) {
                Block block = up == 3 ? Blocks.CHISELED_DEEPSLATE : Blocks.COBBLED_DEEPSLATE;
                put(level, at(center, entrance, side, forward, up), block);
            }
            put(level, at(center, entrance, side, forward, 5), Blocks.MOSSY_COBBLESTONE);
            for (int direction : new int[] {-1, 1}) {
                put(level, at(center, entrance, side + direction, forward, 1), Blocks.MOSSY_COBBLESTONE);
            }
        }
    }

    private static void scatterUndergrowth(ServerLevel level, BlockPos center, Vec3 entrance, RandomSource random) {
        // 115 samples in a 65 by 65 square, kept only at distance 22 to 32 and outside the
        // entrance gap, facade gap and hunter camp; the plant type is drawn only for kept samples.
        for (int sample = 0; sample < 115; sample++) {
            int side = random.nextInt(65) - 32;
            int forward = random.nextInt(65) - 32;
            double distance = Math.sqrt(side * side + forward * forward);
            if (distance < 22.0D || distance > 32.0D) {
                continue;
            }
            if (forward < -CLEAR_RADIUS - 1 && Math.abs(side) < 8) {
                continue;
            }
            if (forward > CLEAR_RADIUS + 2 && Math.abs(side) < 10) {
                continue;
            }
            if (side > 20 && side < 29 && forward > -16 && forward < -6) {
                continue;
            }

            BlockPos position = at(center, entrance, side, forward, 1);
            // Brown mushroom has chance 1/4, fern 3/4 × 1/3 = 1/4, dead bush the remaining 1/2,
            // and ifAir skips spots already filled.
            if (random.nextInt(4) == 0) {
                ifAir(level, position, Blocks.BROWN_MUSHROOM);
            } else if (random.nextInt(3) == 0) {
                ifAir(level, position, Blocks.FERN);
            } else {
                ifAir(level, position, Blocks.DEAD_BUSH);
            }
        }
    }

    /**
     * Returns any living bear within 38 blocks of the center, so repeated calls do not add a
     * second boss; otherwise the new bear is placed at the block center, 0.08 above center.y,
     * which is one above the inner floor.
     */
    public static WelveniaAncientBearEntity spawnBoss(ServerLevel level, BlockPos center) {
        for (WelveniaAncientBearEntity existing : level.getEntitiesOfClass(
                WelveniaAncientBearEntity.class,
                new AABB(center).inflate(RADIUS + 4.0D))) {
            if (existing.isAlive()) {
                return existing;
            }
        }

        WelveniaAncientBearEntity bear = new WelveniaAncientBearEntity(Welvenia.ANCIENT_BEAR_ENTITY.get(), level);
        bear.setPos(center.getX() + 0.5D, center.getY() + 0.08D, center.getZ() + 0.5D);
        // Binding happens before the entity is added to the world.
        bear.bindDen(center);
        level.addFreshEntity(bear);
        return bear;
    }

    /**
     * Changes only crying obsidian, so a missing or already converted anchor is left as it is;
     * both variants still block a new den at this spot.
     */
    public static void markDefeated(ServerLevel level, BlockPos center) {
        BlockPos anchor = anchor(center);
        if (level.getBlockState(anchor).is(Blocks.CRYING_OBSIDIAN)) {
            level.setBlock(anchor, Blocks.OBSIDIAN.defaultBlockState(), 3);
        }
    }

    /**
     * center.y - 1 is the inner floor block, so the anchor sits just beneath the surface.
     */
    private static BlockPos anchor(BlockPos center) {
        return center.below(2);
    }
}
