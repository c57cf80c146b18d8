/*
 * Builds the Bradin model's part tree from a bundled JSON rig and lets a baked ModelPart tree be
 * looked up by bone name. layer() reads the rig, adds each bone as a child of its named parent
 * with textured boxes, a pivot and a rotation, then pairs the mesh with the rig's texture size.
 * index() walks the same bone list, held in the Data holder, over a baked tree. Both start from a
 * "root" entry, so each bone's parent must be listed before the bone.
 */
package org.welvenia.welvenia;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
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

public final class WelveniaBradinGeometry {
	public static final float SCALE = 1.3f;

	/**
	 * Holder class, so the rig JSON is parsed only when index() first reads RIG; a load failure
	 * then surfaces as an initialization error of this holder.
	 */
	private static final class Data {
		static final JsonObject RIG = load();
	}

	/**
	 * Throws IllegalStateException when the resource is absent or unreadable; try-with-resources
	 * closes the stream after parsing.
	 */
	private static JsonObject load() {
		try (var source = WelveniaBradinGeometry.class.getResourceAsStream("/assets/welvenia/models/entity/bradin.geometry.json")) {
			if (source == null) throw new IllegalStateException("Missing Bradin rig");
			return JsonParser.parseReader(new InputStreamReader(source, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException error) {
			throw new IllegalStateException("Cannot read Bradin rig", error);
		}
	}

	/**
	 * Each bone's part is fetched through its parent's already indexed part, so the loop relies on
	 * parent-before-child order; the returned map keeps the JSON order and rejects changes.
	 */
	public static Map<String, ModelPart> index(ModelPart root) {
		var parts = new LinkedHashMap<String, ModelPart>();
		parts.put("root", root);
		for (var element : Data.RIG.getAsJsonArray("bones")) {
			var bone = element.getAsJsonObject();
			var name = bone.get("name").getAsString();
			parts.put(name, parts.get(bone.get("parent").getAsString()).getChild(name));
		}
		return Collections.unmodifiableMap(parts);
	}

	private WelveniaBradinGeometry() {
	}

	/**
	 * Rejects NaN and infinite values, so bad rig numbers fail at load instead of producing broken
	 * geometry.
	 */
	private static float coord(JsonArray values, int index) {
		var value = values.get(index).getAsFloat();
		if (!Float.isFinite(value)) throw new IllegalArgumentException("Nonfinite Bradin coordinate");
		return value;
	}

	/**
	 * Reads the rig file again on its own rather than through Data.RIG, so the two can be loaded
	 * independently.
	 */
	public static LayerDefinition layer() {
		try (var source = WelveniaBradinGeometry.class.getResourceAsStream("/assets/welvenia/models/entity/bradin.geometry.json")) {
			if (source == null) throw new IllegalStateException("Missing Bradin rig");
			var rig = JsonParser.parseReader(new InputStreamReader(source, StandardCharsets.UTF_8)).getAsJsonObject();
			var mesh = new MeshDefinition();
			var parts = new LinkedHashMap<String, PartDefinition>();
			parts.put("root", mesh.getRoot());
			for (var element : rig.getAsJsonArray("bones")) {
				var bone = element.getAsJsonObject();
				var name = bone.get("name").getAsString();
				var parent = bone.get("parent").getAsString();
				// A duplicate name or a parent not yet defined throws, which enforces the
				// parent-before-child order index() depends on.
				if (parts.containsKey(name) || !parts.containsKey(parent)) throw new IllegalArgumentException("Invalid Bradin bone: " + name);
				var cubes = CubeListBuilder.create();
				for (var cube : bone.getAsJsonArray("boxes")) {
					var value = cube.getAsJsonObject();
					// The box names a material in the top-level "materials" object, and that
					// material's two-element "uv" array gives the texture offset.
					var material = rig.getAsJsonObject("materials").getAsJsonObject(value.get("material").getAsString()).getAsJsonArray("uv");
					var origin = value.getAsJsonArray("origin");
					var size = value.getAsJsonArray("size");
					// A zero or negative size on any axis is rejected before the box is added.
					if (coord(size, 0) <= 0 || coord(size, 1) <= 0 || coord(size, 2) <= 0) throw new IllegalArgumentException("Empty Bradin surface");
					cubes.texOffs(material.get(0).getAsInt(), material.get(1).getAsInt())
						.addBox(coord(origin, 0), coord(origin, 1), coord(origin, 2), coord(size, 0), coord(size, 1), coord(size, 2));
				}
				var pivot = bone.getAsJsonArray("pivot");
				var rotation = bone.getAsJsonArray("rotation");
				// degrees to radians
				var degrees = 0.017453292f;
				// Pivot values are used as given, while rotations are converted from degrees, so a
				// rotation of 90 becomes about 1.5708 radians.
				parts.put(name, parts.get(parent).addOrReplaceChild(name, cubes, PartPose.offsetAndRotation(
					coord(pivot, 0), coord(pivot, 1), coord(pivot, 2),
					coord(rotation, 0) * degrees, coord(rotation, 1) * degrees, coord(rotation, 2) * degrees)));
			}
			return LayerDefinition.create(mesh, rig.get("texture_width").getAsInt(), rig.get("texture_height").getAsInt());
		} catch (IOException error) {
			throw new IllegalStateException("Cannot load Bradin rig", error);
		}
	}
}
