/*
 * Draws item entities as mage projectiles instead of as item models, without a shadow and at full
 * brightness. extractRenderState classifies the item, interpolates yaw and pitch into a flight
 * direction, and builds visible faces for known projectile kinds within 40 blocks when no story
 * sequence is blocking. submit draws nothing for the four listed weapon visuals, draws a volume
 * mesh for any other unclassified item, and draws the faces only when the per-frame face budget
 * accepts them.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WelveniaMageProjectileRenderer extends ItemEntityRenderer {
    public WelveniaMageProjectileRenderer(EntityRendererProvider.Context context) { super(context); shadowRadius = 0.0F; shadowStrength = 0.0F; }

    @Override public ItemEntityRenderState createRenderState() { return new State(); }

    @Override
    public void extractRenderState(ItemEntity entity, ItemEntityRenderState baseState, float partialTick) {
        super.extractRenderState(entity, baseState, partialTick);
        var state = (State) baseState;
        state.kind = WelveniaMageHybridParticles.projectileKind(entity);
        // These four visuals are marked -2 so submit skips them entirely.
        if (entity.getItem().is(Welvenia.SWORD_WAVE_VISUAL.get()) || entity.getItem().is(Welvenia.EARTH_SPLIT_SPIKE_VISUAL.get())
            || entity.getItem().is(Welvenia.SHATTER_CORE_VISUAL.get()) || entity.getItem().is(Welvenia.STORM_BLADE_VISUAL.get())) state.kind = -2;
        // Orange for fire and meteor, pale blue for ice, violet for the rest; only the volume-mesh
        // path uses the tint.
        state.tint = state.kind == 4 || state.kind == 1 ? 0xFF7829 : state.kind == 2 ? 0x8CDEFF : 0xA47CFF;
        state.age = entity.tickCount + partialTick;
        state.yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        state.pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        double yaw = Math.toRadians(state.yaw);
        double pitch = Math.toRadians(state.pitch);
        // Same forward formula as the particle trail, using interpolated angles so the shape turns
        // smoothly between ticks.
        state.direction = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        // Full brightness
        state.lightCoords = 15728880;
        // Defaults to no faces, so blocked, distant or unclassified projectiles reserve nothing in
        // submit.
        state.faces = List.of();
        var minecraft = Minecraft.getInstance();
        if (state.kind >= 0 && !WelveniaMageHybridParticles.blocked()) {
            var position = new Vec3(state.x, state.y, state.z);
            var eye = minecraft.gameRenderer.mainCamera().position();
            // 1600 is 40 squared, so faces are built only within 40 blocks of the camera.
            if (position.distanceToSqr(eye) <= 1_600) {
                state.faces = WelveniaAscensionClient.visibleFaces(
                    WelveniaMageHybridGeometry.projectile(state.kind, state.direction, state.age),
                    position, eye, minecraft.options.getCameraType().isFirstPerson());
            }
        }
    }

    @Override
    protected AABB getBoundingBoxForCulling(ItemEntity entity) {
        // Enlarged by 5 blocks so the projectile shape is not culled while the small item box is
        // off screen.
        return super.getBoundingBoxForCulling(entity).inflate(5.0);
    }

    @Override
    public void submit(ItemEntityRenderState baseState, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        var state = (State) baseState;
        if (state.kind == -2) return;
        if (state.kind < 0) {
            // Unclassified items always use projectile geometry 0 with their tint.
            WelveniaVolumeMesh.submit(WelveniaMageVolumeGeometry.projectile(0, state.direction, state.age, state.tint),
                pose, collector);
        } else if (WelveniaMageHybridParticles.reserveFaces(state.faces.size())) {
            WelveniaAscensionAccentRender.submit(state.faces, pose, collector);
        }
    }

    /**
     * Render state extended with the interpolated angles, age, kind code, tint, direction and
     * prepared faces.
     */
    public static final class State extends ItemEntityRenderState {
        public float yaw; public float pitch; public float age; public int kind; public int tint;
        public Vec3 direction = Vec3.ZERO; public List<WelveniaVolumeMesh.Face> faces = List.of();
    }
}
