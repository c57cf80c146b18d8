/*
 * Runs the veil trial between the awakened Lucerina boss and one owning player. bind writes the
 * owner, center and resolved flag into the boss's persistent data, and load rebuilds a ward from
 * them. allows, cap and the static incoming hook gate and limit damage, so the boss cannot fall
 * below a quarter of its maximum health until the trial resolves. Once health sits at that floor,
 * tick picks a safety pad and moves the boss to the stage. After 100 ticks it kills the player
 * unless they stand inside the pad, then marks the trial resolved. cancel and finish clear the
 * active round.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class WelveniaAwakenedWard {
    static float incoming(LivingEntity victim, DamageSource source, float reported) {
        // General enemy balancing runs first; the veil-trial limit is applied only to a boss whose
        // trial is active, and it receives the already balanced amount.
        final float immunityBalanced = WelveniaEnemyBalance.incoming(victim, source, reported);
        return victim instanceof WelveniaAwakenedLucerinaEntity boss && boss.isVeilTrial()
                ? boss.limitVeilTrialDamage(source, immunityBalanced) : immunityBalanced;
    }

    final UUID player;
    final BlockPos floor;
    final WelveniaLucerinaTrial padSearch;

    /**
     * A non-null token means a round is running. While it is set, allows rejects even the owner's
     * damage, and tick only counts down and warns.
     */
    private UUID token;
    private Vec3 pad;
    /**
     * deadline and restUntil are level game times in ticks.
     */
    private long deadline;
    private long restUntil;
    /**
     * The last whole-second count announced; -1 forces the next warn call to announce.
     */
    private int warned = -1;
    private boolean resolved;
    /**
     * Incremented on every search-eligible tick, not only after a failed search, so it paces the
     * searches as well as the give-up limit.
     */
    private int failedSearch;

    private WelveniaAwakenedWard(UUID player, BlockPos floor, boolean resolved) {
        this.player = player;
        this.floor = floor.immutable();
        this.resolved = resolved;
        this.padSearch = new WelveniaLucerinaTrial(player, this.floor, resolved);
    }

    static WelveniaAwakenedWard bind(WelveniaAwakenedLucerinaEntity boss, ServerPlayer owner, BlockPos center) {
        CompoundTag data = boss.getPersistentData();
        data.putString("WelveniaVeilTrialOwner", owner.getUUID().toString());
        data.putLong("WelveniaVeilTrialCenter", center.asLong());
        data.putBoolean("WelveniaVeilTrialResolved", false);
        return new WelveniaAwakenedWard(owner.getUUID(), center, false);
    }

    static WelveniaAwakenedWard load(WelveniaAwakenedLucerinaEntity boss) {
        CompoundTag data = boss.getPersistentData();
        if (!data.contains("WelveniaVeilTrialOwner")
                || !data.contains("WelveniaVeilTrialCenter")) {
            return null;
        }
        try {
            // A malformed owner UUID throws IllegalArgumentException, which yields null, the same
            // result as missing keys.
            return new WelveniaAwakenedWard(UUID.fromString(data.getStringOr("WelveniaVeilTrialOwner", "")),
                    BlockPos.of(data.getLongOr("WelveniaVeilTrialCenter", 0L)),
                    data.getBooleanOr("WelveniaVeilTrialResolved", false));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    ServerPlayer owner(WelveniaAwakenedLucerinaEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)) return null;
        ServerPlayer current = level.getServer().getPlayerList().getPlayer(player);
        // The owner counts only while online, alive, not spectating and still owning this trial
        // according to WelveniaDungeons; otherwise null, which makes tick cancel.
        return current != null && current.isAlive() && !current.isSpectator()
                && WelveniaDungeons.ownsVeilTrial(current, boss) ? current : null;
    }

    boolean allows(WelveniaAwakenedLucerinaEntity boss, DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
        ServerPlayer current = owner(boss);
        // Sources that bypass invulnerability always pass. Otherwise only the owner's own damage
        // passes, and only between rounds.
        return current != null && source.getEntity() == current && token == null;
    }

    float cap(WelveniaAwakenedLucerinaEntity boss, DamageSource source, float reported) {
        if (resolved || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return reported;
        // Until the trial is resolved, health cannot drop below a quarter of the maximum.
        float healthFloor = boss.getMaxHealth() * 0.25F;
        // Example: max health 400 gives a floor of 100. At health 130 a hit of 50 is cut to 30; at
        // or below the floor every hit becomes 0.
        return Math.min(reported, Math.max(0.0F, boss.getHealth() - healthFloor));
    }

    private void finish(WelveniaAwakenedLucerinaEntity boss, long now) {
        resolved = true;
        // Blocks further tick processing for 24 ticks. After that, resolved makes tick return
        // false.
        restUntil = now + 24L;
        token = null;
        pad = null;
        warned = -1;
        boss.getPersistentData().putBoolean("WelveniaVeilTrialResolved", true);
    }

    boolean tick(WelveniaAwakenedLucerinaEntity boss, ServerLevel level) {
        ServerPlayer current = owner(boss);
        if (current == null) {
            cancel(boss);
            // tick returns true while the ward occupies this tick, and false once resolved or
            // while health is above the floor.
            return true;
        }
        long now = level.getGameTime();
        Vec3 stage = Vec3.atBottomCenterOf(floor);
        if (token != null) {
            if (now >= deadline) {
                // Survival is tested before finish clears pad.
                boolean survived = WelveniaLucerinaTrial.insideSafety(current, pad);
                // Message code 1 ends a round, 0 starts one and 5 cancels one, each tagged with
                // the round token.
                WelveniaLucerinaTrialNetwork.send(current, boss.getUUID(), token,
                        1, stage, pad);
                finish(boss, now);
                level.playSound(null, boss.blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK,
                        SoundSource.HOSTILE, 0.95F, 0.58F);
                if (!survived && !current.isCreative()) {
                    DamageSource source = new DamageSource(level.registryAccess()
                            .lookupOrThrow(Registries.DAMAGE_TYPE)
                            .getOrThrow(WelveniaLucerinaTrial.EXECUTION_DAMAGE), boss);
                    // 16384 execution damage is applied unless the player stood in the pad or is
                    // in creative mode.
                    current.hurtServer(level, source, 16384.0F);
                } else {
                    current.sendOverlayMessage(Component.translatable("trial.welvenia.veil_survived")
                            .withStyle(ChatFormatting.AQUA));
                }
                return true;
            }
            warn(boss, level, current, now);
            return true;
        }
        if (now < restUntil) return true;
        float healthFloor = boss.getMaxHealth() * 0.25F;
        // The 0.001 tolerance lets float rounding still count as at the floor.
        boolean atFloor = boss.getHealth() <= healthFloor + 0.001F;
        if (resolved || !atFloor) return false;
        // Search for a safety pad every 10th tick; give up after enough failed attempts.
        if ((failedSearch++ % 10) != 0) return true;
        Vec3 candidate = padSearch.chooseSafety(level, current);
        if (candidate == null) {
            // The counter reaches 101 only after the search made at 100, so the eleventh failed
            // search gives up and resolves the trial without a round.
            if (failedSearch >= 101) {
                finish(boss, now);
            }
            return true;
        }
        pad = candidate;
        // A fresh token identifies this round in every message sent to the client.
        token = UUID.randomUUID();
        deadline = now + 100L;
        warned = -1;
        boss.setPos(stage.x, stage.y, stage.z);
        WelveniaLucerinaTrialNetwork.send(current, boss.getUUID(), token,
                0, stage, pad);
        level.playSound(null, boss.blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                SoundSource.HOSTILE, 0.85F, 0.6F);
        warn(boss, level, current, now);
        return true;
    }

    private void warn(WelveniaAwakenedLucerinaEntity boss, ServerLevel level,
            ServerPlayer current, long now) {
        // Rounds remaining ticks up to whole seconds: 100 or 81 ticks give 5, 80 gives 4 and 1
        // gives 1. The chime pitch rises from 0.80 at 5 seconds to 1.48 at 1 second.
        int seconds = (int) ((deadline - now + 19L) / 20L);
        if (warned == seconds) return;
        warned = seconds;
        current.sendOverlayMessage(Component.translatable("trial.welvenia.veil_warning", seconds)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        level.playSound(null, BlockPos.containing(pad), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.HOSTILE, 0.65F, 1.65F - seconds * 0.17F);
    }

    void cancel(WelveniaAwakenedLucerinaEntity boss) {
        if (token != null && boss.level() instanceof ServerLevel level) {
            ServerPlayer current = level.getServer().getPlayerList().getPlayer(player);
            // The cancel message is sent only if the player is online in the boss's level; local
            // round state is cleared either way.
            if (current != null && current.level() == level) {
                WelveniaLucerinaTrialNetwork.send(current, boss.getUUID(), token,
                        5,
                        Vec3.atBottomCenterOf(floor), Vec3.ZERO);
            }
        }
        token = null;
        pad = null;
        warned = -1;
    }
}
