// Stand-in for the host's net.minecraft.client.renderer.rendertype.RenderTypes (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Factories for the host's render types, each a named setup bound to its texture. */
public final class RenderTypes {
    private static final RenderType LIGHTNING = RenderType.create("lightning",
            RenderSetup.builder(RenderPipelines.LIGHTNING).sortOnUpload().createRenderSetup());
    private static final RenderType DEBUG_QUADS = RenderType.create("debug_quads",
            RenderSetup.builder(RenderPipelines.DEBUG_QUADS).sortOnUpload().createRenderSetup());

    public static RenderType entitySolid(Identifier texture) {
        return entity("entity_solid", RenderPipelines.ENTITY_SOLID, texture, false);
    }

    public static RenderType entityCutout(Identifier texture) {
        return entity("entity_cutout", RenderPipelines.ENTITY_CUTOUT, texture, false);
    }

    public static RenderType entityCutoutNoCull(Identifier texture) {
        return entity("entity_cutout_no_cull", RenderPipelines.ENTITY_CUTOUT_NO_CULL, texture, false);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return entityTranslucent(texture, true);
    }

    /**
     * The outline flag is ignored in this stub, so both overloads give the same type; in the host
     * it decides whether the type also draws into the entity outline target.
     */
    public static RenderType entityTranslucent(Identifier texture, boolean outline) {
        return entity("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, texture, true);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return entityTranslucentEmissive(texture, true);
    }

    /**
     * Here too the outline flag is ignored, unlike in the host.
     */
    public static RenderType entityTranslucentEmissive(Identifier texture, boolean outline) {
        return entity("entity_translucent_emissive", RenderPipelines.ENTITY_TRANSLUCENT_EMISSIVE, texture, true);
    }

    public static RenderType eyes(Identifier texture) {
        return RenderType.create("eyes", RenderSetup.builder(RenderPipelines.EYES)
                .withTexture("Sampler0", texture).sortOnUpload().createRenderSetup());
    }

    public static RenderType outline(Identifier texture) {
        return RenderType.create("outline", RenderSetup.builder(RenderPipelines.ENTITY_CUTOUT_NO_CULL)
                .withTexture("Sampler0", texture).createRenderSetup());
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }

    private static RenderType entity(String name, RenderPipeline pipeline, Identifier texture, boolean sort) {
        RenderSetup.RenderSetupBuilder builder = RenderSetup.builder(pipeline)
                .withTexture("Sampler0", texture).useLightmap().useOverlay();
        if (sort) builder.sortOnUpload();
        return RenderType.create(name, builder.createRenderSetup());
    }

    private RenderTypes() {
    }
}
