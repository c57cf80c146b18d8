/*
 * Draws this mod's archer arrow entity with the built-in arrow image, reusing the base arrow
 * renderer and its plain arrow render state.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.ArrowRenderState;
import net.minecraft.resources.Identifier;

public final class WelveniaArcherArrowRenderer
        extends ArrowRenderer<WelveniaArcherArrowEntity, ArrowRenderState> {
    /**
     * The default namespace points at the game's own arrow image, not one shipped with this mod.
     */
    private static final Identifier ARROW_TEXTURE =
            Identifier.withDefaultNamespace("textures/entity/projectiles/arrow.png");

    public WelveniaArcherArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * The state is ignored, so every arrow of this type gets the same texture.
     */
    @Override
    protected Identifier getTextureLocation(ArrowRenderState state) {
        return ARROW_TEXTURE;
    }

    /**
     * Plain arrow state, so only the fields the base arrow state defines are carried to drawing.
     */
    @Override
    public ArrowRenderState createRenderState() {
        return new ArrowRenderState();
    }
}
