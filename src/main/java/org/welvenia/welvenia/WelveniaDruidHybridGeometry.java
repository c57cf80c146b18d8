/*
 * Builds translucent quad meshes for druid effects from a numeric kind, age, remaining time,
 * radius, attack progress and facing. build rejects bad input and hands the values to a Scene,
 * whose constructor derives a horizontal forward/right frame, two tint colours and a fade factor.
 * Scene.build then picks one shape routine by kind. Every shape ends up in ribbon, which lays
 * three nested strips per segment, and in quad, which turns strength into alpha and stops adding
 * faces at MAX_FACES. The caller gets an immutable copy of the face list, and direction turns a
 * yaw in degrees into the facing vector build expects.
 */
package org.welvenia.welvenia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

final class WelveniaDruidHybridGeometry {
  /**
   * Cap on faces per call; once reached, quad silently drops the rest, so the parts a shape draws
   * last are the ones lost.
   */
  static final int MAX_FACES = 720;

  private static final Vec3 UP = new Vec3(0, 1, 0);
  private static final double TAU = Math.PI * 2;

  /**
   * Returns an empty list for non-finite age, remaining or radius, negative age, non-positive
   * remaining, or a kind outside 1–4 and 10–19. Radius is clamped to 0.2–8 afterwards. The
   * sequence argument becomes the scene's style, which only decides which way claw sweeps tilt.
   */
  static List<WelveniaVolumeMesh.Face> build(int kind, float age, float remaining, float duration,
      float radius, float attack, int sequence, Vec3 direction) {
    if (
        !Float.isFinite(age)
        || !Float.isFinite(remaining)
        || !Float.isFinite(radius)
        || age < 0
        || remaining <= 0
        || kind < 1
        || kind > 19
        || kind > 4 && kind < 10
    ) {
      return List.of();
    }
    final Scene scene = new Scene(kind, age, remaining, Math.clamp(radius, 0.2F, 8F),
        attack, sequence, direction);
    scene.build();
    return List.copyOf(scene.faces);
  }

  /**
   * One-shot accumulator: the constructor fixes the frame, tints and fade, and build() fills
   * faces, which build then copies out.
   */
  private static final class Scene {
    final int kind;
    final int style;
    final int color;
    final int light;
    final double age;
    final double remaining;
    final double radius;
    final double attack;
    final double fade;
    final Vec3 forward;
    final Vec3 right;
    final List<WelveniaVolumeMesh.Face> faces = new ArrayList<>();

    Scene(int kind, float age, float remaining, float radius, float attack, int style,
        Vec3 direction) {
      this.kind = kind;
      this.age = age;
      this.remaining = remaining;
      this.radius = radius;
      this.attack = attack;
      this.style = style;
      // Zeroing y keeps effects level when the facing is tilted; a vertical or zero direction
      // falls back to +Z, and right (forward × up) falls back to +X.
      this.forward = safe(direction.multiply(1, 0, 1), new Vec3(0, 0, 1));
      this.right = safe(forward.cross(UP), new Vec3(1, 0, 0));
      // Kinds 16–19 reuse the tints of kinds 1–4, and every kind except 1, 2, 16 and 17 shares one
      // light tint.
      this.color = switch (kind) {
        case 1, 16 -> 0x7FB7DD;
        case 2, 17 -> 0xD7A75B;
        case 3, 18 -> 0xB5D578;
        case 4, 19 -> 0x68DEC0;
        default -> 0x90BC62;
      };
      this.light = switch (kind) {
        case 1, 16 -> 0xD9F5FF;
        case 2, 17 -> 0xFFE5AD;
        default -> 0xE0F4AE;
      };
      // Fade rises with age and falls as remaining shrinks, and attack forms use shorter windows.
      // For example, a non-attack kind at age 0 gets smooth(0.6/5) ≈ 0.04, while an attack form at
      // age 0 gets smooth(0.3) ≈ 0.22, each times the remaining term, which is 1 until remaining
      // drops below 9 or 5.
      final boolean attackForm = kind >= 16 || kind == 14 || kind == 15;
      this.fade = smooth((age + 0.6) / (attackForm ? 2 : 5))
          * smooth(remaining / (attackForm ? 5 : 9));
    }

