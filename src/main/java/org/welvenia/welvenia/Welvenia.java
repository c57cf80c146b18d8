package org.welvenia.welvenia;

import com.mojang.logging.LogUtils;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(Welvenia.MODID)
public final class Welvenia {
    public static final String MODID = "welvenia";
    public static final Logger LOGGER = LogUtils.getLogger();
    public static final int MAX_LEVEL = 70;
    private static final String KEY_LEVEL = "welvenia_level";
    private static final String KEY_EXP = "welvenia_exp";
    private static final String KEY_HP = "welvenia_hp";
    private static final String KEY_MP = "welvenia_mp";
    private static final String KEY_ATTACK = "welvenia_attack";
    private static final String KEY_DEFENSE = "welvenia_defense";
    private static final String KEY_MAGIC = "welvenia_magic";
    private static final String KEY_STAT_POINTS = "welvenia_stat_points";
    private static final String KEY_CURRENT_MP = "welvenia_current_mp";
    private static final String KEY_MP_REGEN_TIMER = "welvenia_mp_regen_timer";
    private static final String KEY_HP_REGEN_TIMER = "welvenia_hp_regen_timer";
    private static final String KEY_LAST_COMBAT_TIME = "welvenia_last_combat_time";
    private static final String KEY_LAST_CRIT = "welvenia_last_crit";
    private static final String KEY_JOB = "welvenia_job";
    private static final String KEY_ALLOC_HP = "welvenia_alloc_hp";
    private static final String KEY_ALLOC_MP = "welvenia_alloc_mp";
    private static final String KEY_ALLOC_ATTACK = "welvenia_alloc_attack";
    private static final String KEY_ALLOC_DEFENSE = "welvenia_alloc_defense";
    private static final String KEY_ALLOC_MAGIC = "welvenia_alloc_magic";

    public enum Job {
        NONE(0, "job.welvenia.none"),
        WARRIOR(1, "job.welvenia.warrior"),
        MAGE(2, "job.welvenia.mage"),
        ARCHER(3, "job.welvenia.archer"),
        ROGUE(4, "job.welvenia.rogue"),
        HEALER(5, "job.welvenia.healer"),
        DRUID(6, "job.welvenia.druid"),
        UNDERTAKER(7, "job.welvenia.undertaker"),
        WRAITH(8, "job.welvenia.wraith"),
        NECROMANCER(9, "job.welvenia.necromancer"),
        SOUL_EATER(10, "job.welvenia.soul_eater"),
        SOUL_BINDER(11, "job.welvenia.soul_binder"),
        SOUL_REAPER(12, "job.welvenia.soul_reaper");

        private final int id;
        private final String translationKey;

        Job(int id, String translationKey) {
            this.id = id;
            this.translationKey = translationKey;
        }

        public int getId() {
            return id;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        public static Job fromId(int id) {
            for (Job job : values()) {
                if (job.id == id) {
                    return job;
                }
            }
            return NONE;
        }
    }

