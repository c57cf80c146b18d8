// Stand-in for the host's net.minecraft.world.level.block.Block (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * A block type. Its properties and their default values are given at construction (the host
 * builds them in createBlockStateDefinition); each combination of values is one shared BlockState.
 */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final Holder.Reference<Block> builtInRegistryHolder = Holder.Reference.createIntrusive(this);
    private BlockState defaultState;

    public Block(Properties properties) {
        this(properties, List.of());
    }

    /** Block with the given properties, each starting at its first possible value. */
    protected Block(Properties properties, List<Property<?>> stateProperties) {
        super(properties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : stateProperties) values.put(property, property.getPossibleValues().get(0));
        this.defaultState = stateOf(values);
    }

    /** The registered block with this id (vanilla or mod), or null. */
    public static Block byId(Identifier id) {
        Blocks.init();
        return BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        return builtInRegistryHolder;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    /** The shared state with exactly these values. */
    public BlockState stateOf(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(new LinkedHashMap<>(values), v -> new BlockState(this, v));
    }

    /** This block's id, e.g. minecraft:stone. */
    public ResourceKey<Block> key() {
        return properties.id() != null ? properties.id() : builtInRegistryHolder.unwrapKey().orElse(null);
    }

    public String getDescriptionId() {
        ResourceKey<Block> key = key();
        return key == null ? "block.unregistered" : "block." + key.identifier().getNamespace() + "." + key.identifier().getPath();
    }

    public boolean hasCollision() {
        return hasCollision;
    }

    public FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    public boolean isInTag(TagKey<Block> tag) {
        return builtInRegistryHolder.is(tag);
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    @Override
    public String toString() {
        ResourceKey<Block> key = key();
        return "Block{" + (key == null ? "?" : key.identifier()) + "}";
    }
}
