/*
 * Decides what the wrath entity does each server tick and records the result as a State. Story
 * scenes suspend it, and a court encounter outside its court walks home first. Otherwise the
 * phase-two health threshold is checked, an ongoing cast is advanced against its locked player,
 * and only then is a target chosen, approached and given a new cast once the cooldown reaches
 * zero. The cooldown, the attack cycle counter, the repath countdown and the unseen-target count
 * persist between ticks and are cleared by reset, resume and suspend.
 */
package org.welvenia.welvenia;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Server decision policy for the wrath entity. */
final class WelveniaWrathBrain {
    enum State { IDLE, APPROACH, WINDUP, ATTACK, RECOVERY, RETURN, SUSPENDED, CINEMATIC }

    private State state = State.IDLE;
    private int cooldown = 20;
    private int cycle;
    private int repathIn;
    private int unseenTicks;

    State state() {
        return state;
    }

    int cooldown() {
        return cooldown;
    }

    /**
     * Unlike resume, this also rewinds the attack cycle, so the attack sequence starts from its
     * beginning.
     */
    void reset() {
        state = State.IDLE;
        cooldown = 20;
        unseenTicks = 0;
        repathIn = 0;
        cycle = 0;
    }

    void resume() {
        state = State.RECOVERY;
        cooldown = 20;
        unseenTicks = 0;
        repathIn = 0;
    }

    /**
     * A cinematic suspend keeps the current cast, and a plain suspend clears it; both stop
     * movement and drop the target.
     */
    void suspend(WelveniaWrathEntity boss, boolean cinematic) {
        state = cinematic ? State.CINEMATIC : State.SUSPENDED;
        if (!cinematic) {
            boss.clearCast();
        }
        boss.getNavigation().stop();
        boss.setTarget(null);
        boss.setAggressive(false);
        unseenTicks = 0;
        repathIn = 0;
    }

    void tick(WelveniaWrathEntity boss, ServerLevel level) {
        boss.ensureHome();
        // Any active story scene takes priority over everything below and keeps the brain in
        // CINEMATIC.
        if (boss.getStoryScene() != 0) {
            suspend(boss, true);
            return;
        }

        // Leaving the court cancels combat and walks home, repathing every 10 ticks, with the
        // cooldown held at 20.
        if (boss.isCourtEncounter() && !boss.insideCourt(boss.position())) {
            boss.clearCast();
            boss.setTarget(null);
            boss.setAggressive(false);
            state = State.RETURN;
            cooldown = 20;
            if (--repathIn <= 0) {
                Vec3 home = boss.home();
                boss.getNavigation().moveTo(home.x, home.y, home.z, 1.0D);
                repathIn = 10;
            }
            return;
        }

        // The threshold is 55% of max health, with a small tolerance so exact values still
        // trigger; at 200 max health, 110 health enters phase two.
        if (boss.phase() == 1 && boss.getHealth() <= boss.getMaxHealth() * 0.55F + 0.001F) {
            boss.enterSecondPhase();
            cycle = 0;
            cooldown = 20;
            if (boss.beginPhaseScene(level)) {
                state = State.CINEMATIC;
                return;
            }
        }

        // While a cast runs, the brain only follows the locked player; if that player is gone or
        // no longer a valid combatant, the cast is dropped with a 35-tick cooldown.
        if (boss.action() != 0) {
            ServerPlayer locked = boss.castPlayer(level);
            if (locked == null || !boss.combatant(locked)) {
                boss.clearCast();
                boss.setTarget(null);
                state = State.RECOVERY;
                cooldown = 35;
                return;
            }
            boss.setTarget(locked);
            boss.setAggressive(true);
            boss.getNavigation().stop();
            int nextTick = boss.actionTick() + 1;
            // Ticks before the action's release tick count as WINDUP, and the release tick and
            // later as ATTACK.
            state = nextTick < WelveniaWrathCombat.release(boss.action()) ? State.WINDUP : State.ATTACK;
            boss.advanceCast(level, nextTick);
            // Once advanceCast ends the action, the phase's recovery time becomes the next
            // cooldown.
            if (boss.action() == 0) {
                state = State.RECOVERY;
                cooldown = WelveniaWrathCombat.recovery(boss.phase());
            }
            return;
        }

        ServerPlayer target = selectTarget(boss, level);
        boss.setTarget(target);
        if (target == null) {
            state = State.IDLE;
            boss.setAggressive(false);
            boss.getNavigation().stop();
            // While idle the cooldown is capped at 20, so a newly found target is attacked within
            // about a second.
            cooldown = Math.min(cooldown, 20);
            repathIn = 0;
            return;
        }
        boss.setAggressive(true);
        if (boss.beginAutomaticIntroduction(level, target)) {
            state = State.CINEMATIC;
            return;
        }

        Vec3 toTarget = target.position().subtract(boss.position());
        boss.face(toTarget);
        double distance = boss.distanceToSqr(target);
        boolean visible = boss.hasLineOfSight(target);
        // 49 is 7 squared: beyond 7 blocks, or out of sight, the boss chases, repathing every 10
        // ticks or when its path is done.
        if (distance > 49.0D || !visible) {
            state = State.APPROACH;
            if (--repathIn <= 0 || boss.getNavigation().isDone()) {
                boss.getNavigation().moveTo(target, 1.0D);
                repathIn = 10;
                if (boss.horizontalCollision && boss.onGround()) {
                    boss.getJumpControl().jump();
                }
            }
        } else {
            boss.getNavigation().stop();
            repathIn = 0;
            state = State.RECOVERY;
        }

        if (cooldown > 0) {
            cooldown--;
            return;
        }
        // No cast is started against a hidden target or one farther than 30 blocks, which is the
        // square root of 900.
        if (!visible || distance > 900.0D) {
            return;
        }
        // Swap close-range picks for ranged ones when the target is too far away.
        int chosen = WelveniaWrathCombat.next(boss.phase(), cycle++);
        // Pick 2 becomes 4 beyond 11 blocks (121), and pick 1 becomes 3 beyond 18 blocks (324);
        // the cycle still advances either way.
        if (chosen == 2 && distance > 121.0D) {
            chosen = 4;
        } else if (chosen == 1 && distance > 324.0D) {
            chosen = 3;
        }
        boss.startCast(target, chosen);
        state = State.WINDUP;
    }

    /**
     * A current target stays chosen while it is seen, and for up to 100 ticks out of sight; after
     * that, the nearest combatant is chosen.
     */
    private ServerPlayer selectTarget(WelveniaWrathEntity boss, ServerLevel level) {
        if (boss.getTarget() instanceof ServerPlayer current && boss.combatant(current)) {
            if (boss.hasLineOfSight(current)) {
                unseenTicks = 0;
                return current;
            }
            unseenTicks++;
            if (unseenTicks <= 100) {
                return current;
            }
        }
        unseenTicks = 0;
        return boss.nearestCombatant(level, true);
    }
}
