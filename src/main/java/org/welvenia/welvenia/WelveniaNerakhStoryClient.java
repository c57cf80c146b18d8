/*
 * Plays a boss cinematic on the client from Scene packets sent by the server. receive either
 * starts a Playback or ends one, because kind 0 means stop. For blocking kinds it also opens a
 * CinematicScreen that moves the view to a Marker camera. tick runs on each client tick: it sets
 * the playback's age from the boss's server story tick, or counts it locally, and ends the
 * playback when the world, player, boss, distance, stall or duration checks fail. The static
 * `active` holds the single running playback; stop and skip both clear it and restore the camera,
 * and both may send a Skip packet to the server.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaNerakhStoryClient {
    /**
     * The one running playback, or null. Handlers copy it into a local first, so a stop in the
     * middle of a handler does not change the object they are reading.
     */
    private static Playback active;

    private WelveniaNerakhStoryClient() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        event.register(WelveniaNerakhStoryNetwork.Scene.TYPE, (packet, context) -> receive(packet));
    }

    @SubscribeEvent
    public static void registerLayers(RegisterGuiLayersEvent event) {
        // Drawn above every other layer, but only when no screen is open and the cinematic screen
        // does not own the playback.
        event.registerAboveAll(Identifier.fromNamespaceAndPath("welvenia", "nerakh_story"), (graphics, deltaTracker) -> {
            Playback current = active;
            if (current == null || current.screen != null) return;
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.gui.screen() != null) return;
            // After a skip, this shows a waiting message at the top until tick ends the playback;
            // kind 4 uses the defeat wording.
            if (current.skipped) {
                graphics.centeredText(minecraft.font, WelveniaText.text(Component.translatable(current.packet.kind() == 4
                        ? "story.welvenia.nerakh.defeat_wait" : "story.welvenia.nerakh.wait")), graphics.guiWidth() / 2, 14, 0xFFE0C9FF);
            } else if (current.packet.kind() == 4) {
                // Draws kind 4 with no screen as an overlay: dialogue and the victory card, but no
                // bars, skip hint or fade, and no partial tick.
                current.draw(graphics, current.age, false);
            }
        });
    }

    @SubscribeEvent
    public static void hideHud(RenderGuiLayerEvent.Pre event) {
        // Cancels each GUI layer while this playback's screen is the open one, which hides the HUD
        // under the cinematic.
        if (active == null || active.screen == null || Minecraft.getInstance().gui.screen() != active.screen) return;
        event.setCanceled(true);
    }

    /**
     * Stays true after a skip, as long as a blocking-kind playback is active; receive checks the
     * same method on the other boss story clients.
     */
    public static boolean blocking() {
        return active != null && WelveniaNerakhStory.blocking(active.packet.kind());
    }

    /**
     * Requires that the playback is not skipped, that its screen is the open screen, and that the
     * level is still the one it began in.
     */
    static boolean cinematicVisible(Minecraft minecraft) {
        Playback current = active;
        return current != null && !current.skipped && current.screen != null
                && current.world == minecraft.level && minecraft.gui.screen() == current.screen;
    }

    private static void receive(WelveniaNerakhStoryNetwork.Scene packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // Ignores unknown kinds, and packets that arrive while no level or player is loaded.
        if (!WelveniaNerakhStory.valid(packet.kind()) || minecraft.level == null || minecraft.player == null) return;
        // Kind 0 is the stop signal built by the network stop method. It only ends a playback with
        // the same boss UUID and serial, and it sends no Skip back.
        if (packet.kind() == 0) {
            if (active != null && active.matches(packet)) stop(false);
            return;
        }
        if (!minecraft.player.isAlive() || minecraft.player.isSpectator()) return;
        // Another boss cinematic is already running: decline this one.
        if (WelveniaWrathStoryClient.blocking() || WelveniaAstralStoryClient.blocking() || WelveniaLetheiaStoryClient.blocking()
                || WelveniaPrideStoryClient.blocking() || WelveniaEoranStoryClient.blocking()
                || WelveniaEremiaStoryClient.blocking() || WelveniaIveliaStoryClient.blocking()
                || WelveniaVaelithStoryClient.blocking() || WelveniaLucerinaStoryClient.blocking()
                || WelveniaDemonBossStoryClient.blocking() || WelveniaArteonStoryClient.blocking()) {
            // While another cinematic runs, a blocking scene is declined by voting to skip it at
            // once; a non-blocking scene is simply dropped.
            if (WelveniaNerakhStory.blocking(packet.kind())) {
                ClientPacketDistributor.sendToServer(new WelveniaNerakhStoryNetwork.Skip(
                        packet.bossId(), packet.bossUuid(), packet.serial()));
            }
            return;
        }
        // A repeat of the same boss UUID and serial keeps the current playback, even if the kind
        // or elapsed value differs.
        if (active != null && active.matches(packet)) return;
        // Any other running playback ends, and the server is told it was skipped.
        stop(true);
        Playback playback = new Playback(packet, minecraft);
        active = playback;
        // Only blocking kinds take over the screen and camera; the camera is placed before the
        // screen opens.
        if (WelveniaNerakhStory.blocking(packet.kind())) {
            playback.screen = new CinematicScreen(playback);
            playback.updateCamera();
            minecraft.gui.setScreen(playback.screen);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Playback current = active;
        if (current == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Leaving the level, dying or turning spectator ends the playback quietly, without a Skip.
        if (minecraft.level != current.world || minecraft.player == null
                || !minecraft.player.isAlive() || minecraft.player.isSpectator()) {
            stop(false);
            return;
        }
        // If the open screen is no longer this playback's screen, the cinematic counts as skipped.
        if (current.screen != null && minecraft.gui.screen() != current.screen) {
            stop(true);
            return;
        }
        Entity boss = current.world.getEntity(current.packet.bossId());
        if (WelveniaNerakhStory.blocking(current.packet.kind())) {
            // The network id is checked against the UUID, so another entity that reuses the id is
            // not taken for the boss.
            if (boss instanceof WelveniaNerakhEntity nerakh && nerakh.getUUID().equals(current.packet.bossUuid())) {
                current.missingTicks = 0;
                // A dead boss ends every kind except 4, which keeps playing after death.
                if (!nerakh.isAlive() && current.packet.kind() != 4) {
                    stop(false);
                    return;
                }
                // With a different serial the boss is running another story, so age is not synced;
                // playback goes on.
                if (nerakh.getStorySerial() == current.packet.serial()) {
                    if (nerakh.getStoryScene() == 0) {
                        stop(false);
                        return;
                    }
                    // Count ticks in which the server-side story tick has not advanced.
                    int serverTick = nerakh.getStoryTick();
                    // Consecutive ticks without a change: the first sample always differs from the
                    // starting -1, so server ticks 50, 50, 50 give 0, 1, 2.
                    int repeatedTicks = serverTick == current.lastServerTick ? current.staleTicks + 1 : 0;
                    current.staleTicks = repeatedTicks;
                    current.lastServerTick = serverTick;
                    current.age = serverTick;
                }
            } else if (++current.missingTicks > 20) {
                stop(true);
                return;
            }
            Vec3 origin = new Vec3(current.packet.x(), current.packet.y(), current.packet.z());
            // The distance is measured from the origin in the packet, not from where the boss is
            // now; 48 blocks is compared squared, so against 2304.
            if (minecraft.player.position().distanceToSqr(origin) > 48.0 * 48.0) {
                stop(true);
                return;
            }
        }
        // Without a tracked boss, advance locally.
        if (current.missingTicks > 0) current.age++;
        // More than 240 ticks with a frozen server tick (12 seconds at 20 ticks per second) ends
        // it with a Skip.
        if (current.staleTicks > 240) {
            stop(true);
            return;
        }
        // Reaching the end of the scene's duration finishes normally, so nothing is sent.
        if (current.age >= WelveniaNerakhStory.duration(current.packet.kind())) {
            stop(false);
            return;
        }
        if (current.screen != null) current.updateCamera();
    }

    /**
     * active is cleared first, so removed(), which setScreen(null) triggers, sees another active
     * playback and does not send a second Skip.
     */
    private static void stop(boolean notifyServer) {
        Playback current = active;
        if (current == null) return;
        active = null;
        Minecraft minecraft = Minecraft.getInstance();
        if (notifyServer) current.sendSkip();
        current.restoreCamera();
        // Closes the screen only while it is still this playback's screen and a level and player
        // exist.
        if (current.screen != null && minecraft.gui.screen() == current.screen
                && minecraft.level != null && minecraft.player != null) {
            minecraft.gui.setScreen(null);
        }
        current.screen = null;
    }

    /**
     * Stale playbacks and repeated skips are ignored. The playback stays active and marked
     * skipped, so the layer shows the wait text until tick ends it.
     */
    private static void skip(Playback playback) {
        if (active != playback || playback.skipped) return;
        playback.sendSkip();
        playback.skipped = true;
        playback.restoreCamera();
        CinematicScreen screen = playback.screen;
        // Cleared before setScreen(null), so removed() does not treat the close as a new skip.
        playback.screen = null;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() == screen) minecraft.gui.setScreen(null);
    }

    /**
     * An in-game screen that does not pause and leaves the world visible. It owns the hold-to-skip
     * input.
     */
    private static final class CinematicScreen extends Screen {
        final Playback playback;
        boolean spaceHeld;
        boolean escapeHeld;
        int spaceTicks;

        CinematicScreen(Playback playback) {
            super(Component.translatable("entity.welvenia.nerakh"));
            this.playback = playback;
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        public boolean isInGameUi() {
            return true;
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Adds the partial tick so the typing looks smooth, clamped so it never goes past the
            // duration.
            playback.draw(graphics, Math.min(WelveniaNerakhStory.duration(playback.packet.kind()), playback.age + partialTick), true);
        }

        /**
         * Consumes every key, so Escape does not close the screen at once; Space and Escape only
         * start a hold that tick counts.
         */
        @Override
        public boolean keyPressed(KeyEvent input) {
            if (input.key() == GLFW.GLFW_KEY_SPACE) { spaceHeld = true; return true; }
            if (input.isEscape()) { escapeHeld = true; return true; }
            return true;
        }

        @Override
        public boolean keyReleased(KeyEvent input) {
            if (input.key() == GLFW.GLFW_KEY_SPACE) spaceHeld = false;
            if (input.isEscape()) escapeHeld = false;
            // Once both keys are released, the hold progress resets to zero.
            if (!spaceHeld && !escapeHeld) spaceTicks = 0;
            return true;
        }

        @Override
        public void tick() {
            // spaceTicks rises once per screen tick while either key is down; at 12 the playback
            // is skipped.
            if ((spaceHeld || escapeHeld) && ++spaceTicks >= 12) skip(playback);
        }

        @Override
        public void onClose() {
            skip(playback);
        }

        /**
         * Always hands the camera back. If the screen is removed while it still belongs to the
         * active playback, for example when another screen replaces it, the playback is marked
         * skipped and the server is told.
         */
        @Override
        public void removed() {
            playback.restoreCamera();
            if (active == playback && playback.screen == this) {
                playback.sendSkip();
                playback.skipped = true;
                playback.screen = null;
            }
        }
    }

    private static final class Playback {
        final WelveniaNerakhStoryNetwork.Scene packet;
        final ClientLevel world;
        /**
         * The camera entity and perspective from before the cinematic, which restoreCamera puts
         * back.
         */
        final Entity originalCamera;
        final CameraType originalPerspective;
        final Marker camera;
        CinematicScreen screen;
        int age;
        int missingTicks;
        /**
         * Starts at -1 so that the first updateCamera counts as a new cut.
         */
        int lastCut = -1;
        int staleTicks;
        int lastServerTick = -1;
        boolean ownsCamera;
        boolean skipped;
        /**
         * Ensures sendSkip sends at most one Skip for each playback.
         */
        boolean skipSent;

        Playback(WelveniaNerakhStoryNetwork.Scene packet, Minecraft minecraft) {
            this.packet = packet;
            this.world = minecraft.level;
            // Keeps the starting age within 0 and the duration; an elapsed value of -5 becomes 0.
            this.age = Math.max(0, Math.min(packet.elapsed(), WelveniaNerakhStory.duration(packet.kind())));
            this.originalCamera = minecraft.getCameraEntity();
            this.originalPerspective = minecraft.options.getCameraType();
            this.camera = new Marker(EntityTypes.MARKER, world);
        }

        boolean matches(WelveniaNerakhStoryNetwork.Scene other) {
            return packet.bossUuid().equals(other.bossUuid()) && packet.serial() == other.serial();
        }

        void sendSkip() {
            Minecraft minecraft = Minecraft.getInstance();
            // Sends nothing for non-blocking kinds, after a level change, or with no player.
            if (skipSent || !WelveniaNerakhStory.blocking(packet.kind()) || minecraft.level != world || minecraft.player == null) return;
            skipSent = true;
            ClientPacketDistributor.sendToServer(new WelveniaNerakhStoryNetwork.Skip(packet.bossId(), packet.bossUuid(), packet.serial()));
        }

        void updateCamera() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != world) return;
            WelveniaNerakhStory.Shot shot = WelveniaNerakhStory.shot(packet.kind(), age);
            // The shot's orbit angle is added to the boss yaw stored in the packet.
            double yaw = Math.toRadians(packet.yaw() + shot.orbitDegrees());
            Vec3 target = new Vec3(packet.x(), packet.y() + shot.targetHeight(), packet.z());
            // Uses the game's facing vector (-sin, cos): with yaw 0, orbit 0 and distance 6, the
            // camera sits 6 blocks along +z, in front of a boss that faces +z.
            Vec3 desired = new Vec3(
                    packet.x() - Math.sin(yaw) * shot.distance(),
                    packet.y() + shot.height(),
                    packet.z() + Math.cos(yaw) * shot.distance());
            // Casts from the target out to the wanted spot against block colliders, ignoring
            // fluids.
            BlockHitResult hit = world.clip(new ClipContext(
                    target,
                    desired,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    camera));
            Vec3 position = desired;
            if (hit.getType() != HitResult.Type.MISS) {
                Vec3 back = hit.getLocation().subtract(target);
                // Too little room for the shot: fall back to the player's view.
                if (back.lengthSqr() < 39.0625) {
                    restoreCamera();
                    return;
                }
                // Otherwise the camera pulls back 0.25 blocks from the hit, toward the target.
                position = hit.getLocation().subtract(back.normalize().scale(0.25));
            }
            Vec3 direction = target.subtract(position);
            camera.setOldPosAndRot();
            camera.setPos(position.x, position.y, position.z);
            // Yaw and pitch point at the target: a direction of (0,0,1) gives yaw 0, and looking
            // upward gives a negative pitch.
            camera.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
            camera.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, Math.sqrt(direction.x * direction.x + direction.z * direction.z))));
            int cut = WelveniaNerakhStory.cut(packet.kind(), age);
            // The first call stores the old pose before the move. Storing it again here, on a
            // takeover or a new cut, makes old and new equal, so the view jumps instead of sliding
            // across the cut.
            if (!ownsCamera || lastCut != cut) camera.setOldPosAndRot();
            lastCut = cut;
            // First person is forced only on takeover; the saved perspective comes back in
            // restoreCamera.
            if (!ownsCamera) minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            minecraft.setCameraEntity(camera);
            ownsCamera = true;
        }

        void restoreCamera() {
            if (!ownsCamera) return;
            Minecraft minecraft = Minecraft.getInstance();
            // The camera is only reset while the marker still holds it; if the original entity is
            // gone or the level changed, it falls back to the player.
            if (minecraft.getCameraEntity() == camera) {
                minecraft.setCameraEntity(minecraft.level == world && originalCamera != null && !originalCamera.isRemoved()
                        ? originalCamera : minecraft.player);
                minecraft.options.setCameraType(originalPerspective);
            }
            ownsCamera = false;
        }

        void draw(GuiGraphicsExtractor graphics, float scene, boolean controlsVisible) {
            Minecraft minecraft = Minecraft.getInstance();
            int width = graphics.guiWidth();
            int height = graphics.guiHeight();
            if (controlsVisible) {
                // The letterbox bar is height/12 but at least 16; a height of 240 gives 20.
                int bar = Math.max(16, height / 12);
                graphics.fill(0, 0, width, bar, 0xFF06161D);
                graphics.fill(0, height - bar, width, height, 0xFF06161D);
                graphics.centeredText(minecraft.font, WelveniaText.text(Component.translatable("entity.welvenia.nerakh")), width / 2, bar + 10, 0xFFC4F5EE);
                int held = screen == null ? 0 : screen.spaceTicks;
                graphics.centeredText(minecraft.font, WelveniaText.text(Component.translatable(packet.kind() == 4
                        ? "story.welvenia.nerakh.defeat_skip" : "story.welvenia.nerakh.skip")), width / 2, height - bar + 5, 0xFF99C6CC);
                // The hold bar grows 80/12 px per tick; 6 ticks held draws 40 px.
                if (held > 0) {
                    graphics.fill(width / 2 - 40, height - 3,
                            width / 2 - 40 + Math.min(80, held * 80 / 12), height - 1, 0xFF56CDD7);
                }
            }
            // line is null between lines of dialogue, and then no box is drawn.
            WelveniaNerakhStory.Line line = WelveniaNerakhStory.line(packet.kind(), scene);
            if (line != null) {
                String full = Component.translatable(line.key()).getString();
                String visible = WelveniaNerakhStory.reveal(full, scene - line.fromTick());
                int boxWidth = Math.min(width - 24, 390);
                List<FormattedCharSequence> lines = minecraft.font.split(WelveniaText.text(WelveniaText.component(visible)), Math.max(40, boxWidth - 24));
                // The box is sized for the fully revealed line so it does not grow while typing.
                List<FormattedCharSequence> finalLines = minecraft.font.split(WelveniaText.text(WelveniaText.component(full)), Math.max(40, boxWidth - 24));
                // 27 makes room for the speaker name at y+7 and the text that starts at y+21.
                int boxHeight = 27 + finalLines.size() * minecraft.font.lineHeight;
                int x = (width - boxWidth) / 2;
                // The box sits 12 px above the lower bar, or 50 px from the bottom when no bars
                // are drawn.
                int bottom = height - (controlsVisible ? Math.max(16, height / 12) + 12 : 50);
                int y = bottom - boxHeight;
                graphics.fill(x, y, x + boxWidth, y + boxHeight, 0xDE071F27);
                graphics.fill(x, y, x + 2, y + boxHeight, 0xFF60C9CB);
                graphics.text(minecraft.font, WelveniaText.text(Component.translatable("story.welvenia.nerakh.speaker")), x + 12, y + 7, 0xFFCDF7EE);
                for (int i = 0; i < lines.size(); i++) {
                    graphics.text(minecraft.font, WelveniaText.text(lines.get(i)), x + 12, y + 21 + i * minecraft.font.lineHeight, 0xFFF0FAF8);
                }
            }
            if (packet.kind() == 4 && scene >= 86.0F) {
                int alpha = (int) (255 * WelveniaNerakhStory.envelope(scene, 86.0F, 116.0F, 6.0F));
                // The card's background uses three quarters of the text alpha; alpha 255 gives 191
                // in the top byte.
                graphics.fill(width / 2 - 100, height / 3 - 8, width / 2 + 100, height / 3 + 30,
                        (alpha * 3 / 4) << 24 | 0x071F27);
                graphics.centeredText(minecraft.font,
                        WelveniaText.text(Component.translatable("story.welvenia.nerakh.victory")),
                        width / 2, height / 3, (alpha << 24) | 0xCDF7EE);
                graphics.centeredText(minecraft.font,
                        WelveniaText.text(Component.translatable("entity.welvenia.nerakh")),
                        width / 2, height / 3 + 14, (alpha << 24) | 0xCDE5EA);
            }
            if (controlsVisible) {
                int fade = (int) (255 * WelveniaNerakhStory.fade(packet.kind(), scene));
                // Scene fades with a black overlay whose alpha is the fade value times 255; it is
                // only drawn when the controls are visible.
                if (fade > 0) graphics.fill(0, 0, width, height, fade << 24);
            }
        }
    }
}
