/*
 * Plays boss story scenes on the client from Scene packets. receive decides whether to start,
 * replace, end or refuse a playback, sending a skip vote when it refuses. The tick handler
 * advances the playback's age, syncs it with the boss entity, and stops it when the world, viewer,
 * boss, distance or duration no longer fit. Drawing goes through a GUI layer, or through a
 * full-screen CinematicScreen for blocking kinds. A single static Playback is shared by all
 * handlers. For blocking kinds it moves the view to a Marker camera, and stop, skip and the
 * screen's removed each hand that camera back.
 */
package org.welvenia.welvenia;

import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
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

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaAstralStoryClient {
    /**
     * The only playback, or null when none runs. Handlers copy it to a local first, because stop
     * and skip can change it during the call.
     */
    private static Playback active;

    private WelveniaAstralStoryClient() {}

    @SubscribeEvent
    public static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        // Every arriving Scene goes through receive on the client thread's handler, whatever its
        // kind.
        event.register(WelveniaAstralStoryNetwork.Scene.TYPE, (scene, context) -> receive(scene));
    }

    @SubscribeEvent
    public static void registerLayers(RegisterGuiLayersEvent event) {
        // The layer draws only when no screen of any kind is open and the playback has no
        // cinematic screen. That happens after a skip, or for a kind that never got a screen.
        event.registerAboveAll(
                Identifier.fromNamespaceAndPath("welvenia", "astral_story"),
                (graphics, ticks) -> {
                    Playback playback = active;
                    if (playback == null || playback.screen != null) return;

                    Minecraft minecraft = Minecraft.getInstance();
                    if (minecraft.gui.screen() != null) return;

                    // A skipped playback stays active until the server's end marker or a tick
                    // check stops it. Meanwhile only a waiting caption is shown, with defeat
                    // wording for kind 4.
                    if (playback.skipped) {
                        graphics.centeredText(
                                minecraft.font,
                                WelveniaText.text(Component.translatable(playback.packet.kind() == 4
                                        ? "story.welvenia.astral.defeat_wait"
                                        : "story.welvenia.astral.wait")),
                                graphics.guiWidth() / 2,
                                14,
                                0xffe0c9ff);
                        return;
                    }

                    // Kind 4 dialogue is drawn here at the whole-tick age, without bars or fade.
                    // Other kinds without a screen draw nothing.
                    if (playback.packet.kind() == 4) playback.draw(graphics, playback.age, false);
                });
    }

    @SubscribeEvent
    public static void hideHud(RenderGuiLayerEvent.Pre event) {
        Playback playback = active;
        if (playback != null && playback.screen != null && Minecraft.getInstance().gui.screen() == playback.screen) {
            event.setCanceled(true);
        }
    }

    public static boolean blocking() {
        Playback playback = active;
        // Also true for a skipped playback of a blocking kind. receive checks the same method on
        // the other story clients before it starts a scene.
        return playback != null && WelveniaAstralStory.blocking(playback.packet.kind());
    }

    static boolean cinematicVisible(Minecraft minecraft) {
        Playback playback = active;
        return playback != null
                && !playback.skipped
                && playback.screen != null
                && playback.world == minecraft.level
                && minecraft.gui.screen() == playback.screen;
    }

    /**
     * The order of checks matters. Invalid kinds and a missing world or player are ignored first.
     * Kind 0 is handled before the alive and spectator test, so a dead viewer still ends its
     * playback.
     */
    private static void receive(WelveniaAstralStoryNetwork.Scene packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!WelveniaAstralStory.valid(packet.kind()) || minecraft.level == null || minecraft.player == null) return;
        // Kind 0 is the end marker sent by WelveniaAstralStoryNetwork.stop. It ends playback only
        // for the same boss UUID and serial, and it never sends a skip vote.
        if (packet.kind() == 0) {
            if (active != null && active.matches(packet)) stop(false);
            return;
        }
        if (!minecraft.player.isAlive() || minecraft.player.isSpectator()) return;

        // If another story holds a blocking scene, a blocking packet is answered at once with a
        // skip vote and nothing is shown.
        if (WelveniaWrathStoryClient.blocking()
                || WelveniaNerakhStoryClient.blocking()
                || WelveniaEremiaStoryClient.blocking()
                || WelveniaLetheiaStoryClient.blocking()
                || WelveniaPrideStoryClient.blocking()
                || WelveniaEoranStoryClient.blocking()
                || WelveniaIveliaStoryClient.blocking()
                || WelveniaVaelithStoryClient.blocking()
                || WelveniaLucerinaStoryClient.blocking()
                || WelveniaDemonBossStoryClient.blocking()
                || WelveniaArteonStoryClient.blocking()) {
            if (WelveniaAstralStory.blocking(packet.kind())) {
                ClientPacketDistributor.sendToServer(new WelveniaAstralStoryNetwork.Skip(
                        packet.bossId(), packet.bossUuid(), packet.serial()));
            }
            return;
        }
        // A resend of the same boss UUID and serial keeps the running playback, so its age and
        // camera are not reset.
        if (active != null && active.matches(packet)) return;

        // Any different playback is ended with a skip vote before the new one takes its place.
        stop(true);
        Playback playback = new Playback(packet, minecraft);
        active = playback;
        if (WelveniaAstralStory.blocking(packet.kind())) {
            // The camera is placed before the screen opens, so the first cinematic frame already
            // shows the shot.
            playback.screen = new CinematicScreen(playback);
            playback.updateCamera();
            minecraft.gui.setScreen(playback.screen);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Playback playback = active;
        if (playback == null) return;
        Minecraft minecraft = Minecraft.getInstance();

        if (minecraft.level != playback.world || minecraft.player == null
                || !minecraft.player.isAlive() || minecraft.player.isSpectator()) {
            // No vote here. sendSkip would refuse anyway once the level has changed or the player
            // is gone.
            stop(false);
            return;
        }
        if (playback.screen != null && minecraft.gui.screen() != playback.screen) {
            stop(true);
            return;
        }

        Entity entity = playback.world.getEntity(playback.packet.bossId());
        if (WelveniaAstralStory.blocking(playback.packet.kind())) {
            // The entity id alone is not enough: the UUID must match too, in case the id now
            // belongs to another entity.
            if (entity instanceof WelveniaAstralEntity boss && boss.getUUID().equals(playback.packet.bossUuid())) {
                playback.missingTicks = 0;
                // A dead boss ends the scene, except for kind 4, which keeps playing after death.
                if (!boss.isAlive() && playback.packet.kind() != 4) {
                    stop(false);
                    return;
                }
                // The server's state counts only for the same serial. Scene 0 means the server has
                // finished. The age may jump forward to the boss's tick but never goes back.
                if (boss.getStorySerial() == playback.packet.serial()) {
                    if (boss.getStoryScene() == 0) {
                        stop(false);
                        return;
                    }
                    playback.age = Math.max(playback.age, boss.getStoryTick());
                }
            } else if (++playback.missingTicks > 20) {
                stop(true);
                return;
            }

            Vec3 viewer = minecraft.player.position();
            // The viewer must stay within 30 blocks of the scene origin. The squared distance is
            // compared with 900.
            if (viewer.distanceToSqr(new Vec3(playback.packet.x(), playback.packet.y(), playback.packet.z())) > 30 * 30) {
                stop(true);
                return;
            }
        }

        // The age advances after syncing. For example, with a boss tick of 50 the age is 51 after
        // this tick, and playback ends when the age reaches the kind's duration.
        playback.age++;
        if (playback.age >= WelveniaAstralStory.duration(playback.packet.kind())) {
            stop(false);
            return;
        }
        if (playback.screen != null) playback.updateCamera();
    }

    private static void stop(boolean sendSkip) {
        Playback playback = active;
        if (playback == null) return;
        // active is cleared first. Then, when setScreen(null) calls the screen's removed, it fails
        // its active check and only restores the camera, without a second vote or the skipped
        // flag.
        active = null;
        Minecraft minecraft = Minecraft.getInstance();
        if (sendSkip) playback.sendSkip();
        playback.restoreCamera();
        // The screen is closed only if it is still the open one and a world and player exist.
        // Otherwise the current screen is left alone.
        if (playback.screen != null && minecraft.gui.screen() == playback.screen && minecraft.level != null && minecraft.player != null) {
            minecraft.gui.setScreen(null);
        }
        playback.screen = null;
    }

    /**
     * Called once the skip keys have been held 12 ticks, or on a close request. The second call
     * and any call for a replaced playback do nothing. The screen reference is dropped before
     * closing, so removed does no more than restore the camera, and the playback stays active
     * showing the wait caption.
     */
    private static void skip(Playback playback) {
        if (active != playback || playback.skipped) return;
        playback.sendSkip();
        playback.skipped = true;
        playback.restoreCamera();
        CinematicScreen screen = playback.screen;
        playback.screen = null;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() == screen) minecraft.gui.setScreen(null);
    }

    /**
     * Holds the state of one scene. It remembers the view before the scene, so the camera can be
     * handed back.
     */
    private static final class Playback {
        final WelveniaAstralStoryNetwork.Scene packet;
        final ClientLevel world;
        final Entity originalCamera;
        final CameraType originalPerspective;
        /**
         * Created in the level but used only as the camera entity and as the entity of the clip
         * context.
         */
        final Marker camera;
        CinematicScreen screen;
        int age;
        /**
         * Counts consecutive ticks in which the boss could not be found. It is reset to 0 whenever
         * the boss is found.
         */
        int missingTicks;
        /**
         * Starts at -1, so the first cut always counts as a change.
         */
        int lastCut = -1;
        boolean ownsCamera;
        boolean skipped;
        /**
         * Ensures at most one skip vote per playback, however many of stop, skip and removed call
         * sendSkip.
         */
        boolean skipSent;

        Playback(WelveniaAstralStoryNetwork.Scene packet, Minecraft minecraft) {
            this.packet = packet;
            this.world = minecraft.level;
            // A late joiner starts mid-scene. elapsed is clamped to between 0 and the duration;
            // for example, 300 against a duration of 200 gives 200, which the next tick ends at
            // once.
            this.age = Math.max(0, Math.min(packet.elapsed(), WelveniaAstralStory.duration(packet.kind())));
            this.originalCamera = minecraft.getCameraEntity();
            this.originalPerspective = minecraft.options.getCameraType();
            this.camera = new Marker(EntityTypes.MARKER, world);
        }

        boolean matches(WelveniaAstralStoryNetwork.Scene other) {
            // The entity id is not compared. Identity is the boss UUID plus the serial.
            return packet.bossUuid().equals(other.bossUuid()) && packet.serial() == other.serial();
        }

        void sendSkip() {
            Minecraft minecraft = Minecraft.getInstance();
            // Only blocking kinds vote, and only while the viewer is still in the playback's
            // world.
            if (skipSent || !WelveniaAstralStory.blocking(packet.kind())
                    || minecraft.level != world || minecraft.player == null) return;
            skipSent = true;
            ClientPacketDistributor.sendToServer(new WelveniaAstralStoryNetwork.Skip(
                    packet.bossId(), packet.bossUuid(), packet.serial()));
        }

        /**
         * Orbits the camera around the scene origin. The orbit angle is the packet yaw plus the
         * shot's orbit degrees. With an angle of 0 the camera sits at z plus distance; with 90
         * degrees it sits at x minus distance.
         */
        void updateCamera() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != world) return;

            WelveniaAstralStory.Shot shot = WelveniaAstralStory.shot(packet.kind(), age);
            double angle = Math.toRadians(packet.yaw() + shot.orbitDegrees());
            Vec3 target = new Vec3(packet.x(), packet.y() + shot.targetHeight(), packet.z());
            Vec3 wanted = new Vec3(
                    packet.x() - Math.sin(angle) * shot.distance(),
                    packet.y() + shot.height(),
                    packet.z() + Math.cos(angle) * shot.distance());

            // Pull the camera in front of any block between it and the target.
            BlockHitResult hit = world.clip(new ClipContext(
                    target,
                    wanted,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    camera));
            Vec3 position = wanted;
            if (hit.getType() != HitResult.Type.MISS) {
                Vec3 away = hit.getLocation().subtract(target);
                // A wall closer than 1.5 blocks to the target would give an unusable view.
                // Instead, the player's view comes back for this tick, and the next update takes
                // over again as a fresh cut.
                if (away.lengthSqr() < 1.5 * 1.5) {
                    restoreCamera();
                    return;
                }
                // The camera is placed 0.25 blocks from the hit point, back toward the target, so
                // it stays out of the block face.
                position = hit.getLocation().subtract(away.normalize().scale(0.25));
            }

            Vec3 view = target.subtract(position);
            // Stores the old pose before the move, so rendering blends from last tick's pose to
            // this one.
            camera.setOldPosAndRot();
            camera.setPos(position.x, position.y, position.z);
            // The angles follow the entity convention: a yaw of 0 looks toward +z and negative
            // pitch looks up. For example, a view of (-1, 0, 0) gives atan2(1, 0), which is a yaw
            // of 90.
            camera.setYRot((float) Math.toDegrees(Math.atan2(-view.x, view.z)));
            camera.setXRot((float) -Math.toDegrees(Math.atan2(view.y, Math.sqrt(view.x * view.x + view.z * view.z))));

            int cut = WelveniaAstralStory.cut(packet.kind(), age);
            // On takeover or on a new cut, the old pose is set equal to the new one, so the view
            // jumps instead of sweeping across the cut.
            if (!ownsCamera || lastCut != cut) camera.setOldPosAndRot();
            lastCut = cut;
            // The perspective is changed only on takeover. originalPerspective was saved at
            // construction, and restoreCamera puts it back.
            if (!ownsCamera) minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            minecraft.setCameraEntity(camera);
            ownsCamera = true;
        }

        void restoreCamera() {
            if (!ownsCamera) return;
            Minecraft minecraft = Minecraft.getInstance();
            // The view is handed back only if the marker is still the camera, so a camera changed
            // elsewhere is not overwritten. If the original entity is gone or the world changed,
            // the view falls back to the player.
            if (minecraft.getCameraEntity() == camera) {
                Entity restored = minecraft.level == world && originalCamera != null && !originalCamera.isRemoved()
                        ? originalCamera
                        : minecraft.player;
                minecraft.setCameraEntity(restored);
                minecraft.options.setCameraType(originalPerspective);
            }
            // Cleared in every case, so the next updateCamera counts as a takeover.
            ownsCamera = false;
        }

        /**
         * time may be fractional for smooth text and fades. cinematic adds the bars, skip hint,
         * hold bar and fade.
         */
        void draw(GuiGraphicsExtractor graphics, float time, boolean cinematic) {
            Minecraft minecraft = Minecraft.getInstance();
            int width = graphics.guiWidth();
            int height = graphics.guiHeight();
            if (cinematic) {
                // For example, a GUI height of 240 gives bars 20 pixels tall; 16 pixels is the
                // minimum.
                int bar = Math.max(16, height / 12);
                graphics.fill(0, 0, width, bar, 0xff07121a);
                graphics.fill(0, height - bar, width, height, 0xff07121a);

                graphics.centeredText(
                        minecraft.font,
                        WelveniaText.text(Component.translatable("entity.welvenia.astral_sentinel")),
                        width / 2,
                        bar + 10,
                        0xffcae9e9);
                int hold = screen == null ? 0 : screen.spaceTicks;
                graphics.centeredText(
                        minecraft.font,
                        WelveniaText.text(Component.translatable(packet.kind() == 4
                                ? "story.welvenia.astral.defeat_skip"
                                : "story.welvenia.astral.skip")),
                        width / 2,
                        height - bar + 5,
                        0xff9fb8bd);
                // The hold bar fills 80 pixels over 12 ticks; 6 ticks of holding gives 40 pixels.
                if (hold > 0) {
                    graphics.fill(
                            width / 2 - 40,
                            height - 3,
                            width / 2 - 40 + Math.min(80, hold * 80 / 12),
                            height - 1,
                            0xff82d3de);
                }
            }

            WelveniaAstralStory.Line line = WelveniaAstralStory.line(packet.kind(), time);
            if (line != null) {
                String full = Component.translatable(line.key()).getString();
                String shown = WelveniaAstralStory.reveal(full, time - line.fromTick());
                int boxWidth = Math.min(width - 24, 390);
                List<FormattedCharSequence> lines = minecraft.font.split(
                        WelveniaText.text(WelveniaText.component(shown)), Math.max(40, boxWidth - 24));
                // The box height comes from the full line, so the box does not grow while the text
                // reveals. For example, 3 wrapped lines at a line height of 9 give 27 plus 27,
                // which is 54.
                int totalLines = minecraft.font.split(
                        WelveniaText.text(WelveniaText.component(full)), Math.max(40, boxWidth - 24)).size();
                int boxHeight = 27 + totalLines * minecraft.font.lineHeight;
                int x = (width - boxWidth) / 2;
                // The box sits 12 pixels above the bottom bar, or 50 pixels above the bottom edge
                // when drawn without the cinematic screen.
                int y = height - (cinematic ? Math.max(16, height / 12) + 12 : 50) - boxHeight;
                graphics.fill(x, y, x + boxWidth, y + boxHeight, 0xde0b1821);
                graphics.fill(x, y, x + 2, y + boxHeight, 0xff9acbd1);
                graphics.text(
                        minecraft.font,
                        WelveniaText.text(Component.translatable("story.welvenia.astral.speaker")),
                        x + 12,
                        y + 7,
                        0xffc5e9e5);
                for (int i = 0; i < lines.size(); i++) {
                    graphics.text(
                            minecraft.font,
                            WelveniaText.text(lines.get(i)),
                            x + 12,
                            y + 21 + i * minecraft.font.lineHeight,
                            0xfff7edf5);
                }
            }

            // From tick 118 on, kind 4 shows a victory card with envelope-driven alpha. The card's
            // background uses three quarters of that alpha; for example, 255 gives 191.
            if (packet.kind() == 4 && time >= 118) {
                int alpha = (int) (255 * WelveniaAstralStory.envelope(time, 118, 154, 6));
                graphics.fill(width / 2 - 100, height / 3 - 8, width / 2 + 100, height / 3 + 30,
                        alpha * 3 / 4 << 24 | 0x0b1a23);
                graphics.centeredText(minecraft.font, WelveniaText.text(Component.translatable("story.welvenia.astral.victory")),
                        width / 2, height / 3, alpha << 24 | 0x00c5e9e5);
                graphics.centeredText(minecraft.font,
                        WelveniaText.text(Component.translatable("entity.welvenia.astral_sentinel")), width / 2,
                        height / 3 + 14, alpha << 24 | 0x00e8d9e8);
            }

            if (cinematic) {
                int fade = (int) (255 * WelveniaAstralStory.fade(packet.kind(), time));
                // A black overlay whose alpha is the fade value. It is drawn only in cinematic
                // mode.
                if (fade > 0) graphics.fill(0, 0, width, height, fade << 24);
            }
        }
    }

    /**
     * A non-pausing screen without a background. It swallows every key, so no other key binding
     * acts while the scene plays.
     */
    private static final class CinematicScreen extends Screen {
        final Playback playback;
        boolean spaceHeld;
        boolean escapeHeld;
        int spaceTicks;

        CinematicScreen(Playback playback) {
            super(Component.translatable("entity.welvenia.astral_sentinel"));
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
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            // Draws at the age plus the partial tick for smooth motion. The time is capped at the
            // duration.
            playback.draw(graphics,
                    Math.min(WelveniaAstralStory.duration(playback.packet.kind()), playback.age + delta),
                    true);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            if (event.key() == InputConstants.KEY_SPACE) {
                spaceHeld = true;
                return true;
            }
            if (event.isEscape()) {
                escapeHeld = true;
                return true;
            }
            return true;
        }

        @Override
        public boolean keyReleased(KeyEvent event) {
            if (event.key() == InputConstants.KEY_SPACE) spaceHeld = false;
            if (event.isEscape()) escapeHeld = false;
            if (!spaceHeld && !escapeHeld) spaceTicks = 0;
            return true;
        }

        @Override
        public void tick() {
            // Counts ticks while Space or Escape is held. The count resets only when both are
            // released, and reaching 12 skips the scene.
            if ((spaceHeld || escapeHeld) && ++spaceTicks >= 12) WelveniaAstralStoryClient.skip(playback);
        }

        @Override
        public void onClose() {
            // Any request to close the screen counts as a skip.
            WelveniaAstralStoryClient.skip(playback);
        }

        @Override
        public void removed() {
            // Runs whenever the screen leaves. If it leaves while it is still the current
            // playback's screen, closed by something other than stop or skip, that counts as a
            // skip with a vote.
            playback.restoreCamera();
            if (active == playback && playback.screen == this) {
                playback.sendSkip();
                playback.skipped = true;
                playback.screen = null;
            }
        }
    }
}
