package org.welvenia.welvenia;

import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * The id must match the mod id declared in the mod metadata, or the loader will not attach this
 * class.
 */
@Mod("welvenia")
public final class Welvenia {
    /**
     * Sizes are width and height in blocks. clientTrackingRange is in chunks, and updateInterval
     * is the number of ticks between position updates sent to clients, so the slime syncs every
     * second tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaSlimeEntity>> SLIME_ENTITY = ENTITY_TYPES.registerEntityType(
        "slime",
        WelveniaSlimeEntity::new,
        MobCategory.MONSTER,
        builder -> builder.sized(0.36F, 0.36F).clientTrackingRange(10).updateInterval(2)
    );
    /**
     * An interval of 1 sends position updates every tick, which costs more traffic than the
     * slime's 2.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaGoblinEntity>> GOBLIN_ENTITY = ENTITY_TYPES.registerEntityType(
        "goblin",
        WelveniaGoblinEntity::new,
        MobCategory.MONSTER,
        builder -> builder.sized(0.68F, 1.42F).clientTrackingRange(12).updateInterval(1)
    );
    /**
     * Gruk reuses the goblin class and constructor. Only its size and tracking range set it apart,
     * and it also takes the goblin's zombie attribute set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaGoblinEntity>> GRUK_ENTITY = ENTITY_TYPES.registerEntityType(
        "gruk",
        WelveniaGoblinEntity::new,
        MobCategory.MONSTER,
        builder -> builder.sized(1.06F, 2.12F).clientTrackingRange(20).updateInterval(1)
    );

    /**
     * Every living entity type the mod registers needs an entry here, because a type without an
     * attribute set cannot be created. A new type must be added here as well as to the spawn
     * placements.
     */
    private void createEntityAttributes(EntityAttributeCreationEvent event) {
        for (WelveniaWildMobRoster k : WelveniaWildMobRoster.values()) {
            // Looks up the entity type by the roster constant's ordinal, so types() must list its
            // types in exactly the order of WelveniaWildMobRoster.values(). If one is reordered
            // without the other, each type gets another mob's attributes, and a shorter list
            // throws IndexOutOfBoundsException.
            event.put(WelveniaWildMobCommands.types().get(k.ordinal()), WelveniaWildMobEntity.attributes(k).build());
        }
        // The int picks the frontier variant. 0, 1 and 2 follow the same order as the list in
        // registerSpawnPlacements, so keep the two in step when adding a variant.
        event.put(MARSH_STALKER_ENTITY.get(), WelveniaFrontierMobEntity.attributes(0).build());
        event.put(CINDER_ACOLYTE_ENTITY.get(), WelveniaFrontierMobEntity.attributes(1).build());
        event.put(GILDED_SCARAB_ENTITY.get(), WelveniaFrontierMobEntity.attributes(2).build());
        event.put(VILLAGE_NPC_ENTITY.get(), WelveniaVillageNpcEntity.createAttributes().build());
        // Mob's base set has no ATTACK_DAMAGE, unlike the Monster set, so the slime's melee value
        // of 2.0 has to be added explicitly.
        event.put(SLIME_ENTITY.get(), Mob.createMobAttributes()
            .add(Attributes.ATTACK_DAMAGE, 2.0D)
            .build());
        event.put(BOAR_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(WOLF_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(BEAR_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(DEMON_MINION_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(VILLAGE_WRAITH_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(ANCIENT_ARMOR_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(ANCIENT_ARMOR_LORD_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(BLOODSTAINED_ARMOR_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(ANCIENT_BEAR_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(ZOMBIE_ENTITY.get(), Zombie.createAttributes().build());
        event.put(SKELETON_ENTITY.get(), AbstractSkeleton.createAttributes().build());
        event.put(BANDIT_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(ORC_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(BULGA_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(SLEEPLESS_ONE_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(DESERTER_KNIGHT_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(LUCERINA_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(LETHEIA_ENTITY.get(), WelveniaLetheiaEntity.createAttributes().build());
        event.put(VAELITH_ENTITY.get(), WelveniaVaelithEntity.createAttributes().build());
        event.put(IVELIA_ENTITY.get(), WelveniaIveliaEntity.createAttributes().build());
        event.put(IVELIA_EFFIGY_ENTITY.get(), WelveniaIveliaEffigyEntity.createAttributes().build());
        event.put(ARTEON_ENTITY.get(), WelveniaArteonEntity.createAttributes().build());
        event.put(ARTEON_RELIC_ENTITY.get(), WelveniaArteonRelicEntity.createAttributes().build());
        event.put(GRIMOS_ENTITY.get(), WelveniaGrimosEntity.createAttributes().build());
        event.put(BELGRAS_ENTITY.get(), WelveniaBelgrasEntity.createAttributes().build());
        event.put(DEMON_BOSS_RELIC_ENTITY.get(), WelveniaDemonBossRelicEntity.createAttributes().build());
        event.put(FOREST_SPIDER_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(GOBLIN_ENTITY.get(), Zombie.createAttributes().build());
        event.put(GRUK_ENTITY.get(), Zombie.createAttributes().build());
        event.put(BELL_WRAITH_ENTITY.get(), Zombie.createAttributes().build());
        event.put(BELL_WRAITH_ECHO_ENTITY.get(), Zombie.createAttributes().build());
        event.put(MINE_PREDATOR_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(SEWER_PREDATOR_ENTITY.get(), Monster.createMonsterAttributes().build());
    }
    private void registerSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Iterates the same types() list that createEntityAttributes indexes by roster ordinal, so
        // every wild mob that gets attributes also gets these ground placement rules.
        for (EntityType<WelveniaWildMobEntity> type : WelveniaWildMobCommands.types()) {
            // REPLACE discards any placement already registered for the type instead of combining
            // predicates. MOTION_BLOCKING_NO_LEAVES keeps surface spawns off tree canopies.
            event.register(
                type,
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                WelveniaWildMobEntity::spawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE
            );
        }
        // Calling get() on the holders here relies on entity types already being registered when
        // this event fires.
        for (EntityType<WelveniaFrontierMobEntity> type : List.of(
            MARSH_STALKER_ENTITY.get(),
            CINDER_ACOLYTE_ENTITY.get(),
            GILDED_SCARAB_ENTITY.get()
        )) {
            event.register(
                type,
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Monster::checkMonsterSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE
            );
        }
        // Monster rules require a difficulty other than Peaceful and a dark enough position, on
        // top of the basic mob checks.
        event.register(
            SLIME_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Monster::checkMonsterSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            GOBLIN_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Monster::checkMonsterSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        // Mob rules only check the spawn reason and the block below. Boar, wolf and bear therefore
        // skip the darkness and non-Peaceful checks that the monster entries below apply.
        event.register(
            BOAR_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Mob::checkMobSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            WOLF_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Mob::checkMobSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            BEAR_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Mob::checkMobSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        // This predicate rejects every position, so any spawning that checks placement rules never
        // places this type. It can still appear when spawned directly. The same holds for each
        // later entry using this lambda.
        event.register(
            ANCIENT_BEAR_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (type, level, reason, pos, random) -> false,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            ZOMBIE_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Monster::checkMonsterSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            SKELETON_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Monster::checkMonsterSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            BANDIT_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Monster::checkMonsterSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            ORC_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Monster::checkMonsterSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            DEMON_MINION_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Monster::checkMonsterSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            VILLAGE_WRAITH_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Monster::checkMonsterSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            ANCIENT_ARMOR_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Monster::checkMonsterSpawnRules,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            FOREST_SPIDER_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (type, level, reason, pos, random) -> false,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            MINE_PREDATOR_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (type, level, reason, pos, random) -> false,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            SEWER_PREDATOR_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (type, level, reason, pos, random) -> false,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            SLEEPLESS_ONE_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (type, level, reason, pos, random) -> false,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            DESERTER_KNIGHT_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (type, level, reason, pos, random) -> false,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            LUCERINA_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (type, level, reason, pos, random) -> false,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            LETHEIA_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (type, level, reason, pos, random) -> false,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            VAELITH_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (type, level, reason, pos, random) -> false,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            ARTEON_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (type, level, reason, pos, random) -> false,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            ARTEON_RELIC_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (type, level, reason, pos, random) -> false,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            GRIMOS_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (type, level, reason, pos, random) -> false,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            BELGRAS_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (type, level, reason, pos, random) -> false,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
        event.register(
            DEMON_BOSS_RELIC_ENTITY.get(),
            SpawnPlacementTypes.ON_GROUND,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            (type, level, reason, pos, random) -> false,
            RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
    }
}
