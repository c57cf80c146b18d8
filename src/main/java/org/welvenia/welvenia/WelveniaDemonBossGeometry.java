/*
 * Loads a boss's JSON model resource, named from WelveniaDemonBossProfile.id, and either reads its
 * render scale or turns its bone list into a Minecraft LayerDefinition. createLayer walks the
 * bones in file order, attaching each to an already-built parent part. Each bone gets boxes
 * textured at its material's UV offset and is posed by a pivot and a rotation given in degrees.
 * Every call opens and parses the resource afresh. Any missing resource, missing key or bad value
 * surfaces as an IllegalStateException wrapping the underlying cause.
 */
package org.welvenia.welvenia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class WelveniaDemonBossGeometry {
    private WelveniaDemonBossGeometry() {
    }

    private static String resource(int boss) {
        // The path is classpath-absolute, so a profile id x resolves to
        // /assets/welvenia/models/entity/x.geometry.json.
        return "/assets/welvenia/models/entity/" + WelveniaDemonBossProfile.id(boss) + ".geometry.json";
    }

    public static float scale(int boss) {
        try (var input = WelveniaDemonBossGeometry.class.getResourceAsStream(resource(boss))) {
            // This exception is thrown inside the try, so callers see it only as the cause of the
            // outer render-scale exception.
            if (input == null) throw new IllegalStateException("Missing boss geometry");
            var root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Needs a top-level numeric render_scale; if the key is absent, get returns null and
            // the failure is wrapped by the catch.
            return root.get("render_scale").getAsFloat();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read boss render scale", e);
        }
    }

    public static LayerDefinition createLayer(int boss) {
        try (var input = WelveniaDemonBossGeometry.class.getResourceAsStream(resource(boss))) {
            if (input == null) throw new IllegalStateException("Missing Demon boss geometry: " + resource(boss));
            var root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            var mesh = new MeshDefinition();
            var parts = new HashMap<String, PartDefinition>();
            // Parents are looked up by name in this map, and seeding it with the mesh root lets
            // top-level bones name "root" as their parent.
            parts.put("root", mesh.getRoot());
            var materials = root.getAsJsonObject("materials");
            for (JsonElement element : root.getAsJsonArray("bones")) {
                var bone = element.getAsJsonObject();
                String name = bone.get("name").getAsString();
                var parent = parts.get(bone.get("parent").getAsString());
                // Parents must come before their children in the bones array, because only bones
                // already built are in the map. A repeated name is rejected here rather than
                // letting addOrReplaceChild replace the earlier bone.
                if (parent == null || parts.containsKey(name)) {
                    throw new IllegalStateException("Invalid Demon boss bone hierarchy: " + name);
                }
                var cubes = CubeListBuilder.create();
                for (JsonElement boxElement : bone.getAsJsonArray("boxes")) {
                    var box = boxElement.getAsJsonObject();
                    // Each box names a material whose uv pair sets the texture offset for that box
                    // alone, since texOffs is called again before every addBox.
                    var material = materials.getAsJsonObject(box.get("material").getAsString());
                    var uv = material.getAsJsonArray("uv");
                    var origin = box.getAsJsonArray("origin");
                    var size = box.getAsJsonArray("size");
                    cubes.texOffs(uv.get(0).getAsInt(), uv.get(1).getAsInt())
                            .addBox(readCoord(origin, 0), readCoord(origin, 1), readCoord(origin, 2),
                                    readCoord(size, 0), readCoord(size, 1), readCoord(size, 2));
                }
                var pivot = bone.getAsJsonArray("pivot");
                var rotation = bone.getAsJsonArray("rotation");
                // Degrees-to-radians factor (PI/180), so a JSON rotation of 90 becomes about
                // 1.5708 radians.
                float degrees = 0.017453292F;
                var child = parent.addOrReplaceChild(name, cubes, PartPose.offsetAndRotation(
                        readCoord(pivot, 0), readCoord(pivot, 1), readCoord(pivot, 2),
                        readCoord(rotation, 0) * degrees,
                        readCoord(rotation, 1) * degrees,
                        readCoord(rotation, 2) * degrees));
                // Registering the new part lets later bones in the array use it as their parent.
                parts.put(name, child);
            }
            // The texture size is read from the same JSON, and the material UV offsets are
            // measured against it.
            return LayerDefinition.create(mesh, root.get("texture_width").getAsInt(),
                    root.get("texture_height").getAsInt());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot build Demon boss v55-134 reference model", e);
        }
    }

    /**
     * Reads one float from the array. NaN or infinite values are rejected, and an index past the
     * end also throws; the caller's catch wraps both.
     */
    private static float readCoord(JsonArray coords, int index) {
        float value = coords.get(index).getAsFloat();
        if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite model coordinate");
        return value;
    }
}
