/*
 * A motionless helper entity tied to a WelveniaIveliaEntity owner, in one of two kinds: a named
 * statue that can be damaged, or a thorn that takes no damage. bind must run right after creation.
 * It stores the owner, a fixed anchor and a lifetime in ticks, and sends the kind to clients
 * through synced data. On each server tick the entity is pinned to the anchor and its lifetime
 * counts down. It is discarded once the lifetime runs out or the owner is gone, and it drops
 * nothing and is never despawned by distance.
 */
package org.welvenia.welvenia;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class WelveniaIveliaEffigyEntity extends Monster {
	/**
	 * Kind values are synced through KIND and read by the client model to choose the statue or
	 * thorn parts.
	 */
	static final int STATUE = 0;
	static final int THORN = 1;
	private static final EntityDataAccessor<Integer> KIND =
		SynchedEntityData.defineId(WelveniaIveliaEffigyEntity.class, EntityDataSerializers.INT);

	private WelveniaIveliaEntity owner;
	private Vec3 anchor = Vec3.ZERO;
	private int life;

	public WelveniaIveliaEffigyEntity(EntityType<? extends Monster> type, Level level) {
		super(type, level);
		xpReward = 0;
		setNoGravity(true);
		setPersistenceRequired();
		setCanPickUpLoot(false);
	}

	static AttributeSupplier.Builder createAttributes() {
		return Monster.createMonsterAttributes()
			.add(Attributes.MAX_HEALTH, 32.0)
			.add(Attributes.ATTACK_DAMAGE, 0.0)
			.add(Attributes.MOVEMENT_SPEED, 0.0)
			.add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
	}

	protected void registerGoals() {
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder data) {
		super.defineSynchedData(data);
		// New effigies are STATUE until bind sets a kind.
		data.define(KIND, STATUE);
	}

	public int kind() {
		return entityData.get(KIND);
	}

	void bind(WelveniaIveliaEntity owner, int kind, Vec3 position, int duration) {
		this.owner = owner;
		anchor = position;
		life = duration;
		entityData.set(KIND, kind);
		setPos(position.x, position.y, position.z);
		setHealth(getMaxHealth());
		setCustomName(Component.translatable("entity.welvenia.ivelia_effigy"));
		// Only statues show their name tag.
		setCustomNameVisible(kind == STATUE);
	}

	@Override
	public void tick() {
		super.tick();
		// Lifetime and owner checks run on the server only; clients just render the synced state.
		if (!(level() instanceof ServerLevel)) return;
		// life is decremented before the check, so with duration 3 the effigy is discarded on its
		// third server tick. If bind was never called, the null owner discards it on the first
		// tick without touching life.
		if (owner == null || !owner.isAlive() || owner.isRemoved() || --life <= 0) {
			discard();
			return;
		}
		setDeltaMovement(Vec3.ZERO);
		// Velocity is cleared and the position reset on every tick, so knockback or pushes can't
		// move it off the anchor.
		setPos(anchor.x, anchor.y, anchor.z);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Thorns ignore all damage, and statues ignore damage caused by their own owner.
		if (kind() == THORN || source.getEntity() == owner) return false;
		return super.hurtServer(level, source, amount);
	}

	protected boolean shouldDropLoot(ServerLevel level) { return false; }
	public boolean shouldDropExperience() { return false; }
	@Override public boolean isPushable() { return false; }

	public boolean removeWhenFarAway(double distanceSquared) {
		return false;
	}

	@Override
	protected void tickDeath() {
		// The entity is removed after 5 death ticks.
		if (++deathTime >= 5) discard();
	}
}
