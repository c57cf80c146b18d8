/*
 * Builds a model layer from a bundled JSON resource instead of hard-coded cubes. layer() opens and
 * parses the file with Gson and passes each top-level entry of "parts" to add() under the mesh
 * root. It then sizes the layer from "texture_width" and "texture_height". add() turns one part
 * into a cube list and a posed child, then recurses into that part's "children", so the JSON
 * nesting becomes the part tree. A missing resource or a read failure surfaces as
 * IllegalStateException.
 */
package org.welvenia.welvenia;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

final class WelveniaShatteredMasterGeometry {
    static LayerDefinition layer() {
        try (InputStream input = WelveniaShatteredMasterGeometry.class.getResourceAsStream(
                "/assets/welvenia/models/entity/shattered_master.json"
        )) {
            // getResourceAsStream returns null rather than throwing when the path is absent, so
            // this check gives a named failure before parsing is attempted.
            if (input == null) {
                throw new IllegalStateException("Missing Shattered Master geometry");
            }
            JsonObject document = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            MeshDefinition mesh = new MeshDefinition();
            for (JsonElement partElement : document.getAsJsonArray("parts")) {
                add(mesh.getRoot(), partElement.getAsJsonObject());
            }
            return LayerDefinition.create(
                    mesh,
                    document.get("texture_width").getAsInt(),
                    document.get("texture_height").getAsInt()
            );
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read Shattered Master geometry", exception);
        }
    }

    /**
     * Reads one float at position index of the named JSON array. A missing array or one that is
     * too short fails with an exception rather than falling back to a default.
     */
    private static float value(JsonObject object, String name, int index) {
        return object.getAsJsonArray(name).get(index).getAsFloat();
    }

    private static void add(PartDefinition parent, JsonObject object) {
        CubeListBuilder cubes = CubeListBuilder.create();
        for (JsonElement element : object.getAsJsonArray("cubes")) {
            JsonObject cube = element.getAsJsonObject();
            int material = cube.get("material").getAsInt();
            // Material indexes a grid of 32-by-32 texture tiles, eight per row: material 11 gives
            // column 3 and row 1, so the offset is (96, 32). The six "box" numbers go to addBox as
            // origin x, y, z, then width, height, depth.
            cubes.texOffs((material % 8) * 32, (material / 8) * 32)
                    .addBox(
                            value(cube, "box", 0),
                            value(cube, "box", 1),
                            value(cube, "box", 2),
                            value(cube, "box", 3),
                            value(cube, "box", 4),
                            value(cube, "box", 5)
                    );
        }
        // Because of addOrReplaceChild, a repeated name under the same parent replaces the earlier
        // part. The three "pivot" values are the offset and the three "rotation" values are the
        // angles.
        PartDefinition part = parent.addOrReplaceChild(
                object.get("name").getAsString(),
                cubes,
                PartPose.offsetAndRotation(
                        value(object, "pivot", 0), value(object, "pivot", 1), value(object, "pivot", 2),
                        value(object, "rotation", 0), value(object, "rotation", 1), value(object, "rotation", 2)
                )
        );
        // Each child is attached to the part just created, so its pivot and rotation are relative
        // to that part.
        for (JsonElement childElement : object.getAsJsonArray("children")) {
            add(part, childElement.getAsJsonObject());
        }
    }

    private WelveniaShatteredMasterGeometry() {
    }
}
