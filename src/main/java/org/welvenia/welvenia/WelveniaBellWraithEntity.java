/*
 * A Zombie subclass that backs two entity types, the bell wraith boss and its memory echo, with
 * zombie behaviours switched off: sun burning, water conversion, loot pickup and reinforcements.
 * Each state value is kept in two places. Synched entity data carries it to clients, and the
 * persistent data tag stores it under a matching key. Every setter writes both.
 * restoreSyncedStateFromPersistentData copies the tag back into synched data, which starts from
 * the defaults given in defineSynchedData. The getters mix these sources, the entity type and
 * current health.
 */
package org.welvenia.welvenia;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;

public final class WelveniaBellWraithEntity extends Zombie {
    /**
     * Persistent tag keys; each one pairs with the DATA_ accessor of the same suffix below.
     */
    static final String KEY_BOSS = "welvenia_belltower_wraith_boss";
    static final String KEY_ECHO = "welvenia_belltower_memory_echo";
    static final String KEY_PHASED = "welvenia_belltower_phased_ticks";
    static final String KEY_CAST = "welvenia_belltower_cast";
    static final String KEY_PHASE = "welvenia_belltower_phase";

    private static final EntityDataAccessor<Boolean> DATA_BOSS =
            SynchedEntityData.defineId(WelveniaBellWraithEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_ECHO =
            SynchedEntityData.defineId(WelveniaBellWraithEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_PHASED =
            SynchedEntityData.defineId(WelveniaBellWraithEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CAST =
            SynchedEntityData.defineId(WelveniaBellWraithEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(WelveniaBellWraithEntity.class, EntityDataSerializers.INT);

    /**
     * The entity type decides the initial flags. Only the boss type is made persistent, and any
     * other type keeps the synched defaults.
     */
    public WelveniaBellWraithEntity(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        setCanPickUpLoot(false);
        if (type == Welvenia.BELL_WRAITH_ENTITY.get()) {
            setBellWraithBoss(true);
            setMemoryEcho(false);
            setPersistenceRequired();
        } else if (type == Welvenia.BELL_WRAITH_ECHO_ENTITY.get()) {
            setBellWraithBoss(false);
            setMemoryEcho(true);
        }
        // The attribute lookup can return null, so the base value is only zeroed when the
        // attribute exists.
        AttributeInstance reinforcements = getAttribute(Attributes.SPAWN_REINFORCEMENTS_CHANCE);
        if (reinforcements != null) {
            reinforcements.setBaseValue(0.0D);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_BOSS, false);
        builder.define(DATA_ECHO, false);
        builder.define(DATA_PHASED, 0);
        builder.define(DATA_CAST, 0);
        // The phase defaults to 1, the lowest value setWraithPhase allows.
        builder.define(DATA_PHASE, 1);
    }

    protected boolean isSunSensitive() {
        return false;
    }

    /**
     * Overrides Zombie so spawn finalization keeps the reinforcement chance at zero.
     */
    protected void randomizeReinforcementsChance() {
        AttributeInstance reinforcements = getAttribute(Attributes.SPAWN_REINFORCEMENTS_CHANCE);
        if (reinforcements != null) {
            reinforcements.setBaseValue(0.0D);
        }
    }

    /**
     * Overrides Mob so spawn finalization can't turn loot pickup back on.
     */
    public boolean canPickUpLoot() {
        return false;
    }

    protected boolean convertsInWater() {
        return false;
    }

    public void setBellWraithBoss(boolean value) {
        entityData.set(DATA_BOSS, value);
        getPersistentData().putBoolean(KEY_BOSS, value);
    }

    public void setMemoryEcho(boolean value) {
        entityData.set(DATA_ECHO, value);
        getPersistentData().putBoolean(KEY_ECHO, value);
    }

    public void setPhasedTicks(int ticks) {
        // Negative tick counts are stored as 0 in both places.
        int value = Math.max(0, ticks);
        entityData.set(DATA_PHASED, value);
        getPersistentData().putInt(KEY_PHASED, value);
    }

    public void setCastState(int state) {
        int value = Math.max(0, state);
        entityData.set(DATA_CAST, value);
        getPersistentData().putInt(KEY_CAST, value);
    }

    public void setWraithPhase(int phase) {
        // The phase is clamped to the range 1 to 3: 5 is stored as 3 and 0 as 1.
        int value = Math.max(1, Math.min(3, phase));
        entityData.set(DATA_PHASE, value);
        getPersistentData().putInt(KEY_PHASE, value);
    }

    public void restoreSyncedStateFromPersistentData() {
        // When a key is absent, the boss and echo flags fall back to whether the entity type
        // matches, and the numbers fall back to the synched defaults.
        setBellWraithBoss(getPersistentData().getBooleanOr(KEY_BOSS, getType() == Welvenia.BELL_WRAITH_ENTITY.get()));
        setMemoryEcho(getPersistentData().getBooleanOr(KEY_ECHO, getType() == Welvenia.BELL_WRAITH_ECHO_ENTITY.get()));
        setPhasedTicks(getPersistentData().getIntOr(KEY_PHASED, 0));
        setCastState(getPersistentData().getIntOr(KEY_CAST, 0));
        setWraithPhase(getPersistentData().getIntOr(KEY_PHASE, 1));
    }

    public boolean isBellWraithBoss() {
        // The result is true if any one source says boss, so setBellWraithBoss(false) cannot clear
        // it on a boss-typed entity.
        return entityData.get(DATA_BOSS)
                || getType() == Welvenia.BELL_WRAITH_ENTITY.get()
                || getPersistentData().getBooleanOr(KEY_BOSS, false);
    }

    public boolean isMemoryEcho() {
        return entityData.get(DATA_ECHO)
                || getType() == Welvenia.BELL_WRAITH_ECHO_ENTITY.get()
                || getPersistentData().getBooleanOr(KEY_ECHO, false);
    }

    public int getPhasedTicks() {
        // While invisible, the result is at least 1 even if the synched value is 0.
        if (isInvisible()) {
            return Math.max(1, entityData.get(DATA_PHASED));
        }
        int persistent = getPersistentData().getIntOr(KEY_PHASED, 0);
        // When visible, the larger of the synched and stored values wins.
        return Math.max(entityData.get(DATA_PHASED), persistent);
    }

    public int getCastState() {
        return entityData.get(DATA_CAST);
    }

    public int getWraithPhase() {
        // A max health of zero or less counts as full health. Low health forces a minimum phase
        // but never lowers the stored one. For example, 40 of 100 health with a stored phase of 1
        // returns 2, and 80 of 100 with a stored phase of 3 returns 3.
        float healthRatio = getMaxHealth() <= 0.0F ? 1.0F : getHealth() / getMaxHealth();
        if (healthRatio <= 0.20F) {
            return 3;
        }
        if (healthRatio <= 0.50F) {
            return Math.max(2, entityData.get(DATA_PHASE));
        }
        return Math.max(1, entityData.get(DATA_PHASE));
    }
}
