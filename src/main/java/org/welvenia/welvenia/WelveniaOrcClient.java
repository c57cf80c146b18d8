/*
 * Registers client-side rendering for the orc: the body layer definition built by createBodyLayer
 * under WelveniaOrcRenderer.MODEL_LAYER, and a WelveniaOrcRenderer bound to the orc entity type.
 */
package org.welvenia.welvenia;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaOrcClient {
    private WelveniaOrcClient() {}

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(WelveniaOrcRenderer.MODEL_LAYER, WelveniaOrcRenderer::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference serves as the renderer factory and receives the context the
        // event supplies.
        event.registerEntityRenderer(Welvenia.ORC_ENTITY.get(), WelveniaOrcRenderer::new);
    }
}
