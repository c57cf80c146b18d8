// Stand-in for the host's net.minecraft.world.level.block.Blocks (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.Fluids;

/** The vanilla blocks the mod places or tests for, each a real Block with its state properties. */
public final class Blocks {

    public static final Block AIR = register("air", Block::new, Properties.of().air().noCollision().replaceable());
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), Properties.of().noCollision().replaceable().liquid().strength(100.0F));
    public static final Block STRUCTURE_VOID = register("structure_void", Block::new, Properties.of().noCollision().replaceable());
    /**
     * No MODE property here, while the structure block in Minecraft carries STRUCTUREBLOCK_MODE.
     */
    public static final Block STRUCTURE_BLOCK = register("structure_block", Block::new, Properties.of().strength(-1.0F, 3600000.0F));
    public static final Block ANVIL = register("anvil", p -> new Block(p, List.of(BlockStateProperties.HORIZONTAL_FACING)), Properties.of().strength(5.0F, 1200.0F));
    public static final Block BARREL = register("barrel", p -> new Block(p, List.of(BlockStateProperties.FACING, BlockStateProperties.OPEN)), Properties.of().strength(2.5F));
    /**
     * The bell here has no attachment property; in Minecraft it also carries BELL_ATTACHMENT
     * (floor, ceiling, single wall or double wall) beside facing and powered.
     */
    public static final Block BELL = register("bell", p -> new Block(p, List.of(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED)), Properties.of().strength(5.0F));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", Block::new, Properties.of().noCollision().instabreak().lightLevel(s -> 1));
    public static final Block CACTUS = register("cactus", p -> new Block(p, List.of(BlockStateProperties.AGE_15)), Properties.of().strength(0.4F));
    public static final Block CAMPFIRE = register("campfire", p -> new Block(p, List.of(BlockStateProperties.LIT, BlockStateProperties.SIGNAL_FIRE, BlockStateProperties.WATERLOGGED, BlockStateProperties.HORIZONTAL_FACING)), Properties.of().strength(2.0F).lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 15 : 0));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", p -> new Block(p, List.of(BlockStateProperties.LIT, BlockStateProperties.SIGNAL_FIRE, BlockStateProperties.WATERLOGGED, BlockStateProperties.HORIZONTAL_FACING)), Properties.of().strength(2.0F).lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 10 : 0));
    public static final Block CHEST = register("chest", ChestBlock::new, Properties.of().strength(2.5F));
    public static final Block COBWEB = register("cobweb", Block::new, Properties.of().noCollision().strength(4.0F));
    public static final Block DEAD_BUSH = register("dead_bush", Block::new, Properties.of().noCollision().replaceable().instabreak());
    public static final Block FERN = register("fern", Block::new, Properties.of().noCollision().replaceable().instabreak());
    public static final Block SHORT_GRASS = register("short_grass", Block::new, Properties.of().noCollision().replaceable().instabreak());
    public static final Block WITHER_ROSE = register("wither_rose", Block::new, Properties.of().noCollision().instabreak());
    public static final Block DEEPSLATE_BRICK_SLAB = slab("deepslate_brick_slab");
    public static final Block OAK_SLAB = slab("oak_slab");
    public static final Block SPRUCE_SLAB = slab("spruce_slab");
    public static final Block STONE_BRICK_SLAB = slab("stone_brick_slab");
    public static final Block DEEPSLATE_TILE_WALL = wall("deepslate_tile_wall");
    public static final Block POLISHED_BLACKSTONE_WALL = wall("polished_blackstone_wall");
    public static final Block PRISMARINE_WALL = wall("prismarine_wall");
    public static final Block IRON_BARS = fence("iron_bars");
    public static final Block OAK_FENCE = fence("oak_fence");
    public static final Block SPRUCE_FENCE = fence("spruce_fence");
    public static final Block IRON_DOOR = door("iron_door");
    public static final Block SPRUCE_DOOR = door("spruce_door");
    public static final Block END_ROD = with(register("end_rod", p -> new Block(p, List.of(BlockStateProperties.FACING)), Properties.of().instabreak().lightLevel(s -> 14)),
            s -> s.setValue(BlockStateProperties.FACING, Direction.UP));
    public static final Block FLOWER_POT = register("flower_pot", Block::new, Properties.of().instabreak());
    public static final Block GRINDSTONE = with(register("grindstone", p -> new Block(p, List.of(BlockStateProperties.ATTACH_FACE, BlockStateProperties.HORIZONTAL_FACING)), Properties.of().strength(2.0F, 6.0F)),
            s -> s.setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL));
    public static final Block LEVER = with(register("lever", p -> new Block(p, List.of(BlockStateProperties.ATTACH_FACE, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED)), Properties.of().noCollision().strength(0.5F)),
            s -> s.setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL).setValue(BlockStateProperties.POWERED, false));
    public static final Block LANTERN = with(register("lantern", p -> new Block(p, List.of(BlockStateProperties.HANGING, BlockStateProperties.WATERLOGGED)), Properties.of().strength(3.5F).lightLevel(s -> 15)),
            s -> s.setValue(BlockStateProperties.HANGING, false).setValue(BlockStateProperties.WATERLOGGED, false));
    public static final Block SOUL_LANTERN = with(register("soul_lantern", p -> new Block(p, List.of(BlockStateProperties.HANGING, BlockStateProperties.WATERLOGGED)), Properties.of().strength(3.5F).lightLevel(s -> 10)),
            s -> s.setValue(BlockStateProperties.HANGING, false).setValue(BlockStateProperties.WATERLOGGED, false));
    public static final Block LECTERN = with(register("lectern", p -> new Block(p, List.of(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED, BlockStateProperties.HAS_BOOK)), Properties.of().strength(2.5F)),
            s -> s.setValue(BlockStateProperties.POWERED, false).setValue(BlockStateProperties.HAS_BOOK, false));
    /**
     * These stairs, like every block made by stairs(), lack the STAIRS_SHAPE property that
     * Minecraft stairs carry.
     */
    public static final Block MOSSY_STONE_BRICK_STAIRS = with(register("mossy_stone_brick_stairs", p -> new Block(p, List.of(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.HALF, BlockStateProperties.WATERLOGGED)), Properties.of().strength(1.5F, 6.0F)),
            s -> s.setValue(BlockStateProperties.HALF, Half.BOTTOM).setValue(BlockStateProperties.WATERLOGGED, false));
    public static final Block OAK_LEAVES = register("oak_leaves", LeavesBlock::new, Properties.of().strength(0.2F));
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", LeavesBlock::new, Properties.of().strength(0.2F));
    public static final Block OAK_SIGN = register("oak_sign", SignBlock::new, Properties.of().noCollision().strength(1.0F));
    public static final Block SPRUCE_SIGN = register("spruce_sign", SignBlock::new, Properties.of().noCollision().strength(1.0F));
    /**
     * Pointed dripstone here has FACING set to UP; in Minecraft it has no FACING but
     * VERTICAL_DIRECTION for the tip, DRIPSTONE_THICKNESS and WATERLOGGED.
     */
    public static final Block POINTED_DRIPSTONE = with(register("pointed_dripstone", p -> new Block(p, List.of(BlockStateProperties.FACING, BlockStateProperties.WATERLOGGED)), Properties.of().strength(1.5F, 3.0F)),
            s -> s.setValue(BlockStateProperties.FACING, Direction.UP).setValue(BlockStateProperties.WATERLOGGED, false));
    public static final Block POWDER_SNOW = register("powder_snow", Block::new, Properties.of().noCollision().strength(0.25F));
    public static final Block SKELETON_SKULL = with(register("skeleton_skull", p -> new Block(p, List.of(BlockStateProperties.ROTATION_16, BlockStateProperties.POWERED)), Properties.of().strength(1.0F)),
            s -> s.setValue(BlockStateProperties.POWERED, false));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", p -> new Block(p, List.of(BlockStateProperties.AGE_3)), Properties.of().noCollision());
    public static final Block TORCH = register("torch", Block::new, Properties.of().noCollision().instabreak().lightLevel(s -> 14));
    public static final Block WATER_CAULDRON = register("water_cauldron", p -> new Block(p, List.of(BlockStateProperties.LEVEL_CAULDRON)), Properties.of().strength(2.0F));
    public static final ColorSet WOOL = new ColorSet("wool", c -> Properties.of().strength(0.8F), false);
    public static final ColorSet CARPET = new ColorSet("carpet", c -> Properties.of().strength(0.1F), false);
    public static final ColorSet STAINED_GLASS = new ColorSet("stained_glass", c -> Properties.of().strength(0.3F), false);
    public static final ColorSet DYED_CANDLE = new ColorSet("candle", c -> Properties.of().strength(0.1F).lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 3 * s.getValue(BlockStateProperties.CANDLES) : 0), true);
    /**
     * Full blocks from here on mostly get a flat strength of 1.5, unlike Minecraft, where hardness
     * varies (obsidian 50 with blast resistance 1200, dirt 0.5, glass 0.3); strength with one
     * argument also sets resistance to 1.5, where stone has 6 in Minecraft.
     */
    public static final Block ANDESITE = register("andesite", Block::new, Properties.of().strength(1.5F));
    public static final Block BASALT = register("basalt", p -> new Block(p, List.of(BlockStateProperties.AXIS)), Properties.of().strength(2.0F));
    public static final Block BEDROCK = register("bedrock", Block::new, Properties.of().strength(-1.0F, 3600000.0F));
    public static final Block BONE_BLOCK = register("bone_block", p -> new Block(p, List.of(BlockStateProperties.AXIS)), Properties.of().strength(2.0F));
    public static final Block BOOKSHELF = register("bookshelf", Block::new, Properties.of().strength(1.5F));
    public static final Block CALCITE = register("calcite", Block::new, Properties.of().strength(1.5F));
    public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate", Block::new, Properties.of().strength(1.5F));
    public static final Block CHISELED_POLISHED_BLACKSTONE = register("chiseled_polished_blackstone", Block::new, Properties.of().strength(1.5F));
    public static final Block CHISELED_QUARTZ_BLOCK = register("chiseled_quartz_block", Block::new, Properties.of().strength(1.5F));
    public static final Block CHISELED_SANDSTONE = register("chiseled_sandstone", Block::new, Properties.of().strength(1.5F));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", Block::new, Properties.of().strength(1.5F));
    public static final Block CHISELED_TUFF_BRICKS = register("chiseled_tuff_bricks", Block::new, Properties.of().strength(1.5F));
    public static final Block CLAY = register("clay", Block::new, Properties.of().strength(1.5F));
    public static final Block COAL_BLOCK = register("coal_block", Block::new, Properties.of().strength(1.5F));
    public static final Block COAL_ORE = register("coal_ore", Block::new, Properties.of().strength(1.5F));
    public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, Properties.of().strength(1.5F));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", Block::new, Properties.of().strength(1.5F));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, Properties.of().strength(1.5F));
    public static final CopperSet COPPER_BLOCK = new CopperSet("copper_block", "copper");
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", Block::new, Properties.of().strength(1.5F));
    public static final Block CRACKED_DEEPSLATE_TILES = register("cracked_deepslate_tiles", Block::new, Properties.of().strength(1.5F));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", Block::new, Properties.of().strength(1.5F));
    public static final Block CRIMSON_PLANKS = register("crimson_planks", Block::new, Properties.of().strength(1.5F));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", Block::new, Properties.of().strength(1.5F).lightLevel(s -> 10));
    public static final CopperSet CUT_COPPER = new CopperSet("cut_copper", "cut_copper");
    public static final Block CUT_SANDSTONE = register("cut_sandstone", Block::new, Properties.of().strength(1.5F));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", p -> new Block(p, List.of(BlockStateProperties.AXIS)), Properties.of().strength(2.0F));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", Block::new, Properties.of().strength(1.5F));
    public static final Block DARK_PRISMARINE = register("dark_prismarine", Block::new, Properties.of().strength(1.5F));
    public static final Block DEEPSLATE = register("deepslate", p -> new Block(p, List.of(BlockStateProperties.AXIS)), Properties.of().strength(2.0F));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", Block::new, Properties.of().strength(1.5F));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", Block::new, Properties.of().strength(1.5F));
    public static final Block DIRT = register("dirt", Block::new, Properties.of().strength(1.5F));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", Block::new, Properties.of().strength(1.5F));
    public static final Block GLASS = register("glass", Block::new, Properties.of().strength(1.5F));
    public static final Block GLOWSTONE = register("glowstone", Block::new, Properties.of().strength(1.5F).lightLevel(s -> 15));
    public static final Block GOLD_BLOCK = register("gold_block", Block::new, Properties.of().strength(1.5F));
    /**
     * No SNOWY property here, though grass block and podzol both carry SNOWY in Minecraft.
     */
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, Properties.of().strength(1.5F));
    public static final Block GRAVEL = register("gravel", Block::new, Properties.of().strength(1.5F));
    public static final Block HAY_BLOCK = register("hay_block", p -> new Block(p, List.of(BlockStateProperties.AXIS)), Properties.of().strength(2.0F));
    public static final Block IRON_BLOCK = register("iron_block", Block::new, Properties.of().strength(1.5F));
    public static final Block IRON_ORE = register("iron_ore", Block::new, Properties.of().strength(1.5F));
    public static final Block LODESTONE = register("lodestone", Block::new, Properties.of().strength(1.5F));
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, Properties.of().strength(1.5F).lightLevel(s -> 3));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", Block::new, Properties.of().strength(1.5F));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", Block::new, Properties.of().strength(1.5F));
    public static final Block MOSS_BLOCK = register("moss_block", Block::new, Properties.of().strength(1.5F));
    public static final Block MUD = register("mud", Block::new, Properties.of().strength(1.5F));
    public static final Block MUD_BRICKS = register("mud_bricks", Block::new, Properties.of().strength(1.5F));
    public static final Block NETHERITE_BLOCK = register("netherite_block", Block::new, Properties.of().strength(1.5F));
    public static final Block NETHER_BRICKS = register("nether_bricks", Block::new, Properties.of().strength(1.5F));
    public static final Block NETHER_WART_BLOCK = register("nether_wart_block", Block::new, Properties.of().strength(1.5F));
    public static final Block OAK_LOG = register("oak_log", p -> new Block(p, List.of(BlockStateProperties.AXIS)), Properties.of().strength(2.0F));
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, Properties.of().strength(1.5F));
    public static final Block OBSIDIAN = register("obsidian", Block::new, Properties.of().strength(1.5F));
    public static final Block PACKED_MUD = register("packed_mud", Block::new, Properties.of().strength(1.5F));
    public static final Block PODZOL = register("podzol", Block::new, Properties.of().strength(1.5F));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", Block::new, Properties.of().strength(1.5F));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", Block::new, Properties.of().strength(1.5F));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", Block::new, Properties.of().strength(1.5F));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", Block::new, Properties.of().strength(1.5F));
    public static final Block POLISHED_DIORITE = register("polished_diorite", Block::new, Properties.of().strength(1.5F));
    public static final Block POLISHED_TUFF = register("polished_tuff", Block::new, Properties.of().strength(1.5F));
    public static final Block PRISMARINE = register("prismarine", Block::new, Properties.of().strength(1.5F));
    public static final Block PRISMARINE_BRICKS = register("prismarine_bricks", Block::new, Properties.of().strength(1.5F));
    public static final Block QUARTZ_BLOCK = register("quartz_block", Block::new, Properties.of().strength(1.5F));
    public static final Block QUARTZ_PILLAR = register("quartz_pillar", p -> new Block(p, List.of(BlockStateProperties.AXIS)), Properties.of().strength(2.0F));
    public static final Block REDSTONE_BLOCK = register("redstone_block", Block::new, Properties.of().strength(1.5F));
    public static final Block RED_NETHER_BRICKS = register("red_nether_bricks", Block::new, Properties.of().strength(1.5F));
    public static final Block ROOTED_DIRT = register("rooted_dirt", Block::new, Properties.of().strength(1.5F));
    public static final Block SAND = register("sand", Block::new, Properties.of().strength(1.5F));
    public static final Block SEA_LANTERN = register("sea_lantern", Block::new, Properties.of().strength(1.5F).lightLevel(s -> 15));
    public static final Block SHROOMLIGHT = register("shroomlight", Block::new, Properties.of().strength(1.5F).lightLevel(s -> 15));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", Block::new, Properties.of().strength(1.5F));
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", Block::new, Properties.of().strength(1.5F));
    public static final Block SMOOTH_STONE = register("smooth_stone", Block::new, Properties.of().strength(1.5F));
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, Properties.of().strength(1.5F));
    public static final Block SOUL_SOIL = register("soul_soil", Block::new, Properties.of().strength(1.5F));
    public static final Block SPRUCE_LOG = register("spruce_log", p -> new Block(p, List.of(BlockStateProperties.AXIS)), Properties.of().strength(2.0F));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", Block::new, Properties.of().strength(1.5F));
    public static final Block STONE = register("stone", Block::new, Properties.of().strength(1.5F));
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, Properties.of().strength(1.5F));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", p -> new Block(p, List.of(BlockStateProperties.AXIS)), Properties.of().strength(2.0F));
    public static final Block TINTED_GLASS = register("tinted_glass", Block::new, Properties.of().strength(1.5F));
    public static final Block TUFF = register("tuff", Block::new, Properties.of().strength(1.5F));
    public static final Block TUFF_BRICKS = register("tuff_bricks", Block::new, Properties.of().strength(1.5F));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", Block::new, Properties.of().strength(1.5F));
    /**
     * Only AXIS here; the chain in Minecraft is also WATERLOGGED.
     */
    public static final Block IRON_CHAIN = register("iron_chain", p -> new Block(p, List.of(BlockStateProperties.AXIS)), Properties.of().strength(2.0F));
    public static final Block BLAST_FURNACE = register("blast_furnace", p -> new Block(p, List.of(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT)), Properties.of().strength(3.5F));
    public static final Block FURNACE = register("furnace", p -> new Block(p, List.of(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT)), Properties.of().strength(3.5F));
    public static final Block SMOKER = register("smoker", p -> new Block(p, List.of(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT)), Properties.of().strength(3.5F));
    public static final Block BRICK_SLAB = slab("brick_slab");
    public static final Block DARK_OAK_SLAB = slab("dark_oak_slab");
    public static final Block BRICKS = register("bricks", Block::new, Properties.of().strength(2.0F, 6.0F));
    public static final Block RED_TERRACOTTA = register("red_terracotta", Block::new, Properties.of().strength(1.25F, 4.2F));
    public static final Block WHITE_TERRACOTTA = register("white_terracotta", Block::new, Properties.of().strength(1.25F, 4.2F));
    public static final Block CRAFTING_TABLE = register("crafting_table", Block::new, Properties.of().strength(2.5F));
    public static final Block SMITHING_TABLE = register("smithing_table", Block::new, Properties.of().strength(2.5F));
    public static final Block DIRT_PATH = register("dirt_path", Block::new, Properties.of().strength(0.65F));
    public static final Block POPPY = register("poppy", Block::new, Properties.of().noCollision().instabreak());
    public static final Block DANDELION = register("dandelion", Block::new, Properties.of().noCollision().instabreak());
    public static final Block CORNFLOWER = register("cornflower", Block::new, Properties.of().noCollision().instabreak());
    public static final Block GLASS_PANE = fence("glass_pane");
    /**
     * No POWER property here, while the weighted pressure plate in Minecraft has POWER from 0 to
     * 15.
     */
    public static final Block LIGHT_WEIGHTED_PRESSURE_PLATE = register("light_weighted_pressure_plate", Block::new, Properties.of().noCollision().strength(0.5F));
    public static final Block OAK_STAIRS = with(register("oak_stairs", p -> new Block(p, List.of(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.HALF, BlockStateProperties.WATERLOGGED)), Properties.of().strength(2.0F, 3.0F)),
            s -> s.setValue(BlockStateProperties.HALF, Half.BOTTOM).setValue(BlockStateProperties.WATERLOGGED, false));
    public static final Block SPRUCE_STAIRS = with(register("spruce_stairs", p -> new Block(p, List.of(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.HALF, BlockStateProperties.WATERLOGGED)), Properties.of().strength(2.0F, 3.0F)),
            s -> s.setValue(BlockStateProperties.HALF, Half.BOTTOM).setValue(BlockStateProperties.WATERLOGGED, false));
    public static final Block RED_BED = bed("red_bed");
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", p -> new Block(p, List.of(BlockStateProperties.AXIS)), Properties.of().strength(2.0F));
    public static final Block STRIPPED_DARK_OAK_LOG = register("stripped_dark_oak_log", p -> new Block(p, List.of(BlockStateProperties.AXIS)), Properties.of().strength(2.0F));
    public static final Block FARMLAND = register("farmland", p -> new Block(p, List.of(BlockStateProperties.MOISTURE)), Properties.of().strength(0.6F));
    public static final Block WHEAT = register("wheat", p -> new Block(p, List.of(BlockStateProperties.AGE_7)), Properties.of().noCollision().instabreak());

    // The other vanilla blocks the mod's builders name by string (towns, sites, arenas), by family.
    static {
        // Every block in this list gets no state properties and strength 1.5, unlike Minecraft,
        // where the composter has LEVEL_COMPOSTER, the jukebox HAS_RECORD, the note block an
        // instrument, a note and POWERED, and the target POWER.
        for (String path : List.of("blue_ice", "cartography_table", "cauldron", "composter", "conduit", "cracked_polished_blackstone_bricks", "deepslate_coal_ore",
                "emerald_block", "fletching_table", "gilded_blackstone", "jukebox", "note_block", "quartz_bricks", "target", "white_concrete", "birch_planks"))
            register(path, Block::new, Properties.of().strength(1.5F));
        for (String color : List.of("blue", "brown", "gray", "green", "light_gray", "yellow"))
            register(color + "_terracotta", Block::new, Properties.of().strength(1.25F, 4.2F));
        for (String path : List.of("azure_bluet", "blue_orchid", "white_tulip")) register(path, Block::new, Properties.of().noCollision().instabreak());
        for (String path : List.of("azalea", "flowering_azalea", "potted_dandelion", "potted_white_tulip")) register(path, Block::new, Properties.of().instabreak());
        for (String path : List.of("birch_log", "polished_basalt")) register(path, p -> new Block(p, List.of(BlockStateProperties.AXIS)), Properties.of().strength(2.0F));
        for (String path : List.of("birch_leaves", "flowering_azalea_leaves")) register(path, LeavesBlock::new, Properties.of().strength(0.2F));
        List.of("birch_slab", "deepslate_tile_slab", "polished_blackstone_brick_slab", "polished_blackstone_slab", "quartz_slab", "smooth_quartz_slab").forEach(Blocks::slab);
        List.of("birch_stairs", "cobblestone_stairs", "dark_oak_stairs", "dark_prismarine_stairs", "deepslate_tile_stairs", "quartz_stairs", "smooth_quartz_stairs",
                "stone_brick_stairs", "stone_stairs").forEach(Blocks::stairs);
        List.of("andesite_wall", "cobblestone_wall", "deepslate_brick_wall", "diorite_wall", "stone_brick_wall").forEach(Blocks::wall);
        List.of("birch_fence", "dark_oak_fence", "light_blue_stained_glass_pane", "light_gray_stained_glass_pane").forEach(Blocks::fence);
        List.of("dark_oak_door", "oak_door").forEach(Blocks::door);
        List.of("dark_oak_trapdoor", "spruce_trapdoor").forEach(Blocks::trapdoor);
        List.of("blue_bed", "brown_bed", "cyan_bed", "gray_bed", "white_bed").forEach(Blocks::bed);
        with(register("rose_bush", p -> new Block(p, List.of(BlockStateProperties.DOUBLE_BLOCK_HALF)), Properties.of().noCollision().instabreak()),
                s -> s.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
        // Only FACING here; the lightning rod in Minecraft also has POWERED and WATERLOGGED.
        with(register("lightning_rod", p -> new Block(p, List.of(BlockStateProperties.FACING)), Properties.of().strength(3.0F, 6.0F)),
                s -> s.setValue(BlockStateProperties.FACING, Direction.UP));
        register("lava_cauldron", Block::new, Properties.of().strength(2.0F).lightLevel(s -> 15));
        // The brewing stand here has no states; in Minecraft it has HAS_BOTTLE_0, HAS_BOTTLE_1 and
        // HAS_BOTTLE_2.
        register("brewing_stand", Block::new, Properties.of().strength(0.5F).lightLevel(s -> 1));
    }

    private Blocks() {
    }

    /** Makes sure the vanilla blocks above exist. */
    public static void init() {
    }

    /** The block with this id ("minecraft:stone" or "stone"), mod blocks included; null if unknown. */
    public static Block byName(String name) {
        Identifier id = Identifier.tryParse(name);
        return id == null ? null : Block.byId(id);
    }

    public static ResourceKey<Block> key(String path) {
        return ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(path));
    }

    public static Block register(String path, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = key(path);
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }

    private static Block with(Block block, UnaryOperator<BlockState> defaults) {
        block.registerDefaultState(defaults.apply(block.defaultBlockState()));
        return block;
    }

    private static Block slab(String path) {
        return with(register(path, p -> new Block(p, List.of(BlockStateProperties.SLAB_TYPE, BlockStateProperties.WATERLOGGED)), Properties.of().strength(2.0F, 6.0F)),
                s -> s.setValue(BlockStateProperties.SLAB_TYPE, SlabType.BOTTOM).setValue(BlockStateProperties.WATERLOGGED, false));
    }

    private static Block wall(String path) {
        return with(register(path, p -> new Block(p, List.of(BlockStateProperties.UP, BlockStateProperties.NORTH_WALL, BlockStateProperties.EAST_WALL, BlockStateProperties.SOUTH_WALL, BlockStateProperties.WEST_WALL, BlockStateProperties.WATERLOGGED)),
                Properties.of().strength(2.0F, 6.0F)), s -> s.setValue(BlockStateProperties.WATERLOGGED, false));
    }

    private static Block fence(String path) {
        return with(register(path, p -> new Block(p, List.of(BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST, BlockStateProperties.WATERLOGGED)), Properties.of().strength(2.0F, 3.0F)),
                s -> s.setValue(BlockStateProperties.NORTH, false).setValue(BlockStateProperties.EAST, false).setValue(BlockStateProperties.SOUTH, false).setValue(BlockStateProperties.WEST, false).setValue(BlockStateProperties.WATERLOGGED, false));
    }

    private static Block stairs(String path) {
        return with(register(path, p -> new Block(p, List.of(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.HALF, BlockStateProperties.WATERLOGGED)), Properties.of().strength(2.0F, 6.0F)),
                s -> s.setValue(BlockStateProperties.HALF, Half.BOTTOM).setValue(BlockStateProperties.WATERLOGGED, false));
    }

    private static Block trapdoor(String path) {
        return with(register(path, p -> new Block(p, List.of(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.OPEN, BlockStateProperties.HALF, BlockStateProperties.POWERED, BlockStateProperties.WATERLOGGED)), Properties.of().strength(3.0F)),
                s -> s.setValue(BlockStateProperties.OPEN, false).setValue(BlockStateProperties.HALF, Half.BOTTOM).setValue(BlockStateProperties.POWERED, false).setValue(BlockStateProperties.WATERLOGGED, false));
    }

    /**
     * Beds here lack OCCUPIED, which Minecraft beds carry besides facing and part.
     */
    private static Block bed(String path) {
        return with(register(path, p -> new Block(p, List.of(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.BED_PART)), Properties.of().strength(0.2F)),
                s -> s.setValue(BlockStateProperties.BED_PART, BedPart.FOOT));
    }

    private static Block door(String path) {
        return with(register(path, p -> new Block(p, List.of(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.OPEN, BlockStateProperties.DOOR_HINGE, BlockStateProperties.POWERED, BlockStateProperties.DOUBLE_BLOCK_HALF)), Properties.of().strength(3.0F)),
                s -> s.setValue(BlockStateProperties.OPEN, false).setValue(BlockStateProperties.POWERED, false).setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
    }

    /** A copper block in its four weathering stages, with a waxed twin of each. */
    public static final class CopperSet {
        private final Block unaffected;
        private final Block exposed;
        private final Block weathered;
        private final Block oxidized;
        private final CopperSet waxed;

        CopperSet(String base, String stem) {
            this("", base, stem);
        }

        private CopperSet(String prefix, String base, String stem) {
            this.unaffected = register(prefix + base, Block::new, Properties.of().strength(3.0F, 6.0F));
            this.exposed = register(prefix + "exposed_" + stem, Block::new, Properties.of().strength(3.0F, 6.0F));
            this.weathered = register(prefix + "weathered_" + stem, Block::new, Properties.of().strength(3.0F, 6.0F));
            this.oxidized = register(prefix + "oxidized_" + stem, Block::new, Properties.of().strength(3.0F, 6.0F));
            this.waxed = prefix.isEmpty() ? new CopperSet("waxed_", base, stem) : this;
        }

        public Block unaffected() { return unaffected; }
        public Block exposed() { return exposed; }
        public Block weathered() { return weathered; }
        public Block oxidized() { return oxidized; }
        public CopperSet waxed() { return waxed; }
    }

    /** One block per dye colour, e.g. red_wool. */
    public static final class ColorSet {
        private final EnumMap<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);

        ColorSet(String suffix, Function<DyeColor, Properties> properties, boolean candle) {
            for (DyeColor color : DyeColor.values()) {
                String path = color.name().toLowerCase(Locale.ROOT) + "_" + suffix;
                Block block = candle
                        ? with(register(path, p -> new Block(p, List.of(BlockStateProperties.CANDLES, BlockStateProperties.LIT, BlockStateProperties.WATERLOGGED)), properties.apply(color)),
                                s -> s.setValue(BlockStateProperties.LIT, false).setValue(BlockStateProperties.WATERLOGGED, false))
                        : register(path, Block::new, properties.apply(color));
                blocks.put(color, block);
            }
        }

        public Block pick(DyeColor color) {
            return blocks.get(color);
        }

        public Block white() { return pick(DyeColor.WHITE); }
        public Block orange() { return pick(DyeColor.ORANGE); }
        public Block magenta() { return pick(DyeColor.MAGENTA); }
        public Block lightBlue() { return pick(DyeColor.LIGHT_BLUE); }
        public Block yellow() { return pick(DyeColor.YELLOW); }
        public Block lime() { return pick(DyeColor.LIME); }
        public Block pink() { return pick(DyeColor.PINK); }
        public Block gray() { return pick(DyeColor.GRAY); }
        public Block lightGray() { return pick(DyeColor.LIGHT_GRAY); }
        public Block cyan() { return pick(DyeColor.CYAN); }
        public Block purple() { return pick(DyeColor.PURPLE); }
        public Block blue() { return pick(DyeColor.BLUE); }
        public Block brown() { return pick(DyeColor.BROWN); }
        public Block green() { return pick(DyeColor.GREEN); }
        public Block red() { return pick(DyeColor.RED); }
        public Block black() { return pick(DyeColor.BLACK); }
    }
}
