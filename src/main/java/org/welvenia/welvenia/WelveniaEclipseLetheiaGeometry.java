/*
 * Builds the Letheia entity mesh from a JSON geometry resource on the classpath. createLayer reads
 * bones in array order and attaches each one to an already built parent found by name. Each bone
 * gets a cube list textured from a named material's UV offset, and a pose from its pivot and its
 * rotation, which is converted from degrees to radians. coord reads one numeric component and
 * rejects NaN or infinite values. Any read, parse or structural failure, including the checks made
 * here, is rethrown as a single IllegalStateException that wraps the cause.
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

public final class WelveniaEclipseLetheiaGeometry {
    private static final String RESOURCE =
            "/assets/welvenia/models/entity/eclipse_letheia.geometry.json";

    private WelveniaEclipseLetheiaGeometry() {
    }

    public static LayerDefinition createLayer() {
        try (InputStream stream = WelveniaEclipseLetheiaGeometry.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                throw new IllegalStateException("Missing Letheia geometry: " + RESOURCE);
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            MeshDefinition mesh = new MeshDefinition();
            Map<String, PartDefinition> parts = new HashMap<>();
            // Seeding "root" lets top-level bones name it as their parent; the map is how later
            // bones find the parts built for earlier ones.
            parts.put("root", mesh.getRoot());

            JsonObject materials = root.getAsJsonObject("materials");
            for (JsonElement boneElement : root.getAsJsonArray("bones")) {
                JsonObject bone = boneElement.getAsJsonObject();
                String name = bone.get("name").getAsString();
                // A parent must already be in the map, so bones must be listed after their parent;
                // a forward reference, or a name used twice, fails at the next check.
                PartDefinition parent = parts.get(bone.get("parent").getAsString());
                if (parent == null || parts.containsKey(name)) {
                    throw new IllegalStateException("Invalid Letheia bone hierarchy: " + name);
                }
                CubeListBuilder cubes = CubeListBuilder.create();
                for (JsonElement boxElement : bone.getAsJsonArray("boxes")) {
                    JsonObject box = boxElement.getAsJsonObject();
                    JsonArray uv = materials.getAsJsonObject(box.get("material").getAsString())
                            .getAsJsonArray("uv");
                    JsonArray origin = box.getAsJsonArray("origin");
                    JsonArray size = box.getAsJsonArray("size");
                    // texOffs sets the UV origin for boxes added after it, so each box applies its
                    // own material's offset just before addBox.
                    cubes.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt());
                    cubes.addBox(
                            coord(origin, 0), coord(origin, 1), coord(origin, 2),
                            coord(size, 0), coord(size, 1), coord(size, 2)
                    );
                }
                JsonArray pivot = bone.getAsJsonArray("pivot");
                JsonArray rotation = bone.getAsJsonArray("rotation");
                // Multiplying by pi/180 turns degrees into radians: a rotation of 90 becomes about
                // 1.5708.
                final float degrees = ((float) Math.PI) / 180.0F;
                // addOrReplaceChild returns the new child part, and storing it under the bone's
                // name lets later bones use it as their parent.
                parts.put(name, parent.addOrReplaceChild(
                        name,
                        cubes,
                        PartPose.offsetAndRotation(
                                coord(pivot, 0), coord(pivot, 1), coord(pivot, 2),
                                coord(rotation, 0) * degrees,
                                coord(rotation, 1) * degrees,
                                coord(rotation, 2) * degrees
                        )
                ));
            }
            return LayerDefinition.create(
                    mesh,
                    root.get("texture_width").getAsInt(),
                    root.get("texture_height").getAsInt()
            );
        } catch (RuntimeException | java.io.IOException exception) {
            // Because RuntimeException is caught, the missing-resource exception above, a missing
            // key, a wrong JSON type and a non-finite coordinate all end up wrapped in this one
            // exception.
            throw new IllegalStateException("Cannot build Letheia v55-129 reference model", exception);
        }
    }

    /**
     * Reads element index as a float; it throws for an absent index or a value that is not a
     * number, and the finite check rejects NaN and infinities.
     */
    private static float coord(JsonArray values, int index) {
        float value = values.get(index).getAsFloat();
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("Non-finite model coordinate");
        }
        return value;
    }
}
