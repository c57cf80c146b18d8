/*
 * Assembles a dragon effect from box voxels and beams in a frame built from the cue's direction,
 * placed relative to the zero vector. mesh chooses by cue phase. Phase 0 draws two heads
 * converging in front, and phase 2 draws two slashes and a burst. Any other phase draws two
 * opposed bodies that coil outward along the direction as timer grows. head and coil are shared
 * helpers, and pos and part turn local side, up and forward amounts into positions, so each shape
 * stays aligned with its own basis.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

final class WelveniaPrideDragonMesh {
  private static final int WHITE = 0xD7E5DE;
  private static final int SHADOW = 0x607B81;
  private static final int GOLD = 0xC6AE70;
  private static final int TEAL = 0x65D8D0;

  private static double clamp(
    final double value
  ) {
    return Math.clamp(value, 0, 1);
  }

  private static Vec3 side(
    final Vec3 dir
  ) {
    // This is the cross product of world up with dir; for dir (0, 0, 1) it gives (1, 0, 0). A
    // near-vertical dir makes the product almost zero, so the X axis is used instead of
    // normalizing a tiny vector.
    final var side = new Vec3(0, 1, 0).cross(dir);
    return side.lengthSqr() < .001
      ? new Vec3(1, 0, 0)
      : side.normalize();
  }

  /**
   * Returns origin + side * sideAmt + up * upAmt + forward * fwdAmt, so with unit basis vectors
   * the amounts read as distances along each axis.
   */
  private static Vec3 pos(
    final Vec3 origin,
    final Vec3 forward,
    final Vec3 side,
    final Vec3 up,
    final double sideAmt,
    final double upAmt,
    final double fwdAmt
  ) {
    return origin.add(side.scale(sideAmt))
      .add(up.scale(upAmt))
      .add(forward.scale(fwdAmt));
  }

  /**
   * Places one non-bright voxel, oriented along forward, at a local offset.
   */
  private static void part(
    final WelveniaVolumeMesh mesh,
    final Vec3 origin,
    final Vec3 forward,
    final Vec3 side,
    final Vec3 up,
    final double sideAmt,
    final double upAmt,
    final double fwdAmt,
    final double width,
    final double height,
    final double length,
    final int color,
    final float alpha
  ) {
    mesh.voxel(
      pos(origin, forward, side, up, sideAmt, upAmt, fwdAmt),
      forward, width, height, length, color, alpha, false
    );
  }

  /**
   * Centre-line blocks are drawn once, and the loop then mirrors every remaining piece to both
   * sides with direction -1 and 1.
   */
  private static void head(
    final WelveniaVolumeMesh mesh,
    final Vec3 origin,
    final Vec3 forward,
    final Vec3 side,
    final Vec3 up,
    final float alpha
  ) {
    part(
      mesh, origin, forward, side, up, 0, 0, 0,
      .81, .62, .94, WHITE, alpha
    );
    part(
      mesh, origin, forward, side, up, 0, -.12, .58,
      .60, .33, .64, WHITE, alpha
    );
    part(
      mesh, origin, forward, side, up, 0, -.31, .47,
      .59, .12, .85, SHADOW, alpha
    );
    part(
      mesh, origin, forward, side, up, 0, -.40, .50,
      .67, .14, .84, WHITE, alpha
    );
    part(
      mesh, origin, forward, side, up, 0, .30, -.12,
      .35, .12, .65, GOLD, alpha
    );
    mesh.brightVoxel(
      pos(origin, forward, side, up, 0, .31, .18),
      forward, .14, .10, .23, TEAL, alpha
    );
    for (final var direction : new int[] { -1, 1 }) {
      part(
        mesh, origin, forward, side, up,
        direction * .40, .10, .27,
        .14, .22, .47, SHADOW, alpha
      );
      mesh.brightVoxel(
        pos(origin, forward, side, up, direction * .478, .12, .36),
        forward, .025, .09, .25, TEAL, alpha
      );
      part(
        mesh, origin, forward, side, up,
        direction * .48, .25, .18,
        .14, .11, .54, GOLD, alpha
      );
      part(
        mesh, origin, forward, side, up,
        direction * .34, -.17, .77,
        .10, .19, .10, WHITE, alpha
      );
      part(
        mesh, origin, forward, side, up,
        direction * .21, -.20, .43,
        .08, .16, .09, WHITE, alpha
      );
      part(
        mesh, origin, forward, side, up,
        direction * .38, -.43, .81,
        .10, .17, .12, GOLD, alpha
      );

      // a, b, c and a final tip form chained beams that narrow from .18 to .07, each point set
      // further back and higher.
      final var a = pos(
        origin, forward, side, up, direction * .31, .27, -.27
      );
      final var b = pos(
        origin, forward, side, up, direction * .60, .70, -.60
      );
      final var c = pos(
        origin, forward, side, up, direction * .64, .91, -1.13
      );
      mesh.beam(a, b, .18, GOLD, alpha, false);
      mesh.beam(b, c, .11, WHITE, alpha, false);
      mesh.beam(
        c,
        pos(origin, forward, side, up, direction * .88, .98, -1.30),
        .07, WHITE, alpha, false
      );
      mesh.beam(
        pos(origin, forward, side, up, direction * .42, -.05, -.24),
        pos(origin, forward, side, up, direction * .83, .06, -.69),
        .13, WHITE, alpha, false
      );

      // The two bright beams share the point at side .66, forming one bent teal line that dims
      // from .80 to .60 of alpha.
      mesh.brightBeam(
        pos(origin, forward, side, up, direction * .28, -.30, .87),
        pos(origin, forward, side, up, direction * .66, -.25, 1.02),
        .025, TEAL, alpha * .80F
      );
      mesh.brightBeam(
        pos(origin, forward, side, up, direction * .66, -.25, 1.02),
        pos(origin, forward, side, up, direction * .98, -.08, .78),
        .022, TEAL, alpha * .60F
      );
    }
  }

  private static Vec3 coil(
    final Vec3 forward,
    final Vec3 side,
    final Vec3 up,
    final double distance,
    final double angle
  ) {
    // Radius grows linearly to .78 at distance 2.5 and stays there, while phase advances .48 rad
    // per unit of distance; at distance 5 with angle 0 the point sits at radius .78 and phase 2.4
    // around the forward axis.
    final var radius = .78 * Math.min(1, distance / 2.5);
    final var phase = distance * .48 + angle;
    return forward.scale(distance)
      .add(side.scale(Math.cos(phase) * radius))
      .add(up.scale(Math.sin(phase) * radius));
  }

  static List<WelveniaVolumeMesh.Face> mesh(
    final WelveniaAwakenedActiveNetwork.Cue cue,
    final float timer
  ) {
    final var mesh = new WelveniaVolumeMesh();
    // Normalizing first keeps side and up unit length; up = forward x side, which for forward (0,
    // 0, 1) and side (1, 0, 0) is (0, 1, 0).
    final var forward = cue.direction()
      .normalize();
    final var side = side(forward);
    final var up = forward.cross(side)
      .normalize();
    // Fades over the last 7 ticks of the cue: duration 20 at timer 16.5 gives .5.
    final float fade = (float) clamp(
      (cue.duration() - timer)
        / 7D
    );

    if (cue.phase() == 0) {
      final var eased = WelveniaRelicFxForms.ease(
        timer / cue.duration()
      );
      final var center = forward.scale(3.9 - eased * .35)
        .add(0, 1.10, 0);
      // Alpha ramps in over 3 ticks and out over the last 2.
      final float alpha = (float) (
        clamp(timer / 3D)
          * clamp((cue.duration() - timer) / 2D)
      );
      for (final var direction : new int[] { -1, 1 }) {
        final var origin = center.add(side.scale(direction * .98));
        // Each head starts turned .28 rad outward and rotates toward forward as eased grows, while
        // its opacity factor rises from .32.
        final var look = forward.scale(Math.cos((1 - eased) * .28))
          .add(side.scale(direction * Math.sin((1 - eased) * .28)))
          .normalize();
        final var localSide = side(look);
        head(
          mesh, origin, look, localSide, look.cross(localSide)
            .normalize(), alpha * (float) (.32 + .66 * eased)
        );
        WelveniaRelicFxForms.stream(
          mesh,
          origin.subtract(forward.scale(.95))
            .add(side.scale(direction * .20)),
          origin.subtract(forward.scale(.40))
            .add(up.scale(-.28)),
          origin,
          eased, .70, .065, TEAL, alpha * .72F, 7
        );
      }
      return mesh.faces();
    }

    if (cue.phase() == 2) {
      WelveniaRelicFxForms.slash(
        mesh, Vec3.ZERO, forward, side, up,
        .64, .96, timer, 12, WHITE, fade * .85F
      );
      // The second slash flips the sign of the first's .64 argument, sits .045 forward and runs 2
      // ticks behind.
      WelveniaRelicFxForms.slash(
        mesh, forward.scale(.045), forward, side, up,
        -.64, .89, timer - 2F, 11, TEAL, fade * .75F
      );
      WelveniaRelicFxForms.burst(
        mesh, Vec3.ZERO, side, up, forward,
        timer, 14, .92, 0xA1D8D0, 10, fade * .80F
      );
      return mesh.faces();
    }

    // The coil extends 1.1 units per tick, starting at 1.1 on tick 0 because of timer + 1, but
    // never past the distance from cue.at to cue.to.
    final var distance = Math.min(
      cue.at()
        .distanceTo(cue.to()),
      (timer + 1) * 1.10
    );
    final var alpha = fade * (float) clamp(timer / 2.5);
    // Nothing is drawn within 3 units of the origin, so the result stays empty until distance
    // reaches 3, at about timer 1.73.
    if (distance < 3) {
      return mesh.faces();
    }

    for (var wing = 0; wing < 2; wing++) {
      // Angles 0 and PI put the two bodies on opposite sides of the same helix.
      final var angle = wing * Math.PI;
      final var head = coil(
        forward, side, up, distance, angle
      );
      // Heading comes from a finite difference .15 back along the coil, clamped at distance 0.
      final var look = head.subtract(
        coil(
          forward, side, up, Math.max(0, distance - .15), angle
        )
      ).normalize();
      final var localSide = side(look);
      head(
        mesh, head, look, localSide, look.cross(localSide)
          .normalize(), alpha
      );

      for (var bone = 0; bone < 14; bone++) {
        // Bones start .65 behind the head and are spaced .34 apart, and the loop stops at the
        // first one that would fall inside 3 units.
        final var bodyDistance = distance
          - .65
          - bone * .34;
        if (bodyDistance < 3) {
          break;
        }

        final var position = coil(
          forward, side, up, bodyDistance, angle
        );
        final var tangent = position.subtract(
          coil(
            forward, side, up,
            Math.max(0, bodyDistance - .34), angle
          )
        ).normalize();
        final var boneSide = side(tangent);
        final var boneUp = tangent.cross(boneSide)
          .normalize();
        // Bones taper from full size down to 1 - 13 / 16 = .1875 at the last of 14.
        final var scale = 1 - bone / 16D;
        mesh.voxel(
          position,
          tangent,
          .54 * scale,
          .48 * scale,
          .45,
          wing == 0 ? WHITE : 0xA8CBD0,
          alpha,
          false
        );
        mesh.brightVoxel(
          position.subtract(boneUp.scale(.19 * scale)),
          tangent,
          .29 * scale,
          .08,
          .36,
          TEAL,
          alpha * .72F
        );
        // Even bones carry a gold ridge, bones 4 and 10 a bright band, and bones 3 and 8 a
        // mirrored pair of three-segment fins.
        if (bone % 2 == 0) {
          mesh.voxel(
            position.add(boneUp.scale(.29 * scale)),
            tangent,
            .12,
            .24 * scale,
            .22,
            GOLD,
            alpha,
            false
          );
        }

        if (bone == 4 || bone == 10) {
          mesh.brightBeam(
            position.add(boneSide.scale(-.17 * scale))
              .add(boneUp.scale(.12)),
            position.add(boneSide.scale(.17 * scale))
              .add(boneUp.scale(.12)),
            .018, TEAL, alpha * .65F
          );
        }

        if (bone == 3 || bone == 8) {
          for (final var sideDir : new int[] { -1, 1 }) {
            final var a = position.add(
              boneSide.scale(sideDir * .22)
            );
            final var b = a.add(
              boneSide.scale(sideDir * .37)
            )
              .add(boneUp.scale(-.19));
            final var c = b.add(tangent.scale(.35))
              .add(boneUp.scale(-.19));
            mesh.beam(a, b, .12, WHITE, alpha, false);
            mesh.beam(b, c, .085, GOLD, alpha, false);
            mesh.brightBeam(
              c, c.add(tangent.scale(.17)),
              .040, TEAL, alpha * .80F
            );
          }
        }
      }

      // The trailing stream needs distance above 5.8. Its start is clamped to at least 3.3 so it
      // stays beyond the empty zone, and the two wings bend it up or down by .18.
      if (distance > 5.8) {
        WelveniaRelicFxForms.stream(
          mesh,
          coil(
            forward, side, up,
            Math.max(3.3, distance - 4.6), angle
          ),
          coil(
            forward, side, up,
            Math.max(3.5, distance - 2.6), angle
          )
            .add(up.scale(wing == 0 ? .18 : -.18)),
          coil(
            forward, side, up, distance - .90, angle
          ),
          1, .95, .060, wing == 0 ? 0xDBE7DC : 0x91CDC9,
          alpha * .63F, 9
        );
      }
    }

    return mesh.faces();
  }

  private WelveniaPrideDragonMesh() {
  }
}
