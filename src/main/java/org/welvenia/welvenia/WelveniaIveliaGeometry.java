/*
 * Builds the main entity model layer from a JSON resource bundled with the mod. The file holds
 * texture_width, texture_height and a parts array. Each part has a name, pivot and rotation
 * triples, a cubes array and a children array. add walks this tree recursively, attaching each
 * child under its parent. The part names must include the ones the client model looks up, such as
 * body, head and the finger, drape and panel children.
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

final class WelveniaIveliaGeometry {
	private WelveniaIveliaGeometry() {
	}

	static LayerDefinition layer() {
		try (InputStream stream = WelveniaIveliaGeometry.class
			.getResourceAsStream("/assets/welvenia/models/entity/ivelia.json")) {
			// getResourceAsStream returns null for a missing file; that is turned into an
			// exception here instead of a later null failure.
			if (stream == null) throw new IllegalStateException("Missing Ivelia geometry");
			JsonObject root = JsonParser.parseReader(
				new InputStreamReader(stream, StandardCharsets.UTF_8)
			).getAsJsonObject();
			MeshDefinition mesh = new MeshDefinition();
			for (JsonElement child : root.getAsJsonArray("parts")) {
				add(mesh.getRoot(), child.getAsJsonObject());
			}
			return LayerDefinition.create(
				mesh,
				root.get("texture_width").getAsInt(),
				root.get("texture_height").getAsInt()
			);
		} catch (IOException exception) {
			// Read errors are also raised as IllegalStateException, so the layer supplier fails in
			// one consistent way.
			throw new IllegalStateException("Cannot read Ivelia geometry", exception);
		}
	}

	private static float value(JsonObject object, String key, int index) {
		// Every key read this way is required; a missing array or an index past its end throws.
		return object.getAsJsonArray(key).get(index).getAsFloat();
	}

	private static void add(PartDefinition parent, JsonObject object) {
		CubeListBuilder boxes = CubeListBuilder.create();
		for (JsonElement item : object.getAsJsonArray("cubes")) {
			JsonObject cube = item.getAsJsonObject();
			// material picks the texture tile, and box lists x, y, z, width, height and depth in
			// that order.
			int material = cube.get("material").getAsInt();
			// The texture is a 4-column grid of 64x64 material tiles
			boxes.texOffs(material % 4 * 64, material / 4 * 64)
				.addBox(
					value(cube, "box", 0),
					value(cube, "box", 1),
					value(cube, "box", 2),
					value(cube, "box", 3),
					value(cube, "box", 4),
					value(cube, "box", 5)
				);
		}
		// Because addOrReplaceChild is used, a name repeated among siblings replaces the earlier
		// part. Rotation values are radians.
		PartDefinition part = parent.addOrReplaceChild(
			object.get("name").getAsString(),
			boxes,
			PartPose.offsetAndRotation(
				value(object, "pivot", 0),
				value(object, "pivot", 1),
				value(object, "pivot", 2),
				value(object, "rotation", 0),
				value(object, "rotation", 1),
				value(object, "rotation", 2)
			)
		);
		for (JsonElement child : object.getAsJsonArray("children")) {
			add(part, child.getAsJsonObject());
		}
	}
}
