// Stand-in for the host's net.minecraft.network.VarInt (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Ints written 7 bits a byte, the high bit saying another byte follows. */
public final class VarInt {
    public static final int MAX_VARINT_SIZE = 5;

    private VarInt() {
    }

    public static int read(ByteBuf buffer) {
        int value = 0;
        int length = 0;
        byte current;
        do {
            current = buffer.readByte();
            value |= (current & 0x7F) << length++ * 7;
            if (length > MAX_VARINT_SIZE) throw new RuntimeException("VarInt too big");
        } while ((current & 0x80) == 0x80);
        return value;
    }

    public static ByteBuf write(ByteBuf buffer, int value) {
        while ((value & -128) != 0) {
            buffer.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
        return buffer;
    }
}