    void build() {
      switch (kind) {
        case 1, 2, 3, 4 -> form();
        case 10 -> vine();
        case 11 -> roots();
        case 12 -> heal();
        case 13 -> tree();
        case 14 -> bloom();
        case 15 -> roar();
        // Maps 16→1, 18→3 and 19→4. Sweep progress reaches 1 at age 8, and because kind ≥ 16 the
        // claws sit at ground level at the origin.
        case 16, 18, 19 -> claws(kind - 15, Math.min(1, age / 8), fade);
        case 17 -> {
          // The ring radius grows from 0.35 to 1.79 and stops at age 9; the five shards hook
          // outward from 70% of it.
          final double corridor = 0.35 + Math.min(age, 9) * 0.16;
          ring(Vec3.ZERO, UP, corridor, 0.16, age * 0.04, 6, fade);
          for (int shard = 0; shard < 5; shard++) {
            final double angle = TAU * shard / 5;
            final Vec3 base = radial(angle, corridor * 0.7, 0.08);
            ribbon(List.of(base, base.add(0, 0.35, 0), base.add(
                radial(angle, 0.25, 0.05))),
                forward,
                0.11, color, light, fade * 0.8, true);
          }
        }
        default -> {
        }
      }
    }

    /**
     * The ring and four orbiting leaves show only before age 14. Their weight stays full until age
     * 8, then smooths to zero at 14. Claws are drawn while attack lies strictly between 0.015 and
     * 0.98, with alpha sin(attack·π) peaking at attack 0.5.
     */
    void form() {
      if (age < 14) {
        final double living = fade * smooth((14 - age) / 6);
        ring(Vec3.ZERO, UP, 0.65 + Math.min(age, 10) * 0.055, 0.065,
            age * 0.08, 4, living * 0.65);
        for (int leaf = 0; leaf < 4; leaf++) {
          final double angle = TAU * leaf / 4 + age * 0.06;
          leaf(radial(angle, 0.75, 0.35), UP, 0.11, 0.38, living * 0.58);
        }
      }
      if (attack > 0.015 && attack < 0.98) {
        claws(kind, attack, Math.sin(attack * Math.PI) * fade * 0.9);
      }
    }

    /**
     * Type 2 draws an expanding ring ahead instead of claws; type 4 draws four claws with side
     * leaves, and other types draw three. Placement depends on the scene's kind, not type: attack
     * forms start at the origin near the ground, while others start 1.8 (type 3: 1.95) ahead and
     * 0.92 up.
     */
    void claws(int type, double progress, double alpha) {
      if (alpha < 0.01) {
        return;
      }
      if (type == 2) {
        ring(forward.scale(0.9).add(0, 0.08, 0), UP, 0.55 + progress * 0.95, 0.17,
            progress * 0.12, 5, alpha);
        return;
      }
      final int claws = type == 4 ? 4 : 3;
      for (int claw = 0; claw < claws; claw++) {
        // Spreads the claws 0.18 apart around the centre; with three claws the offsets are −0.18,
        // 0 and 0.18.
        final double lateral = (claw - (claws - 1) * 0.5) * 0.18;
        final Vec3 origin = (kind >= 16 ? Vec3.ZERO : forward.scale(
            type == 3 ? 1.95 : 1.8)).add(right.scale(lateral));
        final double flip = style % 2 == 0 ? 1 : -1;
        // The sweep plane tilts up or down depending on style parity, and type 3 tilts more
        // steeply (0.62 against 0.27).
        final Vec3 side = forward.add(UP.scale(flip * (type == 3 ? 0.62 : 0.27)));
        arc(origin.add(0, kind >= 16 ? 0.08 : 0.92, 0), safe(side, forward),
            0.72 + claw * 0.045, 0.095, -0.3 + progress * 0.62 + claw * 0.07,
            Math.PI * 1.1, alpha);
        if (type == 4) {
          leaf(origin.add(right.scale(claw % 2 == 0 ? -0.64 : 0.64))
              .add(0, 0.6, 0),
              UP, 0.1, 0.35, alpha * 0.65);
        }
      }
    }

