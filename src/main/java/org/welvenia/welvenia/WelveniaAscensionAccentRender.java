/*
 * Builds a translucent render pipeline and render type for ascension accent faces on the client
 * only. The pipeline is registered during the pipeline registration event. `submit` then draws a
 * face list as custom geometry, writing each face with `WelveniaVolumeMesh.write`.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
final class WelveniaAscensionAccentRender {
    /**
     * Depth writing is off, so accents don't hide what is drawn after them. With culling off,
     * faces show from both sides.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("welvenia", "pipeline/ascension_accents"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .withCull(false)
            .build();
    /**
     * `sortOnUpload` orders the translucent geometry before upload, so blending comes out in
     * order.
     */
    private static final RenderType TYPE = RenderType.create("welvenia_ascension_accents",
            RenderSetup.builder(PIPELINE).sortOnUpload().createRenderSetup());

    @SubscribeEvent
    public static void register(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(PIPELINE);
    }

    static void submit(List<WelveniaVolumeMesh.Face> faces, PoseStack poseStack, SubmitNodeCollector collector) {
        // An empty list skips the collector call entirely.
        if (faces.isEmpty()) return;

        collector.submitCustomGeometry(poseStack, TYPE, (pose, consumer) ->
                faces.forEach(face -> WelveniaVolumeMesh.write(face, pose, consumer)));
    }

    private WelveniaAscensionAccentRender() {
    }
}
