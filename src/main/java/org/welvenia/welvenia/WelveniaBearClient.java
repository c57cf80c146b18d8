/*
 * Registers the bear's two layer definitions from WelveniaBearRenderer on the client, then one
 * renderer each for the bear and ancient bear entity types.
 */
package org.welvenia.welvenia;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaBearClient {
    private WelveniaBearClient() {
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Layer definitions have to be registered here so that a renderer's bakeLayer on these
        // locations finds a model.
        event.registerLayerDefinition(WelveniaBearRenderer.MODEL_LAYER, WelveniaBearRenderer::createBodyLayer);
        event.registerLayerDefinition(WelveniaBearRenderer.ORDINARY_LAYER, WelveniaBearRenderer::createOrdinaryBodyLayer);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The ordinary bear gets shadow 0.94F and the extra true argument, while the ancient bear
        // uses the two-argument constructor with 1.5F.
        event.registerEntityRenderer(Welvenia.BEAR_ENTITY.get(), context -> new WelveniaBearRenderer<>(context, 0.94F, true));
        event.registerEntityRenderer(Welvenia.ANCIENT_BEAR_ENTITY.get(), context -> new WelveniaBearRenderer<>(context, 1.5F));
    }
}
