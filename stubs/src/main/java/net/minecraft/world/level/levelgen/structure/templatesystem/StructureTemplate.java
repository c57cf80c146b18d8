// Stand-in for the host's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A saved block layout (the structure .nbt format): a size, a palette of states and blocks that
 * point into it with template-relative positions and optional block entity data.
 */
public class StructureTemplate {
    /** One block of the template. */
    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    /** A structure block in data mode: its marker name and where it ends up. */
    public record DataMarker(String name, BlockPos pos) {
    }

    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private ListTag entities = new ListTag();
    private Vec3i size = Vec3i.ZERO;
    private String author = "?";

    public Vec3i getSize() {
        return size;
    }

    public String getAuthor() {
        return author;
    }

    public List<StructureBlockInfo> blocks() {
        return List.copyOf(blocks);
    }

    /** Reads "size", "palette", "blocks" and "entities"; unknown block names read as air. */
    public void load(HolderGetter<Block> blockLookup, CompoundTag tag) {
        // blockLookup is ignored, and only one "palette" list is read. The host's class resolves
        // block names through the lookup and also accepts a "palettes" list of alternatives.
        blocks.clear();
        ListTag sizeTag = tag.getListOrEmpty("size");
        size = new Vec3i(sizeTag.getIntOr(0, 0), sizeTag.getIntOr(1, 0), sizeTag.getIntOr(2, 0));
        ListTag paletteTag = tag.getListOrEmpty("palette");
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) palette.add(readState(paletteTag.getCompoundOrEmpty(i)));
        ListTag blockList = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.getCompoundOrEmpty(i);
            ListTag pos = block.getListOrEmpty("pos");
            int index = block.getIntOr("state", 0);
            BlockState state = index >= 0 && index < palette.size() ? palette.get(index) : Blocks.AIR.defaultBlockState();
            CompoundTag nbt = block.getCompound("nbt").orElse(null);
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)), state, nbt));
        }
        entities = tag.getListOrEmpty("entities");
        author = tag.getStringOr("author", "?");
    }

    /** Writes the same format load reads. */
    public CompoundTag save(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int index = palette.indexOf(info.state());
            if (index < 0) {
                index = palette.size();
                palette.add(info.state());
            }
            CompoundTag block = new CompoundTag();
            block.put("pos", ints(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            block.putInt("state", index);
            if (info.nbt() != null) block.put("nbt", info.nbt().copy());
            blockList.add(block);
        }
        ListTag paletteTag = new ListTag();
        for (BlockState state : palette) paletteTag.add(writeState(state));
        tag.put("size", ints(size.getX(), size.getY(), size.getZ()));
        tag.put("palette", paletteTag);
        tag.put("blocks", blockList);
        tag.put("entities", entities.copy());
        tag.putString("author", author);
        return tag;
    }

    /** Where a template-relative position lands, rotated about the pivot. */
    public static BlockPos transform(BlockPos pos, Rotation rotation, BlockPos pivot) {
        int x = pos.getX();
        int y = pos.getY();
        int z = pos.getZ();
        int px = pivot.getX();
        int pz = pivot.getZ();
        // There is no mirror step. The host's transform also takes a Mirror and flips x or z
        // before rotating about the pivot.
        return switch (rotation) {
            case NONE -> pos;
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
        };
    }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos offset) {
        BlockPos a = transform(BlockPos.ZERO, settings.getRotation(), settings.getRotationPivot()).offset(offset);
        BlockPos far = new BlockPos(Math.max(0, size.getX() - 1), Math.max(0, size.getY() - 1), Math.max(0, size.getZ() - 1));
        BlockPos b = transform(far, settings.getRotation(), settings.getRotationPivot()).offset(offset);
        return BoundingBox.fromCorners(a, b);
    }

    /**
     * Sets every block (rotated, moved by {@code offset}, inside the settings' box if one is
     * set), and loads block entity data. False when the template is empty.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        // Only rotation and the clipping box are applied: no mirror, no processors, and the saved
        // entities are never placed. The host's class runs processors and adds entities unless
        // they are ignored. The pivot argument goes unused here.
        if (blocks.isEmpty()) return false;
        BoundingBox box = settings.getBoundingBox();
        for (StructureBlockInfo info : blocks) {
            BlockPos at = transform(info.pos(), settings.getRotation(), settings.getRotationPivot()).offset(offset);
            if (box != null && !box.isInside(at)) continue;
            if (info.state().is(Blocks.STRUCTURE_VOID)) continue;
            BlockState state = rotate(info.state(), settings.getRotation());
            level.setBlock(at, state, flags);
            if (info.nbt() != null) {
                BlockEntity blockEntity = level.getBlockEntity(at);
                if (blockEntity != null) {
                    blockEntity.loadCustomOnly(info.nbt());
                    blockEntity.setChanged();
                }
            }
        }
        return true;
    }

    /** The data-mode structure blocks of this template, placed as placeInWorld would place them. */
    public List<DataMarker> dataMarkers(BlockPos offset, StructurePlaceSettings settings) {
        List<DataMarker> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.nbt() == null || !"DATA".equals(info.nbt().getStringOr("mode", ""))) continue;
            BlockPos at = transform(info.pos(), settings.getRotation(), settings.getRotationPivot()).offset(offset);
            out.add(new DataMarker(info.nbt().getStringOr("metadata", ""), at));
        }
        return out;
    }

    /** Turns facing, rotation and axis properties with the template. */
    public static BlockState rotate(BlockState state, Rotation rotation) {
        // Only these four properties turn. The host's class calls each block's own rotate, so
        // stairs, rails and other blocks with their own rules can come out differently.
        if (rotation == Rotation.NONE) return state;
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
        }
        if (state.hasProperty(BlockStateProperties.FACING)) {
            state = state.setValue(BlockStateProperties.FACING, rotation.rotate(state.getValue(BlockStateProperties.FACING)));
        }
        if (state.hasProperty(BlockStateProperties.ROTATION_16)) {
            state = state.setValue(BlockStateProperties.ROTATION_16, rotation.rotate(state.getValue(BlockStateProperties.ROTATION_16), 16));
        }
        if (state.hasProperty(BlockStateProperties.AXIS) && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
            Direction.Axis axis = state.getValue(BlockStateProperties.AXIS);
            if (axis == Direction.Axis.X) state = state.setValue(BlockStateProperties.AXIS, Direction.Axis.Z);
            else if (axis == Direction.Axis.Z) state = state.setValue(BlockStateProperties.AXIS, Direction.Axis.X);
        }
        return state;
    }

    /** {Name: "minecraft:stone", Properties: {name: value}} as the host writes palette entries. */
    public static BlockState readState(CompoundTag tag) {
        Block block = Blocks.byName(tag.getStringOr("Name", "minecraft:air"));
        if (block == null) return Blocks.AIR.defaultBlockState();
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompoundOrEmpty("Properties");
        for (String name : properties.keySet()) {
            state = BlockState.withText(state, name, properties.getStringOr(name, ""));
        }
        return state;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CompoundTag writeState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", state.getBlock().key().identifier().toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            for (var entry : state.getValues().entrySet()) {
                Property property = entry.getKey();
                properties.putString(property.getName(), property.getName((Comparable) entry.getValue()));
            }
            tag.put("Properties", properties);
        }
        return tag;
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) list.add(IntTag.valueOf(value));
        return list;
    }
}
