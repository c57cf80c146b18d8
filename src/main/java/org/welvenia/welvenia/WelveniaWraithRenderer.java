/*
 * Draws the bell wraith as a humanoid mob in either a boss or an echo form. The constructor flag
 * picks the baked model layer and the starting shadow size, and extractRenderState copies the
 * entity's boss, echo, phased, cast, phase and health values into the render state. Texture, scale
 * and shadow are then chosen from that state alone, with the echo form taking priority over the
 * phase.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.Identifier;

public final class WelveniaWraithRenderer
        extends HumanoidMobRenderer<WelveniaBellWraithEntity, WelveniaWraithRenderState, WelveniaWraithModel> {
    private static final Identifier BOSS_TEXTURE = Identifier.fromNamespaceAndPath(
            "welvenia",
            "textures/entity/wraith/belltower_wraith.png"
    );
    private static final Identifier BOSS_TEXTURE_PHASE2 = Identifier.fromNamespaceAndPath(
            "welvenia",
            "textures/entity/wraith/belltower_wraith_phase2.png"
    );
    private static final Identifier BOSS_TEXTURE_PHASE3 = Identifier.fromNamespaceAndPath(
            "welvenia",
            "textures/entity/wraith/belltower_wraith_phase3.png"
    );
    private static final Identifier ECHO_TEXTURE = Identifier.fromNamespaceAndPath(
            "welvenia",
            "textures/entity/wraith/belltower_wraith_echo.png"
    );

    /**
     * When true, every entity drawn is treated as the boss and never as an echo, whatever the
     * entity reports.
     */
    private final boolean forceBoss;

    public WelveniaWraithRenderer(EntityRendererProvider.Context context, boolean forceBoss) {
        // The boss layer and a 0.66 shadow are used for the forced-boss renderer, and the echo
        // layer with 0.34 otherwise.
        super(context, new WelveniaWraithModel(context.bakeLayer(
                forceBoss
                        ? WelveniaWraithModel.BOSS_LAYER
                        : WelveniaWraithModel.ECHO_LAYER
        )), forceBoss ? 0.66F : 0.34F);
        this.forceBoss = forceBoss;
    }

    @Override
    public WelveniaWraithRenderState createRenderState() {
        return new WelveniaWraithRenderState();
    }

    @Override
    public void extractRenderState(WelveniaBellWraithEntity entity, WelveniaWraithRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.boss = this.forceBoss || entity.isBellWraithBoss();
        state.echo = !this.forceBoss && entity.isMemoryEcho();
        // A wraith counts as phased while it is invisible or any phased ticks remain.
        state.phased = entity.isInvisible() || entity.getPhasedTicks() > 0;
        state.castState = entity.getCastState();
        state.phase = entity.getWraithPhase();
        // A non-positive max health gives a ratio of 1 instead of dividing by zero; 30 of 60
        // health gives 0.5.
        state.healthRatio = entity.getMaxHealth() <= 0.0F
                ? 1.0F
                : entity.getHealth() / entity.getMaxHealth();
    }

    @Override
    public Identifier getTextureLocation(WelveniaWraithRenderState state) {
        // Echo is tested first, so an echo keeps its own texture in any phase; phase 1 or below
        // uses the base boss texture.
        if (state.echo) return ECHO_TEXTURE;
        if (state.phase >= 3) return BOSS_TEXTURE_PHASE3;
        if (state.phase >= 2) return BOSS_TEXTURE_PHASE2;
        return BOSS_TEXTURE;
    }

    @Override
    protected void scale(WelveniaWraithRenderState state, PoseStack poseStack) {
        super.scale(state, poseStack);
        // The echo is drawn at 80% width and 86% height, and any other wraith slightly larger than
        // the base scale.
        if (state.echo) {
            poseStack.scale(0.80F, 0.86F, 0.80F);
        } else {
            poseStack.scale(1.055F, 1.075F, 1.055F);
        }
    }

    /**
     * This shadow is chosen from the echo flag alone, taking the place of the radius passed to the
     * constructor.
     */
    @Override
    protected float getShadowRadius(WelveniaWraithRenderState state) {
        return state.echo ? 0.24F : 0.52F;
    }
}
