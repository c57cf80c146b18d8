/*
 * Turns a spell kind, its age and size into a list of translucent coloured quads for the mage's
 * effects. `scene` and `projectile` each check their input, open a fresh Builder and call its
 * primitives. Those primitives are `arc`, `spear`, `flame`, `shock`, `whorl` and `lightning`, and
 * apart from the spear quads they all build a point spine and hand it to `ribbon`, which turns it
 * into `strip` quads. Every face passes through `quad`, which keeps the shared face list at or
 * below `MAX_FACES` and packs alpha into the colour. The static helpers build unit vectors and
 * perpendicular frames, falling back to fixed axes when a vector is near zero.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Builds the quad faces of the mage's spell effects from ribbons, arcs, spears, flames and
 * lightning. Invalid input yields no faces.
 */
final class WelveniaMageHybridGeometry {

  /**
   * `quad` stops adding faces at this count, so the primitives emitted last for a kind are the
   * ones dropped.
   */
  static final int MAX_FACES = 720;
  static final int ARCANE = 0xB18AFF;
  static final int FIRE = 0xFF932E;
  static final int FROST = 0x80DFFF;
  static final int STORM = 0xA4C7FF;
  static final int PALE = 0xFFF1D1;
  private static final Vec3 UP = new Vec3(0, 1, 0);
  private static final Vec3 X = new Vec3(1, 0, 0);
  private static final Vec3 Z = new Vec3(0, 0, 1);
  private static final double TAU = Math.PI * 2;

