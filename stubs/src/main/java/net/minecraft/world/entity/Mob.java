// Stand-in for the host's net.minecraft.world.entity.Mob (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A mob with goals: the server AI step ticks its target and goal selectors (in priority order),
 * then the mod's customServerAiStep, the controls and the body's rotation.
 */
public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected int xpReward;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private final BodyRotationControl bodyRotationControl;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean aggressive;
    private boolean canPickUpLoot;
    private boolean noAi;
    private boolean leftHanded;
    private EntitySpawnReason spawnReason;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    public int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        this.bodyRotationControl = new BodyRotationControl(this);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    /**
     * Always true here, whatever the arguments; Minecraft's Mob allows spawner spawns outright and
     * otherwise needs the block below the position to be a valid spawn for the type.
     */
    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        return true;
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this);
    }

    // ---- AI ----

    public GoalSelector getGoalSelector() { return goalSelector; }
    public GoalSelector getTargetSelector() { return targetSelector; }
    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public MoveControl getMoveControl() { return moveControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public Sensing getSensing() { return sensing; }
    public LivingEntity getTarget() { return target; }
    public int getMaxHeadYRot() { return 75; }

    /** Sets the attack target (NeoForge's LivingChangeTargetEvent is posted from here later). */
    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean canPickUpLoot() { return canPickUpLoot; }
    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
    public boolean isLeftHanded() { return leftHanded; }
    public void setLeftHanded(boolean leftHanded) { this.leftHanded = leftHanded; }
    public EntitySpawnReason getSpawnType() { return spawnReason; }
    public void setSpawnType(EntitySpawnReason reason) { this.spawnReason = reason; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085F); }

    public void setPersistenceRequired() { this.persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public boolean requiresCustomPersistence() { return isPassenger(); }
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return true; }

    /** Despawning is not simulated: mobs stay until removed. */
    @Override
    public void checkDespawn() {
    }

    @Override
    protected final void serverAiStep() {
        if (noAi || !(level() instanceof ServerLevel serverLevel)) return;
        sensing.tick();
        // Both selectors fully tick every call here; Minecraft's Mob does so only on alternate
        // ticks (tick count plus entity id) and otherwise just updates running goals.
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep(serverLevel);
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
        bodyRotationControl.clientTick();
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    /**
     * The step limits are ignored and the mob snaps to face the entity at once; Minecraft's Mob
     * turns by at most those many degrees per call.
     */
    public void lookAt(Entity entity, float maxYRotIncrease, float maxXRotIncrease) {
        double dx = entity.getX() - getX();
        double dz = entity.getZ() - getZ();
        double dy = entity.getEyeY() - getEyeY();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
    }

    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        // Minecraft's Mob tests whether its attack box intersects the target's hitbox; the stub
        // instead compares squared distance with a width-based reach of at least 2.
        double reach = getBbWidth() * 2.0F * getBbWidth() * 2.0F + entity.getBbWidth();
        return distanceToSqr(entity) <= Math.max(reach, 2.0);
    }

    /** Plain melee hit: attack damage through a mob-attack damage source. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = damageSources().mobAttack(this);
        // Unlike Minecraft's Mob, no weapon enchantment bonus or knockback is applied.
        boolean hurt = target.hurtServer(level, source, damage);
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    // ---- sounds and rewards ----

    protected SoundEvent getAmbientSound() { return null; }
    public int getAmbientSoundInterval() { return 80; }

    public void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) { return xpReward; }

    // ---- save and load ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        output.putBoolean("CanPickUpLoot", canPickUpLoot);
        output.putBoolean("LeftHanded", leftHanded);
        if (noAi) output.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        canPickUpLoot = input.getBooleanOr("CanPickUpLoot", false);
        leftHanded = input.getBooleanOr("LeftHanded", false);
        noAi = input.getBooleanOr("NoAI", false);
    }
}
