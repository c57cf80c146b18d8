/*
 * Registers client-side rendering for the demon entities on the client event bus: the minion's
 * model layer is bound to its body-layer factory, the minion gets its own renderer, and the bolt
 * projectile is drawn with the vanilla thrown-item renderer.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaDemonClient {
    private WelveniaDemonClient() {}

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(WelveniaDemonRenderer.MODEL_LAYER, WelveniaDemonModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Welvenia.DEMON_MINION_ENTITY.get(), WelveniaDemonRenderer::new);
        // The bolt needs no model layer because it is drawn as a flat item sprite.
        event.registerEntityRenderer(Welvenia.DEMON_BOLT_ENTITY.get(), ThrownItemRenderer::new);
    }
}
