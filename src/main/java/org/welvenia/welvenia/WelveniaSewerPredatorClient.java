/*
 * Client-only registration for the sewer predator. It registers the predator model's body layer
 * under the renderer's MODEL_LAYER key, and binds the renderer constructor to the registered
 * entity type.
 */
package org.welvenia.welvenia;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client-only predator model/renderer registration. */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaSewerPredatorClient {

    private WelveniaSewerPredatorClient() {}

    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(
                WelveniaSewerPredatorRenderer.MODEL_LAYER,
                WelveniaSewerPredatorModel::createBodyLayer
        );
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType cast lets the registered type be passed with the renderer constructor
        // without generic type arguments.
        event.registerEntityRenderer((EntityType) Welvenia.SEWER_PREDATOR_ENTITY.get(), WelveniaSewerPredatorRenderer::new);
    }
}
