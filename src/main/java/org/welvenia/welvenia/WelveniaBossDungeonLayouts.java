/*
 * Builds block layouts for boss dungeons and turns them into loadable structure templates.
 * blueprint picks a Theme for the set name. build then fills an insertion-ordered position map
 * with an entry hall, a corridor and a round arena, using the put and box helpers. It also calls a
 * style-specific ornament for each ring post. Later writes to a position replace earlier ones, so
 * the call order in build decides the final shape. Two set names load saved structures, two take
 * their Blueprint from the Eremia and Nerakh dungeon classes, and template serialises any
 * Blueprint with positions raised one block, which entrance and center repeat for world
 * coordinates.
 */
package org.welvenia.welvenia;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Each instance is used once: blueprint creates one, runs build, and hands out its maps read-only.
 */
final class WelveniaBossDungeonLayouts {
    /**
     * Blueprint coordinates of the entry pad's open block; y 1 is the air layer just above the y 0
     * floor.
     */
    static final BlockPos ENTRY = new BlockPos(56, 1, 9);
    /**
     * Arena middle in blueprint coordinates; build measures its rings, floor cross and ring posts
     * from x 56, z 74.
     */
    static final BlockPos CENTER = new BlockPos(56, 1, 74);
    /**
     * RADIUS is the arena radius in blocks: floor reaches distance RADIUS + 1 and the perimeter
     * wall fills distances above RADIUS - 1, a band about two blocks thick.
     */
    static final int RADIUS = 34, GATE_Z = 41;

    /**
     * Block palette and style key for one dungeon; style selects the ornament case, feeds the
     * chest loot seed and turns on the extra veil floor pattern.
     */
    record Theme(Block floor, Block wall, Block trim, Block pillar, Block light, String style) {}
    /**
     * Positions are relative to the layout corner with y starting at -1; entities holds
     * block-entity tags keyed by the same positions as their blocks.
     */
    record Blueprint(Map<BlockPos, BlockState> blocks, Map<BlockPos, CompoundTag> entities) {}

    /**
     * Insertion-ordered so template emits blocks and assigns palette indices in a repeatable
     * order; overwriting a key keeps its original slot.
     */
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final Map<BlockPos, CompoundTag> entities = new HashMap<>();
    private final Theme theme;
    private WelveniaBossDungeonLayouts(Theme theme) { this.theme = theme; }

    /**
     * True for every name template can produce: the two saved-structure names, the twenty themed
     * names and the two delegated ones. A null name passes the equals calls and then throws
     * NullPointerException at the switch.
     */
    static boolean managed(String set) { return "first_contract_ballroom".equals(set) || "eclipse_observatory".equals(set) || switch (set) {
        case "lucerina_veil_trial", "bone_spider", "scarred_forest", "whisper_sanctum", "iron_pit", "sleepless_crypt", "dream_vault",
             "forgotten_armory", "flooded_sewer", "golden_garden", "deserter_citadel", "hunger_altar", "fallen_tribunal", "thorn_gallery",
             "oathbroken_barrows", "crimson_court", "hollow_archive", "pride_sanctum", "astral_observatory", "wrath_bastion", "abyssal_gate", "eremia_sanctuary" -> true;
        default -> false; }; }

