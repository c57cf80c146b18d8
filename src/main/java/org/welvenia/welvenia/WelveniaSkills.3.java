package org.welvenia.welvenia;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaSkills {

    public enum SkillType {
        ACTIVE,
        PASSIVE,
        UPGRADE
    }

    /**
     * NONE means canPrepareSkill does no held-item or equipment check for the skill.
     */
    public enum WeaponRule {
        NONE,
        SWORD,
        DAGGER,
        BOW,
        MAGE_STAFF,
        HEALER_STAFF
    }

    /**
     * Entry point for pressing a skill slot. The checks run in order: story locks, job, equipped
     * skill, then dispatch. Level, weapon, cooldown and MP are not checked here.
     */
    private static void useSkillSlot(ServerPlayer player, int slot) {
        // While any of these story networks holds the player, slot use is dropped with no message.
        if (WelveniaNerakhStoryNetwork.playerLocked(player)
                || WelveniaEremiaStoryNetwork.playerLocked(player)
                || WelveniaEoranStoryNetwork.playerLocked(player)
                || WelveniaIveliaStoryNetwork.playerLocked(player)
                || WelveniaVaelithStoryNetwork.playerLocked(player)
                || WelveniaLucerinaStoryNetwork.playerLocked(player)
                || WelveniaLetheiaStoryNetwork.playerLocked(player)
                || WelveniaDemonBossStoryNetwork.playerLocked(player)
                || WelveniaArteonStoryNetwork.playerLocked(player)
        ) {
            return;
        }
        // A player with no job gets a message instead of a skill lookup, so no slot is ever read
        // for them.
        if (Welvenia.getJob(player) == Welvenia.Job.NONE) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.no_job").withStyle(ChatFormatting.RED)));
            return;
        }

        Skill skill = getEquippedSkill(player, slot);
        // A null result means the slot holds no skill. The slot number is passed into the message
        // text.
        if (skill == null) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.empty_skill_slot", slot)
                    .withStyle(ChatFormatting.RED)));
            return;
        }

        executeSkill(player, skill);
    }

    /**
     * Routes each skill to its handler. Druid skills go to WelveniaDruid.cast and ascension
     * skills go to WelveniaAscension.cast. Any skill not listed falls to unavailableSkill, so a
     * newly added enum constant compiles but does nothing until it is routed here.
     */
    private static void executeSkill(ServerPlayer player, Skill skill) {
        switch (skill) {
            case WARRIOR_SLASH -> warriorSlash(player, skill);
            case WARRIOR_HEAVY_STRIKE -> warriorHeavyStrike(player, skill);
            case WARRIOR_DASH_SLASH -> warriorDashSlash(player, skill);
            case WARRIOR_SPIN_SLASH -> warriorSpinSlash(player, skill);
            case WARRIOR_COMBO_SLASH -> warriorComboSlash(player, skill);
            case WARRIOR_SWORD_WAVE -> warriorSwordWave(player, skill);
            case WARRIOR_EARTH_SPLIT -> warriorEarthSplit(player, skill);
            case WARRIOR_SHATTER -> warriorShatter(player, skill);
            case WARRIOR_STORM_COMBO -> warriorStormCombo(player, skill);
            case WARRIOR_FLASH -> warriorFlash(player, skill);
            case MAGE_MAGIC_BOLT -> mageMagicBolt(player, skill);
            case MAGE_FIREBALL -> mageFireball(player, skill);
            case MAGE_ICE_ARROW -> mageIceArrow(player, skill);
            case MAGE_LIGHTNING -> mageLightning(player, skill);
            case MAGE_FIRE_BURST -> mageFireBurst(player, skill);
            case MAGE_CHAIN_LIGHTNING -> mageChainLightning(player, skill);
            case MAGE_FREEZING_FIELD -> mageFreezingField(player, skill);
            case MAGE_MANA_RAMPAGE -> mageManaRampage(player, skill);
            case MAGE_METEOR -> mageMeteor(player, skill);
            case MAGE_ELEMENTAL_RAMPAGE -> mageElementalRampage(player, skill);
            case ARCHER_POWER_SHOT -> archerPowerShot(player, skill);
            case ARCHER_RAPID_SHOT -> archerMultiShot(player, skill);
            case ARCHER_BACKSTEP_SHOT -> archerBackstepShot(player, skill);
            case ARCHER_PIERCING_ARROW -> archerPiercingShot(player, skill);
            case ARCHER_ARROW_RAIN -> archerArrowRain(player, skill);
            case ARCHER_WEAKPOINT_SHOT -> archerFocusShot(player, skill);
            case ARCHER_BINDING_ARROW -> archerBindingArrow(player, skill);
            case ARCHER_SNIPE -> archerSnipe(player, skill);
            case ARCHER_STORM_SHOT -> archerStormShot(player, skill);
            case ARCHER_UNERRING_ARROW -> archerUnerringArrow(player, skill);
            case ROGUE_QUICK_SLASH -> rogueQuickSlash(player, skill);
            case ROGUE_DOUBLE_SLASH -> rogueDoubleSlash(player, skill);
            case ROGUE_SHADOW_MOVEMENT -> rogueShadowMovement(player, skill);
            case ROGUE_AMBUSH -> rogueAmbush(player, skill);
            case ROGUE_BLADE_FLURRY -> rogueFlurry(player, skill);
            case ROGUE_VITAL_STRIKE -> rogueVitalStrike(player, skill);
            case ROGUE_SMOKE -> rogueSmoke(player, skill);
            case ROGUE_SHADOW_ASSAULT -> rogueShadowAssault(player, skill);
            case ROGUE_SHADOW_FLURRY -> rogueShadowFlurry(player, skill);
            case ROGUE_ASSASSINATION -> rogueAssassination(player, skill);
            case HEALER_HEAL -> healerHeal(player, skill);
            case HEALER_HOLY_LIGHT -> healerHolyLight(player, skill);
            case HEALER_SHIELD -> healerShield(player, skill);
            case HEALER_AREA_HEAL -> healerAreaHeal(player, skill);
            case HEALER_BLESSING -> healerBlessing(player, skill);
            case HEALER_CLEANSE -> healerCleanse(player, skill);
            case HEALER_HEALING_FIELD -> healerHealingField(player, skill);
            case HEALER_JUDGEMENT_LIGHT -> healerJudgementLight(player, skill);
            case HEALER_SANCTUARY -> healerSanctuary(player, skill);
            case HEALER_LIFE_PRAYER -> healerLifePrayer(player, skill);
            case HEALER_RESURRECTION -> healerResurrection(player, skill);
            case DRUID_THORN_VINE, DRUID_NATURE_HEAL, DRUID_ROOT, DRUID_WOLF_FORM, DRUID_ANCIENT_TREE,
                    DRUID_BEAR_FORM, DRUID_TIGER_FORM, DRUID_WILD_INCARNATION -> WelveniaDruid.cast(player, skill);
            case UNDERTAKER_FUNERAL_SCYTHE -> undertakerFuneralScythe(player, skill);
            case UNDERTAKER_TOMBSTONE -> undertakerTombstone(player, skill);
            case UNDERTAKER_COFFIN_CHAIN -> undertakerCoffinChain(player, skill);
            case UNDERTAKER_FUNERAL_BELL -> undertakerFuneralBell(player, skill);
            case WRAITH_FORM -> wraithForm(player, skill);
            case WRAITH_SOUL_BOLT -> wraithSoulBolt(player, skill);
            case WRAITH_GHOST_HANDS -> wraithGhostHands(player, skill);
            case WRAITH_SOUL_REAP -> wraithSoulReap(player, skill);
            case NECROMANCER_RAISE_BONES -> necromancerRaiseBones(player, skill);
            case NECROMANCER_CORPSE_EXPLOSION -> necromancerCorpseExplosion(player, skill);
            case NECROMANCER_LIFE_DRAIN -> necromancerLifeDrain(player, skill);
            case NECROMANCER_ARMY_OF_DEAD -> necromancerArmyOfDead(player, skill);
            case NECROMANCER_DEATH_DOMINION -> necromancerDeathDominion(player, skill);
            case SOUL_EATER_DEVOUR -> soulEaterDevour(player, skill);
            case SOUL_EATER_SOUL_SHARD -> soulEaterSoulShard(player, skill);
            case SOUL_EATER_HUNGRY_STEP -> soulEaterHungryStep(player, skill);
            case SOUL_EATER_ENDLESS_HUNGER -> soulEaterEndlessHunger(player, skill);
            case SOUL_BINDER_SOUL_CHAIN -> soulBinderSoulChain(player, skill);
            case SOUL_BINDER_SOUL_PRISON -> soulBinderSoulPrison(player, skill);
            case SOUL_BINDER_BOUND_SPIRIT -> soulBinderBoundSpirit(player, skill);
            case SOUL_BINDER_SOUL_COLLECTION -> soulBinderSoulCollection(player, skill);
            case SOUL_REAPER_CRESCENT -> soulReaperCrescent(player, skill);
            case SOUL_REAPER_SOUL_BURST -> soulReaperSoulBurst(player, skill);
            case SOUL_REAPER_DEATH_MARK -> soulReaperDeathMark(player, skill);
            case SOUL_REAPER_PROCESSION -> soulReaperProcession(player, skill);
            case SOUL_REAPER_FINAL_HARVEST -> soulReaperFinalHarvest(player, skill);
            case WARRIOR_CRESCENT_FOLLOW,
                 WARRIOR_IRON_REPRISAL,
                 WARRIOR_DIVINE_BLADE,
                 MAGE_ELEMENT_BREAK,
                 MAGE_REFRACTION_VEIL,
                 MAGE_TRIUNE_COLLAPSE,
                 ARCHER_WEDGE_SHOT,
                 ARCHER_GRAPPLE_STEP,
                 ARCHER_STAR_PIERCER,
                 ROGUE_SCAR_CUT,
                 ROGUE_HOLLOW_STEP,
                 ROGUE_ECLIPSE_VERDICT,
                 HEALER_HALO_ECHO,
                 HEALER_PURIFYING_CIRCLE,
                 HEALER_DAWN_BASTION,
                 DRUID_ROOT_FANG,
                 DRUID_BARK_OATH,
                 DRUID_HEART_OF_WOOD,
                 NECROMANCER_GRAVE_COMMAND,
                 NECROMANCER_LEGION_RECALL,
                 NECROMANCER_GRAVE_CROWN,
                 SOUL_REAPER_SOUL_HOOK,
                 SOUL_REAPER_SOUL_MANTLE,
                 SOUL_REAPER_TWILIGHT_GUILLOTINE,
                 WARRIOR_RALLY_CRY,
                 WARRIOR_TWIN_FAULT,
                 WARRIOR_IRON_TETHER,
                 MAGE_ELEMENT_RELAY,
                 MAGE_GRAVITY_KNOT,
                 MAGE_AURORA_LANCE,
                 ARCHER_SNARE_MINE,
                 ARCHER_TRIDENT_VOLLEY,
                 ARCHER_HAWK_TRACE,
                 ROGUE_RETURNING_EDGE,
                 ROGUE_SIDELONG_FANG,
                 ROGUE_NIGHT_KNOT,
                 HEALER_SILVER_RELAY,
                 HEALER_DAYBREAK_LANCE,
                 HEALER_LIFE_ANCHOR,
                 DRUID_SAP_SIPHON,
                 DRUID_CANOPY_SPIRAL,
                 DRUID_BRIAR_RAMPART,
                 NECROMANCER_GRAVE_LANTERN,
                 NECROMANCER_WRAITH_VOLLEY,
                 NECROMANCER_OSSUARY_RITE,
                 SOUL_REAPER_CINDER_HARVEST,
                 SOUL_REAPER_SOUL_DASH,
                 SOUL_REAPER_SOUL_TRADE -> WelveniaAscension.cast(player, skill);
            default -> unavailableSkill(player, skill);
        }
    }

    /**
     * Passive and upgrade skills that reach the default branch are ignored with no message.
     */
    private static void unavailableSkill(ServerPlayer player, Skill skill) {
        if (skill.getType() != SkillType.ACTIVE) {
            return;
        }
        // The level check comes first, so an under-levelled player sees the level message rather
        // than the generic notice.
        if (Welvenia.getLevel(player) < skill.getRequiredLevel()) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_level_low", skill.getRequiredLevel())
                    .withStyle(ChatFormatting.RED)));
            return;
        }
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("[개발 중] " + skill.getDisplayName() + " 효과는 다음 구현 단계에서 추가됩니다.")
                .withStyle(ChatFormatting.YELLOW)), true);
    }

    /**
     * Validates a cast without spending anything. The checks run in order: story locks, job,
     * level, weapon rule, cooldown. The first failure returns false, and most failures send their
     * own message. Handlers call this and later call commitPreparedSkill, which takes MP and
     * starts the cooldown.
     */
    static boolean canPrepareSkill(ServerPlayer player, Skill skill) {
        if (WelveniaNerakhStoryNetwork.playerLocked(player)
                || WelveniaEremiaStoryNetwork.playerLocked(player)) {
            return false;
        }
        if (!canJobUseSkill(Welvenia.getJob(player), skill)) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_wrong_job").withStyle(ChatFormatting.RED)));
            return false;
        }
        if (Welvenia.getLevel(player) < skill.getRequiredLevel()) {
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_level_low", skill.getRequiredLevel())
                    .withStyle(ChatFormatting.RED)));
            return false;
        }
        // Each weapon rule checks the held item type first and then calls canUseHeldEquipment.
        // When canUseHeldEquipment returns false, no message is sent from here.
        if (skill.getWeaponRule() == WeaponRule.DAGGER) {
            if (!Welvenia.isHoldingWelveniaDagger(player)) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("단검 또는 바닐라 무기를 주 손에 들어야 합니다.").withStyle(ChatFormatting.RED)));
                return false;
            }
            if (!Welvenia.canUseHeldEquipment(player)) {
                return false;
            }
        }
        if (skill.getWeaponRule() == WeaponRule.SWORD) {
            if (!Welvenia.isHoldingWelveniaSword(player)) {
                player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.need_sword").withStyle(ChatFormatting.RED)));
                return false;
            }
            if (!Welvenia.canUseHeldEquipment(player)) {
                return false;
            }
        }
        if (skill.getWeaponRule() == WeaponRule.BOW) {
            if (!Welvenia.isHoldingWelveniaBow(player)) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("Welvenia 활 또는 바닐라 무기를 주 손에 들어야 합니다.").withStyle(ChatFormatting.RED)));
                return false;
            }
            if (!Welvenia.canUseHeldEquipment(player)) {
                return false;
            }
        }
        if (skill.getWeaponRule() == WeaponRule.MAGE_STAFF) {
            if (!Welvenia.isHoldingWelveniaMageStaff(player)) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("마법 지팡이, 바닐라 무기 또는 막대기를 주 손에 들어야 합니다.").withStyle(ChatFormatting.RED)));
                return false;
            }
            if (!Welvenia.canUseHeldEquipment(player)) {
                return false;
            }
        }
        if (skill.getWeaponRule() == WeaponRule.HEALER_STAFF) {
            if (!Welvenia.isHoldingWelveniaHealerStaff(player)) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("성직봉, 바닐라 무기 또는 막대기를 주 손에 들어야 합니다.").withStyle(ChatFormatting.RED)));
                return false;
            }
            if (!Welvenia.canUseHeldEquipment(player)) {
                return false;
            }
        }
        // The cooldown is checked last, so the cooldown message only appears once every other
        // requirement is met.
        if (!checkCooldown(player, skill)) {
            return false;
        }
        return true;
    }

    /**
     * Short-circuit evaluation means MP is spent and the cooldown started only after every check
     * passes.
     */
    private static boolean prepareSkill(ServerPlayer player, Skill skill) {
        return canPrepareSkill(player, skill) && commitPreparedSkill(player, skill);
    }

    /**
     * MP is charged first. If useMp fails, the cooldown is not set and the skill can be retried at
     * once. The cost is scaled from the base cost by the player's level against the skill's
     * required level.
     */
    static boolean commitPreparedSkill(ServerPlayer player, Skill skill) {
        if (!Welvenia.useMp(player, WelveniaBalance.skillManaCost(skill.getMpCost(), Welvenia.getLevel(player),
                skill.getRequiredLevel()))) {
            return false;
        }
        setCooldown(player, skill);
        return true;
    }

    /**
     * The key is per skill id, not per slot, so one skill equipped in two slots shares a single
     * cooldown. It lives in the player's persistent data.
     */
    private static String cooldownKey(Skill skill) {
        return "welvenia_skill_cd_skill_" + skill.getId();
    }

    /**
     * Stores an absolute game tick and compares against it. A missing key reads as 0, which means
     * the skill is ready. Ticks are turned into seconds at 20 per tick, so 30 ticks left shows as
     * "1.5". Locale.ROOT keeps the decimal point a dot. The message is sent to the action bar.
     */
    private static boolean checkCooldown(ServerPlayer player, Skill skill) {
        long now = player.level().getGameTime();
        long readyAt = player.getPersistentData().getLongOr(cooldownKey(skill), 0L);
        if (now < readyAt) {
            double remainingSeconds = (readyAt - now) / 20.0D;
            String seconds = String.format(Locale.ROOT, "%.1f", remainingSeconds);
            player.sendSystemMessage(WelveniaText.rewrite(Component.translatable("message.welvenia.skill_cooldown", seconds).withStyle(ChatFormatting.RED)), true);
            return false;
        }
        return true;
    }

    /**
     * The base cooldown may be changed by the Letheia sloth effect before it is stored.
     */
    private static int getEffectiveCooldownTicks(ServerPlayer player, Skill skill) {
        return WelveniaLetheiaSlothEffect.skillCooldownTicks(player, skill.getCooldownTicks());
    }

    /**
     * Saves the tick at which the skill becomes ready, not the remaining time, so checkCooldown
     * and getCooldownTicksForSlot can work it out from the current game time.
     */
    private static void setCooldown(ServerPlayer player, Skill skill) {
        player.getPersistentData().putLong(cooldownKey(skill),
                player.level().getGameTime() + getEffectiveCooldownTicks(player, skill));
    }

    /**
     * Returns the remaining ticks for the skill in a slot. It is 0 for an empty slot or a ready
     * skill. The long difference is clamped to the range 0 to Integer.MAX_VALUE before the int
     * cast.
     */
    public static int getCooldownTicksForSlot(ServerPlayer player, int slot) {
        Skill skill = getEquippedSkill(player, slot);
        if (skill == null) {
            return 0;
        }
        long now = player.level().getGameTime();
        long readyAt = player.getPersistentData().getLongOr(cooldownKey(skill), 0L);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, readyAt - now));
    }

    /**
     * Flags are stored as ints, and only the exact value 1 counts as set.
     */
    public static boolean isMagicDamage(ServerPlayer player) {
        return player.getPersistentData().getIntOr("welvenia_skill_magic_damage", 0) == 1;
    }

    public static boolean shouldIgnoreInvulnerability(ServerPlayer player) {
        return player.getPersistentData().getIntOr("welvenia_skill_ignore_iframes", 0) == 1;
    }

    /**
     * Stored as an int in units of 1/10000. For example, 2500 gives 0.25. The result is clamped to
     * the range 0 to 1.
     */
    public static float getArmorPenetration(ServerPlayer player) {
        return Math.max(0.0F, Math.min(1.0F, player.getPersistentData().getIntOr("welvenia_skill_armor_penetration", 0) / 10000.0F));
    }

    /**
     * Lets a rogue player dodge a hit. Only damage with a causing entity other than the player
     * counts, so environmental and self-inflicted damage are never dodged.
     */
    @SubscribeEvent
    public static void onRogueIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (Welvenia.getJob(player) != Welvenia.Job.ROGUE) {
            return;
        }
        if (event.getSource().getEntity() == null || event.getSource().getEntity() == player) {
            return;
        }

        // An active evasion window cancels exactly one hit: it is reset to 0 when used. It is
        // checked before the agility roll, so no random roll happens while a window is open.
        long now = player.level().getGameTime();
        if (now < player.getPersistentData().getLongOr("welvenia_rogue_evasion_until", 0L)) {
            // Zero invulnerability ticks keep a dodged hit from granting hit immunity against the
            // next attacks.
            event.setAmount(0.0F);
            event.setInvulnerabilityTicks(0);
            player.getPersistentData().putLong("welvenia_rogue_evasion_until", 0L);
            particlesAt(player, player.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.PORTAL, 16);
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그림자 회피!").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)), true);
            return;
        }

        int agilityRank = getPassiveRank(player, Skill.ROGUE_AGILITY);
        if (agilityRank <= 0) {
            return;
        }
        // Rank 1 gives a 5% chance and rank 2 or higher gives 9%. Because nextFloat is in [0, 1),
        // a roll of 0.05 or more means a rank 1 dodge fails.
        float evadeChance = agilityRank >= 2 ? 0.09F : 0.05F;
        if (player.getRandom().nextFloat() >= evadeChance) {
            return;
        }
        event.setAmount(0.0F);
        event.setInvulnerabilityTicks(0);
        particlesAt(player, player.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.CRIT, 10);
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("회피!").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)), true);
    }
}
