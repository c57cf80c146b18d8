/*
 * Defines a mob that stands where it is put and carries one piece of custom state: a synced
 * walking flag that the client renderer reads each frame to pick a walking or idle pose. It has no
 * AI and no gravity, and it is marked invulnerable and silent. It cannot be pushed, and it is
 * never written to the save.
 */
package org.welvenia.welvenia;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public final class WelveniaDawnChildEntity extends PathfinderMob {
    /**
     * Synced boolean, so a walking flag set on the server reaches the client copies. It is
     * registered in defineSynchedData with a default of false.
     */
    private static final EntityDataAccessor<Boolean> WALK = SynchedEntityData
            .defineId(WelveniaDawnChildEntity.class, EntityDataSerializers.BOOLEAN);

    public WelveniaDawnChildEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        setNoAi(true);
        setNoGravity(true);
        setInvulnerable(true);
        setSilent(true);
        setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(WALK, false);
    }

    public void walking(boolean walking) {
        entityData.set(WALK, walking);
    }

    public boolean walking() {
        return entityData.get(WALK);
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
