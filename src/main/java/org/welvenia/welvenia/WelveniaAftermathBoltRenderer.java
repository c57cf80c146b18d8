/*
 * Draws an aftermath bolt as a volume mesh built from its velocity, age and a tint chosen by its
 * owner's roster, with no shadow.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

final class WelveniaAftermathBoltRenderer
        extends EntityRenderer<WelveniaAftermathBoltEntity, WelveniaAftermathBoltRenderer.State> {
    static final class State extends EntityRenderState {
        Vec3 velocity = Vec3.ZERO;
        int tint;
    }

    WelveniaAftermathBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(WelveniaAftermathBoltEntity entity, State state, float partial) {
        super.extractRenderState(entity, state, partial);
        state.velocity = entity.getDeltaMovement();
        // SERAVELLE and VAMPIRE owners get one tint. Any other owner, or no aftermath owner, gets
        // the other tint.
        state.tint = entity.getOwner() instanceof WelveniaAftermathEntity owner
                && (owner.kind() == WelveniaAftermathRoster.SERAVELLE
                || owner.kind() == WelveniaAftermathRoster.VAMPIRE) ? 0xFF8096 : 0xB8E9FF;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Velocity and tint come from extractRenderState; the age comes from the base state.
        WelveniaVolumeMesh.submit(WelveniaMageVolumeGeometry.projectile(0, state.velocity,
                state.ageInTicks, state.tint), pose, collector);
    }
}
