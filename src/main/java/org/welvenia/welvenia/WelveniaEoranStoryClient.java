/*
 * Plays a client-side boss intro cinematic driven by Scene packets from the server. receive starts
 * a Playback that moves the view to a marker entity and opens an IntroScreen; tick advances its
 * age and ends it when the level, player, boss, distance or the 216-tick length says so. stop and
 * skip give the camera back and send at most one Skip vote per playback. The static active field
 * is the only shared state, and callbacks compare the Playback they hold against it so a stale
 * screen cannot act on a newer scene.
 */
package org.welvenia.welvenia;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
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
public final class WelveniaEoranStoryClient {
    /**
     * The running scene, or null. It is set only in receive and cleared only in stop, so a skipped
     * scene stays active until the server or tick ends it.
     */
    private static Playback active;

    /**
     * Stays true after a skip, while the wait message is shown, not only while the cinematic is on
     * screen.
     */
    public static boolean blocking() {
        return active != null;
    }

    @SubscribeEvent
    public static void register(RegisterClientPayloadHandlersEvent event) {
        event.register(WelveniaEoranStoryNetwork.Scene.TYPE, (packet, context) ->
                receive(packet));
    }

    @SubscribeEvent
    public static void layer(RegisterGuiLayersEvent event) {
        // Drawn over every other layer, but only after a skip and with no screen open, so the
        // player sees the wait text while the boss intro still runs.
        event.registerAboveAll(Identifier.fromNamespaceAndPath("welvenia", "eoran_intro"), (graphics, delta) -> {
            if (active != null && active.skipped && Minecraft.getInstance().gui.screen() == null) {
                graphics.centeredText(Minecraft.getInstance().font,
                        WelveniaText.text(Component.translatable("story.welvenia.eoran.wait")),
                        graphics.guiWidth() / 2, 14, 0xFFC5EEE9);
            }
        });
    }

    @SubscribeEvent
    public static void hideHud(RenderGuiLayerEvent.Pre event) {
        // Cancels each HUD layer while the intro screen is open, leaving only what draw paints.
        if (active != null && active.screen != null && Minecraft.getInstance().gui.screen() == active.screen) {
            event.setCanceled(true);
        }
    }

    /**
     * True when any of the other story clients has a scene active; receive uses it to avoid
     * stacking two cinematics.
     */
    private static boolean otherScene() {
        return WelveniaWrathStoryClient.blocking() || WelveniaNerakhStoryClient.blocking()
                || WelveniaEremiaStoryClient.blocking() || WelveniaAstralStoryClient.blocking()
                || WelveniaVaelithStoryClient.blocking() || WelveniaIveliaStoryClient.blocking()
                || WelveniaLucerinaStoryClient.blocking() || WelveniaLetheiaStoryClient.blocking()
                || WelveniaDemonBossStoryClient.blocking() || WelveniaArteonStoryClient.blocking();
    }

    /**
     * Narrower than blocking: false once skipped, once the screen is closed or replaced, or after
     * a level change.
     */
    static boolean cinematicVisible(Minecraft minecraft) {
        Playback playback = active;
        return playback != null && !playback.skipped && playback.screen != null
                && playback.world == minecraft.level && minecraft.gui.screen() == playback.screen;
    }

