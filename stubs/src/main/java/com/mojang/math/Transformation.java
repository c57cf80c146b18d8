// Stand-in for the host's com.mojang.math.Transformation (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.math;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Translation, left rotation, scale and right rotation; a null part means "none". */
public final class Transformation {
    private static final Codec<Vector3f> VECTOR3F = floats(3).xmap(
            v -> new Vector3f(v.get(0), v.get(1), v.get(2)), v -> List.of(v.x(), v.y(), v.z()));
    /**
     * Only a list of four floats is read here; Minecraft's rotation codec also accepts an
     * axis-angle object, and its extended transformation codec also accepts a list of 16 matrix
     * numbers.
     */
    private static final Codec<Quaternionf> QUATERNIONF = floats(4).xmap(
            v -> new Quaternionf(v.get(0), v.get(1), v.get(2), v.get(3)), q -> List.of(q.x(), q.y(), q.z(), q.w()));
    /** The display-entity form: translation, left_rotation [x,y,z,w], scale, right_rotation. */
    public static final Codec<Transformation> EXTENDED_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            VECTOR3F.fieldOf("translation").forGetter(t -> t.translation),
            QUATERNIONF.fieldOf("left_rotation").forGetter(t -> t.leftRotation),
            VECTOR3F.fieldOf("scale").forGetter(t -> t.scale),
            QUATERNIONF.fieldOf("right_rotation").forGetter(t -> t.rightRotation)
    ).apply(instance, Transformation::new));
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3fc translation, Quaternionfc leftRotation, Vector3fc scale, Quaternionfc rightRotation) {
        this.translation = translation == null ? new Vector3f() : new Vector3f(translation);
        this.leftRotation = leftRotation == null ? new Quaternionf() : new Quaternionf(leftRotation);
        this.scale = scale == null ? new Vector3f(1.0F, 1.0F, 1.0F) : new Vector3f(scale);
        this.rightRotation = rightRotation == null ? new Quaternionf() : new Quaternionf(rightRotation);
    }

    private static Codec<List<Float>> floats(int size) {
        return Codec.FLOAT.listOf().comapFlatMap(
                list -> list.size() == size ? DataResult.success(list)
                        : DataResult.error(() -> "Expected " + size + " numbers, got " + list.size()),
                list -> list);
    }

    public static Transformation identity() {
        return new Transformation(null, null, null, null);
    }

    public Vector3fc translation() {
        return translation;
    }

    public Quaternionfc leftRotation() {
        return leftRotation;
    }

    public Vector3fc scale() {
        return scale;
    }

    public Quaternionfc rightRotation() {
        return rightRotation;
    }

    public Matrix4f getMatrix() {
        return new Matrix4f().translation(translation).rotate(leftRotation).scale(scale).rotate(rightRotation);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Transformation that && translation.equals(that.translation)
                && leftRotation.equals(that.leftRotation) && scale.equals(that.scale)
                && rightRotation.equals(that.rightRotation);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(translation, leftRotation, scale, rightRotation);
    }
}
