/*
 * Static helpers that turn a soldier's name, size, age and slot into colors, scales and positions.
 * They hold no state, so callers can use them in any order.
 */
package org.welvenia.welvenia;

final class WelveniaSoldierAppearance {
	static final int BODY = 0xFF34424C;
	static final int ARMOR = 0xFF202832;
	static final int CLOTH = 0xFF282137;
	static boolean recognized(boolean soldier, String name) {
		// False unless soldier is true and the name starts with one of the two bracketed prefixes,
		// trailing space included. A null name returns false.
		return soldier && name != null && (name.startsWith("[사령] ") || name.startsWith("[Spirit] "));
	}
	static boolean mantle(float radius, float height) {
		// Both bounds are inclusive.
		return radius >= .35F && radius <= 1 && height >= 1.3F && height <= 2.8F;
	}
	static int tint(int color) {
		// Keeps alpha and scales red, green and blue down to at most 100, 114 and 134 out of 255.
		// For example, 0xFFFFFFFF becomes 0xFF647286.
		return color & 0xFF00_0000 | ((color >>> 16 & 0xff) * 100 / 255) << 16 | ((color >>> 8 & 0xff) * 114 / 255) << 8 | (color & 0xff) * 134 / 255;
	}
	static float scale(float width) {
		// Divides width by 1.8 and clamps the result: a width of 0.9 gives 0.65 instead of 0.5,
		// and 3.6 gives 1.35.
		return Math.max(.65F, Math.min(1.35F, width / 1.8F));
	}
	static int soulColor(float age) {
		float pulse = (float) (.5 + .5 * Math.sin(age * .075));
		// pulse runs from 0 to 1, so red spans 107–131, green 181–213 and blue 214–241. At pulse
		// 0.5 the color is (119, 197, 228).
		return 0xff000000 | (107 + Math.round(24 * pulse)) << 16 | (181 + Math.round(32 * pulse)) << 8 | (214 + Math.round(27 * pulse));
	}
	static double followSide(int slot, double width) {
		// side is at least 1.45; a width of 0.6 gives 1.6, which puts slot 3 at -0.96. Slots 0 and
		// 2 take the full offset to either side and slot 1 is centered. Slot 4, or any other
		// value, gets +0.6 × side.
		double side = Math.max(1.45, width + 1);
		return switch (slot) {
			case 0 -> -side;
			case 1 -> 0;
			case 2 -> side;
			case 3 -> -side * .6;
			default -> side * .6;
		};
	}
	private WelveniaSoldierAppearance() {
	}
}
