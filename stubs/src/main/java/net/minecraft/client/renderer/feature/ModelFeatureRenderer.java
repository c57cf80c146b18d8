// Stand-in for the host's net.minecraft.client.renderer.feature.ModelFeatureRenderer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.feature;

/** Only the crumbling overlay type that model submissions may carry. */
public final class ModelFeatureRenderer {
    /** A block-breaking overlay drawn over a model, with its progress 0..9. */
    public record CrumblingOverlay(int progress) {
    }

    private ModelFeatureRenderer() {
    }
}
