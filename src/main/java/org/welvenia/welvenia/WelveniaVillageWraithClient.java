/*
 * Registers the village wraith's model layer and renderer on the client only. The layer is
 * registered under the same location the renderer bakes, and the renderer is bound to the wraith
 * entity type.
 */
package org.welvenia.welvenia;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaVillageWraithClient {
	private WelveniaVillageWraithClient() {
	}

	@SubscribeEvent
	public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
		event.registerLayerDefinition(WelveniaVillageWraithRenderer.MODEL_LAYER,
				WelveniaVillageWraithModel::createBodyLayer);
	}

	@SubscribeEvent
	public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(
				Welvenia.VILLAGE_WRAITH_ENTITY.get(), WelveniaVillageWraithRenderer::new);
	}
}
