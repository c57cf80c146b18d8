// Stand-in for the host's net.minecraft.world.entity.monster.cubemob.Slime (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A slime: its size scales its box, health, speed and attack; one bigger than tiny hurts the players it touches. */
public class Slime extends Monster {
    private static final EntityDataAccessor<Integer> ID_SIZE = SynchedEntityData.defineId(Slime.class, EntityDataSerializers.INT);
    /**
     * Never updated here: the host's tick eases squish toward targetSquish and sets targetSquish
     * on landing or leaving the ground, so all three stay 0.
     */
    public float targetSquish;
    public float squish;
    public float oSquish;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ID_SIZE, 1);
    }

    public void setSize(int size, boolean resetHealth) {
        int clamped = Math.clamp(size, 1, 127);
        entityData.set(ID_SIZE, clamped);
        refreshDimensions();
        setBase(Attributes.MAX_HEALTH, clamped * clamped);
        setBase(Attributes.MOVEMENT_SPEED, 0.2F + 0.1F * clamped);
        setBase(Attributes.ATTACK_DAMAGE, clamped);
        if (resetHealth) setHealth(getMaxHealth());
        this.xpReward = clamped;
    }

    private void setBase(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    public int getSize() { return entityData.get(ID_SIZE); }
    public boolean isTiny() { return getSize() <= 1; }
    protected int getJumpDelay() { return random.nextInt(20) + 10; }

    /** As the host's player touch: each player whose box (grown 1 across, 0.5 up and down) meets the slime's is hit. */
    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level) || isTiny() || !isAlive()) return;
        for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0), Player::isAlive)) {
            // The host's hit then also plays the slime attack sound and applies enchantment
            // post-attack effects; this stub does neither.
            if (isWithinMeleeAttackRange(player) && hasLineOfSight(player)) player.hurtServer(level, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return super.getDefaultDimensions(pose).scale(getSize());
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Size", getSize() - 1);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setSize(input.getIntOr("Size", 0) + 1, false);
        super.readAdditionalSaveData(input);
    }
}
