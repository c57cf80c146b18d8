// Stand-in for the host's net.minecraft.network.VarLong (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Longs written 7 bits a byte, the high bit saying another byte follows. */
public final class VarLong {
    private static final int MAX_VARLONG_SIZE = 10;

    private VarLong() {
    }

    public static long read(ByteBuf buffer) {
        long value = 0L;
        int length = 0;
        byte current;
        do {
            current = buffer.readByte();
            value |= (long) (current & 0x7F) << length++ * 7;
            if (length > MAX_VARLONG_SIZE) throw new RuntimeException("VarLong too big");
        } while ((current & 0x80) == 0x80);
        return value;
    }

    public static ByteBuf write(ByteBuf buffer, long value) {
        while ((value & -128L) != 0L) {
            buffer.writeByte((int) (value & 0x7FL) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte((int) value);
        return buffer;
    }
}