  /**
   * `age` and `life` share one time unit. `scale` sets the effect radius, and `target` is a
   * position relative to the effect origin that only the LIGHTNING and CHAIN kinds use.
   */
  static List<WelveniaVolumeMesh.Face> scene(
      WelveniaMageVfx.Kind kind, float age, float life, float scale, Vec3 target) {
    // Accepts only finite values with age in [0, life). Anything else, including a null kind or
    // target, gives an empty list.
    if (kind == null
        || !Float.isFinite(age)
        || !Float.isFinite(life)
        || !Float.isFinite(scale)
        || age < 0
        || life <= 0
        || age >= life
        || !finite(target)) {
      return List.of();
    }
    var out = new Builder();
    double s = Math.clamp(scale, .10, 12);
    double t = age;
    // Fades in over the first 1.2 time units (smooth(.4) ≈ .35 at age 0) and fades out over the
    // last 6. For example, with life 10 and age 7 the second factor is smooth(.5) = .5.
    double fade = smooth((age + .8) / 2) * smooth((life - age) / 6);
    // Swings between .52 and .92, and only MANA_AURA uses it.
    double breath = .72 + .2 * Math.sin(t * .13);

    switch (kind) {
      case CAST_ARCANE, CAST_FIRE, CAST_FROST, CAST_STORM -> {
        int tint = tint(kind);
        double fa = fade * .56;
        // Two part rings, half a turn apart, each sweep 1.32π around the caster. Fire rotates the
        // opposite way to the other cast kinds.
        for (int i = 0; i < 2; i++) {
          out.arc(
              new Vec3(0, .12 + i * .15, 0),
              UP,
              s * (.68 + i * .17),
              .095,
              i * Math.PI + t * (kind == WelveniaMageVfx.Kind.CAST_FIRE ? -.2 : .12),
              Math.PI * (1.32),
              tint,
              PALE,
              fa);
        }
        if (kind == WelveniaMageVfx.Kind.CAST_FROST) {
          for (int i = 0; i < 4; i++) {
            var a = TAU * i / 4 + t * .04;
            out.spear(
                polar(a, s * .73, .22),
                UP,
                .09,
                .50,
                tint,
                0xD7F6FF,
                fa);
          }
        } else if (kind == WelveniaMageVfx.Kind.CAST_STORM) {
          for (int i = 0; i < 3; i++) {
            var a = TAU * i / 3;
            out.lightning(polar(a, s * .75, .17), polar(a + .35, s * .5, .65), t, tint, fa);
          }
        } else {
          out.whorl(
              new Vec3(0, .3, 0),
              s * .68,
              .095,
              t * .13,
              kind == WelveniaMageVfx.Kind.CAST_FIRE ? 2 : 3,
              tint,
              fa);
        }
      }
      case ARCANE_HIT -> {
        // Stays at full fade until t = 8 and reaches zero at t = 15, while the radius keeps
        // growing linearly with t.
        double a = fade * smooth((15 - t) / 7);
        double radius = s * (.23 + .065 * t);
        out.arc(Vec3.ZERO, UP, radius, .18, t * .12, TAU * .88, ARCANE, 0xEBDAFF, a);
        // The Z normal makes this inner ring stand upright instead of lying flat.
        out.arc(new Vec3(0, .12, 0), Z, radius * .64, .11, -t * .16, TAU * .725, ARCANE, 0xEBDAFF, a * .72);
        for (int i = 0; i < 5; i++) {
          // Five spears sit on the ring at height .08 and point outward and upward.
          var dir = polar(TAU * i / 5, radius, .08);
          out.spear(dir, polar(TAU * i / 5, 1, .6), .085, .48, ARCANE, 0xEBDAFF, a);
        }
      }
      case FIRE_HIT -> {
        // Full strength until t = 11, then gone by t = 19.
        double a = fade * smooth((19 - t) / 8);
        double radius = s * (.18 + .052 * t);
        out.shock(radius, .23, FIRE, 0xFFE1A0, a, 6);
        for (int i = 0; i < 5; i++) {
          out.flame(
              polar(TAU * i / 5, radius * .76, .06),
              .70 + Math.min(s, 4) * .15,
              t + i,
              FIRE,
              a);
        }
      }
      case FROST_HIT -> {
        double a = fade * smooth((17 - t) / 7);
        double radius = s * (.25 + .046 * t);
        out.shock(radius, .14, FROST, 0xE3FBFF, a, 6);
        for (int i = 0; i < 6; i++) {
          out.spear(
              polar(TAU * i / 6, radius * .75, .08),
              polar(TAU * i / 6, .25, 1),
              .11,
              .50 + Math.min(s, 3) * .2,
              FROST,
              0xE9FCFF,
              a);
        }
      }
      case LIGHTNING, CHAIN -> {
        // Bolt from the origin to the target. A target within .01 of the origin draws no bolt, but
        // the ring below is still drawn.
        out.lightning(
            Vec3.ZERO,
            target,
            t,
            kind == WelveniaMageVfx.Kind.LIGHTNING ? STORM : 0xB9A5FF,
            fade * (.8 + .2 * Math.sin(t * 2.4)));
        // The ring at the target is oriented along the target direction, or lies flat (UP) when
        // the target is at the origin.
        out.arc(
            target,
            safe(target, UP),
            kind == WelveniaMageVfx.Kind.LIGHTNING ? .38 : .24,
            .055,
            t * .27,
            TAU * .86,
            STORM,
            0xE7F6FF,
            fade * .63);
      }
      case FROST_FIELD -> {
        double a = fade * .64;
        out.shock(s * (.80 + .025 * Math.sin(t * .12)), .10, FROST, 0xC7F6FF, a, 8);
        for (int i = 0; i < 8; i++) {
          // Each spear's length flickers between .45 and 1.0 on its own phase.
          double r = s * .78, flicker = .65 + .35 * Math.sin(t * .11 + i * 1.3);
          out.spear(polar(TAU * i / 8, r, .12), polar(TAU * i / 8, .15, 1), .10, .45 + flicker * .55, FROST, 0xE9FCFF, a * .8);
        }
        out.whorl(new Vec3(0, .15, 0), s * .64, .055, -t * .035, 3, FROST, fade * .32);
      }
      case MANA_AURA -> {
        for (int i = 0; i < 3; i++) {
          out.arc(
              new Vec3(0, .18 + i * .13, 0),
              UP,
              s * (.57 + i * .16),
              .11,
              t * .065 + TAU * i / 3,
              Math.PI * 1.24,
              ARCANE,
              0xD5BBFF,
              fade * .52 * breath);
        }
        for (int i = 0; i < 4; i++) {
          out.spear(
              polar(t * .06 + TAU * i / 4, s * .82, .55),
              UP,
              .08,
              .43,
              ARCANE,
              0xF0DDFF,
              fade * .70);
        }
      }
      case METEOR_MARK -> {
        // Pulse goes from 0 to 1 across the effect's life, thickening and brightening the outer
        // ring while the inner arc shrinks from .52·s to .30·s.
        double pulse = unit(t / Math.max(1, life));
        out.shock(s * .87, .07 + .05 * pulse, FIRE, 0xFFD185, fade * (.32 + .25 * pulse), 8);
        for (int i = 0; i < 4; i++) {
          double a = TAU * i / 4;
          var out1 = polar(a, s * .80, .12);
          var in = polar(a, s * .62, .12);
          // Each ribbon is a three-point chevron whose tip points inward, with side points spaced
          // .10·s apart sideways.
          var side = polar(a + Math.PI / 2, s * .10, 0);
          out.ribbon(List.of(out1.add(side), in, out1.subtract(side)), UP, .09, FIRE, 0xFFF1D1, fade * .60, true);
        }
        out.arc(new Vec3(0, .14, 0), UP, s * (.52 - .22 * pulse), .075, -t * .045, TAU * .9, FIRE, 0xFFF1D1, fade * .43);
      }
      case METEOR_HIT -> {
        double a = fade * smooth((24 - t) / 11);
        double radius = s * (.16 + .039 * t);
        out.shock(radius, .34, FIRE, 0xFFE3A8, a, 8);
        // A second, darker inner ring appears only after t > 3.
        if (t > 3) out.shock(radius * .68, .15, 0xF55B27, 0xFFC46B, a * .60, 6);
        for (int i = 0; i < 7; i++) {
          var out1 = polar(TAU * i / 7, radius * .83, .10);
          out.flame(out1, .85 + Math.min(s, 7) * .13, t + i, FIRE, a * .83);
          out.ribbon(
              List.of(polar(TAU * i / 7, radius * .24, .10), polar(TAU * i / 7 + .06, radius * .55, .10), out1),
              UP,
              .12,
              0xFFB84D,
              0xFFF1D1,
              a * .70,
              true);
        }
      }
      case ELEMENTAL_FIELD -> {
        // Each third of the ring gets one element colour and its own marker: a flame, an upright
        // spear or a small vertical ring.
        var colors = new int[] {FIRE, FROST, ARCANE};
        for (int i = 0; i < 3; i++) {
          double a = TAU * i / 3 + t * .034;
          out.arc(new Vec3(0, .14 + i * .025, 0), UP, s * .80, .13, a, TAU / 3 * .83, colors[i], PALE, fade * .66);
          var out1 = polar(a + .6, s * .77, .14);
          if (i == 0) {
            out.flame(out1, .9, t, colors[i], fade * .72);
          } else if (i == 1) {
            out.spear(out1, UP, .13, .95, colors[i], 0xE1FBFF, fade * .75);
          } else {
            out.arc(out1.add(0, .45, 0), Z, .28, .09, t * .14, TAU * .88, colors[i], 0xE7CEFF, fade * .77);
          }
        }
        out.whorl(new Vec3(0, .12, 0), s * .52, .07, -t * .025, 3, ARCANE, fade * .25);
      }
      case ELEMENTAL_HIT -> {
        double a = fade * smooth((19 - t) / 8);
        double radius = s * (.18 + .045 * t);
        var colors = new int[] {FIRE, FROST, ARCANE};
        // Six short segments (each sweeps .26π) cycle through fire, frost and arcane, each paired
        // with that element's marker.
        for (int i = 0; i < 6; i++) {
          var color = colors[i % 3];
          double angle = TAU * i / 6;
          out.arc(new Vec3(0, .14, 0), UP, radius, .26, angle, Math.PI * .26, color, PALE, a);
          var p = polar(angle + .34, radius * .72, .14);
          if (i % 3 == 0) out.flame(p, 1.1, t + i, color, a * .80);
          else if (i % 3 == 1) out.spear(p, polar(angle, .35, 1), .14, 1.1, color, 0xE6FBFF, a * .85);
          else out.arc(p.add(0, .40, 0), Z, .36, .12, t * .22, TAU * .83, color, 0xE2CEFF, a * .80);
        }
      }
    }
    // Returns an unmodifiable copy of the collected faces.
    return List.copyOf(out.faces);
  }

