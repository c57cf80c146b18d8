/*
 * Builds the boss's client model layer from a JSON geometry resource. Each bone becomes a model
 * part under its named parent, with boxes placed at texture offsets looked up by material name, a
 * pivot offset and a rotation given in degrees. Bones are read in array order into a map seeded
 * with the mesh root under "root", so a parent must come before its children. Any failure,
 * including a missing resource, a bad hierarchy or a non-finite number, ends in an
 * IllegalStateException.
 */
package org.welvenia.welvenia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class WelveniaPrimeBelgrasGeometry {
    private static final String RESOURCE = "/assets/welvenia/models/entity/prime_belgras.geometry.json";

    private WelveniaPrimeBelgrasGeometry() {
    }

    public static LayerDefinition createLayer() {
        try (InputStream input = WelveniaPrimeBelgrasGeometry.class.getResourceAsStream(RESOURCE)) {
            if (input == null) {
                throw new IllegalStateException("Missing Prime Belgras geometry: " + RESOURCE);
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            MeshDefinition mesh = new MeshDefinition();
            Map<String, PartDefinition> parts = new HashMap<>();
            parts.put("root", mesh.getRoot());
            JsonObject materials = root.getAsJsonObject("materials");
            for (JsonElement entry : root.getAsJsonArray("bones")) {
                JsonObject bone = entry.getAsJsonObject();
                String name = bone.get("name").getAsString();
                PartDefinition parent = parts.get(bone.get("parent").getAsString());
                // Rejects a parent that has not been defined earlier and a name that is already
                // used, "root" included.
                if (parent == null || parts.containsKey(name)) {
                    throw new IllegalStateException("Invalid Prime Belgras bone hierarchy: " + name);
                }
                CubeListBuilder cubes = CubeListBuilder.create();
                for (JsonElement boxEntry : bone.getAsJsonArray("boxes")) {
                    JsonObject box = boxEntry.getAsJsonObject();
                    // A box's material names an entry in the top-level materials object, whose uv
                    // pair gives the texture offset.
                    JsonArray uv = materials.getAsJsonObject(box.get("material").getAsString()).getAsJsonArray("uv");
                    JsonArray origin = box.getAsJsonArray("origin");
                    JsonArray size = box.getAsJsonArray("size");
                    cubes.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt())
                        .addBox(
                            f(origin, 0),
                            f(origin, 1),
                            f(origin, 2),
                            f(size, 0),
                            f(size, 1),
                            f(size, 2));
                }
                JsonArray pivot = bone.getAsJsonArray("pivot");
                JsonArray rotation = bone.getAsJsonArray("rotation");
                // Factor that turns the file's degrees into the radians PartPose takes: 90 becomes
                // about 1.571.
                float degrees = (float) (Math.PI / 180.0);
                PartDefinition part = parent.addOrReplaceChild(name, cubes, PartPose.offsetAndRotation(
                    f(pivot, 0),
                    f(pivot, 1),
                    f(pivot, 2),
                    f(rotation, 0) * degrees,
                    f(rotation, 1) * degrees,
                    f(rotation, 2) * degrees));
                parts.put(name, part);
            }
            // Texture size comes from the file, and the UV offsets above are read against it.
            return LayerDefinition.create(mesh, root.get("texture_width").getAsInt(), root.get("texture_height").getAsInt());
        } catch (Exception exception) {
            // Wraps every failure, including the missing-resource exception above, with the cause
            // attached.
            throw new IllegalStateException("Cannot build Prime Belgras v55-129 reference model", exception);
        }
    }

    private static float f(JsonArray values, int index) {
        // Rejects NaN and infinities before they reach the mesh; a missing index or a non-numeric
        // value fails earlier, in get or getAsFloat.
        float value = values.get(index).getAsFloat();
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("Non-finite model coordinate");
        }
        return value;
    }
}