    /**
     * A stop packet ends only the matching scene and sends no vote. A start packet is ignored for
     * a missing, dead or spectating player and for a repeat of the running scene (same UUID and
     * serial). Otherwise the old scene is stopped with a vote and the new one becomes active
     * before its screen opens, so skip and removed treat that screen as current.
     */
    private static void receive(WelveniaEoranStoryNetwork.Scene packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!packet.playing()) {
            if (active != null && active.matches(packet)) {
                stop(false);
            }
            return;
        }
        if (minecraft.level == null || minecraft.player == null || !minecraft.player.isAlive()
                || minecraft.player.isSpectator()) {
            return;
        }
        if (active != null && active.matches(packet)) {
            return;
        }
        // Another cinematic is already running: vote to skip this one instead
        if (otherScene()) {
            ClientPacketDistributor.sendToServer(new WelveniaEoranStoryNetwork.Skip(
                    packet.bossId(), packet.uuid(), packet.serial()));
            return;
        }
        stop(true);
        Playback playback = new Playback(packet, minecraft);
        active = playback;
        playback.screen = new IntroScreen(playback);
        playback.camera();
        minecraft.gui.setScreen(playback.screen);
    }

    /**
     * Checks run in order each tick: a changed level or an unusable player ends without a vote; a
     * screen closed from elsewhere ends with one; the boss is then checked, then the distance,
     * then the length. Only after all of these does the camera move.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Playback playback = active;
        if (playback == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != playback.world || minecraft.player == null
                || !minecraft.player.isAlive() || minecraft.player.isSpectator()) {
            stop(false);
            return;
        }
        // A skipped playback has a null screen, so this only catches an unskipped scene whose
        // screen was replaced.
        if (playback.screen != null && minecraft.gui.screen() != playback.screen) {
            stop(true);
            return;
        }
        Entity eoran = playback.world.getEntity(playback.packet.bossId());
        if (eoran instanceof WelveniaClockEntity clock && clock.getUUID().equals(playback.packet.uuid())) {
            playback.missing = 0;
            if (!clock.isAlive()) {
                stop(false);
                return;
            }
            if (clock.introSerial() == playback.packet.serial()) {
                if (clock.action() != 6) {
                    stop(false);
                    return;
                }
                // Only moves age forward: local age 100 with clock elapsed 98 stays 100, then the
                // increment below makes it 101.
                playback.age = Math.max(playback.age, clock.elapsed());
            }
        } else if (++playback.missing > 20) {
            stop(true);
            return;
        }
        // Squared distance against 48 * 48 = 2304 avoids a square root.
        boolean nearby = minecraft.player.position().distanceToSqr(new Vec3(
                playback.packet.x(), playback.packet.y(), playback.packet.z())) <= 48 * 48;
        if (!nearby) {
            stop(true);
            return;
        }
        // Age 215 becomes 216 here and the scene ends; a playback created with age 216 ends on its
        // first tick.
        if (++playback.age >= 216) {
            stop(false);
            return;
        }
        // Skipped playbacks keep ticking for the end checks but no longer drive the camera.
        if (playback.screen != null) {
            playback.camera();
        }
    }

    /**
     * active is cleared before the screen closes, so removed(), run by setScreen(null), sees a
     * stale playback and neither votes nor marks it skipped. vote is true when the client abandons
     * the scene and false when the server or the timeline ended it.
     */
    private static void stop(boolean vote) {
        Playback playback = active;
        if (playback == null) {
            return;
        }
        active = null;
        if (vote) {
            playback.vote();
        }
        playback.restore();
        Minecraft minecraft = Minecraft.getInstance();
        // Closes the screen only if it is still this playback's screen in the same level, so a
        // screen opened by something else stays open.
        if (playback.screen != null && minecraft.gui.screen() == playback.screen
                && minecraft.level == playback.world && minecraft.player != null) {
            minecraft.gui.setScreen(null);
        }
        playback.screen = null;
    }

    /**
     * Keeps the playback active so tick still ends it later. screen is nulled before
     * setScreen(null), so removed() finds screen != this and does no second vote.
     */
    private static void skip(Playback playback) {
        if (active != playback || playback.skipped) {
            return;
        }
        playback.vote();
        playback.skipped = true;
        playback.restore();
        Screen screen = playback.screen;
        playback.screen = null;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() == screen) {
            minecraft.gui.setScreen(null);
        }
    }

    private WelveniaEoranStoryClient() {
    }

    /**
     * Per-scene state. original and perspective are saved at construction for restore. owns is
     * true while this playback's marker is the camera entity. lastCut starts at -1 so the first
     * shot counts as a cut. voted limits vote() to one Skip packet.
     */
    private static final class Playback {
        final WelveniaEoranStoryNetwork.Scene packet;
        final ClientLevel world;
        final Entity original;
        final CameraType perspective;
        final Marker camera;

        IntroScreen screen;
        int age;
        int missing;
        int lastCut = -1;
        boolean owns;
        boolean skipped;
        boolean voted;

        Playback(WelveniaEoranStoryNetwork.Scene packet, Minecraft minecraft) {
            this.packet = packet;
            world = minecraft.level;
            original = minecraft.getCameraEntity();
            perspective = minecraft.options.getCameraType();
            camera = new Marker(EntityTypes.MARKER, world);
            // Starting from the server's elapsed time lets a late viewer join mid-scene; 300
            // clamps to 216, -5 to 0.
            age = Math.clamp(packet.elapsed(), 0, 216);
        }

        boolean matches(WelveniaEoranStoryNetwork.Scene other) {
            // Identity is boss UUID plus intro serial; entity id and position are not compared.
            return packet.uuid().equals(other.uuid()) && packet.serial() == other.serial();
        }

        void vote() {
            // After a level change, the boss id would refer to the old level, so no vote is sent.
            if (voted || Minecraft.getInstance().level != world) {
                return;
            }
            voted = true;
            ClientPacketDistributor.sendToServer(new WelveniaEoranStoryNetwork.Skip(
                    packet.bossId(), packet.uuid(), packet.serial()));
        }

        void camera() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != world) {
                return;
            }
            // The target sits beside the boss origin, offset along the packet yaw by targetSide
            // and raised by targetHeight. The camera orbits at angle yaw plus orbit: with yaw 0,
            // orbit 0 and distance 8, sin gives 0 and cos gives 1, placing it at (x, y + height, z
            // + 8).
            WelveniaEoranStory.Shot shot = WelveniaEoranStory.shot(age);
            double base = Math.toRadians(packet.yaw());
            double radians = base + Math.toRadians(shot.orbit());
            Vec3 target = new Vec3(packet.x() - Math.cos(base) * shot.targetSide(),
                    packet.y() + shot.targetHeight(), packet.z() - Math.sin(base) * shot.targetSide());
            Vec3 ideal = new Vec3(packet.x() - Math.sin(radians) * shot.distance(),
                    packet.y() + shot.height(), packet.z() + Math.cos(radians) * shot.distance());
            // Pull the camera in front of any block between it and the target
            BlockHitResult hit = world.clip(new ClipContext(target, ideal,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera));
            Vec3 position = ideal;
            if (hit.getType() != HitResult.Type.MISS) {
                Vec3 normal = hit.getLocation().subtract(target);
                // A hit closer than 0.8 blocks to the target (0.8 squared is 0.64) leaves no room
                // for the camera, so the player view returns for this tick and the next call
                // reinstalls the marker.
                if (normal.lengthSqr() < 0.64D) {
                    restore();
                    return;
                }
                // Steps 0.22 blocks back toward the target from the hit point so the near plane
                // stays out of the block.
                position = hit.getLocation().subtract(normal.normalize().scale(0.22D));
            }
            Vec3 delta = target.subtract(position);
            // Saving last tick's pose lets the renderer interpolate smoothly between ticks within
            // a shot.
            camera.setOldPosAndRot();
            camera.setPos(position.x, position.y, position.z);
            // Minecraft yaw 0 faces +Z: delta (0, 0, 1) gives atan2(0, 1) = 0. Pitch is negated
            // because positive pitch looks down.
            camera.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
            camera.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, Math.hypot(delta.x, delta.z))));
            // Snap without interpolation on the first frame and on every cut
            if (!owns || lastCut != shot.cut()) {
                camera.setOldPosAndRot();
            }
            lastCut = shot.cut();
            // Forced only on first install; third-person modes would offset the view from the
            // computed marker position. restore puts the saved mode back.
            if (!owns) {
                minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            }
            minecraft.setCameraEntity(camera);
            owns = true;
        }

        /**
         * Resets the view only if the marker is still the camera entity, so another camera set
         * meanwhile is left alone. It falls back to the player when the original entity is removed
         * or the level changed. owns is cleared either way.
         */
        void restore() {
            if (!owns) {
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.getCameraEntity() == camera) {
                minecraft.setCameraEntity(minecraft.level == world && original != null && !original.isRemoved()
                        ? original : minecraft.player);
                minecraft.options.setCameraType(perspective);
            }
            owns = false;
        }

        void draw(GuiGraphicsExtractor graphics, float age) {
            Minecraft minecraft = Minecraft.getInstance();
            int width = graphics.guiWidth();
            int height = graphics.guiHeight();
            // Letterbox bar height: 240 tall gives 24; anything under 160 uses 16.
            int inset = Math.max(16, height / 10);
            graphics.fill(0, 0, width, inset, 0xFF05060D);
            graphics.fill(0, height - inset, width, height, 0xFF05060D);
            graphics.centeredText(minecraft.font,
                    WelveniaText.text(Component.translatable("story.welvenia.eoran.skip")),
                    width / 2, height - inset + 5, 0xFFADBBCB);
            if (screen != null && screen.hold.ticks() > 0) {
                // A full 80-pixel bar after 12 held ticks: 6 ticks gives 6 * 80 / 12 = 40.
                int progress = Math.min(80, screen.hold.ticks() * 80 / 12);
                graphics.fill(width / 2 - 40, height - 3, width / 2 - 40 + progress, height - 1, 0xFF90D8D5);
            }
            if (age >= 42F && age < 152F) {
                // The smaller of a 7-tick ramp in after 42 and a 7-tick ramp out before 152; at
                // age 45 the in-ramp input is 3/7. The first caption shows before age 102, the
                // second from 102 on.
                float fade = Math.min(WelveniaEoranStory.ease((age - 42F) / 7F),
                        WelveniaEoranStory.ease((152F - age) / 7F));
                int alpha = (int) (255F * fade);
                var lines = minecraft.font.split(WelveniaText.text(Component.translatable(
                        age < 102F ? "story.welvenia.eoran.intro" : "story.welvenia.eoran.promise")),
                        Math.max(40, width - 50));
                for (int index = 0; index < lines.size(); index++) {
                    // Lines stack upward so the last sits 16 pixels above the lower bar; with 3
                    // lines, index 0 is two line heights higher.
                    graphics.centeredText(minecraft.font,
                            WelveniaText.text(lines.get(index)), width / 2,
                            height - inset - 16 - (lines.size() - 1 - index) * minecraft.font.lineHeight,
                            (alpha << 24) | 0xE0D7EC);
                }
            }
            int title = (int) (255F * WelveniaEoranStory.title(age));
            if (title > 0) {
                int y = (int) (height * 0.68D);
                // The half-width keeps 12 pixels of margin on narrow screens: width 200 gives
                // min(155, 88) = 88.
                graphics.fill(width / 2 - Math.min(155, width / 2 - 12), y - 9,
                        width / 2 + Math.min(155, width / 2 - 12), y + 39,
                        ((title * 3 / 4) << 24) | 0x090B16);
                graphics.fill(width / 2 - 62, y - 8, width / 2 + 62, y - 7,
                        (title << 24) | 0xA9DBDD);
                graphics.centeredText(minecraft.font,
                        WelveniaText.text(Component.translatable("story.welvenia.eoran.chapter")),
                        width / 2, y, (title << 24) | 0x9EB4C5);
                graphics.centeredText(minecraft.font,
                        WelveniaText.text(Component.translatable("entity.welvenia.eoran")),
                        width / 2, y + 16, (title << 24) | 0xEFE2FA);
            }
            // Flash and fade are drawn last so they cover the bars, captions and title.
            int reveal = (int) (255F * WelveniaEoranStory.flash(age));
            if (reveal > 0) {
                graphics.fill(0, 0, width, height, (reveal << 24) | 0xDDF8FF);
            }
            int fade = (int) (255F * WelveniaEoranStory.fade(age));
            if (fade > 0) {
                graphics.fill(0, 0, width, height, fade << 24);
            }
        }
    }

    /**
     * Non-pausing in-game screen that consumes every key; Escape and Space feed the two press
     * channels of SkipHold, and a completed hold calls skip.
     */
    private static final class IntroScreen extends Screen {
        final Playback playback;
        final WelveniaEoranStory.SkipHold hold = new WelveniaEoranStory.SkipHold();

        IntroScreen(Playback playback) {
            super(Component.translatable("entity.welvenia.eoran"));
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

        /**
         * Left empty so nothing is painted behind the letterbox and the world view stays visible.
         */
        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                float partialTick) {
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                float partialTick) {
            // partialTick smooths age between ticks, capped at 216.
            playback.draw(graphics, Math.min(216.0F, playback.age + partialTick));
        }

        @Override
        public boolean keyPressed(KeyEvent input) {
            if (input.isEscape()) {
                hold.press(0);
            }
            if (input.key() == GLFW.GLFW_KEY_SPACE) {
                hold.press(1);
            }
            return true;
        }

        @Override
        public boolean keyReleased(KeyEvent input) {
            if (input.isEscape()) {
                hold.release(0);
            }
            if (input.key() == GLFW.GLFW_KEY_SPACE) {
                hold.release(1);
            }
            return true;
        }

        @Override
        public void tick() {
            if (hold.tick()) {
                skip(playback);
            }
        }

        @Override
        public void onClose() {
            skip(playback);
        }

        @Override
        public void removed() {
            // Runs when the screen is closed or replaced by anything. If this is still the current
            // playback's screen, it counts as a skip; nulling screen stops tick from then calling
            // stop(true) on the screen mismatch.
            playback.restore();
            if (active == playback && playback.screen == this) {
                playback.vote();
                playback.skipped = true;
                playback.screen = null;
            }
        }
    }
}
