/*
 * Loads two bundled geometry JSON rigs, appends the second rig's bones to the first, and turns the
 * combined list into a model layer or into a lookup of baked parts. The merged rig is kept in a
 * lazily initialised holder, so both files are read once, on the first call to index or layer.
 * layer checks each bone and box as it builds the part tree. index walks the same bone order to
 * find each baked part under its parent, so both methods depend on every parent appearing before
 * its children.
 */
package org.welvenia.welvenia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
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

/** Builds the Pride model layer from the bundled geometry JSON. */
public final class WelveniaPrideGeometry {
    public static final float SCALE = 1F;

    private WelveniaPrideGeometry() { }

    /**
     * A missing resource and a read failure both surface as IllegalStateException, so a broken rig
     * fails at first use instead of producing a partial model.
     */
    private static JsonObject load(String name) {
        try (InputStream stream = WelveniaPrideGeometry.class.getResourceAsStream(
                "/assets/welvenia/models/entity/" + name + ".geometry.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing Pride rig: " + name);
            }
            return JsonParser.parseReader(new InputStreamReader(
                    stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read Pride rig", exception);
        }
    }

    /**
     * Holder class: RIG is built when Data is first touched, which the JVM does once and
     * thread-safely.
     */
    private static final class Data {
        static final JsonObject RIG =
                merged();

        private static JsonObject merged() {
            JsonObject rig = load("pride_idol");
            JsonObject wyrm = load("gilded_wyrm");
            // Only the bones are merged; materials and texture size come from pride_idol alone, so
            // wyrm boxes must name materials defined there.
            rig.getAsJsonArray("bones").addAll(wyrm.getAsJsonArray("bones"));
            return rig;
        }
    }

    /** Immutable name-to-part index of all bones, starting at the root part. */
    public static Map<String, ModelPart> index(ModelPart root) {
        // Entries keep the bone list's order; a repeated name would replace the earlier entry.
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("root", root);
        for (JsonElement element : Data.RIG.getAsJsonArray("bones")) {
            JsonObject bone = element.getAsJsonObject();
            String name = bone.get("name").getAsString();
            // This looks up a parent that is already in the map, so each parent has to be root or
            // listed earlier.
            parts.put(name, parts.get(bone.get("parent").getAsString())
                    .getChild(name));
        }
        return Collections.unmodifiableMap(parts);
    }

    private static float coord(JsonArray array, int index) {
        // Rejects NaN and infinite values so they never reach the model builder.
        float value = array.get(index).getAsFloat();
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("Nonfinite Pride coordinate");
        }
        return value;
    }

    /** Converts the bone hierarchy into a model layer. */
    public static LayerDefinition layer() {
        JsonObject rig = Data.RIG;
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> parts = new LinkedHashMap<>();
        parts.put("root", mesh.getRoot());
        for (JsonElement element : rig.getAsJsonArray("bones")) {
            JsonObject bone = element.getAsJsonObject();
            String name = bone.get("name").getAsString();
            String parent = bone.get("parent").getAsString();
            // Enforces unique names and parent-before-child order; root counts as defined from the
            // start.
            if (parts.containsKey(name) || !parts.containsKey(parent)) {
                throw new IllegalArgumentException("Invalid Pride bone: " + name);
            }
            CubeListBuilder cubes = CubeListBuilder.create();
            for (JsonElement boxElement : bone.getAsJsonArray("boxes")) {
                JsonObject box = boxElement.getAsJsonObject();
                // A material supplies only a texture offset, so every box using that material
                // shares the same UV corner.
                JsonObject material = rig.getAsJsonObject("materials")
                        .getAsJsonObject(box.get("material").getAsString());
                JsonArray uv = material.getAsJsonArray("uv");
                JsonArray origin = box.getAsJsonArray("origin");
                JsonArray size = box.getAsJsonArray("size");
                // Every axis must be strictly positive; a zero or negative size is rejected.
                if (coord(size, 0) <= 0 || coord(size, 1) <= 0
                        || coord(size, 2) <= 0) {
                    throw new IllegalArgumentException(
                            "Empty Pride surface");
                }
                cubes.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt())
                        .addBox(coord(origin, 0), coord(origin, 1),
                                coord(origin, 2), coord(size, 0),
                                coord(size, 1), coord(size, 2));
            }
            JsonArray pivot = bone.getAsJsonArray("pivot");
            JsonArray rot = bone.getAsJsonArray("rotation");
            // degrees to radians
            float deg = 0.017453292F;
            PartPose pose = PartPose.offsetAndRotation(
                    coord(pivot, 0), coord(pivot, 1), coord(pivot, 2),
                    coord(rot, 0) * deg, coord(rot, 1) * deg,
                    coord(rot, 2) * deg);
            // Storing the new part lets later bones attach to it by name.
            parts.put(name, parts.get(parent)
                    .addOrReplaceChild(name, cubes, pose));
        }
        // The texture dimensions come from the merged rig's top level, which is pride_idol's.
        return LayerDefinition.create(mesh, rig.get("texture_width").getAsInt(),
                rig.get("texture_height").getAsInt());
    }
}