    /**
     * Two strands half a turn apart, each with 19 samples spiralling 0.9 turn upward from 0.16 to
     * 1.11. Each keeps a radius of min(1.1, radius·0.72) that bulges about 10% at mid-height.
     */
    void vine() {
      final double start = Math.min(1.1, radius * 0.72);
      for (int strand = 0; strand < 2; strand++) {
        final ArrayList<Vec3> path = new ArrayList<>();
        for (int sample = 0; sample <= 18; sample++) {
          final double t = sample / 18.0;
          final double rise = 0.16 + t * 0.95;
          final double corridor = start * (0.91 + 0.09 * Math.sin(t * Math.PI));
          final double angle = strand * Math.PI + TAU * t * 0.9
              + age * 0.014;
          path.add(radial(angle, corridor, rise));
        }
        ribbon(path, forward, 0.11, color, light, fade * 0.6, true);
        // Leaves sit at samples 4, 10 and 16 and point along the chord between neighbours sample−1
        // and sample+1, which stay inside the 19 points.
        for (int sample = 4; sample <= 16; sample += 6) {
          leaf(path.get(sample), safe(path.get(sample + 1).subtract(path.get(sample - 1)),
                  UP), 0.14,
              0.35, fade * 0.67);
        }
      }
    }

    /**
     * Seven roots stand at 78% of the radius and rise with growth over age 7; the heights cycle
     * 0.58, 0.69 and 0.80 by root % 3. Each root also gets a ground-level ribbon running in from
     * 35% of the radius, and a seven-segment boundary ring pulses slowly.
     */
    void roots() {
      final double grow = smooth(age / 7.0);
      for (int root = 0; root < 7; root++) {
        final double angle = TAU * root / 7.0;
        final Vec3 source = radial(angle, radius * 0.78, 0.035);
        final Vec3 outward = radial(angle, 1, 0);
        final double rise = (0.58 + root % 3 * 0.11) * grow;
        ribbon(List.of(source, source.add(outward.scale(0.18)).add(0, rise * 0.52, 0),
                source.add(outward.scale(0.05)).add(0, rise, 0)),
            safe(outward.cross(UP), right), 0.17, color, light, fade * 0.68,
            true);
        leaf(source.add(0, rise * 0.46, 0), safe(outward.scale(0.8)
            .add(UP),
            UP), 0.14, 0.43 * grow, fade * 0.65);
        ribbon(List.of(outward.scale(radius * 0.35).add(0, 0.045, 0),
                outward.scale(radius * 0.57).add(right.scale(0.11))
                    .add(0, 0.045, 0),
                source), UP, 0.06, color, light, fade * 0.42, true);
      }
      ring(Vec3.ZERO, UP, radius, 0.045, 0, 7,
          fade * (0.25 + 0.08 * Math.sin(age * 0.13)));
    }

    void heal() {
      // Pulse with a period of 20 age units; it swings the ring strength between 0.38 and 0.54
      // times fade.
      final double beat = 0.5 + 0.5 * Math.cos(age * TAU / 20);
      ring(Vec3.ZERO, UP, radius * 0.7, 0.055, age * 0.018, 6,
          fade * (0.38 + 0.16 * beat));
      // Three helix strands of 14 samples rise from 0.12 to 1.30 and widen from 0.86 to 1.01. They
      // use fixed green tints whatever the kind, and each ends in a leaf.
      for (int helix = 0; helix < 3; helix++) {
        final ArrayList<Vec3> strand = new ArrayList<>();
        for (int sample = 0; sample <= 13; sample++) {
          final double t = sample / 13.0;
          strand.add(radial(TAU * helix / 3 + age * 0.045 - t * 0.75, 0.86 + 0.15 * t,
              0.12 + t * 1.18));
        }
        ribbon(strand, forward, 0.085, 0x9ED8A3, 0xEDFFCF, fade * 0.46, true);
        leaf(strand.getLast(), UP, 0.13, 0.38, fade * 0.7);
      }
    }

    void tree() {
      // The trunk reaches 2.65 tall by age 13. Drawing it twice with forward and right normals
      // gives it crossed faces so it reads from any side.
      final double grow = smooth(age / 13.0);
      final double height = 2.65 * grow;
      final List<Vec3> trunk = List.of(new Vec3(0, 0.04, 0), new Vec3(0.1, height * 0.4, 0),
          new Vec3(-0.06, height * 0.75, 0), new Vec3(0, height, 0));
      ribbon(trunk, forward, 0.21, 0x6E9D66, 0xD3F1AC, fade * 0.65, true);
      ribbon(trunk, right, 0.12, 0x6E9D66, 0xD3F1AC, fade * 0.43, true);
      for (int limb = 0; limb < 6; limb++) {
        final double angle = TAU * limb / 6.0 + age * 0.008;
        final Vec3 base = new Vec3(0, height * (0.45 + limb % 3 * 0.1), 0);
        // Limb tips alternate between two heights by limb parity, while the bases alternate
        // between three trunk heights.
        final Vec3 tip = radial(angle, 1.1 * grow, height * (0.68 + limb % 2 * 0.16));
        ribbon(List.of(base, base.lerp(tip, 0.55).add(0, 0.15, 0), tip), UP, 0.12,
            color, light, fade * 0.57, true);
        leaf(tip, safe(radial(angle, 0.7, 0.38), UP), 0.3, 0.8 * grow,
            fade * 0.75);
      }
      ring(Vec3.ZERO, UP, radius, 0.055, age * 0.009, 8, fade * 0.38);
      for (int leaf = 0; leaf < 6; leaf++) {
        final double angle = TAU * leaf / 6.0;
        leaf(radial(angle, radius * 0.74, 0.07), radial(angle, 1, 0), 0.19, 0.55,
            fade * 0.47);
      }
    }

