// Stand-in for the host's net.minecraft.client.model.geom.builders.CubeListBuilder (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

/** Collects the boxes of one part; texOffs and mirror apply to the boxes added after them. */
public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.xTexOffs = u;
        this.yTexOffs = v;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, int w, int h, int d,
                                  CubeDeformation grow, int u, int v) {
        texOffs(u, v);
        return add(comment, x, y, z, w, h, d, grow, mirror);
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, int w, int h, int d, int u, int v) {
        return addBox(comment, x, y, z, w, h, d, CubeDeformation.NONE, u, v);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        return add(null, x, y, z, w, h, d, CubeDeformation.NONE, mirror);
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, float w, float h, float d) {
        return add(comment, x, y, z, w, h, d, CubeDeformation.NONE, mirror);
    }

    public CubeListBuilder addBox(String comment, float x, float y, float z, float w, float h, float d,
                                  CubeDeformation grow) {
        return add(comment, x, y, z, w, h, d, grow, mirror);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, boolean mirror) {
        return add(null, x, y, z, w, h, d, CubeDeformation.NONE, mirror);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow,
                                  float texScaleU, float texScaleV) {
        // texScaleU and texScaleV are ignored in this stub, whereas the host's builder keeps them
        // as the cube's texture scale.
        return add(null, x, y, z, w, h, d, grow, mirror);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        return add(null, x, y, z, w, h, d, grow, mirror);
    }

    private CubeListBuilder add(String comment, float x, float y, float z, float w, float h, float d,
                                CubeDeformation grow, boolean mirror) {
        cubes.add(new CubeDefinition(comment, xTexOffs, yTexOffs, x, y, z, w, h, d, grow, mirror));
        return this;
    }

    public List<CubeDefinition> getCubes() {
        return List.copyOf(cubes);
    }
}
