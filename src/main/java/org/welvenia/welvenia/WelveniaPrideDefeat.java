/*
 * Drives a 160-tick defeat cutscene as pure functions of a float timer: eased pose weights, a
 * camera shot per stage, title and screen-fade opacities, a short flash, and effect faces. No
 * state is kept between calls, so any timer value can be sampled, fractional ones included.
 * effects builds a fresh WelveniaBossVfxMesh on each call and layers cracks, a glow, a burst,
 * debris and a rising afterglow in overlapping time windows.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class WelveniaPrideDefeat {
  public static final int DURATION = 160;
  public static final int SCENE = 3;

  public record Pose(
    float fall, float fracture, float burst, float vanish, float rest
  ) {
  }

  /**
   * Each weight eases (timer - start) / span: fall from 0 over 48 ticks, fracture from 25 over 43,
   * burst from 76 over 13, vanish from 103 over 25, and rest from 120 over 25.
   */
  public static Pose pose(float timer) {
    return new Pose(
      WelveniaBossVfxMesh.ease(timer / 48F),
      WelveniaBossVfxMesh.ease((timer - 25F) / 43F),
      WelveniaBossVfxMesh.ease((timer - 76F) / 13F),
      WelveniaBossVfxMesh.ease((timer - 103F) / 25F),
      WelveniaBossVfxMesh.ease((timer - 120F) / 25F)
    );
  }

  /**
   * The thresholds 36, 76 and 118 pick one of four stages, and the last argument runs 0 to 3 with
   * the stage.
   */
  public static WelveniaPrideStory.Shot shot(float timer) {
    if (timer < 36F) {
      return new WelveniaPrideStory.Shot(
        11.8 - WelveniaBossVfxMesh.ease(timer / 36F) * 1.5,
        22F - WelveniaBossVfxMesh.ease(timer / 36F) * 12F,
        2.7, 2.1, 0, 0
      );
    }
    if (timer < 76F) {
      return new WelveniaPrideStory.Shot(
        7.8 + WelveniaBossVfxMesh.ease((timer - 36F) / 40F) * 1,
        -34F + WelveniaBossVfxMesh.ease((timer - 36F) / 40F) * 10F,
        3.5, 1.9, 0, 1
      );
    }
    if (timer < 118F) {
      return new WelveniaPrideStory.Shot(
        16.8 + WelveniaBossVfxMesh.ease((timer - 76F) / 42F) * 2.6,
        14F + WelveniaBossVfxMesh.ease((timer - 76F) / 42F) * 15F,
        6.5, 1.8, 0, 2
      );
    }
    return new WelveniaPrideStory.Shot(
      20.5 - WelveniaBossVfxMesh.ease((timer - 118F) / 42F) * .8,
      29F,
      7, 1.2, 0, 3
    );
  }

  /**
   * The minimum of an 8-tick rise from tick 119 and an 8-tick fall ending at 153 shows the title
   * only between them.
   */
  public static float title(float timer) {
    return Math.min(
      WelveniaBossVfxMesh.ease((timer - 119F) / 8F),
      WelveniaBossVfxMesh.ease((153F - timer) / 8F)
    );
  }

  public static float fade(float timer) {
    return Math.max(
      1F - WelveniaBossVfxMesh.ease(timer / 7F),
      WelveniaBossVfxMesh.ease((timer - 152F) / 8F)
    );
  }

  /**
   * Triangular pulse peaking at tick 80 and 5 ticks wide on each side: at 77.5 it gives (1 - 2.5 /
   * 5) * .085 = .0425.
   */
  public static float flash(float timer) {
    return Math.max(0F, 1F - Math.abs(timer - 80F) / 5F) * .085F;
  }

  public static List<WelveniaVolumeMesh.Face> effects(
    float timer, Vec3 top, Vec3 forward, Vec3 center
  ) {
    if (timer < 0F || timer >= DURATION) {
      return List.of();
    }

    final var builder = new WelveniaBossVfxMesh();
    final var vm = builder.mesh;
    final var horizontal = WelveniaBossVfxMesh.horizontal(forward);
    final var side = WelveniaBossVfxMesh.side(horizontal);
    // Cracks follow the fracture weight but are faded out again from tick 83 over 18 ticks.
    final var crack = pose(timer)
      .fracture()
      * (1F - WelveniaBossVfxMesh.ease((timer - 83F) / 18F));
    final var afterglow = 1F - WelveniaBossVfxMesh.ease(
      (timer - 130F) / 25F
    );

    for (var i = 0; i < 6; i++) {
      final var side_ = (i % 2 == 0) ? -1 : 1;
      // i / 2 - 1 gives rows -1, -1, 0, 0, 1, 1 while side_ alternates -1, 1, so the six cracks
      // form three mirrored pairs.
      final var base = center.add(0, (i / 2 - 1) * .23, 0)
        .add(horizontal.scale(.025));
      final var middle = base.add(side.scale(side_ * .23))
        .add(0, .16, 0);
      final var end = middle.add(side.scale(side_ * .18))
        .add(0, -.24, 0)
        .add(horizontal.scale(.025));

      builder.stroke(
        base, middle, .042, 0xF3E9CE, .88F * crack
      );
      builder.stroke(
        middle, end, .034, 0xD6B16B, .82F * crack
      );
      if (timer > 43F) {
        builder.shard(
          end,
          WelveniaBossVfxMesh.UP.add(side.scale(side_ * .25)),
          .035, .35, 0xB9F2EE, .65F * crack
        );
      }
    }

    // The glow ramps up over ticks 42 to 60 and back down over 85 to 100.
    if (timer > 42F && timer < 100F) {
      final var light = WelveniaBossVfxMesh.ease((timer - 42F) / 18F)
        * (1F - WelveniaBossVfxMesh.ease((timer - 85F) / 15F));
      vm.sphere(center, .16 + .13 * light, 0xE2F9ED, .65F * light, false, timer);
      vm.sphere(center, .32 + .11 * light, 0x98E1D9, .18F * light, true, timer);
    }

    if (timer >= 76F && timer < 101F) {
      final var local = timer - 76F;
      final var flash = WelveniaBossVfxMesh.out(local, 25F);
      // Radius grows from .5 by up to 4.6 over 16 ticks, and the two rings use 1.4 and .84 times
      // it.
      final var radius = .5 + WelveniaBossVfxMesh.ease(local / 16F) * 4.6;
      for (var i = 0; i < 7; i++) {
        final var angle = Math.PI * 2D * i / 7D + .21D;
        final var direction = side.scale(Math.cos(angle))
          .add(0, .18 + Math.sin(angle) * .42, 0)
          .add(horizontal.scale(Math.sin(angle) * .55))
          .normalize();
        builder.shard(
          center.add(direction.scale(radius * .45)),
          direction, .045, radius, 0xDDF5E8, .8F * flash
        );
      }

      builder.ring(top, radius * 1.4, .052, 0xD6B16B, .46F * flash, 28);
      builder.ring(top, radius * .84, .025, 0xB2E7DF, .4F * flash, 20);
    }

    if (timer >= 77F && timer < 139F) {
      final var local = timer - 77F;
      final var progress = local / 62F;
      final var chaos = 1F - WelveniaBossVfxMesh.ease((local - 34F) / 28F);
      for (var i = 0; i < 20; i++) {
        final var angle = i * 2.3999632297D;
        // i % 5 picks one of five radius bands; for i = 7 that is 1.10 + 2 * .52 = 2.14, and times
        // .20 at progress 0 it gives .428.
        final var radius = (1.10 + i % 5 * .52) * (.20 + progress * 1.65);
        final var direction = side.scale(Math.cos(angle))
          .add(horizontal.scale(Math.sin(angle)));
        // The max floors every piece at top.y + .12 while the arc rises and then drops.
        final var position = center.add(direction.scale(radius))
          .add(
            0,
            Math.max(-center.y + top.y + .12, Math.sin(progress * Math.PI) * 1.90 - progress * 2.40),
            0
          );

        builder.shard(
          position,
          direction.add(0, .70 - progress * 1.30, 0),
          .14 + i % 4 * .045,
          .52 + i % 3 * .34,
          i % 3 == 0 ? 0xD6B16B : 0xD9D5C8,
          .91F * chaos
        );
        if (i % 3 == 0) {
          builder.stroke(
            position,
            position.add(0, .28, 0),
            .019, 0xAEE8DF, .70F * chaos
          );
        }
      }
    }

    if (timer >= 95F) {
      final var eye = WelveniaBossVfxMesh.ease((timer - 95F) / 44F);
      final var center_ = top.add(0, .35 + eye * 2.70, 0);
      for (var i = 0; i < 5; i++) {
        final var angle = Math.PI * 2D * i / 5D + timer * .026D;
        // Orbit radius shrinks from .69 toward .24 as the angle turns with timer, so the motes
        // spiral inward while they rise.
        final var radius = .24 + .45 * (1F - eye);
        builder.shard(
          center_.add(Math.cos(angle) * radius, i % 3 * .21, Math.sin(angle) * radius),
          WelveniaBossVfxMesh.UP, .028, .24, 0xD7F0DE, .65F * afterglow
        );
      }

      builder.ring(
        top,
        Math.max(.08, 3.8 * (1F - eye)),
        .023,
        0xD6B16B,
        .32F * afterglow,
        24
      );
    }

    return builder.faces();
  }

  private WelveniaPrideDefeat() {
  }
}
