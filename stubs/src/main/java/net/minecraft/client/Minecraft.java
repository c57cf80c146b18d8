// Stand-in for the host's net.minecraft.client.Minecraft (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The headless client. One per JVM (getInstance). It has options, a font, the GUI with its
 * screen, sounds and particles from the start; the level, player and connection are set when the
 * start joins the world (join) and cleared on disconnect.
 */
public class Minecraft {
    private static Minecraft instance;

    public final Options options;
    public final Font font;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final ParticleEngine particleEngine;
    public ClientLevel level;
    public LocalPlayer player;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final ResourceManager resourceManager = ResourceManager.fromClasspath("assets");
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private long ticks;

    private Minecraft() {
        instance = this;
        this.options = new Options();
        this.font = new Font();
        this.gui = new Gui(this);
        this.particleEngine = new ParticleEngine(this);
        this.gameRenderer = new GameRenderer(this);
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) new Minecraft();
        return instance;
    }

    /** Enters a world: the connection, its level and the local player, which becomes the camera. */
    public void join(ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.connection = connection;
        this.level = level;
        this.player = player;
        this.cameraEntity = player;
    }

    /** Leaves the world: closes any screen and drops level, player, camera and particles. */
    public void disconnect() {
        gui.setScreen(null);
        particleEngine.clearParticles();
        soundManager.stop();
        connection = null;
        level = null;
        player = null;
        cameraEntity = null;
    }

    /**
     * One client tick as the host runs it: ClientTickEvent.Pre, the open screen's tick, the level's
     * entities (the local player among them), sounds and particles, then ClientTickEvent.Post.
     * Nothing but the post event runs while paused.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (!isPaused()) {
            Screen screen = gui.screen();
            if (screen != null) screen.tick();
            if (level != null) level.tickEntities();
            particleEngine.tick();
            soundManager.tick();
            ticks++;
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public long ticks() {
        return ticks;
    }

    /**
     * A key pressed and released (GLFW key code), as the host's keyboard handler delivers it: to
     * the open screen if there is one (keyPressed, then keyReleased), otherwise to the key
     * mappings bound to that key (one click each, seen by the mod's tick pollers).
     */
    public void pressKey(int key) {
        Screen screen = gui.screen();
        if (screen != null) {
            gui.extractScreen(-1, -1, 0.0F); // the frame the player sees before pressing
            screen.keyPressed(new KeyEvent(key));
            if (gui.screen() == screen) screen.keyReleased(new KeyEvent(key));
        } else {
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(key));
        }
    }

    /** A key pushed down and held (until releaseKey): keyPressed to the open screen, else the bound mappings go down. */
    public void holdKey(int key) {
        Screen screen = gui.screen();
        if (screen != null) screen.keyPressed(new KeyEvent(key));
        else KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(key), true);
    }

    /** A held key let go: keyReleased to the open screen, and the bound mappings come up. */
    public void releaseKey(int key) {
        Screen screen = gui.screen();
        if (screen != null) screen.keyReleased(new KeyEvent(key));
        KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(key), false);
    }

    /** A mouse click (press and release) on the open screen at GUI coordinates, as the mouse handler delivers it. */
    public void click(double x, double y, int button) {
        Screen screen = gui.screen();
        if (screen == null) return;
        gui.extractScreen((int) x, (int) y, 0.0F); // the frame the player sees before clicking
        screen.mouseClicked(new MouseButtonEvent(x, y, button), false);
        if (gui.screen() == screen) screen.mouseReleased(new MouseButtonEvent(x, y, button));
    }

    /** The mouse wheel turned over the open screen at GUI coordinates. */
    public void scroll(double x, double y, double amount) {
        Screen screen = gui.screen();
        if (screen == null) return;
        gui.extractScreen((int) x, (int) y, 0.0F); // the frame the player sees before scrolling
        screen.mouseScrolled(x, y, 0.0, amount);
    }

    /** Single player pauses while a pausing screen is open. */
    public boolean isPaused() {
        Screen screen = gui.screen();
        return screen != null && screen.isPauseScreen() && level != null;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    /** The client's resources: the "assets" files of the mod (and host) on the class path. */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
