/*
 * Registers client-side rendering for the boss entity and its relic entity through NeoForge's
 * event bus. The layer-definition event supplies the baked geometry that each renderer later uses.
 * The boss layer and the boss renderer both use index 0, so they must stay in step.
 */
package org.welvenia.welvenia;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaArteonClient {
    private WelveniaArteonClient() {}

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The boss layer is built from the JSON geometry at registration time, so a missing or
        // malformed geometry file fails here.
        event.registerLayerDefinition(WelveniaArteonRenderer.layer(0), () -> WelveniaArteonGeometry.createLayer(0));
        event.registerLayerDefinition(WelveniaArteonRelicRenderer.LAYER, WelveniaArteonRelicRenderer::createLayer);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType cast lets the registered entity type fit the renderer factory's
        // generic parameter.
        event.registerEntityRenderer((EntityType) Welvenia.ARTEON_ENTITY.get(),
                context -> new WelveniaArteonRenderer<>(context, 0));
        event.registerEntityRenderer((EntityType) Welvenia.ARTEON_RELIC_ENTITY.get(), WelveniaArteonRelicRenderer::new);
    }
}
