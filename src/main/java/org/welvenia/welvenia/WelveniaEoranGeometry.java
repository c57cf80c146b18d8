/*
 * Reads the Eoran rig JSON from the classpath, both to build the model's layer definition and to
 * look up baked parts by bone name. layer() parses the resource again on each call and checks bone
 * order, coordinates and box sizes while adding each bone's boxes and pose. index() walks the same
 * bone list over a baked root, using a copy loaded once in Data. Both require each bone to appear
 * after its parent, starting from the implicit root.
 */
package org.welvenia.welvenia;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Builds the Eoran model definition from its JSON rig. */
public final class WelveniaEoranGeometry {
    /**
     * Uniform scale the renderer applies to the model on all three axes.
     */
    public static final float SCALE = 1.35f;

    /**
     * RIG is loaded only on the first access to Data, which is the first index() call. A load
     * failure there surfaces as ExceptionInInitializerError.
     */
    private static final class Data {
        static final JsonObject RIG = load();
    }

    private static JsonObject load() {
        try (var stream = WelveniaEoranGeometry.class.getResourceAsStream(
                "/assets/welvenia/models/entity/eoran.geometry.json")) {
            // getResourceAsStream returns null for a missing resource, so that case is turned into
            // an explicit error.
            if (stream == null) throw new IllegalStateException("Missing Eoran rig");
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read Eoran rig", exception);
        }
    }

    /** Maps bone names of a baked model to their parts, using the cached rig. */
    public static Map<String, ModelPart> index(ModelPart root) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("root", root);
        // No checks are made here; a bone whose parent has not appeared yet gets null from
        // parts.get and fails with a NullPointerException.
        for (var element : Data.RIG.getAsJsonArray("bones")) {
            JsonObject bone = element.getAsJsonObject();
            String name = bone.get("name").getAsString();
            parts.put(name, parts.get(bone.get("parent").getAsString()).getChild(name));
        }
        // Insertion order follows the rig, with root first.
        return Collections.unmodifiableMap(parts);
    }

    private static float coordinate(JsonArray values, int index) {
        float value = values.get(index).getAsFloat();
        // Rejects NaN and infinite values, so malformed geometry fails at load time.
        if (!Float.isFinite(value)) throw new IllegalArgumentException("Nonfinite Eoran coordinate");
        return value;
    }

    public static LayerDefinition layer() {
        try (var stream = WelveniaEoranGeometry.class.getResourceAsStream(
                "/assets/welvenia/models/entity/eoran.geometry.json")) {
            if (stream == null) throw new IllegalStateException("Missing Eoran rig");
            JsonObject rig = JsonParser.parseReader(new InputStreamReader(stream,
                    StandardCharsets.UTF_8)).getAsJsonObject();
            MeshDefinition mesh = new MeshDefinition();
            Map<String, PartDefinition> parts = new LinkedHashMap<>();
            parts.put("root", mesh.getRoot());
            for (var element : rig.getAsJsonArray("bones")) {
                JsonObject bone = element.getAsJsonObject();
                String name = bone.get("name").getAsString();
                String parent = bone.get("parent").getAsString();
                // Rejects duplicate names and parents not yet defined, which enforces
                // parent-before-child order.
                if (parts.containsKey(name) || !parts.containsKey(parent)) {
                    throw new IllegalArgumentException("Invalid Eoran bone: " + name);
                }
                CubeListBuilder cubes = CubeListBuilder.create();
                for (var boxElement : bone.getAsJsonArray("boxes")) {
                    JsonObject box = boxElement.getAsJsonObject();
                    // Each box takes its texture offset from the named material's uv pair in the
                    // rig's materials table.
                    JsonArray uv = rig.getAsJsonObject("materials")
                            .getAsJsonObject(box.get("material").getAsString()).getAsJsonArray("uv");
                    JsonArray origin = box.getAsJsonArray("origin");
                    JsonArray size = box.getAsJsonArray("size");
                    // Every size component must be strictly positive, so a flat box of zero
                    // thickness is rejected.
                    if (coordinate(size, 0) <= 0f || coordinate(size, 1) <= 0f
                            || coordinate(size, 2) <= 0f) {
                        throw new IllegalArgumentException("Empty Eoran surface");
                    }
                    cubes.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt()).addBox(
                            coordinate(origin, 0), coordinate(origin, 1), coordinate(origin, 2),
                            coordinate(size, 0), coordinate(size, 1), coordinate(size, 2));
                }
                JsonArray pivot = bone.getAsJsonArray("pivot");
                JsonArray rotation = bone.getAsJsonArray("rotation");
                // Degrees to radians (π / 180); for example, a rotation of 90 becomes about
                // 1.5708.
                float toRadians = 0.017453292f;
                // The new part is stored under its name so later bones can use it as their parent.
                parts.put(name, parts.get(parent).addOrReplaceChild(name, cubes,
                        PartPose.offsetAndRotation(coordinate(pivot, 0), coordinate(pivot, 1),
                                coordinate(pivot, 2), coordinate(rotation, 0) * toRadians,
                                coordinate(rotation, 1) * toRadians,
                                coordinate(rotation, 2) * toRadians)));
            }
            // Texture dimensions come from the rig, so its uv offsets must fit within them.
            return LayerDefinition.create(mesh, rig.get("texture_width").getAsInt(),
                    rig.get("texture_height").getAsInt());
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot load Eoran rig", exception);
        }
    }

    private WelveniaEoranGeometry() {
    }
}