    /**
     * Unknown names throw here. blueprint handles the two delegated names before this point, but
     * passing a saved-structure name to blueprint ends in this exception.
     */
    private static Theme theme(String set) { return switch (set) {
        case "lucerina_veil_trial" -> new Theme(Blocks.POLISHED_BLACKSTONE, Blocks.DEEPSLATE_BRICKS, Blocks.AMETHYST_BLOCK, Blocks.CRYING_OBSIDIAN, Blocks.SOUL_LANTERN, "veil");
        case "whisper_sanctum" -> new Theme(Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.NETHER_BRICKS, Blocks.RED_NETHER_BRICKS, Blocks.POLISHED_BLACKSTONE, Blocks.SHROOMLIGHT, "rose");
        case "iron_pit" -> new Theme(Blocks.PACKED_MUD, Blocks.MUD_BRICKS, Blocks.IRON_BLOCK, Blocks.DARK_OAK_LOG, Blocks.LANTERN, "orc");
        case "sleepless_crypt" -> new Theme(Blocks.DEEPSLATE_BRICKS, Blocks.POLISHED_DEEPSLATE, Blocks.CHISELED_DEEPSLATE, Blocks.COBBLED_DEEPSLATE, Blocks.SOUL_LANTERN, "crypt");
        case "dream_vault" -> new Theme(Blocks.CALCITE, Blocks.POLISHED_DEEPSLATE, Blocks.AMETHYST_BLOCK, Blocks.QUARTZ_PILLAR, Blocks.SEA_LANTERN, "moon");
        case "forgotten_armory" -> new Theme(Blocks.STONE_BRICKS, Blocks.DEEPSLATE_BRICKS, Blocks.CHISELED_STONE_BRICKS, Blocks.IRON_BLOCK, Blocks.SOUL_LANTERN, "armory");
        case "flooded_sewer" -> new Theme(Blocks.PRISMARINE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.COPPER_BLOCK.waxed().oxidized(), Blocks.CUT_COPPER.waxed().weathered(), Blocks.SEA_LANTERN, "sewer");
        case "golden_garden" -> new Theme(Blocks.SMOOTH_SANDSTONE, Blocks.CUT_SANDSTONE, Blocks.GOLD_BLOCK, Blocks.CHISELED_SANDSTONE, Blocks.GLOWSTONE, "sun");
        case "deserter_citadel" -> new Theme(Blocks.CRACKED_STONE_BRICKS, Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.DEEPSLATE_BRICKS, Blocks.LANTERN, "citadel");
        case "scarred_forest" -> new Theme(Blocks.PODZOL, Blocks.MOSSY_COBBLESTONE, Blocks.MOSS_BLOCK, Blocks.DARK_OAK_LOG, Blocks.SHROOMLIGHT, "forest");
        case "hunger_altar" -> new Theme(Blocks.POLISHED_BLACKSTONE, Blocks.CRIMSON_PLANKS, Blocks.NETHER_WART_BLOCK, Blocks.BASALT, Blocks.SHROOMLIGHT, "maw");
        case "fallen_tribunal" -> new Theme(Blocks.QUARTZ_BLOCK, Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.GOLD_BLOCK, Blocks.QUARTZ_PILLAR, Blocks.SEA_LANTERN, "wings");
        case "bone_spider" -> new Theme(Blocks.DEEPSLATE_TILES, Blocks.COBBLED_DEEPSLATE, Blocks.BONE_BLOCK, Blocks.DEEPSLATE_BRICKS, Blocks.SOUL_LANTERN, "spider");
        case "thorn_gallery" -> new Theme(Blocks.DEEPSLATE_TILES, Blocks.CALCITE, Blocks.STAINED_GLASS.pick(DyeColor.LIGHT_BLUE), Blocks.POLISHED_DEEPSLATE, Blocks.SEA_LANTERN, "mirror");
        case "oathbroken_barrows" -> new Theme(Blocks.POLISHED_DEEPSLATE, Blocks.DEEPSLATE_BRICKS, Blocks.CHISELED_DEEPSLATE, Blocks.IRON_BLOCK, Blocks.SOUL_LANTERN, "oaths");
        case "crimson_court" -> new Theme(Blocks.POLISHED_BLACKSTONE, Blocks.RED_NETHER_BRICKS, Blocks.GOLD_BLOCK, Blocks.NETHER_BRICKS, Blocks.SHROOMLIGHT, "blood");
        case "hollow_archive" -> new Theme(Blocks.DEEPSLATE_TILES, Blocks.POLISHED_DEEPSLATE, Blocks.AMETHYST_BLOCK, Blocks.BONE_BLOCK, Blocks.SOUL_LANTERN, "archive");
        case "pride_sanctum" -> new Theme(Blocks.SMOOTH_QUARTZ, Blocks.CALCITE, Blocks.GOLD_BLOCK, Blocks.QUARTZ_PILLAR, Blocks.SEA_LANTERN, "gilded");
        case "astral_observatory" -> new Theme(Blocks.DEEPSLATE_TILES, Blocks.POLISHED_DEEPSLATE, Blocks.COPPER_BLOCK.waxed().unaffected(), Blocks.QUARTZ_PILLAR, Blocks.SEA_LANTERN, "astral");
        case "wrath_bastion" -> new Theme(Blocks.POLISHED_BLACKSTONE, Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.RED_NETHER_BRICKS, Blocks.BASALT, Blocks.SHROOMLIGHT, "wrath");
        default -> throw new IllegalArgumentException("Unknown boss dungeon " + set); }; }

