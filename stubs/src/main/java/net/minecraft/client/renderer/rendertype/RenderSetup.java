// Stand-in for the host's net.minecraft.client.renderer.rendertype.RenderSetup (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/** What a RenderType draws with: its pipeline, bound textures and a few flags. */
public final class RenderSetup {
    private final RenderPipeline pipeline;
    private final Map<String, TextureBinding> textures;
    private final boolean useLightmap;
    private final boolean useOverlay;
    private final boolean sortOnUpload;

    private RenderSetup(RenderPipeline pipeline, Map<String, TextureBinding> textures,
                        boolean useLightmap, boolean useOverlay, boolean sortOnUpload) {
        this.pipeline = pipeline;
        this.textures = Map.copyOf(textures);
        this.useLightmap = useLightmap;
        this.useOverlay = useOverlay;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    public Map<String, TextureBinding> textures() {
        return textures;
    }

    public boolean useLightmap() {
        return useLightmap;
    }

    public boolean useOverlay() {
        return useOverlay;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    /** A texture bound to a sampler slot; the sampler supplier may be null for the default. */
    public record TextureBinding(Identifier location, Supplier<GpuSampler> sampler) {
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, TextureBinding> textures = new LinkedHashMap<>();
        private boolean useLightmap;
        private boolean useOverlay;
        private boolean sortOnUpload;

        private RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(String sampler, Identifier location) {
            return withTexture(sampler, location, null);
        }

        public RenderSetupBuilder withTexture(String sampler, Identifier location, Supplier<GpuSampler> samplerSupplier) {
            textures.put(sampler, new TextureBinding(location, samplerSupplier));
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            this.useLightmap = true;
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            this.useOverlay = true;
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            this.sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, textures, useLightmap, useOverlay, sortOnUpload);
        }
    }
}
