/*
 * Plays a boss story scene on the client, starting from the Scene packets the server sends. A
 * packet becomes the single static `active` Playback. For blocking kinds it also opens a
 * CinematicScreen and moves the view to a Marker camera that orbits the scene anchor. The client
 * tick keeps the playback's age in step with the boss's story tick and ends it on world change,
 * death, distance, timeout or a server stop. Holding space or escape, or closing the screen, marks
 * the playback skipped and sends a Skip vote. `blocking()` then stays true until the scene ends,
 * and the HUD layer shows a wait message.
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

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaDemonBossStoryClient {
    /**
     * The one playback at a time, or null. Every path that ends a playback goes through stop(),
     * which clears this before touching the screen or the camera.
     */
    private static Playback active;

    private WelveniaDemonBossStoryClient() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        // The client handler for scene packets, registered here while the network class registers
        // the payload type itself.
        event.register(WelveniaDemonBossStoryNetwork.Scene.TYPE, (packet, context) -> receive(packet));
    }

    @SubscribeEvent
    public static void registerLayers(RegisterGuiLayersEvent event) {
        // A layer drawn above all others. It draws only when no screen is open at all and the
        // playback has no cinematic screen, which is the state after a skip or for a non-blocking
        // playback.
        event.registerAboveAll(
                Identifier.fromNamespaceAndPath("welvenia", "demon_boss_story"),
                (graphics, deltaTracker) -> {
                    Playback playback = active;
                    if (playback == null || playback.screen != null) {
                        return;
                    }
                    Minecraft mc = Minecraft.getInstance();
                    if (mc.gui.screen() != null) {
                        return;
                    }
                    if (playback.skipped) {
                        // A skipped playback stays active until the server ends it, so a wait
                        // notice is drawn at y 14. Kind 4 uses its own defeat wording.
                        graphics.centeredText(mc.font, WelveniaText.text(Component.translatable(
                                playback.packet.kind() == 4
                                        ? "story.welvenia.demon_boss.defeat_wait"
                                        : "story.welvenia.demon_boss.wait")), graphics.guiWidth() / 2, 14, 0xFFE0C9FF);
                        return;
                    }
                    if (playback.packet.kind() == 4) {
                        // Kind 4 is drawn non-interactively here: dialogue and victory title only,
                        // with no bars, no skip hint and no fade.
                        playback.draw(graphics, playback.age, false);
                    }
                }
        );
    }

    @SubscribeEvent
    public static void hideHud(RenderGuiLayerEvent.Pre event) {
        Playback playback = active;
        // While the cinematic screen is the open screen, every GUI layer is cancelled. This
        // includes the story layer above, which would return early anyway.
        if (playback != null && playback.screen != null && Minecraft.getInstance().gui.screen() == playback.screen) {
            event.setCanceled(true);
        }
    }

    public static boolean blocking() {
        Playback playback = active;
        // Stays true after a skip as long as the playback is active with a blocking kind. The
        // other story clients read this to refuse their own scenes while this one runs.
        return playback != null && WelveniaDemonBossStory.blocking(playback.packet.kind());
    }

    static boolean cinematicVisible(Minecraft minecraft) {
        Playback playback = active;
        // Unlike blocking(), this is false once the playback is skipped, belongs to another level,
        // or its screen is not the one shown.
        return playback != null && !playback.skipped && playback.screen != null && playback.world == minecraft.level
                && minecraft.gui.screen() == playback.screen;
    }

    /**
     * Turns a scene packet into a playback. Invalid profile or kind, or no level or player, drops
     * the packet before anything else.
     */
    private static void receive(WelveniaDemonBossStoryNetwork.Scene packet) {
        Minecraft mc = Minecraft.getInstance();
        if (!WelveniaDemonBossProfile.valid(packet.profile()) || !WelveniaDemonBossStory.valid(packet.kind())
                || mc.level == null || mc.player == null) return;
        // Kind 0 is the stop order sent by WelveniaDemonBossStoryNetwork.stop. It ends only a
        // playback with the same boss UUID and serial. No skip is sent, since the server already
        // ended it.
        if (packet.kind() == 0) {
            if (active != null && active.matches(packet)) stop(false);
            return;
        }
        // Dead or spectating players never start a scene, even one that would block.
        if (!mc.player.isAlive() || mc.player.isSpectator()) return;
        if (WelveniaWrathStoryClient.blocking()
                || WelveniaNerakhStoryClient.blocking()
                || WelveniaEremiaStoryClient.blocking()
                || WelveniaAstralStoryClient.blocking()
                || WelveniaPrideStoryClient.blocking()
                || WelveniaEoranStoryClient.blocking()
                || WelveniaIveliaStoryClient.blocking()
                || WelveniaVaelithStoryClient.blocking()
                || WelveniaLucerinaStoryClient.blocking()
                || WelveniaLetheiaStoryClient.blocking()
                || WelveniaArteonStoryClient.blocking()) {
            // While another story blocks, a blocking scene is refused at once by voting to skip it
            // with the same boss id, UUID and serial, so the server does not count this player as
            // watching.
            if (WelveniaDemonBossStory.blocking(packet.kind())) {
                ClientPacketDistributor.sendToServer(new WelveniaDemonBossStoryNetwork.Skip(packet.bossId(), packet.bossUuid(),
                        packet.serial()));
            }
            return;
        }
        // A resend of the running scene (same UUID and serial) is ignored, so its age and camera
        // do not restart.
        if (active != null && active.matches(packet)) return;
        // Any other running playback is ended first, with a skip vote if it was blocking and still
        // in its level.
        stop(true);
        Playback playback = new Playback(packet, mc);
        active = playback;
        if (WelveniaDemonBossStory.blocking(packet.kind())) {
            // The screen is assigned and the camera placed before setScreen. The first rendered
            // frame already shows the cinematic shot, and removed()/hideHud can recognise the
            // screen.
            playback.screen = new CinematicScreen(playback);
            playback.updateCamera();
            mc.gui.setScreen(playback.screen);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Playback playback = active;
        if (playback == null) return;
        Minecraft mc = Minecraft.getInstance();
        // A level change or a dead or spectating player ends the playback without a vote. sendSkip
        // would refuse anyway once the level differs.
        if (mc.level != playback.world || mc.player == null || !mc.player.isAlive() || mc.player.isSpectator()) {
            stop(false);
            return;
        }
        // The cinematic screen was replaced by another screen, so the playback is abandoned and a
        // vote is sent.
        if (playback.screen != null && mc.gui.screen() != playback.screen) {
            stop(true);
            return;
        }
        Entity found = playback.world.getEntity(playback.packet.bossId());
        if (WelveniaDemonBossStory.blocking(playback.packet.kind())) {
            // The entity id is checked against the packet UUID so that a reused id cannot drive
            // the scene.
            if (found instanceof WelveniaDemonBossEntity boss && boss.getUUID().equals(playback.packet.bossUuid())) {
                playback.missingTicks = 0;
                // A dead boss ends every blocking scene except kind 4, which plays after the
                // defeat.
                if (!boss.isAlive() && playback.packet.kind() != 4) {
                    stop(false);
                    return;
                }
                // Server state is trusted only for the same serial. Scene 0 means the server ended
                // the story. Age only ever moves forward to the server tick, so a lagging boss
                // tick never rewinds the shot.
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
            // Measured from the packet's anchor position, not the boss's current position; more
            // than 64 blocks away ends it. This matches the server's 64-block range checks.
            if (mc.player.position().distanceToSqr(new Vec3(playback.packet.x(), playback.packet.y(), playback.packet.z())) > 64.0 * 64.0) {
                stop(true);
                return;
            }
        }
        // Age is raised before the check. Example: with a duration of 200 and age 199, the age
        // becomes 200 and the playback stops without a vote.
        playback.age++;
        if (playback.age >= WelveniaDemonBossStory.duration(playback.packet.kind())) {
            stop(false);
        } else if (playback.screen != null) {
            playback.updateCamera();
        }
    }

    private static void stop(boolean sendSkip) {
        Playback playback = active;
        if (playback == null) return;
        // active is cleared first. When setScreen(null) below triggers CinematicScreen.removed(),
        // that method sees a different active playback and sends no second vote.
        active = null;
        Minecraft mc = Minecraft.getInstance();
        if (sendSkip) playback.sendSkip();
        playback.restoreCamera();
        // Only our own screen is closed, and only while a level and player exist. A screen the
        // player opened meanwhile is left alone.
        if (playback.screen != null && mc.gui.screen() == playback.screen && mc.level != null && mc.player != null) {
            mc.gui.setScreen(null);
        }
        playback.screen = null;
    }

    private static void skip(Playback playback) {
        // Ignores a playback that is no longer active or is already skipped. Unlike stop(), this
        // keeps `active` set, so blocking() stays true until the server ends the scene.
        if (active != playback || playback.skipped) return;
        playback.sendSkip();
        playback.skipped = true;
        playback.restoreCamera();
        Screen screen = playback.screen;
        // The screen field is cleared before closing, so removed() finds playback.screen != this
        // and does not repeat the skip.
        playback.screen = null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() == screen) mc.gui.setScreen(null);
    }

    /**
     * The state of one scene run. It keeps the view that was in use before takeover, so it can be
     * handed back.
     */
    private static final class Playback {
        final WelveniaDemonBossStoryNetwork.Scene packet;
        final ClientLevel world;
        final Entity originalCamera;
        final CameraType originalPerspective;
        /**
         * A Marker built here and used as the camera entity and as the entity of the clip check.
         * No code shown adds it to the level.
         */
        final Marker camera;
        CinematicScreen screen;
        int age;
        int missingTicks;
        /**
         * The defeat cut of the last camera update. -1 matches no cut until the first update sets
         * it.
         */
        int lastCut = -1;
        /**
         * True while this playback has put the marker in as camera entity and owes a restore.
         */
        boolean ownsCamera;
        boolean skipped;
        /**
         * Limits each playback to one Skip packet, whichever path sends it.
         */
        boolean skipSent;

        Playback(WelveniaDemonBossStoryNetwork.Scene packet, Minecraft minecraft) {
            this.packet = packet;
            this.world = minecraft.level;
            // Joins mid-scene at the server's elapsed tick, clamped to [0, duration]. Example:
            // elapsed 500 with duration 300 gives 300, and the next tick ends the playback.
            this.age = Math.max(0, Math.min(packet.elapsed(), WelveniaDemonBossStory.duration(packet.kind())));
            this.originalCamera = minecraft.getCameraEntity();
            this.originalPerspective = minecraft.options.getCameraType();
            this.camera = new Marker(EntityTypes.MARKER, world);
        }

        boolean matches(WelveniaDemonBossStoryNetwork.Scene other) {
            // Kind and boss id are ignored. A stop order (kind 0) therefore matches the scene it
            // ends.
            return packet.bossUuid().equals(other.bossUuid()) && packet.serial() == other.serial();
        }

        void sendSkip() {
            Minecraft mc = Minecraft.getInstance();
            // Only blocking kinds are voted on, and only while still in the playback's level with
            // a player present.
            if (!skipSent && WelveniaDemonBossStory.blocking(packet.kind()) && mc.level == world && mc.player != null) {
                skipSent = true;
                ClientPacketDistributor.sendToServer(new WelveniaDemonBossStoryNetwork.Skip(
                        packet.bossId(), packet.bossUuid(), packet.serial()));
            }
        }

        /**
         * Places the marker for the current shot. An angle of yaw + orbit puts the eye `distance`
         * away from the anchor. Example: yaw 0, orbit 0 and distance 6 give an eye at z + 6, the
         * same x, and `height` above. The view target is `targetHeight` above the anchor.
         */
        void updateCamera() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != world) return;
            WelveniaDemonBossStory.Shot shot = WelveniaDemonBossStory.shot(packet.profile(), packet.kind(), age);
            double angle = Math.toRadians(packet.yaw() + shot.orbitDegrees());
            Vec3 target = new Vec3(packet.x(), packet.y() + shot.targetHeight(), packet.z());
            Vec3 desired = new Vec3(packet.x() - Math.sin(angle) * shot.distance(), packet.y() + shot.height(),
                    packet.z() + Math.cos(angle) * shot.distance());
            BlockHitResult blocked = world.clip(new ClipContext(target, desired,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera));
            Vec3 eye = desired;
            if (blocked.getType() != HitResult.Type.MISS) {
                Vec3 offset = blocked.getLocation().subtract(target);
                // A wall closer than 1.5 blocks to the target leaves no usable shot. The player's
                // own view is given back for this tick, and a later tick may take the camera
                // again.
                if (offset.lengthSqr() < 1.5 * 1.5) {
                    restoreCamera();
                    return;
                }
                // Otherwise the eye is pulled 0.25 blocks back toward the target from the hit
                // point, so it does not sit inside the block face.
                eye = blocked.getLocation().subtract(offset.normalize().scale(0.25));
            }
            Vec3 view = target.subtract(eye);
            // Saving the previous pose before moving lets rendering interpolate from the last
            // position to this one.
            camera.setOldPosAndRot();
            camera.setPos(eye.x, eye.y, eye.z);
            // Yaw follows the game's convention, where a view toward +z gives 0. Pitch is the
            // negated elevation, so an eye above the target gets a positive, downward pitch.
            camera.setYRot((float) Math.toDegrees(Math.atan2(-view.x, view.z)));
            camera.setXRot((float) -Math.toDegrees(Math.atan2(view.y, Math.sqrt(view.x * view.x + view.z * view.z))));
            int cut = packet.kind() == 4
                    ? WelveniaDemonBossDefeat.cut(age) : 0;
            // On the first takeover or on a new defeat cut, the old pose is set equal to the new
            // one, so the frame snaps instead of sweeping across the cut.
            if (!ownsCamera || lastCut != cut) camera.setOldPosAndRot();
            lastCut = cut;
            if (!ownsCamera) {
                // The view mode is changed only on takeover. restoreCamera puts the saved mode
                // back.
                mc.options.setCameraType(CameraType.FIRST_PERSON);
            }
            mc.setCameraEntity(camera);
            ownsCamera = true;
        }

        void restoreCamera() {
            if (!ownsCamera) return;
            Minecraft mc = Minecraft.getInstance();
            if (mc.getCameraEntity() == camera) {
                // Control is handed back only if the marker is still the camera, so another camera
                // change is not undone. The player is used when the saved entity was removed or
                // the level changed. ownsCamera is cleared either way.
                mc.setCameraEntity(mc.level == world && originalCamera != null && !originalCamera.isRemoved()
                        ? originalCamera : mc.player);
                mc.options.setCameraType(originalPerspective);
            }
            ownsCamera = false;
        }

        /**
         * `age` includes the partial tick. `interactive` is true only from the cinematic screen
         * and adds the bars, skip hint, hold bar and fade.
         */
        void draw(GuiGraphicsExtractor graphics, float age, boolean interactive) {
            Minecraft mc = Minecraft.getInstance();
            int width = graphics.guiWidth();
            int height = graphics.guiHeight();
            if (interactive) {
                // Letterbox height is height/12 with a floor of 16. Example: height 240 gives
                // 20-pixel bars.
                int bar = Math.max(16, height / 12);
                graphics.fill(0, 0, width, bar, 0xFF08060D);
                graphics.fill(0, height - bar, width, height, 0xFF08060D);
                graphics.centeredText(mc.font, WelveniaText.text(Component.translatable(
                        "entity.welvenia." + WelveniaDemonBossProfile.id(packet.profile()))),
                        width / 2, bar + 10, 0xFFE4CDFF);
                int hold = screen == null ? 0 : screen.spaceTicks;
                graphics.centeredText(mc.font, WelveniaText.text(Component.translatable(
                        packet.kind() == 4
                                ? "story.welvenia.demon_boss.defeat_skip"
                                : "story.welvenia.demon_boss.skip")), width / 2, height - bar + 5, 0xFFAD9AAE);
                if (hold > 0) {
                    // The hold bar fills 80 pixels over the 12 ticks that trigger a skip. Example:
                    // 6 ticks draws 40 pixels.
                    graphics.fill(width / 2 - 40, height - 3,
                            width / 2 - 40 + Math.min(80, hold * 80 / 12), height - 1, 0xFFBF93F5);
                }
            }
            WelveniaDemonBossStory.Line line = WelveniaDemonBossStory.line(packet.profile(), packet.kind(), age);
            if (line != null) {
                String full = Component.translatable(line.key()).getString();
                // Text is revealed by ticks since the line began. The box height below is measured
                // from the full text, so the box does not grow while letters appear. Example: 3
                // full lines at line height 9 give 27 + 27 = 54.
                String visible = WelveniaDemonBossStory.reveal(full, age - line.fromTick());
                int boxWidth = Math.min(width - 24, 390);
                List<FormattedCharSequence> lines = mc.font.split(WelveniaText.text(WelveniaText.component(visible)), Math.max(40, boxWidth - 24));
                int measured = mc.font.split(WelveniaText.text(WelveniaText.component(full)), Math.max(40, boxWidth - 24)).size();
                int boxHeight = 27 + measured * mc.font.lineHeight;
                int left = (width - boxWidth) / 2;
                // The box sits 12 pixels above the bottom bar when interactive, and 50 pixels
                // above the bottom otherwise.
                int top = height - (interactive ? Math.max(16, height / 12) + 12 : 50) - boxHeight;
                graphics.fill(left, top, left + boxWidth, top + boxHeight, 0xDE100B18);
                graphics.fill(left, top, left + 2, top + boxHeight, 0xFFB18AE2);
                graphics.text(mc.font, WelveniaText.text(Component.translatable("story.welvenia." + WelveniaDemonBossProfile.id(packet.profile()) + ".speaker")),
                        left + 12, top + 7, 0xFFD5AFF7);
                for (int i = 0; i < lines.size(); i++) {
                    graphics.text(mc.font, WelveniaText.text(lines.get(i)), left + 12, top + 21 + i * mc.font.lineHeight, 0xFFF7EDF5);
                }
            }
            // The defeat title appears from tick 142. Its backdrop uses 3/4 of the title alpha;
            // for example, alpha 200 gives a backdrop alpha of 150.
            if (packet.kind() == 4 && age >= 142f) {
                int alpha = (int) (255f * WelveniaDemonBossDefeat.title(age));
                graphics.fill(width / 2 - 100, height / 3 - 8, width / 2 + 100, height / 3 + 30, alpha * 3 / 4 << 24 | 0x160D22);
                graphics.centeredText(mc.font, WelveniaText.text(Component.translatable("story.welvenia." + WelveniaDemonBossProfile.id(packet.profile()) + ".victory")),
                        width / 2, height / 3, alpha << 24 | 0xDDBFFF);
                graphics.centeredText(mc.font, WelveniaText.text(Component.translatable("entity.welvenia." + WelveniaDemonBossProfile.id(packet.profile()))),
                        width / 2, height / 3 + 14, alpha << 24 | 0xE8D9E8);
            }
            if (interactive) {
                int fade = (int) (255f * WelveniaDemonBossStory.fade(packet.kind(), age));
                if (fade > 0) graphics.fill(0, 0, width, height, fade << 24);
            }
        }
    }

    /**
     * The screen shown during a blocking scene. It does not pause the game, draws no background so
     * the world stays visible, and consumes every key.
     */
    private static final class CinematicScreen extends Screen {
        final Playback playback;
        boolean spaceHeld;
        boolean escapeHeld;
        int spaceTicks;

        CinematicScreen(Playback playback) {
            super(Component.translatable("entity.welvenia." + WelveniaDemonBossProfile.id(playback.packet.profile())));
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
            // Age plus partial tick is capped at the duration, so interpolation never draws past
            // the scene's end.
            playback.draw(graphics, Math.min(WelveniaDemonBossStory.duration(playback.packet.kind()), playback.age + partialTick), true);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // 32 is the GLFW space key code. Holding it starts the skip count instead of skipping
            // at once.
            if (event.key() == 32) {
                spaceHeld = true;
                return true;
            }
            if (event.isEscape()) {
                // Escape needs the same hold for kind 4. For other kinds it closes, and so skips,
                // at once.
                if (playback.packet.kind() == 4) escapeHeld = true;
                else onClose();
            }
            return true;
        }

        @Override
        public boolean keyReleased(KeyEvent event) {
            if (event.key() == 32) spaceHeld = false;
            if (event.isEscape()) escapeHeld = false;
            // The count resets only when both keys are up. Switching keys mid-hold keeps the
            // progress.
            if (!spaceHeld && !escapeHeld) spaceTicks = 0;
            return true;
        }

        @Override
        public void tick() {
            if (spaceHeld || escapeHeld) {
                // Skips on the 12th consecutive screen tick with a key held.
                if (++spaceTicks >= 12) skip(playback);
            }
        }

        @Override
        public void onClose() {
            skip(playback);
        }

        @Override
        public void removed() {
            // Any removal gives the camera back. Removal while still the active playback's screen,
            // by something other than skip() or stop(), counts as a skip.
            playback.restoreCamera();
            if (active == playback && playback.screen == this) {
                playback.sendSkip();
                playback.skipped = true;
                playback.screen = null;
            }
        }
    }
}
