// Stand-in for the host's net.minecraft.client.animation.AnimationChannel (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.animation;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;

/** The keyframes of one bone for one property (position, rotation or scale). */
public record AnimationChannel(Target target, Keyframe... keyframes) {
    /** Adds an interpolated value onto a part's pose. */
    @FunctionalInterface
    public interface Target {
        void apply(ModelPart part, Vector3f value);
    }

    public static final class Targets {
        public static final Target POSITION = ModelPart::offsetPos;
        public static final Target ROTATION = ModelPart::offsetRotation;
        public static final Target SCALE = ModelPart::offsetScale;

        private Targets() {
        }
    }
}
