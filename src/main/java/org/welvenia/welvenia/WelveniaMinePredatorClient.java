/*
 * Client-only registration for the mine predator. It binds the renderer's model layer to the
 * model's body layer factory, which the renderer's bakeLayer call needs, and binds the entity type
 * to WelveniaMinePredatorRenderer.
 */
package org.welvenia.welvenia;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaMinePredatorClient {
    private WelveniaMinePredatorClient() {
    }

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(WelveniaMinePredatorRenderer.MODEL_LAYER,
                WelveniaMinePredatorModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Welvenia.MINE_PREDATOR_ENTITY.get(),
                WelveniaMinePredatorRenderer::new);
    }
}
