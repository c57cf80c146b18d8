/*
 * Registers, on the client side only, the model layer definitions and entity renderers for the two
 * Letheia entity types, pairing each renderer's MODEL_LAYER with its createBodyLayer and each
 * entity type with its renderer.
 */
package org.welvenia.welvenia;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaLetheiaClient {
    private WelveniaLetheiaClient() {
    }

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Layers are keyed by each renderer's MODEL_LAYER. The renderer constructors are
        // registered separately in registerRenderers.
        event.registerLayerDefinition(WelveniaLetheiaRenderer.MODEL_LAYER,
                WelveniaLetheiaRenderer::createBodyLayer);
        event.registerLayerDefinition(WelveniaEclipseLetheiaRenderer.MODEL_LAYER,
                WelveniaEclipseLetheiaRenderer::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Welvenia.LETHEIA_ENTITY.get(),
                WelveniaLetheiaRenderer::new);
        event.registerEntityRenderer(Welvenia.ECLIPSE_LETHEIA_ENTITY.get(),
                WelveniaEclipseLetheiaRenderer::new);
    }
}
