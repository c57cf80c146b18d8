/*
 * Builds the client model layer for awakened Lucerina from a bundled JSON geometry resource. Bones
 * are read in array order and each one attaches to an already-built parent, starting from "root",
 * so parents must come before their children. Each box takes its texture offset from the uv pair
 * of a named material, pivots are used as given, and rotations are converted from degrees to
 * radians. A missing resource, a malformed field, a bad hierarchy or a non-finite number all end
 * in an IllegalStateException that wraps the cause.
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

public final class WelveniaAwakenedLucerinaGeometry {
    private static final String RESOURCE = "/assets/welvenia/models/entity/awakened_lucerina.geometry.json";

    private WelveniaAwakenedLucerinaGeometry() {}

    public static LayerDefinition createLayer() {
        // try-with-resources closes the stream on both success and failure.
        try (InputStream input = WelveniaAwakenedLucerinaGeometry.class.getResourceAsStream(RESOURCE)) {
            if (input == null) throw new IllegalStateException("Missing Lucerina geometry: " + RESOURCE);
            JsonObject model = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            MeshDefinition mesh = new MeshDefinition();
            Map<String, PartDefinition> parts = new HashMap<>();
            parts.put("root", mesh.getRoot());
            JsonObject materials = model.getAsJsonObject("materials");

            for (JsonElement boneElement : model.getAsJsonArray("bones")) {
                JsonObject bone = boneElement.getAsJsonObject();
                String name = bone.get("name").getAsString();
                PartDefinition parent = parts.get(bone.get("parent").getAsString());
                // Rejects an unknown parent and any duplicate name, including a bone named "root".
                if (parent == null || parts.containsKey(name)) {
                    throw new IllegalStateException("Invalid Lucerina bone hierarchy: " + name);
                }
                CubeListBuilder cubes = CubeListBuilder.create();
                for (JsonElement boxElement : bone.getAsJsonArray("boxes")) {
                    JsonObject box = boxElement.getAsJsonObject();
                    // The material lookup happens per box, so boxes in one bone can use different
                    // texture regions.
                    JsonArray uv = materials.getAsJsonObject(box.get("material").getAsString())
                            .getAsJsonArray("uv");
                    JsonArray origin = box.getAsJsonArray("origin");
                    JsonArray size = box.getAsJsonArray("size");
                    cubes.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt())
                            .addBox(coord(origin, 0), coord(origin, 1), coord(origin, 2),
                                    coord(size, 0), coord(size, 1), coord(size, 2));
                }
                JsonArray pivot = bone.getAsJsonArray("pivot");
                JsonArray rot = bone.getAsJsonArray("rotation");
                // Converts degrees to radians, for example 90 to about 1.5708.
                float toRad = (float) (Math.PI / 180.0D);
                // Each new part is stored by name so that later bones can use it as their parent.
                parts.put(name, parent.addOrReplaceChild(name, cubes, PartPose.offsetAndRotation(
                        coord(pivot, 0), coord(pivot, 1), coord(pivot, 2),
                        coord(rot, 0) * toRad, coord(rot, 1) * toRad, coord(rot, 2) * toRad)));
            }
            // The texture size is read from the top-level width and height fields.
            return LayerDefinition.create(mesh,
                    model.get("texture_width").getAsInt(), model.get("texture_height").getAsInt());
        } catch (Exception error) {
            throw new IllegalStateException("Cannot build Lucerina v55-123 reference model", error);
        }
    }

    /**
     * Rejects NaN and infinite values. A missing index or a non-numeric value also throws, and
     * createLayer wraps that error.
     */
    private static float coord(JsonArray values, int index) {
        float value = values.get(index).getAsFloat();
        if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite model coordinate");
        return value;
    }
}
