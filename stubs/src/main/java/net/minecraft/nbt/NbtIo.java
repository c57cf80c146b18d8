// Stand-in for the host's net.minecraft.nbt.NbtIo (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The binary NBT format: a type byte, a name, then the payload; files are usually gzip-compressed. */
public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)))) {
            return read(data, accounter);
        }
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return readCompressed(input, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)));
        write(tag, data);
        data.close();
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream output = Files.newOutputStream(path)) {
            writeCompressed(tag, output);
        }
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        // A leading END type byte gives an empty compound in this stub, unlike the host, which
        // reads it as an end tag and then throws the "Root tag must be a named compound tag"
        // IOException.
        if (type == Tag.TAG_END) return new CompoundTag();
        input.readUTF();
        Tag tag = readPayload(input, type, accounter, 0);
        if (tag instanceof CompoundTag compound) return compound;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        writePayload(tag, output);
    }

    private static Tag readPayload(DataInput input, byte type, NbtAccounter accounter, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        // This stub charges every tag a flat 8 bytes, plus the array contents below. The host
        // charges a size per tag type and also counts strings and entry names, so the same quota
        // admits more data here.
        accounter.accountBytes(8);
        switch (type) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT:
                return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT:
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING:
                return StringTag.valueOf(input.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] data = new byte[input.readInt()];
                accounter.accountBytes(data.length);
                input.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[input.readInt()];
                accounter.accountBytes(4L * data.length);
                for (int i = 0; i < data.length; i++) data[i] = input.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] data = new long[input.readInt()];
                accounter.accountBytes(8L * data.length);
                for (int i = 0; i < data.length; i++) data[i] = input.readLong();
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST: {
                byte elementType = input.readByte();
                int length = input.readInt();
                ListTag list = new ListTag();
                // An END element type with a nonzero length reads here as that many end tags,
                // unlike the host, which rejects such a list as missing its type.
                for (int i = 0; i < length; i++) list.add(readPayload(input, elementType, accounter, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                byte entryType;
                while ((entryType = input.readByte()) != Tag.TAG_END) {
                    String name = input.readUTF();
                    compound.put(name, readPayload(input, entryType, accounter, depth + 1));
                }
                return compound;
            }
            default:
                throw new IOException("Invalid tag id: " + type);
        }
    }

    private static void writePayload(Tag tag, DataOutput output) throws IOException {
        switch (tag) {
            case EndTag end -> {
            }
            case ByteTag b -> output.writeByte(b.value());
            case ShortTag s -> output.writeShort(s.value());
            case IntTag i -> output.writeInt(i.value());
            case LongTag l -> output.writeLong(l.value());
            case FloatTag f -> output.writeFloat(f.value());
            case DoubleTag d -> output.writeDouble(d.value());
            case StringTag s -> output.writeUTF(s.value());
            case ByteArrayTag array -> {
                output.writeInt(array.size());
                output.write(array.getAsArray());
            }
            case IntArrayTag array -> {
                output.writeInt(array.size());
                for (int value : array.getAsArray()) output.writeInt(value);
            }
            case LongArrayTag array -> {
                output.writeInt(array.size());
                for (long value : array.getAsArray()) output.writeLong(value);
            }
            case ListTag list -> {
                // The binary format has one element type per list; an empty list is written as END.
                byte elementType = list.isEmpty() ? Tag.TAG_END : list.get(0).getId();
                for (Tag element : list) {
                    // A list whose elements differ in type throws IOException in this stub, unlike
                    // the host, which writes such a list by wrapping its elements in compounds.
                    if (element.getId() != elementType) throw new IOException("Mixed element types in list " + list);
                }
                output.writeByte(elementType);
                output.writeInt(list.size());
                for (Tag element : list) writePayload(element, output);
            }
            case CompoundTag compound -> {
                for (var entry : compound.entrySet()) {
                    output.writeByte(entry.getValue().getId());
                    output.writeUTF(entry.getKey());
                    writePayload(entry.getValue(), output);
                }
                output.writeByte(Tag.TAG_END);
            }
            default -> throw new IOException("Unknown tag " + tag);
        }
    }
}
