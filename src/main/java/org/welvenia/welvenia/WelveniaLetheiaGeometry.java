/*
 * Builds the entity's model layer from a JSON resource on the classpath. Each bone becomes a part
 * attached to a parent registered earlier, so the bones must be listed parent first; "root" is
 * seeded as the mesh root. The boxes of each bone take their texture offsets from a shared
 * materials table, and the bone's pivot and rotation form its pose. Any failure, whether a missing
 * resource, malformed JSON, a bad hierarchy or a non-finite number, surfaces as one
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

public final class WelveniaLetheiaGeometry {
    /**
     * The leading slash makes Class.getResourceAsStream resolve the path from the classpath root
     * instead of from this class's package.
     */
    private static final String RESOURCE = "/assets/welvenia/models/entity/letheia.geometry.json";

    private WelveniaLetheiaGeometry() {
    }

    public static LayerDefinition createLayer() {
        try (InputStream stream = WelveniaLetheiaGeometry.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                throw new IllegalStateException("Missing Letheia geometry: " + RESOURCE);
            }
            JsonObject document = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            MeshDefinition mesh = new MeshDefinition();
            // Maps bone names to their built parts, so a later bone can find its parent by name.
            Map<String, PartDefinition> parts = new HashMap<>();
            parts.put("root", mesh.getRoot());
            JsonObject materials = document.getAsJsonObject("materials");

            for (JsonElement boneElement : document.getAsJsonArray("bones")) {
                JsonObject source = boneElement.getAsJsonObject();
                String name = source.get("name").getAsString();
                String parentName = source.get("parent").getAsString();
                PartDefinition parent = parts.get(parentName);
                // Rejects a parent that is not yet built, which includes one listed later in the
                // array, and rejects a duplicate name, which addOrReplaceChild would otherwise
                // replace silently.
                if (parent == null || parts.containsKey(name)) {
                    throw new IllegalStateException("Invalid Letheia bone hierarchy: " + name);
                }

                CubeListBuilder cubes = CubeListBuilder.create();
                for (JsonElement boxElement : source.getAsJsonArray("boxes")) {
                    JsonObject source2 = boxElement.getAsJsonObject();
                    String materialName = source2.get("material").getAsString();
                    // A box names a material instead of carrying UVs itself; uv[0] and uv[1]
                    // become the u and v texture offsets, and an unknown material name fails here
                    // and is wrapped below.
                    JsonArray uv = materials.getAsJsonObject(materialName).getAsJsonArray("uv");
                    JsonArray origin = source2.getAsJsonArray("origin");
                    JsonArray size = source2.getAsJsonArray("size");
                    // texOffs is called before each addBox, so every box gets the offset of its
                    // own material.
                    cubes.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt()).addBox(
                            coord(origin, 0), coord(origin, 1), coord(origin, 2),
                            coord(size, 0), coord(size, 1), coord(size, 2));
                }

                JsonArray pivot = source.getAsJsonArray("pivot");
                JsonArray rotation = source.getAsJsonArray("rotation");
                // Equals π/180; the JSON stores rotations in degrees, while PartPose takes
                // radians.
                float degrees = 0.017453292f;
                PartPose pose = PartPose.offsetAndRotation(
                        coord(pivot, 0), coord(pivot, 1), coord(pivot, 2),
                        coord(rotation, 0) * degrees, coord(rotation, 1) * degrees, coord(rotation, 2) * degrees);
                // Registers the new part so that bones later in the array can use it as their
                // parent.
                parts.put(name, parent.addOrReplaceChild(name, cubes, pose));
            }

            return LayerDefinition.create(mesh, document.get("texture_width").getAsInt(), document.get("texture_height").getAsInt());
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot build Letheia v55-129 reference model", exception);
        }
    }

    /**
     * Reads one element as a float; an index out of range throws from Gson, and NaN or infinity is
     * rejected so it cannot reach the model.
     */
    private static float coord(JsonArray array, int index) {
        float value = array.get(index).getAsFloat();
        if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite model coordinate");
        return value;
    }
}
