/*
 * On the client, this defines a render pipeline based on the debug filled snippet, with default
 * depth testing and back-face culling, and wraps it in a render type that sorts on upload. The
 * pipeline must be registered through the registration event before submit can draw with it.
 * submit hands face lists to the collector, and WelveniaVolumeMesh.write turns each face into
 * vertices.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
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

@EventBusSubscriber(modid="welvenia",value=Dist.CLIENT)
public final class WelveniaAwakenedActiveRender{
	private static final RenderPipeline PIPELINE=RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET).withLocation(Identifier.fromNamespaceAndPath("welvenia","pipeline/awakened_active_volume")).withDepthStencilState(DepthStencilState.DEFAULT).withCull(true).build();
	private static final RenderType TYPE=RenderType.create("welvenia_awakened_active_volume",RenderSetup.builder(PIPELINE).sortOnUpload().createRenderSetup());
	@SubscribeEvent public static void register(RegisterRenderPipelinesEvent event){event.registerPipeline(PIPELINE);}
	static void submit(List<WelveniaVolumeMesh.Face> faces,PoseStack poses,SubmitNodeCollector collector){
		// An empty face list skips submission entirely.
		if(faces.isEmpty()) return;
		// Faces are written inside the collector's callback, using the pose it supplies.
		collector.submitCustomGeometry(poses,TYPE,(pose,vertices)->faces.forEach(face->WelveniaVolumeMesh.write(face,pose,vertices)));
	}
	private WelveniaAwakenedActiveRender(){}
}
