/*
 * Plays a server-driven boss cutscene on the client, one at a time, held in the static field
 * active. A Scene packet reaches receive, which builds a Playback. For blocking kinds it also
 * opens a CinematicScreen and moves the view to a marker entity that orbits the scene origin. Each
 * client tick advances the playback's age, keeps it in step with the boss entity's story tick, and
 * ends it on a world change, death, a lost screen, a missing boss, leaving range or reaching the
 * duration. A skip sends at most one Skip packet and restores the camera, after which a GUI layer
 * shows waiting text until the server stops the scene.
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
public final class WelveniaWrathStoryClient {
    /**
     * The only running playback, or null. Handlers copy it into a local before use, and only
     * receive and stop assign it.
     */
    private static Playback active;

    private WelveniaWrathStoryClient() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        // Every incoming Scene goes to receive; the context is not used.
        event.register(WelveniaWrathStoryNetwork.Scene.TYPE, (scene, context) -> receive(scene));
    }

    @SubscribeEvent
    public static void registerLayers(RegisterGuiLayersEvent event) {
        // Draws only when the playback has no cinematic screen: after a skip it shows the wait
        // text, and an unskipped kind 4 gets its subtitles without menu bars.
        event.registerAboveAll(Identifier.fromNamespaceAndPath("welvenia", "wrath_story"), (graphics, tick) -> {
            Playback playback = active;
            if (playback == null || playback.screen != null) {
                return;
            }
            Minecraft client = Minecraft.getInstance();
            // Any open screen, ours or another menu, hides this overlay.
            if (client.gui.screen() != null) {
                return;
            }
            if (playback.skipped) {
                graphics.centeredText(client.font,
                        WelveniaText.text(Component.translatable(
                                playback.packet.kind() == 4
                                        ? "story.welvenia.wrath.defeat_wait"
                                        : "story.welvenia.wrath.wait")),
                        graphics.guiWidth() / 2, 14, 0xFFE0C9FF
                );
            } else if (playback.packet.kind() == 4) {
                // The age is passed without a partial tick, so the text reveal here moves in whole
                // ticks, unlike the screen, which adds partialTick.
                playback.draw(graphics, playback.age, false);
            }
        });
    }

    @SubscribeEvent
    public static void hideHud(RenderGuiLayerEvent.Pre event) {
        // Cancels the pre-render of every GUI layer while our cinematic screen is the open one,
        // which hides the HUD behind it.
        Playback playback = active;
        if (playback != null && playback.screen != null && Minecraft.getInstance().gui.screen() == playback.screen) {
            event.setCanceled(true);
        }
    }

    /**
     * Stays true after a skip, because skip leaves active set until stop runs.
     */
    public static boolean blocking() {
        return active != null && WelveniaWrathStory.blocking(active.packet.kind());
    }

    /**
     * False once the playback is skipped, the level has changed, or another screen has replaced
     * the cinematic.
     */
    static boolean cinematicVisible(Minecraft client) {
        Playback playback = active;
        return playback != null && !playback.skipped && playback.screen != null
                && playback.world == client.level && client.gui.screen() == playback.screen;
    }

    private static void receive(WelveniaWrathStoryNetwork.Scene scene) {
        Minecraft client = Minecraft.getInstance();
        if (!WelveniaWrathStory.valid(scene.kind()) || client.level == null || client.player == null) {
            return;
        }
        // Kind 0 is the stop message from WelveniaWrathStoryNetwork.stop. It ends only a playback
        // with the same boss UUID and serial, and sends no Skip because the server already ended
        // the scene.
        if (scene.kind() == 0) {
            if (active != null && active.matches(scene)) {
                stop(false);
            }
            return;
        }
        if (!client.player.isAlive() || client.player.isSpectator()) {
            return;
        }
        // When another story client is blocking, this scene is not shown. A blocking kind still
        // casts this player's skip vote at once.
        if (WelveniaAstralStoryClient.blocking() || WelveniaLetheiaStoryClient.blocking()
                || WelveniaPrideStoryClient.blocking()
                || WelveniaEoranStoryClient.blocking()
                || WelveniaEremiaStoryClient.blocking()
                || WelveniaIveliaStoryClient.blocking()
                || WelveniaVaelithStoryClient.blocking()
                || WelveniaLucerinaStoryClient.blocking()
                || WelveniaDemonBossStoryClient.blocking()
                || WelveniaArteonStoryClient.blocking()) {
            if (WelveniaWrathStory.blocking(scene.kind())) {
                ClientPacketDistributor.sendToServer(new WelveniaWrathStoryNetwork.Skip(
                        scene.bossId(), scene.bossUuid(), scene.serial()));
            }
            return;
        }
        // A repeat of the scene that is already playing is ignored, so its age and camera carry
        // on.
        if (active != null && active.matches(scene)) {
            return;
        }
        // Any other running playback ends with a skip before the new one replaces it.
        stop(true);
        Playback playback = new Playback(scene, client);
        active = playback;
        if (WelveniaWrathStory.blocking(scene.kind())) {
            // The camera is placed before the screen opens, so the marker is already in position
            // and ownsCamera is set when rendering starts.
            playback.screen = new CinematicScreen(playback);
            playback.updateCamera();
            client.gui.setScreen(playback.screen);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Playback playback = active;
        if (playback == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // A world change, death or spectator mode ends the scene without a skip vote.
        if (client.level != playback.world || client.player == null
                || !client.player.isAlive() || client.player.isSpectator()) {
            stop(false);
            return;
        }
        // If something has replaced our screen, the scene ends and counts as skipped.
        if (playback.screen != null && client.gui.screen() != playback.screen) {
            stop(true);
            return;
        }
        // The network id may point at another entity, so the UUID is checked before it is trusted.
        Entity entity = playback.world.getEntity(playback.packet.bossId());
        if (WelveniaWrathStory.blocking(playback.packet.kind())) {
            if (entity instanceof WelveniaWrathEntity wrath
                    && wrath.getUUID().equals(playback.packet.bossUuid())) {
                playback.missingTicks = 0;
                // Kind 4 plays on after the boss dies; every other blocking kind ends with it.
                if (!wrath.isAlive() && playback.packet.kind() != 4) {
                    stop(false);
                    return;
                }
                // With a matching serial, scene 0 means the server has ended the story. Otherwise
                // age never falls behind the server: client age 40 and boss tick 45 gives 45, then
                // 46 after the increment below.
                if (wrath.getStorySerial() == playback.packet.serial()) {
                    if (wrath.getStoryScene() == 0) {
                        stop(false);
                        return;
                    }
                    playback.age = Math.max(playback.age, wrath.getStoryTick());
                }
            } else if (++playback.missingTicks > 20) {
                stop(true);
                return;
            }
            // Squared distance is compared with 2304, so moving more than 48 blocks from the scene
            // origin ends it. The server's Skip handler and playerLocked use the same 48-block
            // radius.
            if (client.player.position().distanceToSqr(new Vec3(
                    playback.packet.x(), playback.packet.y(), playback.packet.z())) > 48 * 48) {
                stop(true);
                return;
            }
        }
        playback.age++;
        // At age equal to the duration the scene ends normally, without a Skip.
        if (playback.age >= WelveniaWrathStory.duration(playback.packet.kind())) {
            stop(false);
            return;
        }
        if (playback.screen != null) {
            playback.updateCamera();
        }
    }

    /**
     * Clears active before closing the screen, so CinematicScreen.removed sees a different active
     * playback and neither sends a second skip nor marks it skipped.
     */
    private static void stop(boolean sendSkip) {
        Playback playback = active;
        if (playback == null) {
            return;
        }
        active = null;
        Minecraft client = Minecraft.getInstance();
        if (sendSkip) {
            playback.sendSkip();
        }
        playback.restoreCamera();
        // Closes the screen only if it is still ours and a level and player exist.
        if (playback.screen != null && client.gui.screen() == playback.screen
                && client.level != null && client.player != null) {
            client.gui.setScreen(null);
        }
        playback.screen = null;
    }

    private static void skip(Playback playback) {
        // Ignores stale playbacks and repeat calls. The playback stays active, so blocking() holds
        // and the overlay shows the wait text until stop runs.
        if (active != playback || playback.skipped) {
            return;
        }
        playback.sendSkip();
        playback.skipped = true;
        playback.restoreCamera();
        CinematicScreen screen = playback.screen;
        // The screen reference is cleared before closing, so removed() finds playback.screen is
        // not itself and does nothing more.
        playback.screen = null;
        Minecraft client = Minecraft.getInstance();
        if (client.gui.screen() == screen) {
            client.gui.setScreen(null);
        }
    }

    /**
     * Holds the state of one scene: the packet that started it, the level it belongs to, the
     * camera taken over, and the flags that make skipping and camera restore run once.
     */
    private static final class Playback {
        final WelveniaWrathStoryNetwork.Scene packet;
        final ClientLevel world;
        /**
         * Captured at creation so that restoreCamera can hand the view back.
         */
        final Entity originalCamera;
        final CameraType originalPerspective;
        /**
         * Created against the level and used only as the camera entity and as the entity for the
         * clip context.
         */
        final Marker camera;
        CinematicScreen screen;
        int age;
        /**
         * Consecutive ticks without the matching boss entity; tick resets it whenever the boss is
         * found.
         */
        int missingTicks;
        /**
         * Starts at -1, so the first cut counts as a change.
         */
        int lastCut = -1;
        /**
         * restoreCamera does nothing unless this is set.
         */
        boolean ownsCamera;
        boolean skipped;
        /**
         * Ensures at most one Skip packet per playback.
         */
        boolean skipSent;

        Playback(WelveniaWrathStoryNetwork.Scene packet, Minecraft client) {
            this.packet = packet;
            this.world = client.level;
            // Clamps elapsed to the range 0 to duration: -3 becomes 0, and a value past the
            // duration becomes the duration, which the next tick then ends.
            this.age = Math.max(0, Math.min(packet.elapsed(),
                    WelveniaWrathStory.duration(packet.kind())));
            this.originalCamera = client.getCameraEntity();
            this.originalPerspective = client.options.getCameraType();
            this.camera = new Marker(EntityTypes.MARKER, world);
        }

        boolean matches(WelveniaWrathStoryNetwork.Scene incoming) {
            // Identity is the boss UUID plus serial; kind, elapsed and position are ignored.
            return packet.bossUuid().equals(incoming.bossUuid())
                    && packet.serial() == incoming.serial();
        }

        void sendSkip() {
            Minecraft client = Minecraft.getInstance();
            // Only blocking kinds vote, only once, and only while the client is still in the same
            // level with a player.
            if (!skipSent && WelveniaWrathStory.blocking(packet.kind())
                    && client.level == world && client.player != null) {
                skipSent = true;
                ClientPacketDistributor.sendToServer(new WelveniaWrathStoryNetwork.Skip(
                        packet.bossId(), packet.bossUuid(), packet.serial()));
            }
        }

        void updateCamera() {
            Minecraft client = Minecraft.getInstance();
            if (client.level != world) {
                return;
            }
            WelveniaWrathStory.Shot shot = WelveniaWrathStory.shot(packet.kind(), age);
            // The orbit offset is (-sin, cos) times the distance. With yaw 0, orbit 0 and distance
            // 6, the camera sits 6 blocks toward +z and faces yaw ±180, back at the focus.
            double rad = Math.toRadians(packet.yaw() + shot.orbitDegrees());
            Vec3 focus = new Vec3(packet.x(), packet.y() + shot.targetHeight(), packet.z());
            Vec3 desired = new Vec3(packet.x() - Math.sin(rad) * shot.distance(),
                    packet.y() + shot.height(),
                    packet.z() + Math.cos(rad) * shot.distance());
            // Casts a ray from the focus to the desired spot against block colliders, ignoring
            // fluids.
            BlockHitResult hit = world.clip(new ClipContext(
                    focus, desired, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera));
            Vec3 position = desired;
            if (hit.getType() != HitResult.Type.MISS) {
                Vec3 backward = hit.getLocation().subtract(focus);
                // A wall within 1.5 blocks of the focus gives the view back to the player for this
                // tick; the next tick tries again.
                if (backward.lengthSqr() < 1.5 * 1.5) {
                    restoreCamera();
                    return;
                }
                // Otherwise the camera sits 0.25 blocks in front of the hit, toward the focus.
                position = hit.getLocation().subtract(backward.normalize().scale(0.25));
            }
            Vec3 look = focus.subtract(position);
            // Old position is stored before moving, so rendering interpolates from the last spot
            // to the new one.
            camera.setOldPosAndRot();
            camera.setPos(position.x, position.y, position.z);
            camera.setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
            // Pitch is negative when the focus is above the camera.
            camera.setXRot((float) -Math.toDegrees(Math.atan2(
                    look.y, Math.sqrt(look.x * look.x + look.z * look.z))));
            int cut = WelveniaWrathStory.cut(packet.kind(), age);
            // On the first take or a new cut, the old position equals the new one, so the frame
            // jumps instead of sweeping across the cut.
            if (!ownsCamera || lastCut != cut) {
                camera.setOldPosAndRot();
            }
            lastCut = cut;
            if (!ownsCamera) {
                client.options.setCameraType(CameraType.FIRST_PERSON);
            }
            client.setCameraEntity(camera);
            ownsCamera = true;
        }

        void restoreCamera() {
            if (!ownsCamera) {
                return;
            }
            Minecraft client = Minecraft.getInstance();
            // Hands back only if the marker is still the camera. It falls back to the player when
            // the original camera is removed, missing, or in another level.
            if (client.getCameraEntity() == camera) {
                client.setCameraEntity(client.level == world && originalCamera != null
                        && !originalCamera.isRemoved() ? originalCamera : client.player);
                client.options.setCameraType(originalPerspective);
            }
            ownsCamera = false;
        }

        /**
         * actual is a fractional tick; menu adds the letterbox bars, title, skip hint, hold
         * progress and the full-screen fade.
         */
        void draw(GuiGraphicsExtractor graphics, float actual, boolean menu) {
            Minecraft client = Minecraft.getInstance();
            int w = graphics.guiWidth();
            int h = graphics.guiHeight();
            if (menu) {
                // Bar height is h/12 with a minimum of 16, so h = 240 gives 20.
                int bar = Math.max(16, h / 12);
                graphics.fill(0, 0, w, bar, 0xFF1A0709);
                graphics.fill(0, h - bar, w, h, 0xFF1A0709);
                graphics.centeredText(client.font,
                        WelveniaText.text(Component.translatable("entity.welvenia.wrath_warlord")),
                        w / 2, bar + 10, 0xFFF4C6B4);
                int spaceTicks = screen == null ? 0 : screen.spaceTicks;
                graphics.centeredText(client.font,
                        WelveniaText.text(Component.translatable(
                                packet.kind() == 4
                                        ? "story.welvenia.wrath.defeat_skip"
                                        : "story.welvenia.wrath.skip")),
                        w / 2, h - bar + 5, 0xFFBD9F9F);
                // Width is spaceTicks*80/12 capped at 80, so it is full at 12, the skip threshold;
                // 6 ticks gives 40 px.
                if (spaceTicks > 0) {
                    graphics.fill(w / 2 - 40, h - 3,
                            w / 2 - 40 + Math.min(80, spaceTicks * 80 / 12),
                            h - 1, 0xFFE06555);
                }
            }
            WelveniaWrathStory.Line line = WelveniaWrathStory.line(packet.kind(), actual);
            if (line != null) {
                String source = Component.translatable(line.key()).getString();
                // The reveal is measured from the tick the line starts.
                String text = WelveniaWrathStory.reveal(source, actual - line.fromTick());
                // The box is at most 390 wide and leaves 12 px each side; the text wraps 24 px
                // narrower, but never below 40.
                int width = Math.min(w - 24, 390);
                List<FormattedCharSequence> lines = client.font.split(
                        WelveniaText.text(WelveniaText.component(text)), Math.max(40, width - 24));
                // Box height is sized for the fully revealed line so it does not grow while typing
                int total = client.font.split(
                        WelveniaText.text(WelveniaText.component(source)), Math.max(40, width - 24)).size();
                int height = 27 + total * client.font.lineHeight;
                int x = (w - width) / 2;
                // With bars, the box ends 12 px above the bottom bar; without them it ends 50 px
                // above the screen bottom.
                int y = h - (menu ? Math.max(16, h / 12) + 12 : 50) - height;
                graphics.fill(x, y, x + width, y + height, 0xDE210B0B);
                graphics.fill(x, y, x + 2, y + height, 0xFFD17765);
                graphics.text(client.font,
                        WelveniaText.text(Component.translatable("story.welvenia.wrath.speaker")),
                        x + 12, y + 7, 0xFFF5C6AA);
                for (int i = 0; i < lines.size(); i++) {
                    graphics.text(client.font, WelveniaText.text(lines.get(i)), x + 12,
                            y + 21 + i * client.font.lineHeight, 0xFFF7EDF5);
                }
            }
            if (packet.kind() == 4 && actual >= 136) {
                // Both colours put the alpha in the top byte, and the shift binds after the
                // arithmetic. The panel uses three quarters of it: alpha 255 gives 191 << 24.
                float mercy = WelveniaWrathStory.envelope(actual, 136, 174, 6);
                int alpha = (int) (255 * mercy);
                graphics.fill(w / 2 - 100, h / 3 - 8, w / 2 + 100, h / 3 + 30,
                        alpha * 3 / 4 << 24 | 0x230B0B);
                graphics.centeredText(client.font,
                        WelveniaText.text(Component.translatable("story.welvenia.wrath.victory")),
                        w / 2, h / 3, alpha << 24 | 0xF5C6AA);
                graphics.centeredText(client.font,
                        WelveniaText.text(Component.translatable("entity.welvenia.wrath_warlord")),
                        w / 2, h / 3 + 14, alpha << 24 | 0xE8D9E8);
            }
            if (menu) {
                // Black overlay whose opacity comes from WelveniaWrathStory.fade, drawn only on
                // the cinematic screen.
                int screenFade = (int) (255 * WelveniaWrathStory.fade(packet.kind(), actual));
                if (screenFade > 0) {
                    graphics.fill(0, 0, w, h, screenFade << 24);
                }
            }
        }
    }

    /**
     * Screen that holds the cinematic: it does not pause the game, draws no background, and turns
     * a 12-tick hold of space or escape into a skip.
     */
    private static final class CinematicScreen extends Screen {
        final Playback playback;
        boolean spaceHeld;
        boolean escapeHeld;
        int spaceTicks;

        CinematicScreen(Playback playback) {
            super(Component.translatable("entity.welvenia.wrath_warlord"));
            this.playback = playback;
        }

        public boolean isPauseScreen() {
            return false;
        }

        public boolean isInGameUi() {
            return true;
        }

        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Adds the partial tick for smooth text and fades, capped at the duration.
            playback.draw(graphics, Math.min(
                    WelveniaWrathStory.duration(playback.packet.kind()),
                    playback.age + partialTick), true);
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
            // Progress resets only when both keys are up.
            if (!spaceHeld && !escapeHeld) {
                spaceTicks = 0;
            }
            return true;
        }

        public void tick() {
            // Once 12 ticks are reached, each further tick calls skip again, which returns early
            // because skipped is set.
            if (spaceHeld || escapeHeld) {
                spaceTicks++;
                if (spaceTicks >= 12) {
                    skip(playback);
                }
            }
        }

        @Override
        public void onClose() {
            skip(playback);
        }

        @Override
        public void removed() {
            // Runs whenever the screen goes away. If it was still the live screen of the active
            // playback, so that neither stop nor skip cleared it, the removal counts as a skip.
            playback.restoreCamera();
            if (active == playback && playback.screen == this) {
                playback.sendSkip();
                playback.skipped = true;
                playback.screen = null;
            }
        }
    }
}
