/*
 * Two static handlers run during client renderer setup: one binds the armor model's body layer to
 * the renderer's layer key, the other binds the armor entity type to the renderer constructor.
 */
package org.welvenia.welvenia;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Registers the bloodstained armor's model layer and renderer on the client.
 */
@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaBloodstainedArmorClient {
  private WelveniaBloodstainedArmorClient() {}

  @SubscribeEvent
  public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
    // createBodyLayer is passed as a method reference, so the event builds the definition when it
    // needs it.
    event.registerLayerDefinition(WelveniaBloodstainedArmorRenderer.MODEL_LAYER,
        WelveniaBloodstainedArmorModel::createBodyLayer);
  }

  @SubscribeEvent
  public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
    event.registerEntityRenderer((EntityType) Welvenia.BLOODSTAINED_ARMOR_ENTITY.get(),
        WelveniaBloodstainedArmorRenderer::new);
  }
}
