/*
 * Registers one monster entity type, one spawn egg and one relic item per roster kind, plus a
 * small projectile type, through two deferred registers that register() attaches to a bus. The
 * static block fills three kind-keyed maps, and the lookup methods read them later. Listeners
 * supply each kind's attributes and replace its spawn placement with spawnRules, which limits
 * natural spawns by dimension, boss flag and nearby player level. The annotated commands handler
 * builds operator commands that spawn any kind in front of the caller.
 */
package org.welvenia.welvenia;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaAftermathContent {
    private static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("welvenia");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");
    /**
     * Filled only by the static block, so every roster kind has an entry; type(), kind() and
     * spawnRules all read it.
     */
    private static final Map<WelveniaAftermathRoster, DeferredHolder<EntityType<?>, EntityType<WelveniaAftermathEntity>>> TYPES = new EnumMap<>(WelveniaAftermathRoster.class);
    private static final Map<WelveniaAftermathRoster, DeferredItem<SpawnEggItem>> EGGS = new EnumMap<>(WelveniaAftermathRoster.class);
    private static final Map<WelveniaAftermathRoster, DeferredItem<Item>> MATERIALS = new EnumMap<>(WelveniaAftermathRoster.class);
    /**
     * Uses a 0.22-block box and an update interval of 1, so its position is sent every tick to
     * clients within the tracking range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaAftermathBoltEntity>> BOLT = ENTITIES.registerEntityType(
            "grave_bolt",
            WelveniaAftermathBoltEntity::new,
            MobCategory.MISC,
            builder -> builder.sized(0.22F, 0.22F).clientTrackingRange(10).updateInterval(1)
    );

    static {
        // Kinds without a case take the defaults, so VAMPIRE ends up 0.80 wide and 2.25 tall, and
        // SERAVELLE 0.80 wide.
        for (WelveniaAftermathRoster kind : WelveniaAftermathRoster.values()) {
            float width = switch (kind) {
                case GHOUL -> 0.80F;
                case TROLL -> 1.45F;
                case WEREWOLF -> 1.05F;
                case MORVAIN -> 1.25F;
                default -> 0.80F;
            };
            float height = switch (kind) {
                case GHOUL -> 1.55F;
                case TROLL -> 2.90F;
                case WEREWOLF -> 2.20F;
                case SERAVELLE -> 2.65F;
                case ARCANIST -> 2.50F;
                case MORVAIN -> 3.05F;
                case NEREZ -> 3.35F;
                default -> 2.25F;
            };
            // The registry name is the kind's id, for example "grave_ghoul" for GHOUL.
            DeferredHolder<EntityType<?>, EntityType<WelveniaAftermathEntity>> type = ENTITIES.<WelveniaAftermathEntity>registerEntityType(
                    kind.id,
                    WelveniaAftermathEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder.sized(width, height).clientTrackingRange(12).updateInterval(2)
            );
            TYPES.put(kind, type);
            // type.get() sits inside the factory, so it runs when the item is built during
            // registration, not while this static block runs.
            EGGS.put(kind, ITEMS.registerItem(
                    kind.id + "_spawn_egg",
                    settings -> new SpawnEggItem(settings.spawnEgg(type.get()))
            ));
            // The relic name adds a suffix to the id, for example "grave_ghoul_relic".
            MATERIALS.put(kind, ITEMS.registerSimpleItem(kind.id + "_relic"));
        }
    }

    public static EntityType<WelveniaAftermathEntity> type(WelveniaAftermathRoster kind) {
        // Only valid once registration has bound the holder; called earlier, get() fails.
        return TYPES.get(kind).get();
    }

    public static Item material(WelveniaAftermathRoster kind) {
        return MATERIALS.get(kind).get();
    }

    public static Stream<Item> items() {
        // Covers only this class's ITEMS register: eight eggs and eight relics, 16 items in
        // registration order.
        return ITEMS.getEntries().stream().map(holder -> holder.get());
    }

    public static WelveniaAftermathRoster kind(EntityType<?> entityType) {
        // Scans the map by identity; any type outside the roster, such as BOLT's, matches nothing
        // and orElseThrow raises NoSuchElementException.
        return TYPES.entrySet().stream().filter(entry -> entry.getValue().get() == entityType).map(Map.Entry::getKey).findFirst().orElseThrow();
    }

    /**
     * Both registers and the attribute and placement listeners must be attached to the same bus
     * before its registration events fire.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        ITEMS.register(bus);
        bus.addListener(WelveniaAftermathContent::attributes);
        bus.addListener(WelveniaAftermathContent::placements);
    }

    /**
     * Every kind gets the attribute set that WelveniaAftermathEntity builds for it.
     */
    private static void attributes(EntityAttributeCreationEvent event) {
        for (WelveniaAftermathRoster kind : WelveniaAftermathRoster.values())
            event.put(type(kind), WelveniaAftermathEntity.attributes(kind).build());
    }

    private static void placements(RegisterSpawnPlacementsEvent event) {
        for (WelveniaAftermathRoster kind : WelveniaAftermathRoster.values()) {
            // REPLACE discards any placement predicate already registered for these types. Spawns
            // are placed on the ground, using the heightmap that ignores leaves.
            event.register(
                    type(kind),
                    SpawnPlacementTypes.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    WelveniaAftermathContent::spawnRules,
                    RegisterSpawnPlacementsEvent.Operation.REPLACE
            );
        }
    }

    /**
     * Natural spawns are limited to non-boss kinds in the Overworld with a qualifying player
     * nearby. Any reason that WelveniaTownSpawnPolicy does not class as natural is always
     * allowed.
     */
    public static boolean spawnRules(
            EntityType<WelveniaAftermathEntity> type,
            ServerLevelAccessor level,
            EntitySpawnReason reason,
            BlockPos pos,
            RandomSource random
    ) {
        // The reason is passed by its enum constant name.
        if (!WelveniaTownSpawnPolicy.natural(reason.name()))
            return true;
        var kind = kind(type);
        // MORVAIN, SERAVELLE and NEREZ are bosses, so they never pass this gate, and no kind
        // spawns naturally outside the Overworld.
        if (kind.boss || !level.getLevel().dimension().equals(Level.OVERWORLD))
            return false;
        // requires a living, non-spectating player of at least the minimum level within 80 blocks
        boolean nearby = level.getLevel().players().stream().anyMatch(player -> player.isAlive()
                && !player.isSpectator()
                && Welvenia.getLevel(player) >= kind.minLevel
                && player.distanceToSqr(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D) < 6400.0D);
        // 6400 is 80 squared, measured from the block's horizontal centre. With GHOUL's minLevel
        // of 30, a level 29 player never counts. The vanilla monster checks run only after a
        // qualifying player is found.
        return nearby && Monster.checkMonsterSpawnRules(type, level, reason, pos, random);
    }

    public static void creative(BuildCreativeModeTabContentsEvent event) {
        for (WelveniaAftermathRoster kind : WelveniaAftermathRoster.values()) {
            // Each kind adds its egg to the spawn-egg tab and its relic to the ingredients tab, in
            // roster declaration order.
            if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) event.accept(EGGS.get(kind));
            if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) event.accept(MATERIALS.get(kind));
        }
    }

    /**
     * Builds /welvenia spawnmob <id> and /welvenia spawnboss <id>, split by kind.boss. Each leaf
     * needs gamemaster permission and returns 1 only if the mob was added.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> mobs = Commands.literal("spawnmob");
        LiteralArgumentBuilder<CommandSourceStack> bosses = Commands.literal("spawnboss");
        // Kinds with boss false go under spawnmob and the rest under spawnboss, so each id appears
        // under exactly one branch.
        for (WelveniaAftermathRoster kind : WelveniaAftermathRoster.values()) {
            (kind.boss ? bosses : mobs).then(Commands.literal(kind.id)
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .executes(ctx -> {
                        // Throws when the source is not a player, so the console cannot run these
                        // commands.
                        ServerPlayer self = ctx.getSource().getPlayerOrException();
                        WelveniaAftermathEntity mob = type(kind).create(self.level(), EntitySpawnReason.COMMAND);
                        if (mob == null) return 0;
                        // Pitch 0 keeps the offset level, so the mob lands 4 blocks ahead at the
                        // caller's height. At yaw 0 the direction is (0, 0, 1), giving +4 on Z.
                        mob.setPos(self.position().add(Vec3.directionFromRotation(0, self.getYRot()).scale(4)));
                        // A mob whose box would overlap blocks or other colliding entities is
                        // discarded without being added, and the command returns 0.
                        if (!self.level().noCollision(mob)) {
                            mob.discard();
                            return 0;
                        }
                        return self.level().addFreshEntity(mob) ? 1 : 0;
                    }));
        }
        event.getDispatcher().register(Commands.literal("welvenia")
                .then(mobs)
                .then(bosses));
    }

    /**
     * Private, so the class is never instantiated and serves only as a static holder.
     */
    private WelveniaAftermathContent() {
    }
}
