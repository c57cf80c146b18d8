// Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * The game's built-in registries, really holding their entries. Anything may add to them with
 * Registry.register(BuiltInRegistries.X, id, value) (the NeoForge DeferredRegister does so when
 * its RegisterEvent fires); registry(key) finds the registry a Registries key names.
 */
public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));

    public static final DefaultedRegistry<Block> BLOCK =
            add(new DefaultedMappedRegistry<>("minecraft:air", Registries.BLOCK, Block::builtInRegistryHolder));
    public static final DefaultedRegistry<Item> ITEM =
            add(new DefaultedMappedRegistry<>("minecraft:air", Registries.ITEM, Item::builtInRegistryHolder));
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE =
            add(new DefaultedMappedRegistry<>("minecraft:pig", Registries.ENTITY_TYPE, EntityType::builtInRegistryHolder));
    public static final Registry<SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT));
    public static final Registry<MobEffect> MOB_EFFECT = add(new MappedRegistry<>(Registries.MOB_EFFECT));
    public static final Registry<Attribute> ATTRIBUTE = add(new MappedRegistry<>(Registries.ATTRIBUTE));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(new MappedRegistry<>(Registries.PARTICLE_TYPE));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE =
            add(new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = add(new MappedRegistry<>(Registries.STRUCTURE_TYPE));
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = add(new MappedRegistry<>(Registries.STRUCTURE_PIECE));

    private BuiltInRegistries() {
    }

    private static <T, R extends Registry<T>> R add(R registry) {
        REGISTRY.register(ResourceKey.create(REGISTRY.key(), registry.key().identifier()), registry);
        return registry;
    }

    /** The built-in registry named by key, or null when the key names no built-in registry. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) REGISTRY.getValue(key.identifier());
    }
}
