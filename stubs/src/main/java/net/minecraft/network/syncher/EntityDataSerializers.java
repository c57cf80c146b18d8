// Stand-in for the host's net.minecraft.network.syncher.EntityDataSerializers (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network.syncher;

import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class EntityDataSerializers {
    /**
     * Serializer ids are positions in this list, so only these seven registrations count here; the
     * real table registers many more serializers between them (a text component right after
     * STRING, for one), so every id after STRING, and any bytes DataValue.write produces, differ
     * from the real wire format.
     */
    private static final List<EntityDataSerializer<?>> SERIALIZERS = new ArrayList<>();

    public static final EntityDataSerializer<Byte> BYTE = register(EntityDataSerializer.forValueType(ByteBufCodecs.BYTE));
    public static final EntityDataSerializer<Integer> INT = register(EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT));
    public static final EntityDataSerializer<Long> LONG = register(EntityDataSerializer.forValueType(ByteBufCodecs.VAR_LONG));
    public static final EntityDataSerializer<Float> FLOAT = register(EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT));
    public static final EntityDataSerializer<String> STRING = register(EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8));
    public static final EntityDataSerializer<Boolean> BOOLEAN = register(EntityDataSerializer.forValueType(ByteBufCodecs.BOOL));
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = register(EntityDataSerializer.forValueType(
            StreamCodec.<ByteBuf, BlockPos>of((buffer, pos) -> buffer.writeLong(pos.asLong()),
                    buffer -> BlockPos.of(buffer.readLong()))));
    public static final EntityDataSerializer<Vector3fc> VECTOR3 = register(new EntityDataSerializer<>() {
        private final StreamCodec<ByteBuf, Vector3fc> codec = StreamCodec.of((buffer, vector) -> {
            buffer.writeFloat(vector.x());
            buffer.writeFloat(vector.y());
            buffer.writeFloat(vector.z());
        }, buffer -> new Vector3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));

        @Override
        public StreamCodec<ByteBuf, Vector3fc> codec() {
            return codec;
        }

        @Override
        public Vector3fc copy(Vector3fc value) {
            return new Vector3f(value);
        }
    });

    private EntityDataSerializers() {
    }

    public static <T> EntityDataSerializer<T> register(EntityDataSerializer<T> serializer) {
        SERIALIZERS.add(serializer);
        return serializer;
    }

    public static EntityDataSerializer<?> getSerializer(int id) {
        return id >= 0 && id < SERIALIZERS.size() ? SERIALIZERS.get(id) : null;
    }

    public static int getSerializedId(EntityDataSerializer<?> serializer) {
        return SERIALIZERS.indexOf(serializer);
    }
}
