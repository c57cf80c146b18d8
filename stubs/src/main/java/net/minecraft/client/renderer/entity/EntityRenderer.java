// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.renderstate.RenderStateExtensions;

/**
 * Turns an entity into a render state each frame (extractRenderState) and submits the state for
 * drawing (submit). Submitted geometry is only counted by the collector.
 */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;
    private final S reusedState = createRenderState();

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    /** Fills the reused state from the entity, as the host does once per frame. */
    public final S createRenderState(T entity, float partialTick) {
        S state = reusedState;
        extractRenderState(entity, state, partialTick);
        RenderStateExtensions.onUpdateEntityRenderState(this, entity, state);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = Mth.lerp(partialTick, entity.xOld, entity.getX());
        state.y = Mth.lerp(partialTick, entity.yOld, entity.getY());
        state.z = Mth.lerp(partialTick, entity.zOld, entity.getZ());
        state.isInvisible = entity.isInvisible();
        state.ageInTicks = entity.tickCount + partialTick;
        state.partialTick = partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        state.isDiscrete = entity.isCrouching();
        state.displayFireAnimation = entity.isOnFire();
        // The host also fills nameTagAttachment and distanceToCameraSq during extraction. This
        // stub never sets them, so the name tag submitted below gets whatever values the state
        // already held.
        state.nameTag = entity.hasCustomName() && entity.isCustomNameVisible() ? entity.getCustomName() : null;
        // Light comes from the two fixed levels below rather than the world. Sky is always 15, and
        // block light is 15 when the entity is burning, else 0. That packs to 15728880 (full
        // bright) or 15728640.
        state.lightCoords = getPackedLightCoords(entity, partialTick);
        state.shadowRadius = getShadowRadius(state);
        state.shadowStrength = getShadowStrength(state);
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag != null) {
            collector.submitNameTag(poseStack, state.nameTagAttachment, 0, state.nameTag, !state.isDiscrete,
                    state.lightCoords, state.distanceToCameraSq, camera);
        }
    }

    /** Whether the entity is drawn for a camera at this position (no frustum here: only distance and culling box). */
    public boolean shouldRender(T entity, double camX, double camY, double camZ) {
        if (!affectedByCulling(entity)) return true;
        double size = getBoundingBoxForCulling(entity).getSize();
        double maxDistance = (Double.isNaN(size) ? 1.0 : size) * 64.0;
        double dx = entity.getX() - camX, dy = entity.getY() - camY, dz = entity.getZ() - camZ;
        return dx * dx + dy * dy + dz * dz < maxDistance * maxDistance;
    }

    protected AABB getBoundingBoxForCulling(T entity) {
        return entity.getBoundingBox();
    }

    protected boolean affectedByCulling(T entity) {
        return true;
    }

    public Vec3 getRenderOffset(S state) {
        return Vec3.ZERO;
    }

    public final int getPackedLightCoords(T entity, float partialTick) {
        BlockPos pos = BlockPos.containing(entity.getX(), entity.getEyeY(), entity.getZ());
        return getBlockLightLevel(entity, pos) << 4 | getSkyLightLevel(entity, pos) << 20;
    }

    /**
     * The host reads the level's sky brightness at this position; this stub always returns 15.
     */
    protected int getSkyLightLevel(T entity, BlockPos pos) {
        return 15;
    }

    /**
     * The host returns the level's block brightness when the entity is not burning; this stub
     * returns 0.
     */
    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return entity.isOnFire() ? 15 : 0;
    }

    protected float getShadowRadius(S state) {
        return shadowRadius;
    }

    protected float getShadowStrength(S state) {
        return shadowStrength;
    }
}
