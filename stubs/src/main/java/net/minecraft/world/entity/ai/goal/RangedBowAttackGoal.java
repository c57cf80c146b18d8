// Stand-in for the host's net.minecraft.world.entity.ai.goal.RangedBowAttackGoal (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.BowItem;

/**
 * A bow-holding mob's attack: it closes in until it has seen its target for a second within
 * range, draws the bow while it sees the target, looses after 20 ticks' draw
 * (performRangedAttack) and draws again once the attack interval has passed.
 */
public class RangedBowAttackGoal<T extends Monster & RangedAttackMob> extends Goal {
    private final T mob;
    private final double speedModifier;
    private int attackIntervalMin;
    private final float attackRadiusSqr;
    private int attackTime = -1;
    private int seeTime;

    public RangedBowAttackGoal(T mob, double speedModifier, int attackIntervalMin, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackIntervalMin = attackIntervalMin;
        this.attackRadiusSqr = attackRadius * attackRadius;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public void setMinAttackInterval(int attackIntervalMin) { this.attackIntervalMin = attackIntervalMin; }

    /**
     * Main hand only; the host's goal accepts a bow in either hand.
     */
    private boolean isHoldingBow() { return mob.getMainHandItem().getItem() instanceof BowItem; }

    @Override
    public boolean canUse() { return mob.getTarget() != null && isHoldingBow(); }

    @Override
    public boolean canContinueToUse() { return (canUse() || !mob.getNavigation().isDone()) && isHoldingBow(); }

    @Override
    public void start() { mob.setAggressive(true); }

    @Override
    public void stop() {
        mob.setAggressive(false);
        seeTime = 0;
        attackTime = -1;
        mob.stopUsingItem();
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        boolean sees = mob.getSensing().hasLineOfSight(target);
        if (sees != seeTime > 0) seeTime = 0;
        seeTime += sees ? 1 : -1;
        // No strafing or backing away, as the host's goal does once in range; here the mob only
        // stops or walks straight at the target.
        if (mob.distanceToSqr(target) <= attackRadiusSqr && seeTime >= 20) mob.getNavigation().stop();
        else mob.getNavigation().moveTo(target, speedModifier);
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (mob.isUsingItem()) {
            if (!sees && seeTime < -60) mob.stopUsingItem();
            else if (sees && mob.getTicksUsingItem() >= 20) {
                int drawn = mob.getTicksUsingItem();
                mob.stopUsingItem();
                mob.performRangedAttack(target, BowItem.getPowerForTime(drawn));
                attackTime = attackIntervalMin;
            }
        } else if (--attackTime <= 0 && seeTime >= -60) {
            mob.startUsingItem(InteractionHand.MAIN_HAND);
        }
    }
}
