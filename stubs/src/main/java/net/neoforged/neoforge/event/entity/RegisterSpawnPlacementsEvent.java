// Stand-in for the host's net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus to register or change the spawn placement rules of entity types. */
public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    /** How a new predicate combines with one already registered for the type. */
    public enum Operation {
        OR,
        AND,
        REPLACE
    }

    /** The placement rules of one entity type. */
    public record Placement<T extends Entity>(SpawnPlacementType placementType, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate) {
    }

    private final Map<EntityType<?>, Placement<?>> placements;

    /** @param placements the rules registered so far; changed in place */
    public RegisterSpawnPlacementsEvent(Map<EntityType<?>, Placement<?>> placements) {
        this.placements = placements;
    }

    public RegisterSpawnPlacementsEvent() {
        this(new LinkedHashMap<>());
    }

    /**
     * Registers rules for a type. Without earlier rules, or with REPLACE, the given ones are used
     * as they are; with AND/OR the predicate is combined with the earlier one, and a null
     * placement type or heightmap keeps the earlier value.
     */
    @SuppressWarnings("unchecked")
    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType,
            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        Placement<T> old = (Placement<T>) placements.get(entityType);
        if (old == null || operation == Operation.REPLACE) {
            placements.put(entityType, new Placement<>(placementType, heightmap, predicate));
            return;
        }
        SpawnPlacements.SpawnPredicate<T> first = old.predicate();
        SpawnPlacements.SpawnPredicate<T> combined = operation == Operation.AND
                ? (type, level, reason, pos, random) -> first.test(type, level, reason, pos, random)
                        && predicate.test(type, level, reason, pos, random)
                : (type, level, reason, pos, random) -> first.test(type, level, reason, pos, random)
                        || predicate.test(type, level, reason, pos, random);
        placements.put(entityType, new Placement<>(
                placementType != null ? placementType : old.placementType(),
                heightmap != null ? heightmap : old.heightmap(),
                combined));
    }

    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacements.SpawnPredicate<T> predicate,
            Operation operation) {
        register(entityType, null, null, predicate, operation);
    }

    /** The rules registered so far, by entity type. */
    public Map<EntityType<?>, Placement<?>> getPlacements() {
        return Collections.unmodifiableMap(placements);
    }
}
