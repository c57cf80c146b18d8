// Stand-in for the host's net.minecraft.client.Options (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.server.level.ParticleStatus;

/** The client settings, kept in memory only. */
public class Options {
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.KEY_E, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.KEY_T, KeyMapping.Category.MULTIPLAYER);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    /** The host writes options.txt here; the headless client has no file, so nothing is written. */
    public void save() {
    }
}
