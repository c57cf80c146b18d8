// Stand-in for the host's net.minecraft.world.level.gamerules.GameRule (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.gamerules;

/** One game rule: its id and default value. */
public final class GameRule<T> {
    private final String id;
    private final T defaultValue;

    GameRule(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public String id() {
        return id;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return id;
    }
}
