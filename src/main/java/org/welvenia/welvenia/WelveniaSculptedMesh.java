/*
 * Builds a Minecraft model layer from posed empty nodes, plain boxes and sculpted surfaces, each
 * surface made of quads whose corner order is kept in step with an outward normal. Sculpting
 * methods record their quads in the surfaces map and reserve matching placeholder cubes in the
 * mesh; finish bakes that mesh at 512 by 512 texture size. The ModelPart baked from that layer
 * must then be passed to apply on this same instance, because the quads exist only in this
 * instance's map.
 */
package org.welvenia.welvenia;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Quad sculpting for Welvenia models.
 *
 * A cube is only a starting stone.  Each sculpted surface bakes as one model
 * part holding one placeholder cube for every six quads.  At runtime those
 * cubes are found in the same node tree used by MeshDefinition, and their
 * polygons are overwritten with the saved sculpture; unused polygons are emptied.
 */
class WelveniaSculptedMesh {
    /**
     * Root that every builder method hangs its parts under, directly or through returned nodes;
     * finish bakes it.
     */
    protected final MeshDefinition mesh = new MeshDefinition();
    /**
     * A triangle stores its centre twice as corner2 and corner3; mat picks a 128-pixel cell of the
     * texture, column mat % 4 and row mat / 4, so mat 5 is column 1, row 1.
     */
    private record Face(int mat, Vec3 corner0, Vec3 corner1, Vec3 corner2, Vec3 corner3, Vec3 normal) {}
    /**
     * Keyed by generated part name with faces in placeholder slot order; apply matches on the last
     * path segment only.
     */
    private final Map<String, List<Face>> surfaces = new HashMap<>();
    /**
     * Incremented once per surface, so names run sculpt0, sculpt1 and so on within this instance.
     */
    private int serial;

    protected static Vec3 v(double x, double y, double z) { return new Vec3(x, y, z); }

    protected PartDefinition node(PartDefinition parent, String name,
            float x, float y, float z) {
        return rot(parent, name, x, y, z, 0, 0, 0);
    }

    protected PartDefinition rot(PartDefinition parent, String name,
            float x, float y, float z, float xr, float yr, float zr) {
        // A node with no cubes only carries a pose; addOrReplaceChild replaces any sibling of the
        // same name.
        return parent.addOrReplaceChild(name, CubeListBuilder.create(),
                PartPose.offsetAndRotation(x, y, z, xr, yr, zr));
    }

    protected PartDefinition box(PartDefinition parent, String name, int mat,
            float x, float y, float z, float w, float h, float d) {
        return angled(parent, name, mat, x, y, z, w, h, d, 0, 0, 0);
    }

    protected PartDefinition angled(PartDefinition parent, String name, int mat,
            float x, float y, float z, float w, float h, float d,
            float xr, float yr, float zr) {
        // The box is centred on the pivot, and texture offsets sit 8 pixels inside the material's
        // cell: mat 6 gives texOffs(264, 136).
        return parent.addOrReplaceChild(name,
                CubeListBuilder.create().texOffs(mat % 4 * 128 + 8, mat / 4 * 128 + 8)
                        .addBox(-w / 2, -h / 2, -d / 2, w, h, d),
                PartPose.offsetAndRotation(x, y, z, xr, yr, zr));
    }

    private static Face face(int mat, Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 outward) {
        // If the normal of triangle a, b, c points against the hint, swapping b and d reverses the
        // winding so corner order and normal agree.
        Vec3 n = b.subtract(a).cross(c.subtract(a)).normalize();
        if (n.dot(outward) < 0) { Vec3 t = b; b = d; d = t; n = n.scale(-1); }
        return new Face(mat, a, b, c, d, n);
    }

