// Stand-in for the host's net.minecraft.network.FriendlyByteBuf (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import java.util.UUID;
import net.minecraft.resources.Identifier;

/** A byte buffer with the game's extra encodings (VarInt, UTF-8 strings, UUIDs, ids). */
public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(buf, value);
        return this;
    }

    public int readVarInt() {
        return VarInt.read(buf);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        VarLong.write(buf, value);
        return this;
    }

    public long readVarLong() {
        return VarLong.read(buf);
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        Utf8String.write(buf, text, maxLength);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return Utf8String.read(buf, maxLength);
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        buf.writeLong(uuid.getMostSignificantBits());
        buf.writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(buf.readLong(), buf.readLong());
    }

    public FriendlyByteBuf writeIdentifier(Identifier id) {
        return writeUtf(id.toString());
    }

    public Identifier readIdentifier() {
        return Identifier.parse(readUtf(MAX_STRING_LENGTH));
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> enumClass) {
        return enumClass.getEnumConstants()[readVarInt()];
    }

    /**
     * Only these six writes are overridden to return FriendlyByteBuf here; any other inherited
     * ByteBuf write, such as writeShort, is typed as ByteBuf in this stub, unlike the game's
     * class, which returns FriendlyByteBuf from every one so chained calls keep the extra
     * encodings.
     */
    @Override
    public FriendlyByteBuf writeBoolean(boolean value) {
        buf.writeBoolean(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeByte(int value) {
        buf.writeByte(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeInt(int value) {
        buf.writeInt(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLong(long value) {
        buf.writeLong(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeFloat(float value) {
        buf.writeFloat(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeDouble(double value) {
        buf.writeDouble(value);
        return this;
    }
}
