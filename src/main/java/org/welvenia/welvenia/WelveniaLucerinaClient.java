/*
 * Client-only setup that tells NeoForge how to build and draw both Lucerina entities: one handler
 * pairs each renderer's model layer key with that renderer's body-layer factory, and the other
 * binds each entity type to its renderer constructor.
 */
package org.welvenia.welvenia;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaLucerinaClient {
    private WelveniaLucerinaClient() {
    }

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each form gets its own layer key and factory, so the normal and awakened renderers keep
        // separate geometry.
        event.registerLayerDefinition(WelveniaLucerinaRenderer.MODEL_LAYER, WelveniaLucerinaRenderer::createBodyLayer);
        event.registerLayerDefinition(WelveniaAwakenedLucerinaRenderer.MODEL_LAYER, WelveniaAwakenedLucerinaRenderer::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Welvenia.LUCERINA_ENTITY.get(), WelveniaLucerinaRenderer::new);
        event.registerEntityRenderer(Welvenia.AWAKENED_LUCERINA_ENTITY.get(), WelveniaAwakenedLucerinaRenderer::new);
    }
}
