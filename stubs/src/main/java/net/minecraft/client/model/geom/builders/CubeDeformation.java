// Stand-in for the host's net.minecraft.client.model.geom.builders.CubeDeformation (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.model.geom.builders;

/** How far a cube grows (or shrinks, when negative) past its box on each axis. */
public record CubeDeformation(float growX, float growY, float growZ) {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }

    public CubeDeformation extend(float grow) {
        return new CubeDeformation(growX + grow, growY + grow, growZ + grow);
    }

    public CubeDeformation extend(float x, float y, float z) {
        return new CubeDeformation(growX + x, growY + y, growZ + z);
    }
}
