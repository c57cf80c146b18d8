package org.welvenia.welvenia;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Mod entry class for the "welvenia" id. It holds item handles and the player-data lifecycle
 * around login, death clone, respawn and job changes.
 */
@Mod("welvenia")
public final class Welvenia {
    public static final DeferredItem<Item> TEST_ITEM = ITEMS.registerSimpleItem("test_item");
    /**
     * The entity holder's get() runs inside the factory when the item is built during
     * registration, not when this field is initialized, so the entity type must already be
     * registered by then.
     */
    public static final DeferredItem<SpawnEggItem> MARSH_STALKER_SPAWN_EGG = ITEMS.registerItem(
            "marsh_stalker_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(MARSH_STALKER_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> CINDER_ACOLYTE_SPAWN_EGG = ITEMS.registerItem(
            "cinder_acolyte_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(CINDER_ACOLYTE_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> GILDED_SCARAB_SPAWN_EGG = ITEMS.registerItem(
            "gilded_scarab_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(GILDED_SCARAB_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> MOSSBACK_SPRIGGAN_SPAWN_EGG = ITEMS.registerItem(
            "mossback_spriggan_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(MOSSBACK_SPRIGGAN_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> CRYSTALBACK_CRAB_SPAWN_EGG = ITEMS.registerItem(
            "crystalback_crab_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(CRYSTALBACK_CRAB_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> BRIAR_SPITTER_SPAWN_EGG = ITEMS.registerItem(
            "briar_spitter_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(BRIAR_SPITTER_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> CHAINBOUND_REVENANT_SPAWN_EGG = ITEMS.registerItem(
            "chainbound_revenant_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(CHAINBOUND_REVENANT_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> FROSTHORN_RAM_SPAWN_EGG = ITEMS.registerItem(
            "frosthorn_ram_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(FROSTHORN_RAM_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> MIRROR_SHARDLING_SPAWN_EGG = ITEMS.registerItem(
            "mirror_shardling_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(MIRROR_SHARDLING_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> SLIME_SPAWN_EGG = ITEMS.registerItem(
            "slime_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(SLIME_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> BOAR_SPAWN_EGG = ITEMS.registerItem(
            "boar_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(BOAR_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> WOLF_SPAWN_EGG = ITEMS.registerItem(
            "wolf_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(WOLF_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> BEAR_SPAWN_EGG = ITEMS.registerItem(
            "bear_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(BEAR_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> ANCIENT_BEAR_SPAWN_EGG = ITEMS.registerItem(
            "ancient_bear_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(ANCIENT_BEAR_ENTITY.get())));
    public static final DeferredItem<SpawnEggItem> DEMON_MINION_SPAWN_EGG = ITEMS.registerItem(
            "demon_minion_spawn_egg",
            properties -> new SpawnEggItem(properties.spawnEgg(DEMON_MINION_ENTITY.get())));

    /**
     * The three delegated helpers are called for every tab event and decide for themselves which
     * tab they fill. The branches below each match one tab key, so an item lands only in the tab
     * whose branch lists it.
     */
    private void addCreativeTabItems(BuildCreativeModeTabContentsEvent event) {
        WelveniaAftermathContent.creative(event);
        WelveniaClockContent.creative(event);
        org.welvenia.welvenia.WelveniaArsenal.creative(event);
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

        if (event.getTabKey() == CreativeModeTabs.FOOD_AND_DRINKS) {
        event.accept(BOAR_MEAT);
        event.accept(WOLF_MEAT);
        }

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
        CompoundTag data = player.getPersistentData();

        if (!data.contains("welvenia_level")) {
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
            data.putInt("welvenia_current_mp", getMaxMp(player));
        }

        if (!data.contains("welvenia_hp_regen_timer")) {
            data.putInt("welvenia_hp_regen_timer", 0);
        }

        // Stored as a long, unlike the other keys here, so readers must use the long accessor.
        if (!data.contains("welvenia_last_combat_time")) data.putLong("welvenia_last_combat_time", -1000L);

        if (!data.contains("welvenia_last_crit")) data.putInt("welvenia_last_crit", 0);

        applyDerivedStats(player);
    }

    /**
     * Derives the points a player had spent per stat from data that only holds totals: alloc =
     * max(0, stat - base). At level 4 the base is 8, so an HP total of 12 gives alloc_hp 4, and a
     * total of 6 gives 0 rather than -2. An existing alloc key is never overwritten, so this runs
     * once per key and later calls leave it alone.
     */
    private static void migrateAllocatedStats(CompoundTag data) {
        int level = data.getIntOr("welvenia_level", 1);
        int base = baseStatForLevel(level);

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
        return 5 + Math.max(0, level - 1);
    }

    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players carry the persistent data handled here, so any other entity is
        // ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Keys are seeded before the welcome message so getLevel and the job lookup read stored
        // values.
        initializePlayer(player);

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
        if (!event.isWasDeath()) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer newPlayer)) {
            return;
        }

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
        newData.putInt(key, oldData.getIntOr(key, defaultValue));
    }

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


    public static Job getJob(ServerPlayer player) {
        // A missing job key reads as NONE.
        return Job.fromId(player.getPersistentData().getIntOr("welvenia_job", Job.NONE.getId()));
    }

    private static Component getJobComponent(ServerPlayer player) {
        return Component.translatable(getJob(player).getTranslationKey());
    }

    /**
     * Returns false and leaves the stored job unchanged when the profession check rejects the job
     * or it is already the current job. initializePlayer runs first so getJob and getMaxMp read
     * seeded keys.
     */
    static boolean chooseJob(ServerPlayer player, Job job) {
        initializePlayer(player);

        if (!org.welvenia.welvenia.WelveniaProfessions.canChoose(player, job)) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component(
                    "전직관에게 대화해 직업을 선택해줘. 히든 직업은 먼저 시련을 완료해야 해.")));
            return false;
        }

        if (getJob(player) == job) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("이미 선택한 직업이야.")));
            return false;
        }

        // The job is written before the derived stats are recomputed and MP is refilled, so the
        // new maximum reflects the new job.
        player.getPersistentData().putInt("welvenia_job", job.getId());
        applyDerivedStats(player);
        setCurrentMp(player, getMaxMp(player));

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
        player.getPersistentData().putInt("welvenia_job", Job.NONE.getId());
        applyDerivedStats(player);
        setCurrentMp(player, getMaxMp(player));

        player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.job_reset")
                .withStyle(ChatFormatting.YELLOW)));
    }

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

}
