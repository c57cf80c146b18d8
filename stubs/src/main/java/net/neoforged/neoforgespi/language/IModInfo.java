// Stand-in for the host's net.neoforged.neoforgespi.language.IModInfo (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.neoforged.neoforgespi.language;

/** What the loader knows about one mod. */
public interface IModInfo {
    String getModId();

    String getDisplayName();

    /** The mod's version; the stand-in keeps it as its text (the host uses a maven ArtifactVersion). */
    String getVersion();
}
