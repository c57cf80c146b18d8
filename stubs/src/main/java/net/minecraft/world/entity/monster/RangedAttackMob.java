// Stand-in for the host's net.minecraft.world.entity.monster.RangedAttackMob (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

public interface RangedAttackMob {
    void performRangedAttack(LivingEntity target, float velocity);
}