  /**
   * Kind must be 0–4, and `direction` may be any non-zero length because it is normalized. Kinds 1
   * and 4 are fire, kind 2 is frost and the rest are arcane; kind 4 is the largest.
   */
  static List<WelveniaVolumeMesh.Face> projectile(int kind, Vec3 direction, float age) {
    if (kind < 0 || kind > 4 || !Float.isFinite(age) || age < 0 || !finite(direction)) {
      return List.of();
    }
    var out = new Builder();
    var forward = safe(direction, Z);
    var side = side(forward);
    // forward, side and normal form a perpendicular unit frame that the trails are laid out in.
    var normal = safe(forward.cross(side), UP);
    int color = kind == 1 || kind == 4 ? FIRE : kind == 2 ? FROST : ARCANE;
    double sz = kind == 4 ? .48 : kind == 1 ? .25 : kind == 3 ? .24 : .16;
    double length = kind == 4 ? 2.5 : kind == 1 ? 1.4 : kind == 2 ? 1.15 : kind == 3 ? .7 : .85;
    // Every kind gets a shaft along the flight direction; kind 3 adds two rings, the others
    // trailing strands.
    out.spear(forward.scale(-length * .54), forward, sz, length, color, kind == 2 ? 0xE7FBFF : PALE, .95);
    if (kind == 3) {
      out.arc(forward.scale(-.27), UP, .33, .095, age * .18, TAU * .825, ARCANE, 0xE6D2FF, .80);
      out.arc(forward.scale(-.27), side, .28, .075, -age * .15, TAU * .775, ARCANE, 0xE6D2FF, .65);
    } else {
      int strands = kind == 4 ? 3 : 2;
      for (int s = 0; s < strands; s++) {
        var pts = new ArrayList<Vec3>();
        for (int i = 0; i <= 13; i++) {
          double mu = i / 13.0;
          // Strands start evenly spaced around the axis. Each twists by `curl` radians along its
          // length and rotates as `age` grows.
          double curl = kind == 2 ? 1 : 4.4, ang = TAU * s / strands + mu * curl - age * (kind == 2 ? .07 : .2);
          // Offset from the axis is zero at both ends and peaks mid-trail. For kind 1 (sz .25) r =
          // .33, and the amplitude is .33 at mu = .5.
          double r = .08 + sz * Math.sin(mu * Math.PI), amp = r * Math.sin(mu * Math.PI);
          // Points run backwards from -0.12 along the flight axis, for 3.4, 2 or 1.35 units
          // depending on kind.
          pts.add(forward.scale(-.12 - mu * (kind == 4 ? 3.4 : kind == 1 ? 2 : 1.35))
              .add(side.scale(Math.cos(ang) * amp)).add(normal.scale(Math.sin(ang) * amp)));
        }
        // Alternating the ribbon normal between strands makes neighbouring strands face different
        // ways.
        out.ribbon(pts, s % 2 == 0 ? normal : side, kind == 4 ? .29 : kind == 2 ? .07 : .14, color, kind == 1 || kind == 4 ? 0xFFD68D : 0xD7F6FF, .76, true);
      }
      if (kind == 2) {
        // Frost bolts add two fins that bow out to either side behind the head.
        for (int w : new int[] {-1, 1}) {
          out.ribbon(List.of(forward.scale(-.10), forward.scale(-.55).add(side.scale(w * .22)), forward.scale(-.80)),
              normal, .085, FROST, 0xE2FBFF, .85, true);
        }
      } else {
        // A part ring circles the flight axis behind the head, larger and thicker for kind 4.
        out.arc(forward.scale(kind == 4 ? -.65 : -.36), forward, kind == 4 ? .56 : .24, kind == 4 ? .12 : .05, age * .20, TAU * .825, color, PALE, .62);
      }
    }
    return List.copyOf(out.faces);
  }

