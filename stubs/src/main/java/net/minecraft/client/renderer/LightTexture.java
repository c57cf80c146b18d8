// Stand-in for the host's net.minecraft.client.renderer.LightTexture (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer;

/** Packs block and sky light (0..15 each) into the int the host passes as "light". */
public final class LightTexture {
    public static final int FULL_BRIGHT = 15728880;
    public static final int FULL_SKY = 15728640;
    public static final int FULL_BLOCK = 240;

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return (packed & 0xFFFF) >> 4;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 0xF;
    }

    private LightTexture() {
    }
}
