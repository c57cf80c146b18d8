// Stand-in for the host's net.minecraft.client.renderer.entity.HumanoidMobRenderer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.Mob;

/** A mob renderer for biped models; also copies the swing, crouch and riding flags. */
public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>>
        extends MobRenderer<T, S, M> {
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        extractHumanoidRenderState(entity, state, partialTick);
    }

    public static void extractHumanoidRenderState(net.minecraft.world.entity.LivingEntity entity,
                                                  HumanoidRenderState state, float partialTick) {
        state.attackTime = entity.getAttackAnim(partialTick);
        state.isCrouching = entity.isCrouching();
        state.isPassenger = entity.isPassenger();
        state.isUsingItem = entity.isUsingItem();
    }
}
