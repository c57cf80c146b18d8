/*
 * Runs a multi-phase goblin boss fight on the server. spawnAt builds the boss entity, its boss bar
 * and a BossState, and stores that state in ACTIVE under the boss UUID. tickFromPlayer advances
 * every tracked boss once per level game tick, even though each player calls it. tickBoss
 * refreshes the bar, handles leash and idle resets and phase changes, then either advances the one
 * action whose timer is running or lets tryStartWeightedPattern choose a new one. Guard and trick
 * timers are copied into the entity's persistent data so that modifyIncomingDamage, which only has
 * the entity, can read the guard state. onDeath and forgetManagedBoss remove the state, and
 * cleanupState stops the music, discards minions and empties the bar.
 */
package org.welvenia.welvenia;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members and has a private constructor, so all boss state lives in ACTIVE and
 * in each entity's persistent data, never in an instance.
 */
public final class WelveniaGrukBoss {

    /**
     * Persistent-data keys. KEY_GRUK_MINION tags every goblin spawned by spawnGrukMinion, and
     * countMinions, nearestGrukMinion, orderExistingMinions and clearMinions look for that tag.
     * KEY_ALERT_LEVEL is stored so recoverPersistentBosses can rebuild alert-scaled stats.
     */
    private static final String KEY_GRUK = "welvenia_gruk_boss";
    private static final String KEY_GRUK_MINION = "welvenia_gruk_minion";
    /**
     * Mirrors state.guardTicks. It is written on every guard tick and zeroed whenever no guard is
     * running, because modifyIncomingDamage reads guarding from this key rather than from
     * BossState.
     */
    private static final String KEY_GUARD_TICKS = "welvenia_gruk_guard_ticks";
    private static final String KEY_ALERT_LEVEL = "welvenia_gruk_alert_level";

    private static final Identifier GRUK_BATTLE_MUSIC_ID =
            Identifier.fromNamespaceAndPath("welvenia", "gruk_battle");
    /**
     * 670 ticks is 33.5 seconds at 20 ticks per second. startOrRefreshBattleMusic resends the
     * track to nearby players each time this countdown runs out.
     */
    private static final int GRUK_BATTLE_MUSIC_REPLAY_TICKS = 670;
    /**
     * The same 60-block radius (3600 when squared) decides who gets the music and who is sent the
     * stop packet.
     */
    private static final double GRUK_BATTLE_MUSIC_STOP_RADIUS = 60.0D;

    /**
     * Per-boss fight state keyed by entity UUID. It lives only in memory, which is why
     * recoverPersistentBosses rebuilds entries for persisted bosses that have none.
     */
    private static final Map<UUID, BossState> ACTIVE = new HashMap<>();
    /**
     * Last game time processed for each level. With three players in one level, only the first
     * tickFromPlayer call in a given game tick advances the bosses and the other two return early.
     */
    private static final Map<ServerLevel, Long> LAST_LEVEL_TICK = new HashMap<>();

    /**
     * Pattern ids used only inside this class, by tryStartWeightedPattern's roll and by
     * BossState.lastPattern. PATTERN_NONE means no repeat penalty applies.
     */
    private static final int PATTERN_NONE = 0;
    private static final int PATTERN_GUARD = 1;
    private static final int PATTERN_COMMAND = 2;
    private static final int PATTERN_BOMB = 3;
    private static final int PATTERN_SLASH = 4;
    private static final int PATTERN_FRENZY = 5;
    private static final int PATTERN_DIRTY_RETREAT = 6;
    private static final int PATTERN_FEINT = 7;
    private static final int PATTERN_POCKET_SAND = 8;
    private static final int PATTERN_BACKSTAB = 9;

    /**
     * More timer mirrors in persistent data. Each start and tick method writes its countdown, and
     * the end of the action or clearActionWindups writes 0.
     */
    private static final String KEY_DIRTY_TRICK_TICKS = "welvenia_gruk_dirty_trick_ticks";
    private static final String KEY_FEIGN_TICKS = "welvenia_gruk_feign_ticks";
    private static final String KEY_POCKET_SAND_TICKS = "welvenia_gruk_pocket_sand_ticks";
    private static final String KEY_BACKSTAB_TICKS = "welvenia_gruk_backstab_ticks";

    private WelveniaGrukBoss() {
    }

    /**
     * The pattern-matching instanceof also returns false for null, so callers can pass any
     * LivingEntity.
     */
    public static boolean isGruk(LivingEntity entity) {
        return entity instanceof WelveniaGoblinEntity goblin && goblin.isGrukBoss();
    }

    /**
     * Alert level 0 gives base stats, no opening guards and the "alarm disabled" greeting.
     */
    public static WelveniaGoblinEntity spawn(ServerPlayer player) {
        return spawn(player, 0);
    }

    /**
     * Places the boss 7 blocks ahead along the player's flattened look direction, at the player's
     * own height. When the player looks straight up or down, horizontal falls back to +Z.
     */
    public static WelveniaGoblinEntity spawn(ServerPlayer player, int alertLevel) {
        Vec3 forward = horizontal(player.getLookAngle());
        Vec3 spawnPos = player.position().add(forward.scale(7.0));
        return spawnAt(player, spawnPos, alertLevel);
    }

