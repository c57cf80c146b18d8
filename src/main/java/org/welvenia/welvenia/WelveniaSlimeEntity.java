/*
 * A slime of fixed size that replaces the vanilla size-based stats with flat health, damage and
 * speed, drops slime gel on death and has a test spawner. The constructor sets the size first and
 * only then applies the balance, so the flat values win over what setSize wrote.
 */
package org.welvenia.welvenia;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WelveniaSlimeEntity extends Slime {
    private static final int FIXED_SIZE = 2;
    private static final double BASE_MAX_HEALTH = 8.0D;
    private static final double BASE_ATTACK_DAMAGE = 2.0D;
    private static final double BASE_MOVEMENT_SPEED = 0.22D;
    private static final int REWARD_EXP = 4;

    public WelveniaSlimeEntity(EntityType<? extends Slime> type, Level level) {
        super(type, level);
        // Vanilla Slime.setSize with resetHealth rewrites base health, speed and damage from the
        // size, so applyWelveniaBalance must run after this call.
        this.setSize(FIXED_SIZE, true);
        this.applyWelveniaBalance(true);
    }

    /**
     * Sets the three flat base values. With healIfNeeded true, health is filled to the new maximum
     * of 8; otherwise only health above that maximum is cut down to it.
     */
    private void applyWelveniaBalance(boolean healIfNeeded) {
        this.setBaseAttribute(Attributes.MAX_HEALTH, BASE_MAX_HEALTH);
        this.setBaseAttribute(Attributes.ATTACK_DAMAGE, BASE_ATTACK_DAMAGE);
        this.setBaseAttribute(Attributes.MOVEMENT_SPEED, BASE_MOVEMENT_SPEED);
        if (healIfNeeded) {
            this.setHealth(this.getMaxHealth());
        } else if (this.getHealth() > this.getMaxHealth()) {
            this.setHealth(this.getMaxHealth());
        }
    }

    private void setBaseAttribute(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        // An entity without this attribute is skipped instead of failing.
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    protected int getSplitCount() {
        return 0;
    }

    @Override
    protected int getJumpDelay() {
        // Adds 7 ticks to whatever delay vanilla picks, so this slime hops less often.
        return super.getJumpDelay() + 7;
    }

    protected ParticleOptions getParticleType() {
        return new ItemParticleOption(ParticleTypes.ITEM, Welvenia.SLIME_GEL.get());
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource damageSource, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, damageSource, recentlyHit);
        // These drops come on top of super's. nextFloat falls below 0.24 about 24% of the time,
        // which gives 2 gel; otherwise the drop is 1.
        this.spawnAtLocation(level, new ItemStack(
                (ItemLike) Welvenia.SLIME_GEL.get(),
                this.random.nextFloat() < 0.24F ? 2 : 1
        ));
    }

    public int getRewardExp() {
        return REWARD_EXP;
    }

    public static WelveniaSlimeEntity spawnTest(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 look = player.getLookAngle();
        Vec3 flatLook = new Vec3(look.x, 0.0D, look.z);
        // Projects the look onto the ground. Looking straight down gives (0, 0, 0), which cannot
        // be normalized, so +Z is used instead. A look of (0.6, 0.5, 0.8) becomes (0.6, 0, 0.8),
        // which places the slime at offset (2.4, 0, 3.2) at the player's feet height.
        Vec3 direction = flatLook.lengthSqr() < 0.0001D ? new Vec3(0.0D, 0.0D, 1.0D) : flatLook.normalize();
        Vec3 spawn = player.position().add(direction.scale(4.0D));

        WelveniaSlimeEntity slime = new WelveniaSlimeEntity((EntityType) Welvenia.SLIME_ENTITY.get(), level);
        slime.setPos(spawn.x, spawn.y, spawn.z);
        slime.setCustomName(WelveniaText.component("새싹 슬라임"));
        slime.setCustomNameVisible(false);
        // Keeps the slime from despawning and has it target the spawning player at once.
        slime.setPersistenceRequired();
        slime.setTarget(player);
        level.addFreshEntity(slime);
        return slime;
    }
}
