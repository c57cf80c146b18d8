/*
 * Registers the zombie entity's renderer and its model layer definition on the client, with
 * WelveniaZombieRenderer supplying both.
 */
package org.welvenia.welvenia;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaZombieClient {
    private WelveniaZombieClient() {
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(WelveniaZombieRenderer.MODEL_LAYER,
                WelveniaZombieRenderer::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Welvenia.ZOMBIE_ENTITY.get(), WelveniaZombieRenderer::new);
    }
}
