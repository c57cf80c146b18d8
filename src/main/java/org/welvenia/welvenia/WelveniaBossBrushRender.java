/*
 * Registers a translucent textured pipeline at startup and turns brush quads into vertices in one
 * custom-geometry submission per call. The pipeline must be registered through the event before
 * submit uses TYPE; each quad becomes four vertices in a, b, c, d order with texture coordinates
 * taken from its tile.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/** Draws boss brush quads as translucent textured geometry from the brush atlas. */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT) public final class WelveniaBossBrushRender {
	static final Identifier ATLAS = Identifier.fromNamespaceAndPath("welvenia",
		"textures/effect/boss_brush.png");
	/**
	 * Culling is off so a quad shows from both sides whatever its winding; the vertex format
	 * carries position, texture and color only.
	 */
	private static final RenderPipeline PIPELINE = RenderPipeline.builder(
		RenderPipelines.BEACON_BEAM_SNIPPET)
		.withLocation(Identifier.fromNamespaceAndPath("welvenia", "pipeline/boss_brush"))
		.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
		.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
		.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR).withCull(false)
		.build();
	/**
	 * Samples the atlas with linear filtering clamped at the edge, and requests sorting on upload
	 * for the translucent geometry.
	 */
	private static final RenderType TYPE = RenderType.create("welvenia_boss_brush",
		RenderSetup.builder(PIPELINE)
			.withTexture("Sampler0", ATLAS, () ->
				RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR))
			.sortOnUpload().createRenderSetup());
	@SubscribeEvent public static void register(RegisterRenderPipelinesEvent event) {
		event.registerPipeline(PIPELINE);
	}
	static void submit(List<WelveniaBossBrush.Quad> quads, PoseStack pose, SubmitNodeCollector collector) {
		// An empty list submits nothing.
		if (quads.isEmpty()) return;
		collector.submitCustomGeometry(pose, TYPE, (entry, buffer) -> {
			for (WelveniaBossBrush.Quad quad : quads) {
				// Alpha goes into the top byte above the 24-bit rgb; alpha 0.5 rounds to 128,
				// giving 0x80 followed by the color.
				int color = Math.round(quad.alpha() * 255) << 24 | quad.rgb();
				WelveniaBossBrush.Tile tile = quad.tile();
				// u follows the quad's clamped u0..u1 within the tile's column while v always
				// spans the whole cell height, so the texture stretches from a toward b along u.
				float left = tile.u(quad.u0()), right = tile.u(quad.u1());
				float top = tile.v(0), bottom = tile.v(1);
				write(buffer, entry, quad.a(), left, top, color);
				write(buffer, entry, quad.b(), right, top, color);
				write(buffer, entry, quad.c(), right, bottom, color);
				write(buffer, entry, quad.d(), left, bottom, color);
			}
		});
	}
	private static void write(VertexConsumer buffer, PoseStack.Pose entry, Vec3 point, float u,
			float v, int color) {
		buffer.addVertex(entry, (float) point.x, (float) point.y, (float) point.z)
			.setUv(u, v).setColor(color);
	}
	private WelveniaBossBrushRender() {}
}
