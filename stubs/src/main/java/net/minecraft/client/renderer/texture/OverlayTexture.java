// Stand-in for the host's net.minecraft.client.renderer.texture.OverlayTexture (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.texture;

/** Packs the hurt/white-flash overlay coordinates into one int (u in the low half, v in the high). */
public final class OverlayTexture {
    public static final int NO_WHITE_U = 0;
    public static final int RED_OVERLAY_V = 3;
    public static final int WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(NO_WHITE_U, WHITE_OVERLAY_V);

    public static int u(float whiteOverlayProgress) {
        return (int) (whiteOverlayProgress * 15.0F);
    }

    public static int v(boolean hurt) {
        return hurt ? RED_OVERLAY_V : WHITE_OVERLAY_V;
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    public static int pack(float whiteOverlayProgress, boolean hurt) {
        return pack(u(whiteOverlayProgress), v(hurt));
    }

    private OverlayTexture() {
    }
}
