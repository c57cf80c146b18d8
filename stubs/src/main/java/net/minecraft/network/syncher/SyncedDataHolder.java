// Stand-in for the host's net.minecraft.network.syncher.SyncedDataHolder (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.syncher;

import java.util.List;

/** What owns a {@link SynchedEntityData} and hears about its changes. */
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);

    void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values);
}
