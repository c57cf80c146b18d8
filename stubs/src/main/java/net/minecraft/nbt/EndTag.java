// Stand-in for the host's net.minecraft.nbt.EndTag (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.nbt;

/** The empty value (what an empty serialized value reads as). */
public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public byte getId() {
        return TAG_END;
    }

    @Override
    public EndTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return "END";
    }
}
