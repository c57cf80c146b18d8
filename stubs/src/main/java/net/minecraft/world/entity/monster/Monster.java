// Stand-in for the host's net.minecraft.world.entity.monster.Monster (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = Enemy.XP_REWARD_MEDIUM;
    }

    public static AttributeSupplier.Builder createMonsterAttributes() {
        return createMobAttributes().add(Attributes.ATTACK_DAMAGE);
    }

    /** No light levels in the stand-in: monsters may spawn unless the difficulty is peaceful. */
    public static boolean checkMonsterSpawnRules(EntityType<? extends Monster> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        // The stub ignores type, reason, pos and random, while the host's Monster also requires
        // the spot to be dark enough and its general mob spawn rules to pass.
        return level.getDifficulty() != Difficulty.PEACEFUL;
    }

    public boolean isPreventingPlayerRest(ServerLevel level, Player player) {
        return true;
    }

    protected boolean shouldDespawnInPeaceful() {
        return true;
    }
}
