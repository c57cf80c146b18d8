/*
 * Carves a circular spider arena into the world around a surface point, decorates it with bone,
 * web and cocoon set pieces, and spawns a spider boss bound to its center. generateForPlayer picks
 * a center 72 blocks ahead of the player along the horizontal look direction, then calls generate
 * and spawnBoss in that order and sends the coordinates. generate reshapes the ground first,
 * because the later builders place blocks relative to floorY or to heightmap values read at that
 * moment. A crying obsidian block under the center records arena state in the world: isArenaActive
 * tests it and markDefeated turns it into plain obsidian.
 */
package org.welvenia.welvenia;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class WelveniaBoneSpiderHuntingGround {
    /**
     * Outer radius used by the perimeter spokes and the trophy gate, which sits at ARENA_RADIUS -
     * 9 south of center on the negative Z side.
     */
    public static final int ARENA_RADIUS = 42;
    /**
     * Columns closer than this get a coarse-dirt or podzol top, and columns farther out have their
     * floor raised one extra block.
     */
    public static final int COMBAT_CLEARING_RADIUS = 34;

    /**
     * Radius of the disc whose columns are filled, cut down and cleared by terraformArena.
     */
    private static final int TERRAFORM_RADIUS = 36;
    /**
     * Number of blocks set to air above each column's local floor, so the fight space is free of
     * trees and overhangs.
     */
    private static final int CLEAR_HEIGHT = 14;
    /**
     * Horizontal distance from the player to the arena center chosen by generateForPlayer.
     */
    private static final int TEST_DISTANCE = 72;
    private static final int SAFE_COMBAT_RADIUS = 20;

    private WelveniaBoneSpiderHuntingGround() {
    }

    /**
     * Returns the spawned spider so the caller can track it. The arena is built before the spider
     * spawns, so the spider lands on the flattened floor.
     */
    public static WelveniaForestSpiderEntity generateForPlayer(ServerPlayer player) {
        ServerLevel level = player.level();
        // Drops the vertical part of the look vector so pitch does not shorten or lengthen the
        // 72-block offset.
        Vec3 look = new Vec3(player.getLookAngle().x, 0.0, player.getLookAngle().z);
        // When the player looks almost straight up or down, the horizontal length falls below
        // about 0.03 and cannot be normalized, so positive Z is used instead.
        Vec3 direction = look.lengthSqr() < 0.001D ? new Vec3(0.0D, 0.0D, 1.0D) : look.normalize();
        Vec3 target = player.position().add(direction.scale(TEST_DISTANCE));
        // The heightmap value is the first free Y above the top non-leaf motion-blocking block, so
        // center is the standing position and center.getY() - 1 is the ground block.
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(target.x), (int) Math.floor(target.z));
        BlockPos center = new BlockPos((int) Math.floor(target.x), surfaceY, (int) Math.floor(target.z));

        generate(level, center);
        WelveniaForestSpiderEntity spider = spawnBoss(level, center);
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.hunting_ground_generated", center.getX(), center.getY(), center.getZ())));
        return spider;
    }

    public static void generate(ServerLevel level, BlockPos centerSurface) {
        RandomSource random = level.getRandom();
        // Top ground block under the center. Every builder below measures its fixed heights from
        // it.
        int floorY = centerSurface.getY() - 1;
        terraformArena(level, centerSurface, floorY, random);
        // Placed right after terraforming, two blocks below the standing position, which is one
        // block under the floor. No later builder writes to that column at that depth, so the
        // marker stays hidden under the center.
        level.setBlock(anchorBlock(centerSurface), Blocks.CRYING_OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
        buildCentralNest(level, centerSurface, floorY, random);
        buildPerimeter(level, centerSurface, floorY, random);
        buildTrophyGate(level, centerSurface, floorY);
        buildCocoonGrove(level, centerSurface, floorY, random);
        buildRuinedCamp(level, centerSurface, floorY);
        buildCorpsePits(level, centerSurface, floorY, random);
        buildVictimPosts(level, centerSurface, floorY);
        buildOuterWebBridges(level, centerSurface, floorY);
        scatterOuterRemains(level, centerSurface, floorY, random);
    }

    /**
     * Each column is handled independently. Its current height is read once from the heightmap
     * before any of its blocks change.
     */
    private static void terraformArena(ServerLevel level, BlockPos centerSurface, int floorY, RandomSource random) {
        for (int dx = -TERRAFORM_RADIUS; dx <= TERRAFORM_RADIUS; dx++) {
            for (int dz = -TERRAFORM_RADIUS; dz <= TERRAFORM_RADIUS; dz++) {
                double distance = Math.sqrt(dx * dx + dz * dz);
                if (distance > TERRAFORM_RADIUS) {
                    continue;
                }
                int x = centerSurface.getX() + dx;
                int z = centerSurface.getZ() + dz;
                // Two steps lift the rim: distance 30 gives floorY + 1 and distance 35 gives
                // floorY + 2, so the clearing sits in a shallow bowl.
                int localFloor = floorY + (distance > 29.0D ? 1 : 0) + (distance > COMBAT_CLEARING_RADIUS ? 1 : 0);
                int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                // Fills low columns with dirt up to the local floor. The loop does not run when
                // the terrain already reaches localFloor.
                for (int y = surface + 1; y <= localFloor; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
                }
                if (surface > localFloor) {
                    // Cuts high columns down to the local floor. Only terrain more than
                    // CLEAR_HEIGHT above the floor falls outside the clearing loop that follows.
                    for (int y = surface; y > localFloor; y--) {
                        level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
                for (int y = localFloor + 1; y <= localFloor + CLEAR_HEIGHT; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
                // The top block is changed only inside the clearing. Columns from 34 to 36 out
                // keep whatever is there, which is dirt wherever the fill ran.
                if (distance < 11.0D) {
                    level.setBlock(new BlockPos(x, localFloor, z), random.nextInt(5) == 0 ? Blocks.SOUL_SOIL.defaultBlockState() : Blocks.PODZOL.defaultBlockState(), Block.UPDATE_ALL);
                } else if (distance < COMBAT_CLEARING_RADIUS) {
                    level.setBlock(new BlockPos(x, localFloor, z), random.nextInt(4) == 0 ? Blocks.PODZOL.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    public static WelveniaForestSpiderEntity spawnBoss(ServerLevel level, BlockPos centerSurface) {
        WelveniaForestSpiderEntity spider = new WelveniaForestSpiderEntity(Welvenia.FOREST_SPIDER_ENTITY.get(), level);
        // Centers the spider on the block and lifts it 0.15 above the standing Y.
        spider.setPos(centerSurface.getX() + 0.5D, centerSurface.getY() + 0.15D, centerSurface.getZ() + 0.5D);
        spider.bindToHuntingGround(centerSurface);
        // Marks the mob persistent so it does not despawn while the arena waits for a player.
        spider.setPersistenceRequired();
        level.addFreshEntity(spider);
        return spider;
    }

    /**
     * Valid only when given the same center that generate received, because the anchor position is
     * derived from it.
     */
    public static boolean isArenaActive(ServerLevel level, BlockPos center) {
        return level.getBlockState(anchorBlock(center)).is(Blocks.CRYING_OBSIDIAN);
    }

    /**
     * Converts the anchor only while it is still crying obsidian, so repeat calls do nothing. A
     * removed or replaced anchor is left alone, and in either case isArenaActive then reports
     * false.
     */
    public static void markDefeated(ServerLevel level, BlockPos center) {
        BlockPos anchor = anchorBlock(center);
        if (level.getBlockState(anchor).is(Blocks.CRYING_OBSIDIAN)) {
            level.setBlock(anchor, Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static BlockPos anchorBlock(BlockPos centerSurface) {
        return new BlockPos(centerSurface.getX(), centerSurface.getY() - 2, centerSurface.getZ());
    }

    private static void buildCentralNest(ServerLevel level, BlockPos center, int floorY, RandomSource random) {
        // Places 32 blocks at random angles in a ring 7 to 14 blocks from center, one to three
        // blocks above the floor. About one in six is a bone block, and setBlock overwrites
        // whatever is there.
        for (int i = 0; i < 32; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double radius = 7.0D + random.nextDouble() * 7.0D;
            int x = center.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * radius);
            int y = floorY + 1 + random.nextInt(3);
            level.setBlock(new BlockPos(x, y, z), random.nextInt(6) == 0 ? Blocks.BONE_BLOCK.defaultBlockState() : Blocks.COBWEB.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Four fixed bone blocks with skulls, ten blocks out on each axis, frame the nest.
        for (int[] point : new int[][]{{10, 0}, {-10, 0}, {0, 10}, {0, -10}}) {
            BlockPos bone = new BlockPos(center.getX() + point[0], floorY + 1, center.getZ() + point[1]);
            level.setBlock(bone, Blocks.BONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(bone.above(), Blocks.SKELETON_SKULL.defaultBlockState(), Block.UPDATE_ALL);
            if ((point[0] + point[1]) % 20 == 0) {
                placeIfAir(level, bone.offset(1, 0, 0), Blocks.COBWEB.defaultBlockState());
            }
        }
    }

    private static void buildPerimeter(ServerLevel level, BlockPos center, int floorY, RandomSource random) {
        // Spokes are 22.5 degrees apart. The radius cycles 38, 39, 40 by spoke % 3, so spoke 0
        // stands 38 blocks east, outside the terraformed disc and on natural ground.
        for (int spoke = 0; spoke < 16; spoke++) {
            double angle = Math.PI * 2.0D * spoke / 16.0D;
            int radius = ARENA_RADIUS - 4 + (spoke % 3);
            int x = center.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * radius);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos base = new BlockPos(x, y, z);
            // Pillars are 3 to 5 blocks tall and alternate bone and web from a bone base. Even
            // spokes get a skull cap.
            int height = 3 + random.nextInt(3);
            for (int i = 0; i < height; i++) {
                level.setBlock(base.above(i), i % 2 == 0 ? Blocks.BONE_BLOCK.defaultBlockState() : Blocks.COBWEB.defaultBlockState(), Block.UPDATE_ALL);
            }
            if (spoke % 2 == 0) {
                level.setBlock(base.above(height), Blocks.SKELETON_SKULL.defaultBlockState(), Block.UPDATE_ALL);
            }
            // Adds three webs within plus or minus 3 blocks of each pillar, from ground level up
            // to two blocks above it, and only into air.
            for (int i = 0; i < 3; i++) {
                int webX = x + random.nextInt(7) - 3;
                int webZ = z + random.nextInt(7) - 3;
                int webY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, webX, webZ) + random.nextInt(3);
                placeIfAir(level, new BlockPos(webX, webY, webZ), Blocks.COBWEB.defaultBlockState());
            }
        }
    }

    private static void buildTrophyGate(ServerLevel level, BlockPos center, int floorY) {
        // Sets the gate plane at center.getZ() - 33. The towers at dx = plus or minus 6 are about
        // 33.5 out, where the floor is floorY + 1, so baseY = floorY + 2 is the first free block.
        int z = center.getZ() - ARENA_RADIUS + 9;
        int baseY = floorY + 2;
        int leftX = center.getX() - 6;
        int rightX = center.getX() + 6;
        buildBoneTower(level, new BlockPos(leftX, baseY, z), 7);
        buildBoneTower(level, new BlockPos(rightX, baseY, z), 7);
        for (int x = leftX + 1; x <= rightX - 1; x++) {
            // Skips the three middle blocks of the lintel at baseY + 6, leaving a gap above the
            // entrance.
            if (Math.abs(x - center.getX()) > 1) {
                level.setBlock(new BlockPos(x, baseY + 6, z), Blocks.BONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        level.setBlock(new BlockPos(leftX + 2, baseY + 5, z), Blocks.SKELETON_SKULL.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(new BlockPos(rightX - 2, baseY + 5, z), Blocks.SKELETON_SKULL.defaultBlockState(), Block.UPDATE_ALL);
        // Hangs webs at offsets -4, -2, 0, 2, 4. Integer division makes |x| / 3 equal 1 only at
        // plus or minus 4, so the outer two hang one block lower, at baseY + 3.
        for (int x = -4; x <= 4; x += 2) {
            placeIfAir(level, new BlockPos(center.getX() + x, baseY + 4 - Math.abs(x) / 3, z), Blocks.COBWEB.defaultBlockState());
        }
    }

    private static void buildBoneTower(ServerLevel level, BlockPos base, int height) {
        for (int i = 0; i < height; i++) {
            // Layers 2 and 5 use coarse dirt to band the column. The skull goes at
            // base.above(height), one block above the last layer.
            level.setBlock(base.above(i), i == 2 || i == 5 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.BONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        }
        level.setBlock(base.above(height), Blocks.SKELETON_SKULL.defaultBlockState(), Block.UPDATE_ALL);
        placeIfAir(level, base.offset(1, height - 2, 0), Blocks.COBWEB.defaultBlockState());
        placeIfAir(level, base.offset(-1, height - 3, 0), Blocks.COBWEB.defaultBlockState());
    }

    private static void buildCocoonGrove(ServerLevel level, BlockPos center, int floorY, RandomSource random) {
        // Five cocoons cluster 29 to 36 blocks west of center, mostly on the raised rim.
        int[][] positions = {{-31, -12}, {-34, -5}, {-32, 4}, {-29, 12}, {-36, 8}};
        for (int i = 0; i < positions.length; i++) {
            int x = center.getX() + positions[i][0];
            int z = center.getZ() + positions[i][1];
            // Uses the heightmap but never goes below floorY + 2. At (-34, -5), about 34.4 out,
            // the floor is floorY + 2 and the heightmap gives floorY + 3, which is chosen.
            int y = Math.max(floorY + 2, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
            // Odd indices get three wool layers and even ones get two. Indices 0 and 3 are light
            // gray and the rest white.
            int layers = 2 + (i % 2);
            for (int layer = 0; layer < layers; layer++) {
                level.setBlock(new BlockPos(x, y + layer, z), i % 3 == 0
                        ? BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("light_gray_wool")).defaultBlockState()
                        : BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("white_wool")).defaultBlockState(), Block.UPDATE_ALL);
            }
            // Only the middle cocoon is topped with a skull. The others get a web if the spot is
            // air.
            if (i == 2) {
                level.setBlock(new BlockPos(x, y + layers, z), Blocks.SKELETON_SKULL.defaultBlockState(), Block.UPDATE_ALL);
            } else {
                placeIfAir(level, new BlockPos(x, y + layers, z), Blocks.COBWEB.defaultBlockState());
            }
            placeIfAir(level, new BlockPos(x + 1, y + 1, z), Blocks.COBWEB.defaultBlockState());
            placeIfAir(level, new BlockPos(x - 1, y + 1, z), Blocks.COBWEB.defaultBlockState());
            if (random.nextBoolean()) {
                placeIfAir(level, new BlockPos(x, y + 1, z + 1), Blocks.COBWEB.defaultBlockState());
            }
        }
    }

    private static void buildRuinedCamp(ServerLevel level, BlockPos center, int floorY) {
        // The camp origin is about 34.8 blocks out, on the highest rim step, yet every block uses
        // the fixed y = floorY + 2, so some camp blocks replace ground rather than rest on it.
        int originX = center.getX() + 27;
        int originZ = center.getZ() - 22;
        int y = floorY + 2;
        for (int x = -3; x <= 3; x++) {
            for (int z = -1; z <= 1; z++) {
                // Keeps only the middle row at the x = plus or minus 3 ends and skips cells whose
                // |x| + |z| is a multiple of 4. Within this 7 by 3 area that also leaves the
                // center (0, 0) empty.
                if (Math.abs(x) == 3 && z != 0 || (Math.abs(x) + Math.abs(z)) % 4 == 0) {
                    continue;
                }
                level.setBlock(new BlockPos(originX + x, y, originZ + z), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        level.setBlock(new BlockPos(originX - 4, y, originZ), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(new BlockPos(originX + 4, y, originZ), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(new BlockPos(originX - 2, y + 1, originZ - 2), Blocks.OAK_FENCE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(new BlockPos(originX + 2, y + 1, originZ - 2), Blocks.OAK_FENCE.defaultBlockState(), Block.UPDATE_ALL);
        // A coal block at +4 Z with cobblestone on all four sides forms the fire pit.
        level.setBlock(new BlockPos(originX, y, originZ + 4), Blocks.COAL_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(new BlockPos(originX + 1, y, originZ + 4), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(new BlockPos(originX - 1, y, originZ + 4), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(new BlockPos(originX, y, originZ + 3), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(new BlockPos(originX, y, originZ + 5), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(new BlockPos(originX, y + 1, originZ - 2), Blocks.SKELETON_SKULL.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(new BlockPos(originX + 1, y + 1, originZ - 2), Blocks.BONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        placeIfAir(level, new BlockPos(originX - 3, y + 1, originZ), Blocks.COBWEB.defaultBlockState());
        placeIfAir(level, new BlockPos(originX + 3, y + 1, originZ + 1), Blocks.COBWEB.defaultBlockState());
        placeIfAir(level, new BlockPos(originX + 2, y + 2, originZ), Blocks.COBWEB.defaultBlockState());
    }

    private static void buildCorpsePits(ServerLevel level, BlockPos center, int floorY, RandomSource random) {
        // Both pits are about 32.5 and 33.2 blocks out, where the floor top is floorY + 1, so the
        // disc replaces surface blocks instead of floating.
        buildCorpsePit(level, center.offset(24, 0, 22), floorY, random);
        buildCorpsePit(level, center.offset(-23, 0, 24), floorY, random);
    }

    private static void buildCorpsePit(ServerLevel level, BlockPos center, int floorY, RandomSource random) {
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // The test dx*dx + dz*dz <= 10 keeps (3, 1) and (1, 3) but drops (3, 2) and the
                // corners, giving a rough disc. About one block in three is soul soil.
                if (dx * dx + dz * dz <= 10) {
                    level.setBlock(new BlockPos(center.getX() + dx, floorY + 1, center.getZ() + dz), random.nextInt(3) == 0 ? Blocks.SOUL_SOIL.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        int[][] remains = {{-2, 0}, {2, 1}, {0, -2}, {1, 2}, {-1, 2}};
        for (int i = 0; i < remains.length; i++) {
            // Indices 0 and 3, at (-2, 0) and (1, 2), get skulls and the rest get bone blocks, one
            // layer above the pit.
            level.setBlock(new BlockPos(center.getX() + remains[i][0], floorY + 2, center.getZ() + remains[i][1]), i % 3 == 0 ? Blocks.SKELETON_SKULL.defaultBlockState() : Blocks.BONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Subtracting center.getY() turns the relative offset into the absolute height floorY + 2,
        // because offset only adds to the pit center's own Y.
        placeIfAir(level, center.offset(3, floorY + 2 - center.getY(), 0), Blocks.COBWEB.defaultBlockState());
    }

    private static void buildVictimPosts(ServerLevel level, BlockPos center, int floorY) {
        int[][] posts = {{31, 12}, {15, 33}, {-13, 34}, {-34, -17}};
        for (int i = 0; i < posts.length; i++) {
            int x = center.getX() + posts[i][0];
            int z = center.getZ() + posts[i][1];
            // Each post starts at the current free block on its column, so it follows the terrain
            // left by earlier steps.
            BlockPos base = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            level.setBlock(base, Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(base.above(), Blocks.OAK_FENCE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(base.above(2), Blocks.OAK_FENCE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(base.above(3), Blocks.SKELETON_SKULL.defaultBlockState(), Block.UPDATE_ALL);
            placeIfAir(level, base.offset(1, 2, 0), Blocks.COBWEB.defaultBlockState());
            // Even-indexed posts get a second web on the negative X side, one block up.
            if (i % 2 == 0) {
                placeIfAir(level, base.offset(-1, 1, 0), Blocks.COBWEB.defaultBlockState());
            }
        }
    }

    private static void buildOuterWebBridges(ServerLevel level, BlockPos center, int floorY) {
        // Each start pairs with the end at the same index. Both sit 4 to 6 blocks above the center
        // standing height, spanning the rim above the floor.
        BlockPos[] starts = {
                center.offset(-34, 4, -5),
                center.offset(-30, 5, 12),
                center.offset(25, 5, -25),
                center.offset(32, 4, 10)
        };
        BlockPos[] ends = {
                center.offset(-18, 6, -29),
                center.offset(-10, 5, 34),
                center.offset(8, 6, -34),
                center.offset(18, 5, 31)
        };
        for (int i = 0; i < starts.length; i++) {
            placeWebLine(level, starts[i], ends[i]);
        }
    }

    private static void placeWebLine(ServerLevel level, BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dy = to.getY() - from.getY();
        int dz = to.getZ() - from.getZ();
        // The step count is the largest axis difference. For the first bridge, dx 16, dy 2 and dz
        // -24 give 24 steps.
        int steps = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        // Identical endpoints would make the step count zero and divide by zero below, so no web
        // is placed.
        if (steps <= 0) {
            return;
        }
        // Samples every second step, leaving one-block gaps. The end point is reached only when
        // the step count is even: 24 steps give 13 webs, and at i = 12 the web sits at offset (8,
        // 1, -12).
        for (int i = 0; i <= steps; i += 2) {
            double t = (double) i / steps;
            int x = from.getX() + (int) Math.round(dx * t);
            int y = from.getY() + (int) Math.round(dy * t);
            int z = from.getZ() + (int) Math.round(dz * t);
            placeIfAir(level, new BlockPos(x, y, z), Blocks.COBWEB.defaultBlockState());
        }
    }

    private static void scatterOuterRemains(ServerLevel level, BlockPos center, int floorY, RandomSource random) {
        // Makes 34 attempts at random angles 24 to 37 blocks from center, at floorY + 2 or floorY
        // + 3. Spots already solid, as on the highest rim step, are skipped.
        for (int i = 0; i < 34; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double radius = 24.0D + random.nextDouble() * 13.0D;
            int x = center.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = center.getZ() + (int) Math.round(Math.sin(angle) * radius);
            int y = floorY + 2 + random.nextInt(2);
            // Values 0 to 3 place a web (4 in 8), 4 to 6 a bone block (3 in 8) and 7 a skull (1 in
            // 8).
            int choice = random.nextInt(8);
            if (choice <= 3) {
                placeIfAir(level, new BlockPos(x, y, z), Blocks.COBWEB.defaultBlockState());
            } else if (choice <= 6) {
                placeIfAir(level, new BlockPos(x, y, z), Blocks.BONE_BLOCK.defaultBlockState());
            } else {
                placeIfAir(level, new BlockPos(x, y, z), Blocks.SKELETON_SKULL.defaultBlockState());
            }
        }
    }

    /**
     * Lets decoration fill gaps without overwriting terrain or the pieces built by earlier steps.
     */
    private static void placeIfAir(ServerLevel level, BlockPos pos, BlockState state) {
        if (level.getBlockState(pos).isAir()) {
            level.setBlock(pos, state, Block.UPDATE_ALL);
        }
    }
}
