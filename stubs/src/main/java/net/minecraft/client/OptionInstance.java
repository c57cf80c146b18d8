// Stand-in for the host's net.minecraft.client.OptionInstance (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client;

/** One setting of the options screen: a named value. */
public final class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return caption + "=" + value;
    }
}
