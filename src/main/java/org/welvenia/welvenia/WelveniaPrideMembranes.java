/*
 * Builds thin, two-sided wing membranes for the pride model as shaded quads positioned by the
 * model's current wing pose. A fixed set of triangles, defined in bone-local pixel coordinates, is
 * computed once. On each call, every corner is carried through the root, wyrm, wing and optional
 * forearm part transforms. Each triangle is then extruded into a small prism with lit caps and
 * gold edges.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class WelveniaPrideMembranes {
	private record Vertex(String bone, Vec3 point) {
	}

	private record Triangle(Vertex a, Vertex b, Vertex c, int color) {
	}

	/**
	 * Fourteen triangles in total: seven per wing, three main panels plus four fan triangles along
	 * the forearm.
	 */
	private static final List<Triangle> PANELS = panels();

	private static Vertex v(String bone, double x, double y, double z) {
		return new Vertex(bone, new Vec3(x, y, z));
	}

	private static List<Triangle> panels() {
		List<Triangle> list = new ArrayList<>();
		// A side of -1 builds the right wing and 1 the left, mirroring every x offset through the
		// side factor.
		for (int side : new int[] {-1, 1}) {
			String bone = (side == -1 ? "right" : "left") + "_wing";
			String fore = bone + "_fore";
			Vertex root = v(bone, 0.0, 0.0, 0.0);
			Vertex elbow = v(fore, 0.0, 0.0, 0.0);
			Vertex wrist = v(fore, 0.0, 0.5, 22.0);
			Vertex tip = v(bone, side * 7, -2.0, 21.0);
			Vertex middle = v(bone, 0.0, 0.5, 8.0);
			list.add(new Triangle(root, elbow, wrist, 0xDCD7C6));
			list.add(new Triangle(root, wrist, tip, 0xD4CFBE));
			list.add(new Triangle(root, tip, middle, 0xC8C1AF));
			Vertex[] front = {v(fore, side * 20, -2.0, 4.0), v(fore, side * 18, -1.8, 8.0),
				v(fore, side * 12, -1.3, 14.0), v(fore, side * 7, -0.8, 20.0), wrist};
			// Fans consecutive front points around the elbow, alternating two tones so adjacent
			// slices stay distinguishable.
			for (int i = 0; i < front.length - 1; i++) {
				list.add(new Triangle(elbow, front[i], front[i + 1], i % 2 == 0 ? 0xE3DDCB : 0xD8D1BE));
			}
		}
		return List.copyOf(list);
	}

	private static Vec3 at(WelveniaPrideModel model, Vertex vertex) {
		PoseStack pose = new PoseStack();
		model.part("root").translateAndRotate(pose);
		model.part("wyrm").translateAndRotate(pose);
		// A forearm bone such as left_wing_fore is nested under its wing group, so the last five
		// characters are stripped to give left_wing. The parent transform is applied first.
		String group = vertex.bone.endsWith("_fore") ? vertex.bone.substring(0, vertex.bone.length() - 5) : vertex.bone;
		model.part(group).translateAndRotate(pose);
		if (vertex.bone.endsWith("_fore")) {
			model.part(vertex.bone).translateAndRotate(pose);
		}
		// Coordinates are divided by 16 to convert pixel units to block units before the pose
		// matrix is applied.
		Vector3f p = pose.last().pose().transformPosition(
			(float) vertex.point.x / 16.0F, (float) vertex.point.y / 16.0F, (float) vertex.point.z / 16.0F, new Vector3f());
		return new Vec3(p);
	}

	private static void face(List<WelveniaVolumeMesh.Face> out, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color) {
		Vec3 normal = b.subtract(a).cross(c.subtract(a)).normalize();
		// Brightness ranges from 0.56 for faces turned away from the fixed light direction up to
		// 1.0 when facing it. For example, a red channel of 0xDC, which is 220, drops to 123 at
		// the minimum.
		double light = 0.56 + 0.44 * Math.max(0.0, normal.dot(new Vec3(-0.3, -0.75, -0.55).normalize()));
		int shaded = 0xFF000000 | ((int) (((color >> 16) & 0xFF) * light) << 16)
			| ((int) (((color >> 8) & 0xFF) * light) << 8) | (int) ((color & 0xFF) * light);
		// A triangle is passed with its last corner repeated, so it fits the four-point face.
		out.add(new WelveniaVolumeMesh.Face(List.of(a, b, c, d), shaded, false));
	}

	public static List<WelveniaVolumeMesh.Face> faces(WelveniaPrideModel model) {
		// A hidden wyrm part yields no faces at all.
		if (!model.part("wyrm").visible) {
			return List.of();
		}
		List<WelveniaVolumeMesh.Face> out = new ArrayList<>();
		for (Triangle triangle : PANELS) {
			Vec3 a = at(model, triangle.a);
			Vec3 b = at(model, triangle.b);
			Vec3 c = at(model, triangle.c);
			Vec3 normal = b.subtract(a).cross(c.subtract(a)).normalize();
			// Flips the winding so every triangle's normal points downward or sideways, giving
			// consistent orientation for the offsets below.
			if (normal.y > 0) {
				Vec3 swap = b;
				b = c;
				c = swap;
				normal = normal.scale(-1.0);
			}
			// Half-thickness scales with the wyrm's vertical scale, so the membrane thickens when
			// the body is stretched.
			Vec3 offset = normal.scale(0.008 * model.part("wyrm").yScale);
			Vec3 ua = a.add(offset), ub = b.add(offset), uc = c.add(offset);
			Vec3 da = a.subtract(offset), db = b.subtract(offset), dc = c.subtract(offset);
			face(out, ua, ub, uc, uc, triangle.color);
			// The bottom cap lists its corners in reverse order so that it faces the opposite way
			// from the top cap.
			face(out, dc, db, da, da, triangle.color);
			// These three quads close the prism's sides along each triangle edge.
			face(out, ua, da, db, ub, 0xBDA363);
			face(out, ub, db, dc, uc, 0xBDA363);
			face(out, uc, dc, da, ua, 0xBDA363);
		}
		return List.copyOf(out);
	}

	private WelveniaPrideMembranes() {
	}
}
