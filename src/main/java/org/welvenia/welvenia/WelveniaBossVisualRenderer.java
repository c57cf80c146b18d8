/*
 * Draws an item entity with the stock stacked-item path, but instead of spinning it sets the model
 * on its bounding-box bottom and turns it to the entity's yaw. extractRenderState copies the yaw
 * into a private state subclass created by createRenderState, and submit reads it back from there.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

public final class WelveniaBossVisualRenderer extends ItemEntityRenderer
{
    /**
     * One random source shared by every entity this renderer draws; it is passed to
     * submitMultipleFromCount.
     */
    private final RandomSource welveniaRandom = RandomSource.create();

    public WelveniaBossVisualRenderer(EntityRendererProvider.Context context)
    {
        super(context);
        this.shadowRadius = 0.55F;
        this.shadowStrength = 0.55F;
    }

    @Override
    public ItemEntityRenderState createRenderState()
    {
        return new BossVisualRenderState();
    }

    @Override
    public void extractRenderState(ItemEntity entity, ItemEntityRenderState renderState, float partialTicks)
    {
        super.extractRenderState(entity, renderState, partialTicks);
        // The instanceof check guards against a state object that did not come from
        // createRenderState.
        if (renderState instanceof BossVisualRenderState bossRenderState)
        {
            bossRenderState.yRot = entity.getYRot();
        }
    }

    @Override
    public void submit(
            ItemEntityRenderState renderState,
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            CameraRenderState cameraRenderState
    )
    {
        ItemStackRenderState itemstackrenderstate = renderState.item;
        if (!itemstackrenderstate.isEmpty())
        {
            poseStack.pushPose();
            AABB aabb = itemstackrenderstate.getModelBoundingBox();
            // Lifts the model so the bottom of its bounding box rests 1/16 block above the
            // entity's position.
            poseStack.translate(0.0F, -((float)aabb.minY) + 0.0625F, 0.0F);
            float yRot = renderState instanceof BossVisualRenderState bossRenderState ? bossRenderState.yRot : 0.0F;
            // 180 − yaw turns the model with the entity's facing. A state without stored yaw falls
            // back to a fixed 180°.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yRot));
            ItemEntityRenderer.submitMultipleFromCount(
                    poseStack, nodeCollector, renderState.lightCoords, renderState, this.welveniaRandom, aabb
            );
            poseStack.popPose();
        }
    }

    private static final class BossVisualRenderState extends ItemEntityRenderState
    {
        private float yRot;
    }
}
