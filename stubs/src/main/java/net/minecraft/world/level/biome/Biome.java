// Stand-in for the host's net.minecraft.world.level.biome.Biome (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.biome;

/** A biome's climate. */
public class Biome {
    private final float temperature;
    private final boolean hasPrecipitation;
    private final MobSpawnSettings mobSettings;

    public Biome(float temperature, boolean hasPrecipitation) {
        this(temperature, hasPrecipitation, MobSpawnSettings.EMPTY);
    }

    public Biome(float temperature, boolean hasPrecipitation, MobSpawnSettings mobSettings) {
        this.temperature = temperature;
        this.hasPrecipitation = hasPrecipitation;
        this.mobSettings = mobSettings;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    /**
     * Ignores pos and seaLevel, unlike Minecraft, where the temperature falls with height above
     * sea level.
     */
    public boolean coldEnoughToSnow(net.minecraft.core.BlockPos pos, int seaLevel) {
        return temperature < 0.15F;
    }
}
