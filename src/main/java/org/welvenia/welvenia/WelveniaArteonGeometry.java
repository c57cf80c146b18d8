/*
 * Reads the boss model from a JSON resource on the classpath, chosen by the profile id, and turns
 * it into a Minecraft LayerDefinition. The resource also supplies a standalone render scale. Bones
 * are attached under previously built parents through a name map seeded with the mesh root. Each
 * box takes its texture offset from a named material. Any read, parse or lookup failure, including
 * a missing key, surfaces as an IllegalStateException that wraps the cause.
 */
package org.welvenia.welvenia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

public final class WelveniaArteonGeometry {
    private static String resource(int clothed) {
        return "/assets/welvenia/models/entity/" + WelveniaArteonProfile.id(clothed) + ".geometry.json";
    }

    /**
     * Opens and parses the whole file again on each call, so callers should keep the result rather
     * than call this per frame.
     */
    public static float scale(int clothed) {
        try (InputStream input = WelveniaArteonGeometry.class.getResourceAsStream(resource(clothed))) {
            if (input == null) throw new IllegalStateException("Missing boss geometry");
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject()
                    .get("render_scale")
                    .getAsFloat();
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot read boss render scale", exception);
        }
    }

    private WelveniaArteonGeometry() {}

    /**
     * Bones must be listed after their parent, because the parent is looked up among bones already
     * built, and "root" names the mesh root.
     */
    public static LayerDefinition createLayer(int clothed) {
        try (InputStream input = WelveniaArteonGeometry.class.getResourceAsStream(resource(clothed))) {
            if (input == null) {
                throw new IllegalStateException("Missing Demon boss geometry: " + resource(clothed));
            }
            var root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            MeshDefinition mesh = new MeshDefinition();
            Map<String, PartDefinition> parts = new HashMap<>();
            parts.put("root", mesh.getRoot());
            var materials = root.getAsJsonObject("materials");

            for (JsonElement element : root.getAsJsonArray("bones")) {
                var bone = element.getAsJsonObject();
                String name = bone.get("name").getAsString();
                // A parent that is missing or not yet defined yields null here, and the null is
                // rejected just below.
                PartDefinition parent = parts.get(bone.get("parent").getAsString());
                // A duplicate bone name is rejected rather than replacing the earlier part, which
                // would detach its children from the name map.
                if (parent == null || parts.containsKey(name)) {
                    throw new IllegalStateException("Invalid Demon boss bone hierarchy: " + name);
                }

                CubeListBuilder cubes = CubeListBuilder.create();
                for (JsonElement boxElement : bone.getAsJsonArray("boxes")) {
                    var box = boxElement.getAsJsonObject();
                    // Every box names a material whose "uv" array gives the texture offset; an
                    // unknown material name fails the whole build.
                    var uv = materials.getAsJsonObject(box.get("material").getAsString()).getAsJsonArray("uv");
                    var origin = box.getAsJsonArray("origin");
                    var size = box.getAsJsonArray("size");
                    cubes.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt()).addBox(
                            coord(origin, 0), coord(origin, 1), coord(origin, 2),
                            coord(size, 0), coord(size, 1), coord(size, 2)
                    );
                }

                var pivot = bone.getAsJsonArray("pivot");
                var rotation = bone.getAsJsonArray("rotation");
                // Rotations are stored in degrees and converted to radians: 90 becomes about
                // 1.5708.
                PartPose pose = PartPose.offsetAndRotation(
                        coord(pivot, 0), coord(pivot, 1), coord(pivot, 2),
                        coord(rotation, 0) * ((float) Math.PI / 180.0F),
                        coord(rotation, 1) * ((float) Math.PI / 180.0F),
                        coord(rotation, 2) * ((float) Math.PI / 180.0F)
                );
                // The new part is stored under its name so later bones can use it as a parent.
                parts.put(name, parent.addOrReplaceChild(name, cubes, pose));
            }
            return LayerDefinition.create(
                    mesh,
                    root.get("texture_width").getAsInt(),
                    root.get("texture_height").getAsInt()
            );
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot build Demon boss v55-135 reference model", exception);
        }
    }

    /**
     * Rejects NaN and infinite values so a bad file cannot produce an unrenderable pose.
     */
    private static float coord(JsonArray values, int index) {
        float value = values.get(index).getAsFloat();
        if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite model coordinate");
        return value;
    }
}
