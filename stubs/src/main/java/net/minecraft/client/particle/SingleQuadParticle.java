// Stand-in for the host's net.minecraft.client.particle.SingleQuadParticle (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/** A particle drawn as one camera-facing quad: size, colour and alpha. */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.2F;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    public float getQuadSize() {
        return quadSize;
    }

    public void setColor(float red, float green, float blue) {
        this.rCol = red;
        this.gCol = green;
        this.bCol = blue;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float[] getColor() {
        return new float[] {rCol, gCol, bCol, alpha};
    }
}