    /**
     * Seven petals ride a circle that widens from 36% to 78% of the radius over age 6 and bob with
     * sin(age·0.18).
     */
    void bloom() {
      final double grow = smooth(age / 6.0);
      final double corridor = radius * (0.36 + 0.42 * grow);
      for (int petal = 0; petal < 7; petal++) {
        final double angle = TAU * petal / 7.0 + age * 0.018;
        leaf(radial(angle, corridor, 0.09 + Math.sin(age * 0.18) * 0.1),
            radial(angle, 1, 0.16),
            0.2, 0.67, fade * 0.81);
      }
      ring(Vec3.ZERO, UP, corridor, 0.10, age * 0.025, 7, fade * 0.52);
    }

    void roar() {
      // The outer ring expands from 20% to the full radius over age 10; after age 2 a thinner ring
      // counter-rotates 0.55 inside it, never smaller than 0.2.
      final double reach = radius * (0.2 + 0.8 * smooth(age / 10.0));
      ring(Vec3.ZERO, UP, reach, 0.16, age * 0.015, 7, fade * 0.85);
      if (age > 2) {
        ring(new Vec3(0, 0.16, 0), UP, Math.max(0.2, reach - 0.55), 0.045,
            -age * 0.02, 7, fade * 0.38);
      }
    }

    /**
     * Splits the circle into equal arcs, each covering 72% of its share, so the ring shows gaps;
     * with 4 segments each arc spans about 1.13 rad. Every arc is lifted by 0.04.
     */
    void ring(Vec3 center, Vec3 normal, double radius, double width,
        double phase, int segments, double strength) {
      for (int segment = 0; segment < segments; segment++) {
        final double start = phase + TAU * segment / segments;
        arc(center.add(0, 0.04, 0), normal, radius, width, start, TAU / segments * 0.72,
            strength);
      }
    }

    void arc(Vec3 center, Vec3 normal, double radius, double width, double start,
        double coverage, double strength) {
      // a and b span the plane perpendicular to normal; for an upward normal, a falls back to +X.
      final Vec3 a = planeSide(normal);
      final Vec3 b = safe(normal.cross(a), UP);
      final ArrayList<Vec3> points = new ArrayList<>();
      // Sample count is ceil(|coverage|·6), clamped to 5–24, so a 1.13 rad arc gets 7 steps (8
      // points).
      final int samples = Math.clamp((int) Math.ceil(Math.abs(coverage) * 6.0), 5, 24);
      for (int sample = 0; sample <= samples; sample++) {
        final double angle = start + coverage * sample / samples;
        points.add(center.add(a.scale(Math.cos(angle) * radius))
            .add(b.scale(Math.sin(angle) * radius)));
      }
      ribbon(points, normal, width, color, light, strength, true);
    }

    /**
     * Builds a diamond from two quads on either side of the axis, in the main and light tints,
     * plus a thin spine. It spans 44% of length behind center and 56% ahead. Side is perpendicular
     * to both axis and forward, falling back to right when they are parallel.
     */
    void leaf(Vec3 center, Vec3 rawAxis, double width, double length, double strength) {
      final Vec3 axis = safe(rawAxis, UP);
      final Vec3 side = safe(axis.cross(forward), right);
      final Vec3 base = center.subtract(axis.scale(length * 0.44));
      final Vec3 tip = center.add(axis.scale(length * 0.56));
      quad(base, center.add(side.scale(width)), tip, center, color, strength * 0.63);
      quad(base, center, tip, center.subtract(side.scale(width)), light, strength * 0.45);
      ribbon(List.of(base, center, tip), safe(axis.cross(side), forward), 0.035, color,
          light, strength, true);
    }