    /**
     * Alert is clamped to 0..3 before it scales anything. At alert 3, max health gains 54, attack
     * becomes 5.6 + 0.9 = 6.5 and armor becomes 7.5 + 1.65 = 9.15. The boss is tracked in ACTIVE
     * and the fight music starts at once.
     */
    public static WelveniaGoblinEntity spawnAt(ServerPlayer player, Vec3 spawnPos, int alertLevel) {
        ServerLevel level = player.level();
        int normalizedAlert = Mth.clamp(alertLevel, 0, 3);
        WelveniaGoblinEntity gruk = new WelveniaGoblinEntity(Welvenia.GRUK_ENTITY.get(), level);
        gruk.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
        gruk.setCustomName(WelveniaText.component("고블린 약탈대장 그룩").withStyle(ChatFormatting.GOLD));
        gruk.setCustomNameVisible(false);
        gruk.setPersistenceRequired();
        gruk.setCanPickUpLoot(false);
        gruk.getPersistentData().putBoolean(KEY_GRUK, true);
        gruk.getPersistentData().putInt(KEY_GUARD_TICKS, 0);
        gruk.getPersistentData().putInt(KEY_ALERT_LEVEL, normalizedAlert);

        // Max health is raised before setHealth on 106 because setHealth clamps to the current
        // maximum. In the other order the boss would start below full.
        setAttribute(gruk, Attributes.MAX_HEALTH, WelveniaBalance.boss("gruk").health() + normalizedAlert * 18.0D);
        setAttribute(gruk, Attributes.ATTACK_DAMAGE, 5.6D + normalizedAlert * 0.30D);
        setAttribute(gruk, Attributes.MOVEMENT_SPEED, 0.285D);
        setAttribute(gruk, Attributes.ARMOR, 7.5D + normalizedAlert * 0.55D);
        setAttribute(gruk, Attributes.KNOCKBACK_RESISTANCE, 0.35D);
        setAttribute(gruk, Attributes.FOLLOW_RANGE, 40.0D);
        gruk.setHealth(gruk.getMaxHealth());
        // The target is set before addFreshEntity so the boss has it from its first tick. tickBoss
        // later replaces it with the nearest player within 40 blocks.
        gruk.setTarget(player);
        level.addFreshEntity(gruk);

        // The bar gets a random id and starts with only the spawning player. updateBossBarPlayers
        // then adds and removes players by distance on every tick.
        ServerBossEvent bar = new ServerBossEvent(
                Mth.createInsecureUUID(level.getRandom()),
                WelveniaText.component("고블린 약탈대장 그룩"),
                BossEvent.BossBarColor.GREEN,
                BossEvent.BossBarOverlay.PROGRESS
        );
        bar.setProgress(1.0F);
        bar.addPlayer(player);

        // homePosition is taken after setPos, so it equals spawnPos. It anchors the 38-block leash
        // and is where resetEncounter teleports the boss.
        BossState state = new BossState(gruk, bar, gruk.position(), normalizedAlert);
        // Higher alert brings the first bomb and command calls sooner. Alert 0 gives 74 and 138
        // ticks, and alert 3 gives 74 - 21 = 53 and 138 - 45 = 93.
        state.bombCooldown = Math.max(42, 74 - normalizedAlert * 7);
        state.commandCooldown = Math.max(78, 138 - normalizedAlert * 15);
        state.guardCooldown = 108;
        state.slashCooldown = 34;
        state.frenzyCooldown = 190;
        state.dirtyRetreatCooldown = 58;
        state.feintCooldown = 145;
        state.healPunishCooldown = 92;
        state.pocketSandCooldown = 72;
        state.backstabCooldown = 92;
        state.panicScuttleCooldown = 48;
        // During these 24 ticks tickBoss only turns the boss toward its target. Cooldowns do not
        // count down yet because tickCooldowns runs after the delay check.
        state.openingDelay = 24;
        ACTIVE.put(gruk.getUUID(), state);
        // Sends the first playback right away and arms the 670-tick replay countdown.
        startOrRefreshBattleMusic(level, state);

        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("BOSS | 고블린 약탈대장 그룩").withStyle(ChatFormatting.GOLD)));
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("부하 앞세우기 · 가짜 폭탄 · 모래 뿌리기 · 뒤치기").withStyle(ChatFormatting.GRAY)));
        if (normalizedAlert > 0) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("요새 경보 단계 " + normalizedAlert + " — 남은 경보망이 그룩에게 지원을 보낸다.").withStyle(normalizedAlert >= 3 ? ChatFormatting.RED : ChatFormatting.YELLOW)));
        } else {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("요새 경보망 무력화 — 그룩의 초기 지원이 약화되었다.").withStyle(ChatFormatting.GREEN)));
        }
        // The pitch drops from 1.02 to 0.90 at alert 2 and above.
        level.playSound(null, gruk.getX(), gruk.getY(), gruk.getZ(), SoundEvents.PILLAGER_CELEBRATE, SoundSource.HOSTILE, 0.82F, normalizedAlert >= 2 ? 0.90F : 1.02F);
        return gruk;
    }

    /**
     * No-op for an untracked entity. Like cleanupState, removeAllPlayers also reaches players
     * outside the boss's level.
     */
    public static void forgetManagedBoss(Entity entity) {
        // Removing the entry before cleanup means a later tickFromPlayer can no longer reach this
        // state.
        BossState state = ACTIVE.remove(entity.getUUID());
        if (state != null) {
            cleanupState(state);
            state.bossBar.removeAllPlayers();
        }
    }

    /**
     * Entry point that is called once per player. The LAST_LEVEL_TICK check turns many calls in
     * one game tick into a single pass per level. Bosses in other levels are skipped and advance
     * only when a player in their own level calls in.
     */
    public static void tickFromPlayer(ServerPlayer player) {
        ServerLevel level = player.level();
        long tick = level.getGameTime();
        Long lastTick = LAST_LEVEL_TICK.get(level);
        if (lastTick != null && lastTick == tick) {
            return;
        }
        LAST_LEVEL_TICK.put(level, tick);
        // Recovery runs before the loop so that bosses it re-registers are ticked in this same
        // pass.
        recoverPersistentBosses(level);

        Iterator<Map.Entry<UUID, BossState>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, BossState> entry = iterator.next();
            BossState state = entry.getValue();
            WelveniaGoblinEntity gruk = state.boss;
            if (gruk.level() != level) {
                continue;
            }
            // A boss that is removed, dead or reported by WelveniaSkills as a necromancer soldier
            // loses its bar, music and minions. iterator.remove drops the entry without a
            // ConcurrentModificationException.
            if (gruk.isRemoved() || !gruk.isAlive() || WelveniaSkills.isNecromancerSoldier(gruk)) {
                cleanupState(state);
                iterator.remove();
                continue;
            }
            tickBoss(level, state);
        }
    }

    /**
     * Rebuilds BossState for living gruk bosses within 96 blocks of any player in this level that
     * ACTIVE does not track. The rebuilt boss keeps its health percentage, and its phase is
     * derived from that percentage.
     */
    private static void recoverPersistentBosses(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            AABB searchBox = player.getBoundingBox().inflate(96.0D);
            List<WelveniaGoblinEntity> nearby = level.getEntitiesOfClass(
                    WelveniaGoblinEntity.class,
                    searchBox,
                    entity -> entity.isAlive()
                            && !WelveniaSkills.isNecromancerSoldier(entity)
                            && entity.isGrukBoss()
                            && !ACTIVE.containsKey(entity.getUUID())
            );
            for (WelveniaGoblinEntity gruk : nearby) {
                // The alert level is read back with a default of 0 and clamped again, so a missing
                // or out-of-range value still gives a valid 0..3.
                int alertLevel = Mth.clamp(gruk.getPersistentData().getIntOr(KEY_ALERT_LEVEL, 0), 0, 3);
                // The ratio is taken before max health is rewritten. Example: 60 of 120 health is
                // 0.5, and with a new maximum of 138 the boss gets 69. The max(1.0F) floor keeps
                // the boss alive.
                float ratio = gruk.getHealth() / Math.max(1.0F, gruk.getMaxHealth());
                gruk.getPersistentData().putBoolean(KEY_GRUK, true);
                gruk.getPersistentData().putInt(KEY_ALERT_LEVEL, alertLevel);
                gruk.setPersistenceRequired();
                gruk.setCanPickUpLoot(false);
                gruk.setCustomName(WelveniaText.component("고블린 약탈대장 그룩").withStyle(ChatFormatting.GOLD));
                gruk.setCustomNameVisible(false);
                setAttribute(gruk, Attributes.MAX_HEALTH, WelveniaBalance.boss("gruk").health() + alertLevel * 18.0D);
                setAttribute(gruk, Attributes.ATTACK_DAMAGE, 5.6D + alertLevel * 0.30D);
                setAttribute(gruk, Attributes.MOVEMENT_SPEED, 0.285D);
                setAttribute(gruk, Attributes.ARMOR, 7.5D + alertLevel * 0.55D);
                setAttribute(gruk, Attributes.KNOCKBACK_RESISTANCE, 0.35D);
                setAttribute(gruk, Attributes.FOLLOW_RANGE, 40.0D);
                gruk.setHealth(Math.max(1.0F, gruk.getMaxHealth() * Mth.clamp(ratio, 0.0F, 1.0F)));

                // The new bar has no players. The next tickBoss adds everyone within 42 blocks.
                ServerBossEvent bar = new ServerBossEvent(
                        Mth.createInsecureUUID(level.getRandom()),
                        WelveniaText.component("고블린 약탈대장 그룩"),
                        BossEvent.BossBarColor.GREEN,
                        BossEvent.BossBarOverlay.PROGRESS
                );
                // Home becomes the boss's current position, not its first spawn point, so the
                // leash is measured from where it was found.
                BossState recovered = new BossState(gruk, bar, gruk.position(), alertLevel);
                // Marked as already spawned so a recovered fight never summons opening guards a
                // second time.
                recovered.openingGuardsSpawned = true;
                // These cooldowns are shorter than a fresh spawn's, so a recovered boss resumes
                // attacking quickly.
                recovered.bombCooldown = 48;
                recovered.commandCooldown = 80;
                recovered.guardCooldown = 70;
                recovered.slashCooldown = 18;
                recovered.frenzyCooldown = 150;
                recovered.dirtyRetreatCooldown = 38;
                recovered.feintCooldown = 78;
                recovered.healPunishCooldown = 48;
                recovered.pocketSandCooldown = 42;
                recovered.backstabCooldown = 52;
                recovered.panicScuttleCooldown = 36;
                recovered.openingDelay = 16;
                // Phase is set directly from health, without the messages, roar and summons of
                // enterPhaseTwo and enterLastStand. Because phase is already 2 (and lastStand may
                // be true), tickBoss will not run those transitions again for this boss.
                float restoredRatio = gruk.getHealth() / Math.max(1.0F, gruk.getMaxHealth());
                if (restoredRatio <= 0.20F) {
                    recovered.phase = 2;
                    recovered.lastStand = true;
                    recovered.bossBar.setColor(BossEvent.BossBarColor.RED);
                    recovered.bossBar.setName(WelveniaText.component("고블린 약탈대장 그룩 — 비겁한 최후").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
                    setAttribute(gruk, Attributes.MOVEMENT_SPEED, 0.330D);
                    setAttribute(gruk, Attributes.ATTACK_DAMAGE, 7.4D + alertLevel * 0.25D);
                    setAttribute(gruk, Attributes.ARMOR, 7.0D + alertLevel * 0.35D);
                } else if (restoredRatio <= 0.50F) {
                    recovered.phase = 2;
                    recovered.bossBar.setColor(BossEvent.BossBarColor.YELLOW);
                    recovered.bossBar.setName(WelveniaText.component("고블린 약탈대장 그룩 — 궁지의 잔꾀").withStyle(ChatFormatting.YELLOW));
                    setAttribute(gruk, Attributes.MOVEMENT_SPEED, 0.305D);
                    setAttribute(gruk, Attributes.ATTACK_DAMAGE, 6.7D + alertLevel * 0.25D);
                }
                recovered.bossBar.setProgress(Math.max(0.0F, Math.min(1.0F, restoredRatio)));
                ACTIVE.put(gruk.getUUID(), recovered);
            }
        }
    }

    /**
     * Returns the damage Gruk should actually take. Guard status comes from the KEY_GUARD_TICKS
     * mirror. When the boss is not guarding, the only change is the bodyguard redirect during a
     * dirty retreat. When it is guarding, the result depends on where the attacker stands relative
     * to the boss's facing.
     */
    public static float modifyIncomingDamage(LivingEntity entity, DamageSource source, float amount) {
        if (!isGruk(entity)) {
            return amount;
        }
        int guardTicks = entity.getPersistentData().getIntOr(KEY_GUARD_TICKS, 0);
        BossState state = ACTIVE.get(entity.getUUID());
        if (guardTicks <= 0) {
            // Redirect: during a dirty retreat, at most once every 18 ticks, the nearest tagged
            // minion within 4.8 blocks takes 45% of the hit and the boss takes 55%. A 10-damage
            // hit becomes 4.5 on the minion and 5.5 on the boss, and both are floored at 1.
            if (state != null && state.dirtyRetreatTicks > 0 && state.bodyguardRedirectCooldown <= 0 && entity.level() instanceof ServerLevel level) {
                WelveniaGoblinEntity minion = nearestGrukMinion(level, entity.position(), 4.8D);
                if (minion != null) {
                    minion.hurtServer(level, source, Math.max(1.0F, amount * 0.45F));
                    state.bodyguardRedirectCooldown = 18;
                    state.cheapTricksUsed++;
                    level.playSound(null, minion.getX(), minion.getY(), minion.getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 0.72F, 1.34F);
                    level.sendParticles(ParticleTypes.CRIT, minion.getX(), minion.getY() + 0.8D, minion.getZ(), 8, 0.28D, 0.18D, 0.28D, 0.03D);
                    return Math.max(1.0F, amount * 0.55F);
                }
            }
            return amount;
        }

        Entity attacker = source.getEntity();
        if (attacker == null) {
            // Damage with no attacking entity, such as fire or a fall, cannot be judged by
            // direction, so it gets a flat 55% while guarding.
            return Math.max(1.0F, amount * 0.55F);
        }
        // While guarding: hits from the front are mostly blocked, from the side partly, from behind break the guard.
        Vec3 toAttacker = horizontal(attacker.position().subtract(entity.position()));
        Vec3 facing = horizontal(entity.getLookAngle());
        // Both vectors are flat unit vectors, so dot is the cosine of the angle. A dot of at least
        // 0.20 (within about 78 degrees of facing) takes 22%, and a 10-damage hit becomes 2.2.
        // Because of the floor of 1, any hit below about 4.5 becomes exactly 1.
        double dot = facing.dot(toAttacker);
        if (dot >= 0.20D) {
            return Math.max(1.0F, amount * 0.22F);
        }
        // From about 78 to 117 degrees (dot down to -0.45) the hit counts as from the side and
        // takes 58%. Beyond that it is from behind: full damage, and the guard breaks.
        if (dot >= -0.45D) {
            return Math.max(1.0F, amount * 0.58F);
        }
        if (state != null && entity.level() instanceof ServerLevel level) {
            breakGuardFromBehind(level, state);
        }
        return amount;
    }

    /**
     * Drops run even when ACTIVE has no entry. In that case the grade falls back to "C" and the
     * summary lines and cleanup are skipped. The state is removed first so tickFromPlayer cannot
     * clean it up a second time.
     */
    public static void onDeath(LivingEntity entity, ServerPlayer player) {
        if (!isGruk(entity)) {
            return;
        }
        BossState state = ACTIVE.remove(entity.getUUID());
        // Two independent 25% rolls, so both rare items drop together about one time in sixteen.
        if (Math.random() < 0.25D) {
            entity.spawnAtLocation(levelOf(entity), new ItemStack(Welvenia.GRUK_RAIDER_DAGGER.get()));
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("희귀 드랍! 그룩의 약탈 단검").withStyle(ChatFormatting.AQUA)));
        }
        if (Math.random() < 0.25D) {
            entity.spawnAtLocation(levelOf(entity), new ItemStack(Welvenia.GRUK_ROUND_SHIELD.get()));
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("희귀 드랍! 그룩의 철벽 방패").withStyle(ChatFormatting.AQUA)));
        }
        String grade = state == null ? "C" : encounterGrade(state);
        int gradeBonus = switch (grade) {
            case "S" -> 6;
            case "A" -> 4;
            case "B" -> 2;
            default -> 0;
        };
        // The base is 2 to 5 ingots, because (int)(random * 4) gives 0..3, plus the grade bonus.
        // An S grade therefore yields 8 to 11 gold ingots.
        int bonusGold = 2 + (int) (Math.random() * 4.0D) + gradeBonus;
        entity.spawnAtLocation(levelOf(entity), new ItemStack(Items.GOLD_INGOT, bonusGold));
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그룩 처치 완료").withStyle(ChatFormatting.GREEN)));
        if (state != null) {
            ChatFormatting gradeColor = switch (grade) {
                case "S" -> ChatFormatting.GOLD;
                case "A" -> ChatFormatting.AQUA;
                case "B" -> ChatFormatting.GREEN;
                default -> ChatFormatting.GRAY;
            };
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("전투 평가 " + grade + "  |  " + formatEncounterTime(state.encounterTicks) + "  |  방패 파훼 " + state.guardBreakCount + "회  |  경보 " + state.alertLevel).withStyle(gradeColor, ChatFormatting.BOLD)));
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("전투 기록 | 폭탄 " + state.bombsThrown + "회 · 지원 호출 " + state.minionCalls + "회 · 비열한 수 " + state.cheapTricksUsed + "회").withStyle(ChatFormatting.DARK_GRAY)));
            if (gradeBonus > 0) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("전투 평가 보너스: 금괴 +" + gradeBonus).withStyle(ChatFormatting.YELLOW)));
            }
            cleanupState(state);
        }
        WelveniaGoblinRaidDungeon.onGrukDeath(entity, player);
    }


    /**
     * Uses encounterTicks, which counts only ticks that had a target, including the opening delay.
     * Example: 1800 ticks is 90 seconds, giving S with two guard breaks, A with one and B with
     * none. Beyond 245 seconds the grade is always C.
     */
    private static String encounterGrade(BossState state) {
        int seconds = state.encounterTicks / 20;
        if (seconds <= 95 && state.guardBreakCount >= 2) return "S";
        if (seconds <= 155 && state.guardBreakCount >= 1) return "A";
        if (seconds <= 245) return "B";
        return "C";
    }

    /**
     * 3725 ticks is 186 whole seconds, formatted as "3:06". Locale.ROOT keeps plain ASCII digits
     * whatever the server locale.
     */
    private static String formatEncounterTime(int ticks) {
        int totalSeconds = Math.max(0, ticks / 20);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
    }

    /**
     * Runs one boss's whole tick. The steps are: bar progress and members, leash, idle handling,
     * music, target bookkeeping, one-time opening guards, phase transitions, opening delay,
     * cooldowns, stagger, then the first running action in a fixed priority chain. When no action
     * is running, the boss picks a new pattern.
     */
    private static void tickBoss(ServerLevel level, BossState state) {
        WelveniaGoblinEntity gruk = state.boss;
        float ratio = gruk.getHealth() / Math.max(1.0F, gruk.getMaxHealth());
        state.bossBar.setProgress(Math.max(0.0F, Math.min(1.0F, ratio)));
        updateBossBarPlayers(level, state);

        ServerPlayer target = nearestPlayer(level, gruk.position(), 40.0D);
        // The leash is checked before the target. Drifting more than 38 blocks from home (1444
        // when squared) resets the fight even while players are nearby.
        if (gruk.position().distanceToSqr(state.homePosition) > 38.0D * 38.0D) {
            resetEncounter(level, state, true);
            return;
        }
        // With no player within 40 blocks the boss stands still. After 180 such ticks (9 seconds)
        // the fight resets. Any tick that has a target sets idleTicks back to 0.
        if (target == null) {
            stopBattleMusic(level, state);
            state.idleTicks++;
            gruk.setTarget(null);
            gruk.getNavigation().stop();
            if (state.idleTicks >= 180) {
                // resetEncounter always moves the boss back home. The flag only picks the next
                // opening delay: 45 ticks after a leash reset, 30 after idling.
                resetEncounter(level, state, false);
            }
            return;
        }

        // Called every tick that has a target. Each call only counts down until the next 670-tick
        // resend.
        startOrRefreshBattleMusic(level, state);
        state.idleTicks = 0;
        gruk.setTarget(target);
        state.encounterTicks++;

        // Runs every tick that has a target, including the opening delay, so healing done during
        // the delay still counts toward a heal punish.
        observeTargetRecovery(state, target);

        if (!state.openingGuardsSpawned) {
            state.openingGuardsSpawned = true;
            spawnOpeningGuards(level, state, target);
        }

        // Both checks can pass in the same tick. A hit that takes health from above 50% to 20% or
        // less runs enterPhaseTwo and then enterLastStand, with a summon wave from each.
        if (state.phase == 1 && ratio <= 0.50F) {
            enterPhaseTwo(level, state);
        }
        if (!state.lastStand && ratio <= 0.20F) {
            enterLastStand(level, state);
        }

        if (state.openingDelay > 0) {
            state.openingDelay--;
            if (target != null) {
                gruk.getLookControl().setLookAt(target, 30.0F, 30.0F);
            }
            return;
        }

        // Cooldowns and decision, stagger and panic timers only count down from here on, after the
        // opening delay has ended.
        tickCooldowns(state);

        if (target == null) {
            return;
        }

        // A stagger of 16 ticks, set by breakGuardFromBehind and counted down in tickCooldowns,
        // freezes the boss with puffs every 5 ticks.
        if (state.guardBrokenStagger > 0) {
            gruk.getNavigation().stop();
            gruk.getLookControl().setLookAt(target, 24.0F, 24.0F);
            if (state.guardBrokenStagger % 5 == 0) {
                level.sendParticles(ParticleTypes.POOF, gruk.getX(), gruk.getY() + 0.65D, gruk.getZ(), 3, 0.22D, 0.12D, 0.22D, 0.0D);
            }
            return;
        }

        if (state.guardTicks > 0) {
            tickGuard(level, state, target);
            return;
        }
        // Keeps the damage mirror at 0 whenever no guard is running, so modifyIncomingDamage never
        // sees a leftover value.
        gruk.getPersistentData().putInt(KEY_GUARD_TICKS, 0);

        // Priority chain: only the first running timer advances, and the method returns. Example:
        // shieldBash, called from tickGuard, starts a dirty retreat, and tickDirtyRetreat runs
        // from the next tick.
        if (state.shieldChargeTicks > 0) {
            tickShieldCharge(level, state, target);
            return;
        }

        // Counts down with the heavy arc telegraph and delivers a heavy cleaverSlash on the tick
        // the count reaches 0.
        if (state.followupSlashTicks > 0) {
            state.followupSlashTicks--;
            gruk.getLookControl().setLookAt(target, 40.0F, 40.0F);
            gruk.getNavigation().stop();
            spawnSlashTelegraph(level, gruk, true, state.followupSlashTicks);
            if (state.followupSlashTicks == 0) {
                cleaverSlash(level, state, target, true);
            }
            return;
        }

        if (state.healPunishWindupTicks > 0) {
            tickHealPunish(level, state, target);
            return;
        }

        if (state.dirtyRetreatTicks > 0) {
            tickDirtyRetreat(level, state, target);
            return;
        }

        if (state.feintTicks > 0) {
            tickFeint(level, state, target);
            return;
        }

        if (state.pocketSandTicks > 0) {
            tickPocketSand(level, state, target);
            return;
        }

        if (state.backstabTicks > 0) {
            tickBackstab(level, state, target);
            return;
        }

        if (state.frenzyWindupTicks > 0 || state.frenzyStep > 0) {
            tickFrenzy(level, state, target);
            return;
        }

        if (state.commandWindupTicks > 0) {
            tickCommandWindup(level, state, target);
            return;
        }

        if (state.bombWindupTicks > 0) {
            tickBombWindup(level, state, target);
            return;
        }

        if (state.slashWindupTicks > 0) {
            tickSlashWindup(level, state, target);
            return;
        }

        double distance = gruk.distanceTo(target);
        // In the last stand, a player within 2.75 blocks triggers the panic scuttle whenever its
        // cooldown is over, ahead of heal punish and normal patterns.
        if (state.lastStand && distance <= 2.75D && state.panicScuttleCooldown <= 0) {
            panicScuttle(level, state, target);
            return;
        }
        if (shouldPunishHealing(state, target, distance)) {
            startHealPunish(level, state, target);
            return;
        }
        // Between patterns the boss keeps looking at the target and closes in only beyond 5.6
        // blocks, so it does not crowd the player while waiting.
        if (state.decisionDelayTicks > 0) {
            gruk.getLookControl().setLookAt(target, 32.0F, 32.0F);
            if (distance > 5.6D) gruk.getNavigation().moveTo(target, state.lastStand ? 1.05D : 0.90D);
            else gruk.getNavigation().stop();
            return;
        }
        tryStartWeightedPattern(level, state, target, distance);
    }

    /**
     * Each pattern's weight is 0 unless its cooldown has run out and the distance (and, for
     * backstab, the target's view) allows it. Weights rise in phase 2 and the last stand. Example
     * in phase 1 at alert 0, distance 3.0, all cooldowns ready, no minions and the target facing
     * the boss: guard 18, command 26, bomb 42, slash 30, retreat 22, feint 24 and pocket sand 32
     * give a total of 194.
     */
    private static void tryStartWeightedPattern(ServerLevel level, BossState state, ServerPlayer target, double distance) {
        int minionCap = getMinionCap(state);
        int nearbyMinions = countMinions(level, state.boss.position(), 24.0D);
        int guardW = state.guardCooldown <= 0 && distance <= 8.5D ? (state.lastStand ? 12 : state.phase == 2 ? 16 : 18) : 0;
        int commandW = state.commandCooldown <= 0 && nearbyMinions < minionCap ? (state.lastStand ? 46 : state.phase == 2 ? 34 : 26) : 0;
        int bombW = state.bombCooldown <= 0 && distance >= 3.0D ? (state.lastStand ? 62 : state.phase == 2 ? 52 : 42) : 0;
        int slashW = state.slashCooldown <= 0 && distance <= 3.6D ? (state.lastStand ? 14 : state.phase == 2 ? 20 : 30) : 0;
        int frenzyW = 0;
        int retreatW = state.dirtyRetreatCooldown <= 0 && distance <= 8.0D ? (state.lastStand ? 78 : state.phase == 2 ? 58 : nearbyMinions > 0 ? 38 : 22) : 0;
        int feintW = state.feintCooldown <= 0 && distance >= 2.6D && distance <= 7.5D ? (state.lastStand ? 52 : state.phase == 2 ? 44 : 24) : 0;
        int pocketSandW = state.pocketSandCooldown <= 0 && distance >= 1.15D && distance <= 3.55D ? (state.lastStand ? 66 : state.phase == 2 ? 48 : 32) : 0;
        int backstabW = state.backstabCooldown <= 0 && distance >= 2.2D && distance <= 9.5D && isTargetLookingAway(target, state.boss) ? (state.lastStand ? 72 : state.phase == 2 ? 58 : 38) : 0;

        // Alert adds to command and bomb only when they are already available. At alert 3 command
        // gains 12 and bomb gains 9.
        if (state.alertLevel > 0) {
            commandW += state.commandCooldown <= 0 && nearbyMinions < minionCap ? state.alertLevel * 4 : 0;
            bombW += state.bombCooldown <= 0 && distance >= 3.0D ? state.alertLevel * 3 : 0;
        }

        // The repeat penalty applies only when at least two patterns are possible, so a sole
        // option is never weakened. Every base weight is at least 12, so a quartered weight stays
        // positive.
        int available = 0;
        if (guardW > 0) available++;
        if (commandW > 0) available++;
        if (bombW > 0) available++;
        if (slashW > 0) available++;
        if (frenzyW > 0) available++;
        if (retreatW > 0) available++;
        if (feintW > 0) available++;
        if (pocketSandW > 0) available++;
        if (backstabW > 0) available++;
        // Discourage repeating the previous pattern when there is an alternative.
        if (available >= 2) {
            if (state.lastPattern == PATTERN_GUARD) guardW /= 4;
            if (state.lastPattern == PATTERN_COMMAND) commandW /= 4;
            if (state.lastPattern == PATTERN_BOMB) bombW /= 4;
            if (state.lastPattern == PATTERN_SLASH) slashW /= 4;
            if (state.lastPattern == PATTERN_FRENZY) frenzyW /= 5;
            if (state.lastPattern == PATTERN_DIRTY_RETREAT) retreatW /= 4;
            if (state.lastPattern == PATTERN_FEINT) feintW /= 4;
            if (state.lastPattern == PATTERN_POCKET_SAND) pocketSandW /= 4;
            if (state.lastPattern == PATTERN_BACKSTAB) backstabW /= 4;
        }

        int total = guardW + commandW + bombW + slashW + frenzyW + retreatW + feintW + pocketSandW + backstabW;
        // Nothing is possible this tick. A last-stand boss within 5 blocks backs off 3.2 blocks
        // and sidesteps 1.7 blocks to a random side. Otherwise it waits and tries again on the
        // next tick.
        if (total <= 0) {
            if (state.lastStand && distance < 5.0D) {
                Vec3 away = horizontal(state.boss.position().subtract(target.position()));
                Vec3 side = new Vec3(-away.z, 0.0D, away.x).scale(state.boss.getRandom().nextBoolean() ? 1.7D : -1.7D);
                Vec3 move = state.boss.position().add(away.scale(3.2D)).add(side);
                state.boss.getNavigation().moveTo(move.x, move.y, move.z, 1.18D);
            }
            return;
        }

        // Weighted random pick across the pattern weights.
        int roll = state.boss.getRandom().nextInt(total);
        int pattern;
        if ((roll -= guardW) < 0) pattern = PATTERN_GUARD;
        else if ((roll -= commandW) < 0) pattern = PATTERN_COMMAND;
        else if ((roll -= bombW) < 0) pattern = PATTERN_BOMB;
        else if ((roll -= slashW) < 0) pattern = PATTERN_SLASH;
        else if ((roll -= frenzyW) < 0) pattern = PATTERN_FRENZY;
        else if ((roll -= retreatW) < 0) pattern = PATTERN_DIRTY_RETREAT;
        else if ((roll -= feintW) < 0) pattern = PATTERN_FEINT;
        else if ((roll -= pocketSandW) < 0) pattern = PATTERN_POCKET_SAND;
        else pattern = PATTERN_BACKSTAB;
        // Recorded before the start call so the next pick can apply the repeat penalty.
        state.lastPattern = pattern;
        switch (pattern) {
            case PATTERN_GUARD -> startGuard(level, state, target);
            case PATTERN_COMMAND -> startCommandWindup(level, state, target);
            case PATTERN_BOMB -> startBombWindup(state);
            case PATTERN_SLASH -> startSlashWindup(state);
            case PATTERN_FRENZY -> startFrenzy(level, state, target);
            case PATTERN_DIRTY_RETREAT -> startDirtyRetreat(level, state, target);
            case PATTERN_FEINT -> startFeint(level, state, target);
            case PATTERN_POCKET_SAND -> startPocketSand(level, state, target);
            case PATTERN_BACKSTAB -> startBackstab(level, state, target);
            default -> {
            }
        }
    }

    /**
     * Every counter stops at 0. panicPoseTicks shares KEY_DIRTY_TRICK_TICKS with dirty retreat and
     * heal punish, so it writes the key only while neither of those owns it.
     */
    private static void tickCooldowns(BossState state) {
        if (state.bombCooldown > 0) state.bombCooldown--;
        if (state.commandCooldown > 0) state.commandCooldown--;
        if (state.guardCooldown > 0) state.guardCooldown--;
        if (state.slashCooldown > 0) state.slashCooldown--;
        if (state.frenzyCooldown > 0) state.frenzyCooldown--;
        if (state.dirtyRetreatCooldown > 0) state.dirtyRetreatCooldown--;
        if (state.feintCooldown > 0) state.feintCooldown--;
        if (state.healPunishCooldown > 0) state.healPunishCooldown--;
        if (state.pocketSandCooldown > 0) state.pocketSandCooldown--;
        if (state.backstabCooldown > 0) state.backstabCooldown--;
        if (state.panicScuttleCooldown > 0) state.panicScuttleCooldown--;
        if (state.panicPoseTicks > 0) {
            state.panicPoseTicks--;
            if (state.dirtyRetreatTicks <= 0 && state.healPunishWindupTicks <= 0) state.boss.getPersistentData().putInt(KEY_DIRTY_TRICK_TICKS, state.panicPoseTicks);
        }
        if (state.bodyguardRedirectCooldown > 0) state.bodyguardRedirectCooldown--;
        if (state.decisionDelayTicks > 0) state.decisionDelayTicks--;
        if (state.guardBrokenStagger > 0) state.guardBrokenStagger--;
    }

    /**
     * The cap is 5 in phase 1 and 6 afterwards, plus the alert level. A last-stand boss at alert 3
     * allows 9 minions within 24 blocks.
     */
    private static int getMinionCap(BossState state) {
        return (state.lastStand ? 6 : state.phase == 2 ? 6 : 5) + state.alertLevel;
    }

    /**
     * Alert 0 skips this. Alert 1, 2 and 3 spawn 1, 2 and 4 guards, spread evenly around the boss
     * at radii alternating between 3.0 and 3.8.
     */
    private static void spawnOpeningGuards(ServerLevel level, BossState state, ServerPlayer target) {
        if (state.alertLevel <= 0) {
            return;
        }
        int count = switch (state.alertLevel) {
            case 1 -> 1;
            case 2 -> 2;
            default -> 4;
        };
        level.playSound(null, state.boss.getX(), state.boss.getY(), state.boss.getZ(), SoundEvents.PILLAGER_CELEBRATE, SoundSource.HOSTILE, 0.85F, state.alertLevel >= 3 ? 0.72F : 0.86F);
        for (ServerPlayer player : level.players()) {
            if (player.distanceTo(state.boss) <= 45.0F) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("남아 있던 경보망이 그룩의 호위대를 불러냈다!").withStyle(ChatFormatting.YELLOW)));
            }
        }
        for (int i = 0; i < count; i++) {
            // At alert 3 the first guard and the last one get type 2: with four guards, types 2,
            // 0, 0, 2. At alert 2 only the last guard does, giving 0, 2. At alert 1 the single
            // guard is type 0.
            int type = state.alertLevel >= 3 && i == 0 ? 2 : (state.alertLevel >= 2 && i == count - 1 ? 2 : 0);
            double angle = Math.PI * 2.0D * i / Math.max(1, count);
            double radius = 3.0D + (i % 2) * 0.8D;
            Vec3 spawnPos = state.boss.position().add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            spawnGrukMinion(level, state, target, spawnPos, type, state.alertLevel >= 2);
        }
        // Counted as one call however many guards appeared.
        state.minionCalls++;
    }

    /**
     * Adds up how much health the target regained. A new target resets the baseline. Each rise
     * above 0.05 is added to healPunishWindowGain and reopens a 32-tick window. Ticks without a
     * rise count the window down, and the gain is cleared when it runs out. Example: two heals of
     * 2.0 less than 32 ticks apart give 4.0, which passes the 3.5 threshold.
     */
    private static void observeTargetRecovery(BossState state, ServerPlayer target) {
        if (state.lastTargetId == null || !state.lastTargetId.equals(target.getUUID())) {
            state.lastTargetId = target.getUUID();
            state.lastTargetHealth = target.getHealth();
            state.healPunishWindowGain = 0.0F;
            state.healPunishWindowTicks = 0;
            return;
        }
        float health = target.getHealth();
        if (state.lastTargetHealth >= 0.0F && health > state.lastTargetHealth + 0.05F) {
            state.healPunishWindowGain += (health - state.lastTargetHealth);
            state.healPunishWindowTicks = 32;
        } else if (state.healPunishWindowTicks > 0) {
            state.healPunishWindowTicks--;
            if (state.healPunishWindowTicks <= 0) {
                state.healPunishWindowGain = 0.0F;
            }
        }
        state.lastTargetHealth = health;
    }

    /**
     * A heal punish needs its cooldown to be over, at least 3.5 health regained in the current
     * window, and the target within 18 blocks.
     */
    private static boolean shouldPunishHealing(BossState state, ServerPlayer target, double distance) {
        return state.healPunishCooldown <= 0
                && state.healPunishWindowGain >= 3.5F
                && distance <= 18.0D;
    }

    /**
     * Clears the heal window so one heal cannot trigger two punishes, and resets the bodyguard
     * redirect cooldown. The mirror is set 6 ticks past the windup.
     */
    private static void startHealPunish(ServerLevel level, BossState state, ServerPlayer target) {
        state.healPunishWindupTicks = state.lastStand ? 5 : 7;
        state.healPunishCooldown = state.lastStand ? 105 : 150;
        state.healPunishWindowGain = 0.0F;
        state.healPunishWindowTicks = 0;
        state.bodyguardRedirectCooldown = 0;
        state.cheapTricksUsed++;
        state.boss.getPersistentData().putInt(KEY_DIRTY_TRICK_TICKS, state.healPunishWindupTicks + 6);
        state.boss.getNavigation().stop();
        state.boss.getLookControl().setLookAt(target, 55.0F, 55.0F);
        level.playSound(null, state.boss.getX(), state.boss.getY(), state.boss.getZ(), SoundEvents.PILLAGER_CELEBRATE, SoundSource.HOSTILE, 0.55F, 1.18F);
        for (ServerPlayer player : level.players()) if (player.distanceTo(state.boss) <= 36.0F) player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그룩: 회복할 틈을 줄 것 같았냐?").withStyle(ChatFormatting.DARK_GREEN)));
    }

    /**
     * The landing circle tracks a position 2.5 ticks ahead of the target (4 ticks in the last
     * stand). Starting from 7, the bomb leaves on the 7th tick, when the decrement reaches 0. The
     * last stand adds a second bomb offset 1.55 blocks sideways.
     */
    private static void tickHealPunish(ServerLevel level, BossState state, ServerPlayer target) {
        WelveniaGoblinEntity gruk = state.boss;
        gruk.getNavigation().stop();
        gruk.getLookControl().setLookAt(target, 60.0F, 60.0F);
        gruk.getPersistentData().putInt(KEY_DIRTY_TRICK_TICKS, state.healPunishWindupTicks + 5);
        Vec3 aim = predictedTargetPosition(target, state.lastStand ? 4.0D : 2.5D);
        spawnBombTelegraph(level, aim.add(0.0D, 0.05D, 0.0D), state.lastStand ? 1.86D : 1.62D);
        if (state.healPunishWindupTicks % 2 == 0) level.sendParticles(ParticleTypes.SMOKE, gruk.getX(), gruk.getY() + 1.30D, gruk.getZ(), 5, 0.20D, 0.14D, 0.20D, 0.01D);
        state.healPunishWindupTicks--;
        if (state.healPunishWindupTicks <= 0) {
            throwBomb(level, state, target, 0.0D);
            if (state.lastStand) throwBomb(level, state, target, 1.55D);
            gruk.getPersistentData().putInt(KEY_DIRTY_TRICK_TICKS, 0);
        }
    }

    /**
     * The retreat lasts 28, 32 or 34 ticks by phase. The bomb flag is cleared so each retreat
     * throws exactly one bomb.
     */
    private static void startDirtyRetreat(ServerLevel level, BossState state, ServerPlayer target) {
        state.dirtyRetreatTicks = state.lastStand ? 34 : state.phase == 2 ? 32 : 28;
        state.dirtyRetreatCooldown = state.lastStand ? 58 : state.phase == 2 ? 82 : 128;
        state.dirtyRetreatBombThrown = false;
        state.cheapTricksUsed++;
        state.boss.getPersistentData().putInt(KEY_DIRTY_TRICK_TICKS, state.dirtyRetreatTicks);
        for (ServerPlayer player : level.players()) if (player.distanceTo(state.boss) <= 36.0F) player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그룩: 너희가 앞에 서! 난 중요한 몸이야!").withStyle(ChatFormatting.DARK_GREEN)));
        level.playSound(null, state.boss.getX(), state.boss.getY(), state.boss.getZ(), SoundEvents.PILLAGER_CELEBRATE, SoundSource.HOSTILE, 0.80F, 0.84F);
    }

    /**
     * Each tick the boss runs toward a point that keeps a minion between itself and the target. It
     * re-aims the minion and throws one bomb partway through. While dirtyRetreatTicks is above 0,
     * modifyIncomingDamage can pass part of each hit to a nearby minion.
     */
    private static void tickDirtyRetreat(ServerLevel level, BossState state, ServerPlayer target) {
        WelveniaGoblinEntity gruk = state.boss;
        gruk.getLookControl().setLookAt(target, 45.0F, 45.0F);
        gruk.getPersistentData().putInt(KEY_DIRTY_TRICK_TICKS, state.dirtyRetreatTicks);
        WelveniaGoblinEntity minion = nearestGrukMinion(level, gruk.position(), 16.0D);
        Vec3 away = horizontal(gruk.position().subtract(target.position()));
        Vec3 retreatPoint;
        // The point lies 2 blocks beyond the nearest minion, on the side away from the target.
        // With no minion within 16 blocks, the boss runs 6 blocks straight away from the target.
        if (minion != null) {
            Vec3 betweenAway = horizontal(minion.position().subtract(target.position()));
            retreatPoint = minion.position().add(betweenAway.scale(2.0D));
            minion.setTarget(target);
            minion.rallyFromBoss(70);
            // Every 12 ticks a minion more than 1.8 blocks from the target gets a small hop toward
            // it.
            if (state.dirtyRetreatTicks % 12 == 0 && minion.distanceTo(target) > 1.8F) {
                Vec3 toward = horizontal(target.position().subtract(minion.position()));
                minion.setDeltaMovement(minion.getDeltaMovement().add(toward.x * 0.42D, 0.10D, toward.z * 0.42D));
                level.sendParticles(ParticleTypes.POOF, minion.getX(), minion.getY() + 0.35D, minion.getZ(), 5, 0.20D, 0.08D, 0.20D, 0.01D);
            }
        } else {
            retreatPoint = gruk.position().add(away.scale(6.0D));
        }
        gruk.getNavigation().moveTo(retreatPoint.x, retreatPoint.y, retreatPoint.z, state.lastStand ? 1.65D : 1.42D);
        if (state.dirtyRetreatTicks % 4 == 0) level.sendParticles(ParticleTypes.LARGE_SMOKE, gruk.getX(), gruk.getY() + 0.35D, gruk.getZ(), 4, 0.28D, 0.12D, 0.28D, 0.01D);
        // The check runs before the decrement. From 28, the bomb goes on the 5th tick, when the
        // counter reads 24. In the last stand, starting from 34, it goes when the counter reads
        // 20, offset 1.4 blocks to one side.
        if (!state.dirtyRetreatBombThrown && state.dirtyRetreatTicks <= (state.lastStand ? 20 : 24)) {
            state.dirtyRetreatBombThrown = true;
            throwBomb(level, state, target, state.lastStand ? -1.4D : 0.0D);
            if (state.phase >= 2) orderExistingMinions(level, state, target);
        }
        state.dirtyRetreatTicks--;
        if (state.dirtyRetreatTicks <= 0) {
            gruk.getNavigation().stop();
            gruk.getPersistentData().putInt(KEY_DIRTY_TRICK_TICKS, 0);
            state.decisionDelayTicks = state.lastStand ? 3 : 6;
        }
    }

    /**
     * The boss stops and turns only slowly toward the target, and the stagger sound and chat line
     * present it as an opening.
     */
    private static void startFeint(ServerLevel level, BossState state, ServerPlayer target) {
        state.feintTicks = state.lastStand ? 18 : 24;
        state.feintCooldown = state.lastStand ? 82 : state.phase == 2 ? 118 : 180;
        state.cheapTricksUsed++;
        state.boss.getPersistentData().putInt(KEY_FEIGN_TICKS, state.feintTicks);
        state.boss.getNavigation().stop();
        state.boss.getLookControl().setLookAt(target, 20.0F, 20.0F);
        level.playSound(null, state.boss.getX(), state.boss.getY(), state.boss.getZ(), SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.HOSTILE, 0.65F, 0.82F);
        for (ServerPlayer player : level.players()) if (player.distanceTo(state.boss) <= 32.0F) player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그룩이 비틀거리며 방패를 내린다...").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
    }

    /**
     * Stands still until the target comes within 3.65 blocks or the counter reaches 4, then
     * springs a heavy cleaverSlash and sidesteps. From 24, an unapproached feint decrements 20
     * times and strikes on the 21st tick.
     */
    private static void tickFeint(ServerLevel level, BossState state, ServerPlayer target) {
        WelveniaGoblinEntity gruk = state.boss;
        gruk.getNavigation().stop();
        gruk.getPersistentData().putInt(KEY_FEIGN_TICKS, state.feintTicks);
        if (state.feintTicks % 4 == 0) level.sendParticles(ParticleTypes.POOF, gruk.getX(), gruk.getY() + 0.45D, gruk.getZ(), 2, 0.15D, 0.08D, 0.15D, 0.0D);
        boolean shouldFinish = gruk.distanceTo(target) <= 3.65D || state.feintTicks <= 4;
        if (!shouldFinish) {
            state.feintTicks--;
            if (state.feintTicks <= 0) gruk.getPersistentData().putInt(KEY_FEIGN_TICKS, 0);
            return;
        }
        for (ServerPlayer player : level.players()) if (player.distanceTo(gruk) <= 32.0F) player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그룩: 낚였지!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)));
        level.sendParticles(ParticleTypes.LARGE_SMOKE, gruk.getX(), gruk.getY() + 0.75D, gruk.getZ(), 14, 0.55D, 0.24D, 0.55D, 0.03D);
        level.playSound(null, gruk.getX(), gruk.getY(), gruk.getZ(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE, 1.10F, 0.66F);
        gruk.getLookControl().setLookAt(target, 90.0F, 90.0F);
        cleaverSlash(level, state, target, true);
        // The sidestep is perpendicular to the boss-to-target line, 0.52 to a random side.
        Vec3 side = new Vec3(-horizontal(target.position().subtract(gruk.position())).z, 0.0D, horizontal(target.position().subtract(gruk.position())).x);
        gruk.setDeltaMovement(gruk.getDeltaMovement().add(side.scale(gruk.getRandom().nextBoolean() ? 0.52D : -0.52D)));
        state.feintTicks = 0;
        // The slash cooldown is at least 24 and the decision delay 8 (5 in the last stand), so the
        // feint strike is not followed at once by a second slash.
        state.slashCooldown = Math.max(state.slashCooldown, 24);
        state.decisionDelayTicks = state.lastStand ? 5 : 8;
        gruk.getPersistentData().putInt(KEY_FEIGN_TICKS, 0);
    }

    /**
     * A short windup of 9 ticks, or 6 in the last stand, with the boss frozen in place and facing
     * the target.
     */
    private static void startPocketSand(ServerLevel level, BossState state, ServerPlayer target) {
        state.pocketSandTicks = state.lastStand ? 6 : 9;
        state.pocketSandCooldown = state.lastStand ? 92 : state.phase == 2 ? 125 : 170;
        state.cheapTricksUsed++;
        state.boss.getPersistentData().putInt(KEY_POCKET_SAND_TICKS, state.pocketSandTicks);
        state.boss.getNavigation().stop();
        state.boss.getLookControl().setLookAt(target, 55.0F, 55.0F);
        level.playSound(null, state.boss.getX(), state.boss.getY(), state.boss.getZ(), SoundEvents.PILLAGER_AMBIENT, SoundSource.HOSTILE, 0.58F, 1.36F);
    }

    /**
     * After the windup the throw happens only if the target is still within 4 blocks. Otherwise it
     * is silently skipped. A hit blinds for 18 ticks, or 24 in the last stand, and caps the slash
     * cooldown at 5 and the backstab cooldown at 22 so a follow-up comes quickly.
     */
    private static void tickPocketSand(ServerLevel level, BossState state, ServerPlayer target) {
        WelveniaGoblinEntity gruk = state.boss;
        gruk.getNavigation().stop();
        gruk.getLookControl().setLookAt(target, 70.0F, 70.0F);
        gruk.getPersistentData().putInt(KEY_POCKET_SAND_TICKS, state.pocketSandTicks);
        Vec3 toward = horizontal(target.position().subtract(gruk.position()));
        Vec3 handPoint = gruk.position().add(toward.scale(0.75D)).add(0.0D, 1.15D, 0.0D);
        if (state.pocketSandTicks % 2 == 0) level.sendParticles(ParticleTypes.POOF, handPoint.x, handPoint.y, handPoint.z, 4, 0.16D, 0.10D, 0.16D, 0.0D);
        state.pocketSandTicks--;
        if (state.pocketSandTicks > 0) return;
        gruk.getPersistentData().putInt(KEY_POCKET_SAND_TICKS, 0);
        if (gruk.distanceTo(target) > 4.0F) {
            return;
        }
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, state.lastStand ? 24 : 18, 0, false, true, true));
        level.sendParticles(ParticleTypes.POOF, target.getX(), target.getEyeY() - 0.16D, target.getZ(), state.lastStand ? 24 : 18, 0.44D, 0.22D, 0.44D, 0.045D);
        level.sendParticles(ParticleTypes.SMOKE, target.getX(), target.getEyeY() - 0.28D, target.getZ(), 8, 0.30D, 0.16D, 0.30D, 0.02D);
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PILLAGER_AMBIENT, SoundSource.HOSTILE, 0.75F, 1.35F);
        // The sidestep after the throw is 0.62 to a random side, perpendicular to the line toward
        // the target.
        Vec3 side = new Vec3(-toward.z, 0.0D, toward.x).scale(gruk.getRandom().nextBoolean() ? 0.62D : -0.62D);
        gruk.setDeltaMovement(gruk.getDeltaMovement().add(side.x, 0.04D, side.z));
        state.slashCooldown = Math.min(state.slashCooldown, 5);
        state.backstabCooldown = Math.min(state.backstabCooldown, 22);
        state.decisionDelayTicks = 2;
    }

    /**
     * Picks a random flank of ±1 that both the approach point and the final push drift use.
     */
    private static void startBackstab(ServerLevel level, BossState state, ServerPlayer target) {
        state.backstabTicks = state.lastStand ? 11 : 14;
        state.backstabCooldown = state.lastStand ? 95 : state.phase == 2 ? 128 : 175;
        state.backstabSide = state.boss.getRandom().nextBoolean() ? 1 : -1;
        state.cheapTricksUsed++;
        state.boss.getPersistentData().putInt(KEY_BACKSTAB_TICKS, state.backstabTicks);
        state.boss.getLookControl().setLookAt(target, 65.0F, 65.0F);
        level.playSound(null, state.boss.getX(), state.boss.getY(), state.boss.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 0.42F, 0.64F);
    }

    /**
     * Runs each tick toward a spot 1.65 blocks behind the target's facing and 0.85 blocks to the
     * chosen flank, so the destination follows where the player looks. The strike comes as soon as
     * the boss is within 2.55 blocks and the player is looking away, or when the timer runs out.
     */
    private static void tickBackstab(ServerLevel level, BossState state, ServerPlayer target) {
        WelveniaGoblinEntity gruk = state.boss;
        gruk.getPersistentData().putInt(KEY_BACKSTAB_TICKS, state.backstabTicks);
        Vec3 targetFacing = horizontal(target.getLookAngle());
        Vec3 side = new Vec3(-targetFacing.z, 0.0D, targetFacing.x);
        Vec3 behind = target.position().subtract(targetFacing.scale(1.65D)).add(side.scale(0.85D * state.backstabSide));
        gruk.getNavigation().moveTo(behind.x, behind.y, behind.z, state.lastStand ? 1.92D : state.phase == 2 ? 1.72D : 1.56D);
        gruk.getLookControl().setLookAt(target, 85.0F, 85.0F);
        if (state.backstabTicks % 3 == 0) level.sendParticles(ParticleTypes.LARGE_SMOKE, gruk.getX(), gruk.getY() + 0.34D, gruk.getZ(), 3, 0.22D, 0.08D, 0.22D, 0.01D);
        state.backstabTicks--;
        boolean lookingAway = isTargetLookingAway(target, gruk);
        boolean readyToStrike = gruk.distanceTo(target) <= 2.55F && lookingAway;
        if (!readyToStrike && state.backstabTicks > 0) return;
        gruk.getNavigation().stop();
        gruk.getPersistentData().putInt(KEY_BACKSTAB_TICKS, 0);
        state.backstabTicks = 0;
        // If the boss is still more than 3.45 blocks away when the timer ends, it does not strike.
        // The backstab cooldown grows by 35 instead.
        if (gruk.distanceTo(target) > 3.45F) {
            state.backstabCooldown += 35;
            state.decisionDelayTicks = 7;
            return;
        }
        // A player facing the boss takes 72% of the damage. In phase 2 that is 8.8 × 0.72 ≈ 6.34.
        float damage = state.lastStand ? 10.0F : state.phase == 2 ? 8.8F : 7.2F;
        if (!lookingAway) damage *= 0.72F;
        target.hurtServer(level, state.boss.damageSources().mobAttack(state.boss), damage);
        Vec3 push = horizontal(target.position().subtract(gruk.position()));
        // The push sends the target 0.48 away from the boss plus 0.42 toward the chosen flank.
        Vec3 drift = new Vec3(-push.z, 0.0D, push.x).scale(0.42D * state.backstabSide);
        target.push(push.x * 0.48D + drift.x, 0.16D, push.z * 0.48D + drift.z);
        level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + 1.0D, target.getZ(), lookingAway ? 18 : 10, 0.40D, 0.34D, 0.40D, 0.08D);
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.HOSTILE, 0.95F, lookingAway ? 0.72F : 0.92F);
        state.slashCooldown = Math.max(state.slashCooldown, 18);
        state.decisionDelayTicks = state.lastStand ? 6 : 10;
    }

    /**
     * Gives an instant hop of 0.88 away from the target plus 0.82 to a random side, and a 10-tick
     * pose mirrored in KEY_DIRTY_TRICK_TICKS. The next scuttle waits 48 to 67 ticks.
     */
    private static void panicScuttle(ServerLevel level, BossState state, ServerPlayer target) {
        WelveniaGoblinEntity gruk = state.boss;
        state.panicScuttleCooldown = 48 + gruk.getRandom().nextInt(20);
        state.cheapTricksUsed++;
        state.panicPoseTicks = 10;
        gruk.getPersistentData().putInt(KEY_DIRTY_TRICK_TICKS, state.panicPoseTicks);
        Vec3 away = horizontal(gruk.position().subtract(target.position()));
        Vec3 side = new Vec3(-away.z, 0.0D, away.x).scale(gruk.getRandom().nextBoolean() ? 0.82D : -0.82D);
        Vec3 move = away.scale(0.88D).add(side);
        gruk.getNavigation().stop();
        gruk.setDeltaMovement(gruk.getDeltaMovement().add(move.x, 0.11D, move.z));
        gruk.getLookControl().setLookAt(target, 80.0F, 80.0F);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, gruk.getX(), gruk.getY() + 0.42D, gruk.getZ(), 16, 0.58D, 0.18D, 0.58D, 0.035D);
        level.playSound(null, gruk.getX(), gruk.getY(), gruk.getZ(), SoundEvents.PILLAGER_AMBIENT, SoundSource.HOSTILE, 0.70F, 1.42F);
        // A 55% chance to throw a bomb, offset 1.15 to a random side, but only if the bomb
        // cooldown is 26 or less. The bomb cooldown then becomes at least 34.
        if (gruk.getRandom().nextFloat() < 0.55F && state.bombCooldown <= 26) {
            throwBomb(level, state, target, gruk.getRandom().nextBoolean() ? 1.15D : -1.15D);
            state.bombCooldown = Math.max(state.bombCooldown, 34);
        }
        state.decisionDelayTicks = 3;
    }

    /**
     * A dot of -0.18 or less means the boss lies more than about 100 degrees from the player's
     * flat look direction, behind or behind-to-the-side.
     */
    private static boolean isTargetLookingAway(ServerPlayer target, LivingEntity gruk) {
        Vec3 look = horizontal(target.getLookAngle());
        Vec3 toGruk = horizontal(gruk.position().subtract(target.position()));
        return look.dot(toGruk) <= -0.18D;
    }

    /**
     * The box is a cube, but only minions strictly inside the sphere of that radius can win,
     * because bestDist starts at radius squared. Returns null when none qualify.
     */
    private static WelveniaGoblinEntity nearestGrukMinion(ServerLevel level, Vec3 center, double radius) {
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius, center.z + radius);
        List<WelveniaGoblinEntity> minions = level.getEntitiesOfClass(
                WelveniaGoblinEntity.class,
                box,
                entity -> entity.isAlive() && entity.getPersistentData().getBooleanOr(KEY_GRUK_MINION, false)
        );
        WelveniaGoblinEntity best = null;
        double bestDist = radius * radius;
        for (WelveniaGoblinEntity minion : minions) {
            double dist = minion.position().distanceToSqr(center);
            if (dist < bestDist) { bestDist = dist; best = minion; }
        }
        return best;
    }

    /**
     * Cancels any action in progress, applies phase-2 stats and caps every cooldown at a small
     * value. The boss then announces itself, recoils and summons. A summon with no player within
     * 40 blocks spawns minions without a target.
     */
    private static void enterPhaseTwo(ServerLevel level, BossState state) {
        state.phase = 2;
        clearActionWindups(state);
        setAttribute(state.boss, Attributes.MOVEMENT_SPEED, 0.305D);
        setAttribute(state.boss, Attributes.ATTACK_DAMAGE, 6.7D + state.alertLevel * 0.25D);
        setAttribute(state.boss, Attributes.ARMOR, 7.2D + state.alertLevel * 0.45D);
        state.bombCooldown = Math.min(state.bombCooldown, 26);
        state.commandCooldown = Math.min(state.commandCooldown, 46);
        state.guardCooldown = Math.min(state.guardCooldown, 72);
        state.slashCooldown = Math.min(state.slashCooldown, 26);
        state.frenzyCooldown = Math.min(state.frenzyCooldown, 120);
        state.dirtyRetreatCooldown = Math.min(state.dirtyRetreatCooldown, 18);
        state.feintCooldown = Math.min(state.feintCooldown, 28);
        state.healPunishCooldown = Math.min(state.healPunishCooldown, 38);
        state.pocketSandCooldown = Math.min(state.pocketSandCooldown, 24);
        state.backstabCooldown = Math.min(state.backstabCooldown, 30);
        state.panicScuttleCooldown = Math.min(state.panicScuttleCooldown, 32);
        state.bossBar.setColor(BossEvent.BossBarColor.YELLOW);
        state.bossBar.setName(WelveniaText.component("고블린 약탈대장 그룩 — 궁지의 잔꾀").withStyle(ChatFormatting.YELLOW));
        for (ServerPlayer player : level.players()) {
            if (player.distanceTo(state.boss) <= 45.0F) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그룩: 어이! 앞에 서! 난 뒤에서 도와주마!").withStyle(ChatFormatting.DARK_GREEN)));
            }
        }
        level.playSound(null, state.boss.getX(), state.boss.getY(), state.boss.getZ(), SoundEvents.PILLAGER_CELEBRATE, SoundSource.HOSTILE, 0.88F, 1.10F);
        phaseTwoRoar(level, state);
        summonMinions(level, state, nearestPlayer(level, state.boss.position(), 40.0D));
        // Set after the cap at 18, so a dirty retreat is available as soon as the 10-tick decision
        // delay ends.
        state.dirtyRetreatCooldown = 0;
        state.decisionDelayTicks = 10;
    }

    /**
     * Draws a 34-point smoke ring with radii from 0.7 to 2.6, and pushes the boss 0.62 away from
     * any player within 12 blocks.
     */
    private static void phaseTwoRoar(ServerLevel level, BossState state) {
        Vec3 center = state.boss.position().add(0.0D, 0.35D, 0.0D);
        for (int i = 0; i < 34; i++) {
            double angle = Math.PI * 2.0D * i / 34.0D;
            double radius = 0.7D + (i % 6) * 0.38D;
            level.sendParticles(i % 5 == 0 ? ParticleTypes.POOF : ParticleTypes.LARGE_SMOKE, center.x + Math.cos(angle) * radius, center.y + 0.08D + (i % 3) * 0.08D, center.z + Math.sin(angle) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        ServerPlayer nearest = nearestPlayer(level, state.boss.position(), 12.0D);
        if (nearest != null) {
            Vec3 away = horizontal(state.boss.position().subtract(nearest.position()));
            state.boss.setDeltaMovement(state.boss.getDeltaMovement().add(away.x * 0.62D, 0.08D, away.z * 0.62D));
        }
    }


    /**
     * Cancels the current action, raises speed and attack, and lowers armor and knockback
     * resistance. Most cooldowns are capped very low.
     */
    private static void enterLastStand(ServerLevel level, BossState state) {
        state.lastStand = true;
        clearActionWindups(state);
        setAttribute(state.boss, Attributes.MOVEMENT_SPEED, 0.330D);
        setAttribute(state.boss, Attributes.ATTACK_DAMAGE, 7.4D + state.alertLevel * 0.25D);
        setAttribute(state.boss, Attributes.ARMOR, 7.0D + state.alertLevel * 0.35D);
        setAttribute(state.boss, Attributes.KNOCKBACK_RESISTANCE, 0.28D);
        state.bombCooldown = Math.min(state.bombCooldown, 10);
        state.commandCooldown = Math.min(state.commandCooldown, 20);
        state.guardCooldown = Math.min(state.guardCooldown, 58);
        state.slashCooldown = Math.min(state.slashCooldown, 24);
        // 9999 ticks is about eight minutes, which rules frenzy out for the rest of this encounter
        // unless it resets.
        state.frenzyCooldown = 9999;
        state.dirtyRetreatCooldown = 0;
        state.feintCooldown = Math.min(state.feintCooldown, 12);
        state.healPunishCooldown = Math.min(state.healPunishCooldown, 16);
        state.pocketSandCooldown = Math.min(state.pocketSandCooldown, 10);
        state.backstabCooldown = Math.min(state.backstabCooldown, 12);
        state.panicScuttleCooldown = 0;
        // Cleared so the first last-stand pick carries no repeat penalty.
        state.lastPattern = PATTERN_NONE;
        state.bossBar.setColor(BossEvent.BossBarColor.RED);
        state.bossBar.setName(WelveniaText.component("고블린 약탈대장 그룩 — 비겁한 최후").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        for (ServerPlayer player : level.players()) {
            if (player.distanceTo(state.boss) <= 45.0F) {
                player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("그룩: 가까이 오지 마! 얘들아, 뭐라도 해!").withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.BOLD)));
            }
        }
        level.playSound(null, state.boss.getX(), state.boss.getY(), state.boss.getZ(), SoundEvents.PILLAGER_AMBIENT, SoundSource.HOSTILE, 1.0F, 1.28F);
        lastStandRoar(level, state);
        summonMinions(level, state, nearestPlayer(level, state.boss.position(), 40.0D));
        state.decisionDelayTicks = 6;
    }

    /**
     * Draws a 48-point ring with radii from 0.6 to about 3.0, and pushes the boss 0.82 away from
     * the nearest player within 16 blocks plus 0.75 to a random side.
     */
    private static void lastStandRoar(ServerLevel level, BossState state) {
        Vec3 center = state.boss.position().add(0.0D, 0.45D, 0.0D);
        for (int i = 0; i < 48; i++) {
            double angle = Math.PI * 2.0D * i / 48.0D;
            double radius = 0.6D + (i % 8) * 0.34D;
            level.sendParticles(i % 6 == 0 ? ParticleTypes.POOF : ParticleTypes.LARGE_SMOKE, center.x + Math.cos(angle) * radius, center.y + 0.08D + (i % 4) * 0.08D, center.z + Math.sin(angle) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        ServerPlayer nearest = nearestPlayer(level, state.boss.position(), 16.0D);
        if (nearest != null) {
            Vec3 away = horizontal(state.boss.position().subtract(nearest.position()));
            Vec3 side = new Vec3(-away.z, 0.0D, away.x).scale(state.boss.getRandom().nextBoolean() ? 0.75D : -0.75D);
            state.boss.setDeltaMovement(state.boss.getDeltaMovement().add(away.x * 0.82D + side.x, 0.10D, away.z * 0.82D + side.z));
        }
    }

    /**
     * Only resets the windup and step counters; tickFrenzy runs the windup and the three hits.
     */
    private static void startFrenzy(ServerLevel level, BossState state, ServerPlayer target) {
        state.frenzyWindupTicks = state.lastStand ? 11 : 16;
        state.frenzyStep = 0;
        state.frenzyStepTimer = 0;
        state.frenzyCooldown = state.lastStand ? 92 : 132;
        state.boss.getNavigation().stop();
        state.boss.getLookControl().setLookAt(target, 45.0F, 45.0F);
        level.playSound(null, state.boss.getX(), state.boss.getY(), state.boss.getZ(), SoundEvents.PILLAGER_CELEBRATE, SoundSource.HOSTILE, 0.75F, state.lastStand ? 0.62F : 0.72F);
    }

    /**
     * After the windup, steps 1 to 3 chase the target. Step 1 lands on the very next tick because
     * its timer starts at 1, and later steps wait 5 ticks (4 in the last stand). After step 3 the
     * counters clear and a decision delay follows.
     */
    private static void tickFrenzy(ServerLevel level, BossState state, ServerPlayer target) {
        WelveniaGoblinEntity gruk = state.boss;
        if (state.frenzyWindupTicks > 0) {
            gruk.getNavigation().stop();
            gruk.getLookControl().setLookAt(target, 48.0F, 48.0F);
            if (state.frenzyWindupTicks % 2 == 0) {
                spawnFrenzyTelegraph(level, gruk, state.frenzyWindupTicks);
            }
            state.frenzyWindupTicks--;
            if (state.frenzyWindupTicks <= 0) {
                state.frenzyStep = 1;
                state.frenzyStepTimer = 1;
            }
            return;
        }

        if (state.frenzyStep <= 0) {
            return;
        }
        gruk.getLookControl().setLookAt(target, 55.0F, 55.0F);
        gruk.getNavigation().moveTo(target, state.lastStand ? 1.82D : 1.62D);
        state.frenzyStepTimer--;
        if (state.frenzyStepTimer > 0) {
            return;
        }
        executeFrenzyHit(level, state, target, state.frenzyStep);
        if (state.frenzyStep >= 3) {
            state.frenzyStep = 0;
            state.frenzyStepTimer = 0;
            state.decisionDelayTicks = state.lastStand ? 6 : 10;
            gruk.getNavigation().stop();
        } else {
            state.frenzyStep++;
            state.frenzyStepTimer = state.lastStand ? 4 : 5;
        }
    }

    /**
     * The telegraph reaches farther as the windup runs out. At 16 ticks left it sits 1.35 blocks
     * ahead, and at 2 left it sits 1.35 + 14 × 0.055 = 2.12 blocks ahead. Its five points fan out
     * sideways.
     */
    private static void spawnFrenzyTelegraph(ServerLevel level, WelveniaGoblinEntity gruk, int remaining) {
        Vec3 forward = horizontal(gruk.getLookAngle());
        Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
        double reach = 1.35D + (16 - Math.min(16, remaining)) * 0.055D;
        for (int i = -2; i <= 2; i++) {
            Vec3 point = gruk.position().add(forward.scale(reach + Math.abs(i) * 0.28D)).add(side.scale(i * 0.58D)).add(0.0D, 0.15D, 0.0D);
            level.sendParticles(i == 0 ? ParticleTypes.FLAME : ParticleTypes.SMOKE, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Hits every living, non-spectator player in the level within 2.5 blocks vertically and inside
     * the flat reach and cone, not only the target. Steps 1 and 2 reach 3.55 blocks in a cone of
     * about 87 degrees. Step 3 reaches 4.55 blocks in a cone of about 106 degrees, with heavier
     * damage and knockback.
     */
    private static void executeFrenzyHit(ServerLevel level, BossState state, ServerPlayer target, int step) {
        WelveniaGoblinEntity gruk = state.boss;
        gruk.getLookControl().setLookAt(target, 60.0F, 60.0F);
        Vec3 forward = horizontal(gruk.getLookAngle());
        Vec3 visualPos = gruk.position().add(forward.scale(step == 3 ? 1.55D : 1.25D)).add(0.0D, 0.45D, 0.0D);
        spawnTransientVisual(level, visualPos, gruk.getYRot() + (step == 2 ? 180.0F : 0.0F), new ItemStack(Welvenia.GRUK_CLEAVER_SLASH_VISUAL.get()), step == 3 ? 10 : 7);
        level.playSound(null, gruk.getX(), gruk.getY(), gruk.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, step == 3 ? 1.15F : 0.78F, step == 3 ? 0.66F : (step == 2 ? 0.88F : 1.02F));

        double reach = step == 3 ? 4.55D : 3.55D;
        double minDot = step == 3 ? -0.28D : 0.05D;
        float damage = step == 3 ? (state.lastStand ? 14.5F : 12.0F) : (state.lastStand ? 8.0F : 6.5F);
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator() || Math.abs(player.getY() - gruk.getY()) > 2.5D) {
                continue;
            }
            Vec3 to = player.position().subtract(gruk.position());
            Vec3 flat = new Vec3(to.x, 0.0D, to.z);
            double dist = flat.length();
            if (dist > reach) {
                continue;
            }
            // A player standing exactly on the boss is counted as straight ahead, so the cone test
            // passes.
            Vec3 dir = dist < 0.001D ? forward : flat.normalize();
            if (forward.dot(dir) < minDot) {
                continue;
            }
            player.hurtServer(level, state.boss.damageSources().mobAttack(state.boss), damage);
            player.push(dir.x * (step == 3 ? 1.05D : 0.4D), step == 3 ? 0.28D : 0.08D, dir.z * (step == 3 ? 1.05D : 0.4D));
        }
        // Steps 1 and 2 lunge the boss 0.38 toward the target between hits, and step 3 ends with a
        // ground ring instead.
        if (step < 3) {
            Vec3 advance = horizontal(target.position().subtract(gruk.position()));
            gruk.setDeltaMovement(gruk.getDeltaMovement().add(advance.x * 0.38D, 0.03D, advance.z * 0.38D));
        } else {
            for (int i = 0; i < 18; i++) {
                double angle = Math.PI * 2.0D * i / 18.0D;
                double radius = 1.10D + (i % 3) * 0.38D;
                level.sendParticles(i % 2 == 0 ? ParticleTypes.CRIT : ParticleTypes.SMOKE, gruk.getX() + Math.cos(angle) * radius, gruk.getY() + 0.22D, gruk.getZ() + Math.sin(angle) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Guard lasts 42, 32 or 26 ticks by phase. Speed drops to 0.1, and the shield visual lives
     * exactly as long as the guard.
     */
    private static void startGuard(ServerLevel level, BossState state, ServerPlayer target) {
        state.guardTicks = state.lastStand ? 26 : (state.phase == 2 ? 32 : 42);
        state.guardCooldown = state.lastStand ? 112 : (state.phase == 2 ? 145 : 195);
        state.boss.getPersistentData().putInt(KEY_GUARD_TICKS, state.guardTicks);
        setAttribute(state.boss, Attributes.MOVEMENT_SPEED, 0.100D);
        state.boss.getNavigation().stop();
        state.boss.getLookControl().setLookAt(target, 45.0F, 45.0F);
        spawnTransientVisual(level, state.boss.position().add(horizontal(state.boss.getLookAngle()).scale(0.65D)), state.boss.getYRot(), new ItemStack(Welvenia.GRUK_SHIELD_FLASH_VISUAL.get()), state.guardTicks);
        level.sendParticles(ParticleTypes.POOF, state.boss.getX(), state.boss.getY() + 0.35D, state.boss.getZ(), 8, 0.35D, 0.12D, 0.35D, 0.0D);
    }

    /**
     * The mirror is rewritten after every decrement so modifyIncomingDamage sees the live value.
     * At the end, speed returns to the phase value. A target within 3.8 blocks is shield-bashed;
     * otherwise the boss falls back into a dirty retreat whatever that pattern's cooldown is.
     */
    private static void tickGuard(ServerLevel level, BossState state, ServerPlayer target) {
        WelveniaGoblinEntity gruk = state.boss;
        gruk.getLookControl().setLookAt(target, 35.0F, 35.0F);
        gruk.getNavigation().stop();
        state.guardTicks--;
        gruk.getPersistentData().putInt(KEY_GUARD_TICKS, state.guardTicks);
        if (state.guardTicks % 8 == 0) {
            Vec3 front = gruk.position().add(horizontal(gruk.getLookAngle()).scale(0.82D));
            level.sendParticles(ParticleTypes.CRIT, front.x, front.y + 0.85D, front.z, 3, 0.18D, 0.32D, 0.18D, 0.0D);
        }
        if (state.guardTicks <= 0) {
            gruk.getPersistentData().putInt(KEY_GUARD_TICKS, 0);
            setAttribute(gruk, Attributes.MOVEMENT_SPEED, state.lastStand ? 0.330D : (state.phase == 2 ? 0.305D : 0.285D));
            if (gruk.distanceTo(target) <= 3.8F) {
                shieldBash(level, state, target);
            } else {
                state.dirtyRetreatCooldown = 0;
                startDirtyRetreat(level, state, target);
            }
        }
    }

    /**
     * Called from modifyIncomingDamage, outside tickBoss, whenever a blocked hit comes from
     * behind. It does nothing if the guard has already ended. Otherwise it ends the guard and
     * restores speed. It also starts a 16-tick stagger, counts toward the grade and pushes the
     * next guard at least 100, 125 or 165 ticks away.
     */
    private static void breakGuardFromBehind(ServerLevel level, BossState state) {
        if (state.guardTicks <= 0) {
            return;
        }
        WelveniaGoblinEntity gruk = state.boss;
        state.guardTicks = 0;
        state.shieldChargeTicks = 0;
        state.followupSlashTicks = 0;
        state.guardBrokenStagger = 16;
        state.guardBreakCount++;
        state.guardCooldown = Math.max(state.guardCooldown, state.lastStand ? 100 : state.phase == 2 ? 125 : 165);
        gruk.getPersistentData().putInt(KEY_GUARD_TICKS, 0);
        setAttribute(gruk, Attributes.MOVEMENT_SPEED, state.lastStand ? 0.330D : (state.phase == 2 ? 0.305D : 0.285D));
        gruk.getNavigation().stop();
        level.playSound(null, gruk.getX(), gruk.getY(), gruk.getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.0F, 0.72F);
        for (int i = 0; i < 14; i++) {
            double angle = Math.PI * 2.0D * i / 14.0D;
            level.sendParticles(i % 2 == 0 ? ParticleTypes.CRIT : ParticleTypes.POOF, gruk.getX() + Math.cos(angle) * 0.85D, gruk.getY() + 0.75D, gruk.getZ() + Math.sin(angle) * 0.85D, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Raises speed to 0.38, 0.42 or 0.46 by phase and starts pathing toward the target.
     * tickShieldCharge restores the normal speed.
     */
    private static void startShieldCharge(BossState state, ServerPlayer target) {
        state.shieldChargeTicks = state.lastStand ? 23 : (state.phase == 2 ? 21 : 17);
        setAttribute(state.boss, Attributes.MOVEMENT_SPEED, state.lastStand ? 0.460D : (state.phase == 2 ? 0.420D : 0.380D));
        state.boss.getNavigation().moveTo(target, state.lastStand ? 1.68D : (state.phase == 2 ? 1.55D : 1.35D));
    }

    /**
     * Re-paths toward the target every tick. Reaching 2.7 blocks ends the charge with a
     * shieldBash. If the timer runs out first, only the speed is restored.
     */
    private static void tickShieldCharge(ServerLevel level, BossState state, ServerPlayer target) {
        WelveniaGoblinEntity gruk = state.boss;
        state.shieldChargeTicks--;
        gruk.getLookControl().setLookAt(target, 45.0F, 45.0F);
        gruk.getNavigation().moveTo(target, state.lastStand ? 1.68D : (state.phase == 2 ? 1.55D : 1.35D));
        if (state.shieldChargeTicks % 3 == 0) {
            level.sendParticles(ParticleTypes.POOF, gruk.getX(), gruk.getY() + 0.15D, gruk.getZ(), 3, 0.20D, 0.05D, 0.20D, 0.0D);
        }
        if (gruk.distanceTo(target) <= 2.7F) {
            state.shieldChargeTicks = 0;
            gruk.getNavigation().stop();
            setAttribute(gruk, Attributes.MOVEMENT_SPEED, state.lastStand ? 0.330D : (state.phase == 2 ? 0.305D : 0.285D));
            shieldBash(level, state, target);
        } else if (state.shieldChargeTicks <= 0) {
            setAttribute(gruk, Attributes.MOVEMENT_SPEED, state.lastStand ? 0.330D : (state.phase == 2 ? 0.305D : 0.285D));
        }
    }

    /**
     * Does nothing beyond 4.2 blocks. A bash knocks the target back hard (1.45 horizontally) and
     * always chains into a dirty retreat, so guard and charge both end with Gruk backing away.
     */
    private static void shieldBash(ServerLevel level, BossState state, ServerPlayer target) {
        if (target == null || state.boss.distanceTo(target) > 4.2F) {
            return;
        }
        Vec3 push = horizontal(target.position().subtract(state.boss.position()));
        target.hurtServer(level, state.boss.damageSources().mobAttack(state.boss), state.lastStand ? 7.0F : (state.phase == 2 ? 6.0F : 4.5F));
        target.push(push.x * 1.45D, 0.30D, push.z * 1.45D);
        level.sendParticles(ParticleTypes.POOF, target.getX(), target.getY() + 0.35D, target.getZ(), 10, 0.42D, 0.16D, 0.42D, 0.02D);
        spawnTransientVisual(level, target.position().add(0.0D, 0.15D, 0.0D), state.boss.getYRot(), new ItemStack(Welvenia.GRUK_SHIELD_FLASH_VISUAL.get()), 7);
        state.followupSlashTicks = 0;
        state.slashCooldown = Math.max(state.slashCooldown, 26);
        state.dirtyRetreatCooldown = 0;
        state.cheapTricksUsed++;
        startDirtyRetreat(level, state, target);
    }

    /**
     * The windup is 14, 10 or 8 ticks. A random side is picked for the decoy circle.
     */
    private static void startBombWindup(BossState state) {
        state.bombWindupTicks = state.lastStand ? 8 : (state.phase == 2 ? 10 : 14);
        state.bombCooldown = state.lastStand ? 52 : (state.phase == 2 ? 68 : 106);
        state.bombDecoySide = state.boss.getRandom().nextBoolean() ? 1 : -1;
        state.bombDecoyShown = false;
        state.boss.getNavigation().stop();
    }

    /**
     * Shows a decoy landing circle 3 blocks to one side of the predicted spot, then the real
     * circle, then throws. The side is perpendicular to the target's movement, or to the
     * boss-to-target line when the target moves less than 0.1 blocks per tick.
     */
    private static void tickBombWindup(ServerLevel level, BossState state, ServerPlayer target) {
        WelveniaGoblinEntity gruk = state.boss;
        gruk.getNavigation().stop();
        gruk.getLookControl().setLookAt(target, 42.0F, 42.0F);
        double predictionTicks = state.lastStand ? 7.0D : (state.phase == 2 ? 5.0D : 3.5D);
        Vec3 aim = predictedTargetPosition(target, predictionTicks);
        Vec3 velocity = target.getDeltaMovement();
        Vec3 motionFlat = new Vec3(velocity.x, 0.0D, velocity.z);
        Vec3 sideways;
        if (motionFlat.lengthSqr() < 0.01D) {
            Vec3 fallback = horizontal(target.position().subtract(gruk.position()));
            sideways = new Vec3(-fallback.z, 0.0D, fallback.x);
        } else {
            Vec3 move = motionFlat.normalize();
            sideways = new Vec3(-move.z, 0.0D, move.x);
        }
        // The decoy appears once, on the first windup tick, since each start value (14, 10, 8)
        // already meets its threshold (10, 7, 6).
        if (!state.bombDecoyShown && state.bombWindupTicks >= (state.lastStand ? 6 : (state.phase == 2 ? 7 : 10))) {
            state.bombDecoyShown = true;
            spawnDecoyBombTelegraph(level, aim.add(sideways.scale(3.0D * state.bombDecoySide)).add(0.0D, 0.05D, 0.0D), state.lastStand ? 1.78D : 1.54D);
        }
        // Example in phase 1: the real circle appears when the counter reads 6, 4 and 2, and the
        // bomb flies when the counter drops from 1 to 0.
        if (state.bombWindupTicks <= (state.lastStand ? 5 : (state.phase == 2 ? 6 : 7)) && state.bombWindupTicks % 2 == 0) {
            spawnBombTelegraph(level, aim.add(0.0D, 0.05D, 0.0D), state.lastStand ? 1.72D : (state.phase == 2 ? 1.60D : 1.38D));
        }
        if (state.bombWindupTicks % 3 == 0) {
            level.sendParticles(ParticleTypes.SMOKE, gruk.getX(), gruk.getY() + 1.35D, gruk.getZ(), 4, 0.22D, 0.12D, 0.22D, 0.01D);
        }
        state.bombWindupTicks--;
        // Phase 1 throws one bomb, phase 2 adds one 1.8 blocks to the side, and the last stand
        // adds two at ±2.25.
        if (state.bombWindupTicks <= 0) {
            throwBomb(level, state, target, 0.0D);
            if (state.lastStand) {
                throwBomb(level, state, target, 2.25D);
                throwBomb(level, state, target, -2.25D);
            } else if (state.phase == 2) {
                throwBomb(level, state, target, 1.80D);
            }
            state.decisionDelayTicks = state.lastStand ? 5 : (state.phase == 2 ? 7 : 10);
        }
    }

    /**
     * Aims at the predicted spot 0.3 blocks up, shifted sideways by side, launching from 1.45
     * blocks above the boss's feet. Horizontal speed is 0.34 + 0.018 per block of flat distance,
     * capped at 0.62. Vertical speed is 0.33 + 0.012 per block, capped at +0.19. At 10 blocks that
     * gives 0.52 horizontal and 0.45 vertical.
     */
    private static void throwBomb(ServerLevel level, BossState state, ServerPlayer target, double side) {
        Vec3 start = state.boss.position().add(0.0D, 1.45D, 0.0D);
        double predictionTicks = state.lastStand ? 7.0D : (state.phase == 2 ? 5.0D : 3.5D);
        Vec3 aim = predictedTargetPosition(target, predictionTicks).add(0.0D, 0.30D, 0.0D);
        Vec3 toAim = aim.subtract(start);
        Vec3 flatAim = new Vec3(toAim.x, 0.0D, toAim.z);
        if (Math.abs(side) > 0.001D && flatAim.lengthSqr() > 0.001D) {
            Vec3 sideways = new Vec3(-flatAim.z, 0.0D, flatAim.x).normalize().scale(side);
            aim = aim.add(sideways);
            toAim = aim.subtract(start);
            flatAim = new Vec3(toAim.x, 0.0D, toAim.z);
        }
        spawnBombTelegraph(level, aim, state.lastStand ? 1.72D : (state.phase == 2 ? 1.58D : 1.38D));
        WelveniaGrukBombEntity bomb = new WelveniaGrukBombEntity(Welvenia.GRUK_BOMB_ENTITY.get(), level);
        bomb.setItem(new ItemStack(Welvenia.GRUK_BOMB_VISUAL.get()));
        bomb.setPos(start.x, start.y, start.z);
        // The floor of 1 keeps launch speed from shrinking toward zero for very close targets.
        double flatDistance = Math.max(1.0D, flatAim.length());
        Vec3 launchVector = flatAim.normalize().scale(Math.min(0.62D, 0.34D + flatDistance * 0.018D));
        bomb.setDeltaMovement(launchVector.x, 0.33D + Math.min(0.19D, flatDistance * 0.012D), launchVector.z);
        // The values passed to configureBomb grow or shrink with the phase: 42/36/32, 9/11/12 and
        // 3.25/3.6/3.8 for phase 1, phase 2 and the last stand.
        bomb.configureBomb(state.lastStand ? 32 : (state.phase == 2 ? 36 : 42), state.lastStand ? 12.0F : (state.phase == 2 ? 11.0F : 9.0F), state.lastStand ? 3.8D : (state.phase == 2 ? 3.6D : 3.25D));
        bomb.setCombatOwner(state.boss);
        level.addFreshEntity(bomb);
        state.bombsThrown++;
    }

    /**
     * Leads the target by its horizontal velocity times ticks, capped at 4 blocks, and never leads
     * vertically. Example: 0.3 blocks per tick over 7 ticks gives 2.1 blocks, while 0.8 over 7
     * would be 5.6 and is capped to 4.
     */
    private static Vec3 predictedTargetPosition(ServerPlayer target, double ticks) {
        Vec3 velocity = target.getDeltaMovement();
        Vec3 horizontalVelocity = new Vec3(velocity.x, 0.0D, velocity.z);
        double maxLead = 4.0D;
        Vec3 lead = horizontalVelocity.scale(ticks);
        if (lead.length() > maxLead) {
            lead = lead.normalize().scale(maxLead);
        }
        return target.position().add(lead);
    }

    /**
     * Same 14-point ring as the real telegraph, but drawn only with smoke (large every 4th point),
     * whereas the real ring uses flame every 3rd point.
     */
    private static void spawnDecoyBombTelegraph(ServerLevel level, Vec3 center, double radius) {
        for (int i = 0; i < 14; i++) {
            double angle = Math.PI * 2.0D * i / 14.0D;
            double px = center.x + Math.cos(angle) * radius;
            double pz = center.z + Math.sin(angle) * radius;
            level.sendParticles(i % 4 == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE, px, center.y + 0.06D, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void spawnBombTelegraph(ServerLevel level, Vec3 center, double radius) {
        for (int i = 0; i < 14; i++) {
            double angle = Math.PI * 2.0D * i / 14.0D;
            double px = center.x + Math.cos(angle) * radius;
            double pz = center.z + Math.sin(angle) * radius;
            level.sendParticles(i % 3 == 0 ? ParticleTypes.FLAME : ParticleTypes.SMOKE, px, center.y + 0.08D, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * The windup is 20, 15 or 12 ticks. The horn visual outlasts it by 5 ticks.
     */
    private static void startCommandWindup(ServerLevel level, BossState state, ServerPlayer target) {
        state.commandWindupTicks = state.lastStand ? 12 : (state.phase == 2 ? 15 : 20);
        state.commandCooldown = state.lastStand ? 145 : (state.phase == 2 ? 185 : 275);
        state.boss.getNavigation().stop();
        state.boss.getLookControl().setLookAt(target, 35.0F, 35.0F);
        spawnTransientVisual(level, state.boss.position().add(0.0D, 1.75D, 0.0D), state.boss.getYRot(), new ItemStack(Welvenia.GRUK_COMMAND_HORN_VISUAL.get()), state.commandWindupTicks + 5);
    }

    /**
     * A pulse ring every 3 ticks with a radius of 1.2 + (20 - remaining) × 0.05. At 18 remaining
     * that is 1.3, and at 3 it is 2.05. The summon happens when the counter reaches 0.
     */
    private static void tickCommandWindup(ServerLevel level, BossState state, ServerPlayer target) {
        WelveniaGoblinEntity gruk = state.boss;
        gruk.getNavigation().stop();
        gruk.getLookControl().setLookAt(target, 35.0F, 35.0F);
        if (state.commandWindupTicks % 3 == 0) {
            spawnCommandPulse(level, gruk.position().add(0.0D, 0.25D, 0.0D), 1.20D + (20 - state.commandWindupTicks) * 0.05D);
        }
        state.commandWindupTicks--;
        if (state.commandWindupTicks <= 0) {
            summonMinions(level, state, target);
            state.decisionDelayTicks = state.lastStand ? 5 : 9;
        }
    }

    private static void spawnCommandPulse(ServerLevel level, Vec3 center, double radius) {
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * 2.0D * i / 12.0D;
            level.sendParticles(i % 2 == 0 ? ParticleTypes.SMOKE : ParticleTypes.POOF, center.x + Math.cos(angle) * radius, center.y + 0.0D + (i % 3) * 0.08D, center.z + Math.sin(angle) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Spawns min(desired, cap - nearby) minions, never below zero. Example in phase 1 at alert 2:
     * cap 7, desired 3, and with 5 minions nearby 2 are spawned. Existing minions are always
     * retargeted first, but minionCalls only rises when at least one spawns.
     */
    private static void summonMinions(ServerLevel level, BossState state, ServerPlayer target) {
        int nearby = countMinions(level, state.boss.position(), 24.0D);
        int cap = getMinionCap(state);
        int desired = state.lastStand ? 3 : (state.phase == 2 ? 3 : 2);
        if (state.alertLevel >= 2) {
            desired++;
        }
        int spawnCount = Math.max(0, Math.min(desired, cap - nearby));
        orderExistingMinions(level, state, target);
        if (spawnCount <= 0) {
            return;
        }
        state.minionCalls++;
        level.playSound(null, state.boss.getX(), state.boss.getY(), state.boss.getZ(), SoundEvents.PILLAGER_CELEBRATE, SoundSource.HOSTILE, state.lastStand ? 1.05F : 0.78F, state.lastStand ? 0.66F : 0.82F);
        for (int i = 0; i < spawnCount; i++) {
            // Angles are spread evenly with up to 0.8 radians of random jitter, and radii fall
            // between 2.5 and 4.3 blocks.
            double angle = Math.PI * 2.0D * i / Math.max(1, spawnCount) + Math.random() * 0.8D;
            double radius = 2.5D + Math.random() * 1.8D;
            Vec3 pos = state.boss.position().add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            int type;
            // minionSerial carries over between calls in one encounter. In the last stand, serials
            // 0 to 5 give types 2, 1, 0, 0, 1, 0. In phase 2 every third minion is type 2, and in
            // phase 1 every fourth (serial % 4 == 3).
            if (state.lastStand) {
                int roll = state.minionSerial++ % 6;
                type = roll == 0 ? 2 : (roll == 1 || roll == 4 ? 1 : 0);
            } else if (state.phase == 2) {
                type = (state.minionSerial++ % 3) == 0 ? 2 : 0;
            } else {
                int roll = state.minionSerial++ % 4;
                type = roll == 3 ? 2 : 0;
            }
            spawnGrukMinion(level, state, target, pos, type, state.phase == 2 || state.lastStand || state.alertLevel >= 2);
        }
    }

    /**
     * The minion tag is written before addFreshEntity, so counts and searches see the minion right
     * away. The rally lasts 105, 140 or 180 ticks by phase.
     */
    private static WelveniaGoblinEntity spawnGrukMinion(ServerLevel level, BossState state, ServerPlayer target, Vec3 pos, int type, boolean elite) {
        WelveniaGoblinEntity minion = new WelveniaGoblinEntity(Welvenia.GOBLIN_ENTITY.get(), level);
        minion.setPos(pos.x, pos.y, pos.z);
        minion.getPersistentData().putBoolean(KEY_GRUK_MINION, true);
        minion.configureCombatRole(type, elite);
        minion.rallyFromBoss(state.lastStand ? 180 : (state.phase == 2 ? 140 : 105));
        if (target != null) {
            minion.setTarget(target);
        }
        level.addFreshEntity(minion);
        level.sendParticles(type == 2 ? ParticleTypes.CLOUD : ParticleTypes.POOF, pos.x, pos.y + 0.25D, pos.z, type == 2 ? 12 : 8, 0.35D, 0.10D, 0.35D, 0.0D);
        return minion;
    }

    /**
     * Retargets and re-rallies every tagged minion in the boss's box inflated by 24. With a null
     * target it does nothing.
     */
    private static void orderExistingMinions(ServerLevel level, BossState state, ServerPlayer target) {
        if (target == null) {
            return;
        }
        AABB box = state.boss.getBoundingBox().inflate(24.0D);
        List<WelveniaGoblinEntity> minions = level.getEntitiesOfClass(WelveniaGoblinEntity.class, box, entity -> entity.isAlive() && entity.getPersistentData().getBooleanOr(KEY_GRUK_MINION, false));
        for (WelveniaGoblinEntity minion : minions) {
            minion.setTarget(target);
            minion.rallyFromBoss(state.lastStand ? 180 : (state.phase == 2 ? 140 : 105));
        }
    }

    /**
     * The windup is 8, 6 or 5 ticks, and the cooldown is set at the start.
     */
    private static void startSlashWindup(BossState state) {
        state.slashWindupTicks = state.lastStand ? 5 : (state.phase == 2 ? 6 : 8);
        state.slashCooldown = state.lastStand ? 30 : (state.phase == 2 ? 26 : 34);
        state.boss.getNavigation().stop();
    }

    private static void tickSlashWindup(ServerLevel level, BossState state, ServerPlayer target) {
        WelveniaGoblinEntity gruk = state.boss;
        gruk.getNavigation().stop();
        gruk.getLookControl().setLookAt(target, 42.0F, 42.0F);
        spawnSlashTelegraph(level, gruk, false, state.slashWindupTicks);
        state.slashWindupTicks--;
        if (state.slashWindupTicks <= 0) {
            cleaverSlash(level, state, target, false);
        }
    }

    /**
     * Draws only on even remaining values. Points are spread evenly from -62 to +62 degrees (15.5
     * degrees apart for 9 points). The drawn reach of 2.85 or 3.35 is a little shorter than the
     * hit reach of 3.45 or 4.15.
     */
    private static void spawnSlashTelegraph(ServerLevel level, WelveniaGoblinEntity gruk, boolean heavy, int remaining) {
        if (remaining % 2 != 0) {
            return;
        }
        Vec3 forward = horizontal(gruk.getLookAngle());
        Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
        double reach = heavy ? 3.35D : 2.85D;
        int points = heavy ? 11 : 9;
        for (int i = 0; i < points; i++) {
            double angleDeg = -62.0D + 124.0D * (points <= 1 ? 0.5D : (double) i / (points - 1));
            double radians = Math.toRadians(angleDeg);
            Vec3 dir = forward.scale(Math.cos(radians)).add(side.scale(Math.sin(radians)));
            Vec3 point = gruk.position().add(dir.scale(reach)).add(0.0D, 0.18D, 0.0D);
            level.sendParticles(heavy ? ParticleTypes.CRIT : ParticleTypes.SMOKE, point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Like executeFrenzyHit, it hits every eligible player in the level, not only the target. A
     * light slash needs a dot of at least 0.05 (about 87 degrees). A heavy one accepts -0.2 (about
     * 101 degrees) and deals 9, 12 or 13.5 by phase.
     */
    private static void cleaverSlash(ServerLevel level, BossState state, ServerPlayer target, boolean heavy) {
        WelveniaGoblinEntity gruk = state.boss;
        Vec3 forward = horizontal(gruk.getLookAngle());
        Vec3 visualPos = gruk.position().add(forward.scale(1.35D)).add(0.0D, 0.45D, 0.0D);
        spawnTransientVisual(level, visualPos, gruk.getYRot(), new ItemStack(Welvenia.GRUK_CLEAVER_SLASH_VISUAL.get()), heavy ? 10 : 7);
        double reach = heavy ? 4.15D : 3.45D;
        float damage = heavy ? (state.lastStand ? 13.5F : (state.phase == 2 ? 12.0F : 9.0F)) : (state.lastStand ? 8.5F : (state.phase == 2 ? 7.5F : 5.5F));
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator() || Math.abs(player.getY() - gruk.getY()) > 2.5D) {
                continue;
            }
            Vec3 to = player.position().subtract(gruk.position());
            Vec3 flat = new Vec3(to.x, 0.0D, to.z);
            double dist = flat.length();
            if (dist > reach) {
                continue;
            }
            Vec3 dir = dist < 0.001D ? forward : flat.normalize();
            if (forward.dot(dir) < (heavy ? -0.2D : 0.05D)) {
                continue;
            }
            player.hurtServer(level, state.boss.damageSources().mobAttack(state.boss), damage);
            player.push(dir.x * (heavy ? 0.82D : 0.42D), heavy ? 0.22D : 0.10D, dir.z * (heavy ? 0.82D : 0.42D));
        }
        if (heavy) {
            for (int i = 0; i < 14; i++) {
                double angle = Math.PI * 2.0D * i / 14.0D;
                level.sendParticles(i % 2 == 0 ? ParticleTypes.CRIT : ParticleTypes.SMOKE, visualPos.x + Math.cos(angle) * 1.20D, visualPos.y + 0.15D, visualPos.z + Math.sin(angle) * 1.20D, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * While the music is active, each call only counts down. When the count is used up, the track
     * is sent to every living non-spectator within 60 blocks, at that player's position. A player
     * who arrives mid-cycle hears it only at the next resend, 670 ticks later.
     */
    private static void startOrRefreshBattleMusic(ServerLevel level, BossState state) {
        if (state.battleMusicActive && state.battleMusicTicks > 0) {
            state.battleMusicTicks--;
            return;
        }
        Holder<SoundEvent> music = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(WelveniaSounds.GRUK_BATTLE.get());
        double maxDistSq = GRUK_BATTLE_MUSIC_STOP_RADIUS * GRUK_BATTLE_MUSIC_STOP_RADIUS;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator() || player.distanceToSqr(state.boss) > maxDistSq) {
                continue;
            }
            player.connection.send(new ClientboundSoundPacket(music, SoundSource.MUSIC, player.getX(), player.getY(), player.getZ(), 1.0F, 1.0F, level.getRandom().nextLong()));
        }
        state.battleMusicTicks = GRUK_BATTLE_MUSIC_REPLAY_TICKS;
        state.battleMusicActive = true;
    }

    /**
     * Sends the stop packet only if music was marked as playing, then clears the countdown so the
     * next start plays at once.
     */
    private static void stopBattleMusic(ServerLevel level, BossState state) {
        if (!state.battleMusicActive) {
            return;
        }
        double maxDistSq = GRUK_BATTLE_MUSIC_STOP_RADIUS * GRUK_BATTLE_MUSIC_STOP_RADIUS;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(state.boss) <= maxDistSq) {
                // Stops by GRUK_BATTLE_MUSIC_ID while playback uses WelveniaSounds.GRUK_BATTLE.
                // Both must name the same sound or the stop has no effect. Only players within 60
                // blocks at this moment are stopped.
                player.connection.send(new ClientboundStopSoundPacket(GRUK_BATTLE_MUSIC_ID, SoundSource.MUSIC));
            }
        }
        state.battleMusicActive = false;
        state.battleMusicTicks = 0;
    }

    /**
     * Minions are cleared around the boss's current position before the teleport, so those near
     * the old fight spot go. Stats, health, counters, cooldowns and the bar then return to their
     * spawn values.
     */
    private static void resetEncounter(ServerLevel level, BossState state, boolean teleportHome) {
        WelveniaGoblinEntity gruk = state.boss;
        stopBattleMusic(level, state);
        clearActionWindups(state);
        clearMinions(level, gruk.position(), 36.0D);
        gruk.getNavigation().stop();
        gruk.setTarget(null);
        gruk.setDeltaMovement(0.0D, 0.0D, 0.0D);
        gruk.setPos(state.homePosition.x, state.homePosition.y, state.homePosition.z);
        setAttribute(gruk, Attributes.MOVEMENT_SPEED, 0.285D);
        setAttribute(gruk, Attributes.ATTACK_DAMAGE, 5.6D + state.alertLevel * 0.30D);
        setAttribute(gruk, Attributes.ARMOR, 7.5D + state.alertLevel * 0.55D);
        setAttribute(gruk, Attributes.KNOCKBACK_RESISTANCE, 0.35D);
        gruk.setHealth(gruk.getMaxHealth());
        state.phase = 1;
        state.lastStand = false;
        state.lastPattern = PATTERN_NONE;
        state.idleTicks = 0;
        state.minionSerial = 0;
        state.encounterTicks = 0;
        state.guardBreakCount = 0;
        state.bombsThrown = 0;
        state.minionCalls = 0;
        state.openingGuardsSpawned = false;
        state.frenzyCooldown = 190;
        state.dirtyRetreatCooldown = 58;
        state.feintCooldown = 145;
        state.healPunishCooldown = 92;
        state.pocketSandCooldown = 72;
        state.backstabCooldown = 92;
        state.panicScuttleCooldown = 48;
        state.panicPoseTicks = 0;
        state.bombCooldown = Math.max(42, 74 - state.alertLevel * 7);
        state.commandCooldown = Math.max(78, 138 - state.alertLevel * 15);
        state.guardCooldown = 108;
        state.slashCooldown = 34;
        state.healPunishWindowGain = 0.0F;
        state.healPunishWindowTicks = 0;
        state.bodyguardRedirectCooldown = 0;
        state.lastTargetHealth = -1.0F;
        state.lastTargetId = null;
        state.cheapTricksUsed = 0;
        // The longer 45-tick delay follows a leash reset, and 30 ticks follow an idle reset.
        state.openingDelay = teleportHome ? 45 : 30;
        state.bossBar.setColor(BossEvent.BossBarColor.GREEN);
        state.bossBar.setName(WelveniaText.component("고블린 약탈대장 그룩"));
        state.bossBar.setProgress(1.0F);
    }

    /**
     * Uses a cube rather than a sphere, so tagged minions up to 36 blocks along each axis are
     * removed. discard removes them without a death.
     */
    private static void clearMinions(ServerLevel level, Vec3 center, double radius) {
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius, center.z + radius);
        List<WelveniaGoblinEntity> minions = level.getEntitiesOfClass(WelveniaGoblinEntity.class, box, entity -> entity.isAlive() && entity.getPersistentData().getBooleanOr(KEY_GRUK_MINION, false));
        for (WelveniaGoblinEntity minion : minions) {
            minion.discard();
        }
    }

    /**
     * Zeroes every action timer and mirror key and stops pathing. It does not touch cooldowns or
     * the speed attribute, so callers that may interrupt a guard (enterPhaseTwo, enterLastStand,
     * resetEncounter) set movement speed themselves afterwards.
     */
    private static void clearActionWindups(BossState state) {
        state.guardTicks = 0;
        state.shieldChargeTicks = 0;
        state.followupSlashTicks = 0;
        state.frenzyWindupTicks = 0;
        state.frenzyStep = 0;
        state.frenzyStepTimer = 0;
        state.commandWindupTicks = 0;
        state.bombWindupTicks = 0;
        state.bombDecoyShown = false;
        state.slashWindupTicks = 0;
        state.healPunishWindupTicks = 0;
        state.dirtyRetreatTicks = 0;
        state.dirtyRetreatBombThrown = false;
        state.feintTicks = 0;
        state.pocketSandTicks = 0;
        state.backstabTicks = 0;
        state.backstabSide = 1;
        state.panicPoseTicks = 0;
        state.guardBrokenStagger = 0;
        state.decisionDelayTicks = 0;
        state.boss.getPersistentData().putInt(KEY_GUARD_TICKS, 0);
        state.boss.getPersistentData().putInt(KEY_DIRTY_TRICK_TICKS, 0);
        state.boss.getPersistentData().putInt(KEY_FEIGN_TICKS, 0);
        state.boss.getPersistentData().putInt(KEY_POCKET_SAND_TICKS, 0);
        state.boss.getPersistentData().putInt(KEY_BACKSTAB_TICKS, 0);
        state.boss.getNavigation().stop();
    }

    /**
     * Spawns a display-only entity holding the item, turned to yRot, and passes the lifetime in
     * ticks to setVisualLifetime.
     */
    private static void spawnTransientVisual(ServerLevel level, Vec3 pos, float yRot, ItemStack stack, int lifetimeTicks) {
        WelveniaStaticVisualEntity visual = new WelveniaStaticVisualEntity(Welvenia.GRUK_VISUAL_ENTITY.get(), level);
        visual.setItem(stack);
        visual.setPos(pos.x, pos.y, pos.z);
        visual.setYRot(yRot);
        visual.setVisualLifetime(lifetimeTicks);
        level.addFreshEntity(visual);
    }

    /**
     * Only players in this level are checked. Players within 42 blocks are added to the bar and
     * those farther out are removed.
     */
    private static void updateBossBarPlayers(ServerLevel level, BossState state) {
        for (ServerPlayer player : level.players()) {
            if (player.distanceTo(state.boss) <= 42.0F) {
                state.bossBar.addPlayer(player);
            } else {
                state.bossBar.removePlayer(player);
            }
        }
    }

    /**
     * Counts tagged living minions in a cube of side 2 × radius. With radius 24 that includes
     * corners up to about 41.6 blocks away.
     */
    private static int countMinions(ServerLevel level, Vec3 center, double radius) {
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius, center.x + radius, center.y + radius, center.z + radius);
        return level.getEntitiesOfClass(WelveniaGoblinEntity.class, box, entity -> entity.getPersistentData().getBooleanOr(KEY_GRUK_MINION, false) && entity.isAlive()).size();
    }

    /**
     * Skips spectators and dead players. The distance test is inclusive, so of equally near
     * players the later one in the list wins. Returns null when nobody is within the radius.
     */
    private static ServerPlayer nearestPlayer(ServerLevel level, Vec3 center, double radius) {
        ServerPlayer best = null;
        double bestDist = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !player.isAlive()) {
                continue;
            }
            double dist = player.position().distanceToSqr(center);
            if (dist <= bestDist) {
                bestDist = dist;
                best = player;
            }
        }
        return best;
    }

    /**
     * Casts without a check, so it is only for entities on the server side.
     */
    private static ServerLevel levelOf(LivingEntity entity) {
        return (ServerLevel) entity.level();
    }

    /**
     * Drops Y and normalizes. Vectors with a flat length under 0.01 become +Z, so callers always
     * get a unit vector.
     */
    private static Vec3 horizontal(Vec3 vec) {
        Vec3 flat = new Vec3(vec.x, 0.0D, vec.z);
        if (flat.lengthSqr() < 0.0001D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return flat.normalize();
    }

    /**
     * Changes only the base value, and silently does nothing if the entity lacks the attribute.
     */
    private static void setAttribute(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Music and minion cleanup need a server level. Bar removal reaches every player on the bar,
     * in any level.
     */
    private static void cleanupState(BossState state) {
        if (state.boss.level() instanceof ServerLevel level) {
            stopBattleMusic(level, state);
            clearMinions(level, state.boss.position(), 36.0D);
            for (ServerPlayer player : level.players()) {
                state.bossBar.removePlayer(player);
            }
        }
        state.bossBar.removeAllPlayers();
    }

    /**
     * Mutable per-boss record, changed only by this class's static methods. All timers and
     * cooldowns are in ticks.
     */
    private static final class BossState {
        private final WelveniaGoblinEntity boss;
        private final ServerBossEvent bossBar;
        /**
         * Leash anchor checked against 38 blocks every tick, and the teleport target for
         * resetEncounter.
         */
        private final Vec3 homePosition;
        private final int alertLevel;
        /**
         * 1 until half health, then 2. lastStand is a separate flag set at 20% health and is only
         * checked alongside phase.
         */
        private int phase = 1;
        private boolean lastStand;
        private int lastPattern = PATTERN_NONE;
        /**
         * Consecutive ticks with no player within 40 blocks. A reset happens at 180.
         */
        private int idleTicks;
        private boolean battleMusicActive;
        private int battleMusicTicks;

        private int bombCooldown;
        private int commandCooldown;
        private int guardCooldown;
        private int slashCooldown;
        private int frenzyCooldown;
        private int dirtyRetreatCooldown;
        private int feintCooldown;
        private int healPunishCooldown;
        private int pocketSandCooldown;
        private int backstabCooldown;
        private int panicScuttleCooldown;
        /**
         * Pose timer from panicScuttle, mirrored into KEY_DIRTY_TRICK_TICKS by tickCooldowns.
         */
        private int panicPoseTicks;
        /**
         * Ticks until modifyIncomingDamage may pass another hit to a minion. Each redirect sets it
         * to 18.
         */
        private int bodyguardRedirectCooldown;
        /**
         * A pause after an action during which the boss only repositions. No new pattern or heal
         * punish starts until it reaches 0.
         */
        private int decisionDelayTicks;
        private int openingDelay;
        /**
         * Ticks with a target since spawn or the last reset. encounterGrade and the death summary
         * use it.
         */
        private int encounterTicks;
        private int guardBreakCount;
        private int bombsThrown;
        private int minionCalls;
        private boolean openingGuardsSpawned;
        private int guardTicks;
        private int guardBrokenStagger;
        private int shieldChargeTicks;
        private int followupSlashTicks;
        private int frenzyWindupTicks;
        /**
         * 0 when no frenzy is running, otherwise the index (1 to 3) of the next hit.
         */
        private int frenzyStep;
        private int frenzyStepTimer;
        private int commandWindupTicks;
        private int bombWindupTicks;
        /**
         * ±1, the side of the predicted spot where the decoy circle appears.
         */
        private int bombDecoySide = 1;
        private boolean bombDecoyShown;
        private int slashWindupTicks;
        private int healPunishWindupTicks;
        private int dirtyRetreatTicks;
        private boolean dirtyRetreatBombThrown;
        private int feintTicks;
        private int pocketSandTicks;
        private int backstabTicks;
        private int backstabSide = 1;
        private UUID lastTargetId;
        /**
         * -1 after a reset. observeTargetRecovery only adds to the gain when this is at least 0.
         */
        private float lastTargetHealth = -1.0F;
        /**
         * Health the target regained in the current 32-tick window. 3.5 or more allows a heal
         * punish.
         */
        private float healPunishWindowGain;
        private int healPunishWindowTicks;
        /**
         * Counts dirty tricks for the death summary. Some actions add to it even though they are
         * not dirty tricks in the pattern list, such as each shield bash and each bodyguard
         * redirect.
         */
        private int cheapTricksUsed;
        /**
         * Drives the repeating minion type cycle in summonMinions. It resets to 0 with the
         * encounter.
         */
        private int minionSerial;

        private BossState(WelveniaGoblinEntity boss, ServerBossEvent bossBar, Vec3 homePosition, int alertLevel) {
            this.boss = boss;
            this.bossBar = bossBar;
            this.homePosition = homePosition;
            this.alertLevel = alertLevel;
        }
    }
}
