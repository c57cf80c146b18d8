/*
 * Builds a list of effect quads: billboard derives axes from the eye, then stamp, strip and quad
 * narrow the arguments before emit stores them. A per-detail cap bounds the list, and in first
 * person emit splits and fades quads near the eye.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Collects textured effect quads, capped by the detail level.
 */
public final class WelveniaBossBrush {
	/**
	 * Slot selects a 64-pixel cell in a 4x4 grid on a 256-pixel atlas: column slot & 3, row slot
	 * >>> 2.
	 */
	public enum Tile {
		SWEEP(0), FILAMENT(1), WASH(2), WARNING(3), THRUST(4), WAKE(5), SEAM(6), DUST(7),
		GLINT(8), CHIP(9), BURST(10), MOTE(11), RING(12), BRACE(13), SPLIT(14), EMBER(15);
		public static final Tile STROKE = SWEEP, TRAIL = WASH, DASH = WAKE, EDGE = WARNING,
			MOTES = MOTE, FRACTURE = SEAM, IMPACT = BURST;
		final int slot;
		Tile(int slot) { this.slot = slot; }
		/**
		 * t in 0..1 spans 55 pixels inset 4.5 into the cell; for SEAM (slot 6) u(0) is (4.5 + 128)
		 * / 256, about 0.518.
		 */
		float u(double t) { return (float) ((4.5 + 55.0 * t + 64.0 * (slot & 3)) / 256.0); }
		float v(double t) { return (float) ((4.5 + 55.0 * t + 64.0 * (slot >>> 2)) / 256.0); }
	}
	public record Quad(Tile tile, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
			double u0, double u1, int rgb, float alpha) {}
	private final ArrayList<Quad> quads = new ArrayList<>(); private final int detail, limit;
	private final Vec3 eye; private final boolean firstPerson;
	public WelveniaBossBrush(int detail, Vec3 eye, boolean firstPerson) {
		this.detail = Math.clamp(detail, 0, 2);
		// Detail 0, 1, 2 caps the list at 128, 224 or 320 quads.
		limit = this.detail == 0 ? 128 : this.detail == 1 ? 224 : 320;
		this.eye = eye; this.firstPerson = firstPerson;
	}
	public int detail() { return detail; }
	public List<Quad> finish() { return List.copyOf(quads); }
	public void quad(Tile tile, Vec3 a, Vec3 b, Vec3 c, Vec3 d, double u0, double u1,
			int rgb, float alpha) {
		if (tile == null || !Float.isFinite(alpha) || alpha <= 0.0039F ||
				!Double.isFinite(u0) || !Double.isFinite(u1) || !valid(a) || !valid(b) ||
				!valid(c) || !valid(d) || quads.size() >= limit) return;
		// Both diagonals shorter than 1e-6 means the quad covers no area, so it is skipped.
		if (a.distanceToSqr(c) < 1.0e-12 && b.distanceToSqr(d) < 1.0e-12) return;
		emit(tile, a, b, c, d, Math.clamp(u0, 0, 1), Math.clamp(u1, 0, 1), rgb & 0xffffff,
			Math.min(alpha, 1.0F), 0);
	}
	/**
	 * Corners from - a, to - b, to + b, from + a make a and b half-width offsets at each end, with
	 * u running from from to to.
	 */
	public void strip(Tile tile, Vec3 from, Vec3 to, Vec3 a, Vec3 b, double u0, double u1,
			int rgb, float alpha) {
		quad(tile, from.subtract(a), to.subtract(b), to.add(b), from.add(a), u0, u1, rgb, alpha);
	}
	public void stamp(Tile tile, Vec3 center, Vec3 x, Vec3 y, int rgb, float alpha) {
		strip(tile, center.subtract(x), center.add(x), y, y, 0, 1, rgb, alpha);
	}
	public void billboard(Tile tile, Vec3 center, double width, double height, double rotation,
			int rgb, float alpha) {
		Vec3 toEye = eye.subtract(center).normalize();
		if (toEye.lengthSqr() < 0.5) return;
		Vec3 right = new Vec3(toEye.z, 0, -toEye.x);
		// Horizontal right axis, falling back to world x when looking straight up or down; width
		// and height act as half-extents because stamp spans both signs of each axis.
		right = right.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : right.normalize();
		Vec3 up = toEye.cross(right).normalize();
		double sin = Math.sin(rotation), cos = Math.cos(rotation);
		stamp(tile, center, right.scale(cos).add(up.scale(sin)).scale(width),
			up.scale(cos).subtract(right.scale(sin)).scale(height), rgb, alpha);
	}
	static boolean valid(Vec3 v) {
		return v != null && Double.isFinite(v.lengthSqr());
	}
	private void emit(Tile tile, Vec3 a, Vec3 b, Vec3 c, Vec3 d, double u0, double u1,
			int rgb, float alpha, int depth) {
		if (quads.size() >= limit) return;
		// In first person, quads close to the eye are split and faded out.
		if (firstPerson) {
			// Gap from the eye to the corners' bounding box on this axis, zero when the eye lies
			// inside it, so d2 is the squared distance to that box.
			double dx = axis(eye.x, a.x, b.x, c.x, d.x);
			double dy = axis(eye.y, a.y, b.y, c.y, d.y);
			double dz = axis(eye.z, a.z, b.z, c.z, d.z);
			double d2 = dx * dx + dy * dy + dz * dz;
			// Within 1.45 blocks, a quad whose a-b or d-c edge exceeds 1.85 is halved along that
			// edge, up to four levels, splitting the u range at its midpoint.
			if (d2 < 2.1025) {
				if (depth < 4 && Math.max(a.distanceToSqr(b), d.distanceToSqr(c)) >
						3.4225000000000003) {
					Vec3 front = a.lerp(b, .5), back = d.lerp(c, .5);
					double mid = (u0 + u1) * .5;
					emit(tile, a, front, back, d, u0, mid, rgb, alpha, depth + 1);
					emit(tile, front, b, c, back, mid, u1, rgb, alpha, depth + 1);
					return;
				}
				if (d2 <= .2116) return;
				// Inside 0.46 the piece is dropped; beyond, alpha follows a smoothstep over
				// 0.46..1.45, so at 0.955 r is 0.5 and alpha halves.
				double r = Math.clamp((Math.sqrt(d2) - .46) / .99, 0, 1);
				alpha *= (float) (r * r * (3 - 2 * r));
			}
		}
		if (alpha > 0.0039F) quads.add(new Quad(tile, a, b, c, d, u0, u1, rgb, alpha));
	}
	private static double axis(double eye, double a, double b, double c, double d) {
		return Math.max(0, Math.max(Math.min(Math.min(a, b), Math.min(c, d)) - eye,
			eye - Math.max(Math.max(a, b), Math.max(c, d))));
	}
}