    private void surface(PartDefinition parent, List<Face> faces) {
        String name = "sculpt" + serial++;
        CubeListBuilder cubes = CubeListBuilder.create();
        // Ceiling of size / 6, because each 2x2x2 box gives six polygon slots: 40 faces reserve 7
        // cubes, and apply empties the two spare slots.
        for (int i = 0; i < (faces.size() + 5) / 6; i++)
            cubes.addBox(-1, -1, -1, 2, 2, 2);
        parent.addOrReplaceChild(name, cubes, PartPose.ZERO);
        surfaces.put(name, List.copyOf(faces));
    }

    protected PartDefinition loft(PartDefinition parent, String name, int mat,
            float[][] rings, int vertices) {
        // Faces are made in the parent's space, and the owner node stays at zero offset, so
        // node-relative and parent-relative coordinates match.
        PartDefinition owner = node(parent, name, 0, 0, 0);
        List<Face> faces = new ArrayList<>();
        Vec3[][] grid = new Vec3[rings.length][vertices];
        for (int ring = 0; ring < rings.length; ring++)
            for (int i = 0; i < vertices; i++) {
                // Each ring row is {x, y, z, radiusX, radiusZ}, a horizontal ellipse; the
                // half-step offset keeps vertices off the axes, e.g. with 8 vertices at 22.5, 67.5
                // degrees and so on.
                double angle = Math.PI * 2 * (i + 0.5) / vertices;
                float[] r = rings[ring];
                grid[ring][i] = v(r[0] + Math.cos(angle) * r[3], r[1],
                        r[2] + Math.sin(angle) * r[4]);
            }
        for (int ring = 0; ring < rings.length - 1; ring++)
            for (int i = 0; i < vertices; i++) {
                int j = (i + 1) % vertices;
                Vec3 p0 = grid[ring][i];
                Vec3 p1 = grid[ring + 1][i];
                Vec3 p2 = grid[ring + 1][j];
                Vec3 p3 = grid[ring][j];
                float[] ra = rings[ring];
                float[] rb = rings[ring + 1];
                Vec3 centre = v((ra[0] + rb[0]) / 2, (ra[1] + rb[1]) / 2,
                        (ra[2] + rb[2]) / 2);
                // The outward hint runs from the midpoint of the two ring centres to the quad's
                // centre, so side quads face away from the axis.
                faces.add(face(mat, p0, p1, p2, p3,
                        p0.add(p1).add(p2).add(p3).scale(0.25).subtract(centre)));
            }
        // Caps are triangle fans hinted straight down at the first ring and straight up at the
        // last, whatever order the ring heights run in.
        for (int endRing : new int[]{ 0, rings.length - 1 }) {
            float[] r = rings[endRing];
            Vec3 centre = v(r[0], r[1], r[2]);
            for (int i = 0; i < vertices; i++)
                faces.add(face(mat, grid[endRing][i],
                        grid[endRing][(i + 1) % vertices], centre, centre,
                        v(0, endRing == 0 ? -1 : 1, 0)));
        }
        surface(owner, faces);
        return owner;
    }

    protected PartDefinition hull(PartDefinition parent, String name, int mat,
            float x, float y, float z, float w, float h, float d) {
        // Four ellipses, widest just below the middle; 3 bands of 8 quads plus two 8-triangle caps
        // give 40 faces and 7 placeholder cubes.
        return loft(parent, name, mat, new float[][] {
                { x, y - h / 2, z, w * .30f, d * .29f },
                { x, y - h * .23f, z, w / 2, d / 2 },
                { x, y + h * .20f, z, w * .48f, d * .47f },
                { x, y + h / 2, z, w * .29f, d * .27f }
        }, 8);
    }

