// Stand-in for the host's net.minecraft.nbt.NbtAccounter (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.nbt;

/** Counts the bytes read, failing past the quota. */
public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: "
                + usage + " bytes where max allowed: " + quota);
    }

    public long getUsage() {
        return usage;
    }
}
