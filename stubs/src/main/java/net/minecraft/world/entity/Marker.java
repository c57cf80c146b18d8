// Stand-in for the host's net.minecraft.world.entity.Marker (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An invisible, non-ticking entity that only holds a position and data. */
public class Marker extends Entity {
    private CompoundTag data = new CompoundTag();

    public Marker(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    public void tick() {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        this.data = input.read("data", CompoundTag.CODEC).orElseGet(CompoundTag::new);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.store("data", CompoundTag.CODEC, data);
    }
}