  /**
   * Kinds not listed, for example ARCANE_HIT or MANA_AURA, fall back to ARCANE.
   */
  static int tint(WelveniaMageVfx.Kind kind) {
    return switch (kind) {
      case CAST_FIRE, FIRE_HIT, METEOR_MARK, METEOR_HIT -> FIRE;
      case CAST_FROST, FROST_HIT, FROST_FIELD -> FROST;
      case CAST_STORM, LIGHTNING, CHAIN -> STORM;
      default -> ARCANE;
    };
  }

  /**
   * Holds a single growing face list for one call of `scene` or `projectile`. It is not reused
   * between calls.
   */
  private static final class Builder {
    final List<WelveniaVolumeMesh.Face> faces = new ArrayList<>();

    /**
     * Skips the face when the cap is reached, when it is nearly invisible (alpha < .004) or when
     * any corner is not finite.
     */
    void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, double alpha) {
      if (faces.size() >= MAX_FACES || alpha < .004 || !finite(a) || !finite(b) || !finite(c) || !finite(d)) {
        return;
      }
      // Alpha is clamped to [0,1] and scaled to a byte, so .5 becomes 128 (0x80), placed above the
      // 24-bit RGB.
      int argb = ((int) Math.round(unit(alpha) * 255) << 24) | color & 0xFFFFFF;
      if (argb >>> 24 > 0) faces.add(new WelveniaVolumeMesh.Face(List.of(a, b, c, d), argb, false));
    }

