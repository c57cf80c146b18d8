/*
 * Plays a boss story scene for Eremia on the client from Scene packets sent by the server, holding
 * at most one playback at a time in the static field active. receive validates a packet and builds
 * a Playback; blocking kinds also open a CinematicScreen and move the view to a Marker that orbits
 * the packet position. Each client tick syncs the playback age with the boss entity's story tick
 * and serial, and ends the scene on timeouts, distance, world change or death. stop, skip and the
 * screen's removed hook all restore the camera, and may send a Skip packet back to the server.
 * When no cinematic screen is up, a GUI layer draws the wait text or the kind 4 dialogue.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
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
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaEremiaStoryClient {
    /**
     * The one playback in progress, or null. receive, tick, stop, skip and the screen's removed
     * hook all read and change it.
     */
    private static Playback active;

    private WelveniaEremiaStoryClient() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        event.register(WelveniaEremiaStoryNetwork.Scene.TYPE, (payload, context) -> receive(payload));
    }

    @SubscribeEvent
    public static void registerLayers(RegisterGuiLayersEvent event) {
        // Draws nothing while the cinematic screen is up, since that screen draws itself, or while
        // any other screen is open. After a skip it shows a wait line until the scene ends. A kind
        // 4 scene with no screen gets its dialogue here, timed by the whole-tick age and without
        // letterbox.
        event.registerAboveAll(Identifier.fromNamespaceAndPath("welvenia", "eremia_story"), (graphics, deltaTracker) -> {
            if (active == null || active.screen != null) {
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.gui.screen() != null) {
                return;
            }
            if (active.skipped) {
                graphics.centeredText(minecraft.font, WelveniaText.text(active.packet.kind() == 4
                        ? Component.translatable("story.welvenia.eremia.defeat_wait")
                        : Component.translatable("story.welvenia.eremia.wait")), graphics.guiWidth() / 2, 14, 0xFFE8DCC2);
            } else if (active.packet.kind() == 4) {
                active.draw(graphics, active.age, false);
            }
        });
    }

    @SubscribeEvent
    public static void hideHud(RenderGuiLayerEvent.Pre event) {
        // Cancels every HUD layer for as long as this playback's cinematic screen is the open
        // screen.
        if (active != null && active.screen != null && Minecraft.getInstance().gui.screen() == active.screen) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideHands(RenderHandEvent event) {
        // The view is a marker entity in first person, so the held item and hands are hidden for
        // the whole cinematic.
        if (cinematicVisible(Minecraft.getInstance())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideViewerBody(RenderLivingEvent.Pre<?, ?, ?> event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only the local player's avatar is hidden, matched by entity id, so other players and
        // mobs still render in the shot.
        if (cinematicVisible(minecraft) && minecraft.player != null
                && event.getRenderState() instanceof AvatarRenderState state
                && state.id == minecraft.player.getId()) {
            event.setCanceled(true);
        }
    }

    /** Returns whether the active scene is one that blocks the player. */
    public static boolean blocking() {
        // receive checks the same method on the other story clients, so only one blocking story
        // runs at a time.
        return active != null && WelveniaEremiaStory.blocking(active.packet.kind());
    }

    static boolean cinematicVisible(Minecraft minecraft) {
        // True only while the scene has not been skipped, its screen is the open screen, and the
        // client is still in the level where it started.
        return active != null && !active.skipped && active.screen != null && active.world == minecraft.level
                && minecraft.gui.screen() == active.screen;
    }

    private static void receive(WelveniaEremiaStoryNetwork.Scene packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // Bad packets are dropped before any state changes: unknown kinds, no level or player, or
        // non-finite position or yaw.
        if (!WelveniaEremiaStory.valid(packet.kind()) || minecraft.level == null || minecraft.player == null
                || !Double.isFinite(packet.x()) || !Double.isFinite(packet.y()) || !Double.isFinite(packet.z())
                || !Float.isFinite(packet.yaw())) {
            return;
        }
        // Kind 0 is an end signal. It stops only the playback with the same boss UUID and serial,
        // and sends no Skip back.
        if (packet.kind() == 0) {
            if (active != null && active.matches(packet)) {
                stop(false);
            }
            return;
        }
        // A dead or spectating player does not start new scenes.
        if (!minecraft.player.isAlive() || minecraft.player.isSpectator()) {
            return;
        }
        // Another story's blocking cinematic takes precedence. For a blocking kind, the server
        // gets an immediate Skip for this boss and serial, so this scene is declined rather than
        // left waiting.
        if (WelveniaNerakhStoryClient.blocking() || WelveniaWrathStoryClient.blocking()
                || WelveniaAstralStoryClient.blocking() || WelveniaLetheiaStoryClient.blocking()
                || WelveniaPrideStoryClient.blocking() || WelveniaEoranStoryClient.blocking()
                || WelveniaIveliaStoryClient.blocking() || WelveniaVaelithStoryClient.blocking()
                || WelveniaLucerinaStoryClient.blocking() || WelveniaDemonBossStoryClient.blocking()
                || WelveniaArteonStoryClient.blocking()) {
            if (WelveniaEremiaStory.blocking(packet.kind())) {
                ClientPacketDistributor.sendToServer(new WelveniaEremiaStoryNetwork.Skip(
                        packet.bossId(), packet.bossUuid(), packet.serial()));
            }
            return;
        }
        // A repeated packet with the same UUID and serial leaves the running playback as it is
        // instead of restarting it.
        if (active != null && active.matches(packet)) {
            return;
        }
        // Any earlier playback is ended, and the server told, before the new one is installed.
        stop(true);
        Playback playback = new Playback(packet, minecraft);
        active = playback;
        // The camera is placed before the screen opens, so the first cinematic frame already shows
        // the shot.
        if (WelveniaEremiaStory.blocking(packet.kind())) {
            playback.screen = new CinematicScreen(playback);
            playback.updateCamera();
            minecraft.gui.setScreen(playback.screen);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // The field is copied locally because stop clears active partway through this method.
        Playback current = active;
        if (current == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != current.world || minecraft.player == null || !minecraft.player.isAlive()
                || minecraft.player.isSpectator()) {
            stop(false);
            return;
        }
        // If some other screen has replaced the cinematic, the player has left it, so the scene
        // ends and the server is notified.
        if (current.screen != null && minecraft.gui.screen() != current.screen) {
            stop(true);
            return;
        }
        Entity linked = current.world.getEntity(current.packet.bossId());
        // For blocking kinds the boss entity is the clock. It must match both the entity id and
        // the UUID. A dead boss ends the scene except in kind 4, and story scene 0 on the entity
        // means the server has finished.
        if (WelveniaEremiaStory.blocking(current.packet.kind())) {
            if (linked instanceof WelveniaEremiaEntity eremia && eremia.getUUID().equals(current.packet.bossUuid())) {
                current.missingTicks = 0;
                if (!eremia.isAlive() && current.packet.kind() != 4) {
                    stop(false);
                    return;
                }
                if (eremia.getStorySerial() == current.packet.serial()) {
                    current.mismatchedTicks = 0;
                    if (eremia.getStoryScene() == 0) {
                        stop(false);
                        return;
                    }
                    int serverTick = eremia.getStoryTick();
                    // staleTicks counts the ticks in a row in which the server tick did not move.
                    // For example, a boss stuck at tick 100 for 241 client ticks ends the scene
                    // below.
                    current.staleTicks = serverTick == current.lastServerTick ? current.staleTicks + 1 : 0;
                    current.lastServerTick = serverTick;
                    current.age = serverTick;
                } else if (++current.mismatchedTicks > 20) {
                    stop(true);
                    return;
                }
            } else if (++current.missingTicks > 20) {
                stop(true);
                return;
            }
            // The distance is compared squared, so a player more than 48 blocks (2304 squared)
            // from the scene origin drops out.
            if (minecraft.player.position().distanceToSqr(current.packet.x(), current.packet.y(), current.packet.z()) > 48.0 * 48.0) {
                stop(true);
                return;
            }
        }

        // While the boss entity is missing, the age advances locally so the scene keeps time.
        // Otherwise the age comes from the server tick set above.
        if (current.missingTicks > 0) {
            current.age++;
        }
        if (current.staleTicks > 240) {
            stop(true);
            return;
        }
        // Reaching the kind's duration is a normal finish, so no Skip is sent.
        if (current.age >= WelveniaEremiaStory.duration(current.packet.kind())) {
            stop(false);
            return;
        }
        if (current.screen != null) {
            current.updateCamera();
        }
    }

    /**
     * active is cleared first. When setScreen(null) triggers CinematicScreen.removed, its active
     * == playback check then fails, so it does not send a second Skip or mark the playback
     * skipped.
     */
    private static void stop(boolean notifyServer) {
        Playback current = active;
        if (current == null) {
            return;
        }
        active = null;
        Minecraft minecraft = Minecraft.getInstance();
        if (notifyServer) {
            current.sendSkip();
        }
        current.restoreCamera();
        // The screen is closed only if it is still the open one, so a screen the player has since
        // opened is left alone.
        if (current.screen != null && minecraft.gui.screen() == current.screen && minecraft.level != null
                && minecraft.player != null) {
            minecraft.gui.setScreen(null);
        }
        current.screen = null;
    }

    /**
     * A skip keeps the playback active with skipped set, so tick keeps following the boss and the
     * HUD layer shows the wait text until the server ends the scene.
     */
    private static void skip(Playback playback) {
        if (active != playback || playback.skipped) {
            return;
        }
        playback.sendSkip();
        playback.skipped = true;
        playback.restoreCamera();
        Screen screen = playback.screen;
        // screen is cleared before setScreen(null). removed then sees playback.screen != this and
        // does not repeat the skip.
        playback.screen = null;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() == screen) {
            minecraft.gui.setScreen(null);
        }
    }

    private static final class Playback {
        final WelveniaEremiaStoryNetwork.Scene packet;
        final ClientLevel world;
        /**
         * The view entity and perspective in use when the scene began, put back by restoreCamera.
         */
        final Entity originalCamera;
        final CameraType originalPerspective;
        final Marker camera;
        CinematicScreen screen;
        int age;
        int missingTicks;
        int mismatchedTicks;
        /**
         * -1 means no shot has been placed yet, so the first updateCamera snaps instead of
         * interpolating.
         */
        int lastCut = -1;
        int staleTicks;
        int lastServerTick = -1;
        /**
         * Set once the marker is the camera entity. restoreCamera does nothing while it is false.
         */
        boolean ownsCamera;
        boolean skipped;
        /**
         * Ensures at most one Skip packet is sent per playback, whatever mix of stop, skip and
         * removed runs.
         */
        boolean skipSent;

        Playback(WelveniaEremiaStoryNetwork.Scene packet, Minecraft minecraft) {
            this.packet = packet;
            this.world = minecraft.level;
            // A late joiner starts at the server's elapsed time, clamped to 0 through duration.
            // For example, elapsed 300 with duration 200 gives 200, and the next tick ends the
            // scene.
            this.age = Math.max(0, Math.min(packet.elapsed(), WelveniaEremiaStory.duration(packet.kind())));
            this.originalCamera = minecraft.getCameraEntity();
            this.originalPerspective = minecraft.options.getCameraType();
            this.camera = new Marker(EntityTypes.MARKER, world);
        }

        boolean matches(WelveniaEremiaStoryNetwork.Scene other) {
            // Identity is boss UUID plus serial, not the entity id, which may differ for the same
            // boss.
            return packet.bossUuid().equals(other.bossUuid()) && packet.serial() == other.serial();
        }

        void sendSkip() {
            Minecraft minecraft = Minecraft.getInstance();
            // Only blocking kinds answer the server, and only once, while the same level and a
            // player exist.
            if (skipSent || !WelveniaEremiaStory.blocking(packet.kind()) || minecraft.level != world
                    || minecraft.player == null) {
                return;
            }
            skipSent = true;
            ClientPacketDistributor.sendToServer(new WelveniaEremiaStoryNetwork.Skip(
                    packet.bossId(), packet.bossUuid(), packet.serial()));
        }

        void updateCamera() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != world) {
                return;
            }
            WelveniaEremiaStory.Shot shot = WelveniaEremiaStory.shot(packet.kind(), age);
            // The camera orbits the target at shot.distance from it. For example, yaw 0, orbit 0
            // and distance 6 put it 6 blocks toward +z of the target at shot.height, looking back
            // toward it.
            double angle = Math.toRadians(packet.yaw() + shot.orbitDegrees());
            Vec3 look = new Vec3(packet.x(), packet.y() + shot.targetHeight(), packet.z());
            Vec3 ideal = new Vec3(
                    packet.x() - Math.sin(angle) * shot.distance(),
                    packet.y() + shot.height(),
                    packet.z() + Math.cos(angle) * shot.distance());
            // A ray from the look target toward the ideal spot finds blocks in the way. On a hit,
            // the camera sits 0.25 blocks in front of the hit point. The fallback threshold 4.6225
            // is 2.15 squared.
            BlockHitResult clip = world.clip(new ClipContext(look, ideal,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera));
            Vec3 position = ideal;
            if (clip.getType() != HitResult.Type.MISS) {
                Vec3 away = clip.getLocation().subtract(look);
                // Too little room between the target and the obstruction: fall back to the player's view.
                if (away.lengthSqr() < 4.6225D) {
                    restoreCamera();
                    return;
                }
                position = clip.getLocation().subtract(away.normalize().scale(0.25D));
            }
            Vec3 direction = look.subtract(position);
            // Saving the old pose first lets the renderer interpolate from the last tick's spot to
            // the new one.
            camera.setOldPosAndRot();
            camera.setPos(position.x, position.y, position.z);
            // The yaw is atan2(-dx, dz) in Minecraft's convention, and the pitch is the negated
            // elevation angle toward the target.
            camera.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
            camera.setXRot((float) -Math.toDegrees(Math.atan2(direction.y,
                    Math.sqrt(direction.x * direction.x + direction.z * direction.z))));
            int cut = WelveniaEremiaStory.cut(packet.kind(), age);
            // On the first install or a new cut index, old and current pose are made equal, so the
            // frame jumps to the new shot instead of sliding across the cut.
            if (!ownsCamera || lastCut != cut) {
                camera.setOldPosAndRot();
            }
            lastCut = cut;
            // First person is forced only on install, so the view is from the marker itself. The
            // perspective the player had is kept in originalPerspective.
            if (!ownsCamera) {
                minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            }
            minecraft.setCameraEntity(camera);
            ownsCamera = true;
        }

        void restoreCamera() {
            if (!ownsCamera) {
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            // The view is restored only if the marker is still the camera. If the original entity
            // is gone or the level changed, the local player is used instead.
            if (minecraft.getCameraEntity() == camera) {
                Entity restored = minecraft.level == world && originalCamera != null && !originalCamera.isRemoved()
                        ? originalCamera : minecraft.player;
                minecraft.setCameraEntity(restored);
                minecraft.options.setCameraType(originalPerspective);
            }
            ownsCamera = false;
        }

        /**
         * dialogueTime is in ticks and may be fractional. The cinematic flag adds letterbox bars,
         * the title, the skip hint, the hold progress bar and the fade.
         */
        void draw(GuiGraphicsExtractor graphics, float dialogueTime, boolean cinematic) {
            Minecraft minecraft = Minecraft.getInstance();
            int width = graphics.guiWidth();
            int height = graphics.guiHeight();
            if (cinematic) {
                // The bar height is one twelfth of the screen but at least 16. For example, a
                // 240-high screen gives 20.
                int band = Math.max(16, height / 12);
                graphics.fill(0, 0, width, band, 0xFF151C20);
                graphics.fill(0, height - band, width, height, 0xFF151C20);
                graphics.centeredText(minecraft.font, WelveniaText.text(Component.translatable("entity.welvenia.eremia")),
                        width / 2, Math.max(2, (band - minecraft.font.lineHeight) / 2), 0xFFEFE5C9);
                int spaceProgress = screen == null ? 0 : screen.spaceTicks;
                graphics.centeredText(minecraft.font, WelveniaText.text(packet.kind() == 4
                        ? Component.translatable("story.welvenia.eremia.defeat_skip")
                        : Component.translatable("story.welvenia.eremia.skip")),
                        width / 2, height - band + 5, 0xFFBCBCA7);
                if (spaceProgress > 0) {
                    // The hold bar is 80 pixels wide and fills over 12 ticks. For example,
                    // spaceTicks 6 gives 40 pixels, and it never exceeds 80.
                    graphics.fill(width / 2 - 40, height - 3,
                            width / 2 - 40 + Math.min(80, spaceProgress * 80 / 12),
                            height - 1, 0xFF92D9C2);
                }
            }

            WelveniaEremiaStory.Line line = WelveniaEremiaStory.line(packet.kind(), dialogueTime);
            if (line != null) {
                String sourceText = Component.translatable(line.key()).getString();
                // reveal shows part of the line, based on the ticks since it began. The box height
                // comes from the full text, so the box does not grow as letters appear.
                String shown = WelveniaEremiaStory.reveal(sourceText,
                        dialogueTime - line.fromTick());
                int boxWidth = Math.min(width - 24, 390);
                List<FormattedCharSequence> lines = minecraft.font.split(WelveniaText.text(WelveniaText.component(shown)), Math.max(40, boxWidth - 24));
                int fullLines = minecraft.font.split(WelveniaText.text(WelveniaText.component(sourceText)), Math.max(40, boxWidth - 24)).size();
                // For example, three wrapped lines with a line height of 9 give a box 27 + 27 = 54
                // pixels tall.
                int boxHeight = 27 + fullLines * minecraft.font.lineHeight;
                int x = (width - boxWidth) / 2;
                // The box sits 12 pixels above the bottom bar, or 50 pixels from the bottom when
                // there is no letterbox.
                int y = height - (cinematic ? Math.max(16, height / 12) + 12 : 50) - boxHeight;
                graphics.fill(x, y, x + boxWidth, y + boxHeight, 0xE0142024);
                graphics.fill(x, y, x + 2, y + boxHeight, 0xFFC7B987);
                graphics.text(minecraft.font, WelveniaText.text(Component.translatable("story.welvenia.eremia.speaker")),
                        x + 12, y + 7, 0xFFEFE5C9);
                for (int i = 0; i < lines.size(); i++) {
                    graphics.text(minecraft.font, WelveniaText.text(lines.get(i)), x + 12,
                            y + 21 + i * minecraft.font.lineHeight, 0xFFF0FAF8);
                }
            }

            // The kind 4 victory banner appears from tick 86, faded in and out by envelope. The
            // alpha goes in the top byte; at full alpha the backdrop gets 191 and the text 255.
            if (packet.kind() == 4 && dialogueTime >= 86) {
                float alpha = WelveniaEremiaStory.envelope(dialogueTime, 86, 116, 6);
                int strength = (int) (255 * alpha);
                graphics.fill(width / 2 - 100, height / 3 - 8, width / 2 + 100, height / 3 + 30,
                        strength * 3 / 4 << 24 | 0x142024);
                graphics.centeredText(minecraft.font, WelveniaText.text(Component.translatable("story.welvenia.eremia.victory")),
                        width / 2, height / 3, strength << 24 | 0xEFE5C9);
                graphics.centeredText(minecraft.font, WelveniaText.text(Component.translatable("entity.welvenia.eremia")),
                        width / 2, height / 3 + 14, strength << 24 | 0xDCE8DC);
            }

            if (cinematic) {
                // The black overlay's opacity follows fade for this kind and time. An alpha of 0
                // skips the fill.
                int fade = (int) (255 * WelveniaEremiaStory.fade(packet.kind(), dialogueTime));
                if (fade > 0) {
                    graphics.fill(0, 0, width, height, fade << 24);
                }
            }
        }
    }

    /**
     * A non-pausing, in-game screen that covers the cinematic. It takes keyboard input and turns a
     * 12-tick hold of space or escape into a skip.
     */
    private static final class CinematicScreen extends Screen {
        final Playback playback;
        boolean spaceHeld;
        boolean escapeHeld;
        int spaceTicks;

        CinematicScreen(Playback playback) {
            super(Component.translatable("entity.welvenia.eremia"));
            this.playback = playback;
        }

        public boolean isPauseScreen() {
            return false;
        }

        public boolean isInGameUi() {
            return true;
        }

        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
            // The partial tick is added to the age so text reveal and fades move smoothly between
            // ticks, capped at the duration.
            playback.draw(graphics, Math.min(WelveniaEremiaStory.duration(playback.packet.kind()),
                    playback.age + tickDelta), true);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            if (event.key() == GLFW.GLFW_KEY_SPACE) {
                spaceHeld = true;
                return true;
            }
            if (event.isEscape()) {
                escapeHeld = true;
                return true;
            }
            // Every other key is also reported as handled, so key presses do not pass on while the
            // cinematic is open.
            return true;
        }

        @Override
        public boolean keyReleased(KeyEvent event) {
            if (event.key() == GLFW.GLFW_KEY_SPACE) {
                spaceHeld = false;
            }
            if (event.isEscape()) {
                escapeHeld = false;
            }
            // The hold counter resets only once both space and escape are up.
            if (!spaceHeld && !escapeHeld) {
                spaceTicks = 0;
            }
            return true;
        }

        public void tick() {
            if (spaceHeld || escapeHeld) {
                spaceTicks++;
                // After 12 held ticks, skip closes this screen, so the count does not keep
                // climbing.
                if (spaceTicks >= 12) {
                    skip(playback);
                }
            }
        }

        @Override
        public void onClose() {
            // Any close request counts as a skip.
            skip(playback);
        }

        @Override
        public void removed() {
            // Runs however the screen leaves, including when stop or skip close it. When another
            // screen replaced it, the playback is still active and still points here, so this is
            // treated as a skip.
            playback.restoreCamera();
            if (active == playback && playback.screen == this) {
                playback.sendSkip();
                playback.skipped = true;
                playback.screen = null;
            }
        }
    }
}
