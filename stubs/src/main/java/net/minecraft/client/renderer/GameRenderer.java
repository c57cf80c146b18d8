// Stand-in for the host's net.minecraft.client.renderer.GameRenderer (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/** The client's renderer; headless here, it only owns the main camera. */
public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    public Camera mainCamera() {
        return mainCamera;
    }
}
