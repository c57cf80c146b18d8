/*
 * Hitbox sub-entity of the boss with a fixed size, no synced data and nothing saved. It can be hit
 * only while the parent is alive, in phase 2 and not in a cinematic, and then forwards damage to
 * the parent. It reports itself as the same entity as its parent.
 */
package org.welvenia.welvenia;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.entity.PartEntity;

/** Touchable target part; damage is handled by the parent. */
public final class WelveniaPridePart extends PartEntity<WelveniaPrideEntity> {
    public final String name;
    private final EntityDimensions dimensions;

    WelveniaPridePart(WelveniaPrideEntity parent, String name, float width, float height) {
        super(parent);
        this.name = name;
        // Scalable dimensions from the given width and height; refreshDimensions applies them at
        // once.
        this.dimensions = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder data) {}
    @Override protected void addAdditionalSaveData(ValueOutput output) {}
    @Override protected void readAdditionalSaveData(ValueInput input) {}

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Falls back to a 0.1 box if called before the field is assigned during construction.
        return dimensions == null ? EntityDimensions.scalable(0.1F, 0.1F) : dimensions;
    }

    @Override public boolean isPickable() {
        return getParent().isAlive() && getParent().phase() == 2
                && !getParent().cinematic();
    }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Short-circuits, so the parent takes no damage while the part is not pickable.
        return isPickable() && getParent().hurtServer(level, source, amount);
    }

    @Override public boolean is(Entity entity) {
        // Comparisons treat the part and its parent as one entity.
        return entity == this || entity == getParent();
    }
}
