// Stand-in for the host's net.minecraft.core.particles.DustParticleOptions (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** A coloured dust particle: colour as 0xRRGGBB and a scale clamped to 0.01..4 like the host. */
public class DustParticleOptions implements ParticleOptions {
    public static final DustParticleOptions REDSTONE = new DustParticleOptions(0xFF0000, 1.0F);

    private final int color;
    private final float scale;

    public DustParticleOptions(int color, float scale) {
        this.color = color;
        this.scale = Math.max(0.01F, Math.min(4.0F, scale));
    }

    public int color() { return color; }

    public float getScale() { return scale; }

    public Vector3f getColor() {
        return new Vector3f(((color >> 16) & 255) / 255.0F, ((color >> 8) & 255) / 255.0F, (color & 255) / 255.0F);
    }

    @Override
    public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }

    @Override
    public String toString() { return "dust[" + Integer.toHexString(color) + ", " + scale + "]"; }
}
