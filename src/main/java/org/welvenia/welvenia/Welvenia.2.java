package org.welvenia.welvenia;

import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("welvenia")
public final class Welvenia {
    public static final DeferredRegister.Entities ENTITY_TYPES = DeferredRegister.createEntities("welvenia");

    /**
     * sized() takes width and height in blocks, so the slime is a 0.36-block cube.
     * clientTrackingRange is in chunks. updateInterval is the number of ticks between position
     * syncs, so 2 sends half as often as 1.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaSlimeEntity>> SLIME_ENTITY =
            ENTITY_TYPES.registerEntityType(
                    "slime",
                    WelveniaSlimeEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder.sized(0.36F, 0.36F).clientTrackingRange(10).updateInterval(2)
            );

    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaGoblinEntity>> GOBLIN_ENTITY =
            ENTITY_TYPES.registerEntityType(
                    "goblin",
                    WelveniaGoblinEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder.sized(0.68F, 1.42F).clientTrackingRange(12).updateInterval(1)
            );

    /**
     * Gruk reuses the goblin entity class. The two differ only by registered type and hitbox, so
     * any behaviour split between them has to key off the EntityType.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaGoblinEntity>> GRUK_ENTITY =
            ENTITY_TYPES.registerEntityType(
                    "gruk",
                    WelveniaGoblinEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder.sized(1.06F, 2.12F).clientTrackingRange(20).updateInterval(1)
            );

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("welvenia");

    /**
     * Each spawn egg calls the entity holder's get() inside its factory lambda, so it runs when
     * the item is built during registration, not when this class loads. get() on an unbound
     * DeferredHolder throws, so the entity type must be registered before this item is created.
     */
    public static final DeferredItem<SpawnEggItem> MARSH_STALKER_SPAWN_EGG =
            ITEMS.registerItem("marsh_stalker_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(MARSH_STALKER_ENTITY.get())));

    /**
     * fireImmune() is set only on the acolyte; the other frontier and wild mobs here still take
     * fire and lava damage.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaFrontierMobEntity>> CINDER_ACOLYTE_ENTITY =
            ENTITY_TYPES.registerEntityType("cinder_acolyte", WelveniaFrontierMobEntity::new, MobCategory.MONSTER,
                    builder -> builder.sized(0.7F, 1.95F).fireImmune().clientTrackingRange(10).updateInterval(2));

    public static final DeferredItem<SpawnEggItem> CINDER_ACOLYTE_SPAWN_EGG =
            ITEMS.registerItem("cinder_acolyte_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(CINDER_ACOLYTE_ENTITY.get())));

    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaFrontierMobEntity>> GILDED_SCARAB_ENTITY =
            ENTITY_TYPES.registerEntityType("gilded_scarab", WelveniaFrontierMobEntity::new, MobCategory.MONSTER,
                    builder -> builder.sized(1.35F, 0.95F).clientTrackingRange(10).updateInterval(2));

    public static final DeferredItem<SpawnEggItem> GILDED_SCARAB_SPAWN_EGG =
            ITEMS.registerItem("gilded_scarab_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(GILDED_SCARAB_ENTITY.get())));

    /**
     * The wild mobs share one class, so their hitboxes in these builders are the main per-type
     * difference set here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaWildMobEntity>> MOSSBACK_SPRIGGAN_ENTITY =
            ENTITY_TYPES.registerEntityType("mossback_spriggan", WelveniaWildMobEntity::new, MobCategory.MONSTER,
                    builder -> builder.sized(1.05F, 2.15F).clientTrackingRange(10).updateInterval(2));

    public static final DeferredItem<SpawnEggItem> MOSSBACK_SPRIGGAN_SPAWN_EGG =
            ITEMS.registerItem("mossback_spriggan_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(MOSSBACK_SPRIGGAN_ENTITY.get())));

    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaWildMobEntity>> CRYSTALBACK_CRAB_ENTITY =
            ENTITY_TYPES.registerEntityType("crystalback_crab", WelveniaWildMobEntity::new, MobCategory.MONSTER,
                    builder -> builder.sized(1.6F, 1.15F).clientTrackingRange(10).updateInterval(2));

    public static final DeferredItem<SpawnEggItem> CRYSTALBACK_CRAB_SPAWN_EGG =
            ITEMS.registerItem("crystalback_crab_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(CRYSTALBACK_CRAB_ENTITY.get())));

    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaWildMobEntity>> BRIAR_SPITTER_ENTITY =
            ENTITY_TYPES.registerEntityType("briar_spitter", WelveniaWildMobEntity::new, MobCategory.MONSTER,
                    builder -> builder.sized(1.05F, 1.85F).clientTrackingRange(10).updateInterval(2));

    public static final DeferredItem<SpawnEggItem> BRIAR_SPITTER_SPAWN_EGG =
            ITEMS.registerItem("briar_spitter_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(BRIAR_SPITTER_ENTITY.get())));

    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaWildMobEntity>> CHAINBOUND_REVENANT_ENTITY =
            ENTITY_TYPES.registerEntityType("chainbound_revenant", WelveniaWildMobEntity::new, MobCategory.MONSTER,
                    builder -> builder.sized(0.85F, 2.4F).clientTrackingRange(10).updateInterval(2));

    public static final DeferredItem<SpawnEggItem> CHAINBOUND_REVENANT_SPAWN_EGG =
            ITEMS.registerItem("chainbound_revenant_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(CHAINBOUND_REVENANT_ENTITY.get())));

    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaWildMobEntity>> FROSTHORN_RAM_ENTITY =
            ENTITY_TYPES.registerEntityType("frosthorn_ram", WelveniaWildMobEntity::new, MobCategory.MONSTER,
                    builder -> builder.sized(1.15F, 1.65F).clientTrackingRange(10).updateInterval(2));

    public static final DeferredItem<SpawnEggItem> FROSTHORN_RAM_SPAWN_EGG =
            ITEMS.registerItem("frosthorn_ram_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(FROSTHORN_RAM_ENTITY.get())));

    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaWildMobEntity>> MIRROR_SHARDLING_ENTITY =
            ENTITY_TYPES.registerEntityType("mirror_shardling", WelveniaWildMobEntity::new, MobCategory.MONSTER,
                    builder -> builder.sized(1.05F, 1.95F).clientTrackingRange(10).updateInterval(2));

    public static final DeferredItem<SpawnEggItem> MIRROR_SHARDLING_SPAWN_EGG =
            ITEMS.registerItem("mirror_shardling_spawn_egg", p -> new SpawnEggItem(p.spawnEgg(MIRROR_SHARDLING_ENTITY.get())));

    /**
     * The bolt is registered as MISC, not MONSTER, so it does not count toward the monster spawn
     * cap. An interval of 1 syncs its position every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaWildThornBoltEntity>> WILD_THORN_BOLT_ENTITY =
            ENTITY_TYPES.registerEntityType("wild_thorn_bolt", WelveniaWildThornBoltEntity::new, MobCategory.MISC,
                    builder -> builder.sized(0.22F, 0.22F).clientTrackingRange(8).updateInterval(1));

    public static final DeferredItem<SpawnEggItem> SLIME_SPAWN_EGG =
            ITEMS.registerItem(
                    "slime_spawn_egg",
                    properties -> new SpawnEggItem(properties.spawnEgg(SLIME_ENTITY.get()))
            );
    /**
     * Registry ids must be unique within the register. Reusing a string here fails at
     * registration, not at compile time.
     */
    public static final DeferredItem<SpawnEggItem> BOAR_SPAWN_EGG = ITEMS.registerItem("boar_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(BOAR_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> WOLF_SPAWN_EGG = ITEMS.registerItem("wolf_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(WOLF_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> BEAR_SPAWN_EGG = ITEMS.registerItem("bear_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(BEAR_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> ANCIENT_BEAR_SPAWN_EGG = ITEMS.registerItem("ancient_bear_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(ANCIENT_BEAR_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> DEMON_MINION_SPAWN_EGG = ITEMS.registerItem("demon_minion_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(DEMON_MINION_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> VILLAGE_WRAITH_SPAWN_EGG = ITEMS.registerItem("village_wraith_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(VILLAGE_WRAITH_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> ANCIENT_ARMOR_SPAWN_EGG = ITEMS.registerItem("ancient_armor_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(ANCIENT_ARMOR_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> ANCIENT_ARMOR_LORD_SPAWN_EGG = ITEMS.registerItem("ancient_armor_lord_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(ANCIENT_ARMOR_LORD_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> BLOODSTAINED_ARMOR_SPAWN_EGG = ITEMS.registerItem("bloodstained_armor_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(BLOODSTAINED_ARMOR_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> ZOMBIE_SPAWN_EGG = ITEMS.registerItem("zombie_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(ZOMBIE_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> SKELETON_SPAWN_EGG = ITEMS.registerItem("skeleton_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(SKELETON_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> BANDIT_SPAWN_EGG = ITEMS.registerItem("bandit_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(BANDIT_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> ORC_SPAWN_EGG = ITEMS.registerItem("orc_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(ORC_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> BULGA_SPAWN_EGG = ITEMS.registerItem("bulga_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(BULGA_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> SLEEPLESS_ONE_SPAWN_EGG = ITEMS.registerItem("sleepless_one_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(SLEEPLESS_ONE_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> DESERTER_KNIGHT_SPAWN_EGG = ITEMS.registerItem("deserter_knight_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(DESERTER_KNIGHT_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> LUCERINA_SPAWN_EGG = ITEMS.registerItem("lucerina_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(LUCERINA_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> LETHEIA_SPAWN_EGG = ITEMS.registerItem("letheia_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(LETHEIA_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> IVELIA_SPAWN_EGG = ITEMS.registerItem("ivelia_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(IVELIA_ENTITY.get())));
    /**
     * A plain Item with default properties: it stacks to 64 and has no behaviour of its own.
     */
    public static final DeferredItem<Item> ENVY_THORN = ITEMS.registerSimpleItem("envy_thorn");
    public static final DeferredItem<SpawnEggItem> VAELITH_SPAWN_EGG = ITEMS.registerItem("vaelith_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(VAELITH_ENTITY.get())));
    /**
     * stacksTo(1) keeps each memoir in its own slot; EPIC only changes the name colour.
     */
    public static final DeferredItem<Item> RECOVERED_MEMOIR = ITEMS.registerItem("recovered_memoir", properties -> new Item(properties.stacksTo(1).rarity(Rarity.EPIC)));
    public static final DeferredItem<SpawnEggItem> ARTEON_SPAWN_EGG = ITEMS.registerItem("arteon_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(ARTEON_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> GRIMOS_SPAWN_EGG = ITEMS.registerItem("grimos_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(GRIMOS_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> BELGRAS_SPAWN_EGG = ITEMS.registerItem("belgras_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(BELGRAS_ENTITY.get())));

    public static final DeferredItem<SpawnEggItem> FOREST_SPIDER_SPAWN_EGG =
            ITEMS.registerItem("forest_spider_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(FOREST_SPIDER_ENTITY.get())));

    public static final DeferredItem<SpawnEggItem> GOBLIN_SPAWN_EGG =
            ITEMS.registerItem("goblin_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(GOBLIN_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> GRUK_SPAWN_EGG =
            ITEMS.registerItem("gruk_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(GRUK_ENTITY.get())));
    /**
     * The registry id "belltower_wraith_spawn_egg" does not follow the field name. The id is what
     * saved stacks and resource files refer to, so renaming the field is harmless but changing the
     * string is not.
     */
    public static final DeferredItem<SpawnEggItem> BELL_WRAITH_SPAWN_EGG =
            ITEMS.registerItem("belltower_wraith_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(BELL_WRAITH_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> MINE_PREDATOR_SPAWN_EGG =
            ITEMS.registerItem("mine_predator_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(MINE_PREDATOR_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> SEWER_PREDATOR_SPAWN_EGG =
            ITEMS.registerItem("sewer_predator_spawn_egg", properties -> new SpawnEggItem(properties.spawnEgg(SEWER_PREDATOR_ENTITY.get())));

    /**
     * The item class builds itself from the passed properties, so any stack size or rarity has to
     * be set inside WelveniaSlimeGelItem.
     */
    public static final DeferredItem<Item> SLIME_GEL = ITEMS.registerItem("slime_gel", WelveniaSlimeGelItem::new);

    /**
     * Saturation is nutrition × modifier × 2, so 3 × 0.18 × 2 restores 1.08 saturation with 3
     * hunger points.
     */
    public static final DeferredItem<Item> BOAR_MEAT = ITEMS.registerItem(
            "boar_meat",
            properties -> new WelveniaFieldDropItem(
                    properties.food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.18F).build()),
                    "생 멧돼지고기",
                    ChatFormatting.RED,
                    "식재료",
                    "야생 멧돼지에서 얻은 질긴 생고기. 익혀 먹는 편이 좋다."
            )
    );

    /**
     * Drops that are not food pass the properties through unchanged; only the meat entries add
     * food().
     */
    public static final DeferredItem<Item> BOAR_HIDE = ITEMS.registerItem(
            "boar_hide",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "멧돼지 가죽",
                    ChatFormatting.GOLD,
                    "일반 재료",
                    "두껍고 질긴 야생 멧돼지 가죽. 초반 방어구와 제작에 쓰인다."
            )
    );

    public static final DeferredItem<Item> BOAR_TUSK = ITEMS.registerItem(
            "boar_tusk",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "멧돼지 송곳니",
                    ChatFormatting.WHITE,
                    "희귀 재료",
                    "돌진을 버텨 낸 단단한 송곳니. 무기나 장식 재료로 사용할 수 있다."
            )
    );

    /**
     * With the same formula, 2 × 0.12 × 2 gives 0.48 saturation, less than boar meat.
     */
    public static final DeferredItem<Item> WOLF_MEAT = ITEMS.registerItem(
            "wolf_meat",
            properties -> new WelveniaFieldDropItem(
                    properties.food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.12F).build()),
                    "늑대 고기",
                    ChatFormatting.RED,
                    "식재료",
                    "야생 늑대에게서 얻은 질긴 고기. 생으로 먹기에는 좋지 않다."
            )
    );

    public static final DeferredItem<Item> WOLF_PELT = ITEMS.registerItem(
            "wolf_pelt",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "늑대 털가죽",
                    ChatFormatting.GRAY,
                    "일반 재료",
                    "두꺼운 털이 남아 있는 늑대 가죽. 방한 장비와 초반 제작에 쓰인다."
            )
    );

    public static final DeferredItem<Item> WOLF_FANG = ITEMS.registerItem(
            "wolf_fang",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "늑대 송곳니",
                    ChatFormatting.WHITE,
                    "희귀 재료",
                    "날카롭고 단단한 늑대의 송곳니. 단검과 장신구 재료로 쓸 수 있다."
            )
    );

    public static final DeferredItem<Item> BEAR_HIDE = ITEMS.registerItem(
            "bear_hide",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "곰의 두꺼운 가죽",
                    ChatFormatting.GOLD,
                    "마수 재료",
                    "거친 털이 남은 두꺼운 곰 가죽. 중갑의 재료가 된다."
            )
    );
}
