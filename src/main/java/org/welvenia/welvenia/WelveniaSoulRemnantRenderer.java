package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * Draws nothing and casts no shadow. Particles come from WelveniaSoulVfx on the entity's client
 * tick.
 */
public final class WelveniaSoulRemnantRenderer extends ItemEntityRenderer {
    public WelveniaSoulRemnantRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Shadow is zeroed so an invisible model leaves no mark on the ground.
        shadowRadius = 0.0F;
        shadowStrength = 0.0F;
    }

    @Override
    public void submit(ItemEntityRenderState state, PoseStack pose,
            SubmitNodeCollector collector, CameraRenderState camera) {
        // The item model is never drawn; the remnant shows only as soul particles.
    }
}
