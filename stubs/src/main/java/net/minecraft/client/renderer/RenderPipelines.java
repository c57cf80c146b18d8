// Stand-in for the host's net.minecraft.client.renderer.RenderPipelines (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.resources.Identifier;

/** The host's built-in pipelines and snippets, as named settings (nothing is compiled). */
public final class RenderPipelines {
    /**
     * This snippet is built empty here, while the host's matrices-and-projection snippet declares
     * the transform and projection uniforms. So every snippet and pipeline in this stub carries
     * only vertex formats, blending, depth and culling.
     */
    public static final RenderPipeline.Snippet MATRICES_PROJECTION_SNIPPET = RenderPipeline.builder().buildSnippet();
    /**
     * Unlike the host's entity snippet, this one names no vertex or fragment shader and no texture
     * samplers. The same holds for every other snippet here.
     */
    public static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withVertexBinding(0, DefaultVertexFormat.NEW_ENTITY).buildSnippet();
    public static final RenderPipeline.Snippet GUI_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR).buildSnippet();
    public static final RenderPipeline.Snippet GUI_TEXTURED_SNIPPET = RenderPipeline.builder(GUI_SNIPPET)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR).buildSnippet();
    public static final RenderPipeline.Snippet DEBUG_FILLED_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR).buildSnippet();
    public static final RenderPipeline.Snippet BEACON_BEAM_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withVertexBinding(0, DefaultVertexFormat.NEW_ENTITY).buildSnippet();

    public static final RenderPipeline GUI = build(GUI_SNIPPET, "pipeline/gui");
    public static final RenderPipeline GUI_TEXTURED = build(GUI_TEXTURED_SNIPPET, "pipeline/gui_textured");
    public static final RenderPipeline ENTITY_SOLID = build(ENTITY_SNIPPET, "pipeline/entity_solid");
    /**
     * The host's cutout pipelines add an alpha-cutout shader define. Here this pipeline differs
     * from ENTITY_SOLID only by its location.
     */
    public static final RenderPipeline ENTITY_CUTOUT = build(ENTITY_SNIPPET, "pipeline/entity_cutout");
    public static final RenderPipeline ENTITY_CUTOUT_NO_CULL = RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity_cutout_no_cull")).withCull(false).build();
    public static final RenderPipeline ENTITY_TRANSLUCENT = RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity_translucent"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withCull(false).build();
    public static final RenderPipeline ENTITY_TRANSLUCENT_EMISSIVE = RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity_translucent_emissive"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).withCull(false).build();
    public static final RenderPipeline EYES = RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/eyes"))
            .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    public static final RenderPipeline LIGHTNING = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/lightning"))
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR).build();
    public static final RenderPipeline DEBUG_QUADS = RenderPipeline.builder(DEBUG_FILLED_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/debug_quads")).withCull(false).build();

    private static RenderPipeline build(RenderPipeline.Snippet snippet, String path) {
        return RenderPipeline.builder(snippet).withLocation(Identifier.withDefaultNamespace(path)).build();
    }

    private RenderPipelines() {
    }
}
