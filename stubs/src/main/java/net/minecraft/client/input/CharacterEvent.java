// Stand-in for the host's net.minecraft.client.input.CharacterEvent (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.input;

/** A typed character (a Unicode code point). */
public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