    private void put(int x, int y, int z, Block block) { put(x, y, z, block.defaultBlockState()); }
    /**
     * A later call for the same position replaces the stored state.
     */
    private void put(int x, int y, int z, BlockState state) { blocks.put(new BlockPos(x, y, z), state); }
    /**
     * Bounds are inclusive on all three axes; a reversed range such as x1 > x2 places nothing.
     */
    private void box(int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) put(x, y, z, block); }

    /**
     * Lays a floor at y 0 ringed by wall, backs it with wall at y -1 and fills 13 layers above
     * with air, erasing anything built there earlier; landing(43, 3, 69, 21) covers 27 by 19
     * columns.
     */
    private void landing(int x1, int z1, int x2, int z2) {
        for (int x = x1; x <= x2; x++) for (int z = z1; z <= z2; z++) {
            put(x, 0, z, x == x1 || x == x2 || z == z1 || z == z2 ? theme.wall : theme.floor);
            put(x, -1, z, theme.wall);
            for (int y = 1; y <= 13; y++) put(x, y, z, Blocks.AIR); } }

    /**
     * A 3 by 3 wall base on layers 1 and 2, pillar from 3 up to top, a 3 by 3 trim cap at top + 1
     * and the light at top + 2; with top 7 the light sits at y 9.
     */
    private void post(int x, int z, int top) {
        box(x - 1, 1, z - 1, x + 1, 2, z + 1, theme.wall); box(x, 3, z, x, top, z, theme.pillar);
        box(x - 1, top + 1, z - 1, x + 1, top + 1, z + 1, theme.trim); put(x, top + 2, z, theme.light); }

    /**
     * Spans the centre line x 56 at one z: pillars at 56 ± half up to height, a wall lintel across
     * them, a five-wide trim strip on top and a light hung just under the lintel's middle.
     */
    private void arch(int z, int half, int height) {
        for (int side : new int[]{-1, 1}) box(56 + side * half, 1, z, 56 + side * half, height, z, theme.pillar);
        box(56 - half, height, z, 56 + half, height, z, theme.wall); box(54, height + 1, z, 58, height + 1, z, theme.trim);
        put(56, height - 1, z, theme.light); }

    /**
     * Stores the tag under the chest's own y 1 key, so template finds it by the block's position
     * before raising it.
     */
    private void chest(int x, int z) {
        put(x, 1, z, Blocks.CHEST);
        CompoundTag tag = new CompoundTag(); tag.putString("id", "minecraft:chest");
        // For example the chest at x 47, z 14 gets 47 * 7349 + 14 * 197 = 348161 plus the style
        // string's hash, so the two chests and different themes get different seeds.
        tag.putString("LootTable", "minecraft:chests/simple_dungeon"); tag.putLong("LootTableSeed", x * 7349L + z * 197L + theme.style.hashCode());
        entities.put(new BlockPos(x, 1, z), tag); }

    /**
     * The builder is local and its maps are private, so the returned read-only views have no other
     * writer.
     */
    static Blueprint blueprint(String set) {
        if (set.equals("eremia_sanctuary")) return WelveniaEremiaDungeon.blueprint();
        if (set.equals("abyssal_gate")) return WelveniaNerakhDungeon.blueprint();
        WelveniaBossDungeonLayouts builder = new WelveniaBossDungeonLayouts(theme(set));
        builder.build();
        return new Blueprint(Collections.unmodifiableMap(builder.blocks), Collections.unmodifiableMap(builder.entities));
    }

    /**
     * Each step overwrites what earlier ones wrote; this is how the corridor landing and the gate
     * clearing cut through the arena wall.
     */
    private void build() {
        // Loop bounds are 56 ± 35 and 74 ± 35, the square enclosing every column within RADIUS +
        // 1.
        for (int x = 21; x <= 91; x++) for (int z = 39; z <= 109; z++) { double distance = Math.hypot(x - 56, z - 74);
            if (distance > RADIUS + 1) continue;
            // Trim goes where distance is within 0.42 of 25 or 9, giving two thin floor circles.
            put(x, -1, z, theme.wall); put(x, 0, z, Math.abs(distance - 25) < 0.42 || Math.abs(distance - 9) < 0.42 ? theme.trim : theme.floor);
            for (int y = 1; y <= 18; y++) put(x, y, z, Blocks.AIR);
            // Columns beyond RADIUS - 1 become a 7-high wall capped with trim; x 56, z 40 lies at
            // distance 34 and is wall until the corridor landing and the gate box replace it.
            if (distance > RADIUS - 1) for (int y = 1; y <= 7; y++) put(x, y, z, y == 7 ? theme.trim : theme.wall); }
        // Entry hall, wider second hall, then a corridor whose z range 17..48 runs into the arena
        // and opens its wall.
        landing(43, 3, 69, 21); landing(41, 22, 71, 37); landing(51, 17, 61, 48);
        for (int side : new int[]{-1, 1}) {
            // Side walls stand on the border columns of the first two landings (x 43/69, 41/71)
            // and on x 50/62 just outside the corridor.
            box(56 + side * 13, 1, 3, 56 + side * 13, 4, 21, theme.wall);
            box(56 + side * 15, 1, 22, 56 + side * 15, 4, 37, theme.wall);
            box(56 + side * 6, 1, 18, 56 + side * 6, 3, 39, theme.wall);
            // Clears the corridor walls over z 24..26 and 32..34, leaving two doorways into the
            // second hall.
            for (int z : new int[]{24, 32}) box(50, 1, z, 62, 4, z + 2, Blocks.AIR);
            // Posts stand one block inside the side walls: x offset 12 in the first hall (z < 22),
            // 14 in the second.
            for (int z : new int[]{6, 18, 25, 35}) post(56 + side * (z < 22 ? 12 : 14), z, 7);
            // Chests land at x 47 or 65, z 14, each with a short post two blocks nearer the entry.
            chest(56 + side * 9, 14); post(56 + side * 9, 12, 5); }
        // The gate box runs after the arches and stays between the z 40 arch's pillars at x 50 and
        // 62 and below its light at y 8, so it opens the arena without touching them.
        arch(4, 9, 8); arch(20, 5, 7); arch(40, 6, 9); box(51, 1, 38, 61, 6, 45, Blocks.AIR);
        // Twelve posts at 30-degree steps on radius 30; i 0 gives x 86, z 74, and post heights
        // cycle 9, 10, 11.
        for (int i = 0; i < 12; i++) { double a = Math.PI * i / 6; int x = 56 + (int) Math.round(Math.cos(a) * 30), z = 74 + (int) Math.round(Math.sin(a) * 30);
            // Only i 9 (x 56, z 44) has z below 47 within 10 of the centre line, so that gate-side
            // post is skipped.
            if (z >= 47 || Math.abs(x - 56) >= 10) { post(x, z, 9 + (i % 3)); ornament(x, z, i); } }
        for (int i = -4; i <= 4; i++) { put(56 + i, 0, 74, theme.trim); put(56, 0, 74 + i, theme.trim); }
        for (int x : new int[]{52, 60}) for (int z : new int[]{52, 96}) put(x, 0, z, Blocks.SEA_LANTERN);
        // Veil adds floor rings at distances 19 and 23 and a crying obsidian diamond of columns
        // with |dx| + |dz| = 7 round the centre, such as (49, 74) and (56, 81).
        if (theme.style.equals("veil")) {
            for (int x = 28; x <= 84; x++) for (int z = 46; z <= 102; z++) { double d = Math.hypot(x - 56, z - 74);
                if (Math.abs(d - 19) < .48 || Math.abs(d - 23) < .4) put(x, 0, z, Blocks.POLISHED_BLACKSTONE_BRICKS); }
            for (int side : new int[]{-1, 1}) for (int i = -7; i <= 7; i++) put(56 + side * (7 - Math.abs(i)), 0, 74 + i, Blocks.CRYING_OBSIDIAN);
        }
        // Runs last so the pad around ENTRY, x 52..60 and z 5..11, is floor with four open layers
        // whatever earlier steps put there.
        for (int x = 52; x <= 60; x++) for (int z = 5; z <= 11; z++) { put(x, 0, z, theme.floor); box(x, 1, z, x, 4, z, Blocks.AIR); } }

    /**
     * Runs after post, so shared positions take the ornament's block; every style returned by
     * theme has a case here.
     */
    private void ornament(int x, int z, int index) {
        switch (theme.style) {
            case "veil" -> { box(x - 2, 1, z - 2, x + 2, 2, z + 2, Blocks.DEEPSLATE_BRICKS); box(x - 1, 3, z, x + 1, 9, z, Blocks.CRYING_OBSIDIAN);
                box(x - 2, 5, z, x + 2, 7, z, Blocks.AMETHYST_BLOCK); box(x - 1, 5, z - 1, x + 1, 7, z - 1, Blocks.STAINED_GLASS.pick(DyeColor.PURPLE)); put(x, 10, z, Blocks.SOUL_LANTERN); }
            case "wrath" -> { box(x - 2, 1, z - 2, x + 2, 2, z + 2, Blocks.POLISHED_BLACKSTONE_BRICKS); box(x, 3, z, x, 10, z, Blocks.NETHERITE_BLOCK);
                box(x - 2, 7, z, x + 2, 7, z, Blocks.BONE_BLOCK); put(x, 11, z, Blocks.CHISELED_POLISHED_BLACKSTONE);
                for (int side : new int[]{-1, 1}) { box(x + side * 3, 2, z, x + side * 3, 8, z, Blocks.BASALT); put(x + side * 3, 9, z, Blocks.SHROOMLIGHT); }
                for (int y = -1; y <= 1; y++) put(x + y, 3, z - 1, Blocks.STAINED_GLASS.pick(DyeColor.RED)); }
            // Draws two radius-3 circles round (x, 7, z), copper in the x-y plane and quartz in
            // the z-y plane; at the shared top and bottom points quartz is written second and
            // wins.
            case "astral" -> { box(x - 2, 1, z - 2, x + 2, 2, z + 2, Blocks.POLISHED_DEEPSLATE); for (int i = 0; i < 32; i++) { double a = Math.PI * i / 16;
                    int yy = (int) Math.round(Math.cos(a) * 3), zz = (int) Math.round(Math.sin(a) * 3); put(x + yy, 7 + zz, z, Blocks.COPPER_BLOCK.waxed().unaffected()); put(x, 7 + zz, z + yy, Blocks.QUARTZ_BLOCK); }
                put(x, 7, z, Blocks.SEA_LANTERN); put(x, 11, z, Blocks.AMETHYST_BLOCK); for (int side : new int[]{-1, 1}) put(x + side * 2, 3, z, Blocks.LANTERN); }
            case "gilded" -> { box(x - 2, 1, z - 2, x + 2, 2, z + 2, Blocks.SMOOTH_QUARTZ); for (int side : new int[]{-1, 1}) box(x + side * 2, 3, z, x + side * 2, 9, z, Blocks.QUARTZ_PILLAR);
                box(x - 2, 10, z, x + 2, 10, z, Blocks.CHISELED_QUARTZ_BLOCK); box(x, 5, z, x, 8, z, Blocks.GOLD_BLOCK); put(x, 9, z, Blocks.SEA_LANTERN); }
            case "oaths" -> { box(x - 2, 1, z - 2, x + 2, 2, z + 2, Blocks.DEEPSLATE_TILES); box(x - 1, 3, z - 1, x + 1, 4, z + 1, Blocks.CHISELED_DEEPSLATE);
                box(x, 5, z, x, 10, z, Blocks.IRON_BLOCK); box(x - 2, 7, z, x + 2, 7, z, Blocks.IRON_BLOCK); put(x, 11, z, Blocks.SOUL_LANTERN); }
            case "blood" -> { for (int side : new int[]{-1, 1}) box(x + side * 3, 1, z, x + side * 3, 11, z, Blocks.NETHER_BRICKS); box(x - 3, 12, z, x + 3, 12, z, Blocks.GOLD_BLOCK);
                // The test xx² + (yy - 7)² < 13 makes a round window: the middle column spans y
                // 4..10, the columns at xx ±2 only y 5..9.
                for (int xx = -2; xx <= 2; xx++) for (int yy = 4; yy <= 10; yy++) if (xx * xx + (yy - 7) * (yy - 7) < 13) put(x + xx, yy, z, Blocks.STAINED_GLASS.pick(DyeColor.RED)); box(x - 2, 1, z - 2, x + 2, 1, z - 2, Blocks.CARPET.pick(DyeColor.RED)); }
            case "archive" -> { box(x - 3, 1, z, x + 3, 8, z + 1, Blocks.BOOKSHELF); for (int side : new int[]{-1, 1}) box(x + side * 4, 1, z, x + side * 4, 10, z, Blocks.BONE_BLOCK);
                box(x - 4, 10, z, x + 4, 10, z, Blocks.DEEPSLATE_BRICKS); put(x, 11, z, Blocks.SOUL_LANTERN); put(x, 6, z - 1, Blocks.AMETHYST_BLOCK); }
            // Cocoon layers are radius 1 at y 2 and 5 and radius 2 at y 3 and 4.
            case "spider" -> { box(x - 2, 1, z - 2, x + 2, 1, z + 2, Blocks.BONE_BLOCK); for (int yy = 2; yy <= 5; yy++) { int r = yy == 2 || yy == 5 ? 1 : 2;
                    box(x - r, yy, z - r, x + r, yy, z + r, Blocks.WOOL.pick(DyeColor.WHITE)); if (yy == 3) put(x, yy, z - 2, Blocks.BONE_BLOCK); }
                for (int side : new int[]{-1, 1}) put(x + side * 3, 2, z, Blocks.COBWEB); }
            // Trunk height 7, 8 or 9 follows the post index; leaves are set persistent so they do
            // not decay.
            case "forest" -> { int h = 7 + (index % 3); box(x - 1, 1, z - 1, x + 1, h, z + 1, Blocks.DARK_OAK_LOG); BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(BlockStateProperties.PERSISTENT, true);
                // The sphere test below 14 around (x, h, z) also covers the trunk, replacing its
                // top two log layers with leaves.
                for (int xx = -3; xx <= 3; xx++) for (int zz = -3; zz <= 3; zz++) for (int yy = h - 1; yy <= h + 2; yy++) if (xx * xx + zz * zz + (yy - h) * (yy - h) < 14) put(x + xx, yy, z + zz, leaves);
                box(x - 2, 1, z, x + 2, 1, z, Blocks.MOSSY_COBBLESTONE); }
            case "sewer" -> { box(x - 2, 1, z - 2, x + 2, 1, z + 2, Blocks.COPPER_BLOCK.waxed().oxidized()); box(x - 1, 2, z, x + 1, 6, z, Blocks.CUT_COPPER.waxed().weathered());
                // Swaps a 5 by 5 patch of floor for water at y 0, with wall beneath at y -1.
                box(x - 3, 6, z, x + 3, 7, z, Blocks.COPPER_BLOCK.waxed().oxidized()); for (int xx = -2; xx <= 2; xx++) for (int zz = -2; zz <= 2; zz++) { put(x + xx, -1, z + zz, theme.wall); put(x + xx, 0, z + zz, Blocks.WATER); } }
            case "crypt" -> { for (int side : new int[]{-1, 1}) { box(x + side * 2, 1, z - 1, x + side * 2, 3, z + 1, Blocks.CHISELED_DEEPSLATE); put(x + side * 2, 4, z, Blocks.SOUL_LANTERN); }
                box(x - 2, 1, z - 4, x + 2, 1, z - 2, Blocks.POLISHED_DEEPSLATE); }
            case "orc", "citadel" -> { for (int side : new int[]{-1, 1}) { box(x + side * 2, 1, z, x + side * 2, 6, z, Blocks.DARK_OAK_LOG); put(x + side * 2, 7, z, Blocks.IRON_BLOCK); }
                box(x - 3, 4, z, x + 3, 4, z, Blocks.DARK_OAK_PLANKS); box(x - 2, 2, z - 1, x + 2, 3, z - 1, theme.style.equals("orc") ? Blocks.WOOL.pick(DyeColor.RED) : Blocks.WOOL.pick(DyeColor.BLUE)); }
            case "armory" -> { box(x, 2, z - 1, x, 9, z + 1, Blocks.IRON_BLOCK); box(x - 3, 7, z, x + 3, 9, z, Blocks.DEEPSLATE_TILES); for (int side : new int[]{-1, 1}) box(x + side * 3, 6, z, x + side * 3, 10, z, Blocks.IRON_BLOCK); for (int yy = 2; yy <= 5; yy++) put(x + 2, yy, z, Blocks.IRON_CHAIN); }
            // Moon glazes only the columns at xx ±2 in purple; mirror fills all five in light
            // blue.
            case "moon", "mirror" -> { box(x - 3, 1, z, x - 3, 12, z, theme.pillar); box(x + 3, 1, z, x + 3, 12, z, theme.pillar); box(x - 3, 12, z, x + 3, 12, z, theme.trim);
                for (int xx = -2; xx <= 2; xx++) for (int yy = 3; yy <= 10; yy++) if (theme.style.equals("mirror") || Math.abs(xx) == 2) put(x + xx, yy, z, theme.style.equals("mirror") ? Blocks.STAINED_GLASS.pick(DyeColor.LIGHT_BLUE) : Blocks.STAINED_GLASS.pick(DyeColor.PURPLE)); put(x, 11, z, Blocks.AMETHYST_BLOCK); }
            // Integer division steps the sides out as they rise: offset 1 for y 1..3, 2 for y
            // 4..7, 3 at y 8.
            case "rose" -> { for (int side : new int[]{-1, 1}) for (int yy = 1; yy <= 8; yy++) put(x + side * (1 + yy / 4), yy, z, Blocks.RED_NETHER_BRICKS);
                box(x - 2, 2, z - 1, x + 2, 5, z - 1, Blocks.STAINED_GLASS.pick(DyeColor.RED)); for (int xx = 0; xx < 3; xx++) put(x - 2 + xx * 2, 1, z - 2, Blocks.CARPET.pick(DyeColor.RED)); }
            // Gold cross at y 8 spanning x ±3 and y 5..11; the glass cube written next replaces
            // its centre.
            case "sun" -> { for (int xx = -3; xx <= 3; xx++) { put(x + xx, 8, z, Blocks.GOLD_BLOCK); put(x, 8 + xx, z, Blocks.GOLD_BLOCK); }
                box(x - 1, 7, z - 1, x + 1, 9, z + 1, Blocks.STAINED_GLASS.pick(DyeColor.YELLOW)); for (int side : new int[]{-1, 1}) box(x + side * 3, 1, z - 2, x + side * 3, 2, z + 2, Blocks.MOSS_BLOCK); }
            // Four segments step inward from x ±4 at y 1..3 to x ±1 at y 7..9, each overlapping
            // the next by one layer.
            case "maw" -> { for (int side : new int[]{-1, 1}) for (int yy = 0; yy < 4; yy++) box(x + side * (4 - yy), 1 + yy * 2, z, x + side * (4 - yy), 3 + yy * 2, z, Blocks.BONE_BLOCK);
                box(x - 2, 1, z - 1, x + 2, 2, z + 1, Blocks.NETHER_WART_BLOCK); put(x, 7, z, Blocks.SHROOMLIGHT); }
            // Each wing segment sits one block further out and up, capped with gold.
            case "wings" -> { for (int side : new int[]{-1, 1}) for (int yy = 0; yy < 4; yy++) { box(x + side * (yy + 1), 6 + yy, z, x + side * (yy + 1), 9 + yy, z, Blocks.QUARTZ_BLOCK); put(x + side * (yy + 1), 10 + yy, z, Blocks.GOLD_BLOCK); } }
            default -> { }
        } }

    /**
     * The two saved names throw NoSuchElementException if the structure is absent; other names
     * become structure NBT with size, blocks, palette and entities keys, loaded against the block
     * registry.
     */
    static StructureTemplate template(ServerLevel level, String set) {
        if ("first_contract_ballroom".equals(set)) return level.getStructureManager().get(Identifier.fromNamespaceAndPath("welvenia", "dungeon/first_contract_ballroom")).orElseThrow();
        if ("eclipse_observatory".equals(set)) return level.getStructureManager().get(Identifier.fromNamespaceAndPath("welvenia", "dungeon/eclipse_observatory")).orElseThrow();
        Blueprint blueprint = blueprint(set);
        LinkedHashMap<BlockState, Integer> palette = new LinkedHashMap<>(); ListTag blocksTag = new ListTag();
        for (Map.Entry<BlockPos, BlockState> entry : blueprint.blocks.entrySet()) {
            // Indices follow first appearance: the first distinct state gets 0, the next 1, and
            // repeats reuse theirs.
            int index = palette.computeIfAbsent(entry.getValue(), ignored -> palette.size());
            CompoundTag block = new CompoundTag(); BlockPos pos = entry.getKey();
            // Raising y by one moves the lowest layer, -1, to 0, so template positions are
            // non-negative.
            block.put("pos", ints(pos.getX(), pos.getY() + 1, pos.getZ())); block.putInt("state", index);
            // Copies the tag so the template does not hold the blueprint's own instance.
            CompoundTag blockEntity = blueprint.entities.get(pos); if (blockEntity != null) block.put("nbt", blockEntity.copy());
            blocksTag.add(block); }
        // Footprint 113 by 113; height 22 for built layouts, 36 and 29 for the two delegated sets.
        CompoundTag root = new CompoundTag(); root.put("size", ints(113, set.equals("eremia_sanctuary") ? 36 : set.equals("abyssal_gate") ? 29 : 22, 113)); root.put("blocks", blocksTag);
        ListTag paletteTag = new ListTag(); for (BlockState state : palette.keySet()) paletteTag.add(NbtUtils.writeBlockState(state)); root.put("palette", paletteTag); root.put("entities", new ListTag());
        StructureTemplate template = new StructureTemplate(); template.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), root); return template; }

    /**
     * Adds the same one-block raise as template: with the template's corner at origin (100, 64,
     * 200), the entrance is (156, 66, 209), the air just above the entry floor.
     */
    static BlockPos entrance(BlockPos origin) { return origin.offset(ENTRY).above(); }
    static BlockPos center(BlockPos origin) { return origin.offset(CENTER).above(); }
    /**
     * Builds the integer list form used for pos and size tags.
     */
    private static ListTag ints(int... values) { ListTag list = new ListTag(); for (int value : values) list.add(IntTag.valueOf(value)); return list; } }
