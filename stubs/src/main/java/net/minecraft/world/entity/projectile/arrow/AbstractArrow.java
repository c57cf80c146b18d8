// Stand-in for the host's net.minecraft.world.entity.projectile.arrow.AbstractArrow (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * An arrow: flies with gravity, deals speed times base damage to the entity it hits (then is
 * discarded) and sticks where it hits a block.
 */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean critArrow;
    protected boolean inGround;
    protected int inGroundTime;
    private int life;
    private ItemStack pickupItemStack = getDefaultPickupItem();
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickupItem, ItemStack weapon) {
        this(type, level);
        this.pickupItemStack = pickupItem.copy();
        this.firedFromWeapon = weapon == null ? null : weapon.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem, ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItem, weapon);
        setOwner(owner);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected abstract ItemStack getDefaultPickupItem();

    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }
    public ItemStack getWeaponItem() { return firedFromWeapon; }
    public void setBaseDamage(double baseDamage) { this.baseDamage = baseDamage; }
    public double getBaseDamage() { return baseDamage; }
    public void setCritArrow(boolean critArrow) { this.critArrow = critArrow; }
    public boolean isCritArrow() { return critArrow; }
    public void setNoPhysics(boolean noPhysics) { this.noPhysics = noPhysics; }
    public boolean isNoPhysics() { return noPhysics; }
    public boolean isInGround() { return inGround; }

    @Override
    protected double getDefaultGravity() { return 0.05; }

    @Override
    public void tick() {
        super.tick();
        // In this stub an arrow stays in the ground even when the block it sits in is removed,
        // whereas in Minecraft it starts falling again.
        if (inGround) {
            inGroundTime++;
            if (!level().isClientSide() && pickup != Pickup.ALLOWED && ++life >= 1200) discard();
            return;
        }
        HitResult hit = noPhysics ? null : ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit != null && hit.getType() != HitResult.Type.MISS) {
            setPos(hit.getLocation());
            if (!EventHooks.onProjectileImpact(this, hit)) hitTargetOrDeflectSelf(hit);
        } else {
            setPos(position().add(getDeltaMovement()));
        }
        if (!isRemoved() && !inGround) {
            updateRotation();
            // Drag is always 0.99 here, whereas Minecraft slows an arrow in water by 0.6 instead.
            Vec3 motion = getDeltaMovement().scale(0.99);
            setDeltaMovement(motion.x, motion.y - getGravity(), motion.z);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        Entity target = result.getEntity();
        double speed = getDeltaMovement().length();
        int damage = (int) Math.ceil(Math.clamp(speed * baseDamage, 0.0, Integer.MAX_VALUE));
        if (critArrow) damage += random.nextInt(damage / 2 + 2);
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner == null ? this : owner);
        // This stub has no piercing, fire or knockback, whereas in Minecraft a piercing arrow is
        // not discarded on a hit.
        if (level() instanceof ServerLevel serverLevel && target.hurtServer(serverLevel, source, damage)) {
            if (target instanceof LivingEntity living && owner instanceof LivingEntity attacker) attacker.setLastHurtMob(living);
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        setDeltaMovement(Vec3.ZERO);
        this.inGround = true;
        this.critArrow = false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only these fields are saved in this stub, whereas Minecraft also writes the pickup and
        // weapon stacks and the life count, so here they reset when the arrow is loaded.
        super.addAdditionalSaveData(output);
        output.putDouble("damage", baseDamage);
        output.putBoolean("crit", critArrow);
        output.putBoolean("inGround", inGround);
        output.putInt("pickup", pickup.ordinal());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        baseDamage = input.getDoubleOr("damage", 2.0);
        critArrow = input.getBooleanOr("crit", false);
        inGround = input.getBooleanOr("inGround", false);
        pickup = Pickup.values()[Math.clamp(input.getIntOr("pickup", 0), 0, 2)];
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
