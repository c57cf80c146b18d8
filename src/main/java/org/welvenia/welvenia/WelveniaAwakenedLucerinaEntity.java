/*
 * A boss entity built on WelveniaQueensAspectEntity with a pink boss bar, a phase that depends on
 * health, and an action timetable driven by beat(). When it carries a veil-trial owner key, a
 * lazily loaded WelveniaAwakenedWard controls it: the ward decides which hits are accepted and how
 * large they may be, and melee may target only the ward's owner. While the ward's tick reports a
 * channel, the entity stops navigating, drops its target and switches to cast pose tags. Otherwise
 * it returns to chasing the owner. Removing the entity cancels its ward.
 */
package org.welvenia.welvenia;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public final class WelveniaAwakenedLucerinaEntity extends WelveniaQueensAspectEntity {
    public WelveniaAwakenedLucerinaEntity(EntityType<? extends WelveniaAwakenedLucerinaEntity> type, Level level) {
        super(type, level, "entity.welvenia.awakened_lucerina", BossEvent.BossBarColor.PINK);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return attributes(780.0D, 9.0D, 10.0D, 0.27D);
    }

    /**
     * Phase 3 at or below 30% of max health, otherwise always 2. With a max of 100, phase 3 starts
     * at 30.
     */
    public int getLucerinaPhase() { return getHealth() <= getMaxHealth() * 0.3F ? 3 : 2; }

    public boolean isIllusion() { return false; }

    /**
     * Beats outside 1 to 4 give action 0, and for those beats the duration is 1.
     */
    public int getLucerinaAction() {
        return switch (beat()) {
            case 1 -> 4;
            case 2 -> 2;
            case 3 -> 5;
            case 4 -> 1;
            default -> 0;
        };
    }

    public int getLucerinaActionDuration() {
        return switch (beat()) {
            case 1 -> 42;
            case 2 -> 22;
            case 3 -> 44;
            case 4 -> 22;
            default -> 1;
        };
    }

    /**
     * Remaining ticks of the current action, never below 0. For example, beat 2 at age 3 has
     * elapsed min(22, 17) = 17, leaving 22 - 17 = 5. The caps mean beat 1 never drops below 19 and
     * beat 3 never below 8.
     */
    public int getLucerinaActionTicks() {
        int elapsed = switch (beat()) {
            case 1 -> Math.min(23, age());
            case 2 -> Math.min(22, 11 + age() * 2);
            case 3 -> Math.min(36, age() + 7);
            case 4 -> Math.min(22, 5 + age() * 2);
            default -> 0;
        };
        return Math.max(0, getLucerinaActionDuration() - elapsed);
    }

    /**
     * Entity tag present while the ward is channeling; it blocks melee and marks the cast pose as
     * owned by the ward.
     */
    private static final String WARD_HOLD = "fb293_veil_channel";
    private WelveniaAwakenedWard ward;

    boolean isVeilTrial() { return getPersistentData().contains("WelveniaVeilTrialOwner"); }

    /**
     * Entities without the trial key always get null. For a trial entity the ward is loaded on
     * first use, and loading is retried on later calls while it yields null.
     */
    private WelveniaAwakenedWard trialWard() {
        if (ward == null && isVeilTrial()) ward = WelveniaAwakenedWard.load(this);
        return ward;
    }

    void bindVeilTrial(ServerPlayer player, BlockPos pos) {
        ward = WelveniaAwakenedWard.bind(this, player, pos);
        setTarget(player);
    }

    float limitVeilTrialDamage(DamageSource source, float amount) {
        WelveniaAwakenedWard active = trialWard();
        return active == null ? amount : active.cap(this, source, amount);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        WelveniaAwakenedWard active = trialWard();
        // Hits the ward refuses return false before super runs, so they deal no damage at all.
        return (active == null || active.allows(this, source)) && super.hurtServer(level, source, damage);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        WelveniaAwakenedWard active = trialWard();
        // With a ward, melee is allowed only against its owner and never while channeling.
        return (active == null || !entityTags().contains(WARD_HOLD) && target == active.owner(this))
                && super.doHurtTarget(level, target);
    }

    /**
     * Does nothing unless the hold tag is present, so a pose set by other logic is left untouched.
     */
    private void releaseWardPose() {
        if (!entityTags().contains(WARD_HOLD)) return;
        removeTag(WARD_HOLD);
        removeTag("fq286_cast");
        removeTag("fq286_windup");
        removeTag("fq286_strike");
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        WelveniaAwakenedWard active = trialWard();
        if (active != null) {
            if (active.tick(this, level)) {
                // The pose tags are swapped only when the channel starts; on later ticks only
                // navigation and target are cleared.
                if (!entityTags().contains(WARD_HOLD)) {
                    addTag(WARD_HOLD);
                    removeTag("fq286_strike");
                    removeTag("fq286_windup");
                    addTag("fq286_cast");
                }
                getNavigation().stop(); setTarget(null);
            } else {
                releaseWardPose();
                ServerPlayer owner = active.owner(this);
                if (getTarget() != owner) setTarget(owner);
            }
        }
        // The parent's AI step runs every tick, after the ward has adjusted the target.
        super.customServerAiStep(level);
    }

    @Override
    public void remove(RemovalReason reason) {
        // Uses the field directly, so a ward that was never loaded is not loaded just to be
        // cancelled.
        if (ward != null) ward.cancel(this);
        super.remove(reason);
    }
}