    void ribbon(List<Vec3> points, Vec3 normal, double width, int core, int edge,
        double strength, boolean taper) {
      if (strength < 0.008 || width < 0.001 || points.size() < 2) {
        return;
      }
      final Vec3[] sides = new Vec3[points.size()];
      final double[] widths = new double[points.size()];
      for (int sample = 0; sample < points.size(); sample++) {
        final Vec3 next = points.get(Math.min(sample + 1, points.size() - 1));
        final Vec3 previous = points.get(Math.max(0, sample - 1));
        // Each point's side comes from the chord between its neighbours crossed with normal. End
        // points use only their one neighbour.
        sides[sample] = safe(next.subtract(previous).cross(normal), planeSide(normal));
        // Tapering scales width from 0.035 at the ends to 1 mid-way; with 3 points the factors are
        // 0.035, 1 and 0.035.
        final double taperAmount = taper
            ? 0.035 + 0.965 * Math.pow(Math.sin(Math.PI * sample / (points.size() - 1)), 0.75)
            : 1;
        widths[sample] = width * taperAmount;
      }
      for (int sample = 0; sample < points.size() - 1; sample++) {
        final Vec3 a = points.get(sample);
        final Vec3 b = points.get(sample + 1);
        // Skips segments shorter than about 3e-5. Each other segment adds up to three faces: a
        // wide faint halo, a core band and a bright thin edge line.
        if (a.distanceToSqr(b) < 1.0E-9) {
          continue;
        }
        strip(a, b, sides[sample], sides[sample + 1], widths[sample] * 0.82,
            widths[sample + 1] * 0.82, core, strength * 0.11);
        strip(a, b, sides[sample], sides[sample + 1], widths[sample] * 0.50,
            widths[sample + 1] * 0.50, core, strength * 0.76);
        strip(a, b, sides[sample], sides[sample + 1], widths[sample] * 0.10,
            widths[sample + 1] * 0.10, edge, strength * 0.89);
      }
    }

    /**
     * The widths are half-widths: corners sit at ±side·width around each end point.
     */
    void strip(Vec3 a, Vec3 b, Vec3 sideA, Vec3 sideB, double leftWidth,
        double rightWidth, int color, double strength) {
      quad(a.add(sideA.scale(leftWidth)), b.add(sideB.scale(rightWidth)),
          b.subtract(sideB.scale(rightWidth)),
          a.subtract(sideA.scale(leftWidth)), color, strength);
    }

    void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, double strength) {
      if (
          faces.size() >= MAX_FACES
          || strength < 0.008
          || !finite(a)
          || !finite(b)
          || !finite(c)
          || !finite(d)
      ) {
        return;
      }
      // Alpha is the rounded, clamped strength times 255; strength 0.5 gives 128.
      final int argb = ((int) Math.round(unit(strength) * 255) << 24)
          | (color & 0xFFFFFF);
      faces.add(new WelveniaVolumeMesh.Face(List.of(a, b, c, d), argb, false));
    }

  }

  /**
   * Yaw 0 gives +Z and yaw 90 gives −X; the result always has unit length and zero y.
   */
  static Vec3 direction(float yRot) {
    final double yaw = Math.toRadians(yRot);
    return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
  }

  /**
   * Normalizes value, or returns fallback when it is non-finite or nearly zero (squared length
   * under 1e-10).
   */
  private static Vec3 safe(Vec3 value, Vec3 fallback) {
    return finite(value) && value.lengthSqr() >= 1.0E-10
        ? value.normalize() : fallback;
  }

  /**
   * A horizontal unit vector perpendicular to normal, or +X when normal is vertical.
   */
  private static Vec3 planeSide(Vec3 normal) {
    return safe(normal.cross(UP), new Vec3(1, 0, 0));
  }

  private static Vec3 radial(double angle, double radius, double height) {
    return new Vec3(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
  }

  private static boolean finite(Vec3 value) {
    return Double.isFinite(value.x) && Double.isFinite(value.y)
        && Double.isFinite(value.z);
  }

  private static double unit(double value) {
    return Math.clamp(value, 0, 1);
  }

  /**
   * Smoothstep on the clamped input: 0.25 gives 0.156, 0.5 gives 0.5, and inputs ≥ 1 give 1.
   */
  private static double smooth(double value) {
    final double t = unit(value);
    return t * t * (3.0 - 2.0 * t);
  }

  private WelveniaDruidHybridGeometry() {
  }
}