    /**
     * Rows are {x, y, z, radius}; needs at least two rings, since the cap code reads rings[1].
     */
    protected void tube(PartDefinition parent, int mat, float[][] rings, int sides) {
        List<Face> faces = new ArrayList<>();
        Vec3[][] grid = new Vec3[rings.length][sides];
        for (int ring = 0; ring < rings.length; ring++) {
            float[] r = rings[ring];
            float[] before = rings[Math.max(0, ring - 1)];
            float[] after = rings[Math.min(rings.length - 1, ring + 1)];
            // The local axis is the difference between the neighbouring ring centres, one-sided at
            // the ends, so each ring is tilted to follow the path.
            Vec3 axis = v(after[0] - before[0], after[1] - before[1],
                    after[2] - before[2]).normalize();
            Vec3 x = axis.cross(v(0, 1, 0));
            // When the axis is within about 6 degrees of vertical (cross length squared under
            // 0.01), world X serves as the first cross-section direction instead.
            if (x.lengthSqr() < .01) x = v(1, 0, 0); else x = x.normalize();
            Vec3 y = axis.cross(x).normalize();
            for (int i = 0; i < sides; i++) {
                double angle = Math.PI * 2 * i / sides;
                grid[ring][i] = v(r[0], r[1], r[2])
                        .add(x.scale(Math.cos(angle) * r[3]))
                        .add(y.scale(Math.sin(angle) * r[3]));
            }
        }
        for (int ring = 0; ring < rings.length - 1; ring++)
            for (int i = 0; i < sides; i++) {
                int j = (i + 1) % sides;
                Vec3 p0 = grid[ring][i];
                Vec3 p1 = grid[ring + 1][i];
                Vec3 p2 = grid[ring + 1][j];
                Vec3 p3 = grid[ring][j];
                float[] ra = rings[ring];
                float[] rb = rings[ring + 1];
                Vec3 centre = v((ra[0] + rb[0]) / 2, (ra[1] + rb[1]) / 2,
                        (ra[2] + rb[2]) / 2);
                faces.add(face(mat, p0, p1, p2, p3,
                        p0.add(p1).add(p2).add(p3).scale(0.25).subtract(centre)));
            }
        for (int endRing : new int[]{ 0, rings.length - 1 }) {
            float[] r = rings[endRing];
            float[] neighbour = rings[endRing == 0 ? 1 : endRing - 1];
            Vec3 centre = v(r[0], r[1], r[2]);
            // End caps point away from the adjacent ring's centre, which holds for tubes in any
            // direction.
            Vec3 outward = centre.subtract(v(neighbour[0], neighbour[1], neighbour[2]));
            for (int i = 0; i < sides; i++)
                faces.add(face(mat, grid[endRing][i],
                        grid[endRing][(i + 1) % sides], centre, centre, outward));
        }
        surface(parent, faces);
    }

    protected void bone(PartDefinition parent, int mat,
            float x0, float y0, float z0, float x1, float y1, float z1, float r) {
        // Tapers from radius r/2 to 0.35r over 6 sides: 6 side quads plus 12 cap triangles make 18
        // faces, 3 cubes.
        tube(parent, mat, new float[][]{ { x0, y0, z0, r / 2 }, { x1, y1, z1, r * .35f } }, 6);
    }

    protected void spike(PartDefinition parent, int mat,
            float x0, float y0, float z0, float x1, float y1, float z1, float r) {
        // The tip keeps a fixed radius of 0.025 so the last ring is not a single point; 5 sides
        // give 20 faces, 4 cubes.
        tube(parent, mat, new float[][] {
                { x0, y0, z0, r / 2 },
                { (x0 + x1) / 2, (y0 + y1) / 2, (z0 + z1) / 2, r * .34f },
                { x1, y1, z1, .025f }
        }, 5);
    }

    protected void arc(PartDefinition parent, int mat, float centreX, float centreY,
            float z, float radiusX, float radiusY, float start, float end,
            float size, int segments) {
        // Angles are radians interpolated from start to end in the XY plane at fixed z; segments
        // must be at least 1 so the tube gets two rings.
        float[][] rings = new float[segments + 1][4];
        for (int i = 0; i <= segments; i++) {
            double angle = start + (end - start) * i / segments;
            rings[i] = new float[]{ centreX + (float) Math.cos(angle) * radiusX,
                    centreY + (float) Math.sin(angle) * radiusY, z, size / 2 };
        }
        tube(parent, mat, rings, 5);
    }

