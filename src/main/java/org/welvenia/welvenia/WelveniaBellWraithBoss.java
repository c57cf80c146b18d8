/*
 * Runs a server-side boss fight for a wraith entity: it spawns the boss, drives its per-tick
 * combat AI, scales incoming damage while the boss is phased, drops loot on death, and tears down
 * the fight when the boss is removed. A static map keyed by entity UUID holds one BossState per
 * managed boss. tickFromPlayer is called once per player, but it advances each level at most once
 * per game tick: it first adopts unmanaged boss entities and then ticks or discards every managed
 * state in that level. Casts, the expanding bell wave, cooldowns and battle music are counters in
 * BossState that advance one step per tick, so each attack plays out over many ticks.
 */
package org.welvenia.welvenia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WelveniaBellWraithBoss {

    private static final String KEY_BOSS        = "welvenia_belltower_wraith_boss";
    private static final String KEY_ECHO        = "welvenia_belltower_memory_echo";
    private static final String KEY_PHASED      = "welvenia_belltower_phased_ticks";
    private static final String KEY_CAST        = "welvenia_belltower_cast";
    private static final String KEY_PHASE       = "welvenia_belltower_phase";

    /**
     * Cast codes are kept in BossState.castType and mirrored onto the entity through setCastState;
     * CAST_NONE is the only state in which tickBoss picks a new attack.
     */
    private static final int CAST_NONE      = 0;
    private static final int CAST_BELL      = 1;
    private static final int CAST_SOUL_STEP = 2;
    private static final int CAST_ECHO      = 3;

    /**
     * Pattern codes are stored in lastPattern. Each branch of the selector in tickBoss refuses to
     * start its own pattern when that pattern ran last, so no pattern fires twice in a row.
     */
    private static final int PATTERN_NONE      = 0;
    private static final int PATTERN_BELL      = 1;
    private static final int PATTERN_STEP      = 2;
    private static final int PATTERN_ORBS      = 3;
    private static final int PATTERN_ECHO      = 4;
    private static final int PATTERN_LAST_BELL = 5;

    /**
     * Managed bosses by UUID. spawnAt and recoverPersistentBosses add entries; forgetManagedBoss,
     * onDeath and the dead-boss check in tickFromPlayer remove them.
     */
    private static final Map<UUID, BossState> ACTIVE = new HashMap<>();
    /**
     * Last game time at which each level was processed, so several online players in one level do
     * not tick its bosses several times per game tick.
     */
    private static final Map<ServerLevel, Long> LAST_LEVEL_TICK = new HashMap<>();

    /**
     * Sound id used to stop the battle music on clients.
     */
    private static final Identifier BELLTOWER_WRAITH_MUSIC_ID =
            Identifier.fromNamespaceAndPath("welvenia", "belltower_wraith_battle");


    /**
     * Ticks between music replays while the boss remains active.
     */
    private static final int BELLTOWER_WRAITH_MUSIC_REPLAY_TICKS = 710;

    /**
     * Distance in blocks for sending start and stop music packets. It is compared squared, so the
     * limit is 4096.
     */
    private static final double BELLTOWER_WRAITH_MUSIC_STOP_RADIUS = 64.0D;

    private WelveniaBellWraithBoss() {
    }

    /**
     * Memory echoes use the same entity class but are created with the boss flag off, so they
     * return false here.
     */
    public static boolean isBoss(LivingEntity entity) {
        return entity instanceof WelveniaBellWraithEntity wraith && wraith.isBellWraithBoss();
    }

    public static boolean isMemoryEcho(LivingEntity entity) {
        return entity instanceof WelveniaBellWraithEntity wraith && wraith.isMemoryEcho();
    }

    /**
     * Places the boss 7 blocks ahead of the player. The look vector is flattened first, so looking
     * up or down does not raise or sink the spawn point; looking straight up or down falls back to
     * +Z.
     */
    public static WelveniaBellWraithEntity spawn(ServerPlayer player) {
        Vec3 look = horizontal(player.getLookAngle());
        return spawnAt(player, player.position().add(look.scale(7.0D)));
    }

    /**
     * The entity is fully set up before addFreshEntity. The phase-one attributes must be applied
     * before setHealth(getMaxHealth()), because health is clamped to the current max health and
     * would otherwise stop at the entity type's default.
     */
    public static WelveniaBellWraithEntity spawnAt(ServerPlayer player, Vec3 pos) {
        ServerLevel level = player.level();
        WelveniaBellWraithEntity boss = new WelveniaBellWraithEntity(Welvenia.BELL_WRAITH_ENTITY.get(), level);
        boss.setPos(pos.x, pos.y, pos.z);
        boss.setCustomName(WelveniaText.component("\uc885\ud0d1\uc758 \ub9dd\ub839").withStyle(ChatFormatting.AQUA));
        boss.setCustomNameVisible(false);
        boss.setPersistenceRequired();
        boss.setCanPickUpLoot(false);
        boss.setBellWraithBoss(true);
        boss.setMemoryEcho(false);
        boss.setPhasedTicks(0);
        boss.setCastState(CAST_NONE);
        boss.setWraithPhase(1);
        setBossPhaseOneAttributes(boss);
        boss.setHealth(boss.getMaxHealth());
        boss.setTarget(player);
        level.addFreshEntity(boss);

        // The bar starts with only the summoning player. updateBossBarPlayers adds and removes
        // players by distance on later ticks.
        ServerBossEvent bossBar = new ServerBossEvent(
                Mth.createInsecureUUID(level.getRandom()),
                WelveniaText.component("\uc885\ud0d1\uc758 \ub9dd\ub839"),
                BossEvent.BossBarColor.BLUE,
                BossEvent.BossBarOverlay.PROGRESS
        );
        bossBar.setProgress(1.0F);
        bossBar.addPlayer(player);

        // homePosition is captured after setPos. It becomes the centre of the 46-block leash check
        // and the point the boss is sent back to on reset.
        BossState state = new BossState(boss, bossBar, boss.position());
        // Fresh-fight cooldowns. The 34-tick opening delay then keeps the boss still before its
        // first decision.
        resetCooldowns(state, false);
        state.openingDelay = 34;
        ACTIVE.put(boss.getUUID(), state);

        // Starts the boss music when the bell ghost wakes up.
        startOrRefreshBattleMusic(level, state);

        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("BOSS | \uc885\ud0d1\uc758 \ub9dd\ub839")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)));
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("\uc601\ud63c \ub3c4\uc57d \u00b7 \uc885\uc18c\ub9ac \ucda9\uaca9\ud30c \u00b7 \uc0dd\uc804\uc758 \uae30\uc5b5")
                .withStyle(ChatFormatting.GRAY)));
        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("\uc885\uc18c\ub9ac\ub294 \uc911\uc2ec\uc5d0\uc11c \ud37c\uc838\ub098\uac11\ub2c8\ub2e4. \ube5b\ub098\ub294 \ud30c\ub3d9\uc758 \ud2c8\uc744 \uc77d\uc73c\uc138\uc694.")
                .withStyle(ChatFormatting.DARK_AQUA)));
        // Lower pitch values give a deeper bell. playBellAccent raises the second layer by 0.16,
        // so 0.72 becomes 0.88.
        playBellAccent(level, boss.position(), 0.72F);
        spawnSoulBurst(level, boss.position().add(0.0D, 1.2D, 0.0D), 30);
        return boss;
    }

    /**
     * Drops a boss without the death path, so no loot is spawned. cleanupState only reaches
     * players in the boss's current level, so removeAllPlayers also clears the bar for players in
     * other levels.
     */
    public static void forgetManagedBoss(Entity entity) {
        BossState state = ACTIVE.remove(entity.getUUID());
        if (state != null) {
            cleanupState(state);
            state.bossBar.removeAllPlayers();
        }
    }

    public static void tickFromPlayer(ServerPlayer player) {
        ServerLevel level = player.level();
        long gameTime = level.getGameTime();
        Long last = LAST_LEVEL_TICK.get(level);
        // A second player ticking in the same level and game tick returns here, so each boss
        // advances once per tick.
        if (last != null && last == gameTime) {
            return;
        }
        LAST_LEVEL_TICK.put(level, gameTime);

        // Recovery runs before the iterator is created, so newly adopted bosses are ticked this
        // same tick. Nothing inside tickBoss adds or removes ACTIVE entries, which keeps the open
        // iterator valid; iterator.remove is the only removal done here.
        recoverPersistentBosses(level);

        Iterator<Map.Entry<UUID, BossState>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            BossState state = iterator.next().getValue();
            WelveniaBellWraithEntity boss = state.boss;

            // A boss in another level is ticked when a player in that level ticks.
            if (boss.level() != level) {
                continue;
            }
            // A boss that is removed, dead or counted as a necromancer soldier loses its music,
            // echoes, orbs and bar before its entry is dropped.
            if (boss.isRemoved() || !boss.isAlive() || WelveniaSkills.isNecromancerSoldier(boss)) {
                cleanupState(state);
                iterator.remove();
                continue;
            }
            tickBoss(level, state);
        }
    }

    /**
     * While the boss is phased, damage is cut to 16% with a floor of 0.5. For example, 10 damage
     * becomes 1.6 and 2 damage becomes 0.5. Non-boss targets and unphased hits pass through
     * unchanged.
     */
    public static float modifyIncomingDamage(LivingEntity target, float amount) {
        if (!isBoss(target)) {
            return amount;
        }
        int phasedTicks = target instanceof WelveniaBellWraithEntity wraith
                ? wraith.getPhasedTicks()
                : target.getPersistentData().getIntOr(KEY_PHASED, 0);
        if (phasedTicks <= 0) {
            return amount;
        }
        return Math.max(0.5F, amount * 0.16F);
    }

    public static void onDeath(LivingEntity entity, ServerPlayer player) {
        if (!isBoss(entity)) {
            return;
        }

        // Loot drops even when no state exists, for example if the boss died before being adopted.
        // In that case the else branch below still clears echoes and orbs around the death point.
        BossState state = ACTIVE.remove(entity.getUUID());
        ServerLevel level = (ServerLevel) entity.level();

        // floor(random × 4) is 0 to 3, so between 3 and 6 shards drop. The gold roll below uses
        // the same range.
        int echoShards = 3 + (int) (Math.random() * 4.0D);
        entity.spawnAtLocation(level, new ItemStack(Welvenia.BELLTOWER_ECHO_SHARD.get(), echoShards));
        entity.spawnAtLocation(level, new ItemStack(Welvenia.RED_CRYSTAL_SHARD.get(), 3));
        entity.spawnAtLocation(level, new ItemStack(Welvenia.WRAITH_SOUL_ASH.get(), 2));

        // Each kill has an independent 25% chance to add the staff and an extra chat message.
        if (Math.random() < 0.25D) {
            entity.spawnAtLocation(level, new ItemStack(Welvenia.BELLTOWER_WRAITH_STAFF.get()));
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("\ud76c\uadc0 \ub4dc\ub78d! \ub9dd\ub839\uc758 \uba54\uc544\ub9ac \uc9c0\ud321\uc774")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)));
        }

        int gold = 3 + (int) (Math.random() * 4.0D);
        entity.spawnAtLocation(level, new ItemStack(Items.GOLD_INGOT, gold));

        player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("\uc885\ud0d1\uc758 \ub9dd\ub839 \ucc98\uce58 \uc644\ub8cc \u2014 \uc885\uc18c\ub9ac\uac00 \uba4e\uc5c8\uc2b5\ub2c8\ub2e4.")
                .withStyle(ChatFormatting.GREEN)));
        // The cast counters summarised in chat are kept in BossState, so the summary is only
        // available when state was found.
        if (state != null) {
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("\uc804\ud22c \uae30\ub85d | \ud0c0\uc885 " + state.bellCasts + "\ud68c \u00b7 \uc601\ud63c \ub3c4\uc57d " + state.soulSteps + "\ud68c \u00b7 \uae30\uc5b5 \uc18c\ud658 " + state.echoCasts + "\ud68c")
                    .withStyle(ChatFormatting.DARK_GRAY)));
            cleanupState(state);
        } else {
            clearEncounterEntities(level, entity.position(), 52.0D);
        }
    }

    /**
     * Runs the full per-tick sequence: bar, timers, wave, leash, target, music, phase, opening
     * delay, cast, cooldowns, then one decision. Each early return skips everything after it.
     */
    private static void tickBoss(ServerLevel level, BossState state) {
        WelveniaBellWraithEntity boss = state.boss;
        // encounterTicks only sets the 8-tick rhythm of tickEchoAtmosphere.
        state.encounterTicks++;
        updateBossBarPlayers(level, state);
        // Max health is floored at 1 to avoid dividing by zero, and the result is clamped to the
        // 0–1 range the bar accepts.
        state.bossBar.setProgress(Mth.clamp(boss.getHealth() / Math.max(1.0F, boss.getMaxHealth()), 0.0F, 1.0F));

        // These three steps run before any early return, so phasing expires and an already
        // released wave keeps expanding during the opening delay, during casts and on the tick a
        // reset happens.
        tickPersistentTimers(state);
        tickBellWave(level, state);
        tickEchoAtmosphere(level, state);

        // Leash check against the squared distance (46² = 2116). Leaving the area resets the fight
        // and sends the given chat line.
        if (boss.position().distanceToSqr(state.homePosition) > 46.0D * 46.0D) {
            resetEncounter(level, state, "\ub9dd\ub839\uc774 \uc885\ud0d1\uc758 \ubd09\uc778\uc73c\ub85c \ub418\ub3cc\uc544\uac11\ub2c8\ub2e4.");
            return;
        }

        // No living, non-spectator player within 48 blocks for 180 consecutive ticks resets the
        // fight silently, because the reason is null. Finding a target sets the count back to 0.
        ServerPlayer target = nearestPlayer(level, boss.position(), 48.0D);
        if (target == null) {
            state.idleTicks++;
            if (state.idleTicks >= 180) {
                resetEncounter(level, state, null);
            }
            return;
        }

        state.idleTicks = 0;
        boss.setTarget(target);

        // Keeps the boss BGM looping while the belltower wraith remains alive and nearby.
        startOrRefreshBattleMusic(level, state);
        // Phase changes are checked before the cast and delay gates, so a threshold crossed
        // mid-cast applies at once. The decisionDelay it sets is then overwritten by endCast when
        // that cast finishes.
        updatePhase(level, state);

        if (state.openingDelay > 0) {
            state.openingDelay--;
            boss.getNavigation().stop();
            // openingDelay is decremented first, so a 34-tick delay draws rings at 28, 21, 14, 7
            // and 0.
            if (state.openingDelay % 7 == 0) {
                spawnRing(level, boss.position().add(0.0D, 0.08D, 0.0D), 2.2D, ParticleTypes.SOUL, 18);
            }
            return;
        }

        // Cooldowns do not tick while a cast runs. They only run down between attacks.
        if (state.castType != CAST_NONE) {
            tickCast(level, state, target);
            return;
        }

        decrementCooldowns(state);
        // decisionDelay is the pause after each attack; cooldowns keep running during it.
        if (state.decisionDelay > 0) {
            state.decisionDelay--;
            return;
        }

        double distance = boss.distanceTo(target);

        // Priority order is: last bell (phase 3), then memory echoes (phase 2 and up, below the
        // echo cap), then soul step, then bell, then orbs, and otherwise walking. The first branch
        // whose cooldown is ready and whose pattern did not run last wins.
        if (state.phase >= 3 && state.lastBellCooldown <= 0 && state.lastPattern != PATTERN_LAST_BELL) {
            startBellCast(level, state, true);
            return;
        }

        if (state.phase >= 2 && state.echoCooldown <= 0 && countEchoes(level, boss.position(), 38.0D) < echoCap(state.phase) && state.lastPattern != PATTERN_ECHO) {
            startEchoCast(level, state);
            return;
        }

        // Soul step fires when the target is far away, or straight after a normal bell to follow
        // up on it.
        if (state.soulStepCooldown <= 0 && (distance > 7.5D || state.lastPattern == PATTERN_BELL) && state.lastPattern != PATTERN_STEP) {
            startSoulStep(level, state, target);
            return;
        }

        if (state.bellCooldown <= 0 && distance <= 13.5D && state.lastPattern != PATTERN_BELL) {
            startBellCast(level, state, false);
            return;
        }

        // Orbs are not a cast. They launch instantly from anywhere, and their cooldown and
        // decision pause are set here rather than in a start method.
        if (state.orbCooldown <= 0 && state.lastPattern != PATTERN_ORBS) {
            launchOrbVolley(level, state, target, false);
            state.orbCooldown = state.phase == 1 ? 78 : state.phase == 2 ? 62 : 48;
            state.lastPattern = PATTERN_ORBS;
            state.decisionDelay = 20;
            return;
        }

        // Below 3.2 blocks the boss keeps its current path instead of pressing closer. Phase 3
        // moves at 1.12 times the normal speed.
        if (distance > 3.2D) {
            boss.getNavigation().moveTo(target, state.phase >= 3 ? 1.12D : 1.0D);
        }
    }

    /**
     * Phases only move upward here; only resetEncounter returns the boss to phase 1. The 20% check
     * comes first, so a hit from 60% down to 15% goes straight to phase 3 and skips the phase-2
     * setup, such as the 18-tick echo cooldown.
     */
    private static void updatePhase(ServerLevel level, BossState state) {
        WelveniaBellWraithEntity boss = state.boss;
        float hpRatio = boss.getHealth() / Math.max(1.0F, boss.getMaxHealth());

        if (hpRatio <= 0.20F && state.phase < 3) {
            state.phase = 3;
            boss.setWraithPhase(3);
            state.bossBar.setColor(BossEvent.BossBarColor.RED);
            state.bossBar.setName(WelveniaText.component("\uc885\ud0d1\uc758 \ub9dd\ub839 \u2014 \ub9c8\uc9c0\ub9c9 \uc885")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            // The last bell becomes available after 16 more ticks. The min calls can only shorten
            // the echo and soul-step cooldowns, never lengthen them.
            state.lastBellCooldown = 16;
            state.echoCooldown = Math.min(state.echoCooldown, 54);
            state.soulStepCooldown = Math.min(state.soulStepCooldown, 32);
            state.decisionDelay = 20;
            spawnSoulBurst(level, boss.position().add(0.0D, 1.2D, 0.0D), 46);
            spawnTransientVisual(level, boss.position().add(0.0D, 1.55D, 0.0D), boss.getYRot(),
                    new ItemStack(Welvenia.BELLTOWER_FEAR_MASK_VISUAL.get()), 34);
            playBellAccent(level, boss.position(), 0.50F);
            broadcastNear(level, boss.position(), 44.0D, WelveniaText.component("\ub9c8\uc9c0\ub9c9 \uc885\uc774 \uc6b8\ub9ac\uae30 \uc2dc\uc791\ud569\ub2c8\ub2e4...").withStyle(ChatFormatting.RED));
            return;
        }

        if (hpRatio <= 0.50F && state.phase < 2) {
            state.phase = 2;
            boss.setWraithPhase(2);
            state.bossBar.setColor(BossEvent.BossBarColor.PURPLE);
            state.bossBar.setName(WelveniaText.component("\uc885\ud0d1\uc758 \ub9dd\ub839 \u2014 \uc0dd\uc804\uc758 \uae30\uc5b5")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            state.echoCooldown = 18;
            state.soulStepCooldown = Math.min(state.soulStepCooldown, 42);
            state.decisionDelay = 18;
            spawnSoulBurst(level, boss.position().add(0.0D, 1.1D, 0.0D), 34);
            broadcastNear(level, boss.position(), 44.0D, WelveniaText.component("\ud76c\ubbf8\ud55c \uae30\uc5b5\ub4e4\uc774 \uc885\ud0d1 \uc548\uc744 \ub5a0\ub3d5\ub2c8\ub2e4.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * A normal bell lasts 30 ticks and a last bell 42. Either way the wave is released when
     * castTicks reaches 9, that is after 21 or 33 ticks. The bell visual outlives the cast by 8
     * ticks.
     */
    private static void startBellCast(ServerLevel level, BossState state, boolean lastBell) {
        state.castType = CAST_BELL;
        state.castTicks = lastBell ? 42 : 30;
        state.castDuration = state.castTicks;
        state.castLastBell = lastBell;
        state.lastPattern = lastBell ? PATTERN_LAST_BELL : PATTERN_BELL;
        state.boss.setCastState(CAST_BELL);
        state.boss.getNavigation().stop();
        state.bellCasts++;
        // The last bell sets only its own cooldown, so a normal bell may follow it right away if
        // the bell cooldown is ready.
        if (lastBell) {
            state.lastBellCooldown = 235;
            broadcastNear(level, state.boss.position(), 44.0D, WelveniaText.component("[\ub9c8\uc9c0\ub9c9 \uc885] \uc5f0\uc18d \ud30c\ub3d9\uc774 \uc635\ub2c8\ub2e4!")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        } else {
            state.bellCooldown = state.phase == 1 ? 102 : state.phase == 2 ? 82 : 68;
        }
        spawnTransientVisual(level, state.boss.position().add(0.0D, 2.0D, 0.0D), state.boss.getYRot(),
                new ItemStack(Welvenia.BELLTOWER_BELL_VISUAL.get()), state.castTicks + 8);
        spawnRing(level, state.boss.position().add(0.0D, 0.08D, 0.0D), 2.7D, lastBell ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.SOUL, 26);
    }

    private static void startSoulStep(ServerLevel level, BossState state, ServerPlayer target) {
        state.castType = CAST_SOUL_STEP;
        state.castTicks = 24;
        state.castDuration = 24;
        state.castLastBell = false;
        state.lastPattern = PATTERN_STEP;
        state.soulStepCooldown = state.phase == 1 ? 112 : state.phase == 2 ? 88 : 70;
        state.boss.setCastState(CAST_SOUL_STEP);
        state.boss.getNavigation().stop();
        state.soulSteps++;

        // The destination is 2.8 blocks behind the target's horizontal facing, shifted sideways by
        // 4.2 blocks (3.4 from phase 2) to a random side. For example, a target at the origin
        // facing +Z gets side (-1,0,0), giving (±4.2, 0, -2.8).
        Vec3 look = horizontal(target.getLookAngle());
        Vec3 side = new Vec3(-look.z, 0.0D, look.x);
        double dir = state.boss.getRandom().nextBoolean() ? 1.0D : -1.0D;
        double offset = state.phase >= 2 ? 3.4D : 4.2D;
        state.stepDestination = target.position().subtract(look.scale(2.8D)).add(side.scale(offset * dir));
        spawnTransientVisual(level, state.boss.position().add(0.0D, 1.05D, 0.0D), state.boss.getYRot(),
                new ItemStack(Welvenia.BELLTOWER_AFTERIMAGE_VISUAL.get()), 22);
        spawnSoulBurst(level, state.boss.position().add(0.0D, 1.1D, 0.0D), 20);
    }

    /**
     * Echoes appear when castTicks reaches 9, 25 ticks into the 34-tick cast. From phase 3 the
     * cooldown drops from 168 to 118 ticks.
     */
    private static void startEchoCast(ServerLevel level, BossState state) {
        state.castType = CAST_ECHO;
        state.castTicks = 34;
        state.castDuration = 34;
        state.castLastBell = false;
        state.lastPattern = PATTERN_ECHO;
        state.echoCooldown = state.phase >= 3 ? 118 : 168;
        state.boss.setCastState(CAST_ECHO);
        state.boss.getNavigation().stop();
        state.echoCasts++;
        spawnTransientVisual(level, state.boss.position().add(0.0D, 0.08D, 0.0D), state.boss.getYRot(),
                new ItemStack(Welvenia.BELLTOWER_ECHO_SIGIL_VISUAL.get()), 42);
        spawnRing(level, state.boss.position().add(0.0D, 0.08D, 0.0D), 3.2D, ParticleTypes.PORTAL, 30);
    }

    /**
     * castTicks is decremented before the checks, so every threshold below compares against the
     * value after the decrement.
     */
    private static void tickCast(ServerLevel level, BossState state, ServerPlayer target) {
        WelveniaBellWraithEntity boss = state.boss;
        state.castTicks--;
        boss.getNavigation().stop();

        if (state.castType == CAST_BELL) {
            // elapsed is 1 on the first cast tick. The ring grows by 0.11 per tick and stops at
            // 4.6 blocks after about 27 ticks.
            int elapsed = state.castDuration - state.castTicks;
            double ringRadius = 1.6D + Math.min(3.0D, elapsed * 0.11D);
            if (elapsed % 4 == 0) {
                spawnRing(level, boss.position().add(0.0D, 0.06D, 0.0D), ringRadius,
                        state.castLastBell ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.SOUL,
                        state.castLastBell ? 26 : 18);
            }
            if (state.castTicks == 9) {
                playBellAccent(level, boss.position(), state.castLastBell ? 0.42F : 0.58F);
                // Arguments are wave radius, damage by phase (7.5, 9 or 10) and extra pulses. Only
                // the last bell repeats, twice.
                startBellWave(state,
                        state.castLastBell ? 13.0D : 10.8D,
                        state.phase == 1 ? 7.5F : state.phase == 2 ? 9.0F : 10.0F,
                        state.castLastBell ? 2 : 0);
            }
        } else if (state.castType == CAST_SOUL_STEP) {
            // Soul-step timeline from 24: at 17 the boss goes invisible and phased for 13 ticks,
            // at 11 it teleports, at 5 it reappears and fires a reduced volley, and at 0 the cast
            // ends.
            if (state.castTicks == 17) {
                boss.setPhasedTicks(13);
                boss.setInvisible(true);
                spawnSoulBurst(level, boss.position().add(0.0D, 1.0D, 0.0D), 26);
            }
            // The move uses setPos directly, so it does not follow a path. The particle line joins
            // the old and new positions.
            if (state.castTicks == 11 && state.stepDestination != null) {
                Vec3 oldPos = boss.position();
                boss.setPos(state.stepDestination.x, state.stepDestination.y, state.stepDestination.z);
                boss.setYRot(target.getYRot() + 180.0F);
                spawnLine(level, oldPos.add(0.0D, 1.0D, 0.0D), boss.position().add(0.0D, 1.0D, 0.0D), ParticleTypes.SOUL, 18);
                spawnSoulBurst(level, boss.position().add(0.0D, 1.0D, 0.0D), 30);
            }
            if (state.castTicks == 5) {
                boss.setInvisible(false);
                launchOrbVolley(level, state, target, true);
            }
        } else if (state.castType == CAST_ECHO) {
            if (state.castTicks % 5 == 0) {
                // The literal 34 matches the echo cast length, so the ring grows by 0.035 blocks
                // for each tick already spent casting.
                spawnRing(level, boss.position().add(0.0D, 0.08D, 0.0D), 2.4D + (34 - state.castTicks) * 0.035D, ParticleTypes.PORTAL, 20);
            }
            if (state.castTicks == 9) {
                summonMemoryEchoes(level, state, target);
            }
        }

        if (state.castTicks <= 0) {
            endCast(state);
        }
    }

    /**
     * Invisibility is also cleared here, so a soul step can never leave the boss hidden. Phase 3
     * waits 13 ticks before its next decision instead of 18.
     */
    private static void endCast(BossState state) {
        state.castType = CAST_NONE;
        state.castTicks = 0;
        state.castDuration = 0;
        state.castLastBell = false;
        state.stepDestination = null;
        state.boss.setCastState(CAST_NONE);
        state.boss.setInvisible(false);
        state.decisionDelay = state.phase >= 3 ? 13 : 18;
    }

    /**
     * waveAge 0 starts the expansion on the next tickBellWave call. nextBellPulsePause -1 means no
     * repeat is pending yet.
     */
    private static void startBellWave(BossState state, double maxRadius, float damage, int extraPulses) {
        state.waveAge = 0;
        state.waveMaxRadius = maxRadius;
        state.waveDamage = damage;
        state.waveHitPlayers.clear();
        state.extraBellPulses = extraPulses;
        state.nextBellPulsePause = -1;
    }

    /**
     * The wave is a ring that grows each tick from the boss's current position. When it reaches
     * its max radius it stops, and if pulses remain it waits 9 ticks before restarting with 92%
     * damage. A phase-3 last bell hits for 10, then 9.2, then 8.464.
     */
    private static void tickBellWave(ServerLevel level, BossState state) {
        if (state.nextBellPulsePause >= 0) {
            state.nextBellPulsePause--;
            // Each new pulse clears the hit set so players can be struck again. The pitch falls as
            // pulses run out: 0.55 for the second pulse and 0.48 for the third.
            if (state.nextBellPulsePause <= 0 && state.extraBellPulses > 0) {
                state.extraBellPulses--;
                state.nextBellPulsePause = -1;
                state.waveAge = 0;
                state.waveHitPlayers.clear();
                state.waveDamage *= 0.92F;
                playBellAccent(level, state.boss.position(), 0.48F + state.extraBellPulses * 0.07F);
            }
        }

        if (state.waveAge < 0) {
            return;
        }

        // The radius grows 0.54 per tick (0.62 in phase 3). A 10.8-block phase-1 wave needs 18
        // steps (1.1 + 0.54 × 18 = 10.82), so it expands over 19 ticks.
        double radius = 1.1D + state.waveAge * (state.phase >= 3 ? 0.62D : 0.54D);
        Vec3 center = state.boss.position();
        if (state.waveAge % 2 == 0) {
            spawnRing(level, center.add(0.0D, 0.16D, 0.0D), radius,
                    state.phase >= 3 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.SOUL,
                    Math.max(18, (int) (radius * 6.0D)));
            spawnRing(level, center.add(0.0D, 0.42D, 0.0D), radius * 0.985D, ParticleTypes.PORTAL, Math.max(12, (int) (radius * 4.0D)));
        }

        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) {
                continue;
            }
            Vec3 dlt = new Vec3(player.getX() - center.x, 0.0D, player.getZ() - center.z);
            double dist = dlt.length();
            // Only horizontal distance counts. The hit band is 1.36 blocks wide, wider than the
            // per-tick growth, so a player standing still cannot be skipped between two ticks.
            if (Math.abs(dist - radius) > 0.68D) {
                continue;
            }
            if (Math.abs(player.getY() - center.y) > 3.5D) {
                continue;
            }
            // Set.add returns false for a UUID already hit, so each player takes at most one hit
            // per pulse.
            if (!state.waveHitPlayers.add(player.getUUID())) {
                continue;
            }
            player.hurtServer(level, state.boss.damageSources().mobAttack(state.boss), state.waveDamage);
            Vec3 knock = horizontal(dlt);
            // Knockback points straight away from the ring centre, with a small upward lift.
            player.push(knock.x * 0.72D, 0.16D, knock.z * 0.72D);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, player.getX(), player.getY() + 0.8D, player.getZ(), 12, 0.35D, 0.45D, 0.35D, 0.02D);
        }

        state.waveAge++;
        if (radius >= state.waveMaxRadius) {
            state.waveAge = -1;
            if (state.extraBellPulses > 0) {
                state.nextBellPulsePause = 9;
            }
        }
    }

    /**
     * Orbs are spread evenly around the boss with up to 0.22 radians of random jitter and
     * alternate between two heights. The soul-step volley fires one orb fewer, with a minimum of
     * 2.
     */
    private static void launchOrbVolley(ServerLevel level, BossState state, ServerPlayer target, boolean corridor) {
        int count = state.phase == 1 ? 3 : state.phase == 2 ? 4 : 5;
        if (corridor) {
            count = Math.max(2, count - 1);
        }
        float speed = state.phase == 1 ? 4.0F : state.phase == 2 ? 4.8F : 5.4F;
        double accel = state.phase == 1 ? 0.27D : state.phase == 2 ? 0.30D : 0.33D;
        int maxAge = state.phase >= 3 ? 66 : 74;

        for (int i = 0; i < count; i++) {
            double angle = (Math.PI * 2.0D * i / count) + state.boss.getRandom().nextDouble() * 0.22D;
            double radius = 1.05D;
            Vec3 spawnPos = state.boss.position().add(Math.cos(angle) * radius, 1.25D + (i % 2) * 0.30D, Math.sin(angle) * radius);
            WelveniaWraithOrbEntity orb = new WelveniaWraithOrbEntity(Welvenia.BELL_WRAITH_ORB_ENTITY.get(), level);
            orb.setItem(new ItemStack(Welvenia.BELLTOWER_SOUL_ORB_VISUAL.get()));
            orb.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
            // The last argument rises with phase: 0.155, 0.17 or 0.185.
            orb.configure(target.getUUID(), speed, maxAge, accel, 0.14D + state.phase * 0.015D);
            orb.setCombatOwner(state.boss);
            level.addFreshEntity(orb);
        }
        spawnTransientVisual(level, state.boss.position().add(0.0D, 1.15D, 0.0D), state.boss.getYRot(),
                new ItemStack(Welvenia.BELLTOWER_SOUL_ORB_VISUAL.get()), 14);
        spawnSoulBurst(level, state.boss.position().add(0.0D, 1.25D, 0.0D), 16 + count * 2);
    }

    private static void summonMemoryEchoes(ServerLevel level, BossState state, ServerPlayer target) {
        int cap = echoCap(state.phase);
        int alive = countEchoes(level, state.boss.position(), 38.0D);
        // Only the room left under the cap is filled, at most 2 per cast (3 in phase 3). For
        // example, phase 2 with 2 echoes alive summons 1, while phase 3 with none alive summons 3.
        int count = Math.min(state.phase >= 3 ? 3 : 2, Math.max(0, cap - alive));
        if (count <= 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            double angle = (Math.PI * 2.0D * i / count) + state.boss.getRandom().nextDouble() * 1.4D;
            // Echoes land 3.5 to 5.3 blocks from the boss at the boss's height.
            double radius = 3.5D + state.boss.getRandom().nextDouble() * 1.8D;
            Vec3 spawnPos = state.boss.position().add(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            WelveniaBellWraithEntity echo = new WelveniaBellWraithEntity(Welvenia.BELL_WRAITH_ECHO_ENTITY.get(), level);
            echo.setPos(spawnPos.x, spawnPos.y, spawnPos.z);
            echo.setCustomName(WelveniaText.component("\uc0dd\uc804\uc758 \uae30\uc5b5").withStyle(ChatFormatting.DARK_AQUA));
            echo.setCustomNameVisible(false);
            echo.setPersistenceRequired();
            echo.setCanPickUpLoot(false);
            echo.setBellWraithBoss(false);
            echo.setMemoryEcho(true);
            echo.setWraithPhase(state.phase);
            // As with the boss, attributes come before setHealth so the echo starts at the new
            // full health.
            setAttribute(echo, Attributes.MAX_HEALTH, state.phase >= 3 ? 42.0D : 34.0D);
            setAttribute(echo, Attributes.ATTACK_DAMAGE, state.phase >= 3 ? 5.2D : 4.4D);
            setAttribute(echo, Attributes.MOVEMENT_SPEED, state.phase >= 3 ? 0.32D : 0.29D);
            setAttribute(echo, Attributes.ARMOR, 0.0D);
            setAttribute(echo, Attributes.FOLLOW_RANGE, 32.0D);
            echo.setHealth(echo.getMaxHealth());
            echo.setTarget(target);
            level.addFreshEntity(echo);
            spawnSoulBurst(level, spawnPos.add(0.0D, 1.0D, 0.0D), 22);
        }
    }

    private static int echoCap(int phase) {
        return phase >= 3 ? 4 : 3;
    }

    /**
     * Runs every 8 ticks. It searches the boss's bounding box grown by 38, a slightly different
     * area from the cube used by countEchoes.
     */
    private static void tickEchoAtmosphere(ServerLevel level, BossState state) {
        if (state.encounterTicks % 8 != 0) {
            return;
        }
        AABB box = state.boss.getBoundingBox().inflate(38.0D);
        for (WelveniaBellWraithEntity echo : level.getEntitiesOfClass(WelveniaBellWraithEntity.class, box, e -> e.isAlive() && isMemoryEcho(e))) {
            level.sendParticles(ParticleTypes.SOUL, echo.getX(), echo.getY() + 1.0D, echo.getZ(), 2, 0.18D, 0.45D, 0.18D, 0.006D);
        }
    }

    /**
     * The phased count lives on the entity rather than in BossState, so modifyIncomingDamage can
     * read it. Visibility comes back on the tick it reaches 0.
     */
    private static void tickPersistentTimers(BossState state) {
        int phased = state.boss.getPhasedTicks();
        if (phased > 0) {
            phased--;
            state.boss.setPhasedTicks(phased);
            if (phased <= 0) {
                state.boss.setInvisible(false);
            }
        }
    }

    private static void decrementCooldowns(BossState state) {
        if (state.bellCooldown > 0) state.bellCooldown--;
        if (state.soulStepCooldown > 0) state.soulStepCooldown--;
        if (state.orbCooldown > 0) state.orbCooldown--;
        if (state.echoCooldown > 0) state.echoCooldown--;
        if (state.lastBellCooldown > 0) state.lastBellCooldown--;
    }

    /**
     * Adopted bosses get shorter opening cooldowns than a fresh spawn. The last-bell cooldown is
     * 190 ticks either way.
     */
    private static void resetCooldowns(BossState state, boolean recover) {
        state.bellCooldown = recover ? 48 : 72;
        state.soulStepCooldown = recover ? 58 : 94;
        state.orbCooldown = recover ? 34 : 50;
        state.echoCooldown = recover ? 96 : 168;
        state.lastBellCooldown = 190;
    }

    /**
     * Adopts living boss-flagged wraiths within 96 blocks of any player that have no ACTIVE entry.
     * The new home is the boss's current position. Because ACTIVE is updated inside the loop, a
     * boss seen by two nearby players is adopted only once.
     */
    private static void recoverPersistentBosses(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            AABB box = player.getBoundingBox().inflate(96.0D);
            for (WelveniaBellWraithEntity boss : level.getEntitiesOfClass(WelveniaBellWraithEntity.class, box,
                    e -> e.isAlive() && !WelveniaSkills.isNecromancerSoldier(e) && isBoss(e) && !isMemoryEcho(e) && !ACTIVE.containsKey(e.getUUID()))) {
                ServerBossEvent bar = new ServerBossEvent(Mth.createInsecureUUID(level.getRandom()),
                        WelveniaText.component("\uc885\ud0d1\uc758 \ub9dd\ub839"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
                // The health fraction is read before max health is reset, and then reapplied to
                // the new max with a floor of 1. For example, 120/400 = 0.3 gives phase 2 and
                // keeps 30% health.
                float ratio = boss.getHealth() / Math.max(1.0F, boss.getMaxHealth());
                boss.setBellWraithBoss(true);
                boss.setMemoryEcho(false);
                boss.setPersistenceRequired();
                boss.setCanPickUpLoot(false);
                boss.setCustomName(WelveniaText.component("\uc885\ud0d1\uc758 \ub9dd\ub839").withStyle(ChatFormatting.AQUA));
                boss.setCustomNameVisible(false);
                setBossPhaseOneAttributes(boss);
                boss.setHealth(Math.max(1.0F, boss.getMaxHealth() * Mth.clamp(ratio, 0.0F, 1.0F)));
                BossState state = new BossState(boss, bar, boss.position());
                state.openingDelay = 12;
                resetCooldowns(state, true);
                if (ratio <= 0.20F) {
                    state.phase = 3;
                    state.bossBar.setColor(BossEvent.BossBarColor.RED);
                    state.bossBar.setName(WelveniaText.component("\uc885\ud0d1\uc758 \ub9dd\ub839 \u2014 \ub9c8\uc9c0\ub9c9 \uc885"));
                } else if (ratio <= 0.50F) {
                    state.phase = 2;
                    state.bossBar.setColor(BossEvent.BossBarColor.PURPLE);
                    state.bossBar.setName(WelveniaText.component("\uc885\ud0d1\uc758 \ub9dd\ub839 \u2014 \uc0dd\uc804\uc758 \uae30\uc5b5"));
                }
                // Whatever that call restores, the four setters after it then override phase,
                // cast, phasing and visibility.
                boss.restoreSyncedStateFromPersistentData();
                boss.setWraithPhase(state.phase);
                boss.setCastState(CAST_NONE);
                boss.setPhasedTicks(0);
                boss.setInvisible(false);
                ACTIVE.put(boss.getUUID(), state);
            }
        }
    }

    /**
     * Called every tick that tickBoss has a target. While music is active it just counts down;
     * after 710 ticks (35.5 s at 20 ticks per second) it sends the track again. The sound is
     * placed at each player's own position. Players who come within 64 blocks later only hear it
     * at the next replay.
     */
    private static void startOrRefreshBattleMusic(ServerLevel level, BossState state) {
        if (state.battleMusicActive && state.battleMusicTicks > 0) {
            state.battleMusicTicks--;
            return;
        }

        Holder<SoundEvent> music =
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(WelveniaSounds.BELLTOWER_WRAITH_BATTLE.get());

        double rangeSq = BELLTOWER_WRAITH_MUSIC_STOP_RADIUS * BELLTOWER_WRAITH_MUSIC_STOP_RADIUS;
        for (ServerPlayer player : level.players()) {
            if (player.isAlive() && !player.isSpectator() && player.distanceToSqr(state.boss) <= rangeSq) {
                player.connection.send(new ClientboundSoundPacket(
                        music,
                        SoundSource.MUSIC,
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        1.0F,
                        1.0F,
                        level.getRandom().nextLong()
                ));
            }
        }

        state.battleMusicTicks = BELLTOWER_WRAITH_MUSIC_REPLAY_TICKS;
        state.battleMusicActive = true;
    }

    /**
     * Players are matched by distance alone, including spectators and dead players, so anyone who
     * might have received the track gets the stop.
     */
    private static void stopBattleMusic(ServerLevel level, BossState state) {
        if (!state.battleMusicActive) {
            return;
        }

        double rangeSq = BELLTOWER_WRAITH_MUSIC_STOP_RADIUS * BELLTOWER_WRAITH_MUSIC_STOP_RADIUS;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(state.boss) <= rangeSq) {
                player.connection.send(new ClientboundStopSoundPacket(BELLTOWER_WRAITH_MUSIC_ID, SoundSource.MUSIC));
            }
        }

        state.battleMusicActive = false;
        state.battleMusicTicks = 0;
    }

    private static void resetEncounter(ServerLevel level, BossState state, String reason) {
        WelveniaBellWraithEntity boss = state.boss;

        // The music is stopped while the boss still stands where the players are, before the
        // teleport home.
        stopBattleMusic(level, state);

        // Echoes and orbs are cleared around the home point, then the boss is teleported back,
        // fully healed at phase 1, with any wave, pending pulses and pattern history wiped.
        clearEncounterEntities(level, state.homePosition, 56.0D);
        boss.setPos(state.homePosition.x, state.homePosition.y, state.homePosition.z);
        boss.setInvisible(false);
        boss.setPhasedTicks(0);
        boss.setCastState(CAST_NONE);
        boss.setWraithPhase(1);
        setBossPhaseOneAttributes(boss);
        boss.setHealth(boss.getMaxHealth());
        boss.getNavigation().stop();
        state.phase = 1;
        state.castType = CAST_NONE;
        state.waveAge = -1;
        state.extraBellPulses = 0;
        state.nextBellPulsePause = -1;
        state.waveHitPlayers.clear();
        state.lastPattern = PATTERN_NONE;
        state.idleTicks = 0;
        state.openingDelay = 26;
        state.decisionDelay = 0;
        resetCooldowns(state, false);
        state.bossBar.setColor(BossEvent.BossBarColor.BLUE);
        state.bossBar.setName(WelveniaText.component("\uc885\ud0d1\uc758 \ub9dd\ub839"));
        state.bossBar.setProgress(1.0F);
        if (reason != null) {
            broadcastNear(level, state.homePosition, 56.0D, WelveniaText.component(reason).withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Only base values are set, so this can be reapplied on every reset and adoption. Max health
     * comes from the balance table entry for this boss.
     */
    private static void setBossPhaseOneAttributes(WelveniaBellWraithEntity boss) {
        setAttribute(boss, Attributes.MAX_HEALTH, WelveniaBalance.boss("belltower_wraith").health());
        setAttribute(boss, Attributes.ATTACK_DAMAGE, 4.8D);
        setAttribute(boss, Attributes.MOVEMENT_SPEED, 0.265D);
        setAttribute(boss, Attributes.ARMOR, 3.0D);
        setAttribute(boss, Attributes.KNOCKBACK_RESISTANCE, 0.72D);
        setAttribute(boss, Attributes.FOLLOW_RANGE, 44.0D);
    }

    /**
     * Bar membership is recomputed every tick: non-spectators within 48 blocks are added and
     * everyone else in the level is removed.
     */
    private static void updateBossBarPlayers(ServerLevel level, BossState state) {
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || player.distanceTo(state.boss) > 48.0F) {
                state.bossBar.removePlayer(player);
            } else {
                state.bossBar.addPlayer(player);
            }
        }
    }

    /**
     * Counts within a cube, not a sphere, so echoes near the corners up to about 66 blocks away
     * still count.
     */
    private static int countEchoes(ServerLevel level, Vec3 center, double radius) {
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
        return level.getEntitiesOfClass(WelveniaBellWraithEntity.class, box,
                e -> e.isAlive() && isMemoryEcho(e)).size();
    }

    /**
     * Discards every live memory echo and wraith orb in the cube, without checking which boss
     * created them.
     */
    private static void clearEncounterEntities(ServerLevel level, Vec3 center, double radius) {
        AABB box = new AABB(center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
        for (WelveniaBellWraithEntity echo : level.getEntitiesOfClass(WelveniaBellWraithEntity.class, box, e -> e.isAlive() && isMemoryEcho(e))) {
            echo.discard();
        }
        for (WelveniaWraithOrbEntity orb : level.getEntitiesOfClass(WelveniaWraithOrbEntity.class, box, Entity::isAlive)) {
            orb.discard();
        }
    }

    /**
     * Returns without doing anything when the boss's level is not a ServerLevel.
     */
    private static void cleanupState(BossState state) {
        if (!(state.boss.level() instanceof ServerLevel level)) {
            return;
        }
        stopBattleMusic(level, state);
        clearEncounterEntities(level, state.boss.position(), 56.0D);
        for (ServerPlayer player : level.players()) {
            state.bossBar.removePlayer(player);
        }
        state.boss.setInvisible(false);
    }

    /**
     * The lifetime is clamped to at least 1 tick. The entity is also made unpickable, gravity-free
     * and motionless.
     */
    private static void spawnTransientVisual(ServerLevel level, Vec3 pos, float yaw, ItemStack stack, int ticks) {
        WelveniaStaticVisualEntity visual = new WelveniaStaticVisualEntity(Welvenia.BELL_WRAITH_VISUAL_ENTITY.get(), level);
        visual.setItem(stack);
        visual.setPos(pos.x, pos.y, pos.z);
        visual.setYRot(yaw);
        visual.setNeverPickUp();
        visual.setUnlimitedLifetime();
        visual.setNoGravity(true);
        visual.setDeltaMovement(Vec3.ZERO);
        visual.setVisualLifetime(Math.max(1, ticks));
        level.addFreshEntity(visual);
    }

    /**
     * The flame layer is one-third of count with a minimum of 4; for example, 30 soul particles
     * add 10 flames.
     */
    private static void spawnSoulBurst(ServerLevel level, Vec3 pos, int count) {
        level.sendParticles(ParticleTypes.SOUL, pos.x, pos.y, pos.z, count, 0.70D, 0.80D, 0.70D, 0.025D);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, pos.x, pos.y, pos.z, Math.max(4, count / 3), 0.45D, 0.55D, 0.45D, 0.012D);
    }

    /**
     * Points are spaced evenly around the circle, at least 8, with one particle and almost no
     * spread at each.
     */
    private static void spawnRing(ServerLevel level, Vec3 center, double radius, ParticleOptions particle, int points) {
        int amount = Math.max(8, points);
        for (int i = 0; i < amount; i++) {
            double a = (Math.PI * 2.0D * i) / amount;
            double x = center.x + Math.cos(a) * radius;
            double z = center.z + Math.sin(a) * radius;
            level.sendParticles(particle, x, center.y, z, 1, 0.02D, 0.03D, 0.02D, 0.0D);
        }
    }

    /**
     * Draws steps + 1 points, so both ends are included. The max guards against dividing by zero
     * when steps is 0.
     */
    private static void spawnLine(ServerLevel level, Vec3 from, Vec3 to, ParticleOptions particle, int steps) {
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.lerp(to, i / (double) Math.max(1, steps));
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }

    /**
     * Two vanilla sounds are layered. The second is pitched 0.16 higher with a cap of 1.8. A null
     * player means nobody is excluded from hearing them.
     */
    private static void playBellAccent(ServerLevel level, Vec3 pos, float pitch) {
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.65F, pitch);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.HOSTILE, 0.75F, Math.min(1.8F, pitch + 0.16F));
    }

    private static void broadcastNear(ServerLevel level, Vec3 pos, double radius, Component message) {
        double sq = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(pos) <= sq) {
                player.sendSystemMessage(WelveniaText.rewrite(message));
            }
        }
    }

    /**
     * The search starts from radius², so only players within the radius qualify. Because <= is
     * used, the later player in the list wins a tie.
     */
    private static ServerPlayer nearestPlayer(ServerLevel level, Vec3 pos, double radius) {
        ServerPlayer best = null;
        double bestDist = radius * radius;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) {
                continue;
            }
            double dist = player.position().distanceToSqr(pos);
            if (dist <= bestDist) {
                bestDist = dist;
                best = player;
            }
        }
        return best;
    }

    /**
     * Returns a unit vector in the horizontal plane; a vector with almost no horizontal part
     * becomes +Z.
     */
    private static Vec3 horizontal(Vec3 vec) {
        Vec3 out = new Vec3(vec.x, 0.0D, vec.z);
        if (out.lengthSqr() < 0.0001D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return out.normalize();
    }

    /**
     * An entity without the attribute is left unchanged instead of failing.
     */
    private static void setAttribute(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Per-boss fight state, owned by ACTIVE and changed only from the tick path and the start
     * methods.
     */
    private static final class BossState {
        private final WelveniaBellWraithEntity boss;
        private final ServerBossEvent bossBar;
        private final Vec3 homePosition;
        /**
         * Phase runs from 1 to 3. It is raised by updatePhase, derived from the health fraction on
         * adoption, and set back to 1 on reset.
         */
        private int phase = 1;
        private int openingDelay;
        private int decisionDelay;
        private int idleTicks;
        private int encounterTicks;
        private int bellCooldown;
        private int soulStepCooldown;
        private int orbCooldown;
        private int echoCooldown;
        private int lastBellCooldown;
        private int castType = CAST_NONE;
        private int castTicks;
        /**
         * castDuration keeps the starting length, so tickCast can work out how many ticks of the
         * cast have passed.
         */
        private int castDuration;
        private boolean castLastBell;
        private Vec3 stepDestination;
        private int lastPattern = PATTERN_NONE;
        /**
         * -1 means no wave is expanding; 0 and up is how many ticks the current pulse has grown.
         */
        private int waveAge = -1;
        private double waveMaxRadius;
        private float waveDamage;
        private final Set<UUID> waveHitPlayers = new HashSet<>();
        private int extraBellPulses;
        /**
         * -1 means no repeat is pending; 0 and up counts down the gap before the next pulse.
         */
        private int nextBellPulsePause = -1;
        /**
         * Counts shown in the death summary. They are never reset, so they include casts made
         * before any reset.
         */
        private int bellCasts;
        private int soulSteps;
        private int echoCasts;
        private boolean battleMusicActive;
        private int battleMusicTicks;

        private BossState(WelveniaBellWraithEntity boss, ServerBossEvent bossBar, Vec3 homePosition) {
            this.boss = boss;
            this.bossBar = bossBar;
            this.homePosition = homePosition;
        }
    }
}
