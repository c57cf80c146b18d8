/*
 * Registers the Bulga entity's model layer and renderer through NeoForge's client-only entity
 * renderer events. It pairs the layer key with WelveniaBulgaRenderer.createBodyLayer, and the
 * entity type with the renderer's constructor.
 */
package org.welvenia.welvenia;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaBulgaClient {
	private WelveniaBulgaClient() {
	}

	@SubscribeEvent
	public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
		event.registerLayerDefinition(WelveniaBulgaRenderer.MODEL_LAYER, WelveniaBulgaRenderer::createBodyLayer);
	}

	@SubscribeEvent
	public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(Welvenia.BULGA_ENTITY.get(), WelveniaBulgaRenderer::new);
	}
}
