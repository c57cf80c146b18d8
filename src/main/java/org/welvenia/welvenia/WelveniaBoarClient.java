/*
 * Client-only event subscriber that wires the boar into rendering: it registers the boar's layer
 * definition, then binds the boar entity type to its renderer.
 */
package org.welvenia.welvenia;

@net.neoforged.fml.common.EventBusSubscriber(modid = "welvenia", value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class WelveniaBoarClient {
    private WelveniaBoarClient() {
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void registerLayerDefinitions(net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Pairs the renderer's MODEL_LAYER key with its layer factory, so that key can be baked
        // later.
        event.registerLayerDefinition(WelveniaBoarRenderer.MODEL_LAYER, WelveniaBoarRenderer::createBodyLayer);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void registerEntityRenderers(net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers event) {
        // Constructor reference used as the renderer factory for every boar entity.
        event.registerEntityRenderer(Welvenia.BOAR_ENTITY.get(), WelveniaBoarRenderer::new);
    }
}
