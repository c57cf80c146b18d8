// Stand-in for the host's net.neoforged.neoforge.client.entity.animation.json.AnimationHolder (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.entity.animation.json;

import java.util.function.Supplier;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.resources.Identifier;

/**
 * A handle on a JSON animation by id, filled by AnimationLoader when animations are loaded. An id with no loaded
 * animation gives an empty one, which moves nothing.
 */
public final class AnimationHolder implements Supplier<AnimationDefinition> {
    private final Identifier key;
    private volatile AnimationDefinition value;

    AnimationHolder(Identifier key) {
        this.key = key;
    }

    public Identifier key() {
        return key;
    }

    public boolean isBound() {
        return value != null;
    }

    /** Sets the loaded animation (what the host's animation loader does on resource load). */
    public void bind(AnimationDefinition definition) {
        this.value = definition;
    }

    public void unbind() {
        this.value = null;
    }

    public AnimationDefinition getOrNull() {
        return value;
    }

    @Override
    public AnimationDefinition get() {
        AnimationDefinition result = value;
        return result == null ? AnimationDefinition.EMPTY : result;
    }
}
