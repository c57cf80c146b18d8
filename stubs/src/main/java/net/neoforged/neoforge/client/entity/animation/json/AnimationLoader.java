// Stand-in for the host's net.neoforged.neoforge.client.entity.animation.json.AnimationLoader (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforge.client.entity.animation.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

/**
 * Hands out one AnimationHolder per id. A holder is bound to the JSON animation at
 * assets/&lt;namespace&gt;/neoforge/animations/&lt;path&gt;.json on the class path when that file exists;
 * otherwise it stays unbound and gives the empty animation.
 */
public final class AnimationLoader {
    public static final AnimationLoader INSTANCE = new AnimationLoader();
    private final Map<Identifier, AnimationHolder> holders = new ConcurrentHashMap<>();

    private AnimationLoader() {
    }

    public AnimationHolder getAnimationHolder(Identifier key) {
        // Each id's animation is read from the class path the first time that id is asked for.
        // NeoForge's loader instead binds its holders from resource packs when resources are
        // loaded or reloaded.
        return holders.computeIfAbsent(key, id -> {
            AnimationHolder holder = new AnimationHolder(id);
            AnimationDefinition definition = read(id);
            if (definition != null) holder.bind(definition);
            return holder;
        });
    }

    /** Replaces every loaded animation: holders named in the map are bound, all others emptied. */
    public void load(Map<Identifier, AnimationDefinition> animations) {
        holders.values().forEach(AnimationHolder::unbind);
        animations.forEach((key, definition) -> getAnimationHolder(key).bind(definition));
    }

    private static AnimationDefinition read(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/neoforge/animations/" + id.getPath() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = AnimationLoader.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) return null;
            return parse(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read animation " + path, e);
        }
    }

    /** Reads NeoForge's format: length, loop, and animations of {bone, target, keyframes[{timestamp, target}]}. */
    static AnimationDefinition parse(JsonObject json) {
        float length = json.get("length").getAsFloat();
        boolean loop = json.has("loop") && json.get("loop").getAsBoolean();
        Map<String, List<AnimationChannel>> bones = new LinkedHashMap<>();
        for (JsonElement element : json.getAsJsonArray("animations")) {
            JsonObject animation = element.getAsJsonObject();
            String target = animation.get("target").getAsString();
            target = target.substring(target.indexOf(':') + 1);
            List<Keyframe> keyframes = new ArrayList<>();
            for (JsonElement frame : animation.getAsJsonArray("keyframes")) {
                JsonObject keyframe = frame.getAsJsonObject();
                JsonArray value = keyframe.getAsJsonArray("target");
                float x = value.get(0).getAsFloat(), y = value.get(1).getAsFloat(), z = value.get(2).getAsFloat();
                Vector3f vector = switch (target) {
                    case "position" -> new Vector3f(x, -y, z);
                    case "rotation" -> new Vector3f((float) Math.toRadians(x), (float) Math.toRadians(y), (float) Math.toRadians(z));
                    case "scale" -> new Vector3f(x - 1.0F, y - 1.0F, z - 1.0F);
                    default -> throw new IllegalArgumentException("Unknown animation target " + target);
                };
                keyframes.add(new Keyframe(keyframe.get("timestamp").getAsFloat(), vector));
            }
            AnimationChannel.Target channelTarget = switch (target) {
                case "position" -> AnimationChannel.Targets.POSITION;
                case "rotation" -> AnimationChannel.Targets.ROTATION;
                default -> AnimationChannel.Targets.SCALE;
            };
            bones.computeIfAbsent(animation.get("bone").getAsString(), bone -> new ArrayList<>())
                    .add(new AnimationChannel(channelTarget, keyframes.toArray(Keyframe[]::new)));
        }
        return new AnimationDefinition(length, loop, bones);
    }
}
