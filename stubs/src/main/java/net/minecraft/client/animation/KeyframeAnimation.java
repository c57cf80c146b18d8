// Stand-in for the host's net.minecraft.client.animation.KeyframeAnimation (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;

/** An AnimationDefinition bound to the parts of one model; apply adds the sampled pose onto them. */
public final class KeyframeAnimation {
    private final AnimationDefinition definition;
    private final List<Entry> entries;

    private KeyframeAnimation(AnimationDefinition definition, List<Entry> entries) {
        this.definition = definition;
        this.entries = entries;
    }

    static KeyframeAnimation bake(ModelPart root, AnimationDefinition definition) {
        List<Entry> entries = new ArrayList<>();
        definition.boneAnimations().forEach((bone, channels) -> {
            ModelPart part = find(root, bone);
            if (part == null) throw new IllegalArgumentException("Cannot animate " + bone + ", which does not exist in model");
            for (AnimationChannel channel : channels) entries.add(new Entry(part, channel));
        });
        return new KeyframeAnimation(definition, List.copyOf(entries));
    }

    private static ModelPart find(ModelPart part, String name) {
        for (Map.Entry<String, ModelPart> child : part.children().entrySet()) {
            if (child.getKey().equals(name)) return child.getValue();
            ModelPart found = find(child.getValue(), name);
            if (found != null) return found;
        }
        return null;
    }

    /** Samples the animation at this many milliseconds since its start and adds it, scaled, to the parts. */
    public void apply(long millisSinceStart, float scale) {
        float seconds = millisSinceStart / 1000.0F;
        float length = definition.lengthInSeconds();
        if (definition.looping() && length > 0.0F) seconds %= length;
        Vector3f value = new Vector3f();
        for (Entry entry : entries) {
            Keyframe[] frames = entry.channel().keyframes();
            if (frames.length == 0) continue;
            int next = 0;
            while (next < frames.length && frames[next].timestamp() <= seconds) next++;
            Keyframe before = frames[Math.max(0, next - 1)];
            Keyframe after = frames[Math.min(frames.length - 1, next)];
            float span = after.timestamp() - before.timestamp();
            float t = span > 0.0F ? Math.clamp((seconds - before.timestamp()) / span, 0.0F, 1.0F) : 0.0F;
            // Always blends linearly between the two keyframes; the host instead uses each
            // keyframe's own interpolation, which can be Catmull-Rom.
            new Vector3f(before.target()).lerp(after.target(), t, value).mul(scale);
            entry.channel().target().apply(entry.part(), value);
        }
    }

    public AnimationDefinition definition() {
        return definition;
    }

    private record Entry(ModelPart part, AnimationChannel channel) {
    }
}