    /**
     * Draws a spine as three stacked strips. The outer strip is .76 of the width at .12 alpha, the
     * middle one .5 wide at .76 alpha, and the inner one .1 wide in the halo colour at .9 alpha,
     * so each segment adds up to three quads.
     */
    void ribbon(List<Vec3> spine, Vec3 preferredNormal, double width, int core, int halo, double alpha, boolean tapered) {
      if (alpha < .004 || spine.size() < 2) return;
      var preferred = safe(preferredNormal, UP);
      var normals = new Vec3[spine.size()];
      var widths = new double[spine.size()];
      for (int i = 0; i < spine.size(); i++) {
        var prev = spine.get(Math.max(0, i - 1));
        var next = spine.get(Math.min(i + 1, spine.size() - 1));
        var derivative = next.subtract(prev);
        // The tangent at each point comes from its neighbours. Crossing it with the preferred
        // normal gives the widthwise direction, and `side` of the preferred normal is used when
        // the two are parallel.
        normals[i] = safe(derivative.cross(preferred), side(preferred));
        double u = i / (double) (spine.size() - 1);
        // With tapering, width follows sin^.72 along the spine, from .025 of full width at the
        // ends to full width in the middle. For five points, i = 2 gives u = .5 and full width.
        widths[i] = width * (tapered ? .025 + .975 * Math.pow(Math.sin(Math.PI * u), .72) : 1);
      }
      for (int i = 0; i < spine.size() - 1; i++) {
        var a = spine.get(i);
        var b = spine.get(i + 1);
        // Segments whose points nearly coincide are skipped, because they would give a zero-area
        // quad.
        if (a.distanceToSqr(b) < 1.0e-10) continue;
        strip(a, b, normals[i], normals[i + 1], widths[i] * .76, widths[i + 1] * .76, core, alpha * .12);
        strip(a, b, normals[i], normals[i + 1], widths[i] * .50, widths[i + 1] * .50, core, alpha * .76);
        strip(a, b, normals[i], normals[i + 1], widths[i] * .10, widths[i + 1] * .10, halo, alpha * .90);
      }
    }

    void strip(Vec3 a, Vec3 b, Vec3 na, Vec3 nb, double wa, double wb, int color, double alpha) {
      // Corners go a+, b+, b−, a−, so every strip winds the same way around its spine.
      quad(a.add(na.scale(wa)), b.add(nb.scale(wb)), b.subtract(nb.scale(wb)), a.subtract(na.scale(wa)), color, alpha);
    }

    void arc(
        Vec3 center,
        Vec3 preferredNormal,
        double radius,
        double width,
        double start,
        double sweep,
        int core,
        int halo,
        double alpha) {
      // Arcs under .015 radius are dropped. The circle lies in the plane spanned by `a` and `b`,
      // which are both perpendicular to the normal.
      if (radius < .015) return;
      var normal = safe(preferredNormal, UP);
      var a = side(normal);
      var b = safe(normal.cross(a), Z);
      var spine = new ArrayList<Vec3>();
      // The step count is ceil(|sweep|·5), clamped to 5–24. A 1.32π sweep (≈4.15 rad) gives 21
      // steps, and a full .88 turn hits the 24 cap.
      int steps = Math.clamp((int) Math.ceil(Math.abs(sweep) * 5), 5, 24);
      for (int i = 0; i <= steps; i++) {
        double p = start + sweep * i / steps;
        spine.add(center.add(a.scale(Math.cos(p) * radius)).add(b.scale(Math.sin(p) * radius)));
      }
      ribbon(spine, normal, width, core, halo, alpha, true);
    }

    /**
     * Draws two crossed diamonds in perpendicular planes. The head is at tip + .54·length, the
     * rear at tip − .46·length, and the widest point is at tip − .14·length. Each diamond has a
     * wide outer quad and a narrow bright core.
     */
    void spear(Vec3 tip, Vec3 forward, double size, double length, int outer, int core, double alpha) {
      var z = safe(forward, UP);
      var x = side(z);
      var y = safe(z.cross(x), UP);
      var head = tip.add(z.scale(length * .54));
      var rear = tip.subtract(z.scale(length * .46));
      var neck = tip.subtract(z.scale(length * .14));
      for (var n : new Vec3[] {x, y}) {
        quad(rear, neck.add(n.scale(size)), head, neck.subtract(n.scale(size)), outer, alpha * .70);
        quad(rear, neck.add(n.scale(size * .18)), head, neck.subtract(n.scale(size * .18)), core, alpha * .90);
      }
    }

