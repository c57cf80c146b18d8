// Stand-in for the host's net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Posted before a newly spawned mob's finalizeSpawn runs. Cancelling skips finalizeSpawn; with
 * {@link #setSpawnCancelled} the mob is not added at all. (The host's event also carries the
 * difficulty, spawn group data and spawner; the mod reads none of them.)
 */
public class FinalizeSpawnEvent extends MobSpawnEvent implements ICancellableEvent {
    private final EntitySpawnReason spawnType;
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z, EntitySpawnReason spawnType) {
        super(mob, level, x, y, z);
        this.spawnType = spawnType;
    }

    public EntitySpawnReason getSpawnType() {
        return spawnType;
    }

    public void setSpawnCancelled(boolean cancel) {
        this.spawnCancelled = cancel;
    }

    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }
}
