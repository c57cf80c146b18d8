/*
 * Registers, on the client only, the forest spider's model layer definition and binds
 * WelveniaForestSpiderRenderer to the forest spider entity type; Dist.CLIENT keeps a dedicated
 * server from loading these renderer classes.
 */
package org.welvenia.welvenia;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaForestSpiderClient {
    private WelveniaForestSpiderClient() {}

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // MODEL_LAYER is paired with its createBodyLayer definition here, so the layer has a
        // registered definition under that key.
        event.registerLayerDefinition(
                WelveniaForestSpiderRenderer.MODEL_LAYER,
                WelveniaForestSpiderRenderer::createBodyLayer
        );
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The entity type is read from its deferred holder with get(), which by the time renderer
        // registration runs already holds the registered type.
        event.registerEntityRenderer(
                Welvenia.FOREST_SPIDER_ENTITY.get(),
                WelveniaForestSpiderRenderer::new
        );
    }
}
