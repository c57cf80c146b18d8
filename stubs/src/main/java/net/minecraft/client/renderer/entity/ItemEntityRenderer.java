// Stand-in for the host's net.minecraft.client.renderer.entity.ItemEntityRenderer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ItemClusterRenderState;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/** Draws a dropped item as a bobbing, spinning pile of copies of its stack. */
public class ItemEntityRenderer extends EntityRenderer<ItemEntity, ItemEntityRenderState> {
    private final RandomSource random = RandomSource.create();

    public ItemEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.15F;
        this.shadowStrength = 0.75F;
    }

    @Override
    public ItemEntityRenderState createRenderState() {
        return new ItemEntityRenderState();
    }

    @Override
    public void extractRenderState(ItemEntity entity, ItemEntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        ItemStack stack = entity.getItem();
        state.item.setStack(stack);
        state.count = getRenderedAmount(stack.getCount());
        // The host seeds the pile from the item's registry id plus its damage value. This stub
        // uses the item's hashCode plus the stack count, so the offsets of the extra copies differ
        // from the host's.
        state.seed = stack.isEmpty() ? 187 : stack.getItem().hashCode() + stack.getCount();
    }

    @Override
    public void submit(ItemEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        if (!state.item.isEmpty()) {
            poseStack.pushPose();
            AABB box = state.item.getModelBoundingBox();
            // The extraction above never copies the entity's bob offset, so bobOffset keeps
            // whatever the state already held. The host copies it from the entity.
            float bob = Mth.sin(state.ageInTicks / 10.0F + state.bobOffset) * 0.1F + 0.1F;
            poseStack.translate(0.0F, bob - (float) box.minY + 0.0625F, 0.0F);
            poseStack.mulPose(com.mojang.math.Axis.YP.rotation(state.ageInTicks / 20.0F + state.bobOffset));
            submitMultipleFromCount(poseStack, collector, state.lightCoords, state, random, box);
            poseStack.popPose();
        }
        super.submit(state, poseStack, collector, camera);
    }

    public static int getRenderedAmount(int count) {
        if (count <= 1) return 1;
        if (count <= 16) return 2;
        if (count <= 32) return 3;
        return count <= 48 ? 4 : 5;
    }

    public static void submitMultipleFromCount(PoseStack poseStack, SubmitNodeCollector collector, int light,
                                               ItemClusterRenderState state, RandomSource random, AABB box) {
        random.setSeed(state.seed);
        float depth = (float) (box.maxZ - box.minZ);
        for (int i = 0; i < state.count; i++) {
            poseStack.pushPose();
            if (i > 0) {
                float spread = depth > 0.0625F ? 0.15F : 0.0F;
                poseStack.translate((random.nextFloat() * 2.0F - 1.0F) * spread,
                        (random.nextFloat() * 2.0F - 1.0F) * spread, depth > 0.0625F ? 0.0F : i * depth * 1.5F);
            }
            state.item.submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor);
            poseStack.popPose();
        }
    }
}
