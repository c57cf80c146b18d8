// Stand-in for the host's com.mojang.blaze3d.pipeline.RenderPipeline (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** A named set of draw settings (blend, depth, cull, vertex layout); it is never run here. */
public class RenderPipeline {
    private final Identifier location;
    private final ColorTargetState colorTargetState;
    private final DepthStencilState depthStencilState;
    private final boolean cull;
    private final VertexFormat vertexFormat;

    protected RenderPipeline(Identifier location, ColorTargetState colorTargetState,
                             DepthStencilState depthStencilState, boolean cull, VertexFormat vertexFormat) {
        this.location = location;
        this.colorTargetState = colorTargetState;
        this.depthStencilState = depthStencilState;
        this.cull = cull;
        this.vertexFormat = vertexFormat;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) builder.withSnippet(snippet);
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public boolean isCull() {
        return cull;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    /** A partial set of settings that pipelines can start from. */
    public record Snippet(Optional<Identifier> location, Optional<ColorTargetState> colorTargetState,
                          Optional<DepthStencilState> depthStencilState, Optional<Boolean> cull,
                          Optional<VertexFormat> vertexFormat) {
    }

    public static final class Builder {
        private Optional<Identifier> location = Optional.empty();
        private Optional<ColorTargetState> colorTargetState = Optional.empty();
        private Optional<DepthStencilState> depthStencilState = Optional.empty();
        private Optional<Boolean> cull = Optional.empty();
        private Optional<VertexFormat> vertexFormat = Optional.empty();

        private Builder() {
        }

        void withSnippet(Snippet snippet) {
            snippet.location().ifPresent(value -> location = Optional.of(value));
            snippet.colorTargetState().ifPresent(value -> colorTargetState = Optional.of(value));
            snippet.depthStencilState().ifPresent(value -> depthStencilState = Optional.of(value));
            snippet.cull().ifPresent(value -> cull = Optional.of(value));
            snippet.vertexFormat().ifPresent(value -> vertexFormat = Optional.of(value));
        }

        public Builder withLocation(Identifier location) {
            this.location = Optional.of(location);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = Optional.of(state);
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = Optional.of(state);
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = Optional.of(cull);
            return this;
        }

        public Builder withVertexBinding(int binding, VertexFormat format) {
            this.vertexFormat = Optional.of(format);
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(location, colorTargetState, depthStencilState, cull, vertexFormat);
        }

        public RenderPipeline build() {
            if (location.isEmpty()) throw new IllegalStateException("Missing location");
            // This stub builds a pipeline with no vertex format and leaves it null, while the host
            // builder refuses a pipeline that lacks its shaders or vertex format.
            return new RenderPipeline(location.get(), colorTargetState.orElse(ColorTargetState.DEFAULT),
                    depthStencilState.orElse(DepthStencilState.DEFAULT), cull.orElse(true), vertexFormat.orElse(null));
        }
    }
}
