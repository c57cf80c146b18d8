/*
 * Client-only subscriber that registers the skeleton's model layer, built by
 * WelveniaSkeletonRenderer.createBodyLayer under MODEL_LAYER, and binds the skeleton entity type
 * to the WelveniaSkeletonRenderer constructor.
 */
package org.welvenia.welvenia;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaSkeletonClient {
    private WelveniaSkeletonClient() {
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(WelveniaSkeletonRenderer.MODEL_LAYER, WelveniaSkeletonRenderer::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Welvenia.SKELETON_ENTITY.get(), WelveniaSkeletonRenderer::new);
    }
}
