/*
 * Builds the Lucerina model layer from a JSON resource bundled with the mod. The bones are read in
 * array order, and each one is attached to a parent part that was created earlier and is looked up
 * by name, starting from "root". Each box takes its texture offset from a named material, and each
 * bone's pivot and degree rotations become its part pose. Any failure during the build surfaces as
 * one IllegalStateException.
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

/** Builds the Lucerina model layer from its bundled geometry JSON. */
public final class WelveniaLucerinaGeometry {
    private static final String RESOURCE = "/assets/welvenia/models/entity/lucerina.geometry.json";

    private WelveniaLucerinaGeometry() {
    }

    public static LayerDefinition createLayer() {
        // try-with-resources closes the stream on every path, including when an exception is
        // thrown.
        try (InputStream stream = WelveniaLucerinaGeometry.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                throw new IllegalStateException("Missing Lucerina geometry: " + RESOURCE);
            }
            JsonObject document = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            MeshDefinition mesh = new MeshDefinition();
            Map<String, PartDefinition> parts = new HashMap<>();
            // Seeding "root" lets top-level bones name it, and every other bone must come after
            // its parent; an unknown parent or a repeated name aborts the build.
            parts.put("root", mesh.getRoot());
            JsonObject materials = document.getAsJsonObject("materials");
            for (JsonElement element : document.getAsJsonArray("bones")) {
                JsonObject bone = element.getAsJsonObject();
                String name = bone.get("name").getAsString();
                PartDefinition parent = parts.get(bone.get("parent").getAsString());
                if (parent == null || parts.containsKey(name)) {
                    throw new IllegalStateException("Invalid Lucerina bone hierarchy: " + name);
                }

                CubeListBuilder cubes = CubeListBuilder.create();
                for (JsonElement boxElement : bone.getAsJsonArray("boxes")) {
                    JsonObject box = boxElement.getAsJsonObject();
                    // The material name selects a uv array whose first two integers are the
                    // texture offset for this box.
                    JsonArray uv = materials.getAsJsonObject(box.get("material").getAsString()).getAsJsonArray("uv");
                    JsonArray origin = box.getAsJsonArray("origin");
                    JsonArray size = box.getAsJsonArray("size");
                    // origin and size each supply three floats, which are checked by
                    // readCoordinate before addBox uses them.
                    cubes.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt()).addBox(
                            readCoordinate(origin, 0), readCoordinate(origin, 1), readCoordinate(origin, 2),
                            readCoordinate(size, 0), readCoordinate(size, 1), readCoordinate(size, 2)
                    );
                }

                JsonArray pivot = bone.getAsJsonArray("pivot");
                JsonArray rotation = bone.getAsJsonArray("rotation");
                // Degrees to radians
                float pitch = 0.017453292F;
                parts.put(name, parent.addOrReplaceChild(name, cubes, PartPose.offsetAndRotation(
                        readCoordinate(pivot, 0), readCoordinate(pivot, 1), readCoordinate(pivot, 2),
                        readCoordinate(rotation, 0) * pitch, readCoordinate(rotation, 1) * pitch,
                        readCoordinate(rotation, 2) * pitch
                )));
            }
            // Texture dimensions come from top-level fields and must match the UV offsets used
            // above.
            return LayerDefinition.create(mesh, document.get("texture_width").getAsInt(),
                    document.get("texture_height").getAsInt());
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot build Lucerina v55-123 reference model", exception);
        }
    }

    /**
     * A NaN or infinite value is rejected here, and an index beyond the array makes JsonArray.get
     * throw; both reach the wrapper in createLayer.
     */
    private static float readCoordinate(JsonArray values, int index) {
        float value = values.get(index).getAsFloat();
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("Non-finite model coordinate");
        }
        return value;
    }
}