    /**
     * Nine points rise by `height` while swaying along a phase-driven horizontal wind direction.
     * The sway grows toward the top. Two crossed ribbons give the flame some depth.
     */
    void flame(Vec3 base, double height, double phase, int color, double alpha) {
      var spine = new ArrayList<Vec3>();
      var wind = polar(phase * .13, 1, 0);
      for (int i = 0; i <= 8; i++) {
        double u = i / 8.0;
        spine.add(base.add(wind.scale(Math.sin(u * 4.5 - phase * .17) * height * .17 * u)).add(0, u * height, 0));
      }
      ribbon(spine, safe(wind.cross(UP), Z), height * .26, color, 0xFFDDA1, alpha, true);
      ribbon(spine, wind, height * .12, color, 0xFFDDA1, alpha * .58, true);
    }

    /**
     * Splits the ring into equal slots at height .12. Each arc covers 75% of its slot, leaving
     * gaps.
     */
    void shock(double radius, double width, int core, int halo, double alpha, int fragments) {
      for (int i = 0; i < fragments; i++) {
        double a = TAU * i / fragments;
        arc(
            new Vec3(0, .12, 0),
            UP,
            radius,
            width,
            a,
            TAU / fragments * .75,
            core,
            halo,
            alpha);
      }
    }

    /**
     * Each arm has 14 points. It winds back 2.2 rad, its radius grows from .22 to full, and it
     * lifts by up to .1 at the middle.
     */
    void whorl(Vec3 center, double radius, double width, double phase, int turns, int color, double alpha) {
      for (int t = 0; t < turns; t++) {
        var spine = new ArrayList<Vec3>();
        for (int i = 0; i <= 13; i++) {
          double u = i / 13.0;
          spine.add(center.add(polar(
              TAU * t / turns + phase - u * 2.20, radius * (.22 + .78 * u), Math.sin(u * Math.PI) * .1)));
        }
        ribbon(spine, UP, width, color, 0xE9D9FF, alpha, true);
      }
    }

    void lightning(Vec3 start, Vec3 end, double phase, int color, double alpha) {
      var direction = end.subtract(start);
      double len = direction.length();
      if (len < .01) return;
      var z = direction.scale(1 / len);
      var x = side(z);
      var y = safe(z.cross(x), UP);
      var spine = new ArrayList<Vec3>();
      // The step count is ceil(len·1.1), clamped to 5–22, so a 10-unit bolt gets 11 segments.
      int steps = Math.clamp((int) Math.ceil(len * 1.1), 5, 22);
      for (int i = 0; i <= steps; i++) {
        double u = i / (double) steps;
        // The sine envelope keeps both endpoints exactly on start and end. The sideways jag is at
        // most .36, or 4% of the length if that is smaller.
        double jag = Math.sin(u * Math.PI) * Math.min(.36, len * .04);
        spine.add(start.add(direction.scale(u))
            .add(x.scale(Math.sin(i * 12.8 + Math.floor(phase / 2) * 2.4) * jag))
            .add(y.scale(Math.cos(i * 7.7 + Math.floor(phase / 2)) * jag * .6)));
      }
      ribbon(spine, x, .13, color, 0xF1FAFF, alpha, false);
      ribbon(spine, y, .07, color, 0xF1FAFF, alpha * .65, false);
    }
  }

  /**
   * Returns the unit vector, or the fallback when the length is practically zero.
   */
  private static Vec3 safe(Vec3 v, Vec3 fallback) {
    return v.lengthSqr() < 1.0e-10 ? fallback : v.normalize();
  }

  /**
   * Returns a horizontal unit vector perpendicular to `normal`. A near-vertical normal falls back
   * to X.
   */
  private static Vec3 side(Vec3 normal) {
    var out = normal.cross(UP);
    return out.lengthSqr() < .001 ? X : out.normalize();
  }

  private static Vec3 polar(double angle, double radius, double y) {
    return new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
  }

  private static double unit(double v) {
    return Math.clamp(v, 0.0, 1.0);
  }

  /**
   * Smoothstep on the clamped input, so .25 maps to .15625 and .5 stays .5.
   */
  private static double smooth(double v) {
    v = unit(v);
    return v * v * (3 - 2 * v);
  }

  private static boolean finite(Vec3 v) {
    return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
  }

  private WelveniaMageHybridGeometry() {}
}
