/*
 * Registers, on the client only, the bandit's model layer definition from
 * WelveniaBanditRenderer.createBodyLayer and a WelveniaBanditRenderer for the BANDIT_ENTITY type.
 * Both are handled by static event listeners on the mod's event bus.
 */
package org.welvenia.welvenia;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client-only registration of the bandit's model layer and renderer, bound to
 * WelveniaBanditRenderer.MODEL_LAYER.
 */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaBanditClient {
    private WelveniaBanditClient() {
    }

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(WelveniaBanditRenderer.MODEL_LAYER, WelveniaBanditRenderer::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference serves as the renderer factory, called with the context
        // supplied by the event.
        event.registerEntityRenderer(Welvenia.BANDIT_ENTITY.get(), WelveniaBanditRenderer::new);
    }
}
