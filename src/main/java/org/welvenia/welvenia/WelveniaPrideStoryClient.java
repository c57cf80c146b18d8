/*
 * Plays the pride boss cutscene on the client when the server sends a Scene packet. receive builds
 * a Playback, stores it in the static active field, moves the view to a Marker camera and opens an
 * IntroScreen that draws bars, subtitles, a title card, flash and fade. The client tick advances
 * age, keeps it in step with the boss entity, repositions the camera and ends playback on a level
 * change, death, distance, a lost boss or the end of the scene. Skipping, by holding Escape or
 * Space or by the screen closing, sends one Skip packet and restores the camera. It leaves active
 * set until the tick ends the scene.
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
public final class WelveniaPrideStoryClient {
    /**
     * At most one playback exists at a time. It stays set after a skip so the tick can keep timing
     * the scene and the wait notice can show.
     */
    private static Playback active;

    /**
     * True from receive until stop, including for skipped playbacks.
     */
    public static boolean blocking() {
        return active != null;
    }

    @SubscribeEvent
    public static void register(RegisterClientPayloadHandlersEvent event) {
        event.register(WelveniaPrideStoryNetwork.Scene.TYPE,
                (packet, context) -> receive(packet));
    }

    @SubscribeEvent
    public static void layer(RegisterGuiLayersEvent event) {
        event.registerAboveAll(Identifier.fromNamespaceAndPath("welvenia", "pride_scene"),
                (graphics, delta) -> {
                    // Draws only for a skipped playback, whose scene is still running without the
                    // player, and only when no other screen is open.
                    if (active == null || !active.skipped) return;
                    Minecraft client = Minecraft.getInstance();
                    if (client.gui.screen() != null) return;
                    graphics.centeredText(client.font,
                            WelveniaText.text(Component.translatable("story.welvenia.pride.wait")),
                            graphics.guiWidth() / 2, 14, 0xffc5eee9);
                });
    }

    @SubscribeEvent
    public static void hideHud(RenderGuiLayerEvent.Pre event) {
        // Cancels each GUI layer while the cutscene screen is current, which hides the HUD. Once
        // skipped, screen is null, so the HUD and the wait notice return.
        if (active != null && active.screen != null
                && Minecraft.getInstance().gui.screen() == active.screen)
            event.setCanceled(true);
    }

    private static boolean otherScene() {
        // If any of these other boss scenes is active, receive declines this one.
        return WelveniaWrathStoryClient.blocking() || WelveniaNerakhStoryClient.blocking()
                || WelveniaEremiaStoryClient.blocking() || WelveniaAstralStoryClient.blocking()
                || WelveniaVaelithStoryClient.blocking()
                || WelveniaIveliaStoryClient.blocking()
                || WelveniaLucerinaStoryClient.blocking()
                || WelveniaLetheiaStoryClient.blocking()
                || WelveniaDemonBossStoryClient.blocking()
                || WelveniaArteonStoryClient.blocking()
                || WelveniaEoranStoryClient.blocking();
    }

    static boolean cinematicVisible(Minecraft client) {
        Playback current = active;
        // Also requires the same level, so a playback left from a previous level never counts.
        return current != null && !current.skipped && current.screen != null
                && current.world == client.level && client.gui.screen() == current.screen;
    }

    private static void receive(WelveniaPrideStoryNetwork.Scene packet) {
        Minecraft client = Minecraft.getInstance();
        // A stop packet ends only the matching scene and sends no Skip.
        if (!packet.playing()) {
            if (active != null && active.matches(packet)) stop(false);
            return;
        }
        // No scene plays without a level, or for a dead or spectating player.
        if (client.level == null || client.player == null || !client.player.isAlive()
                || client.player.isSpectator()) {
            return;
        }
        // A repeated start packet for the scene already playing is ignored rather than restarting
        // it.
        if (active != null && active.matches(packet)) return;
        // While another scene is showing, this one is declined by answering with a Skip carrying
        // its boss id, UUID and serial.
        if (otherScene()) {
            ClientPacketDistributor.sendToServer(new WelveniaPrideStoryNetwork.Skip(packet.bossId(),
                    packet.uuid(), packet.serial()));
            return;
        }
        // Any previous, non-matching playback is voted off and closed before it is replaced.
        stop(true);
        Playback playback = new Playback(packet, client);
        // active is set before the screen opens, and camera() runs before setScreen so the view is
        // already on the marker when the screen appears.
        active = playback;
        playback.screen = new IntroScreen(playback);
        playback.camera();
        client.gui.setScreen(playback.screen);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Playback playback = active;
        if (playback == null) return;
        Minecraft client = Minecraft.getInstance();
        // A level change, death or spectator mode ends the scene without a vote.
        if (client.level != playback.world || client.player == null || !client.player.isAlive()
                || client.player.isSpectator()) {
            stop(false);
            return;
        }
        // If another screen has taken over while the playback still holds one, the scene is
        // abandoned with a vote. Skipped playbacks have a null screen and bypass this check.
        if (playback.screen != null && client.gui.screen() != playback.screen) {
            stop(true);
            return;
        }
        // The boss is found by its network id and confirmed by UUID, so a reused id belonging to
        // another entity counts as missing.
        if (playback.world.getEntity(playback.packet.bossId()) instanceof WelveniaPrideEntity boss
                && boss.getUUID().equals(playback.packet.uuid())) {
            playback.missing = 0;
            // Only the defeat scene, phase 3, keeps playing after the boss dies.
            if (!boss.isAlive() && playback.packet.phase() != 3) {
                stop(false);
                return;
            }
            // Boss state applies only while its scene serial matches this packet. The boss leaving
            // cinematic state then ends playback, and age jumps forward to boss.elapsed() but
            // never moves back.
            if (boss.sceneSerial() == playback.packet.serial()) {
                if (!boss.cinematic()) {
                    stop(false);
                    return;
                }
                playback.age = Math.max(playback.age, boss.elapsed());
            }
        } else if (++playback.missing > 20) {
            stop(true);
            return;
        }
        // Moving more than 48 blocks from the scene origin, compared as squared distances, ends
        // the scene with a vote.
        if (client.player.position().distanceToSqr(new Vec3(playback.packet.x(),
                playback.packet.y(), playback.packet.z())) > 48.0 * 48.0) {
            stop(true);
            return;
        }
        // age is incremented before the check, so a phase 1 playback starting at 0 ends on the
        // tick age reaches 180.
        if (++playback.age >= WelveniaPrideStory.duration(playback.packet.phase())) {
            stop(false);
            return;
        }
        // Skipped playbacks no longer move the camera.
        if (playback.screen != null) playback.camera();
    }

    private static void stop(boolean vote) {
        Playback playback = active;
        if (playback == null) return;
        // Clearing active first means the IntroScreen.removed call triggered by setScreen(null)
        // sees a stale playback and does nothing more.
        active = null;
        if (vote) playback.vote();
        playback.restore();
        Minecraft client = Minecraft.getInstance();
        // The screen is closed only if it is still ours and the level and player are still
        // present.
        if (playback.screen != null && client.gui.screen() == playback.screen
                && client.level == playback.world && client.player != null)
            client.gui.setScreen(null);
        playback.screen = null;
    }

    private static void skip(Playback playback) {
        // Ignores playbacks that are no longer active or already skipped, so repeated close and
        // hold triggers send a single vote.
        if (active != playback || playback.skipped) return;
        playback.vote();
        playback.skipped = true;
        playback.restore();
        IntroScreen screen = playback.screen;
        // screen is cleared before closing, so removed() finds it no longer current and does not
        // mark it again. active stays set so the tick keeps timing the scene.
        playback.screen = null;
        Minecraft client = Minecraft.getInstance();
        if (client.gui.screen() == screen) client.gui.setScreen(null);
    }

    private WelveniaPrideStoryClient() {
    }

    private static final class Playback {
        final WelveniaPrideStoryNetwork.Scene packet;
        final ClientLevel world;
        /**
         * The camera entity and view mode from before the scene, put back by restore.
         */
        final Entity original;
        final CameraType perspective;
        /**
         * The entity the view is attached to; it is only constructed and positioned here.
         */
        final Marker camera;
        IntroScreen screen;
        /**
         * Ticks since the scene start.
         */
        int age;
        int missing;
        /**
         * Starts at -1 so the first shot always counts as a cut.
         */
        int lastCut = -1;
        /**
         * Whether this playback has set the marker as camera entity and not yet given it back.
         */
        boolean owns;
        boolean skipped;
        /**
         * Guards vote so each playback sends at most one Skip.
         */
        boolean voted;

        Playback(WelveniaPrideStoryNetwork.Scene packet, Minecraft client) {
            this.packet = packet;
            world = client.level;
            original = client.getCameraEntity();
            perspective = client.options.getCameraType();
            camera = new Marker(EntityTypes.MARKER, world);
            // The start offset comes from the packet's elapsed value, clamped to [0, duration], so
            // a late receiver starts mid-scene.
            age = Math.max(0, Math.min(WelveniaPrideStory.duration(packet.phase()), packet.elapsed()));
        }

        boolean matches(WelveniaPrideStoryNetwork.Scene other) {
            // bossId is not compared, so the same boss UUID with a new serial counts as a new
            // scene.
            return packet.uuid().equals(other.uuid()) && packet.serial() == other.serial();
        }

        void vote() {
            // No Skip is sent once the level has changed.
            if (voted || Minecraft.getInstance().level != world) return;
            voted = true;
            ClientPacketDistributor.sendToServer(new WelveniaPrideStoryNetwork.Skip(packet.bossId(),
                    packet.uuid(), packet.serial()));
        }

        void camera() {
            Minecraft client = Minecraft.getInstance();
            if (client.level != world) return;
            WelveniaPrideStory.Shot shot = WelveniaPrideStory.shot(age, packet.phase());
            double yaw = Math.toRadians(packet.yaw());
            // Yaw and orbit are in degrees, and the camera circles the origin at yaw plus orbit.
            // Example: yaw 0, orbit 0, distance 2.8 and height 2 give desired (x, y+2, z+2.8).
            double angle = yaw + Math.toRadians(shot.orbit());
            Vec3 target = new Vec3(packet.x() - Math.cos(yaw) * shot.targetSide(),
                    packet.y() + shot.targetHeight(),
                    packet.z() - Math.sin(yaw) * shot.targetSide());
            Vec3 desired = new Vec3(packet.x() - Math.sin(angle) * shot.distance(),
                    packet.y() + shot.height(),
                    packet.z() + Math.cos(angle) * shot.distance());
            // The line from the look target to the camera is clipped against block collision
            // shapes, ignoring fluids.
            BlockHitResult blocked = world.clip(new ClipContext(target, desired,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera));
            Vec3 view = desired;
            if (blocked.getType() != HitResult.Type.MISS) {
                Vec3 blockedPath = blocked.getLocation().subtract(target);
                // If a block is closer than 0.8 to the target (0.64 is 0.8 squared), the player's
                // camera is given back for this tick, and the next camera() call retries.
                if (blockedPath.lengthSqr() < 0.64) {
                    restore();
                    return;
                }
                // Otherwise the camera sits 0.22 short of the hit, on the side toward the target.
                view = blocked.getLocation().subtract(blockedPath.normalize().scale(0.22));
            }
            Vec3 forward = target.subtract(view);
            // Recording the previous pose before moving lets rendering interpolate from last
            // tick's pose to this one.
            camera.setOldPosAndRot();
            camera.setPos(view.x, view.y, view.z);
            // Yaw and pitch are derived from the vector toward the target; pitch is negated
            // because Minecraft pitch is positive when looking down.
            camera.setYRot((float) Math.toDegrees(Math.atan2(-forward.x, forward.z)));
            camera.setXRot((float) -Math.toDegrees(Math.atan2(forward.y, Math.hypot(forward.x, forward.z))));
            // On the first take or a change of cut, the old pose is overwritten with the new one,
            // so the view jumps instead of sweeping between shots.
            if (!owns || lastCut != shot.cut()) camera.setOldPosAndRot();
            lastCut = shot.cut();
            // First person is forced only when taking the camera; restore puts back the
            // perspective saved in the constructor.
            if (!owns) client.options.setCameraType(CameraType.FIRST_PERSON);
            client.setCameraEntity(camera);
            owns = true;
        }

        void restore() {
            if (!owns) return;
            Minecraft client = Minecraft.getInstance();
            // The camera is handed back only if the marker is still the camera entity; otherwise
            // only owns is cleared. It falls back to the player when the original is gone or the
            // level changed.
            if (client.getCameraEntity() == camera) {
                client.setCameraEntity(client.level == world && original != null
                        && !original.isRemoved() ? original : client.player);
                client.options.setCameraType(perspective);
            }
            owns = false;
        }

        void draw(GuiGraphicsExtractor graphics, float age) {
            Minecraft client = Minecraft.getInstance();
            int width = graphics.guiWidth();
            int height = graphics.guiHeight();
            // Bars are a tenth of the height but at least 16; a height of 240 gives 24.
            int bar = Math.max(16, height / 10);
            graphics.fill(0, 0, width, bar, 0xff05060d);
            graphics.fill(0, height - bar, width, height, 0xff05060d);
            graphics.centeredText(client.font,
                    WelveniaText.text(Component.translatable("story.welvenia.pride.skip")),
                    width / 2, height - bar + 5, 0xffadbbcb);
            // The hold progress bar is 80 pixels wide and fills over 12 ticks, so 6 ticks give 40.
            if (screen != null && screen.hold.ticks() > 0) {
                graphics.fill(width / 2 - 40, height - 3,
                        width / 2 - 40 + Math.min(80, screen.hold.ticks() * 80 / 12),
                        height - 1, 0xff90d8d5);
            }
            // Subtitles show from age 26 to 116 with 7-tick fades. Except in phase 2, the line
            // switches at age 76.
            if (age >= 26.0f && age < 116.0f) {
                float in = WelveniaPrideStory.ease((age - 26.0f) / 7.0f);
                float out = WelveniaPrideStory.ease((116.0f - age) / 7.0f);
                int a = (int) (255.0f * Math.min(in, out));
                List<FormattedCharSequence> lines = client.font.split(WelveniaText.text(Component.translatable(
                        packet.phase() == 3
                                ? (age < 76.0f ? "story.welvenia.pride.defeat"
                                        : "story.welvenia.pride.defeat_reply")
                                : (packet.phase() == 2
                                ? "story.welvenia.pride.transform"
                                : (age < 76.0f
                                ? "story.welvenia.pride.intro"
                                : "story.welvenia.pride.promise")))),
                        Math.max(40, width - 50));
                // Lines are wrapped to the width minus 50, at least 40, and stacked upward so the
                // last one sits 16 above the bottom bar.
                for (int line = 0; line < lines.size(); line++)
                    graphics.centeredText(client.font,
                            WelveniaText.text(lines.get(line)), width / 2,
                            height - bar - 16 - (lines.size() - 1 - line)
                                    * client.font.lineHeight, a << 24 | 0xe0d7ec);
            }
            int titleAlpha = (int) (255.0f * WelveniaPrideStory.title(age, packet.phase()));
            if (titleAlpha > 0) {
                // The title card sits at 68% of the height; its panel is up to 310 wide but keeps
                // 12 from each edge, with alpha three quarters of the title's.
                int y = (int) (height * 0.68);
                graphics.fill(width / 2 - Math.min(155, width / 2 - 12), y - 9,
                        width / 2 + Math.min(155, width / 2 - 12), y + 39,
                        (titleAlpha * 3 / 4) << 24 | 0x090b16);
                graphics.fill(width / 2 - 62, y - 8, width / 2 + 62, y - 7,
                        titleAlpha << 24 | 0xa9dbdd);
                graphics.centeredText(client.font,
                        WelveniaText.text(Component.translatable(packet.phase() == 3
                                ? "story.welvenia.pride.defeat_chapter"
                                : (packet.phase() == 2
                                ? "story.welvenia.pride.phase2"
                                : "story.welvenia.pride.chapter"))),
                        width / 2, y, titleAlpha << 24 | 0x9eb4c5);
                graphics.centeredText(client.font,
                        WelveniaText.text(Component.translatable(packet.phase() == 3
                                ? "story.welvenia.pride.defeat_title"
                                : (packet.phase() == 2
                                ? "entity.welvenia.gilded_wyrm"
                                : "entity.welvenia.pride_idol"))),
                        width / 2, y + 16, titleAlpha << 24 | 0xefe2fa);
            }
            int flash = (int) (255.0f * WelveniaPrideStory.flash(age, packet.phase()));
            if (flash > 0) graphics.fill(0, 0, width, height, flash << 24 | 0xddf8ff);
            // The black fade is drawn last, after the flash, so it covers bars and text as well.
            int dim = (int) (255.0f * WelveniaPrideStory.fade(age, packet.phase()));
            if (dim > 0) graphics.fill(0, 0, width, height, dim << 24);
        }
    }

    private static final class IntroScreen extends Screen {
        final Playback playback;
        /**
         * Key index 0 is Escape and 1 is Space.
         */
        final WelveniaPrideStory.SkipHold hold = new WelveniaPrideStory.SkipHold();

        IntroScreen(Playback playback) {
            super(Component.translatable("entity.welvenia.pride_idol"));
            this.playback = playback;
        }

        /**
         * Not a pause screen, so the world keeps running in singleplayer.
         */
        public boolean isPauseScreen() {
            return false;
        }

        public boolean isInGameUi() {
            return true;
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
            // Uses age plus the partial-tick delta, capped at the scene duration.
            playback.draw(graphics, Math.min(WelveniaPrideStory.duration(playback.packet.phase()), playback.age + delta));
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Space is key code 32. Every key is consumed and never passed to Screen, so Escape
            // counts toward the hold instead of closing the screen.
            if (event.isEscape()) hold.press(0);
            if (event.key() == 32) hold.press(1);
            return true;
        }

        @Override
        public boolean keyReleased(KeyEvent event) {
            if (event.isEscape()) hold.release(0);
            if (event.key() == 32) hold.release(1);
            return true;
        }

        @Override
        public void tick() {
            // Skips once the hold has lasted 12 ticks.
            if (hold.tick()) skip(playback);
        }

        @Override
        public void onClose() {
            // Any close request skips at once.
            skip(playback);
        }

        @Override
        public void removed() {
            // The camera is given back whenever the screen goes away. If the screen is closed by
            // something other than stop or skip while still current, this counts as a skip: one
            // vote is sent and the playback is marked skipped but kept active.
            playback.restore();
            if (active == playback && playback.screen == this) {
                playback.vote();
                playback.skipped = true;
                playback.screen = null;
            }
        }
    }
}
