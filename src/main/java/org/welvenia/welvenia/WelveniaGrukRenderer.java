/*
 * Renders an entity by reusing the goblin renderer, with its boolean option set to true.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public final class WelveniaGrukRenderer extends WelveniaGoblinRenderer {
    public WelveniaGrukRenderer(EntityRendererProvider.Context context) {
        super(context, true);
    }
}
