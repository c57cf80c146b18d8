// Stand-in for the host's net.minecraft.world.entity.monster.skeleton.AbstractSkeleton (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster implements RangedAttackMob {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    protected abstract SoundEvent getStepSound();

    /** Picks melee or bow goals from the held item; the stand-in keeps the goals the mod added. */
    public void reassessWeaponGoal() {
    }

    protected int getHardAttackInterval() { return 20; }
    protected int getAttackInterval() { return 40; }

    @Override
    public void performRangedAttack(LivingEntity target, float velocity) {
    }

    public boolean isShaking() { return false; }
}
