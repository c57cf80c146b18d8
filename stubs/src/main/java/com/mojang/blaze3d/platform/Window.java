// Stand-in for the host's com.mojang.blaze3d.platform.Window (Minecraft/NeoForge), not the real class: only what the mod uses.
package com.mojang.blaze3d.platform;

/** The game window's size. Headless: a fixed 1920x1080 framebuffer at GUI scale 3. */
public class Window {
    private int width = 1920;
    private int height = 1080;
    private int guiScale = 3;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return Math.ceilDiv(width, guiScale);
    }

    public int getGuiScaledHeight() {
        return Math.ceilDiv(height, guiScale);
    }

    /** Lets a run try another window size or scale. */
    public void setSize(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = Math.max(1, guiScale);
    }
}
