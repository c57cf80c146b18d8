// Stand-in for the host's net.minecraft.core.particles.ColorParticleOption (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.core.particles;

/**
 * Unlike the host class, this stub has no codec or stream codec, so these options cannot be
 * encoded, decoded or sent.
 */
public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;
    private final int color;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, int argb) {
        this.type = type;
        this.color = argb;
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) {
        return new ColorParticleOption(type, argb);
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float r, float g, float b) {
        return create(type, 0xFF000000 | (Math.round(r * 255) & 255) << 16 | (Math.round(g * 255) & 255) << 8 | (Math.round(b * 255) & 255));
    }

    public int color() { return color; }

    public float getRed() { return ((color >> 16) & 255) / 255.0F; }

    public float getGreen() { return ((color >> 8) & 255) / 255.0F; }

    public float getBlue() { return (color & 255) / 255.0F; }

    public float getAlpha() { return ((color >>> 24) & 255) / 255.0F; }

    @Override
    public ParticleType<ColorParticleOption> getType() { return type; }
}
