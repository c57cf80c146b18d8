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
import net.minecraft.ChatFormatting;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import java.util.List;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * Mod entry class for the "welvenia" id. It holds item handles and the player-data lifecycle
 * around login, death clone, respawn and job changes.
 *
 * This mod id must match the namespace given to createItems, so every path below registers as
 * welvenia:<path>.
 *
 * This mod id must stay equal to the "welvenia" namespace passed to every DeferredRegister below.
 *
 * The id must match the mod id declared in the mod metadata, or the loader will not attach this
 * class.
 */
@Mod(Welvenia.MODID)
public final class Welvenia {
    public static final String MODID = "welvenia";

    /**
     * The constructor logs one info line through this logger once every register and listener has
     * been attached.
     */
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * addExp never stores a level above this value and clears experience once it is reached, and
     * showStats stops printing experience progress at it. Reaching it from level 1 takes 161,950
     * experience in total, the sum of expNeeded for levels 1 through 79.
     */
    public static final int MAX_LEVEL = 80;
    /**
     * Every player entry lives in the shared persistent-data tag under one of these names. The
     * welvenia_ prefix keeps them apart from keys that other code may store in the same tag.
     */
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
    /**
     * The combat-time entry is the only long among these names. onPlayerTick and onIncomingDamage
     * read and write it with getLongOr and putLong, while every other entry is an int.
     */
    private static final String KEY_LAST_COMBAT_TIME = "welvenia_last_combat_time";
    /**
     * Holds 1 or 0. onIncomingDamage sets it when it rolls a crit for a player attacker, and
     * onDamagePost reads it to pick the damage message and then resets it to 0.
     */
    private static final String KEY_LAST_CRIT = "welvenia_last_crit";
    private static final String KEY_JOB = "welvenia_job";
    /**
     * The five alloc entries count the points a player spent through spendStat. They are kept
     * apart from the stat totals so that refundStat and resetStats know how much of each total may
     * be taken back.
     */
    private static final String KEY_ALLOC_HP = "welvenia_alloc_hp";
    private static final String KEY_ALLOC_MP = "welvenia_alloc_mp";
    private static final String KEY_ALLOC_ATTACK = "welvenia_alloc_attack";
    private static final String KEY_ALLOC_DEFENSE = "welvenia_alloc_defense";
    private static final String KEY_ALLOC_MAGIC = "welvenia_alloc_magic";

    /**
     * Jobs are stored by the explicit id number, not by ordinal or name, so reordering the
     * constants does not change saved jobs as long as each id stays the same. showJobBonus and
     * calculateMagicDamage switch on the constant, and the choose command maps typed names to
     * constants.
     */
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

        /**
         * The number that chooseJob and resetJob write under welvenia_job and that getJob reads
         * back through fromId.
         */
        private final int id;
        /**
         * A language key. getJobComponent and the job-selected message wrap it in
         * Component.translatable, so the job name is resolved in the client's language.
         */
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

