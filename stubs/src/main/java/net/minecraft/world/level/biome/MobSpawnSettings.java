// Stand-in for the host's net.minecraft.world.level.biome.MobSpawnSettings (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.biome;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** Which mobs a biome spawns, per category, with weights. */
public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());

    private final Map<MobCategory, WeightedList<SpawnerData>> spawners;

    public MobSpawnSettings(Map<MobCategory, WeightedList<SpawnerData>> spawners) {
        this.spawners = spawners.isEmpty() ? Map.of() : new EnumMap<>(spawners);
    }

    public WeightedList<SpawnerData> getMobs(MobCategory category) {
        WeightedList<SpawnerData> list = spawners.get(category);
        return list != null ? list : WeightedList.of();
    }

    /** One spawn entry: the type and how many come together. */
    public record SpawnerData(EntityType<?> type, int minCount, int maxCount) {
    }

    /** Adds entries category by category. */
    public static class Builder {
        private final Map<MobCategory, List<Weighted<SpawnerData>>> spawners = new EnumMap<>(MobCategory.class);

        public Builder addSpawn(MobCategory category, int weight, SpawnerData data) {
            spawners.computeIfAbsent(category, c -> new java.util.ArrayList<>()).add(new Weighted<>(data, weight));
            return this;
        }

        public MobSpawnSettings build() {
            Map<MobCategory, WeightedList<SpawnerData>> out = new EnumMap<>(MobCategory.class);
            spawners.forEach((category, list) -> out.put(category, WeightedList.of(list)));
            return new MobSpawnSettings(out);
        }
    }
}
