// Stand-in for the host's net.minecraft.world.level.block.state.properties.WallSide (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.block.state.properties;

public enum WallSide {
    NONE, LOW, TALL;

    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String toString() {
        return getSerializedName();
    }
}
