// Stand-in for the host's net.minecraft.client.animation.AnimationDefinition (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.animation;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

/** A keyframe animation: its length in seconds, whether it loops, and channels per bone name. */
public record AnimationDefinition(float lengthInSeconds, boolean looping, Map<String, List<AnimationChannel>> boneAnimations) {
    public static final AnimationDefinition EMPTY = new AnimationDefinition(0.0F, false, Map.of());

    /** Binds the bone names to parts of this model tree (searched at any depth). */
    public KeyframeAnimation bake(ModelPart root) {
        return KeyframeAnimation.bake(root, this);
    }
}
