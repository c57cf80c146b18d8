/*
 * Builds and tracks a boss arena in a server world. generateForPlayer picks a spot 78 blocks along
 * the player's horizontal look direction and rejects it if the ground has fluid, is too uneven or
 * already holds an anchor mark. Otherwise it terraforms a circular pad, places structures laid out
 * in arena-local offsets through at(), and spawns the boss. The state that the generator, spawner
 * and defeat logic share is the anchor block three below the center: crying obsidian while the
 * arena is active and obsidian after markDefeated. Decoration draws from a random source seeded by
 * world seed and position, so the same spot yields the same layout.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WelveniaAncientArmorBattlefield {
    /**
     * Radius of the circular pad that terraform flattens; isSafeTerrain samples within the same
     * circle.
     */
    public static final int RADIUS = 38;
    /**
     * Used only as the outer edge of the second ground ring in terraform (between 10 and 23 blocks
     * out).
     */
    private static final int COMBAT_CLEAR_RADIUS = 23;
    /**
     * Horizontal distance from the player to the arena center.
     */
    private static final int TEST_DISTANCE = 78;
    /**
     * Number of layers above the floor that terraform sets to air.
     */
    private static final int CLEAR_HEIGHT = 19;

    private WelveniaAncientArmorBattlefield() {
    }

    /**
     * Returns an already living lord within 150 blocks of the player's box if there is one, null
     * after sending a message when the site is unusable, or else the newly spawned lord.
     */
    public static WelveniaArmorLordEntity generateForPlayer(ServerPlayer player) {
        ServerLevel level = player.level();
        for (WelveniaArmorLordEntity lord : level.getEntitiesOfClass(
                WelveniaArmorLordEntity.class,
                player.getBoundingBox().inflate(150.0D))) {
            if (lord.isAlive()) {
                player.sendSystemMessage(WelveniaText.rewrite(Component.translatable(
                        "message.welvenia.ancient_armor_arena_existing")));
                return lord;
            }
        }

        // The vertical part is dropped so that looking up or down does not shorten the 78-block
        // horizontal offset.
        Vec3 look = new Vec3(player.getLookAngle().x, 0.0D, player.getLookAngle().z);
        // When looking almost straight up or down (squared length below 0.001), the direction
        // falls back to +Z.
        Vec3 direction = look.lengthSqr() < 0.001D ? new Vec3(0.0D, 0.0D, 1.0D) : look.normalize();
        Vec3 desired = player.position().add(direction.scale(TEST_DISTANCE));

        // floor rather than a cast, so negative coordinates round downward, e.g. -3.2 becomes -4,
        // not -3.
        int targetX = (int) Math.floor(desired.x);
        int targetZ = (int) Math.floor(desired.z);
        // The result is the first layer above natural ground, which becomes the arena center's Y.
        int targetY = naturalGroundY(level, targetX, targetZ);
        if (targetY == Integer.MIN_VALUE) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.ancient_armor_arena_terrain")));
            return null;
        }

        BlockPos pos = new BlockPos(targetX, targetY, targetZ);
        // Both marks are rejected, so an active arena and a defeated one block a rebuild at the
        // same spot.
        if (level.getBlockState(anchor(pos)).is(Blocks.CRYING_OBSIDIAN) || level.getBlockState(anchor(pos)).is(Blocks.OBSIDIAN)) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.ancient_armor_arena_used")));
            return null;
        }

        if (!isSafeTerrain(level, pos)) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.ancient_armor_arena_terrain")));
            return null;
        }

        // The boss is spawned only after the structures, so it stands on the finished floor.
        generate(level, pos, direction);
        WelveniaArmorLordEntity lord = spawnBoss(level, pos);
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable(
                "message.welvenia.ancient_armor_arena_generated",
                pos.getX(),
                pos.getY(),
                pos.getZ())));
        return lord;
    }

    /**
     * Uses +Z as forward, so in at() front offsets map to +Z and right offsets to +X.
     */
    public static void generate(ServerLevel level, BlockPos pos) {
        generate(level, pos, new Vec3(0.0D, 0.0D, 1.0D));
    }

    private static void generate(ServerLevel level, BlockPos pos, Vec3 forward) {
        // The seed mixes world seed and packed position, so regenerating at the same position
        // repeats every random choice.
        RandomSource random = RandomSource.create(level.getSeed() ^ pos.asLong() ^ 0x41A24B5DL);
        terraform(level, pos, forward, random);
        // Set after terraform, whose fill loop can reach this depth when the surface lies below
        // the anchor and would replace it with cobbled deepslate.
        level.setBlock(anchor(pos), Blocks.CRYING_OBSIDIAN.defaultBlockState(), 3);
        // Every builder runs after terraform so that its air clearing does not erase them.
        buildCentralSeal(level, pos, forward);
        buildFortressGate(level, pos, forward, random);
        buildBrokenCurtainWalls(level, pos, forward, random);
        buildCornerTowers(level, pos, forward, random);
        buildSoulBraziers(level, pos, forward);
        buildWarGraves(level, pos, forward, random);
        buildBattleRemains(level, pos, forward, random);
        buildApproach(level, pos, forward, random);
    }

    /**
     * Samples a 5-block grid (offsets -38, -33 … 37) inside the circle. A sample fails on fluid,
     * missing ground, or a height more than 11 from the center, e.g. a base of 70 against a sample
     * of 82 differs by 12 and is rejected.
     */
    private static boolean isSafeTerrain(ServerLevel level, BlockPos center) {
        int baseY = center.getY();
        for (int x = -RADIUS; x <= RADIUS; x += 5) {
            for (int z = -RADIUS; z <= RADIUS; z += 5) {
                if (x * x + z * z > RADIUS * RADIUS) {
                    continue;
                }
                int y = naturalGroundY(level, center.getX() + x, center.getZ() + z);
                if (y == Integer.MIN_VALUE || Math.abs(y - baseY) > 11) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Scans down from the top non-leaf motion-blocking block for up to 48 blocks, clamped to the
     * world floor. Other blocks such as logs are passed over. Returns the layer above the first
     * listed natural block, or Integer.MIN_VALUE when fluid comes first or nothing matches.
     */
    private static int naturalGroundY(ServerLevel level, int x, int z) {
        // getHeight gives the layer above the top block, hence the -1.
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        for (int y = surface; y >= Math.max(level.getMinY(), surface - 48); y--) {
            BlockState state = level.getBlockState(new BlockPos(x, y, z));
            if (!state.getFluidState().isEmpty()) {
                return Integer.MIN_VALUE;
            }
            if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT)
                    || state.is(Blocks.PODZOL) || state.is(Blocks.ROOTED_DIRT) || state.is(Blocks.MOSS_BLOCK)
                    || state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE) || state.is(Blocks.COBBLED_DEEPSLATE)
                    || state.is(Blocks.GRAVEL) || state.is(Blocks.SAND) || state.is(Blocks.MUD)
                    || state.is(Blocks.SNOW_BLOCK)) {
                return y + 1;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * For each column in the circle it raises low ground, cuts high ground, clears headroom and
     * lays one floor block at center.y - 1, the layer just under the center.
     */
    private static void terraform(ServerLevel level, BlockPos center, Vec3 forward, RandomSource random) {
        int targetY = center.getY() - 1;
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                double distance = Math.sqrt(x * x + z * z);
                if (distance > RADIUS) {
                    continue;
                }
                int worldX = center.getX() + x;
                int worldZ = center.getZ() + z;
                int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, worldX, worldZ) - 1;
                // Columns lower than the floor are filled up to it with cobbled deepslate.
                for (int y = surface + 1; y <= targetY; y++) {
                    level.setBlock(new BlockPos(worldX, y, worldZ), Blocks.COBBLED_DEEPSLATE.defaultBlockState(), 3);
                }
                // Columns higher than the floor are cut down; the floor layer itself is replaced
                // below.
                if (surface > targetY) {
                    for (int y = surface; y > targetY; y--) {
                        level.setBlock(new BlockPos(worldX, y, worldZ), Blocks.AIR.defaultBlockState(), 3);
                    }
                }
                // The heightmap ignores leaves, so this fixed-height clear is what removes foliage
                // and anything else within 19 layers of the floor.
                for (int y = targetY + 1; y <= targetY + CLEAR_HEIGHT; y++) {
                    level.setBlock(new BlockPos(worldX, y, worldZ), Blocks.AIR.defaultBlockState(), 3);
                }

                Block ground;
                // The inner ring uses a position pattern and draws no random numbers:
                // floorMod(3x+5z, 11), e.g. (0,0) gives 0 and chiseled deepslate, and (1,2) gives
                // 13 mod 11 = 2 and deepslate.
                if (distance <= 10.0D) {
                    int roll = Math.floorMod(x * 3 + z * 5, 11);
                    ground = roll == 0 ? Blocks.CHISELED_DEEPSLATE : (roll <= 2 ? Blocks.DEEPSLATE : Blocks.COBBLED_DEEPSLATE);
                } else if (distance <= COMBAT_CLEAR_RADIUS) {
                    // 1 in 12 gravel, 2 in 12 deepslate, the rest cobbled deepslate.
                    int roll = random.nextInt(12);
                    ground = roll == 0 ? Blocks.GRAVEL : (roll <= 2 ? Blocks.DEEPSLATE : Blocks.COBBLED_DEEPSLATE);
                } else if (distance <= 31.0D) {
                    int roll = random.nextInt(10);
                    // 2 in 10 soul soil, 2 in 10 gravel, the rest cobbled deepslate.
                    ground = roll <= 1 ? Blocks.SOUL_SOIL : (roll <= 3 ? Blocks.GRAVEL : Blocks.COBBLED_DEEPSLATE);
                } else {
                    // Outermost ring: 1 in 4 gravel, otherwise coarse dirt.
                    ground = random.nextInt(4) == 0 ? Blocks.GRAVEL : Blocks.COARSE_DIRT;
                }
                level.setBlock(new BlockPos(worldX, targetY, worldZ), ground.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Lays a 17-block cross along both local axes in the floor layer, with chiseled ends at ±8 and
     * crying obsidian at the four (±6, ±6) points.
     */
    private static void buildCentralSeal(ServerLevel level, BlockPos center, Vec3 forward) {
        int y = center.getY() - 1;
        for (int d = -8; d <= 8; d++) {
            putFloor(level, at(center, forward, d, 0, -1), Math.abs(d) == 8 ? Blocks.CHISELED_DEEPSLATE : Blocks.DEEPSLATE);
            putFloor(level, at(center, forward, 0, d, -1), Math.abs(d) == 8 ? Blocks.CHISELED_DEEPSLATE : Blocks.DEEPSLATE);
        }
        for (int right : new int[] { -6, 6 }) {
            for (int forwardOffset : new int[] { -6, 6 }) {
                level.setBlock(at(center, forward, right, forwardOffset, -1), Blocks.CRYING_OBSIDIAN.defaultBlockState(), 3);
            }
        }
        // Replaces the plain deepslate the cross put at the center; world coordinates match
        // at(center, forward, 0, 0, -1).
        level.setBlock(new BlockPos(center.getX(), y, center.getZ()), Blocks.CHISELED_DEEPSLATE.defaultBlockState(), 3);
    }

    /**
     * Negative front points back toward where the player stood, so the gate at front -31 faces the
     * approach.
     */
    private static void buildFortressGate(ServerLevel level, BlockPos center, Vec3 forward, RandomSource random) {
        for (int side : new int[] { -1, 1 }) {
            int right = side * 10;
            for (int dr = -2; dr <= 2; dr++) {
                for (int df = -2; df <= 2; df++) {
                    // A 5x5 footprint without its four corners (2²+2² = 8 > 6), giving 21 columns
                    // per pillar at right ±10, each 7 to 10 tall.
                    if (dr * dr + df * df > 6) {
                        continue;
                    }
                    int height = 7 + random.nextInt(4);
                    for (int y = 0; y < height; y++) {
                        Block pillar = y % 4 == 0 ? Blocks.DEEPSLATE : Blocks.COBBLED_DEEPSLATE;
                        set(level, at(center, forward, right + dr, -31 + df, y), pillar);
                    }
                }
            }
            // Iron bar posts at right ±7, one block inside the gate line, from 1 to 7 above the
            // floor.
            for (int y = 1; y <= 7; y++) {
                set(level, at(center, forward, side * 7, -30, y), Blocks.IRON_BARS);
            }
        }
        // A broken lintel only where |right| > 2, leaving the middle open; the height alternates
        // by parity, e.g. right 3 sits at 9 and right 4 at 8.
        for (int right = -6; right <= 6; right++) {
            if (Math.abs(right) > 2) {
                set(level, at(center, forward, right, -31, 8 + Math.abs(right) % 2), Blocks.COBBLED_DEEPSLATE);
            }
        }
    }

    /**
     * Side walls at right ±31 for front -20..20, leaving a gap where |front| < 5 and dropping each
     * front step with a 1-in-9 chance. Each side column gets its own height of 2 to 4.
     */
    private static void buildBrokenCurtainWalls(ServerLevel level, BlockPos center, Vec3 forward, RandomSource random) {
        for (int f = -20; f <= 20; f++) {
            if (Math.abs(f) < 5 || random.nextInt(9) == 0) {
                continue;
            }
            for (int side : new int[] { -1, 1 }) {
                int height = 2 + random.nextInt(3);
                for (int y = 0; y < height; y++) {
                    Block wall = y == 0 ? Blocks.DEEPSLATE : Blocks.COBBLED_DEEPSLATE;
                    set(level, at(center, forward, side * 31, f, y), wall);
                }
            }
        }
        // Back wall at front 30 with the same central gap; each column is dropped with a 1-in-12
        // chance.
        for (int right = -20; right <= 20; right++) {
            if (Math.abs(right) < 5 || random.nextInt(12) == 0) {
                continue;
            }
            int height = 2 + random.nextInt(3);
            for (int y = 0; y < height; y++) {
                set(level, at(center, forward, right, 30, y), Blocks.COBBLED_DEEPSLATE);
            }
        }
    }

    /**
     * Each corner tower is a hollow 5x5 ring, where only cells with |dr| or |df| equal to 2 are
     * built, giving 16 columns.
     */
    private static void buildCornerTowers(ServerLevel level, BlockPos center, Vec3 forward, RandomSource random) {
        for (int[] corner : new int[][] { { -25, -22 }, { 25, -22 }, { -25, 22 }, { 25, 22 } }) {
            int height = 6 + random.nextInt(4);
            for (int dr = -2; dr <= 2; dr++) {
                for (int df = -2; df <= 2; df++) {
                    if (Math.abs(dr) != 2 && Math.abs(df) != 2) {
                        continue;
                    }
                    // Each column loses 0 to 2 blocks from the tower's 6 to 9 height, giving a
                    // ragged top.
                    int towerHeight = height - random.nextInt(3);
                    for (int y = 0; y < towerHeight; y++) {
                        set(level, at(center, forward, corner[0] + dr, corner[1] + df, y), y % 5 == 0 ? Blocks.DEEPSLATE : Blocks.COBBLED_DEEPSLATE);
                    }
                }
            }
        }
    }

    /**
     * Six fixed braziers, each a chiseled base on the first layer above the floor, soul soil, and
     * a soul campfire on top; no random draws.
     */
    private static void buildSoulBraziers(ServerLevel level, BlockPos center, Vec3 forward) {
        for (int[] brazier : new int[][] { { -22, -12 }, { 22, -12 }, { -22, 12 }, { 22, 12 }, { -16, 24 }, { 16, 24 } }) {
            BlockPos base = at(center, forward, brazier[0], brazier[1], 0);
            set(level, base, Blocks.CHISELED_DEEPSLATE);
            set(level, base.above(), Blocks.SOUL_SOIL);
            set(level, base.above(2), Blocks.SOUL_CAMPFIRE);
        }
    }

    /**
     * Two grave fields, one on each side, at right ±25, ±27, ±29 and ±31. Fronts run -14..14 in
     * steps of 7, shifted by 2 on odd rows; positions beyond a radius of 36 are skipped.
     */
    private static void buildWarGraves(ServerLevel level, BlockPos center, Vec3 forward, RandomSource random) {
        for (int side : new int[] { -1, 1 }) {
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 5; col++) {
                    int right = side * (25 + row * 2);
                    int front = -14 + col * 7 + (row % 2) * 2;
                    if (right * right + front * front > 36 * 36) {
                        continue;
                    }
                    BlockPos base = at(center, forward, right, front, 0);
                    // Half the graves get a base block; the marker at the next layer is iron bars
                    // 1 time in 4, else deepslate, with an extra bar 1 time in 3.
                    if (random.nextBoolean()) {
                        set(level, base, Blocks.COBBLED_DEEPSLATE);
                    }
                    set(level, base.above(), random.nextInt(4) == 0 ? Blocks.IRON_BARS : Blocks.DEEPSLATE);
                    if (random.nextInt(3) == 0) {
                        set(level, base.above(2), Blocks.IRON_BARS);
                    }
                }
            }
        }
    }

    /**
     * 24 attempts on a ring 25 to 33 blocks out; skipped attempts are not retried.
     */
    private static void buildBattleRemains(ServerLevel level, BlockPos center, Vec3 forward, RandomSource random) {
        for (int i = 0; i < 24; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double radius = 25.0D + random.nextDouble() * 8.0D;
            int right = (int) Math.round(Math.cos(angle) * radius);
            int front = (int) Math.round(Math.sin(angle) * radius);
            // Keeps the gate opening clear, e.g. angle 3π/2 with radius 30 gives front -30 and
            // right 0 and is skipped.
            if (front < -27 && Math.abs(right) < 12) {
                continue;
            }
            BlockPos base = at(center, forward, right, front, 0);
            if (random.nextBoolean()) {
                set(level, base, Blocks.OAK_LOG);
                if (random.nextBoolean()) {
                    set(level, base.above(), Blocks.OAK_LOG);
                }
            } else {
                set(level, base, Blocks.IRON_BARS);
                if (random.nextInt(3) == 0) {
                    set(level, base.above(), Blocks.IRON_BARS);
                }
            }
        }
    }

    /**
     * Paves the floor from the gate (front -29) to front -10. It is 9 wide for fronts below -24
     * and 7 wide after that.
     */
    private static void buildApproach(ServerLevel level, BlockPos center, Vec3 forward, RandomSource random) {
        for (int f = -29; f <= -10; f++) {
            int width = f < -24 ? 4 : 3;
            for (int right = -width; right <= width; right++) {
                // 1 in 8 gravel, else 1 in 6 deepslate; the second draw happens only when the
                // first roll is not 0.
                Block block = random.nextInt(8) == 0 ? Blocks.GRAVEL : (random.nextInt(6) == 0 ? Blocks.DEEPSLATE : Blocks.COBBLED_DEEPSLATE);
                putFloor(level, at(center, forward, right, f, -1), block);
            }
        }
    }

    /**
     * Returns the first living lord within 40 blocks of the center instead of adding another;
     * otherwise spawns one bound to this center and marked persistent, so it is not despawned.
     */
    public static WelveniaArmorLordEntity spawnBoss(ServerLevel level, BlockPos center) {
        List<WelveniaArmorLordEntity> existing = level.getEntitiesOfClass(
                WelveniaArmorLordEntity.class,
                new AABB(center).inflate(40.0D));
        for (WelveniaArmorLordEntity lord : existing) {
            if (lord.isAlive()) {
                return lord;
            }
        }

        WelveniaArmorLordEntity lord = new WelveniaArmorLordEntity(Welvenia.ANCIENT_ARMOR_LORD_ENTITY.get(), level);
        // The +0.5 puts it in the middle of the center block.
        lord.setPos(center.getX() + 0.5D, center.getY() + 0.1D, center.getZ() + 0.5D);
        lord.bindToAncientBattlefield(center);
        lord.setPersistenceRequired();
        level.addFreshEntity(lord);
        return lord;
    }

    public static boolean isArenaActive(ServerLevel level, BlockPos center) {
        // Only crying obsidian counts as active; obsidian or any other block gives false.
        return level.getBlockState(anchor(center)).is(Blocks.CRYING_OBSIDIAN);
    }

    public static void markDefeated(ServerLevel level, BlockPos center) {
        BlockPos anchor = anchor(center);
        // Converts only an active anchor, leaving any other block alone; generateForPlayer then
        // refuses to build here again.
        if (level.getBlockState(anchor).is(Blocks.CRYING_OBSIDIAN)) {
            level.setBlock(anchor, Blocks.OBSIDIAN.defaultBlockState(), 3);
        }
    }

    // Maps arena-local offsets (right of, in front of and above the center) to a world position.
    private static BlockPos at(BlockPos center, Vec3 forward, int right, int front, int up) {
        Vec3 horizontalForward = new Vec3(forward.x, 0.0D, forward.z);
        Vec3 f = horizontalForward.lengthSqr() < 0.001D ? new Vec3(0.0D, 0.0D, 1.0D) : horizontalForward.normalize();
        // r is f turned a quarter turn, e.g. f = (0,0,1) gives r = (1,0,0) and f = (1,0,0) gives r
        // = (0,0,-1).
        Vec3 r = new Vec3(f.z, 0.0D, -f.x);
        double x = center.getX() + r.x * right + f.x * front;
        double z = center.getZ() + r.z * right + f.z * front;
        // For a direction of (0.6, 0, 0.8), right 10 and front 0 move x by 8 and z by -6. Off-axis
        // results are rounded, so neighbouring offsets can land on the same block.
        return new BlockPos((int) Math.round(x), center.getY() + up, (int) Math.round(z));
    }

    private static void set(ServerLevel level, BlockPos pos, Block block) {
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, block.defaultBlockState(), 3);
    }

    private static void putFloor(ServerLevel level, BlockPos pos, Block fallback) {
        // Writes unconditionally, replacing whatever ground terraform laid.
        level.setBlock(pos, fallback.defaultBlockState(), 3);
    }

    // Marker block below the arena: crying obsidian while active, obsidian once defeated.
    private static BlockPos anchor(BlockPos center) {
        // Two layers under the floor (floor at center.y - 1), so the marker sits hidden under the
        // arena surface.
        return center.below(3);
    }
}