        /**
         * Linear scan over all thirteen constants. fromId(3) returns ARCHER, while 13 or -1
         * matches nothing and falls through to NONE, so bad saved data never throws here.
         */
        public static Job fromId(int id) {
            for (Job job : values()) {
                if (job.id == id) {
                    return job;
                }
            }
            return NONE;
        }
    }

    /**
     * Lets every Welvenia equipment class expose its level requirement through one type, whatever
     * item base class it extends.
     */
    interface LevelRestrictedEquipment {
        /**
         * Callers compare the player's stored level against this value with >=. A requirement of 1
         * therefore admits every player, because stored levels start at 1.
         */
        int getRequiredLevel();
    }

    /**
     * The effect holders below stay unbound until the constructor attaches this register, which it
     * does after every content helper, and the effect registry event has run. Calling get() on
     * them earlier throws.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, MODID);
    /**
     * The effect object is built by the constructor reference only when registration runs, not
     * when this class loads.
     */
    public static final DeferredHolder<MobEffect, WelveniaArteonMarkEffect> ARTEON_HOLY_MARK = MOB_EFFECTS
            .register("arteon_holy_mark", WelveniaArteonMarkEffect::new);
    public static final DeferredHolder<MobEffect, WelveniaLetheiaSlothEffect> LETHEIA_SLOTH = MOB_EFFECTS
            .register("letheia_sloth", WelveniaLetheiaSlothEffect::new);

    /**
     * Every entity holder below is queued on this register as its static field initializes, so all
     * of them are already queued when the constructor attaches it to the mod bus.
     */
    public static final DeferredRegister.Entities ENTITY_TYPES = DeferredRegister.createEntities(MODID);
    /**
     * MISC is neither the monster nor the creature category, so the NPC does not count toward
     * those mob caps. Its eye height sits 0.2 blocks below the top of its 1.9-block box.
     */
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
    /**
     * At 6 by 6 blocks this is one of the largest boxes in the set. Syncing every tick keeps the
     * client's copy of the meteor close to the server's position.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaMeteorEntity>> METEOR_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "meteor_entity",
                    WelveniaMeteorEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(6.0F, 6.0F)
                            .clientTrackingRange(12)
                            .updateInterval(1));
    /**
     * Skill visuals get a small MISC box and a 10-chunk tracking range, so clients farther away do
     * not track them. Their position is synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaSkillVisualEntity>> SKILL_VISUAL_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "skill_visual_entity",
                    WelveniaSkillVisualEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.75F, 0.75F)
                            .clientTrackingRange(10)
                            .updateInterval(1));
    /**
     * The archer arrow tracks out to 16 chunks, further than the skill visual, and its position is
     * synced every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaArcherArrowEntity>> ARCHER_ARROW_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "archer_arrow_entity",
                    WelveniaArcherArrowEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.5F, 0.5F)
                            .clientTrackingRange(16)
                            .updateInterval(1));
    /**
     * The druid visual reuses WelveniaStaticVisualEntity, the same class as the Gruk and belltower
     * visual types registered later. Only the registered type and the box tell them apart.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaStaticVisualEntity>> DRUID_VISUAL_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "druid_visual_entity",
                    WelveniaStaticVisualEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.35F, 0.35F)
                            .clientTrackingRange(16)
                            .updateInterval(1));
    /**
     * Soul remnants get a box slightly taller than it is wide, 0.45 by 0.8, and sync every tick
     * like the other visuals.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaSoulRemnantEntity>> SOUL_REMNANT_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "soul_remnant_entity",
                    WelveniaSoulRemnantEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.45F, 0.8F)
                            .clientTrackingRange(16)
                            .updateInterval(1));

    /**
     * sized() takes width and height in blocks, so the slime is a 0.36-block cube.
     * clientTrackingRange is in chunks. updateInterval is the number of ticks between position
     * syncs, so 2 sends half as often as 1.
     *
     * Sizes are width and height in blocks. clientTrackingRange is in chunks, and updateInterval
     * is the number of ticks between position updates sent to clients, so the slime syncs every
     * second tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaSlimeEntity>> SLIME_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "slime",
                    WelveniaSlimeEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.36F, 0.36F)
                            .clientTrackingRange(10)
                            .updateInterval(2));
    /**
     * CREATURE places the boar under the creature cap rather than the monster cap. Even so,
     * createEntityAttributes gives it the Monster attribute set, and registerSpawnPlacements uses
     * the plain mob spawn check for it.
     */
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
    /**
     * Same CREATURE category and plain mob spawn rule as the boar, with a longer 14-chunk tracking
     * range.
     */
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
    /**
     * Among the CREATURE types, only the bear syncs its position every tick. Boar and wolf sync
     * every second tick.
     */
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
    /**
     * Unlike the ordinary bear, this is registered as MONSTER. Its placement predicate in
     * registerSpawnPlacements always fails, and the spawnmob bear_boss command reaches it through
     * WelveniaAncientBearEntity.spawnTest.
     */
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
    /**
     * One type covers every demon minion. The spawnmob demon commands pass -1 or the numbers 1 to
     * 4 to its spawnTest instead of using separate types.
     */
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
    /**
     * A MISC projectile that syncs every tick like the other bolts, with a 15-chunk tracking
     * range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaDemonBoltEntity>> DEMON_BOLT_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "demon_bolt",
                    WelveniaDemonBoltEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.34F, 0.34F)
                            .clientTrackingRange(15)
                            .updateInterval(1));
    /**
     * As with the minion, one village wraith type serves every variant that the spawnmob wraith
     * commands request with -1 or 1 to 4.
     */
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
    /**
     * The ancient armor, the armor lord and the bloodstained armor grow in width from 1.16 to 1.32
     * to 1.38 blocks. Of the three, only the ancient armor gets a monster placement rule in
     * registerSpawnPlacements.
     */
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
    /**
     * The registry path is ancient_armor_lord while the class is WelveniaArmorLordEntity. Saved
     * entities and the spawn egg refer to the registry string, not the class name.
     */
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
    /**
     * This zombie uses the vanilla zombie attribute set in createEntityAttributes and the vanilla
     * monster placement rule.
     */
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
    /**
     * The skeleton takes AbstractSkeleton's attribute set in createEntityAttributes, on a
     * 2.2-block-tall box with eyes at 1.98.
     */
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
    /**
     * The bandit uses the Monster attribute set and the monster placement rule, and syncs every
     * second tick.
     */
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
    /**
     * One orc type covers the four variants that the spawnmob orc_grunt, orc_bloodtusk,
     * orc_ironhide and orc_shaman commands request as 0 to 3.
     */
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
    /**
     * Bulga has no placement entry in registerSpawnPlacements, so it only appears through direct
     * spawns such as the spawnmob bulga command.
     */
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
    /**
     * The placement predicate for this type always fails. Two command literals, sleepless_one and
     * sleepless, both call its spawnTest.
     */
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
    /**
     * The deserter knight also has a placement predicate that always fails. Both deserter_knight
     * and deserter reach its spawnTest.
     */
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
    /**
     * Lucerina and Letheia track out to 28 chunks and Vaelith to 32, so clients keep these fights
     * in view from further away than ordinary mobs.
     */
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
    /**
     * Vaelith's damage is routed through internalHealthDamage in the lowest-priority damage
     * listener, and the amount it shows through encounterDamage in onDamagePost.
     */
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
    /**
     * Ivelia also routes damage through internalHealthDamage and encounterDamage, and tracks out
     * to 40 chunks.
     */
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
    /**
     * noSave keeps the effigy out of chunk data, so it does not survive an unload or a restart.
     * onLivingDeath also returns before any reward when one dies.
     */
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
    /**
     * Arteon tracks out to 48 chunks, the widest tracking range in the set, shared with Grimos and
     * the mine predator.
     */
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
    /**
     * The registry path is arteon_light_pillar, while the field and the class say relic. Like the
     * effigy it is not saved with the chunk, and it gives no kill experience.
     */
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
    /**
     * At 12.8 blocks Grimos has the tallest box here, with eyes at 9.4 blocks.
     */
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
    /**
     * Belgras shares this box, eye height and tracking range with Prime Belgras further down.
     */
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
    // The awakened and eclipse aspects are drawn at 1.25 and 0.96 of Lucerina and Letheia, so
    // their boxes follow; Prime Belgras scales only its model and keeps Belgras' box.
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaAwakenedLucerinaEntity>> AWAKENED_LUCERINA_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "awakened_lucerina",
                    WelveniaAwakenedLucerinaEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(1.20F, 3.02F)
                            .eyeHeight(2.65F)
                            .clientTrackingRange(32)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaEclipseLetheiaEntity>> ECLIPSE_LETHEIA_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "eclipse_letheia",
                    WelveniaEclipseLetheiaEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.69F, 2.19F)
                            .eyeHeight(2.01F)
                            .clientTrackingRange(28)
                            .updateInterval(1));
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaPrimeBelgrasEntity>> PRIME_BELGRAS_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "prime_belgras",
                    WelveniaPrimeBelgrasEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(1.28F, 4.20F)
                            .eyeHeight(3.72F)
                            .clientTrackingRange(32)
                            .updateInterval(1));
    /**
     * The relic is not saved with the chunk. Like the Arteon relic and the Ivelia effigy,
     * onLivingDeath skips it before any reward.
     */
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
    /**
     * The forest spider is far wider than it is tall, 3.55 by 2.45, and its placement predicate
     * rejects every position.
     */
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

    /**
     * An interval of 1 sends position updates every tick, which costs more traffic than the
     * slime's 2.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaGoblinEntity>> GOBLIN_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "goblin",
                    WelveniaGoblinEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.68F, 1.42F)
                            .clientTrackingRange(12)
                            .updateInterval(1));

    /**
     * Gruk reuses the goblin entity class. The two differ only by registered type and hitbox, so
     * any behaviour split between them has to key off the EntityType.
     *
     * Gruk reuses the goblin class and constructor. Only its size and tracking range set it apart,
     * and it also takes the goblin's zombie attribute set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaGoblinEntity>> GRUK_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "gruk",
                    WelveniaGoblinEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(1.06F, 2.12F)
                            .clientTrackingRange(20)
                            .updateInterval(1));
    /**
     * Same class as the druid visual, with a human-sized box of 0.8 by 1.8.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaStaticVisualEntity>> GRUK_VISUAL_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "gruk_visual_entity",
                    WelveniaStaticVisualEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.80F, 1.80F)
                            .clientTrackingRange(20)
                            .updateInterval(1));
    /**
     * A small MISC box that syncs every tick, like the other thrown objects here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaGrukBombEntity>> GRUK_BOMB_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "gruk_bomb_entity",
                    WelveniaGrukBombEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.45F, 0.45F)
                            .clientTrackingRange(20)
                            .updateInterval(1));
    /**
     * The registry path is belltower_wraith rather than the field name. onLivingDeath and
     * onIncomingDamage identify the boss through WelveniaBellWraithBoss.isBoss, not by this type
     * alone.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaBellWraithEntity>> BELL_WRAITH_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "belltower_wraith",
                    WelveniaBellWraithEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(0.92F, 2.45F)
                            .clientTrackingRange(24)
                            .updateInterval(1));
    /**
     * The echo shares the wraith class on a smaller box. onLivingDeath returns early for any
     * entity that WelveniaBellWraithBoss.isMemoryEcho accepts, before experience is granted.
     */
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
    /**
     * The orb is a small MISC projectile with the same 24-chunk range as the wraith that casts it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaWraithOrbEntity>> BELL_WRAITH_ORB_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "belltower_wraith_orb_entity",
                    WelveniaWraithOrbEntity::new,
                    MobCategory.MISC,
                    builder -> builder
                            .sized(0.42F, 0.42F)
                            .clientTrackingRange(24)
                            .updateInterval(1));
    /**
     * At 10.8 blocks the mine predator has the widest box here. Its placement predicate never
     * passes, so it is created only by direct spawns.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaMinePredatorEntity>> MINE_PREDATOR_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "mine_predator",
                    WelveniaMinePredatorEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(10.80F, 4.60F)
                            .clientTrackingRange(48)
                            .updateInterval(1));
    /**
     * The sewer predator also never passes placement, and the spawnboss sewer_predator command
     * calls its spawnTest.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaSewerPredatorEntity>> SEWER_PREDATOR_ENTITY = ENTITY_TYPES
            .registerEntityType(
                    "sewer_predator",
                    WelveniaSewerPredatorEntity::new,
                    MobCategory.MONSTER,
                    builder -> builder
                            .sized(4.80F, 3.05F)
                            .clientTrackingRange(40)
                            .updateInterval(1));

    /**
     * Declared before every entry because static fields initialize in order, and the registerItem
     * calls below would hit a null register otherwise. The namespace must equal the mod id above.
     * Entries only take effect once this register is attached to the mod event bus, and a
     * DeferredItem cannot be resolved before registration has run.
     */
    // 물건 등록소
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);

    /**
     * registerSimpleItem builds a plain Item with default properties. The item is listed in the
     * vanilla ingredients tab.
     */
    public static final DeferredItem<Item> TEST_ITEM = ITEMS.registerSimpleItem("test_item");

    /**
     * Frontier mobs share WelveniaFrontierMobEntity. createEntityAttributes tells their stats
     * apart only by the variant numbers 0, 1 and 2 passed to attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WelveniaFrontierMobEntity>> MARSH_STALKER_ENTITY =
            ENTITY_TYPES.registerEntityType(
                    "marsh_stalker",
                    WelveniaFrontierMobEntity::new,
                    MobCategory.MONSTER,
                    b -> b.sized(1.05F, 1.5F).clientTrackingRange(10).updateInterval(2));

    /**
     * Each spawn egg calls the entity holder's get() inside its factory lambda, so it runs when
     * the item is built during registration, not when this class loads. get() on an unbound
     * DeferredHolder throws, so the entity type must be registered before this item is created.
     *
     * The entity holder's get() runs inside the factory when the item is built during
     * registration, not when this field is initialized, so the entity type must already be
     * registered by then.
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

    /**
     * As with the marsh stalker egg, the acolyte's entity holder is read only inside the factory,
     * when the item is built.
     */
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

    /**
     * The six wild-mob eggs are the first entries that addCreativeTabItems places in the spawn-egg
     * tab, ahead of the frontier eggs.
     */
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
    /**
     * Vaelith's egg is declared after the envy thorn, but the spawn-egg tab lists it with the
     * other boss eggs.
     */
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
    /**
     * Gruk's egg spawns GRUK_ENTITY, which shares WelveniaGoblinEntity with the plain goblin.
     * onLivingDeath separates the two through WelveniaGrukBoss.isGruk.
     */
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

    /**
     * The tusk and the other drops below have no food component, so they cannot be eaten. Only
     * boar meat and wolf meat set one.
     */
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

    /**
     * The id string must be unique within this register and be a lowercase resource path. Saved
     * stacks refer to it by id, so renaming it drops the item from existing worlds. The factory
     * receives the Item.Properties that registerItem builds for this id.
     */
    public static final DeferredItem<Item> BEAR_CLAW = ITEMS.registerItem("bear_claw",
            p -> new WelveniaFieldDropItem(p, "곰 발톱", ChatFormatting.WHITE, "마수 재료",
                    "마력을 머금기 좋은 단단한 발톱. 날붙이 제작 재료."));

    /**
     * The name, colour, category and description are passed in as literal text rather than
     * translation keys, so they show the same in every client language.
     */
    public static final DeferredItem<Item> ANCIENT_BEAR_HEART = ITEMS.registerItem("ancient_bear_heart",
            p -> new WelveniaFieldDropItem(p, "숲의 군주의 심장", ChatFormatting.GOLD, "필드보스 전리품",
                    "오래된 숲의 군주에게서 얻은 뜨거운 심장."));

    public static final DeferredItem<Item> DEMON_FRAGMENT = ITEMS.registerItem("demon_fragment",
            p -> new WelveniaFieldDropItem(p, "악마의 로브 조각", ChatFormatting.DARK_RED, "악마 재료",
                    "하급 악마의 로브에서 떨어진 저주 어린 천 조각."));

    public static final DeferredItem<Item> DEMON_DARK_DUST = ITEMS.registerItem("demon_dark_dust",
            p -> new WelveniaFieldDropItem(p, "어둠 마력 가루", ChatFormatting.DARK_PURPLE, "악마 재료",
                    "붉은 수정 지팡이에 남은 불안정한 어둠의 잔재."));

    public static final DeferredItem<Item> WRAITH_SOUL_ASH = ITEMS.registerItem("wraith_soul_ash",
            p -> new WelveniaFieldDropItem(p, "망령의 혼", ChatFormatting.AQUA, "언데드 마법 재료",
                    "버려진 마을을 떠돌던 원혼의 잔재."));

    public static final DeferredItem<Item> DREAM_RESIDUE = ITEMS.registerItem("dream_residue",
            p -> new WelveniaFieldDropItem(p, "몽환의 잔재", ChatFormatting.LIGHT_PURPLE, "악몽 마력 재료",
                    "잠들지 않는 자의 몸에서 떨어진 흐릿한 꿈과 악몽의 파편."));

    /**
     * Unlike the other entries, this registers a plain Item with only the default properties, so
     * it has no custom name, colour or tooltip lines.
     */
    public static final DeferredItem<Item> DESERTER_KNIFE_VISUAL = ITEMS.registerItem("deserter_knife_visual", Item::new);

    public static final DeferredItem<Item> DESERTER_INSIGNIA = ITEMS.registerItem("deserter_insignia",
            p -> new WelveniaFieldDropItem(p, "찢어진 왕국 휘장", ChatFormatting.GOLD, "왕국 전리품",
                    "왕국 문장이 칼로 긁혀 지워진 휘장. 탈영기사가 과거를 버렸다는 흔적이다."));

    public static final DeferredItem<Item> LUCERINA_SOULSTONE = ITEMS.registerItem("lucerina_soulstone",
            p -> new WelveniaFieldDropItem(p, "루세리나의 영혼석", ChatFormatting.LIGHT_PURPLE, "메인보스 전리품",
                    "유혹과 혼란의 마력이 응축된 루세리나의 영혼 결정."));

    public static final DeferredItem<Item> LETHEIA_SOULSTONE = ITEMS.registerItem("letheia_soulstone",
            p -> new WelveniaFieldDropItem(p, "레테아의 영혼석", ChatFormatting.LIGHT_PURPLE, "메인보스 전리품",
                    "레테아의 처치 증표. 나태와 꿈의 마력이 응축된 영혼 결정."));

    public static final DeferredItem<Item> DREAM_CHAIN_FRAGMENT = ITEMS.registerItem("dream_chain_fragment",
            p -> new WelveniaFieldDropItem(p, "몽환의 사슬 조각", ChatFormatting.AQUA, "레테아 전리품",
                    "레테아 곁을 떠돌던 은빛 사슬의 조각. 옅은 보랏빛 잔광이 남아 있다."));

    public static final DeferredItem<Item> BROKEN_ANGEL_FEATHER = ITEMS.registerItem("broken_angel_feather",
            p -> new WelveniaFieldDropItem(p, "부서진 천사의 깃털", ChatFormatting.GOLD, "메인보스 전리품",
                    "끝부분이 검게 탄, 아주 오래된 정체불명의 깃털. 마지막 왕명과 함께 남겨졌다."));

    public static final DeferredItem<Item> GRIMOS_SOULSTONE = ITEMS.registerItem("grimos_soulstone",
            p -> new WelveniaFieldDropItem(p, "그리모스의 영혼석", ChatFormatting.DARK_PURPLE, "메인보스 전리품",
                    "끝없는 허기와 파괴의 기운이 응축된 거신의 영혼 결정."));

    public static final DeferredItem<Item> BELGRAS_SOULSTONE = ITEMS.registerItem("belgras_soulstone",
            p -> new WelveniaFieldDropItem(p, "벨그라스의 영혼석", ChatFormatting.GOLD, "메인보스 전리품",
                    "생명마저 소유하려던 탐욕의 악마에게서 남은 황금빛 영혼 결정."));

    public static final DeferredItem<Item> ANCIENT_SWORD_FRAGMENT = ITEMS.registerItem("ancient_sword_fragment",
            p -> new WelveniaFieldDropItem(p, "고대의 검 조각", ChatFormatting.GRAY, "고대 무기 재료",
                    "망령의 힘에 금이 간 고대 검날의 파편."));

    public static final DeferredItem<Item> RUSTED_ARMOR_FRAGMENT = ITEMS.registerItem("rusted_armor_fragment",
            p -> new WelveniaFieldDropItem(p, "부식된 갑옷 조각", ChatFormatting.DARK_GRAY, "중갑 재료",
                    "수 세기 전 전장에서 남은 부식된 판금 조각."));

    public static final DeferredItem<Item> ANCIENT_SOUL_CORE = ITEMS.registerItem("ancient_soul_core",
            p -> new WelveniaFieldDropItem(p, "영혼의 코어", ChatFormatting.AQUA, "희귀 언데드 재료",
                    "비어 있는 갑옷을 움직이는 차가운 영혼의 결정."));

    public static final DeferredItem<Item> ZOMBIE_ROTTEN_FLESH = ITEMS.registerItem("zombie_rotten_flesh",
            p -> new WelveniaFieldDropItem(p, "부패한 살점", ChatFormatting.DARK_GREEN, "언데드 재료",
                    "좀비의 몸에서 떨어진 검게 썩은 살점. 연금과 언데드 계열 제작에 사용된다."));

    public static final DeferredItem<Item> BONE_FRAGMENT = ITEMS.registerItem("bone_fragment",
            p -> new WelveniaFieldDropItem(p, "뼛조각", ChatFormatting.WHITE, "일반 재료",
                    "오래된 뼈가 전투 중 부서져 나온 조각. 초반 제작과 사령 계열 재료로 쓰인다."));

    public static final DeferredItem<Item> OLD_CLOTH_SCRAP = ITEMS.registerItem("old_cloth_scrap",
            p -> new WelveniaFieldDropItem(p, "낡은 천조각", ChatFormatting.GRAY, "일반 재료",
                    "좀비가 생전에 입었던 옷의 흔적. 냄새와 핏자국이 아직 남아 있다."));

    public static final DeferredItem<Item> ZOMBIE_HEART = ITEMS.registerItem("zombie_heart",
            p -> new WelveniaFieldDropItem(p, "좀비의 심장", ChatFormatting.DARK_RED, "희귀 언데드 재료",
                    "멈췄어야 할 맥박이 희미하게 남아 있는 부패한 심장."));

    public static final DeferredItem<Item> OLD_ARROW = ITEMS.registerItem("old_arrow",
            p -> new WelveniaFieldDropItem(p, "낡은 화살", ChatFormatting.GRAY, "언데드 재료",
                    "스켈레톤이 오래 사용하던 휘고 녹슨 화살. 화살 제작과 초반 장비 재료로 쓰인다."));

    public static final DeferredItem<Item> RUSTED_GEAR = ITEMS.registerItem("rusted_gear",
            p -> new WelveniaFieldDropItem(p, "녹슨 장비 파편", ChatFormatting.DARK_GRAY, "언데드 재료",
                    "오래된 검과 갑옷에서 떨어져 나온 녹슨 금속 조각. 수리와 제작에 사용할 수 있다."));

    public static final DeferredItem<Item> BANDIT_WORN_LEATHER = ITEMS.registerItem("bandit_worn_leather",
            p -> new WelveniaFieldDropItem(p, "해진 가죽", ChatFormatting.GRAY, "제작 재료",
                    "길목 도적의 낡은 갑옷에서 떨어진 가죽 조각."));

    public static final DeferredItem<Item> BANDIT_COIN_POUCH = ITEMS.registerItem("bandit_coin_pouch",
            p -> new WelveniaFieldDropItem(p, "도적의 주머니", ChatFormatting.GOLD, "전리품",
                    "주머니 안에 오래된 동전과 잡동사니가 남아 있다. 장식 및 제작 재료."));

    public static final DeferredItem<Item> BANDIT_DAGGER_SHARD = ITEMS.registerItem("bandit_dagger_shard",
            p -> new WelveniaFieldDropItem(p, "이 빠진 단검 조각", ChatFormatting.WHITE, "무기 재료",
                    "여러 차례 손질한 단검에서 부러져 나온 금속 조각."));

    public static final DeferredItem<Item> ORC_AXE_FRAGMENT = ITEMS.registerItem("orc_axe_fragment",
            p -> new WelveniaFieldDropItem(p, "오크 도끼 파편", ChatFormatting.GRAY, "무기 제작 재료",
                    "무딘 전투 도끼에서 떨어진 강철 조각."));

    public static final DeferredItem<Item> ORC_THICK_HIDE = ITEMS.registerItem("orc_thick_hide",
            p -> new WelveniaFieldDropItem(p, "두꺼운 오크 가죽", ChatFormatting.DARK_GREEN, "방어구 제작 재료",
                    "오크 전사의 두꺼운 가죽과 갑옷 끈 조각."));

    /**
     * Unlike boar and wolf meat, no food() is set, so this stays inedible despite its name.
     * addCreativeTabItems lists it under ingredients rather than food.
     */
    public static final DeferredItem<Item> ORC_MEAT = ITEMS.registerItem("orc_meat",
            p -> new WelveniaFieldDropItem(p, "오크 고기", ChatFormatting.DARK_RED, "필드 전리품",
                    "오크에게서 얻는 거친 고기. 아직 조리법은 발견되지 않았다."));

    public static final DeferredItem<Item> ORC_TUSK = ITEMS.registerItem("orc_tusk",
            p -> new WelveniaFieldDropItem(p, "오크 송곳니", ChatFormatting.YELLOW, "전리품",
                    "거친 오크의 부러진 송곳니."));

    /**
     * sword() adds the given damage to the material bonus and the player's base damage of 1. With
     * iron's bonus of 2, this gives 3 + 2 + 1 = 6 attack damage. The -2.4 is added to the base
     * attack speed of 4.0, giving 1.6 attacks per second.
     */
    public static final DeferredItem<Item> OLD_IRON_SWORD = ITEMS.registerItem("old_iron_sword",
            p -> new WelveniaSword(p.sword(ToolMaterial.IRON, 3.0F, -2.4F),
                    "낡은 철검", "tooltip.welvenia.rarity.common", ChatFormatting.WHITE, 1,
                    "오래된 철로 만든 검. 거칠지만 아직 충분히 싸울 수 있다."));

    /**
     * The same iron formula with 4.0 gives 7 attack damage at the same 1.6 speed.
     */
    public static final DeferredItem<Item> USABLE_IRON_SWORD = ITEMS.registerItem("usable_iron_sword",
            p -> new WelveniaSword(p.sword(ToolMaterial.IRON, 4.0F, -2.4F),
                    "쓸만한 전투검", "tooltip.welvenia.rarity.uncommon", ChatFormatting.GREEN, 20,
                    "균형과 내구도를 보강한 실전용 전투검."));

    /**
     * With 5.0 this gives 8 attack damage, again at 1.6 speed.
     */
    public static final DeferredItem<Item> REFINED_IRON_SWORD = ITEMS.registerItem("refined_iron_sword",
            p -> new WelveniaSword(p.sword(ToolMaterial.IRON, 5.0F, -2.4F),
                    "정제된 기사검", "tooltip.welvenia.rarity.rare", ChatFormatting.BLUE, 40,
                    "정교하게 연마된 강철과 절제된 장식으로 완성된 기사검."));
    /**
     * This uses the sword() properties with a smaller damage and a faster speed. 2.0 + 2 + 1 gives
     * 5 attack damage, and 4.0 - 1.8 gives 2.2 attacks per second.
     */
    public static final DeferredItem<Item> OLD_IRON_DAGGER = ITEMS.registerItem("old_iron_dagger",
            p -> new WelveniaDagger(p.sword(ToolMaterial.IRON, 2.0F, -1.8F),
                    "낡은 단검", "tooltip.welvenia.rarity.common", ChatFormatting.WHITE, 1,
                    "짧고 투박하지만 빠른 공격에 적합한 오래된 단검."));

    /**
     * Every WelveniaStaff receives one of these as its last argument. The old wooden, usable
     * magic and refined arcane staffs take MAGE. The old cleric, usable healing and refined holy
     * staffs take HEALER.
     *
     * Every staff above uses MAGE except the reclaimed prayer staff, which is the only HEALER.
     */
    private enum StaffRole {
        /**
         * Chooses which held-staff check accepts the item. isHoldingWelveniaMageStaff requires
         * MAGE, unless the stack is also a spell focus.
         */
        MAGE,
        /**
         * isHoldingWelveniaHealerStaff requires this role. arsenalItem gives it to entries whose
         * family is healing.
         */
        HEALER
    }

    /**
     * Visual-only item whose only change from a plain Item is its ground lifespan. The meteor
     * visual entries build it through the constructor reference.
     */
    private static final class MeteorVisualItem extends Item {
        /**
         * Private, so only the registry factories in this class can construct it.
         */
        private MeteorVisualItem(Properties properties) {
            super(properties);
        }

        /**
         * NeoForge removes an item entity of this item from the ground after this many ticks,
         * instead of the default 6000. At 20 ticks per second, 200 ticks is 10 seconds, so dropped
         * meteor visuals clear quickly.
         */
        @Override
        public int getEntityLifespan(ItemStack itemStack, Level level) {
            // 200 ticks is ten seconds at the normal tick rate, so dropped copies of this item
            // despawn far sooner than ordinary drops.
            return 200;
        }
    }

    /**
     * This has the same 200-tick ground lifespan as MeteorVisualItem. The two classes are
     * separate, so changing one value leaves the other group of visuals unaffected.
     */
    private static final class SkillVisualItem extends Item {
        /**
         * Private like MeteorVisualItem's constructor, so only the registerItem calls here create
         * instances.
         */
        private SkillVisualItem(Properties properties) {
            super(properties);
        }

        @Override
        public int getEntityLifespan(ItemStack itemStack, Level level) {
            // Same ten second lifespan as the meteor visual item.
            return 200;
        }
    }

    /**
     * sword() adds the damage argument to the material's bonus. With iron's 2.0 bonus and the
     * player's base of 1, 3.0F gives 6 attack damage, the same as a vanilla iron sword. Speed is
     * added to the base 4.0, so 4.0 - 1.7 = 2.3 attacks per second, against 1.6 for a sword at
     * -2.4. Durability comes from the iron material here, not from an explicit durability() call.
     */
    public static final DeferredItem<Item> USABLE_IRON_DAGGER = ITEMS.registerItem(
            "usable_iron_dagger",
            properties -> new WelveniaDagger(
                    properties.sword(
                            ToolMaterial.IRON,
                            3.0F,
                            -1.7F
                    ),
                    "\uc4f8\ub9cc\ud55c \ub2e8\uac80",
                    "tooltip.welvenia.rarity.uncommon",
                    ChatFormatting.GREEN,
                    20,
                    "\ubb34\uac8c \uc911\uc2ec\uacfc \ub0a0\uc744 \ub2e4\ub4ec\uc5b4 \ube60\ub974\uac8c \uc5f0\uc18d \uacf5\uaca9\ud558\uae30 \uc88b\uc740 \ub2e8\uac80."
            )
    );
    /**
     * This gives 4.0F + 2.0 + 1 = 7 attack damage and 4.0 - 1.6 = 2.4 attacks per second, one step
     * above the usable dagger on both counts.
     */
    public static final DeferredItem<Item> REFINED_IRON_DAGGER = ITEMS.registerItem(
            "refined_iron_dagger",
            properties -> new WelveniaDagger(
                    properties.sword(
                            ToolMaterial.IRON,
                            4.0F,
                            -1.6F
                    ),
                    "\uc815\uc81c\ub41c \uc554\uc0b4\ub2e8\uac80",
                    "tooltip.welvenia.rarity.rare",
                    ChatFormatting.BLUE,
                    40,
                    "\uc5b4\ub450\uc6b4 \uac15\ucca0\uacfc \ubd89\uc740 \uc7a5\uc2dd\uc744 \uc0ac\uc6a9\ud55c \uc815\uc81c\ub41c \uc554\uc0b4\uc6a9 \ub2e8\uac80."
            )
    );

    /**
     * durability() sets the maximum damage and also limits the stack to one item. The rarity key,
     * the color and the number after them move together in every tier: common with WHITE and 1,
     * uncommon with GREEN and 20, rare with BLUE and 40. Staff durability steps by 80 per tier:
     * 160, 240, 320.
     */
    public static final DeferredItem<Item> OLD_WOODEN_STAFF = ITEMS.registerItem(
            "old_wooden_staff",
            properties -> new WelveniaStaff(
                    properties.durability(160),
                    "\ub0a1\uc740 \ub098\ubb34 \uc9c0\ud321\uc774",
                    "tooltip.welvenia.rarity.common",
                    ChatFormatting.WHITE,
                    1,
                    "\ub9c8\ub825\uc758 \uac00\ub2a5\uc131\uc774 \uae43\ub4e0 \ud3c9\ubc94\ud55c \ub098\ubb34 \uc9c0\ud321\uc774.",
                    StaffRole.MAGE
            )
    );

    /**
     * The uncommon tier: 240 durability, a level 20 requirement and the MAGE role.
     */
    public static final DeferredItem<Item> USABLE_MAGIC_STAFF = ITEMS.registerItem(
            "usable_magic_staff",
            properties -> new WelveniaStaff(
                    properties.durability(240),
                    "\uc4f8\ub9cc\ud55c \ub9c8\ub825 \uc9c0\ud321\uc774",
                    "tooltip.welvenia.rarity.uncommon",
                    ChatFormatting.GREEN,
                    20,
                    "\ub9c8\ub825\uc774 \uc548\uc815\uc801\uc73c\ub85c \ud750\ub974\ub3c4\ub85d \ubcf4\uac15\ub41c \uc9c0\ud321\uc774.",
                    StaffRole.MAGE
            )
    );

    public static final DeferredItem<Item> REFINED_ARCANE_STAFF = ITEMS.registerItem(
            "refined_arcane_staff",
            properties -> new WelveniaStaff(
                    properties.durability(320),
                    "\uc815\uc81c\ub41c \ub9c8\ub3c4 \uc9c0\ud321\uc774",
                    "tooltip.welvenia.rarity.rare",
                    ChatFormatting.BLUE,
                    40,
                    "\uc815\uc81c\ub41c \ub9c8\ub825\uc11d\uacfc \uae08\uc18d \uc7a5\uc2dd\uc73c\ub85c \uc644\uc131\ub41c \ub9c8\ub3c4 \uc9c0\ud321\uc774.",
                    StaffRole.MAGE
            )
    );

    /**
     * Bow durability steps by 96 per tier: 192, 288, 384. Each value is 1.2 times the staff of the
     * same tier, for example 160 × 1.2 = 192.
     */
    public static final DeferredItem<Item> OLD_HUNTING_BOW = ITEMS.registerItem(
            "old_hunting_bow",
            properties -> new WelveniaBow(
                    properties.durability(192),
                    "\ub0a1\uc740 \uc0ac\ub0e5\ud65c",
                    "tooltip.welvenia.rarity.common",
                    ChatFormatting.WHITE,
                    1,
                    "\uc624\ub798 \uc0ac\uc6a9\ud574 \ub0a1\uc558\uc9c0\ub9cc \uc544\uc9c1 \uc81c \uc5ed\ud560\uc744 \ud558\ub294 \uc0ac\ub0e5\ud65c."
            )
    );

    public static final DeferredItem<Item> USABLE_LONGBOW = ITEMS.registerItem(
            "usable_longbow",
            properties -> new WelveniaBow(
                    properties.durability(288),
                    "\uc4f8\ub9cc\ud55c \uc7a5\uad81",
                    "tooltip.welvenia.rarity.uncommon",
                    ChatFormatting.GREEN,
                    20,
                    "\uae08\uc18d \ubcf4\uac15\uacfc \ub2e8\ub2e8\ud55c \ud65c\ub300\ub85c \uc0ac\uac70\ub9ac\uc640 \uc548\uc815\uc131\uc774 \uc88b\uc544\uc9c4 \uc7a5\uad81."
            )
    );

    public static final DeferredItem<Item> REFINED_BATTLE_BOW = ITEMS.registerItem(
            "refined_battle_bow",
            properties -> new WelveniaBow(
                    properties.durability(384),
                    "\uc815\uc81c\ub41c \uc804\ud22c\ud65c",
                    "tooltip.welvenia.rarity.rare",
                    ChatFormatting.BLUE,
                    40,
                    "\uc815\uad50\ud55c \ubcf4\uac15\uc7ac\uc640 \uc791\uc740 \ub9c8\ub825\uc11d\uc744 \uc0ac\uc6a9\ud55c \uc2e4\uc804\uc6a9 \uc804\ud22c\ud65c."
            )
    );

    /**
     * Healer staffs repeat the mage staffs' durability, rarity key, color and number tier for
     * tier. Only the StaffRole argument differs.
     */
    public static final DeferredItem<Item> OLD_CLERIC_STAFF = ITEMS.registerItem(
            "old_cleric_staff",
            properties -> new WelveniaStaff(
                    properties.durability(160),
                    "\ub0a1\uc740 \uc131\uc9c1\ubd09",
                    "tooltip.welvenia.rarity.common",
                    ChatFormatting.WHITE,
                    1,
                    "\uc791\uc740 \uc2e0\uc131\uc11d\uc774 \ub2ec\ub9b0 \uc18c\ubc15\ud55c \uc131\uc9c1\uc790\uc758 \uc9c0\ud321\uc774.",
                    StaffRole.HEALER
            )
    );

    public static final DeferredItem<Item> USABLE_HEALING_STAFF = ITEMS.registerItem(
            "usable_healing_staff",
            properties -> new WelveniaStaff(
                    properties.durability(240),
                    "\uc4f8\ub9cc\ud55c \uce58\uc720\ubd09",
                    "tooltip.welvenia.rarity.uncommon",
                    ChatFormatting.GREEN,
                    20,
                    "\uce58\uc720 \ub9c8\ub825\uc744 \uc548\uc815\uc801\uc73c\ub85c \ubaa8\uc73c\ub294 \uace0\ub9ac\uc640 \uc2e0\uc131\uc11d\uc774 \ub2ec\ub9b0 \uce58\uc720\ubd09.",
                    StaffRole.HEALER
            )
    );

    public static final DeferredItem<Item> REFINED_HOLY_STAFF = ITEMS.registerItem(
            "refined_holy_staff",
            properties -> new WelveniaStaff(
                    properties.durability(320),
                    "\uc815\uc81c\ub41c \uc2e0\uc131\ubd09",
                    "tooltip.welvenia.rarity.rare",
                    ChatFormatting.BLUE,
                    40,
                    "\uc740\ube5b \ubd09\uc2e0\uacfc \uc808\uc81c\ub41c \uae08\uc7a5 \uc7a5\uc2dd\uc73c\ub85c \uc644\uc131\ub41c \uc2e0\uc131\ubd09.",
                    StaffRole.HEALER
            )
    );

    /**
     * The constructor reference receives the Properties supplied by registerItem, which already
     * carry this entry's id, and passes them through unchanged. Both meteor sizes share
     * MeteorVisualItem and therefore the same 200-tick lifespan.
     */
    public static final DeferredItem<Item> SMALL_METEOR_VISUAL =
            ITEMS.registerItem("small_meteor_visual", MeteorVisualItem::new);

    /**
     * The great meteor visual differs from the small one only by its registry path, which selects
     * its model.
     */
    public static final DeferredItem<Item> GREAT_METEOR_VISUAL =
            ITEMS.registerItem("great_meteor_visual", MeteorVisualItem::new);

    /**
     * Every SkillVisualItem entry from here on takes default properties and the 200-tick ground
     * lifespan. Only the registry path tells them apart.
     */
    public static final DeferredItem<Item> MAGIC_BOLT_VISUAL =
            ITEMS.registerItem("magic_bolt_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> FIREBALL_VISUAL =
            ITEMS.registerItem("fireball_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> ICE_ARROW_VISUAL =
            ITEMS.registerItem("ice_arrow_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> MANA_ORB_VISUAL =
            ITEMS.registerItem("mana_orb_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SWORD_WAVE_VISUAL =
            ITEMS.registerItem("sword_wave_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> EARTH_SPLIT_SPIKE_VISUAL =
            ITEMS.registerItem("earth_split_spike_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SHATTER_CORE_VISUAL =
            ITEMS.registerItem("shatter_core_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> STORM_BLADE_VISUAL =
            ITEMS.registerItem("storm_blade_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_WOLF_SPIRIT_VISUAL =
            ITEMS.registerItem("druid_wolf_spirit_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_BEAR_SPIRIT_VISUAL =
            ITEMS.registerItem("druid_bear_spirit_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_TIGER_SPIRIT_VISUAL =
            ITEMS.registerItem("druid_tiger_spirit_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_THORN_VINE_VISUAL =
            ITEMS.registerItem("druid_thorn_vine_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_ROOT_VISUAL =
            ITEMS.registerItem("druid_root_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_HEALING_TOTEM_VISUAL =
            ITEMS.registerItem("druid_healing_totem_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_HEALING_WISP_VISUAL =
            ITEMS.registerItem("druid_healing_wisp_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> DRUID_ANCIENT_TREE_VISUAL =
            ITEMS.registerItem("druid_ancient_tree_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_SCYTHE_VISUAL =
            ITEMS.registerItem("necro_scythe_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_TOMBSTONE_VISUAL =
            ITEMS.registerItem("necro_tombstone_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_COFFIN_VISUAL =
            ITEMS.registerItem("necro_coffin_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_BELL_VISUAL =
            ITEMS.registerItem("necro_bell_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_SOUL_ORB_VISUAL =
            ITEMS.registerItem("necro_soul_orb_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_GHOST_HAND_VISUAL =
            ITEMS.registerItem("necro_ghost_hand_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_BONE_MINION_VISUAL =
            ITEMS.registerItem("necro_bone_minion_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_BONE_PILE_VISUAL =
            ITEMS.registerItem("necro_bone_pile_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> NECRO_RITUAL_VISUAL =
            ITEMS.registerItem("necro_ritual_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_REMNANT_HUMANOID_VISUAL =
            ITEMS.registerItem("soul_remnant_humanoid_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_REMNANT_BEAST_VISUAL =
            ITEMS.registerItem("soul_remnant_beast_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_REMNANT_CREEPER_VISUAL =
            ITEMS.registerItem("soul_remnant_creeper_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_REMNANT_GREATER_VISUAL =
            ITEMS.registerItem("soul_remnant_greater_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_SHARD_VISUAL =
            ITEMS.registerItem("soul_shard_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_CHAIN_VISUAL =
            ITEMS.registerItem("soul_chain_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_BOUND_SPIRIT_VISUAL =
            ITEMS.registerItem("soul_bound_spirit_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_REAPER_SCYTHE_VISUAL =
            ITEMS.registerItem("soul_reaper_scythe_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> SOUL_RITUAL_VISUAL =
            ITEMS.registerItem("soul_ritual_visual", SkillVisualItem::new);

    /**
     * Field drop items get the properties without changes. Each entry supplies its own color and
     * tier label, and these do not follow the weapon rarity keys.
     */
    public static final DeferredItem<Item> SPIDER_SILK_GLAND = ITEMS.registerItem(
            "spider_silk_gland",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "\uac70\ubbf8 \uc2e4\uc0d8",
                    ChatFormatting.WHITE,
                    "\uc77c\ubc18 \uc7ac\ub8cc",
                    "\uc9c8\uae34 \uac70\ubbf8\uc904\uc744 \ub9cc\ub4e4\uc5b4\ub0b4\ub294 \uc2e4\uc0d8. \uc77c\ubc18 \uac70\ubbf8\uc5d0\uac8c\uc11c \uc5bb\uc744 \uc218 \uc788\ub2e4."
            )
    );

    /**
     * onLivingDeath drops this from vanilla spiders and cave spiders with a 44% roll per kill.
     */
    public static final DeferredItem<Item> SPIDER_CHITIN = ITEMS.registerItem(
            "spider_chitin",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "\uac70\ubbf8 \ud0a4\ud2f4",
                    ChatFormatting.DARK_GREEN,
                    "\uace0\uae09 \uc7ac\ub8cc",
                    "\uac00\ubccd\uace0 \ub2e8\ub2e8\ud55c \uac70\ubbf8\uc758 \uc678\uace8\uaca9 \uc870\uac01."
            )
    );

    /**
     * Dropped from vanilla spiders with an 18% roll per kill, independent of the other spider
     * drops.
     */
    public static final DeferredItem<Item> SPIDER_FANG = ITEMS.registerItem(
            "spider_fang",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "\uac70\ubbf8 \uc1a1\uacf3\ub2c8",
                    ChatFormatting.GRAY,
                    "\uace0\uae09 \uc7ac\ub8cc",
                    "\ub3c5\uc774 \uc2a4\uba70 \uc788\ub358 \ud754\uc801\uc774 \ub0a8\uc544 \uc788\ub294 \ub0a0\uce74\ub85c\uc6b4 \uc1a1\uacf3\ub2c8."
            )
    );

    /**
     * The venom sac is the only spider drop whose chance depends on the spider type: 18% for cave
     * spiders and 7% for ordinary spiders.
     */
    public static final DeferredItem<Item> SPIDER_VENOM_SAC = ITEMS.registerItem(
            "spider_venom_sac",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "\uac70\ubbf8 \ub3c5\uc8fc\uba38\ub2c8",
                    ChatFormatting.DARK_GREEN,
                    "\ud76c\uadc0 \uc7ac\ub8cc",
                    "\ub3c5\uc131 \uc561\uccb4\uac00 \ub0a8\uc544 \uc788\ub294 \uc791\uc740 \ub3c5\uc8fc\uba38\ub2c8. \ub3d9\uad74\uac70\ubbf8\uac00 \ub354 \uc790\uc8fc \ub0a8\uae34\ub2e4."
            )
    );

    /**
     * The two bone spider drops are not rolled in onLivingDeath. This class only lists them in the
     * ingredients tab.
     */
    public static final DeferredItem<Item> BONE_SPIDER_CARAPACE = ITEMS.registerItem(
            "bone_spider_carapace",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "\ubc31\uace8\uac70\ubbf8\uc758 \uac11\uac01",
                    ChatFormatting.GOLD,
                    "\ud544\ub4dc\ubcf4\uc2a4 \uc7ac\ub8cc",
                    "\uc218\ub9ce\uc740 \uc0ac\ub0e5\uc744 \uacac\ub518 \ubf08\uc218\uc9d1\uac00 \ubc31\uace8\uac70\ubbf8\uc758 \ub450\uaebc\uc6b4 \uac11\uac01."
            )
    );

    public static final DeferredItem<Item> BONE_SPIDER_VENOM_CORE = ITEMS.registerItem(
            "bone_spider_venom_core",
            properties -> new WelveniaFieldDropItem(
                    properties,
                    "\ubc31\uace8\uac70\ubbf8\uc758 \ub9f9\ub3c5\ud575",
                    ChatFormatting.LIGHT_PURPLE,
                    "\ud544\ub4dc\ubcf4\uc2a4 \ud76c\uadc0 \uc7ac\ub8cc",
                    "\uc624\ub79c \uc138\uc6d4 \uc751\ucd95\ub41c \ub9f9\ub3c5\uc774 \uad73\uc5b4 \ub9cc\ub4e4\uc5b4\uc9c4 \uc704\ud5d8\ud55c \ud575."
            )
    );

    /**
     * The Gruk visuals reuse SkillVisualItem, so they share its 200-tick ground lifespan.
     */
    public static final DeferredItem<Item> GRUK_BODY_VISUAL =
            ITEMS.registerItem("gruk_body_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> GRUK_BOMB_VISUAL =
            ITEMS.registerItem("gruk_bomb_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> GRUK_SHIELD_FLASH_VISUAL =
            ITEMS.registerItem("gruk_shield_flash_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> GRUK_COMMAND_HORN_VISUAL =
            ITEMS.registerItem("gruk_command_horn_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> GRUK_CLEAVER_SLASH_VISUAL =
            ITEMS.registerItem("gruk_cleaver_slash_visual", SkillVisualItem::new);

    /**
     * This gives 5.0F + 2.0 + 1 = 8 attack damage and 4.0 - 1.55 = 2.45 attacks per second, the
     * highest of the daggers. It pairs the rare key with AQUA and 10, while the other rare entries
     * use BLUE and 40.
     */
    public static final DeferredItem<Item> GRUK_RAIDER_DAGGER = ITEMS.registerItem(
            "gruk_raider_dagger",
            properties -> new WelveniaDagger(
                    properties.sword(
                            ToolMaterial.IRON,
                            5.0F,
                            -1.55F
                    ),
                    "\uadf8\ub8e9\uc758 \uc57d\ud0c8 \ub2e8\uac80",
                    "tooltip.welvenia.rarity.rare",
                    ChatFormatting.AQUA,
                    10,
                    "\uace0\ube14\ub9b0 \uc57d\ud0c8\ub300\uc7a5 \uadf8\ub8e9\uc774 \uc218\ub9ce\uc740 \uc57d\ud0c8\ud488\uc744 \ub179\uc5ec \ub9cc\ub4e0 \uac70\uce5c \ub2e8\uac80."
            )
    );

    /**
     * At 420, this is the highest explicit durability in this class. Unlike the weapon entries,
     * this constructor takes no rarity key or color, only the number 10 that the Gruk dagger also
     * uses.
     */
    public static final DeferredItem<Item> GRUK_ROUND_SHIELD = ITEMS.registerItem(
            "gruk_round_shield",
            properties -> new WelveniaGrukShield(
                    properties.durability(420),
                    "\uadf8\ub8e9\uc758 \ucca0\ubcbd \ubc29\ud328",
                    10,
                    "\uc5ec\ub7ec \uacb9\uc758 \ucca0\ud310\uc744 \ub367\ub300 \ub9cc\ub4e0 \uadf8\ub8e9\uc758 \ub465\uadfc \ubc29\ud328. \ud760\uc9d1\ud22c\uc131\uc774\uc9c0\ub9cc \ubbff\uc744 \uc218 \uc5c6\uc744 \ub9cc\ud07c \ub2e8\ub2e8\ud558\ub2e4."
            )
    );

    /**
     * The belltower visuals also reuse SkillVisualItem and its 200-tick lifespan.
     */
    public static final DeferredItem<Item> BELLTOWER_SOUL_ORB_VISUAL =
            ITEMS.registerItem("belltower_soul_orb_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> BELLTOWER_BELL_VISUAL =
            ITEMS.registerItem("belltower_bell_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> BELLTOWER_WAVE_VISUAL =
            ITEMS.registerItem("belltower_wave_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> BELLTOWER_FEAR_MASK_VISUAL =
            ITEMS.registerItem("belltower_fear_mask_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> BELLTOWER_AFTERIMAGE_VISUAL =
            ITEMS.registerItem("belltower_afterimage_visual", SkillVisualItem::new);

    public static final DeferredItem<Item> BELLTOWER_ECHO_SIGIL_VISUAL =
            ITEMS.registerItem("belltower_echo_sigil_visual", SkillVisualItem::new);

    /**
     * The mana shard is built straight from its constructor with default properties, in the same
     * way as the visual entries.
     */
    public static final DeferredItem<Item> BELLTOWER_ECHO_SHARD =
            ITEMS.registerItem("belltower_echo_shard", WelveniaManaShardItem::new);

    /**
     * The belltower staff's 280 durability falls between the usable and the refined staffs. It
     * carries a level 15 gate and the MAGE role.
     */
    public static final DeferredItem<Item> BELLTOWER_WRAITH_STAFF = ITEMS.registerItem(
            "belltower_wraith_staff", props -> new WelveniaStaff(props.durability(280), "망령의 메아리 지팡이", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 15,
                    "버려진 종탑의 종소리가 아직도 희미하게 울리는 저주받은 지팡이.", StaffRole.MAGE));

    /**
     * The charm is limited to one per stack. Materials built from the plain properties keep the
     * default stack size of 64.
     */
    public static final DeferredItem<Item> BELL_ECHO_CHARM = ITEMS.registerItem(
            "bell_echo_charm", p -> new WelveniaFieldDropItem(p.stacksTo(1), "종소리의 호부", ChatFormatting.AQUA, "보조 손 장신구", "보조 손에 들면 마법 피해가 10% 감소한다."));
    public static final DeferredItem<Item> RED_CRYSTAL_SHARD = ITEMS.registerItem(
            "red_crystal_shard", p -> new WelveniaFieldDropItem(p, "안정된 붉은 수정 조각", ChatFormatting.RED, "특수 제작 재료", "종탑 망령의 속박이 풀리며 남은 생명력 수정의 잔재. 영혼 코어 제작에 사용한다."));
    /**
     * sword() already sets durability from the tool material, so the later durability(640) call
     * replaces it. Put durability before sword() and the material value would win instead. The
     * speed value is added to the player's base attack speed of 4.0, so -2.4 gives 1.6 swings per
     * second.
     */
    public static final DeferredItem<Item> VETERAN_SWORD = ITEMS.registerItem(
            "veteran_sword", p -> new WelveniaSword(p.sword(ToolMaterial.IRON, 5.0F, -2.4F).durability(640), "노병의 검", "tooltip.welvenia.rarity.rare", ChatFormatting.GOLD, 30,
                    "오래된 전장에서 회수한 검. 다음 사람을 지키기 위해 노병이 건넸다."));
    /**
     * The -1.7 speed gives 4.0 - 1.7 = 2.3 swings per second, which is faster than the swords in
     * this class.
     */
    public static final DeferredItem<Item> VENOM_FANG_DAGGER = ITEMS.registerItem(
            "venom_fang_dagger", p -> new WelveniaDagger(p.sword(ToolMaterial.IRON, 4.0F, -1.7F).durability(480), "백골거미의 맹독 단검", "tooltip.welvenia.rarity.rare", ChatFormatting.GREEN, 20,
                    "백골거미의 맹독핵과 단단한 갑각으로 벼린 송곳니 단검."));
    /**
     * The iron formula gives 6 + 2 + 1 = 9 attack damage at 4.0 - 2.8 = 1.2 swings per second.
     * durability(640) then replaces the iron durability, and level 25 is required.
     */
    public static final DeferredItem<Item> URKAN_FANG_BLADE = ITEMS.registerItem(
            "urkan_fang_blade", p -> new WelveniaSword(p.sword(ToolMaterial.IRON, 6.0F, -2.8F).durability(640), "우르칸의 발톱 대검", "tooltip.welvenia.rarity.rare", ChatFormatting.GOLD, 25,
                    "숲의 군주 우르칸의 심장과 발톱으로 강화한 무거운 대검."));
    /**
     * This gives 5 + 2 + 1 = 8 attack damage at 4.0 - 2.5 = 1.5 swings per second, with 720
     * durability and a level 40 gate.
     */
    public static final DeferredItem<Item> ANCIENT_SOUL_BLADE = ITEMS.registerItem(
            "ancient_soul_blade", p -> new WelveniaSword(p.sword(ToolMaterial.IRON, 5.0F, -2.5F).durability(720), "고대 영혼검", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 40,
                    "부서진 고대 검날에 영혼의 코어를 결속한 언데드 사냥용 검."));
    /**
     * This gives 4 + 2 + 1 = 7 attack damage at 2.2 swings per second, with 440 durability and a
     * level 18 gate.
     */
    public static final DeferredItem<Item> REED_FANG_DAGGER = ITEMS.registerItem(
            "reed_fang_dagger", p -> new WelveniaDagger(p.sword(ToolMaterial.IRON, 4.0F, -1.8F).durability(440), "갈대송곳 단검", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 18,
                    "늪갈대 추적자의 송곳니로 벼린 날렵한 단검."));
    /**
     * A staff has no sword() stats, so only the 620 durability, the level 30 gate and the MAGE
     * role set it apart.
     */
    public static final DeferredItem<Item> CINDER_RITUAL_STAFF = ITEMS.registerItem(
            "cinder_ritual_staff", p -> new WelveniaStaff(p.durability(620), "잿불 의식 지팡이", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 30,
                    "꺼지지 않는 잿불을 봉인한 마법 지팡이.", StaffRole.MAGE));

    /**
     * This gives 6 + 2 + 1 = 9 attack damage at 4.0 - 2.6 = 1.4 swings per second, with 840
     * durability and a level 38 gate.
     */
    public static final DeferredItem<Item> GILDED_SHELL_BLADE = ITEMS.registerItem(
            "gilded_shell_blade", p -> new WelveniaSword(p.sword(ToolMaterial.IRON, 6.0F, -2.6F).durability(840), "황금갑각검", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 38,
                    "황금갑충의 단단한 껍질로 날을 보강한 검."));
    /**
     * This gives 5 + 2 + 1 = 8 attack damage at 4.0 - 1.7 = 2.3 swings per second, with 720
     * durability and a level 25 gate.
     */
    public static final DeferredItem<Item> LUCERINA_WHISPER_DAGGER = ITEMS.registerItem(
            "lucerina_whisper_dagger", p -> new WelveniaDagger(p.sword(ToolMaterial.IRON, 5.0F, -1.7F).durability(720), "유혹의 속삭임", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 25,
                    "루세리나의 영혼석을 결속한 붉은 초승달 단검."));
    /**
     * A staff with 880 durability, a level 35 gate and the MAGE role.
     */
    public static final DeferredItem<Item> LETHEIA_DREAM_STAFF = ITEMS.registerItem(
            "letheia_dream_staff", p -> new WelveniaStaff(p.durability(880), "몽환 사슬 지팡이", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 35,
                    "레테아의 영혼석과 은빛 사슬이 꿈의 마력을 붙잡는다.", StaffRole.MAGE));
    /**
     * This is the only weapon here on the DIAMOND material. The -2.9 speed gives 1.1 swings per
     * second, the slowest here.
     */
    public static final DeferredItem<Item> GRIMOS_HUNGER_BLADE = ITEMS.registerItem(
            "grimos_hunger_blade", p -> new WelveniaSword(p.sword(ToolMaterial.DIAMOND, 7.0F, -2.9F).durability(1200), "허기의 대검", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 45,
                    "그리모스의 영혼석이 검날의 벌어진 틈에서 맥동한다."));
    /**
     * A bow with 1100 durability and a level 50 gate, the highest requirement among the bows here.
     */
    public static final DeferredItem<Item> BELGRAS_OATH_BOW = ITEMS.registerItem(
            "belgras_oath_bow", p -> new WelveniaBow(p.durability(1100), "황금 서약의 활", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 50,
                    "벨그라스의 영혼석으로 황금 시위를 맺은 전투 활."));
    /**
     * Its 1200 durability equals the Grimos blade, and at level 55 it has the highest requirement
     * in this class. It is a HEALER staff, so only the healer-staff check accepts it.
     */
    public static final DeferredItem<Item> RECLAIMED_PRAYER_STAFF = ITEMS.registerItem(
            "reclaimed_prayer_staff", p -> new WelveniaStaff(p.durability(1200), "되찾은 기도의 지팡이", "tooltip.welvenia.rarity.rare", ChatFormatting.AQUA, 55,
                    "질투의 가시를 정화해 항구의 기도를 돌려주는 치유 지팡이.", StaffRole.HEALER));

    /**
     * The wild soul materials from here down go into the COMBAT tab in addCreativeTabItems, not
     * INGREDIENTS.
     */
    public static final DeferredItem<Item> LIVING_BARK = ITEMS.registerItem(
            "living_bark", p -> new WelveniaFieldDropItem(p, "살아있는 수피", ChatFormatting.AQUA, "야생 영혼 재료", "이끼등 나무정령의 전리품. 4개를 작업대에서 정제 영혼 결정 1개로 바꾼다."));
    public static final DeferredItem<Item> CAVERN_CRYSTAL = ITEMS.registerItem(
            "cavern_crystal", p -> new WelveniaFieldDropItem(p, "동굴 수정핵", ChatFormatting.AQUA, "야생 영혼 재료", "수정등 동굴게의 전리품. 3개를 작업대에서 정제 영혼 결정 1개로 바꾼다."));
    public static final DeferredItem<Item> BRIAR_NEEDLE = ITEMS.registerItem(
            "briar_needle", p -> new WelveniaFieldDropItem(p, "가시꽃 바늘", ChatFormatting.AQUA, "야생 영혼 재료", "가시꽃 사수의 전리품. 4개를 작업대에서 정제 영혼 결정 1개로 바꾼다."));
    public static final DeferredItem<Item> BINDING_CHAIN = ITEMS.registerItem(
            "binding_chain", p -> new WelveniaFieldDropItem(p, "속박의 사슬", ChatFormatting.AQUA, "야생 영혼 재료", "사슬에 묶인 망령의 전리품. 3개를 작업대에서 정제 영혼 결정 1개로 바꾼다."));
    public static final DeferredItem<Item> FROST_HORN_FRAGMENT = ITEMS.registerItem(
            "frost_horn_fragment", p -> new WelveniaFieldDropItem(p, "서리뿔 조각", ChatFormatting.AQUA, "야생 영혼 재료", "서리뿔 산양의 전리품. 2개를 작업대에서 정제 영혼 결정 1개로 바꾼다."));
    public static final DeferredItem<Item> MIRROR_DUST = ITEMS.registerItem(
            "mirror_dust", p -> new WelveniaFieldDropItem(p, "거울 영혼가루", ChatFormatting.AQUA, "야생 영혼 재료", "거울 파편령의 전리품. 2개를 작업대에서 정제 영혼 결정 1개로 바꾼다."));
    public static final DeferredItem<Item> REED_FANG = ITEMS.registerItem(
            "reed_fang", p -> new WelveniaFieldDropItem(p, "갈대 송곳니", ChatFormatting.AQUA, "늪지 재료", "늪갈대 추적자의 단단한 송곳니. 갈대송곳 단검 제작에 사용한다."));
    public static final DeferredItem<Item> CINDER_EMBER = ITEMS.registerItem(
            "cinder_ember", p -> new WelveniaFieldDropItem(p, "꺼지지 않는 잿불", ChatFormatting.AQUA, "의식 재료", "잿불 시종이 지키던 불씨. 잿불 의식 지팡이 제작에 사용한다."));
    public static final DeferredItem<Item> GILDED_CARAPACE = ITEMS.registerItem(
            "gilded_carapace", p -> new WelveniaFieldDropItem(p, "황금 갑각", ChatFormatting.AQUA, "갑충 재료", "황금갑충의 껍질. 황금갑각검과 황금 서약의 활 제작에 사용한다."));
    public static final DeferredItem<Item> REFINED_SOUL_CRYSTAL = ITEMS.registerItem(
            "refined_soul_crystal", p -> new WelveniaFieldDropItem(p, "정제 영혼 결정", ChatFormatting.AQUA, "영혼 제작 재료", "영혼 회복약과 영혼 수리 부적을 제작한다. 영혼석 1개를 정제하면 8개를 얻는다."));
    /**
     * The draught and the sigil both stack to 16; the boolean flag is the only difference between
     * them here.
     */
    public static final DeferredItem<Item> SOUL_RECOVERY_DRAUGHT = ITEMS.registerItem(
            "soul_recovery_draught", p -> new WelveniaSoulcraftItem(p.stacksTo(16), false));
    public static final DeferredItem<Item> SOUL_REPAIR_SIGIL = ITEMS.registerItem(
            "soul_repair_sigil", p -> new WelveniaSoulcraftItem(p.stacksTo(16), true));

    /**
     * Deferred registers must be attached to the mod bus during construction, before the registry
     * events fire. All entries are static fields, so they are already added to ITEMS by the time
     * ITEMS.register runs.
     */
    public Welvenia(IEventBus modEventBus, ModContainer modContainer) {
        // Each register call hooks that register onto the mod bus. Nothing is created until
        // registration runs, so every holder queued in the static fields is covered.
        ENTITY_TYPES.register(modEventBus);
        // From here on, the content helper classes each receive the same mod bus once per mod
        // construction.
        WelveniaSounds.register(modEventBus);
        ITEMS.register(modEventBus);
        WelveniaCreativeTabs.register(modEventBus);
        WelveniaAftermathContent.register(modEventBus);
        WelveniaClockContent.register(modEventBus);
        WelveniaArsenal.register(modEventBus);
        WelveniaMageVfx.register(modEventBus);
        WelveniaDungeonWorldgen.register(modEventBus);
        WelveniaDungeonGate.register(modEventBus);
        WelveniaArmorContent.register(modEventBus);
        WelveniaArtifactContent.register(modEventBus);
        WelveniaAstralContent.register(modEventBus);
        WelveniaAstralMobsContent.register(modEventBus);
        WelveniaAwakenedWeapons.register(modEventBus);
        WelveniaDawnContent.register(modEventBus);
        WelveniaEremiaContent.register(modEventBus);
        WelveniaNerakhContent.register(modEventBus);
        WelveniaObservatoryContent.register(modEventBus);
        WelveniaPrideContent.register(modEventBus);
        WelveniaWrathContent.register(modEventBus);
        WelveniaWrathRelic.register(modEventBus);
        // Attaching the effect register after every content helper is still within construction,
        // so ARTEON_HOLY_MARK and LETHEIA_SLOTH bind during the effect registry event like any
        // other holder.
        MOB_EFFECTS.register(modEventBus);
        // Lifecycle and registration listeners go on the mod bus. Gameplay events go on
        // NeoForge.EVENT_BUS below, and a listener put on the wrong bus will not receive its
        // event.
        modEventBus.addListener(this::createEntityAttributes);
        // registerSpawnPlacements calls get() on the entity holders, so it relies on the entity
        // registry being filled when RegisterSpawnPlacementsEvent fires.
        modEventBus.addListener(this::registerSpawnPlacements);
        // This fires once for each creative tab being built, so addCreativeTabItems has to filter
        // by tab key itself.
        modEventBus.addListener(this::addCreativeTabItems);
        // Static method references let the bus infer each event type from the method's single
        // parameter.
        NeoForge.EVENT_BUS.addListener(Welvenia::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(Welvenia::onPlayerClone);
        NeoForge.EVENT_BUS.addListener(Welvenia::onPlayerRespawn);
        // Kill experience and the spider drops come from this listener.
        NeoForge.EVENT_BUS.addListener(Welvenia::onLivingDeath);
        // Cancels a melee swing made with a main-hand item whose level requirement the player does
        // not meet.
        NeoForge.EVENT_BUS.addListener(Welvenia::onAttackEntity);
        // This registers at NORMAL priority, so it runs before the LOWEST boss listener below, and
        // any change it makes to the amount is already included in what the bosses receive.
        NeoForge.EVENT_BUS.addListener(Welvenia::onIncomingDamage);
        // Runs last so bosses route the final damage amount into their internal health pools.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingIncomingDamageEvent event) -> {
            // Enemy durability, the veil-trial floor and player endgame armour apply first.
            event.setNewDamage(WelveniaAwakenedWard.incoming(event.getEntity(), event.getSource(), event.getNewDamage()));
            // Each branch replaces the amount with what that boss's internalHealthDamage returns,
            // so only the value after this step reaches vanilla health. Entities of any other type
            // keep whatever amount the earlier listeners left.
            if (event.getEntity() instanceof WelveniaVaelithEntity vaelith) {
                // Vaelith, Ivelia and the clock receive only the amount. The remaining boss types
                // below also receive the damage source.
                event.setNewDamage(vaelith.internalHealthDamage(event.getNewDamage()));
            } else if (event.getEntity() instanceof WelveniaIveliaEntity ivelia) {
                event.setNewDamage(ivelia.internalHealthDamage(event.getNewDamage()));
            } else if (event.getEntity() instanceof WelveniaClockEntity clock) {
                event.setNewDamage(clock.internalHealthDamage(event.getNewDamage()));
            } else if (event.getEntity() instanceof WelveniaAstralEntity astral) {
                event.setNewDamage(astral.internalHealthDamage(event.getNewDamage(), event.getSource()));
            } else if (event.getEntity() instanceof WelveniaWrathEntity wrath) {
                event.setNewDamage(wrath.internalHealthDamage(event.getNewDamage(), event.getSource()));
            } else if (event.getEntity() instanceof WelveniaNerakhEntity nerakh) {
                event.setNewDamage(nerakh.internalHealthDamage(event.getNewDamage(), event.getSource()));
            } else if (event.getEntity() instanceof WelveniaPrideEntity pride) {
                event.setNewDamage(pride.internalHealthDamage(event.getNewDamage(), event.getSource()));
            } else if (event.getEntity() instanceof WelveniaDawnEntity dawn) {
                event.setNewDamage(dawn.internalHealthDamage(event.getNewDamage(), event.getSource()));
            } else if (event.getEntity() instanceof WelveniaEremiaEntity eremia) {
                event.setNewDamage(eremia.internalHealthDamage(event.getNewDamage(), event.getSource()));
            }
        });
        // This listens to a different event from the lambda above, so registering it after the
        // lambda does not change their relative timing.
        NeoForge.EVENT_BUS.addListener(Welvenia::onDamagePost);
        NeoForge.EVENT_BUS.addListener(Welvenia::onCriticalHit);
        // The Post phase runs after the player's own tick. onPlayerTick drives the dungeon and
        // boss ticks, MP regen and out-of-combat HP regen.
        NeoForge.EVENT_BUS.addListener(Welvenia::onPlayerTick);
        // The /welvenia tree is rebuilt each time the server fires this event to build its command
        // dispatcher.
        NeoForge.EVENT_BUS.addListener(Welvenia::onRegisterCommands);
        LOGGER.info("Welvenia RPG system loaded!");
    }

    /**
     * Every living entity type the mod registers needs an entry here, because a type without an
     * attribute set cannot be created. A new type must be added here as well as to the spawn
     * placements.
     */
    private void createEntityAttributes(EntityAttributeCreationEvent event) {
        // WelveniaWildMobEntity.attributes takes the roster constant itself, so each wild type's
        // stats come from its own roster entry.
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
        // Variant 1 is the cinder acolyte and variant 2 the gilded scarab, the same numbers the
        // creation order above uses.
        event.put(CINDER_ACOLYTE_ENTITY.get(), WelveniaFrontierMobEntity.attributes(1).build());
        event.put(GILDED_SCARAB_ENTITY.get(), WelveniaFrontierMobEntity.attributes(2).build());
        // The NPC builds its attributes in its own class rather than from a vanilla set.
        event.put(VILLAGE_NPC_ENTITY.get(), WelveniaVillageNpcEntity.createAttributes().build());
        // Mob's base set has no ATTACK_DAMAGE, unlike the Monster set, so the slime's melee value
        // of 2.0 has to be added explicitly.
        event.put(SLIME_ENTITY.get(), Mob.createMobAttributes()
            .add(Attributes.ATTACK_DAMAGE, 2.0D)
            .build());
        // Boar, wolf and bear are CREATURE types but still take Monster's base set, which already
        // includes ATTACK_DAMAGE. Their concrete values are left to the entity classes or to
        // spawn-time code.
        event.put(BOAR_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(WOLF_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(BEAR_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(DEMON_MINION_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(VILLAGE_WRAITH_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(ANCIENT_ARMOR_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(ANCIENT_ARMOR_LORD_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(BLOODSTAINED_ARMOR_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(ANCIENT_BEAR_ENTITY.get(), Monster.createMonsterAttributes().build());
        // The mod zombie starts from the vanilla zombie attribute set.
        event.put(ZOMBIE_ENTITY.get(), Zombie.createAttributes().build());
        event.put(SKELETON_ENTITY.get(), AbstractSkeleton.createAttributes().build());
        event.put(BANDIT_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(ORC_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(BULGA_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(SLEEPLESS_ONE_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(DESERTER_KNIGHT_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(LUCERINA_ENTITY.get(), Monster.createMonsterAttributes().build());
        // From Letheia onward, the bosses, relics and the effigy build their attribute sets in
        // their own classes.
        event.put(LETHEIA_ENTITY.get(), WelveniaLetheiaEntity.createAttributes().build());
        event.put(VAELITH_ENTITY.get(), WelveniaVaelithEntity.createAttributes().build());
        event.put(IVELIA_ENTITY.get(), WelveniaIveliaEntity.createAttributes().build());
        event.put(IVELIA_EFFIGY_ENTITY.get(), WelveniaIveliaEffigyEntity.createAttributes().build());
        event.put(ARTEON_ENTITY.get(), WelveniaArteonEntity.createAttributes().build());
        event.put(ARTEON_RELIC_ENTITY.get(), WelveniaArteonRelicEntity.createAttributes().build());
        event.put(GRIMOS_ENTITY.get(), WelveniaGrimosEntity.createAttributes().build());
        event.put(BELGRAS_ENTITY.get(), WelveniaBelgrasEntity.createAttributes().build());
        event.put(AWAKENED_LUCERINA_ENTITY.get(), WelveniaAwakenedLucerinaEntity.createAttributes().build());
        event.put(ECLIPSE_LETHEIA_ENTITY.get(), WelveniaEclipseLetheiaEntity.createAttributes().build());
        event.put(PRIME_BELGRAS_ENTITY.get(), WelveniaPrimeBelgrasEntity.createAttributes().build());
        event.put(DEMON_BOSS_RELIC_ENTITY.get(), WelveniaDemonBossRelicEntity.createAttributes().build());
        event.put(FOREST_SPIDER_ENTITY.get(), Monster.createMonsterAttributes().build());
        // Goblin, Gruk and both bell wraith types take the vanilla zombie set, so at this point
        // Gruk starts from the same base values as a plain goblin.
        event.put(GOBLIN_ENTITY.get(), Zombie.createAttributes().build());
        event.put(GRUK_ENTITY.get(), Zombie.createAttributes().build());
        event.put(BELL_WRAITH_ENTITY.get(), Zombie.createAttributes().build());
        event.put(BELL_WRAITH_ECHO_ENTITY.get(), Zombie.createAttributes().build());
        event.put(MINE_PREDATOR_ENTITY.get(), Monster.createMonsterAttributes().build());
        event.put(SEWER_PREDATOR_ENTITY.get(), Monster.createMonsterAttributes().build());
    }
    /**
     * Gives each spawnable type a ground placement rule and gives the boss-class types a predicate
     * that always fails. Every entry uses REPLACE and the same heightmap, so only the predicate
     * differs between entries.
     */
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
            // The frontier mobs use the vanilla monster rule instead of the custom spawnRules that
            // the wild roster mobs get above.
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
        // The goblin uses the monster rule as well. Gruk, which shares its class, has no entry
        // here and so only appears through direct spawns.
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
        // The zombie, skeleton, bandit, orc, demon minion, village wraith and ancient armor all
        // use the vanilla monster rule.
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
        // The spider and both predators get the always-false predicate, so only direct spawns such
        // as the spawnmob and spawnboss commands create them.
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

    /**
     * The three delegated helpers are called for every tab event and decide for themselves which
     * tab they fill. The branches below each match one tab key, so an item lands only in the tab
     * whose branch lists it.
     */
    private void addCreativeTabItems(BuildCreativeModeTabContentsEvent event) {
        // These helpers receive every tab event, before any of the tab checks below run.
        WelveniaAftermathContent.creative(event);
        WelveniaClockContent.creative(event);
        org.welvenia.welvenia.WelveniaArsenal.creative(event);
        // The vanilla tab keys are shared constants, so a reference comparison with == is enough
        // to match them.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
        event.accept(MOSSBACK_SPRIGGAN_SPAWN_EGG);
        event.accept(CRYSTALBACK_CRAB_SPAWN_EGG);
        event.accept(BRIAR_SPITTER_SPAWN_EGG);
        event.accept(CHAINBOUND_REVENANT_SPAWN_EGG);
        event.accept(FROSTHORN_RAM_SPAWN_EGG);
        event.accept(MIRROR_SHARDLING_SPAWN_EGG);
        event.accept(MARSH_STALKER_SPAWN_EGG);
        event.accept(CINDER_ACOLYTE_SPAWN_EGG);
        event.accept(GILDED_SCARAB_SPAWN_EGG);
        event.accept(SLIME_SPAWN_EGG);
        event.accept(BOAR_SPAWN_EGG);
        event.accept(WOLF_SPAWN_EGG);
        event.accept(BEAR_SPAWN_EGG);
        event.accept(ANCIENT_BEAR_SPAWN_EGG);
        event.accept(DEMON_MINION_SPAWN_EGG);
        event.accept(VILLAGE_WRAITH_SPAWN_EGG);
        event.accept(ANCIENT_ARMOR_SPAWN_EGG);
        event.accept(ANCIENT_ARMOR_LORD_SPAWN_EGG);
        event.accept(BLOODSTAINED_ARMOR_SPAWN_EGG);
        event.accept(ZOMBIE_SPAWN_EGG);
        event.accept(SKELETON_SPAWN_EGG);
        event.accept(BANDIT_SPAWN_EGG);
        event.accept(ORC_SPAWN_EGG);
        event.accept(BULGA_SPAWN_EGG);
        event.accept(SLEEPLESS_ONE_SPAWN_EGG);
        event.accept(DESERTER_KNIGHT_SPAWN_EGG);
        event.accept(LUCERINA_SPAWN_EGG);
        event.accept(LETHEIA_SPAWN_EGG);
        event.accept(VAELITH_SPAWN_EGG);
        event.accept(IVELIA_SPAWN_EGG);
        // The dungeon gate item and the envy thorn are placed in the spawn-egg tab alongside the
        // eggs. Calling get() here is valid because tab contents are built after registration has
        // run.
        event.accept(WelveniaDungeonGate.ITEM.get());
        event.accept(ENVY_THORN.get());
        event.accept(ARTEON_SPAWN_EGG);
        event.accept(GRIMOS_SPAWN_EGG);
        event.accept(BELGRAS_SPAWN_EGG);
        event.accept(FOREST_SPIDER_SPAWN_EGG);
        event.accept(GOBLIN_SPAWN_EGG);
        event.accept(GRUK_SPAWN_EGG);
        event.accept(BELL_WRAITH_SPAWN_EGG);
        event.accept(MINE_PREDATOR_SPAWN_EGG);
        event.accept(SEWER_PREDATOR_SPAWN_EGG);
        }

        // The test item and every non-food field drop listed here go to the vanilla ingredients
        // tab.
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
        event.accept(TEST_ITEM);
        event.accept(SLIME_GEL);
        event.accept(BOAR_HIDE);
        event.accept(BOAR_TUSK);
        event.accept(WOLF_PELT);
        event.accept(BEAR_HIDE);
        event.accept(BEAR_CLAW);
        event.accept(ANCIENT_BEAR_HEART);
        event.accept(DEMON_FRAGMENT);
        event.accept(DEMON_DARK_DUST);
        event.accept(WRAITH_SOUL_ASH);
        event.accept(DREAM_RESIDUE);
        event.accept(WOLF_FANG);
        event.accept(ZOMBIE_ROTTEN_FLESH);
        event.accept(BONE_FRAGMENT);
        event.accept(OLD_CLOTH_SCRAP);
        event.accept(ZOMBIE_HEART);
        event.accept(OLD_ARROW);
        event.accept(RUSTED_GEAR);
        event.accept(BANDIT_WORN_LEATHER);
        event.accept(BANDIT_COIN_POUCH);
        event.accept(RECOVERED_MEMOIR);
        event.accept(DESERTER_INSIGNIA);
        event.accept(LUCERINA_SOULSTONE);
        event.accept(LETHEIA_SOULSTONE);
        event.accept(BROKEN_ANGEL_FEATHER);
        event.accept(GRIMOS_SOULSTONE);
        event.accept(BELGRAS_SOULSTONE);
        event.accept(DREAM_CHAIN_FRAGMENT);
        event.accept(BANDIT_DAGGER_SHARD);
        event.accept(ORC_AXE_FRAGMENT);
        event.accept(ORC_THICK_HIDE);
        event.accept(ORC_TUSK);
        event.accept(ORC_MEAT);
        event.accept(SPIDER_SILK_GLAND);
        event.accept(SPIDER_CHITIN);
        event.accept(SPIDER_FANG);
        event.accept(SPIDER_VENOM_SAC);
        event.accept(BONE_SPIDER_CARAPACE);
        event.accept(BONE_SPIDER_VENOM_CORE);
        }

        // Only the two items with a food component go to the food and drinks tab.
        if (event.getTabKey() == CreativeModeTabs.FOOD_AND_DRINKS) {
        event.accept(BOAR_MEAT);
        event.accept(WOLF_MEAT);
        }

        // Besides the weapons, the combat tab also receives the wild soul materials, the two
        // soulcraft items and the belltower echo shard.
        if (event.getTabKey() == CreativeModeTabs.COMBAT) {
        event.accept(OLD_IRON_SWORD);
        event.accept(USABLE_IRON_SWORD);
        event.accept(REFINED_IRON_SWORD);
        event.accept(OLD_IRON_DAGGER);
        event.accept(USABLE_IRON_DAGGER);
        event.accept(REFINED_IRON_DAGGER);
        event.accept(OLD_WOODEN_STAFF);
        event.accept(USABLE_MAGIC_STAFF);
        event.accept(REFINED_ARCANE_STAFF);
        event.accept(OLD_HUNTING_BOW);
        event.accept(USABLE_LONGBOW);
        event.accept(REFINED_BATTLE_BOW);
        event.accept(OLD_CLERIC_STAFF);
        event.accept(USABLE_HEALING_STAFF);
        event.accept(REFINED_HOLY_STAFF);
        event.accept(VENOM_FANG_DAGGER);
        event.accept(URKAN_FANG_BLADE);
        event.accept(ANCIENT_SOUL_BLADE);
        event.accept(REED_FANG_DAGGER);
        event.accept(CINDER_RITUAL_STAFF);
        event.accept(GILDED_SHELL_BLADE);
        event.accept(LUCERINA_WHISPER_DAGGER);
        event.accept(LETHEIA_DREAM_STAFF);
        event.accept(GRIMOS_HUNGER_BLADE);
        event.accept(BELGRAS_OATH_BOW);
        event.accept(RECLAIMED_PRAYER_STAFF);
        event.accept(LIVING_BARK);
        event.accept(CAVERN_CRYSTAL);
        event.accept(BRIAR_NEEDLE);
        event.accept(BINDING_CHAIN);
        event.accept(FROST_HORN_FRAGMENT);
        event.accept(MIRROR_DUST);
        event.accept(REED_FANG);
        event.accept(CINDER_EMBER);
        event.accept(GILDED_CARAPACE);
        event.accept(REFINED_SOUL_CRYSTAL);
        event.accept(SOUL_RECOVERY_DRAUGHT);
        event.accept(SOUL_REPAIR_SIGIL);
        event.accept(GRUK_RAIDER_DAGGER);
        event.accept(GRUK_ROUND_SHIELD);
        event.accept(BELLTOWER_WRAITH_STAFF);
        event.accept(BELLTOWER_ECHO_SHARD);
        }
    }

    /**
     * Fills in every missing welvenia_* key on the player's persistent data and then recomputes
     * derived stats. Keys that already exist are kept, so repeated calls from login, respawn and
     * job selection change nothing but the derived stats.
     */
    private static void initializePlayer(ServerPlayer player) {
        // This is the player's live persistent tag, so each putInt below changes the player
        // directly, and the data is saved along with the player.
        CompoundTag data = player.getPersistentData();

        if (!data.contains("welvenia_level")) {
            // contains only tests for presence, so any stored value is kept untouched, including
            // values that differ from these defaults.
            data.putInt("welvenia_level", 1);
        }

        if (!data.contains("welvenia_exp")) {
            data.putInt("welvenia_exp", 0);
        }

        if (!data.contains("welvenia_hp")) {
            // These defaults of 5 equal baseStatForLevel(1), so a brand-new level-1 player
            // migrates to 0 allocated points in every stat.
            data.putInt("welvenia_hp", 5);
        }

        if (!data.contains("welvenia_mp")) {
            data.putInt("welvenia_mp", 5);
        }

        if (!data.contains("welvenia_attack")) {
            data.putInt("welvenia_attack", 5);
        }

        if (!data.contains("welvenia_defense")) {
            data.putInt("welvenia_defense", 5);
        }

        if (!data.contains("welvenia_magic")) {
            data.putInt("welvenia_magic", 5);
        }

        if (!data.contains("welvenia_stat_points")) {
            data.putInt("welvenia_stat_points", 0);
        }

        if (!data.contains("welvenia_job")) {
            data.putInt("welvenia_job", Job.NONE.getId());
        }

        // Must come after the stat defaults above and before the current-MP default below, because
        // that default is seeded from getMaxMp.
        migrateAllocatedStats(data);

        if (!data.contains("welvenia_current_mp")) {
            // getMaxMp reads the job and the mp stat seeded above. A new jobless player with mp 5
            // therefore starts at 50 MP, plus any skill bonus.
            data.putInt("welvenia_current_mp", getMaxMp(player));
        }

        if (!data.contains("welvenia_hp_regen_timer")) {
            data.putInt("welvenia_hp_regen_timer", 0);
        }

        // Stored as a long, unlike the other keys here, so readers must use the long accessor.
        if (!data.contains("welvenia_last_combat_time")) data.putLong("welvenia_last_combat_time", -1000L);

        if (!data.contains("welvenia_last_crit")) data.putInt("welvenia_last_crit", 0);

        // This runs on every call, so even a player whose keys all existed has max health and the
        // MP clamp recomputed.
        applyDerivedStats(player);
    }

    /**
     * Derives the points a player had spent per stat from data that only holds totals: alloc =
     * max(0, stat - base). At level 4 the base is 8, so an HP total of 12 gives alloc_hp 4, and a
     * total of 6 gives 0 rather than -2. An existing alloc key is never overwritten, so this runs
     * once per key and later calls leave it alone.
     */
    private static void migrateAllocatedStats(CompoundTag data) {
        // Reads the level that initializePlayer has already seeded. The fallback of 1 only matters
        // if this is called on an unseeded tag.
        int level = data.getIntOr("welvenia_level", 1);
        int base = baseStatForLevel(level);

        // A stat raised only by levelling equals the level base, so this stores 0 and those points
        // cannot be refunded later.
        if (!data.contains("welvenia_alloc_hp")) data.putInt("welvenia_alloc_hp", Math.max(0, data.getIntOr("welvenia_hp", 5) - base));

        if (!data.contains("welvenia_alloc_mp")) data.putInt("welvenia_alloc_mp", Math.max(0, data.getIntOr("welvenia_mp", 5) - base));

        if (!data.contains("welvenia_alloc_attack")) data.putInt("welvenia_alloc_attack", Math.max(0, data.getIntOr("welvenia_attack", 5) - base));

        if (!data.contains("welvenia_alloc_defense")) data.putInt("welvenia_alloc_defense", Math.max(0, data.getIntOr("welvenia_defense", 5) - base));

        if (!data.contains("welvenia_alloc_magic")) data.putInt("welvenia_alloc_magic", Math.max(0, data.getIntOr("welvenia_magic", 5) - base));
    }

    /**
     * Base value of each stat at a given level: 5 at level 1, 14 at level 10. Levels of 1 or below
     * all give 5.
     */
    private static int baseStatForLevel(int level) {
        // addExp adds one to every stat per level, so as long as only the methods here write the
        // totals, each stat equals this base plus its alloc counter.
        return 5 + Math.max(0, level - 1);
    }

    /**
     * Runs on every login. It seeds any missing keys and then greets the player with their level
     * and job.
     */
    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players carry the persistent data handled here, so any other entity is
        // ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Keys are seeded before the welcome message so getLevel and the job lookup read stored
        // values.
        initializePlayer(player);

        // Every player message in this class passes through WelveniaText.rewrite before it is
        // sent.
        player.sendSystemMessage(
                WelveniaText.rewrite(Component.translatable(
                                "message.welvenia.welcome",
                                getLevel(player),
                                getJobComponent(player)
                        )
                        .withStyle(ChatFormatting.GOLD))
        );
    }

    /**
     * Carries progression across a death respawn only; other clones return early. copyInt always
     * writes, so a key missing on the old player arrives on the new one as the given default.
     */
    private static void onPlayerClone(PlayerEvent.Clone event) {
        // Clones that are not deaths, such as returning from the End, leave here without copying
        // anything.
        if (!event.isWasDeath()) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer newPlayer)) {
            return;
        }

        // Reads from the dead player object, which still holds its persistent tag at this point.
        CompoundTag oldData = event.getOriginal().getPersistentData();
        CompoundTag newData = newPlayer.getPersistentData();

        copyInt(oldData, newData, "welvenia_level", 1);
        copyInt(oldData, newData, "welvenia_exp", 0);
        copyInt(oldData, newData, "welvenia_hp", 5);
        copyInt(oldData, newData, "welvenia_mp", 5);
        copyInt(oldData, newData, "welvenia_attack", 5);
        copyInt(oldData, newData, "welvenia_defense", 5);
        copyInt(oldData, newData, "welvenia_magic", 5);
        copyInt(oldData, newData, "welvenia_stat_points", 0);
        // This fallback of 50 only applies when the old player had no current-MP key.
        // onPlayerRespawn then overwrites current MP with the maximum anyway.
        copyInt(oldData, newData, "welvenia_current_mp", 50);
        // The job id is copied as a raw int. getJob still maps any unknown id to NONE when it
        // reads it later.
        copyInt(oldData, newData, "welvenia_job", Job.NONE.getId());

        copyInt(oldData, newData, "welvenia_alloc_hp", 0);
        copyInt(oldData, newData, "welvenia_alloc_mp", 0);
        copyInt(oldData, newData, "welvenia_alloc_attack", 0);
        copyInt(oldData, newData, "welvenia_alloc_defense", 0);
        // The regen timer, last combat time and last crit are not copied, so initializePlayer
        // reseeds them with their defaults on respawn.
        copyInt(oldData, newData, "welvenia_alloc_magic", 0);
    }

    /**
     * Writes the key unconditionally, replacing whatever the new player already had under it.
     */
    private static void copyInt(CompoundTag oldData, CompoundTag newData, String key, int defaultValue) {
        // Example: if the old player lacks welvenia_stat_points, the new player gets 0 even if it
        // already held some other value.
        newData.putInt(key, oldData.getIntOr(key, defaultValue));
    }

    /**
     * Fires after the clone has copied progression, so initializePlayer here only fills the keys
     * the clone did not copy, such as the regen timers and the combat time.
     */
    private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        initializePlayer(player);
        applyDerivedStats(player);
        // Respawning always refills MP to the maximum, whatever value was carried over from the
        // old player.
        setCurrentMp(player, getMaxMp(player));
    }

    /**
     * Read fresh by every formula that checks the job, with no cached copy, so a job change takes
     * effect on the next call.
     */
    public static Job getJob(ServerPlayer player) {
        // A missing job key reads as NONE.
        return Job.fromId(player.getPersistentData().getIntOr("welvenia_job", Job.NONE.getId()));
    }

    /**
     * Returns a translatable component, so the job name renders in each client's language.
     */
    private static Component getJobComponent(ServerPlayer player) {
        return Component.translatable(getJob(player).getTranslationKey());
    }

    /**
     * Returns false and leaves the stored job unchanged when the profession check rejects the job
     * or it is already the current job. initializePlayer runs first so getJob and getMaxMp read
     * seeded keys.
     */
    static boolean chooseJob(ServerPlayer player, Job job) {
        // Seeding first lets getJob and getMaxMp read real values even for a player who has never
        // logged in under this code.
        initializePlayer(player);

        // WelveniaProfessions.canChoose decides eligibility. A refusal sends a fixed message and
        // writes nothing.
        if (!org.welvenia.welvenia.WelveniaProfessions.canChoose(player, job)) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                    "전직관에게 대화해 직업을 선택해줘. 히든 직업은 먼저 시련을 완료해야 해.")));
            return false;
        }

        // The same-job check comes after eligibility, so an ineligible player who asks for their
        // current job still gets the refusal message.
        if (getJob(player) == job) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("이미 선택한 직업이야.")));
            return false;
        }

        // The job is written before the derived stats are recomputed and MP is refilled, so the
        // new maximum reflects the new job.
        player.getPersistentData().putInt("welvenia_job", job.getId());
        applyDerivedStats(player);
        setCurrentMp(player, getMaxMp(player));

        // The selection message is sent before the bonus line from showJobBonus.
        player.sendSystemMessage(WelveniaText.rewrite(
                        Component.translatable(
                                "message.welvenia.job_selected",
                                Component.translatable(job.getTranslationKey())
                        ).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                )
        );

        showJobBonus(player, job);
        return true;
    }

    /**
     * Clears the job to NONE, then recomputes stats and refills MP in the same order as chooseJob.
     * This does not check whether a job was set.
     */
    private static void resetJob(ServerPlayer player) {
        // Only the job entry changes. Level, stat totals and allocations are left as they were.
        player.getPersistentData().putInt("welvenia_job", Job.NONE.getId());
        applyDerivedStats(player);
        setCurrentMp(player, getMaxMp(player));

        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.job_reset")
                .withStyle(ChatFormatting.YELLOW)));
    }

    /**
     * Maps each job to its bonus message key. Every constant except NONE has a case, so NONE falls
     * through to the empty key.
     */
    private static void showJobBonus(ServerPlayer player, Job job) {
        String key = switch (job) {
            case WARRIOR -> "message.welvenia.job_bonus.warrior";
            case MAGE -> "message.welvenia.job_bonus.mage";
            case ARCHER -> "message.welvenia.job_bonus.archer";
            case ROGUE -> "message.welvenia.job_bonus.rogue";
            case HEALER -> "message.welvenia.job_bonus.healer";
            case DRUID -> "message.welvenia.job_bonus.druid";
            case UNDERTAKER -> "message.welvenia.job_bonus.undertaker";
            case WRAITH -> "message.welvenia.job_bonus.wraith";
            case NECROMANCER -> "message.welvenia.job_bonus.necromancer";
            case SOUL_EATER -> "message.welvenia.job_bonus.soul_eater";
            case SOUL_BINDER -> "message.welvenia.job_bonus.soul_binder";
            case SOUL_REAPER -> "message.welvenia.job_bonus.soul_reaper";
            // Any job without a case here, NONE included, gets no bonus message.
            default -> "";
        };

        if (!key.isEmpty()) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable(key).withStyle(ChatFormatting.GRAY)));
        }
    }

    /**
     * Public entry point for quest rewards. A zero or negative amount is ignored, so quests cannot
     * take experience away.
     */
    public static void grantQuestExp(ServerPlayer player, int amount) {
        if (amount > 0) {
            addExp(player, amount);
        }
    }

    /**
     * Runs for every living death. The dungeon boss hook fires before the Enemy and player-killer
     * checks, so it also sees deaths with no player credit.
     */
    private static void onLivingDeath(LivingDeathEvent event) {
        // Called with every dead living entity, whatever killed it and whether or not it is an
        // Enemy.
        WelveniaNaturalDungeons.onBossDeath(event.getEntity());

        if (!(event.getEntity() instanceof Enemy)) {
            return;
        }
        // getSource().getEntity() is the responsible entity, so a kill made with a player's arrow
        // or other projectile still credits that player.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        LivingEntity defeated = event.getEntity();
        // These three helper entities leave here before any drops or experience.
        if (defeated instanceof WelveniaArteonRelicEntity
                || defeated instanceof WelveniaDemonBossRelicEntity
                || defeated instanceof WelveniaIveliaEffigyEntity) {
            return;
        }
        // Vanilla spiders get extra drops here. Each roll is independent, so one kill can drop all
        // four items or none of them.
        if (defeated.getType() == EntityTypes.SPIDER || defeated.getType() == EntityTypes.CAVE_SPIDER) {
            boolean caveSpider = defeated.getType() == EntityTypes.CAVE_SPIDER;
            // spawnAtLocation takes the ServerLevel, which is why the level is cast before
            // rolling.
            if (defeated.level() instanceof ServerLevel serverLevel) {
                if (defeated.getRandom().nextFloat() < 0.44F) {
                    defeated.spawnAtLocation(serverLevel, new ItemStack(
                            SPIDER_CHITIN.get()));
                }
                if (defeated.getRandom().nextFloat() < 0.28F) {
                    defeated.spawnAtLocation(serverLevel, new ItemStack(
                            SPIDER_SILK_GLAND.get()));
                }
                if (defeated.getRandom().nextFloat() < 0.18F) {
                    defeated.spawnAtLocation(serverLevel, new ItemStack(
                            SPIDER_FANG.get()));
                }
                if (defeated.getRandom().nextFloat() < (caveSpider ? 0.18F : 0.07F)) {
                    defeated.spawnAtLocation(serverLevel, new ItemStack(
                            SPIDER_VENOM_SAC.get()));
                }
            }
        }
        // This goblin hook runs before the echo, minion and owned-aftermath exits below, so those
        // goblins still get their death handling. Only experience and the later hooks are skipped
        // for them.
        if (defeated instanceof WelveniaGoblinEntity goblinDefeated) {
            WelveniaGoblinEntity.onGoblinDeath(goblinDefeated, player);
        }
        if (WelveniaBellWraithBoss.isMemoryEcho(defeated)) {
            return;
        }
        // Goblins that Gruk summoned give no experience, and the later boss and skill hooks do not
        // run for them.
        if (defeated instanceof WelveniaGoblinEntity goblin && goblin.isGrukMinion()) {
            return;
        }
        // Aftermath entities marked with an owner in their persistent data give nothing.
        if (defeated instanceof WelveniaAftermathEntity
                && defeated.getPersistentData().contains("WelveniaAftermathOwner")) {
            return;
        }

        int reward;
        // Gruk and the bell wraith are tested before the instanceof chain so their fixed rewards
        // win over any entity class they share with ordinary mobs.
        if (WelveniaGrukBoss.isGruk(defeated)) {
            reward = 250;
        } else if (WelveniaBellWraithBoss.isBoss(defeated)) {
            reward = 300;
        } else if (defeated instanceof WelveniaMinePredatorEntity minePredator) {
            // Each class below reports its own base reward through getRewardExp.
            reward = minePredator.getRewardExp();
        } else if (defeated instanceof WelveniaClockEntity clock) {
            reward = clock.getRewardExp();
        } else if (defeated instanceof WelveniaAstralMobEntity astral) {
            reward = astral.getRewardExp();
        } else if (defeated instanceof WelveniaAftermathEntity aftermath) {
            reward = aftermath.getRewardExp();
        } else if (defeated instanceof WelveniaWildMobEntity wild) {
            reward = wild.getRewardExp();
        } else if (defeated instanceof WelveniaFrontierMobEntity frontier) {
            reward = frontier.getRewardExp();
        } else if (defeated instanceof WelveniaForestSpiderEntity spider) {
            reward = spider.getRewardExp();
        } else if (defeated instanceof WelveniaZombieEntity zombie) {
            reward = zombie.getRewardExp();
        } else if (defeated instanceof WelveniaSkeletonEntity skeleton) {
            reward = skeleton.getRewardExp();
        } else if (defeated instanceof WelveniaBanditEntity bandit) {
            reward = bandit.getRewardExp();
        } else if (defeated instanceof WelveniaBulgaEntity bulga) {
            reward = bulga.getRewardExp();
        } else if (defeated instanceof WelveniaSleeplessOneEntity sleepless) {
            reward = sleepless.getRewardExp();
        } else if (defeated instanceof WelveniaLucerinaEntity lucerina) {
            reward = lucerina.getRewardExp();
        } else if (defeated instanceof WelveniaLetheiaEntity letheia) {
            reward = letheia.getRewardExp();
        } else if (defeated instanceof WelveniaArteonEntity arteon) {
            reward = arteon.getRewardExp();
        } else if (defeated instanceof WelveniaDemonBossEntity demonBoss) {
            reward = demonBoss.getRewardExp();
        } else if (defeated instanceof WelveniaDeserterKnightEntity deserter) {
            reward = deserter.getRewardExp();
        } else if (defeated instanceof WelveniaOrcEntity orc) {
            reward = orc.getRewardExp();
        } else if (defeated instanceof WelveniaBearEntity bear) {
            reward = bear.getRewardExp();
        } else if (defeated instanceof WelveniaWolfEntity wolf) {
            reward = wolf.getRewardExp();
        } else if (defeated instanceof WelveniaBoarEntity boar) {
            reward = boar.getRewardExp();
        } else if (defeated instanceof WelveniaSlimeEntity slime) {
            reward = slime.getRewardExp();
        } else if (defeated instanceof WelveniaGoblinEntity) {
            // Gruk is also a WelveniaGoblinEntity but was already caught by the first branch, so
            // this branch handles plain goblins.
            reward = ((WelveniaGoblinEntity) defeated).getRewardExp();
        } else {
            // Any other Enemy, vanilla monsters included, gives a flat 20 before the boss table
            // and WelveniaExperience adjust the amount.
            reward = 20;
        }

        // The default lookup key is the entity type's registry path, for example lucerina for
        // LUCERINA_ENTITY.
        String rewardId = BuiltInRegistries.ENTITY_TYPE.getKey(defeated.getType()).getPath();
        if (defeated instanceof WelveniaDemonBossEntity demon) {
            // Demon bosses share one class, so their profile id replaces the type path as the
            // lookup key.
            rewardId = WelveniaDemonBossProfile.id(demon.getProfile());
        } else if (WelveniaGrukBoss.isGruk(defeated)) {
            rewardId = "gruk";
        } else if (WelveniaBellWraithBoss.isBoss(defeated)) {
            rewardId = "belltower_wraith";
        }
        // A null result means the id has no boss entry, and the reward from the chain stands.
        var bossReward = WelveniaBalance.boss(rewardId);
        // The boss table replaces the reward only when the chain above gave a positive amount, so
        // a mob whose own reward is zero still grants nothing even if it has a boss entry.
        if (bossReward != null && reward > 0) {
            reward = bossReward.experience();
        }
        // killReward receives the reward and whether the kill happened inside a dungeon level, and
        // its return value is exactly what the player is given.
        reward = WelveniaExperience.killReward(reward,
                WelveniaDungeons.inside(defeated.level()));
        // addExp seeds the killer's data and levels them up before any of the boss death hooks
        // run.
        addExp(player, reward);
        // The boss, dungeon and skill hooks run in this fixed order for every rewarded kill, each
        // receiving the dead entity and the killer.
        WelveniaGrukBoss.onDeath(defeated, player);
        WelveniaBellWraithBoss.onDeath(defeated, player);
        WelveniaBelltowerDungeon.onWraithDeath(defeated, player);
        WelveniaSkills.onNecromancerKill(player, defeated);
        WelveniaSkills.onSoulLineKill(player, defeated);
    }

    /**
     * Adds experience, turns each full bar into a level with stat growth and free points, and then
     * tops up current MP by any rise in max MP.
     */
    private static void addExp(ServerPlayer player, int amount) {
        initializePlayer(player);

        CompoundTag data = player.getPersistentData();

        int level = data.getIntOr("welvenia_level", 1);
        int exp = data.getIntOr("welvenia_exp", 0);

        // At the cap, the level is pinned to MAX_LEVEL and exp is cleared. Nothing else changes, so
        // extra exp at the cap is discarded.
        if (level >= MAX_LEVEL) {
            data.putInt("welvenia_level", MAX_LEVEL);
            data.putInt("welvenia_exp", 0);
            return;
        }

        // Max MP is read before levelling so the MP gained from new mp points can be added to
        // current MP afterwards. Current MP is not left behind at the old amount.
        int oldMaxMp = getMaxMp(player);

        exp += amount;

        // One call can raise several levels. From level 1 with 0 exp, gaining 260 takes 100 to
        // reach level 2, then 150 to reach level 3, leaving 10.
        while (level < MAX_LEVEL && exp >= expNeeded(level)) {
            // The cost is read for the level being left, before the increment. Removing it from
            // exp keeps the overflow as progress toward the next level.
            exp -= expNeeded(level);
            level++;

            // One automatic point per stat per level keeps each total at baseStatForLevel plus its
            // alloc counter, which is what migrateAllocatedStats and refundStat's floor rely on.
            addStatDirect(data, "welvenia_hp", 1);
            addStatDirect(data, "welvenia_mp", 1);
            addStatDirect(data, "welvenia_attack", 1);
            addStatDirect(data, "welvenia_defense", 1);
            addStatDirect(data, "welvenia_magic", 1);
            // Five free points per level, so going from level 1 to 80 collects 395 points in
            // total.
            data.putInt("welvenia_stat_points", data.getIntOr("welvenia_stat_points", 0) + 5);

            // One level-up message is sent per level gained, so a large grant can send several.
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.level_up", level).withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)));
        }

        // Reaching the cap inside the loop discards the leftover, so 500 spare experience on
        // reaching level 80 becomes 0.
        if (level >= MAX_LEVEL) {
            level = MAX_LEVEL;
            exp = 0;
        }

        data.putInt("welvenia_level", level);
        data.putInt("welvenia_exp", exp);

        // The stats changed above, so max health and the current-MP clamp are recomputed before
        // the MP top-up.
        applyDerivedStats(player);

        int newMaxMp = getMaxMp(player);
        // Example: the old max is 55, the new max is 60 and current MP is 30, so current MP
        // becomes 35. One more mp point per level raises the base max by 5.
        if (newMaxMp > oldMaxMp) {
            setCurrentMp(player, getCurrentMp(player) + (newMaxMp - oldMaxMp));
        }
    }

    /**
     * Adds to a stat total without touching its alloc counter, so these points count toward the
     * level base rather than as spent points.
     */
    private static void addStatDirect(CompoundTag data, String key, int amount) {
        // A missing stat counts as 5, so the first level-up stores 6. The derived formulas treat 5
        // as the base that adds nothing.
        data.putInt(key, data.getIntOr(key, 5) + amount);
    }

    /**
     * Cost to go from the given level to the next. Level 79, the last one paid for, costs 100 + 78
     * × 50 = 4,000.
     */
    private static int expNeeded(int level) {
        // Level 1 needs 100, level 2 needs 150, level 10 needs 550.
        return 100 + (level - 1) * 50;
    }

    /**
     * Turns the stored hp stat and job into the MAX_HEALTH base value and clamps current MP to
     * getMaxMp. It is called after every write that can move either value.
     */
    private static void applyDerivedStats(ServerPlayer player) {
        int hpStat = getHp(player);

        // If the attribute is absent, the health block is skipped and only the MP clamp runs.
        var healthAttribute = player.getAttribute(Attributes.MAX_HEALTH);
        if (healthAttribute != null) {
            // Each hp point above 5 adds 2 max health. An hp stat of 10 gives 30, or 34 for a
            // warrior.
            double targetMaxHealth = 20.0 + Math.max(0, hpStat - 5) * 2.0;
            if (getJob(player) == Job.WARRIOR) {
                targetMaxHealth += 4.0;
            }

            // getMaxHealth reads the full attribute value, so modifiers from armour or effects are
            // included in both the old and the new reading.
            double oldMax = player.getMaxHealth();
            // Only the base value is set. Modifiers from other sources keep applying on top of it.
            healthAttribute.setBaseValue(targetMaxHealth);
            double newMax = player.getMaxHealth();

            // Raising max health also heals by the amount gained, so the health bar does not look
            // emptier after levelling.
            if (newMax > oldMax) {
                // Example: at 20/20 health, raising hp from 5 to 6 sets a base of 22, and health
                // becomes 22/22.
                player.setHealth(Math.min((float) newMax, player.getHealth() + (float) (newMax - oldMax)));
            }

            // If max health dropped, current health is clamped down to it.
            if (player.getHealth() > newMax) {
                player.setHealth((float) newMax);
            }
        }

        // Lowering mp or leaving a job with an MP bonus can shrink max MP, so current MP is pulled
        // down to fit.
        if (getCurrentMp(player) > getMaxMp(player)) {
            setCurrentMp(player, getMaxMp(player));
        }
    }

    /**
     * Example: a mage with mp 7 and no skill bonus has 50 + 2 × 5 + 10 = 70. The undertaker,
     * wraith and necromancer bonuses never stack, because only one job is stored.
     */
    public static int getMaxMp(ServerPlayer player) {
        // Each mp point above 5 adds 5 MP. An mp stat of 10 gives 75 before job and skill bonuses.
        int result = 50 + Math.max(0, getMp(player) - 5) * 5;
        if (getJob(player) == Job.MAGE) {
            result += 10;
        }
        if (getJob(player) == Job.HEALER) {
            result += 5;
        }
        // The skill bonus is added whatever the job, and WelveniaSkills decides its amount.
        result += WelveniaSkills.getMageMaxMpBonus(player);
        if (getJob(player) == Job.UNDERTAKER) {
            result += 5;
        } else if (getJob(player) == Job.WRAITH) {
            result += 10;
        } else if (getJob(player) == Job.NECROMANCER) {
            result += 15;
        }
        return result;
    }

    /**
     * The fallback argument is evaluated before the lookup, so getMaxMp runs on every call even
     * when the key exists.
     */
    public static int getCurrentMp(ServerPlayer player) {
        // A player with no stored value is treated as having full MP.
        return player.getPersistentData().getIntOr("welvenia_current_mp", getMaxMp(player));
    }

    /**
     * A negative request stores 0 and an overshoot stores the current max, so callers can add or
     * subtract freely and rely on this clamp.
     */
    public static void setCurrentMp(ServerPlayer player, int value) {
        // Stored MP is always clamped to the range 0 to current max.
        player.getPersistentData().putInt("welvenia_current_mp", Math.max(0, Math.min(value, getMaxMp(player))));
    }

    /**
     * Checks and spends in one call. An amount of 0 always succeeds, and a failure leaves current
     * MP untouched.
     */
    public static boolean useMp(ServerPlayer player, int amount) {
        int current = getCurrentMp(player);

        // A failed check sends the message and consumes nothing.
        if (current < amount) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.not_enough_mp").withStyle(ChatFormatting.RED)));
            return false;
        }

        setCurrentMp(player, current - amount);
        return true;
    }

    /**
     * Per-tick upkeep for each server player. The dungeon and boss ticks run first, then the keys
     * are seeded and the MP and out-of-combat HP regen counters advance.
     */
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Dungeon and boss ticks run before initializePlayer, on every server tick for each
        // player.
        WelveniaNaturalDungeons.tickFromPlayer(player);
        WelveniaGoblinRaidDungeon.tickFromPlayer(player);
        WelveniaBelltowerDungeon.tickFromPlayer(player);
        WelveniaCollapsedMineDungeon.tickFromPlayer(player);
        WelveniaBloodstainedKeepDungeon.tickFromPlayer(player);

        WelveniaGrukBoss.tickFromPlayer(player);
        WelveniaBellWraithBoss.tickFromPlayer(player);

        // Because this runs every tick, a player missing any key gets it within one tick. It also
        // reapplies the derived stats every tick.
        initializePlayer(player);

        CompoundTag data = player.getPersistentData();

        // The counter is incremented before the check, so MP regen fires on the 20th tick after
        // each reset.
        int timer = data.getIntOr("welvenia_mp_regen_timer", 0) + 1;
        // MP regenerates once per 20 ticks, one second at the normal tick rate. The counter is
        // kept in persistent data so it survives across ticks.
        if (timer >= 20) {
            timer = 0;
            // WelveniaBalance.manaRegen takes the level and a healer flag, and the mage skill
            // bonus is added on top of its result.
            int regen = WelveniaBalance.manaRegen(getLevel(player), getJob(player) == Job.HEALER);
            regen += WelveniaSkills.getMageMpRegenBonus(player);

            // Regen may overshoot max, but setCurrentMp clamps it.
            if (getCurrentMp(player) < getMaxMp(player)) {
                // Regen applies only below max, but the timer still resets every 20 ticks even at
                // full MP.
                setCurrentMp(player, getCurrentMp(player) + regen);
            }
        }
        data.putInt("welvenia_mp_regen_timer", timer);

        // HP Regen logic (out of combat)
        long now = player.level().getGameTime();
        // The -1000 default makes a player with no recorded combat count as out of combat right
        // away.
        long lastCombat = data.getLongOr("welvenia_last_combat_time", -1000L);
        // 100 ticks, five seconds, must pass since the last hit dealt or taken.
        boolean outOfCombat = (now - lastCombat) >= 100;

        // Dead players and players already at full health skip regen and have their timer reset in
        // the else branch.
        if (outOfCombat && player.isAlive() && player.getHealth() < player.getMaxHealth()) {
            int hpRegenTimer = data.getIntOr("welvenia_hp_regen_timer", 0) + 1;
            if (hpRegenTimer >= 40) { // Every 2 seconds
                hpRegenTimer = 0;
                float regenPercent = 0.01F; // 1% regen
                if (getJob(player) == Job.HEALER) {
                    regenPercent = 0.015F; // 1.5% regen
                }
                // Example: a healer with 30 max health computes 30 × 0.015 = 0.45, which is raised
                // to 1. At 200 max health, 1% gives 2 every 40 ticks.
                float healAmount = player.getMaxHealth() * regenPercent;
                // Small max health gives a tiny percentage. 40 max health at 1% is 0.4, which is
                // raised to 1.
                healAmount = Math.max(1.0F, healAmount); // Minimum 1 HP if regenerating
                // heal adds to current health without going past the maximum.
                player.heal(healAmount);
            }
            data.putInt("welvenia_hp_regen_timer", hpRegenTimer);
        } else {
            // Resetting here means regen always waits a full 40 ticks after combat ends or health
            // was full.
            data.putInt("welvenia_hp_regen_timer", 0);
        }
    }

    /**
     * Only the main-hand stack is checked. A compatible weapon passes this check as well as the
     * dagger and bow checks.
     */
    public static boolean isHoldingWelveniaSword(ServerPlayer player) {
        // Any compatible weapon counts as a sword, a dagger and a bow alike.
        return player.getMainHandItem().getItem() instanceof WelveniaSword
                || WelveniaWeaponCompatibility.weapon(player.getMainHandItem());
    }

    public static boolean isHoldingWelveniaDagger(ServerPlayer player) {
        return player.getMainHandItem().getItem() instanceof WelveniaDagger
                || WelveniaWeaponCompatibility.weapon(player.getMainHandItem());
    }

    /**
     * A WelveniaStaff with the HEALER role fails this check unless the stack is also a spell
     * focus.
     */
    public static boolean isHoldingWelveniaMageStaff(ServerPlayer player) {
        Item item = player.getMainHandItem().getItem();
        // && binds tighter than ||. A spell focus counts as both a mage and a healer staff
        // regardless of role.
        return item instanceof WelveniaStaff staff
                && staff.getRole() == StaffRole.MAGE
                || WelveniaWeaponCompatibility.spellFocus(player.getMainHandItem());
    }

    public static boolean isHoldingWelveniaHealerStaff(ServerPlayer player) {
        Item item = player.getMainHandItem().getItem();
        return item instanceof WelveniaStaff staff
                && staff.getRole() == StaffRole.HEALER
                || WelveniaWeaponCompatibility.spellFocus(player.getMainHandItem());
    }

    public static boolean isHoldingWelveniaBow(ServerPlayer player) {
        return player.getMainHandItem().getItem() instanceof WelveniaBow
                || WelveniaWeaponCompatibility.weapon(player.getMainHandItem());
    }

    /**
     * Items that carry no requirement, vanilla ones included, report 0, which every level meets.
     */
    public static int requiredEquipmentLevel(ItemStack stack) {
        return stack.getItem() instanceof LevelRestrictedEquipment equipment
                ? equipment.getRequiredLevel()
                : 0;
    }

    /**
     * Only the main hand item is checked. Armor and the off hand are not.
     */
    public static boolean canUseHeldEquipment(ServerPlayer player) {
        Item item = player.getMainHandItem().getItem();
        if (item instanceof LevelRestrictedEquipment equipment) {
            int requiredLevel = equipment.getRequiredLevel();
            if (getLevel(player) >= requiredLevel) {
                return true;
            }
            // This refusal goes to chat, while the shield and bow gates send theirs to the action
            // bar.
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.level_too_low", requiredLevel).withStyle(ChatFormatting.RED)));
            return false;
        }
        return true;
    }

    /**
     * Cancels the attack on the server. The refusal message itself comes from canUseHeldEquipment.
     */
    private static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Cancelling stops the melee attack entirely when the held item's level is too high.
        if (!canUseHeldEquipment(player)) event.setCanceled(true);
    }

    /**
     * Runs when a player makes a melee attack, before its damage is dealt.
     */
    private static void onCriticalHit(CriticalHitEvent event) {
        // Vanilla crits are switched off so the only critical hits are the ones rolled in
        // onIncomingDamage.
        event.setCriticalHit(false);
        event.setDamageMultiplier(1.0F);
    }

    /**
     * Orders the whole incoming-damage pass: cancel soldier hits, stamp combat time, scale a
     * player attacker's output including the crit roll, apply the boss multiplier to hits on
     * players, mitigate a player defender's damage with a floor of 1, then apply the Gruk and bell
     * wraith modifiers.
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Damage from necromancer soldiers is cancelled against every target, not just allies.
        if (WelveniaSkills.isNecromancerSoldier(event.getSource().getEntity()) || WelveniaSkills.isNecromancerSoldier(event.getSource().getDirectEntity())) {
            event.setCanceled(true);
            return;
        }
        // Starts from the amount as earlier listeners left it.
        float damage = event.getAmount();
        // Stays 0 unless the attacker is a player, so mitigation against mob hits ignores
        // penetration.
        float armorPenetration = 0.0f;
        
        // Update combat timers
        long combatTime = event.getEntity().level().getGameTime();
        if (event.getEntity() instanceof ServerPlayer defender) {
            // Seeds the defender's keys before the combat stamp is written.
            initializePlayer(defender);
            // Both sides of a hit are marked in combat, and their HP regen counters restart.
            defender.getPersistentData().putLong("welvenia_last_combat_time", combatTime);
            defender.getPersistentData().putInt("welvenia_hp_regen_timer", 0);
        }
        // getEntity is the responsible entity, so a player's projectile or skill damage also
        // counts as that player attacking.
        if (event.getSource().getEntity() instanceof ServerPlayer attacker) {
            initializePlayer(attacker);
            attacker.getPersistentData().putLong("welvenia_last_combat_time", combatTime);
            attacker.getPersistentData().putInt("welvenia_hp_regen_timer", 0);

            float currentArmorPenetration = WelveniaSkills.getArmorPenetration(attacker);
            // Kept outside the if so defender mitigation below can use the attacker's penetration.
            // This applies when the defender is also a player.
            armorPenetration = currentArmorPenetration;
            if (currentArmorPenetration > 0.0f) {
                // Scales vanilla armor reduction. A penetration of 0.25 keeps 75% of what armor
                // would absorb.
                event.addReductionModifier(DamageContainer.Reduction.ARMOR, (c, val) -> val * (1.0f - currentArmorPenetration));
            }
            // Zero invulnerability ticks lets the next hit land at once instead of waiting out the
            // usual hurt cooldown.
            if (WelveniaSkills.shouldIgnoreInvulnerability(attacker)) {
                event.setInvulnerabilityTicks(0);
            }

            // The skill layer says whether this hit counts as magic. That flag chooses the magic
            // or the attack stat and is passed to every later multiplier.
            boolean skillMagicDamage = WelveniaSkills.isMagicDamage(attacker);
            if (skillMagicDamage) {
                // calculateMagicDamage applies the magic stat multiplier and then the job's magic
                // bonus.
                damage = calculateMagicDamage(attacker, damage);
            } else {
                // Physical hits scale by the attack stat multiplier, and a warrior adds 5% on top,
                // so 10 damage becomes 10 × m × 1.05.
                damage *= WelveniaBalance.damageMultiplier(getAttack(attacker), false);
                if (getJob(attacker) == Job.WARRIOR) {
                    damage *= 1.05f;
                }
            }

            damage *= WelveniaSkills.getBasicClassOutgoingDamageMultiplier(attacker, skillMagicDamage);
            if (getJob(attacker) == Job.DRUID) {
                damage *= WelveniaSkills.getDruidOutgoingDamageMultiplier(attacker);
            }
            // Equipment effects receive the target, the source and the magic flag, and return the
            // new amount.
            damage = WelveniaEquipmentEffects.outgoing(
                    attacker, event.getEntity(), event.getSource(), skillMagicDamage, damage);

            // Crit chance is capped at 95%, so a hit is never certain to crit.
            boolean critical = Math.random() < Math.min(0.95, getCritChance(attacker)
                    + WelveniaSkills.getBasicClassCritChanceBonus(attacker, skillMagicDamage));
            if (critical) {
                damage *= WelveniaSkills.getBasicClassCriticalDamageMultiplier(attacker, skillMagicDamage);
                // The flag is read and reset in onDamagePost to choose the damage message.
                attacker.getPersistentData().putInt("welvenia_last_crit", 1);
            } else {
                // Resetting to 0 on a non-crit stops an earlier crit flag from marking this hit's
                // message.
                attacker.getPersistentData().putInt("welvenia_last_crit", 0);
            }
        }
        // Boss damage multipliers apply only to hits on players from a living source that is not a
        // necromancer soldier.
        if (event.getEntity() instanceof ServerPlayer
                && event.getSource().getEntity() instanceof LivingEntity sourceMob
                && !WelveniaSkills.isNecromancerSoldier(sourceMob)) {
            // Uses the same key lookup as the rewards in onLivingDeath, so one WelveniaBalance
            // entry drives both a boss's experience and its damage against players.
            String bossId = BuiltInRegistries.ENTITY_TYPE.getKey(sourceMob.getType()).getPath();
            if (sourceMob instanceof WelveniaDemonBossEntity demon) {
                bossId = WelveniaDemonBossProfile.id(demon.getProfile());
            } else if (WelveniaGrukBoss.isGruk(sourceMob)) {
                bossId = "gruk";
            } else if (WelveniaBellWraithBoss.isBoss(sourceMob)) {
                bossId = "belltower_wraith";
            }
            var balance = WelveniaBalance.boss(bossId);
            if (balance != null) {
                damage *= balance.damageMultiplier();
            }
        }
        // Mitigation applies to hits from living sources and to generic damage. Other damage
        // without a living source skips both mitigation and the floor of 1.
        if (event.getEntity() instanceof ServerPlayer defender
                && (event.getSource().getEntity() instanceof LivingEntity || event.getSource().is(DamageTypes.GENERIC))) {
            initializePlayer(defender);
            // WelveniaBalance.mitigation returns a fraction. Because the attacker's penetration is
            // passed in, a player attacker can weaken another player's defense.
            float reduction = WelveniaBalance.mitigation(getDefense(defender), armorPenetration);
            damage *= 1f - reduction;
            if (getJob(defender) == Job.DRUID) {
                damage *= WelveniaSkills.getDruidIncomingDamageMultiplier(defender);
            }
            // After mitigation a hit always deals at least 1. The boss modifiers below run after
            // this floor and may lower it further.
            damage = Math.max(1f, damage);
        }
        // Gruk's modifier receives the source as well as the target, while the bell wraith's
        // receives only the target.
        damage = WelveniaGrukBoss.modifyIncomingDamage(event.getEntity(), event.getSource(), damage);
        damage = WelveniaBellWraithBoss.modifyIncomingDamage(event.getEntity(), damage);
        // Later stages, including the lowest-priority listener registered in the constructor, work
        // from this amount.
        event.setAmount(damage);
    }

    /**
     * Runs after health has been removed and reports the number in the action bar to the attacking
     * player and to a player who was hit.
     */
    private static void onDamagePost(LivingDamageEvent.Post event) {
        // Runs before the zero check, so equipment effects see hits that dealt no health damage.
        WelveniaEquipmentEffects.afterDamage(event);
        // This is the health actually removed, so a hit fully absorbed or reduced to nothing sends
        // no message.
        float damage = event.getHealthDamage();
        if (damage <= 0f) return;
        // These encounter entities report a transformed amount for display only. The health damage
        // itself is unchanged.
        float displayedDamage = event.getEntity() instanceof WelveniaVaelithEntity vaelith
                ? vaelith.encounterDamage(damage)
                : event.getEntity() instanceof WelveniaIveliaEntity ivelia
                ? ivelia.encounterDamage(damage)
                : event.getEntity() instanceof WelveniaClockEntity clock
                ? clock.encounterDamage(damage)
                : damage;
        // The text is formatted once and sent to both sides.
        String text = formatDamage(displayedDamage);
        if (event.getSource().getEntity() instanceof ServerPlayer attacker) {
            int critical = attacker.getPersistentData().getIntOr("welvenia_last_crit", 0);
            if (critical == 1) {
                // true sends the text to the action bar instead of chat.
                attacker.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.critical_damage", text).withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)), true);
            } else {
                attacker.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.damage_dealt", text)), true);
            }
            // The flag is cleared after each reported hit, so it marks one message only.
            attacker.getPersistentData().putInt("welvenia_last_crit", 0);
        }
        // Self-inflicted damage shows no damage-taken message.
        if (event.getEntity() instanceof ServerPlayer defender && event.getSource().getEntity() != defender) {
            defender.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.damage_taken", text).withStyle(ChatFormatting.RED)), true);
        }
    }

    /**
     * Sums the base chance and job bonuses. onIncomingDamage adds a skill bonus and caps the total
     * at 0.95, and showCombatInfo prints this value as a rounded percent, so an archer's 0.08
     * shows as 8.
     */
    public static double getCritChance(ServerPlayer player) {
        // Base 5%. Archers get 8% and rogues 10%. Druids add a skill-based bonus.
        double chance = 0.05;

        if (getJob(player) == Job.ARCHER) {
            chance += 0.03;
        }
        if (getJob(player) == Job.ROGUE) {
            chance += 0.05;
        }
        if (getJob(player) == Job.DRUID) {
            chance += WelveniaSkills.getDruidCritChanceBonus(player);
        }

        return chance;
    }

    /**
     * Used by onIncomingDamage for magic hits. Example: base 10 with multiplier m for a mage gives
     * 10 × m × 1.08.
     */
    public static float calculateMagicDamage(ServerPlayer player, float baseDamage) {
        float damage = baseDamage * WelveniaBalance.damageMultiplier(getMagic(player), true);
        // The necromancer shares the mage's 8% bonus, and any job without a case gets none.
        float jobMagicBonus = switch (getJob(player)) {
            case MAGE, NECROMANCER -> 1.08F;
            case UNDERTAKER -> 1.03F;
            case WRAITH -> 1.05F;
            default -> 1.0F;
        };
        return damage * jobMagicBonus;
    }

    /**
     * One decimal place with Locale.ROOT, so 12.345 becomes 12.3 and the separator is always a
     * dot, whatever the server locale.
     */
    private static String formatDamage(float damage) {
        return String.format(Locale.ROOT, "%.1f", damage);
    }

    /**
     * Builds the whole /welvenia tree in one register call. Each then() adds a sibling subcommand
     * under its parent literal.
     */
    private static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("welvenia")
                .then(WelveniaChapterCommands.node())
                .then(Commands.literal("dungeon")
                        .executes(c -> WelveniaDungeons.menu(c.getSource().getPlayerOrException()))
                        .then(Commands.literal("leave")
                                .executes(c -> WelveniaDungeons.leave(c.getSource().getPlayerOrException()))))
                .then(WelveniaGettingStarted.guideNode())
                .then(WelveniaGettingStarted.spawnsNode())
                .then(Commands.literal("stats").executes(context -> {
                    // Returns 1 as the command's success count after the stats have been printed.
                    showStats(context.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("job").executes(context -> {
                    showJob(context.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("choose")
                        .then(chooseJobCommand("warrior", Job.WARRIOR))
                        .then(chooseJobCommand("mage", Job.MAGE))
                        .then(chooseJobCommand("archer", Job.ARCHER))
                        .then(chooseJobCommand("rogue", Job.ROGUE))
                        .then(chooseJobCommand("healer", Job.HEALER))
                        .then(chooseJobCommand("druid", Job.DRUID))
                        // 언데드/복술 분기
                        .then(chooseJobCommand("undertaker", Job.UNDERTAKER))
                        .then(chooseJobCommand("wraith", Job.WRAITH))
                        .then(chooseJobCommand("necromancer", Job.NECROMANCER))
                        .then(chooseJobCommand("souleater", Job.SOUL_EATER))
                        .then(chooseJobCommand("soulbinder", Job.SOUL_BINDER))
                        .then(chooseJobCommand("soulreaper", Job.SOUL_REAPER))
                )
                .then(Commands.literal("spawnmob")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("slime").executes(context -> {
                            WelveniaSlimeEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        // 멧돼지
                        .then(Commands.literal("boar").executes(context -> {
                            WelveniaBoarEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("wolf").executes(context -> {
                            WelveniaWolfEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("zombie").executes(context -> {
                            WelveniaZombieEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))

                        // 스켈레톤 검증 명령어
                        .then(Commands.literal("skeleton").executes(context -> {
                            WelveniaSkeletonEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("bandit").executes(context -> {
                            WelveniaBanditEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("orc").executes(context -> {
                            WelveniaOrcEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("orc_grunt").executes(context -> {
                            // The orc variant numbers 0 to 3 are paired with the grunt, bloodtusk,
                            // ironhide and shaman literals.
                            WelveniaOrcEntity.spawnTestVariant(context.getSource().getPlayerOrException(), 0);
                            return 1;
                        }))
                        .then(Commands.literal("orc_bloodtusk").executes(context -> {
                            WelveniaOrcEntity.spawnTestVariant(context.getSource().getPlayerOrException(), 1);
                            return 1;
                        }))
                        .then(Commands.literal("orc_ironhide").executes(context -> {
                            WelveniaOrcEntity.spawnTestVariant(context.getSource().getPlayerOrException(), 2);
                            return 1;
                        }))
                        .then(Commands.literal("orc_shaman").executes(context -> {
                            WelveniaOrcEntity.spawnTestVariant(context.getSource().getPlayerOrException(), 3);
                            return 1;
                        }))

                        .then(Commands.literal("bulga").executes(context -> {
                            WelveniaBulgaEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("sleepless_one").executes(context -> {
                            WelveniaSleeplessOneEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("sleepless").executes(context -> {
                            // sleepless is an alias that runs the same spawnTest as sleepless_one.
                            // Several later pairs work the same way, such as bear_den and
                            // urkan_arena.
                            WelveniaSleeplessOneEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("deserter_knight").executes(context -> {
                            WelveniaDeserterKnightEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("deserter").executes(context -> {
                            WelveniaDeserterKnightEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("lucerina")
                                .executes(context -> {
                                    WelveniaLucerinaEntity.spawnTest(context.getSource().getPlayerOrException());
                                    return 1;
                                }))
                        .then(Commands.literal("letheia")
                                .executes(context -> {
                                    WelveniaLetheiaEntity.spawnTest(context.getSource().getPlayerOrException());
                                    return 1;
                                })
                                .then(Commands.literal("motion")
                                        .then(Commands.argument("clip", StringArgumentType.word())
                                                .suggests((context, builder) ->
                                                        SharedSuggestionProvider.suggest(WelveniaLetheiaMotion.names(), builder))
                                                .executes(context -> WelveniaLetheiaEntity.previewMotion(
                                                        context.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(context, "clip")))))
                                .then(Commands.literal("story")
                                        .then(Commands.argument("scene", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        new String[]{
                                                                "intro",
                                                                "phase2",
                                                                "phase3",
                                                                "defeat",
                                                                "stop"
                                                        },
                                                        builder))
                                                .executes(context -> WelveniaLetheiaEntity.previewStory(
                                                        context.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(context, "scene")))))
                        )
                        .then(WelveniaArteonCommands.node("arteon", 0))
                        .then(WelveniaDemonBossCommands.node("grimos", 0))
                        .then(WelveniaDemonBossCommands.node("belgras", 1))
                        .then(Commands.literal("bear").executes(context -> {
                            WelveniaBearEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("bear_boss").executes(context -> {
                            WelveniaAncientBearEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("bear_den").executes(context -> {
                            WelveniaBearDen.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("urkan_arena").executes(context -> {
                            WelveniaBearDen.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("gruk_dungeon").executes(context -> {
                            WelveniaGoblinRaidDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("goblin_raid").executes(context -> {
                            WelveniaGoblinRaidDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("belltower_dungeon").executes(context -> {
                            WelveniaBelltowerDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("wraith_tower").executes(context -> {
                            WelveniaBelltowerDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("mine_dungeon").executes(context -> {
                            WelveniaCollapsedMineDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("collapsed_mine").executes(context -> {
                            WelveniaCollapsedMineDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("blood_armor_dungeon").executes(context -> {
                            WelveniaBloodstainedKeepDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("bloodstained_keep").executes(context -> {
                            WelveniaBloodstainedKeepDungeon.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("demon").executes(context -> {
                            // -1 requests the demon without a fixed variant and 1 to 4 the named
                            // ones. The wraith and ancient armor commands below use the same
                            // numbering.
                            WelveniaDemonMinionEntity.spawnTest(context.getSource().getPlayerOrException(), -1);
                            return 1;
                        }))
                        .then(Commands.literal("demon_flame").executes(context -> {
                            WelveniaDemonMinionEntity.spawnTest(context.getSource().getPlayerOrException(), 1);
                            return 1;
                        }))
                        .then(Commands.literal("demon_frost").executes(context -> {
                            WelveniaDemonMinionEntity.spawnTest(context.getSource().getPlayerOrException(), 2);
                            return 1;
                        }))
                        .then(Commands.literal("demon_poison").executes(context -> {
                            WelveniaDemonMinionEntity.spawnTest(context.getSource().getPlayerOrException(), 3);
                            return 1;
                        }))
                        .then(Commands.literal("demon_abyss").executes(context -> {
                            WelveniaDemonMinionEntity.spawnTest(context.getSource().getPlayerOrException(), 4);
                            return 1;
                        }))
                        .then(Commands.literal("wraith").executes(context -> {
                            WelveniaVillageWraithEntity.spawnTest(context.getSource().getPlayerOrException(), -1);
                            return 1;
                        }))
                        .then(Commands.literal("wraith_hungry").executes(context -> {
                            WelveniaVillageWraithEntity.spawnTest(context.getSource().getPlayerOrException(), 1);
                            return 1;
                        }))
                        .then(Commands.literal("wraith_angry").executes(context -> {
                            WelveniaVillageWraithEntity.spawnTest(context.getSource().getPlayerOrException(), 2);
                            return 1;
                        }))
                        .then(Commands.literal("wraith_sad").executes(context -> {
                            WelveniaVillageWraithEntity.spawnTest(context.getSource().getPlayerOrException(), 3);
                            return 1;
                        }))
                        .then(Commands.literal("wraith_cursed").executes(context -> {
                            WelveniaVillageWraithEntity.spawnTest(context.getSource().getPlayerOrException(), 4);
                            return 1;
                        }))
                        .then(Commands.literal("ancient_armor").executes(context -> {
                            WelveniaAncientArmorEntity.spawnTest(context.getSource().getPlayerOrException(), -1);
                            return 1;
                        }))
                        .then(Commands.literal("armor_ash").executes(context -> {
                            WelveniaAncientArmorEntity.spawnTest(context.getSource().getPlayerOrException(), 1);
                            return 1;
                        }))
                        .then(Commands.literal("armor_blood").executes(context -> {
                            WelveniaAncientArmorEntity.spawnTest(context.getSource().getPlayerOrException(), 2);
                            return 1;
                        }))
                        .then(Commands.literal("armor_frost").executes(context -> {
                            WelveniaAncientArmorEntity.spawnTest(context.getSource().getPlayerOrException(), 3);
                            return 1;
                        }))
                        .then(Commands.literal("armor_abyss").executes(context -> {
                            WelveniaAncientArmorEntity.spawnTest(context.getSource().getPlayerOrException(), 4);
                            return 1;
                        }))
                        .then(Commands.literal("ancient_armor_boss").executes(context -> {
                            WelveniaArmorLordEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("bloodstained_armor").executes(context -> {
                            WelveniaBloodstainedArmorEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("ancient_armor_arena").executes(context -> {
                            WelveniaAncientArmorBattlefield.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("armor_arena").executes(context -> {
                            WelveniaAncientArmorBattlefield.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("bone_spider").executes(context -> {
                            WelveniaForestSpiderEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("forest_spider").executes(context -> {
                            WelveniaForestSpiderEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("hunting_ground").executes(context -> {
                            WelveniaBoneSpiderHuntingGround.generateForPlayer(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("goblin").executes(context -> {
                            WelveniaGoblinEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("scout").executes(context -> {
                            WelveniaGoblinEntity.spawnTest(context.getSource().getPlayerOrException(), 1);
                            return 1;
                        }))
                        .then(Commands.literal("brute").executes(context -> {
                            WelveniaGoblinEntity.spawnTest(context.getSource().getPlayerOrException(), 2);
                            return 1;
                        }))
                        .then(Commands.literal("squad").executes(context -> {
                            WelveniaGoblinEntity.spawnTestSquad(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("patrol").executes(context -> {
                            WelveniaGoblinEntity.spawnTestPatrol(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("warband").executes(context -> {
                            WelveniaGoblinEntity.spawnTestWarband(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                )
                // 보스 확인용 명령어
                .then(Commands.literal("spawnboss")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("gruk")
                                .executes(context -> {
                                    // Without the alert argument, the one-argument spawn overload
                                    // is used.
                                    WelveniaGrukBoss.spawn(context.getSource().getPlayerOrException());
                                    return 1;
                                })
                                .then(Commands.argument("alert", IntegerArgumentType.integer(0, 3))
                                        .executes(context -> {
                                            // IntegerArgumentType limits alert to 0 through 3, so
                                            // the parser rejects any other value before this runs.
                                            WelveniaGrukBoss.spawn(
                                                    context.getSource().getPlayerOrException(),
                                                    IntegerArgumentType.getInteger(context, "alert"));
                                            return 1;
                                        })))
                        .then(Commands.literal("wraith")
                                .executes(context -> {
                                    WelveniaBellWraithBoss.spawn(context.getSource().getPlayerOrException());
                                    return 1;
                                }))
                        .then(Commands.literal("mine_predator").executes(context -> {
                            WelveniaMinePredatorEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                        .then(Commands.literal("sewer_predator").executes(context -> {
                            WelveniaSewerPredatorEntity.spawnTest(context.getSource().getPlayerOrException());
                            return 1;
                        }))
                )
                .then(Commands.literal("resetjob").executes(context -> {
                    resetJob(context.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("resetstats")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            // The bare command only warns the player. The work happens in the
                            // confirm child, which returns resetStats' result.
                            player.sendSystemMessage(
                                    WelveniaText.rewrite(Component.translatable("message.welvenia.resetstats_warning")
                                            .withStyle(ChatFormatting.YELLOW))
                            );
                            return 1;
                        })
                        .then(Commands.literal("confirm").executes(context -> resetStats(context.getSource().getPlayerOrException())))
                )
                .then(Commands.literal("combat").executes(context -> {
                    showCombatInfo(context.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("addexp")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1, 100000))
                                .executes(context -> {
                                    // The amount is limited to 1 through 100,000. A grant larger
                                    // than the remaining levels simply stops at MAX_LEVEL.
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    addExp(player, IntegerArgumentType.getInteger(context, "amount"));
                                    showStats(player);
                                    return 1;
                                })))
                .then(Commands.literal("refillmp").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    setCurrentMp(player, getMaxMp(player));
                    // The refilled value and the maximum are printed together for the player.
                    player.sendSystemMessage(WelveniaText.rewrite(Component.translatable(
                                    "message.welvenia.mp_refilled",
                                    getCurrentMp(player),
                                    getMaxMp(player))
                            .withStyle(ChatFormatting.AQUA)));
                    return 1;
                }))
                .then(Commands.literal("stat")
                        .then(statCommand("hp"))
                        .then(statCommand("mp"))
                        .then(statCommand("attack"))
                        .then(statCommand("defense"))
                        .then(statCommand("magic")))
        );
    }

    /**
     * Builds one literal per job. The typed name does not have to match the enum name, so
     * souleater maps to SOUL_EATER.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> chooseJobCommand(String name, Job job) {
        return Commands.literal(name).executes(context -> {
            // The command returns 1 whether or not chooseJob accepted the job. The player learns
            // the outcome from its messages.
            chooseJob(context.getSource().getPlayerOrException(), job);
            return 1;
        });
    }

    /**
     * Shield item whose blocking comes from a BLOCKS_ATTACKS data component and whose use is gated
     * by level. The Gruk shield uses the default block values, while arsenalItem builds shields
     * with custom ones.
     */
    private static final class WelveniaGrukShield extends Item implements LevelRestrictedEquipment {
        /**
         * Literal display text that getName wraps with WelveniaText.component, not a translation
         * key.
         */
        private final String displayName;
        private final int requiredLevel;
        private final String description;

        private WelveniaGrukShield(Properties properties, String displayName, int requiredLevel, String description) {
            // Default blocking is 72% of incoming damage plus 2 flat.
            this(properties, displayName, requiredLevel, description, 0.72F, 2);
        }

        /**
         * arsenalItem calls this directly, passing 0.82 and 3 below level 60, or 0.90 and 4 at
         * level 60 and above.
         */
        private WelveniaGrukShield(Properties properties, String displayName, int requiredLevel, String description,
                                    float blockFraction, int flatBlock) {
            // The blocking component gives a 0.18 second delay before blocking takes effect and
            // scales the disable cooldown by 0.55. It reduces every damage type within a 90 degree
            // arc in front by flatBlock plus blockFraction times the damage, capped at the damage
            // taken. With the defaults, a 10 damage hit is reduced by 2 + 7.2 = 9.2. Hits under 3
            // damage cost the shield no durability.
            super(properties.component(
                    DataComponents.BLOCKS_ATTACKS,
                    new BlocksAttacks(
                            0.18F,
                            0.55F,
                            List.of(new BlocksAttacks.DamageReduction(
                                    90.0F,
                                    Optional.empty(),
                                    flatBlock,
                                    blockFraction
                            )),
                            new BlocksAttacks.ItemDamageFunction(3.0F, 1.0F, 0.55F),
                            Optional.empty(),
                            Optional.of(SoundEvents.SHIELD_BLOCK),
                            Optional.of(SoundEvents.SHIELD_BREAK)
                    )
            ));
            this.displayName = displayName;
            this.requiredLevel = requiredLevel;
            this.description = description;
        }

        /**
         * Returning FAIL on the server stops the use, so the shield never raises for a player
         * below the required level.
         */
        @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
            // The level gate only runs on the server. The client still runs super.use, and the
            // server's FAIL result is what rejects the block.
            if (player instanceof ServerPlayer serverPlayer && Welvenia.getLevel(serverPlayer) < requiredLevel) {
                // The boolean true sends this as an action bar message rather than a chat line.
                serverPlayer.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.level_too_low", requiredLevel)
                        .withStyle(ChatFormatting.RED)), true);
                return InteractionResult.FAIL;
            }
            // super.use starts the blocking use, which BLOCKS_ATTACKS turns into raising the
            // shield.
            return super.use(level, player, hand);
        }

        @Override public int getRequiredLevel() {
            return requiredLevel;
        }

        /**
         * The name comes from the stored display string, not a translation key, and is the same
         * for every stack.
         */
        @Override public Component getName(ItemStack stack) {
            return WelveniaText.component(displayName);
        }

        @Override public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                              java.util.function.Consumer<Component> lines, TooltipFlag flag) {
            // Tooltip order is shared by all equipment: effects, a blank line, rarity, required
            // level, then the lore line.
            WelveniaEquipmentEffects.tooltip(stack, lines);
            lines.accept(Component.empty());
            // Shields always show the rare tier, whatever their level.
            lines.accept(Component.translatable("tooltip.welvenia.rarity.rare").withStyle(ChatFormatting.AQUA));
            lines.accept(Component.translatable("tooltip.welvenia.required_level", requiredLevel).withStyle(ChatFormatting.GRAY));
            // The description line has no ITALIC here, unlike the sword, dagger, staff and bow
            // tooltips.
            lines.accept(WelveniaText.component(description).withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * A plain Item whose melee stats come entirely from the sword() properties. The class adds a
     * literal name, tooltip lines and the level requirement that canUseHeldEquipment reads.
     */
    private static final class WelveniaSword extends Item implements LevelRestrictedEquipment {
        private final String displayName, rarityKey;
        private final ChatFormatting rarityColor;
        /**
         * The gate is enforced through onAttackEntity and canUseHeldEquipment, since the sword has
         * no use override of its own.
         */
        private final int requiredLevel;
        private final String description;

        private WelveniaSword(Properties properties, String displayName, String rarityKey, ChatFormatting rarityColor,
                               int requiredLevel, String description) {
            super(properties);
            this.displayName = displayName;
            this.rarityKey = rarityKey;
            this.rarityColor = rarityColor;
            this.requiredLevel = requiredLevel;
            this.description = description;
        }

        @Override public int getRequiredLevel() {
            return requiredLevel;
        }

        @Override public Component getName(ItemStack stack) {
            return WelveniaText.component(displayName);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    java.util.function.Consumer<Component> lines, TooltipFlag flag) {
            WelveniaEquipmentEffects.tooltip(stack, lines);
            lines.accept(Component.empty());
            lines.accept(Component.translatable(rarityKey).withStyle(rarityColor));
            lines.accept(Component.translatable("tooltip.welvenia.required_level", requiredLevel)
                    .withStyle(ChatFormatting.GRAY));
            lines.accept(WelveniaText.component(description)
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }

    /**
     * Same shape as WelveniaSword. Keeping it a separate class lets instanceof in
     * isHoldingWelveniaDagger tell daggers from swords.
     */
    private static final class WelveniaDagger extends Item implements LevelRestrictedEquipment {
        private final String displayName, rarityKey;
        private final ChatFormatting rarityColor;
        private final int requiredLevel;
        private final String description;

        private WelveniaDagger(Properties properties, String displayName, String rarityKey, ChatFormatting rarityColor,
                                int requiredLevel, String description) {
            super(properties);
            this.displayName = displayName;
            this.rarityKey = rarityKey;
            this.rarityColor = rarityColor;
            this.requiredLevel = requiredLevel;
            this.description = description;
        }

        @Override public int getRequiredLevel() {
            return requiredLevel;
        }

        @Override public Component getName(ItemStack stack) {
            return WelveniaText.component(displayName);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                    java.util.function.Consumer<Component> lines, TooltipFlag flag) {
            WelveniaEquipmentEffects.tooltip(stack, lines);
            lines.accept(Component.empty());
            lines.accept(Component.translatable(rarityKey).withStyle(rarityColor));
            lines.accept(Component.translatable("tooltip.welvenia.required_level", requiredLevel)
                    .withStyle(ChatFormatting.GRAY));
            lines.accept(WelveniaText.component(description)
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }

    /**
     * A staff item carrying a role. The role decides which held-staff check accepts it, and its
     * level requirement is read through LevelRestrictedEquipment.
     */
    private static final class WelveniaStaff extends Item implements LevelRestrictedEquipment {
        private final String displayName, rarityKey;
        private final ChatFormatting rarityColor;
        private final int requiredLevel; private final String description; private final StaffRole role;
        /**
         * The arguments are stored as given, with level becoming the required level.
         */
        private WelveniaStaff(Properties p, String name, String rarityKey, ChatFormatting rarityColor, int level, String description, StaffRole role) { super(p); this.displayName=name; this.rarityKey=rarityKey; this.rarityColor=rarityColor; requiredLevel=level; this.description=description; this.role=role; }
        @Override public int getRequiredLevel() { return requiredLevel; }
        /**
         * Read by isHoldingWelveniaMageStaff and isHoldingWelveniaHealerStaff.
         */
        public StaffRole getRole() { return role; }
        @Override public Component getName(ItemStack s) { return WelveniaText.component(displayName); }
        /**
         * Uses the same tooltip order as the sword: effects, a blank line, rarity, required level,
         * then the italic description.
         */
        @Override public void appendHoverText(ItemStack s, TooltipContext c, TooltipDisplay d, java.util.function.Consumer<Component> l, TooltipFlag f) { WelveniaEquipmentEffects.tooltip(s, l); l.accept(Component.empty()); l.accept(Component.translatable(rarityKey).withStyle(rarityColor)); l.accept(Component.translatable("tooltip.welvenia.required_level", requiredLevel).withStyle(ChatFormatting.GRAY)); l.accept(WelveniaText.component(description).withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)); }
    }

    // A vanilla BowItem whose initial use and completed release are both gated by Welvenia level.
    private static final class WelveniaBow extends BowItem implements LevelRestrictedEquipment {
        /**
         * Holds the same fields as the sword, while drawing and shooting come from BowItem.
         */
        private final String displayName, rarityKey; private final ChatFormatting rarityColor; private final int requiredLevel; private final String description;
        private WelveniaBow(Properties properties, String name, String rarityKey, ChatFormatting rarityColor, int level, String description) { super(properties); this.displayName=name; this.rarityKey=rarityKey; this.rarityColor=rarityColor; this.requiredLevel=level; this.description=description; }
        /**
         * Blocks drawing the bow when the player is below the level, with an action-bar message.
         * Client-side calls pass straight to BowItem.
         */
        @Override public InteractionResult use(Level level, Player player, InteractionHand hand) { if (player instanceof ServerPlayer serverPlayer && Welvenia.getLevel(serverPlayer) < requiredLevel) { serverPlayer.sendSystemMessage(Component.translatable("message.welvenia.level_too_low", requiredLevel), true); return InteractionResult.FAIL; } return super.use(level, player, hand); }
        /**
         * The level is checked again on release, so a draw that the level no longer allows fires
         * nothing.
         */
        @Override public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) { if (user instanceof ServerPlayer serverPlayer && Welvenia.getLevel(serverPlayer) < requiredLevel) { return false; } return super.releaseUsing(stack, level, user, timeLeft); }
        @Override public int getRequiredLevel() { return requiredLevel; }
        @Override public Component getName(ItemStack stack) { return WelveniaText.component(displayName); }
        @Override public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, java.util.function.Consumer<Component> lines, TooltipFlag flag) { WelveniaEquipmentEffects.tooltip(stack, lines); lines.accept(Component.empty()); lines.accept(Component.translatable(rarityKey).withStyle(rarityColor)); lines.accept(Component.translatable("tooltip.welvenia.required_level", requiredLevel).withStyle(ChatFormatting.GRAY)); lines.accept(WelveniaText.component(description).withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC)); }
    }

    // Subcommand that spends stat points on the given stat: one, all, or a chosen amount.
    private static LiteralArgumentBuilder<CommandSourceStack> statCommand(String name) {
        // all passes Integer.MAX_VALUE, which spendStat clamps to the free points. An explicit
        // amount is limited to 1 through 10,000 by the parser.
        return Commands.literal(name)
                .executes(context -> spendStat(context.getSource().getPlayerOrException(), name, 1))
                .then(Commands.literal("all")
                        .executes(context -> spendStat(context.getSource().getPlayerOrException(), name, Integer.MAX_VALUE)))
                .then(Commands.argument("amount", IntegerArgumentType.integer(1, 10_000))
                        .executes(context -> spendStat(context.getSource().getPlayerOrException(),
                                name, IntegerArgumentType.getInteger(context, "amount"))));
    }

    /**
     * Moves points from the free pool into one stat and its alloc counter. Example: with 7 free
     * points, a request of 10 on mp spends 7, raises mp and alloc_mp by 7, and leaves 0 free.
     */
    public static int spendStat(ServerPlayer player, String stat, int requestedAmount) {
        initializePlayer(player);

        CompoundTag data = player.getPersistentData();
        int freePoints = data.getIntOr("welvenia_stat_points", 0);
        // This check runs before the stat name is matched, so an unknown stat with no free points
        // still gets the "no stat points" message.
        if (freePoints <= 0) {
            player.sendSystemMessage(WelveniaText.rewrite(
                    Component.translatable("message.welvenia.no_stat_points")
                            .withStyle(ChatFormatting.RED)
            ));
            return 0;
        }

        String field;
        String allocatedField;

        // The same five names map to the same total and alloc keys in refundStat.
        switch (stat) {
            case "hp" -> {
                field = "welvenia_hp";
                allocatedField = "welvenia_alloc_hp";
            }
            case "mp" -> {
                field = "welvenia_mp";
                allocatedField = "welvenia_alloc_mp";
            }
            case "attack" -> {
                field = "welvenia_attack";
                allocatedField = "welvenia_alloc_attack";
            }
            case "defense" -> {
                field = "welvenia_defense";
                allocatedField = "welvenia_alloc_defense";
            }
            case "magic" -> {
                field = "welvenia_magic";
                allocatedField = "welvenia_alloc_magic";
            }
            default -> {
                // An unknown stat name changes nothing, sends no message and returns 0 as the
                // command result.
                return 0;
            }
        }

        // Bulk spending can never take more points than are actually available.
        int spend = Math.min(requestedAmount, freePoints);
        // Must be captured before the new stat value is stored and applyDerivedStats runs, or the
        // delta below would always be zero.
        int oldMaxMp = getMaxMp(player);
        // A missing stat defaults to 5 here, matching getHp, getMp and the other getters.
        int newStatValue = data.getIntOr(field, 5) + spend;

        data.putInt(field, newStatValue);
        // The alloc counter grows with the stat, so refundStat and resetStats can undo exactly
        // this spend.
        data.putInt(allocatedField, data.getIntOr(allocatedField, 0) + spend);
        data.putInt("welvenia_stat_points", freePoints - spend);

        // Recomputes max health after an hp spend. For the other stats this only reclamps MP.
        applyDerivedStats(player);

        if (field.equals("welvenia_mp")) {
            int newMaxMp = getMaxMp(player);
            // Only an MP spend changes max MP, so current MP rises by the same delta and the
            // player keeps their fill. For example, max MP going from 40 to 46 adds 6 to current
            // MP. The old max has to be read before the stat is written.
            setCurrentMp(player, getCurrentMp(player) + (newMaxMp - oldMaxMp));
        }

        // The stat name is built into a translation key such as stat.welvenia.hp. The message
        // shows the spent amount and the new total.
        player.sendSystemMessage(WelveniaText.rewrite(
                Component.translatable(
                        "message.welvenia.stat_increased_amount",
                        Component.translatable("stat.welvenia." + stat),
                        spend,
                        newStatValue
                ).withStyle(ChatFormatting.GREEN)
        ));

        // Returns 1 on success and 0 on every early exit, which becomes the command's result
        // count.
        return 1;
    }

    /**
     * Takes points off one stat, returns them to the free pool and lowers the stat's alloc
     * counter. An unknown name, nothing allocated, or a stat already at its base returns 0 without
     * a message.
     */
    public static int refundStat(ServerPlayer player, String stat, int requestedAmount) {
        initializePlayer(player);
        CompoundTag data = player.getPersistentData();
        final String field;
        final String allocatedField;
        switch (stat) {
            case "hp" -> { field = "welvenia_hp"; allocatedField = "welvenia_alloc_hp"; }
            case "mp" -> { field = "welvenia_mp"; allocatedField = "welvenia_alloc_mp"; }
            case "attack" -> { field = "welvenia_attack"; allocatedField = "welvenia_alloc_attack"; }
            case "defense" -> { field = "welvenia_defense"; allocatedField = "welvenia_alloc_defense"; }
            case "magic" -> { field = "welvenia_magic"; allocatedField = "welvenia_alloc_magic"; }
            default -> { return 0; }
        }

        int allocated = data.getIntOr(allocatedField, 0);
        if (allocated <= 0) {
            return 0;
        }

        // The amount is clamped to at least 1 and at most the allocated points. A zero or negative
        // request still refunds one point.
        int amount = Math.min(Math.max(1, requestedAmount), allocated);
        // The floor is the base for the player's current level.
        int baseStat = baseStatForLevel(getLevel(player));
        // A missing total falls back to the base, so a missing stat refunds nothing.
        int currentStat = data.getIntOr(field, baseStat);
        // A stat never drops below the base for the current level, so fewer points than requested
        // can come back. For example, allocated 4, stat 7, base 5 and a request of 10 give an
        // amount of 4, a new stat of 5 and 2 points refunded.
        int newStat = Math.max(baseStat, currentStat - amount);
        int refunded = currentStat - newStat;

        // The stat already sits at the level base, so nothing changes and no message is sent.
        if (refunded <= 0) {
            return 0;
        }

        data.putInt(field, newStat);
        // Only the points actually taken off the stat leave the allocation and return to the pool,
        // which keeps allocation and free points in balance.
        data.putInt(allocatedField, Math.max(0, allocated - refunded));
        data.putInt("welvenia_stat_points", data.getIntOr("welvenia_stat_points", 0) + refunded);
        applyDerivedStats(player);

        if (field.equals("welvenia_mp")) {
            // On refund, current MP is capped at the new maximum rather than reduced by the delta,
            // so a partly drained pool keeps its value when it still fits.
            setCurrentMp(player, Math.min(getCurrentMp(player), getMaxMp(player)));
        }

        // Unlike spendStat, a successful refund sends no message, so the caller has to report the
        // result.
        return 1;
    }

    /**
     * Undoes every spend at once: each total drops by its alloc counter, all counters go to 0, and
     * the sum returns to the free pool. It returns 1 as the command result.
     */
    private static int resetStats(ServerPlayer player) {
        initializePlayer(player);
        CompoundTag data = player.getPersistentData();

        // These are the counters that spendStat grows.
        int hp = data.getIntOr("welvenia_alloc_hp", 0);
        int mp = data.getIntOr("welvenia_alloc_mp", 0);
        int atk = data.getIntOr("welvenia_alloc_attack", 0);
        int def = data.getIntOr("welvenia_alloc_defense", 0);
        int mag = data.getIntOr("welvenia_alloc_magic", 0);

        // Example: alloc values of 4, 0, 2, 0 and 1 give 7 points back to the free pool.
        int total = hp + mp + atk + def + mag;

        // Each stat loses exactly its allocated points and is floored at 5, the same default the
        // getters use for a missing value.
        data.putInt("welvenia_hp", Math.max(5, data.getIntOr("welvenia_hp", 5) - hp));
        data.putInt("welvenia_mp", Math.max(5, data.getIntOr("welvenia_mp", 5) - mp));
        data.putInt("welvenia_attack", Math.max(5, data.getIntOr("welvenia_attack", 5) - atk));
        data.putInt("welvenia_defense", Math.max(5, data.getIntOr("welvenia_defense", 5) - def));
        data.putInt("welvenia_magic", Math.max(5, data.getIntOr("welvenia_magic", 5) - mag));

        data.putInt("welvenia_alloc_hp", 0);
        data.putInt("welvenia_alloc_mp", 0);
        data.putInt("welvenia_alloc_attack", 0);
        data.putInt("welvenia_alloc_defense", 0);
        data.putInt("welvenia_alloc_magic", 0);
        // All allocated points go back to the free pool in one step, after every allocation
        // counter has been zeroed.
        data.putInt("welvenia_stat_points", data.getIntOr("welvenia_stat_points", 0) + total);

        applyDerivedStats(player);
        // Current MP is passed back through setCurrentMp after the derived stats may have changed
        // max MP.
        setCurrentMp(player, getCurrentMp(player));

        player.sendSystemMessage(WelveniaText.rewrite(
                Component.translatable("message.welvenia.resetstats_done", total).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
        ));

        // Ends by printing the new stats so the player can see the result.
        showStats(player);
        return 1;
    }

    /**
     * Prints the current job and then its bonus line. A jobless player gets only the first line.
     */
    private static void showJob(ServerPlayer player) {
        initializePlayer(player);
        player.sendSystemMessage(WelveniaText.rewrite(
                Component.translatable("message.welvenia.current_job", getJobComponent(player))
                        .withStyle(ChatFormatting.GOLD)
        ));
        showJobBonus(player, getJob(player));
    }

    /**
     * Prints level and job, experience progress or the cap notice, the five stat totals, current
     * and maximum MP, and the free points, in that order.
     */
    private static void showStats(ServerPlayer player) {
        initializePlayer(player);
        player.sendSystemMessage(WelveniaText.rewrite(
                Component.translatable("message.welvenia.stats_title", getLevel(player), getJobComponent(player))
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
        ));
        // MAX_LEVEL is the cap, so experience progress is shown only below it.
        if (getLevel(player) >= MAX_LEVEL) {
            player.sendSystemMessage(WelveniaText.rewrite(
                    Component.translatable("message.welvenia.max_level").withStyle(ChatFormatting.YELLOW)
            ));
        } else {
            // expNeeded for the current level is the cost of the next level, so a level 2 player
            // with 30 experience sees 30 against 150.
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.exp_status",
                    getExp(player), expNeeded(getLevel(player))).withStyle(ChatFormatting.AQUA)));
        }
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.stats_line",
                getHp(player), getMp(player), getAttack(player), getDefense(player), getMagic(player))));
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.mp_status",
                getCurrentMp(player), getMaxMp(player)).withStyle(ChatFormatting.AQUA)));
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.stat_points",
                getStatPoints(player)).withStyle(ChatFormatting.GREEN)));
    }

    /**
     * Shows the job, crit chance and MP. The crit figure comes from getCritChance alone, without
     * the skill bonus that onIncomingDamage adds.
     */
    private static void showCombatInfo(ServerPlayer player) {
        initializePlayer(player);
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.combat_title")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.current_job",
                getJobComponent(player))));
        // Rounded to a whole percent, so 0.05 shows as 5.
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.crit_chance",
                (int) Math.round(getCritChance(player) * 100))));
        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.mp_status",
                getCurrentMp(player), getMaxMp(player))));
    }

    // Functions used to read saved player data
    public static int getLevel(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_level", 1); }
    /**
     * Missing keys fall back to the same defaults that initializePlayer writes.
     */
    public static int getExp(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_exp", 0); }
    public static int getHp(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_hp", 5); }
    public static int getMp(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_mp", 5); }
    public static int getAttack(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_attack", 5); }
    public static int getDefense(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_defense", 5); }
    public static int getMagic(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_magic", 5); }
    public static int getStatPoints(ServerPlayer player) { return player.getPersistentData().getIntOr("welvenia_stat_points", 0); }

    // Creates custom Welvenia equipment by building the correct item class for the entry's family.
    static Item arsenalItem(Item.Properties properties, WelveniaArsenal.Entry entry) {
        // Entries at level 45 or above are epic, light purple and built on diamond. Lower entries
        // are rare, aqua and built on iron.
        String rarity = entry.level() >= 45 ? "tooltip.welvenia.rarity.epic" : "tooltip.welvenia.rarity.rare";
        // The level 45 threshold also chooses the tool material below. Example: a level 44 entry
        // is rare, AQUA and built on iron, while level 45 is epic, LIGHT_PURPLE and built on
        // diamond.
        ChatFormatting color = entry.level() >= 45 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA;
        // Durability is set here for the staff, bow and shield branches. The sword and dagger
        // branches set it again after sword(), which applies the tool material's durability, so
        // the entry's own value wins.
        Item.Properties stackable = properties.durability(entry.durability());
        return switch (entry.family()) {
            // Swords and daggers take their damage from sword() with the material's bonus, for
            // example entry damage 6 on iron gives 6 + 2 + 1 = 9. The second durability() call
            // then restores the entry's own value.
            case "sword" -> new WelveniaSword(stackable.sword(entry.level() >= 45 ? ToolMaterial.DIAMOND : ToolMaterial.IRON,
                    entry.damage(), entry.speed()).durability(entry.durability()), entry.name(), rarity, color, entry.level(), entry.lore());
            case "dagger" -> new WelveniaDagger(stackable.sword(entry.level() >= 45 ? ToolMaterial.DIAMOND : ToolMaterial.IRON,
                    entry.damage(), entry.speed()).durability(entry.durability()), entry.name(), rarity, color, entry.level(), entry.lore());
            // "staff" and "healing" share one item class, and only "healing" gets the healer role.
            case "staff", "healing" -> new WelveniaStaff(stackable, entry.name(), rarity, color, entry.level(), entry.lore(), entry.family().equals("healing") ? StaffRole.HEALER : StaffRole.MAGE);
            // The bow uses the properties with the entry's durability set above, and its level
            // gate comes from WelveniaBow itself.
            case "bow" -> new WelveniaBow(stackable, entry.name(), rarity, color, entry.level(), entry.lore());
            // Shields at level 60 or above block 90% plus 4 flat damage. Lower ones block 82% plus
            // 3.
            case "shield" -> new WelveniaGrukShield(stackable, entry.name(), entry.level(), entry.lore(),
                    entry.level() >= 60 ? 0.90F : 0.82F,
                    entry.level() >= 60 ? 4 : 3);
            // An unrecognised family fails loudly with the family name, so a bad entry stops item
            // creation instead of producing a plain item.
            default -> throw new IllegalArgumentException(entry.family());
        };
    }
}
