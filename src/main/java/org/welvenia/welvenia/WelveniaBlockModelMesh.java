/*
 * Builds textured quads for a block-style model out of cuboids and beams, then draws them. box,
 * boxWithFront and beam all go through orientedBox, which adds six faces via face. face picks a
 * tile of a 128x128 material texture from the material index, fixes the winding, applies the
 * instance transform and appends to the shared surfaces list, capped at MAX_FACES. Callers read
 * the quads with faces(), may rotate them with orient or convert them with legacy, and draw them
 * with submit.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class WelveniaBlockModelMesh {
  /**
   * At six faces per cuboid this budget fits 512 boxes.
   */
  public static final int MAX_FACES = 3072;
  /**
   * Material indices, where index i selects the texture tile at column i % 8, row i / 8.
   */
  public static final int FLESH = 0, MUSCLE = 1, SHADOW = 2, IRON = 3, PLATE = 4, EDGE = 5, BONE = 6,
      HORN = 7, MEMBRANE = 8, SCAR = 9, CORE = 10, EYE = 11, STONE = 12, DARK_STONE = 13,
      STONE_EDGE = 14, BRONZE = 15, OLD_GOLD = 16, ASTRAL_CORE = 17, WHITE = 18;
  /**
   * Indexed by material; indices outside 0..33 are rejected, and legacy takes each quad's RGB from
   * here.
   */
  public static final int[] COLORS = {9844795, 10961475, 5974579, 3159101, 4475477, 7627626, 10916211,
      3879483, 7746107, 12013128, 13912366, 15579257, 5861237, 3165013, 9349030, 10388559, 7497802,
      6600893, 12570819, 6301229, 7874352, 2368557, 4988459, 2369072, 5067615, 4791591, 12103320,
      2564394, 12298378, 3158072, 13219222, 3355707, 10066327, 13970741};
  private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("welvenia", "textures/entity/boss_block_materials.png");

  /**
   * Four corners in drawing order, eight UV floats (u,v per corner), packed ARGB color and
   * full-bright flag; the compact constructor copies points and uv, so later edits to the caller's
   * arrays do not reach the face.
   */
  public record Face(List<Vec3> points, float[] uv, int color, boolean glow) {
    public Face { points = List.copyOf(points); uv = uv.clone(); }
  }

  private final List<Face> surfaces = new ArrayList<>();
  private final float alpha;
  /**
   * Applied to each corner only after winding is fixed, so winding is judged in untransformed
   * space.
   */
  private final UnaryOperator<Vec3> transform;
  private static final Vec3 X = new Vec3(1,0,0), Y = new Vec3(0,1,0), Z = new Vec3(0,0,1);

  public WelveniaBlockModelMesh(float alpha) { this(alpha, UnaryOperator.identity()); }
  public WelveniaBlockModelMesh(float alpha, UnaryOperator<Vec3> transform) {
    // Below .002 every builder method returns without adding faces.
    this.alpha = Math.clamp(alpha, 0f, 1f); this.transform = transform;
  }

  public void box(Vec3 center, double x, double y, double z, int color) {
    orientedBox(center, X, Y, Z, x, y, z, color);
  }

  public void boxWithFront(Vec3 center, double x, double y, double z, int color, int face) {
    // This return must come before box, or box would add nothing and surfaces.get(first + 1) would
    // fail.
    if (alpha < .002f) return;
    if (face < 0 || face >= COLORS.length) throw new IllegalArgumentException("Invalid face skin");
    int first = surfaces.size();
    box(center, x, y, z, color);
    // The second face orientedBox adds is the one facing +Z, the back direction box passes.
    Face front = surfaces.get(first + 1);
    // The skin uses a full 16x16 tile inset by .01: face 9 gives column 1, row 1, u from 16.01/128
    // to 31.99/128; glow is cleared.
    float u0 = (face % 8 * 16 + .01f) / 128f, u1 = (face % 8 * 16 + 15.99f) / 128f;
    float v0 = (face / 8 * 16 + .01f) / 128f, v1 = (face / 8 * 16 + 15.99f) / 128f;
    surfaces.set(first + 1, new Face(front.points(), new float[]{u0, v1, u1, v1, u1, v0, u0, v0},
        front.color(), false));
  }

  public void beam(Vec3 a, Vec3 b, double width, double depth, int color) {
    Vec3 axis = b.subtract(a); if (axis.lengthSqr() < 1.0E-12) return;
    // The axis becomes z; x is perpendicular to world up and the axis, falling back to world X
    // when the axis is nearly vertical.
    Vec3 z = axis.normalize(), x = Y.cross(z); if (x.lengthSqr() < .001) x = X;
    x = x.normalize(); Vec3 y = x.cross(z).normalize();
    // The axis is passed as the top direction, so height equals the beam length, centered between
    // a and b.
    orientedBox(a.add(b).scale(.5), x, z, y, width, axis.length(), depth, color);
  }

  public void orientedBox(Vec3 center, Vec3 right, Vec3 top, Vec3 back,
      double width, double height, double depth, int color) {
    if (alpha < .002f) return;
    if (color < 0 || color >= COLORS.length || width <= 0 || height <= 0 || depth <= 0)
      throw new IllegalArgumentException("Invalid block model cuboid");
    Vec3 x = right.normalize().scale(width * .5), y = top.normalize().scale(height * .5),
        z = back.normalize().scale(depth * .5);
    Vec3 p0 = center.subtract(x).subtract(y).subtract(z), p1 = center.add(x).subtract(y)
        .subtract(z), p2 = center.add(x).add(y).subtract(z), p3 = center.subtract(x).add(y)
        .subtract(z), p4 = center.subtract(x).subtract(y).add(z), p5 = center.add(x).subtract(y)
            .add(z), p6 = center.add(x).add(y).add(z), p7 = center.subtract(x).add(y).add(z);
    // Order is -back, +back, -right, +right, -top, +top; boxWithFront relies on +back being
    // second.
    face(p0,p1,p2,p3,back.scale(-1),width,height,color); face(p4,p5,p6,p7,back,width,height,color);
    face(p0,p4,p7,p3,right.scale(-1),depth,height,color); face(p1,p5,p6,p2,right,depth,height,color);
    face(p0,p1,p5,p4,top.scale(-1),width,depth,color); face(p3,p2,p6,p7,top,width,depth,color);
  }

  private void face(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 expected, double width, double height, int color) {
    if (surfaces.size() >= MAX_FACES) throw new IllegalStateException("Block model surface budget exceeded");
    // Eight pixels per unit, capped at one tile: width 0.3 rounds 2.4 to 2 pixels, width 3 gives
    // 16.
    int pixelWidth = Math.clamp((int) Math.round(width * 8), 1, 16);
    int pixelHeight = Math.clamp((int) Math.round(height * 8), 1, 16);
    // For color 12 (column 4, row 1) at 8 pixels wide, u runs from 64.01/128 to 71.99/128.
    float u0 = (color % 8 * 16 + .01f) / 128f, u1 = (color % 8 * 16 + pixelWidth - .01f) / 128f;
    float v0 = (color / 8 * 16 + .01f) / 128f, v1 = (color / 8 * 16 + pixelHeight - .01f) / 128f;
    float[] uv = {u0,v1,u1,v1,u1,v0,u0,v0};
    Vec3 normal = p1.subtract(p0).cross(p2.subtract(p0));
    // If the corners wind away from the expected outward side, swapping p1 and p3 reverses them,
    // and the UV array is reordered so each corner keeps its texture coordinate.
    if (normal.dot(expected) < 0) { Vec3 swap = p1; p1 = p3; p3 = swap;
      uv = new float[]{u0,v1,u0,v0,u1,v0,u1,v1}; }
    // RGB is white so the texture supplies color; alpha 0.5 gives 127 << 24 | 0xFFFFFF.
    int packed = (int)(alpha * 255f) << 24 | 0xFFFFFF;
    boolean glow = color == CORE || color == EYE || color == ASTRAL_CORE
        || color == WHITE || color == 33;
    surfaces.add(new Face(List.of(transform.apply(p0), transform.apply(p1), transform.apply(p2),
        transform.apply(p3)), uv, packed, glow));
  }
  public void append(List<Face> faces) {
    // The whole list is checked first, so either all faces are added or none.
    if (surfaces.size() + faces.size() > MAX_FACES)
      throw new IllegalStateException("Block model surface budget exceeded");
    surfaces.addAll(faces);
  }
  public List<Face> faces() { return List.copyOf(surfaces); }

  public static List<Face> orient(List<Face> faces, Vec3 direction) {
    // Only the horizontal part of direction counts; a near-vertical one falls back to +Z, leaving
    // points unchanged.
    Vec3 flat = new Vec3(direction.x, 0, direction.z); Vec3 forward = flat.lengthSqr()<1.0E-8 ? Z : flat.normalize();
    // For direction (1,0,0), right is (0,0,-1) and point (0,0,1) maps to (1,0,0).
    Vec3 right = new Vec3(forward.z,0,-forward.x);
    return faces.stream().map(face -> new Face(face.points().stream().map(point -> right.scale(point.x)
        .add(0,point.y,0).add(forward.scale(point.z))).toList(),
        face.uv(), face.color(), face.glow())).toList();
  }

  public static List<WelveniaVolumeMesh.Face> legacy(List<Face> faces) {
    return faces.stream().map(face -> {
      // uv[0] is u0 and uv[1] is v1 in both corner orders face uses, and both lie inside one tile,
      // so dividing each pixel coordinate by 16 gives the column and row.
      int materialX = (int)(face.uv()[0] * 128) / 16;
      int materialY = (int)(face.uv()[1] * 128) / 16;
      int material = materialX + 8 * materialY;
      // Keeps the face's alpha byte and swaps its white RGB for the material color.
      return new WelveniaVolumeMesh.Face(face.points(), face.color() & 0xFF000000 | COLORS[material],
          face.glow());
    }).toList();
  }

  private static void write(Face face, PoseStack.Pose pose, VertexConsumer vertices, int light,
      int overlay) {
    // One flat normal per quad from its first three corners, shared by all four vertices.
    Vec3 normal = face.points().get(1).subtract(face.points().get(0))
        .cross(face.points().get(2).subtract(face.points().get(0))).normalize();
    for (int index = 0; index < 4; index++) {
      Vec3 point = face.points().get(index);
      // 15728880 is full brightness for glowing faces
      vertices.addVertex(pose, (float)point.x, (float)point.y, (float)point.z)
          .setColor(face.color()).setUv(face.uv()[index * 2], face.uv()[index * 2 + 1])
          .setOverlay(overlay).setLight(face.glow() ? 15728880 : light)
          .setNormal(pose, (float)normal.x, (float)normal.y, (float)normal.z);
    }
  }

  public static void submit(List<Face> faces, PoseStack stack, SubmitNodeCollector collector,
      int light, int overlay) {
    // Pass 0 draws opaque non-glowing faces as cutout, pass 1 non-glowing faces with alpha below
    // 255 as translucent, pass 2 glowing faces as emissive translucent; each face falls in exactly
    // one pass, and empty passes submit nothing.
    for (int pass = 0; pass < 3; pass++) {
      int current = pass;
      List<Face> selected = faces.stream().filter(face -> face.glow() ? current == 2
          : face.color() >>> 24 == 255 ? current == 0 : current == 1).toList();
      if (selected.isEmpty()) continue;
      collector.submitCustomGeometry(stack, current == 2 ? RenderTypes.entityTranslucentEmissive(TEXTURE)
          : current == 1 ? RenderTypes.entityTranslucent(TEXTURE)
          : RenderTypes.entityCutout(TEXTURE),
          (pose, consumer) -> selected.forEach((Consumer<Face>) face -> write(face, pose, consumer, light, overlay)));
    }
  }
}