    protected void panel(PartDefinition parent, int mat, Vec3 a, Vec3 b, Vec3 c,
            Vec3 d, float thickness) {
        List<Face> faces = new ArrayList<>();
        // The offset is half the thickness along the a, b, c normal, so front and back sit equally
        // either side of the given quad.
        Vec3 n = b.subtract(a).cross(c.subtract(a)).normalize()
                .scale(thickness / 2);
        Vec3[] p = { a, b, c, d };
        Vec3[] front = new Vec3[4];
        Vec3[] back = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            front[i] = p[i].add(n);
            back[i] = p[i].subtract(n);
        }
        faces.add(face(mat, front[0], front[1], front[2], front[3], n));
        faces.add(face(mat, back[0], back[1], back[2], back[3], n.scale(-1)));
        Vec3 centre = a.add(b).add(c).add(d).scale(0.25);
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            // An edge shorter than about 0.003 gets no side wall, so passing d equal to c gives a
            // triangular slab with three sides.
            if (p[i].distanceToSqr(p[j]) > 0.00001)
                faces.add(face(mat, front[i], back[i], back[j], front[j],
                        p[i].add(p[j]).scale(.5).subtract(centre)));
        }
        surface(parent, faces);
    }

    /**
     * 512 pixels fits the 4 by 4 grid of 128-pixel material cells used by box and apply.
     */
    protected LayerDefinition finish() { return LayerDefinition.create(mesh, 512, 512); }

    protected void apply(ModelPart root) {
        // A one-element array lets the visitor lambda count replacements.
        int[] changed = {0};
        // The pose is never read, so a fresh stack suffices.
        root.visit(new PoseStack(), (pose, path, index, cube) -> {
            String name = path.substring(path.lastIndexOf('/') + 1);
            List<Face> faces = surfaces.get(name);
            if (faces == null) return;
            for (int face = 0; face < cube.polygons.length; face++) {
                // Cube index times six plus slot maps placeholders back to faces: cube 2, slot 3
                // takes face 15.
                int faceIndex = index * 6 + face;
                if (faceIndex >= faces.size()) {
                    // A polygon with no vertices draws nothing, hiding the rest of the last
                    // placeholder cube.
                    cube.polygons[face] = new ModelPart.Polygon(new ModelPart.Vertex[0],
                            new Vector3f(0, 1, 0));
                    continue;
                }
                Face sculpted = faces.get(faceIndex);
                Vec3[] points = {
                        sculpted.corner0(), sculpted.corner1(),
                        sculpted.corner2(), sculpted.corner3()
                };
                ModelPart.Vertex[] vertices = new ModelPart.Vertex[4];
                float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
                for (int i = 0; i < 4; i++) {
                    Vec3 p = points[i];
                    // UVs are inset 12 pixels into the material cell and span 100 pixels; for mat
                    // 5 and corner (1, 1), u = (128 + 12 + 100) / 512 = 0.46875.
                    float u = (sculpted.mat() % 4 * 128 + 12 + uv[i][0] * 100) / 512;
                    float vv = (sculpted.mat() / 4 * 128 + 12 + uv[i][1] * 100) / 512;
                    vertices[i] = new ModelPart.Vertex((float) p.x, (float) p.y, (float) p.z, u, vv);
                }
                cube.polygons[face] = new ModelPart.Polygon(vertices,
                        new Vector3f((float) sculpted.normal().x, (float) sculpted.normal().y,
                                (float) sculpted.normal().z));
                changed[0]++;
            }
        });
        // Zero replacements means no sculpt part name matched this root, for example a root not
        // baked from this mesh.
        if (changed[0] == 0) throw new IllegalStateException("Sculpted model did not match the baked layer");
    }
}