    private interface LevelRestrictedEquipment {
        int getRequiredLevel();
    }

    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, MODID);
    public static final DeferredHolder<MobEffect, WelveniaArteonMarkEffect> ARTEON_HOLY_MARK = MOB_EFFECTS
            .register("arteon_holy_mark", WelveniaArteonMarkEffect::new);
    public static final DeferredHolder<MobEffect, WelveniaLetheiaSlothEffect> LETHEIA_SLOTH = MOB_EFFECTS
            .register("letheia_sloth", WelveniaLetheiaSlothEffect::new);
    public static final DeferredRegister.Entities ENTITY_TYPES = DeferredRegister.createEntities(MODID);
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaVillageNpcEntity>> VILLAGE_NPC_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "village_npc",
                    WelveniaVillageNpcEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.6F, 1.9F)
                            .eyeHeight(1.7F)
                            .clientTrackingRange(12)
                            .updateInterval(3));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaMeteorEntity>> METEOR_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "meteor_entity",
                    WelveniaMeteorEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(6.0F, 6.0F)
                            .clientTrackingRange(12)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaSkillVisualEntity>> SKILL_VISUAL_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "skill_visual_entity",
                    WelveniaSkillVisualEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.75F, 0.75F)
                            .clientTrackingRange(10)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaArcherArrowEntity>> ARCHER_ARROW_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "archer_arrow_entity",
                    WelveniaArcherArrowEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.5F, 0.5F)
                            .clientTrackingRange(16)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaStaticVisualEntity>> DRUID_VISUAL_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "druid_visual_entity",
                    WelveniaStaticVisualEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.35F, 0.35F)
                            .clientTrackingRange(16)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaSoulRemnantEntity>> SOUL_REMNANT_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "soul_remnant_entity",
                    WelveniaSoulRemnantEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.45F, 0.8F)
                            .clientTrackingRange(16)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaSlimeEntity>> SLIME_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "slime",
                    WelveniaSlimeEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.36F, 0.36F)
                            .clientTrackingRange(10)
                            .updateInterval(2));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaBoarEntity>> BOAR_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "boar",
                    WelveniaBoarEntity::new,
                    MobCategory.CREATURE,
                    builder -> builder
                            .sized(1.05F, 0.95F)
                            .eyeHeight(0.68F)
                            .clientTrackingRange(12)
                            .updateInterval(2));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaWolfEntity>> WOLF_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "wolf",
                    WelveniaWolfEntity::new,
                    MobCategory.CREATURE,
                    builder -> builder
                            .sized(0.92F, 0.88F)
                            .eyeHeight(0.66F)
                            .clientTrackingRange(14)
                            .updateInterval(2));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaBearEntity>> BEAR_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "bear",
                    WelveniaBearEntity::new,
                    MobCategory.CREATURE,
                    builder -> builder
                            .sized(0.97F, 1.25F)
                            .eyeHeight(1.02F)
                            .clientTrackingRange(14)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaAncientBearEntity>> ANCIENT_BEAR_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "ancient_bear",
                    WelveniaAncientBearEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(1.06F, 1.25F)
                            .eyeHeight(1.05F)
                            .clientTrackingRange(20)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaDemonMinionEntity>> DEMON_MINION_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "demon_minion",
                    WelveniaDemonMinionEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.65F, 1.9F)
                            .eyeHeight(1.65F)
                            .clientTrackingRange(16)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaDemonBoltEntity>> DEMON_BOLT_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "demon_bolt",
                    WelveniaDemonBoltEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.34F, 0.34F)
                            .clientTrackingRange(15)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaVillageWraithEntity>> VILLAGE_WRAITH_ENTITY =
            ENTITY_TYPES.registerEntityType(
                    "village_wraith",
                    WelveniaVillageWraithEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.82F, 1.96F)
                            .eyeHeight(1.55F)
                            .clientTrackingRange(16)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaAncientArmorEntity>> ANCIENT_ARMOR_ENTITY =
            ENTITY_TYPES.registerEntityType(
                    "ancient_armor",
                    WelveniaAncientArmorEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(1.16F, 2.30F)
                            .eyeHeight(2.00F)
                            .clientTrackingRange(16)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaArmorLordEntity>> ANCIENT_ARMOR_LORD_ENTITY =
            ENTITY_TYPES.registerEntityType(
                    "ancient_armor_lord",
                    WelveniaArmorLordEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(1.32F, 2.55F)
                            .eyeHeight(2.18F)
                            .clientTrackingRange(20)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaBloodstainedArmorEntity>> BLOODSTAINED_ARMOR_ENTITY =
            ENTITY_TYPES.registerEntityType(
                    "bloodstained_armor",
                    WelveniaBloodstainedArmorEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(1.38F, 2.65F)
                            .eyeHeight(2.24F)
                            .clientTrackingRange(24)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaZombieEntity>> ZOMBIE_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "zombie",
                    WelveniaZombieEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.78F, 1.95F)
                            .eyeHeight(1.72F)
                            .clientTrackingRange(12)
                            .updateInterval(2));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaSkeletonEntity>> SKELETON_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "skeleton",
                    WelveniaSkeletonEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.82F, 2.20F)
                            .eyeHeight(1.98F)
                            .clientTrackingRange(14)
                            .updateInterval(2));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaBanditEntity>> BANDIT_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "bandit",
                    WelveniaBanditEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.69F, 1.90F)
                            .eyeHeight(1.68F)
                            .clientTrackingRange(12)
                            .updateInterval(2));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaOrcEntity>> ORC_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "orc",
                    WelveniaOrcEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(1.40F, 2.05F)
                            .eyeHeight(1.73F)
                            .clientTrackingRange(14)
                            .updateInterval(2));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaBulgaEntity>> BULGA_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "bulga",
                    WelveniaBulgaEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(1.55F, 2.35F)
                            .eyeHeight(2.02F)
                            .clientTrackingRange(20)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaSleeplessOneEntity>> SLEEPLESS_ONE_ENTITY =
            ENTITY_TYPES.registerEntityType(
                    "sleepless_one",
                    WelveniaSleeplessOneEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(1.85F, 4.15F)
                            .eyeHeight(3.50F)
                            .clientTrackingRange(24)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaDeserterKnightEntity>> DESERTER_KNIGHT_ENTITY =
            ENTITY_TYPES.registerEntityType(
                    "deserter_knight",
                    WelveniaDeserterKnightEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.82F, 1.94F)
                            .eyeHeight(1.68F)
                            .clientTrackingRange(20)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaLucerinaEntity>> LUCERINA_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "lucerina",
                    WelveniaLucerinaEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.96F, 2.42F)
                            .eyeHeight(2.12F)
                            .clientTrackingRange(28)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaLetheiaEntity>> LETHEIA_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "letheia",
                    WelveniaLetheiaEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.72F, 2.28F)
                            .eyeHeight(2.09F)
                            .clientTrackingRange(28)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaVaelithEntity>> VAELITH_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "vaelith",
                    WelveniaVaelithEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.85F, 2.35F)
                            .eyeHeight(2.08F)
                            .clientTrackingRange(32)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaIveliaEntity>> IVELIA_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "ivelia",
                    WelveniaIveliaEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.88F, 2.90F)
                            .eyeHeight(2.60F)
                            .clientTrackingRange(40)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaIveliaEffigyEntity>> IVELIA_EFFIGY_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "ivelia_effigy",
                    WelveniaIveliaEffigyEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.80F, 1.75F)
                            .eyeHeight(1.40F)
                            .clientTrackingRange(36)
                            .updateInterval(1)
                            .noSave());
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaArteonEntity>> ARTEON_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "arteon",
                    WelveniaArteonEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(1.20F, 3.60F)
                            .eyeHeight(3.17F)
                            .clientTrackingRange(48)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaArteonRelicEntity>> ARTEON_RELIC_ENTITY =
            ENTITY_TYPES.registerEntityType(
                    "arteon_light_pillar",
                    WelveniaArteonRelicEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.90F, 3.50F)
                            .eyeHeight(2.80F)
                            .clientTrackingRange(32)
                            .updateInterval(2)
                            .noSave());
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaGrimosEntity>> GRIMOS_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "grimos",
                    WelveniaGrimosEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(7.20F, 12.80F)
                            .eyeHeight(9.40F)
                            .clientTrackingRange(48)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaBelgrasEntity>> BELGRAS_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "belgras",
                    WelveniaBelgrasEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(1.28F, 4.20F)
                            .eyeHeight(3.72F)
                            .clientTrackingRange(32)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaDemonBossRelicEntity>> DEMON_BOSS_RELIC_ENTITY =
            ENTITY_TYPES.registerEntityType(
                    "demon_boss_relic",
                    WelveniaDemonBossRelicEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.95F, 2.20F)
                            .eyeHeight(1.30F)
                            .clientTrackingRange(32)
                            .updateInterval(2)
                            .noSave());
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaForestSpiderEntity>> FOREST_SPIDER_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "forest_spider",
                    WelveniaForestSpiderEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(3.55F, 2.45F)
                            .eyeHeight(1.45F)
                            .clientTrackingRange(18)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaGoblinEntity>> GOBLIN_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "goblin",
                    WelveniaGoblinEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.68F, 1.42F)
                            .clientTrackingRange(12)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaGoblinEntity>> GRUK_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "gruk",
                    WelveniaGoblinEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(1.06F, 2.12F)
                            .clientTrackingRange(20)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaStaticVisualEntity>> GRUK_VISUAL_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "gruk_visual_entity",
                    WelveniaStaticVisualEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.80F, 1.80F)
                            .clientTrackingRange(20)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaGrukBombEntity>> GRUK_BOMB_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "gruk_bomb_entity",
                    WelveniaGrukBombEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.45F, 0.45F)
                            .clientTrackingRange(20)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaBellWraithEntity>> BELL_WRAITH_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "belltower_wraith",
                    WelveniaBellWraithEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.92F, 2.45F)
                            .clientTrackingRange(24)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaBellWraithEntity>> BELL_WRAITH_ECHO_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "belltower_wraith_echo",
                    WelveniaBellWraithEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.66F, 1.85F)
                            .clientTrackingRange(20)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaStaticVisualEntity>> BELL_WRAITH_VISUAL_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "belltower_wraith_visual_entity",
                    WelveniaStaticVisualEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.70F, 1.20F)
                            .clientTrackingRange(24)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaWraithOrbEntity>> BELL_WRAITH_ORB_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "belltower_wraith_orb_entity",
                    WelveniaWraithOrbEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.42F, 0.42F)
                            .clientTrackingRange(24)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaMinePredatorEntity>> MINE_PREDATOR_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "mine_predator",
                    WelveniaMinePredatorEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(10.80F, 4.60F)
                            .clientTrackingRange(48)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaSewerPredatorEntity>> SEWER_PREDATOR_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "sewer_predator",
                    WelveniaSewerPredatorEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(4.80F, 3.05F)
                            .clientTrackingRange(40)
                            .updateInterval(1));

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    public static final DeferredItem<Item> TEST_ITEM = ITEMS.registerSimpleItem("test_item");

    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaFrontierMobEntity>> MARSH_STALKER_ENTITY =
            ENTITY_TYPES.registerEntityType(
                    "marsh_stalker",
                    WelveniaFrontierMobEntity::new,
                    MobCategory.MONSTER,
                    b -> b.sized(1.05F, 1.5F).clientTrackingRange(10).updateInterval(2));

}
