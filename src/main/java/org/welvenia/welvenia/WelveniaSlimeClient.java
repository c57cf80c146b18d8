/*
 * Hooks the custom slime into client rendering. One handler registers the mesh under
 * WelveniaSlimeRenderer.MODEL_LAYER, and the other binds the registered slime entity type to that
 * renderer, which bakes the same layer when it is constructed.
 */
package org.welvenia.welvenia;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaSlimeClient {
    private WelveniaSlimeClient() {
    }

    @SubscribeEvent
    public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Must use the same MODEL_LAYER that WelveniaSlimeRenderer bakes, or baking the layer
        // fails.
        event.registerLayerDefinition(WelveniaSlimeRenderer.MODEL_LAYER, WelveniaSlimeRenderer::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType cast sidesteps the generic mismatch between the registry's type and
        // the renderer's slime entity type.
        event.registerEntityRenderer((EntityType) Welvenia.SLIME_ENTITY.get(), WelveniaSlimeRenderer::new);
    }
}
