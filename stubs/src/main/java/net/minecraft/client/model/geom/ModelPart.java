// Stand-in for the host's net.minecraft.client.model.geom.ModelPart (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A baked model part: its cubes, its named children and a pose (pivot in 1/16 block, rotation in
 * radians, scale). Drawing walks the tree and feeds the cube quads to a VertexConsumer.
 */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() {
        return new PartPose(x, y, z, xRot, yRot, zRot, xScale, yScale, zScale);
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = pose.xScale();
        yScale = pose.yScale();
        zScale = pose.zScale();
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public Map<String, ModelPart> children() {
        return children;
    }

    public List<Cube> cubes() {
        return cubes;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void offsetPos(Vector3fc offset) {
        x += offset.x();
        y += offset.y();
        z += offset.z();
    }

    public void offsetRotation(Vector3fc offset) {
        xRot += offset.x();
        yRot += offset.y();
        zRot += offset.z();
    }

    public void offsetScale(Vector3fc offset) {
        xScale += offset.x();
        yScale += offset.y();
        zScale += offset.z();
    }

    public boolean isEmpty() {
        return cubes.isEmpty();
    }

    /** This part and every descendant, depth first, this part first. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> parts = new ArrayList<>();
        addAll(parts);
        return parts;
    }

    private void addAll(List<ModelPart> parts) {
        parts.add(this);
        children.values().forEach(child -> child.addAll(parts));
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        render(poseStack, consumer, light, overlay, -1);
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) {
            for (Cube cube : cubes) cube.compile(poseStack.last(), consumer, light, overlay, color);
        }
        for (ModelPart child : children.values()) child.render(poseStack, consumer, light, overlay, color);
        poseStack.popPose();
    }

    /** Calls the visitor once per cube, with the path of part names from the root ("" for the root, "/a/b" below). */
    public void visit(PoseStack poseStack, Visitor visitor) {
        visit(poseStack, visitor, "");
    }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        PoseStack.Pose pose = poseStack.last();
        for (int i = 0; i < cubes.size(); i++) visitor.visit(pose, path, i, cubes.get(i));
        String prefix = path + "/";
        children.forEach((name, child) -> child.visit(poseStack, visitor, prefix + name));
        poseStack.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A box made of six quads; the quads may be replaced by the mod. */
    public static final class Cube {
        public final Polygon[] polygons;
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        /**
         * This stub always builds all six faces, whereas Minecraft's Cube also takes a set of
         * visible directions and builds quads only for the faces in it, so a box here may give
         * more polygons than the same box in the game.
         */
        public Cube(int texU, int texV, float originX, float originY, float originZ,
                    float dimX, float dimY, float dimZ, float growX, float growY, float growZ,
                    boolean mirror, float texWidth, float texHeight) {
            this.minX = originX;
            this.minY = originY;
            this.minZ = originZ;
            this.maxX = originX + dimX;
            this.maxY = originY + dimY;
            this.maxZ = originZ + dimZ;
            float x0 = originX - growX, y0 = originY - growY, z0 = originZ - growZ;
            float x1 = maxX + growX, y1 = maxY + growY, z1 = maxZ + growZ;
            if (mirror) {
                float t = x1;
                x1 = x0;
                x0 = t;
            }
            Vertex a = new Vertex(x0, y0, z0, 0, 0), b = new Vertex(x1, y0, z0, 0, 8);
            Vertex c = new Vertex(x1, y1, z0, 8, 8), d = new Vertex(x0, y1, z0, 8, 0);
            Vertex e = new Vertex(x0, y0, z1, 0, 0), f = new Vertex(x1, y0, z1, 0, 8);
            Vertex g = new Vertex(x1, y1, z1, 8, 8), h = new Vertex(x0, y1, z1, 8, 0);
            float u0 = texU, u1 = texU + dimZ, u2 = u1 + dimX, u3 = u2 + dimX, u4 = u2 + dimZ, u5 = u4 + dimX;
            float v0 = texV, v1 = texV + dimZ, v2 = v1 + dimY;
            float sign = mirror ? -1.0F : 1.0F;
            this.polygons = new Polygon[] {
                    quad(new Vertex[] {f, e, a, b}, u1, v0, u2, v1, texWidth, texHeight, new Vector3f(0, -1, 0)),
                    quad(new Vertex[] {c, d, h, g}, u2, v1, u3, v0, texWidth, texHeight, new Vector3f(0, 1, 0)),
                    quad(new Vertex[] {a, e, h, d}, u0, v1, u1, v2, texWidth, texHeight, new Vector3f(-sign, 0, 0)),
                    quad(new Vertex[] {b, a, d, c}, u1, v1, u2, v2, texWidth, texHeight, new Vector3f(0, 0, -1)),
                    quad(new Vertex[] {f, b, c, g}, u2, v1, u4, v2, texWidth, texHeight, new Vector3f(sign, 0, 0)),
                    quad(new Vertex[] {e, f, g, h}, u4, v1, u5, v2, texWidth, texHeight, new Vector3f(0, 0, 1))
            };
            if (mirror) {
                for (int i = 0; i < polygons.length; i++) {
                    Vertex[] corners = polygons[i].vertices();
                    Vertex[] reversed = new Vertex[corners.length];
                    for (int j = 0; j < corners.length; j++) reversed[j] = corners[corners.length - 1 - j];
                    polygons[i] = new Polygon(reversed, polygons[i].normal());
                }
            }
        }

        private static Polygon quad(Vertex[] corners, float u0, float v0, float u1, float v1,
                                    float texWidth, float texHeight, Vector3f normal) {
            return new Polygon(new Vertex[] {
                    corners[0].remap(u1 / texWidth, v0 / texHeight),
                    corners[1].remap(u0 / texWidth, v0 / texHeight),
                    corners[2].remap(u0 / texWidth, v1 / texHeight),
                    corners[3].remap(u1 / texWidth, v1 / texHeight)
            }, normal);
        }

        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            Matrix4f matrix = pose.pose();
            Matrix3f normalMatrix = pose.normal();
            Vector3f scratch = new Vector3f();
            for (Polygon polygon : polygons) {
                // The normal is only multiplied by the pose's normal matrix and is not normalised
                // in this stub, unlike Minecraft, whose PoseStack.Pose.transformNormal normalises
                // the result unless the pose marks its normals as trusted. Under a scale other
                // than one, the normals sent to the consumer can therefore have a length other
                // than one.
                Vector3f normal = normalMatrix.transform(new Vector3f(polygon.normal()));
                for (Vertex vertex : polygon.vertices()) {
                    matrix.transformPosition(vertex.x() / 16.0F, vertex.y() / 16.0F, vertex.z() / 16.0F, scratch);
                    consumer.addVertex(scratch.x(), scratch.y(), scratch.z(), color, vertex.u(), vertex.v(),
                            overlay, light, normal.x(), normal.y(), normal.z());
                }
            }
        }
    }

    /** One face: its corners and its outward normal. */
    public record Polygon(Vertex[] vertices, Vector3fc normal) {
    }

    /** A corner in model units (1/16 block) with texture coordinates in 0..1. */
    public record Vertex(float x, float y, float z, float u, float v) {
        public Vertex remap(float u, float v) {
            return new Vertex(x, y, z, u, v);
        }

        public Vector3f pos() {
            return new Vector3f(x, y, z);
        }
    }
}
