// Stand-in for the host's net.minecraft.world.entity.monster.Enemy (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.monster;

/** Marks hostile mobs. */
public interface Enemy {
    int XP_REWARD_NONE = 0;
    int XP_REWARD_SMALL = 3;
    int XP_REWARD_MEDIUM = 5;
    int XP_REWARD_LARGE = 10;
    int XP_REWARD_HUGE = 20;
    int XP_REWARD_BOSS = 50;
}
