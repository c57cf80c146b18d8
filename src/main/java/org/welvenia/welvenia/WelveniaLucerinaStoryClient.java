/*
 * Plays a boss story cutscene on the client from the Scene packets the server sends. receive()
 * turns a packet into the single Playback held in `active`; for kinds that
 * WelveniaLucerinaStory.blocking accepts, it also opens a CinematicScreen and looks through a
 * Marker camera that orbits the packet's position. Each client tick advances the playback age,
 * pulls it up to the boss's story tick, and ends the scene when the level changes, the player dies
 * or spectates, the boss goes missing, the player moves away, or the duration runs out. stop() and
 * skip() both give the camera back, and a skip also sends a Skip packet as this player's vote.
 * Without a screen, a HUD layer draws the waiting note or the defeat captions.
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

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaLucerinaStoryClient {
    /**
     * The one scene in progress, or null. stop() clears it before anything else, so a new scene
     * replaces the old one and never stacks on it.
     */
    private static Playback active;
    private WelveniaLucerinaStoryClient() {}

    @SubscribeEvent
    public static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        event.register(WelveniaLucerinaStoryNetwork.Scene.TYPE, (packet, context) -> receive(packet));
    }

    @SubscribeEvent
    public static void registerLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
            Identifier.fromNamespaceAndPath("welvenia", "lucerina_story"),
            (graphics, tick) -> {
                // Read once so every check and the draw call below use the same playback.
                var playback = active;
                // While the cinematic screen is open, the screen draws the scene itself, so this
                // layer draws nothing.
                if (playback == null || playback.screen != null) return;
                Minecraft minecraft = Minecraft.getInstance();
                if (minecraft.gui.screen() != null) return;
                // A skipped scene shows a waiting note; an unskipped defeat scene keeps its captions on the HUD.
                if (playback.skipped) {
                    graphics.centeredText(minecraft.font, WelveniaText.text(Component.translatable(
                        playback.packet.kind() == 4
                            ? "story.welvenia.lucerina.defeat_wait"
                            : "story.welvenia.lucerina.wait")), graphics.guiWidth() / 2, 14, 0xFFFFBDD9);
                } else if (playback.packet.kind() == 4) {
                    // Not interactive here, so there are no bars, skip hint or fade; time is the
                    // whole-tick age with no partial tick.
                    playback.draw(graphics, playback.age, false);
                }
            });
    }

    // Hide the HUD layers while the cinematic screen is open.
    @SubscribeEvent
    public static void hideHud(RenderGuiLayerEvent.Pre event) {
        // Cancels HUD layers only while this playback's own screen is the one shown, so a skipped
        // or replaced screen brings the HUD back.
        if (active != null && active.screen != null && Minecraft.getInstance().gui.screen() == active.screen) event.setCanceled(true);
    }

    /**
     * Stays true after a skip, because a skipped playback remains active until the tick loop or
     * the server stops it.
     */
    public static boolean blocking() { return active != null && WelveniaLucerinaStory.blocking(active.packet.kind()); }
    /**
     * Unlike blocking(), this needs an unskipped playback in the current level with its screen
     * actually on display.
     */
    static boolean cinematicVisible(Minecraft minecraft) { return active != null && !active.skipped
        && active.screen != null && active.world == minecraft.level && minecraft.gui.screen() == active.screen; }

    private static void receive(WelveniaLucerinaStoryNetwork.Scene packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // Packets with an unknown kind, or arriving with no level or player, are dropped.
        if (!WelveniaLucerinaStory.valid(packet.kind()) || minecraft.level == null || minecraft.player == null) return;
        // Kind 0 is the end signal that the server's stop() sends; it ends only the playback with
        // the same boss UUID and serial, and sends no skip vote.
        if (packet.kind() == 0) {
            if (active != null && active.matches(packet)) stop(false);
            return;
        }
        if (!minecraft.player.isAlive() || minecraft.player.isSpectator()) return;
        // While any other story client reports a blocking scene, this scene does not start; a
        // non-blocking one is simply dropped.
        if (WelveniaWrathStoryClient.blocking() || WelveniaNerakhStoryClient.blocking()
            || WelveniaEremiaStoryClient.blocking() || WelveniaAstralStoryClient.blocking()
            || WelveniaPrideStoryClient.blocking() || WelveniaEoranStoryClient.blocking()
            || WelveniaIveliaStoryClient.blocking() || WelveniaVaelithStoryClient.blocking()
            || WelveniaLetheiaStoryClient.blocking() || WelveniaDemonBossStoryClient.blocking()
            || WelveniaArteonStoryClient.blocking()) {
            // Another story cutscene already owns the screen, so vote to skip this one.
            if (WelveniaLucerinaStory.blocking(packet.kind())) {
                ClientPacketDistributor.sendToServer(new WelveniaLucerinaStoryNetwork.Skip(
                    packet.bossId(), packet.bossUuid(), packet.serial()));
            }
            return;
        }
        // A resent packet for the same boss and serial is ignored, so age and camera are not
        // reset; any other scene replaces the current one.
        if (active != null && active.matches(packet)) return;
        // Ending the old scene this way counts as a skip vote for it, if it was blocking and no
        // vote was sent yet.
        stop(true);
        Playback playback = new Playback(packet, minecraft);
        active = playback;
        if (WelveniaLucerinaStory.blocking(packet.kind())) {
            playback.screen = new CinematicScreen(playback);
            // The camera is placed before the screen opens, so the first frame already shows the
            // shot.
            playback.updateCamera();
            minecraft.gui.setScreen(playback.screen);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Playback playback = active;
        if (playback == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        // Leaving the level, dying or becoming a spectator ends the scene without a vote.
        if (minecraft.level != playback.world || minecraft.player == null
            || !minecraft.player.isAlive() || minecraft.player.isSpectator()) {
            stop(false);
            return;
        }
        // If another screen has taken the cinematic's place, the scene ends and counts as skipped.
        if (playback.screen != null && minecraft.gui.screen() != playback.screen) {
            stop(true);
            return;
        }
        Entity boss = playback.world.getEntity(playback.packet.bossId());
        if (WelveniaLucerinaStory.blocking(playback.packet.kind())) {
            // The entity id is checked against the packet's UUID, so an id that now names another
            // entity is treated as a missing boss.
            if (boss instanceof WelveniaLucerinaEntity lucerina && lucerina.getUUID().equals(playback.packet.bossUuid())) {
                playback.missingTicks = 0;
                // A dead boss ends every blocking scene except the defeat scene (kind 4), which
                // keeps playing.
                if (!lucerina.isAlive() && playback.packet.kind() != 4) { stop(false); return; }
                // The boss's story state steers the client only while its serial matches. Scene 0
                // means the boss has ended it. Age is raised to the story tick but never lowered:
                // age 40 with story tick 45 becomes 45, then 46 after the increment below.
                if (lucerina.getStorySerial() == playback.packet.serial()) {
                    if (lucerina.getStoryScene() == 0) { stop(false); return; }
                    playback.age = Math.max(playback.age, lucerina.getStoryTick());
                }
            } else if (++playback.missingTicks > 20) {
                stop(true);
                return;
            }
            // 900 is 30 squared. Moving more than 30 blocks from the scene origin ends it as a
            // skip, the same radius the server uses for skip votes.
            if (minecraft.player.position().distanceToSqr(new Vec3(playback.packet.x(), playback.packet.y(), playback.packet.z())) > 900.0) {
                stop(true);
                return;
            }
        }
        playback.age++;
        // Reaching the duration ends the scene normally, without a vote.
        if (playback.age >= WelveniaLucerinaStory.duration(playback.packet.kind())) {
            stop(false);
            return;
        }
        // The camera follows the new age each tick; scenes without a screen never take the camera.
        if (playback.screen != null) playback.updateCamera();
    }

    /**
     * Clears `active` before closing the screen, so removed() on that screen sees a stale playback
     * and does not vote or mark it skipped a second time.
     */
    private static void stop(boolean skip) {
        Playback playback = active;
        if (playback == null) return;
        active = null;
        Minecraft minecraft = Minecraft.getInstance();
        if (skip) playback.sendSkip();
        playback.restoreCamera();
        // The screen is closed only if it is still this playback's and a world exists, so a screen
        // opened by something else stays open.
        if (playback.screen != null && minecraft.gui.screen() == playback.screen
            && minecraft.level != null && minecraft.player != null) minecraft.gui.setScreen(null);
        playback.screen = null;
    }

    /**
     * A skip keeps the playback active but marked skipped, so the HUD shows the waiting note until
     * the server or the tick loop ends it. Calls for a stale playback, or repeated calls, do
     * nothing.
     */
    private static void skip(Playback playback) {
        if (active != playback || playback.skipped) return;
        playback.sendSkip();
        playback.skipped = true;
        playback.restoreCamera();
        CinematicScreen screen = playback.screen;
        // Nulled before setScreen(null), so removed() finds playback.screen no longer equal to
        // itself and skips its own handling.
        playback.screen = null;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() == screen) minecraft.gui.setScreen(null);
    }

    /**
     * Holds one scene's packet, level, progress and the camera state needed to hand the view back.
     */
    private static final class Playback {
        final WelveniaLucerinaStoryNetwork.Scene packet; final ClientLevel world;
        final Marker camera; final Entity originalCamera; final CameraType originalPerspective;
        /**
         * skipSent allows at most one Skip packet per playback; ownsCamera records whether the
         * view was taken and must be given back.
         */
        CinematicScreen screen; int age; int missingTicks; int lastCut = -1; boolean ownsCamera, skipped, skipSent;

        Playback(WelveniaLucerinaStoryNetwork.Scene packet, Minecraft minecraft) {
            this.packet = packet; world = minecraft.level;
            // Clamps the server's elapsed ticks into 0..duration, so a late viewer starts
            // mid-scene; elapsed 500 with duration 300 gives 300, which the next tick ends.
            age = Math.max(0, Math.min(packet.elapsed(), WelveniaLucerinaStory.duration(packet.kind())));
            originalCamera = minecraft.getCameraEntity(); originalPerspective = minecraft.options.getCameraType();
            // A client-side Marker that is only used as the camera entity; it is never added to
            // the world here.
            camera = new Marker(EntityTypes.MARKER, world);
        }
        /**
         * Kind is not compared, so any packet with the same boss UUID and serial counts as the
         * same scene.
         */
        boolean matches(WelveniaLucerinaStoryNetwork.Scene other) { return packet.bossUuid().equals(other.bossUuid()) && packet.serial() == other.serial(); }
        void sendSkip() {
            Minecraft minecraft = Minecraft.getInstance();
            // No vote is sent for non-blocking kinds, after the level has changed, without a
            // player, or a second time.
            if (skipSent || !WelveniaLucerinaStory.blocking(packet.kind())
                || minecraft.level != world || minecraft.player == null) return;
            skipSent = true;
            ClientPacketDistributor.sendToServer(new WelveniaLucerinaStoryNetwork.Skip(
                packet.bossId(), packet.bossUuid(), packet.serial()));
        }
        /**
         * Places the camera on an orbit given by the current shot. With packet yaw 0 and orbit 0,
         * yaw is 0, so the desired point is `distance` blocks toward +z at shot height.
         */
        void updateCamera() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != world) return;
            WelveniaLucerinaStory.Shot shot = WelveniaLucerinaStory.shot(packet.kind(), age);
            double yaw = Math.toRadians(packet.yaw() + shot.orbitDegrees());
            Vec3 target = new Vec3(packet.x(), packet.y() + shot.targetHeight(), packet.z());
            Vec3 desired = new Vec3(packet.x() - Math.sin(yaw) * shot.distance(), packet.y() + shot.height(), packet.z() + Math.cos(yaw) * shot.distance());
            // A ray from the target out toward the desired spot finds walls between them; the
            // marker is the ray's context entity.
            BlockHitResult hit = world.clip(new ClipContext(target, desired, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera));
            Vec3 cameraPosition = desired;
            if (hit.getType() != HitResult.Type.MISS) {
                Vec3 offset = hit.getLocation().subtract(target);
                // If a wall is within 1.5 blocks of the target, the view goes back to the normal
                // camera for this tick, and a later tick can take it again.
                if (offset.lengthSqr() < 1.5D * 1.5D) { restoreCamera(); return; }
                // Otherwise the camera sits 0.25 blocks in front of the hit point, on the target's
                // side.
                cameraPosition = hit.getLocation().subtract(offset.normalize().scale(0.25D));
            }
            Vec3 direction = target.subtract(cameraPosition);
            // Saving the old pose before moving lets rendering interpolate smoothly from the last
            // tick.
            camera.setOldPosAndRot(); camera.setPos(cameraPosition.x, cameraPosition.y, cameraPosition.z);
            camera.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
            // Pitch is negated, so a target below the camera (negative y) gives a positive pitch,
            // which looks down.
            camera.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, Math.sqrt(direction.x * direction.x + direction.z * direction.z))));
            int cut = packet.kind() == 4 ? WelveniaLucerinaDefeat.cut(age) : 0;
            // On the first frame, or when the defeat scene changes cut, old pose equals new pose,
            // so the view jumps instead of sweeping across the cut.
            if (!ownsCamera || lastCut != cut) camera.setOldPosAndRot();
            lastCut = cut;
            // First person is forced only when the camera is first taken; the perspective saved in
            // the constructor is what restoreCamera puts back.
            if (!ownsCamera) minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            minecraft.setCameraEntity(camera); ownsCamera = true;
        }
        /**
         * Hands the view back only if the marker is still the camera entity. It falls back to the
         * player when the original entity was removed or the level changed.
         */
        void restoreCamera() {
            if (!ownsCamera) return; Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.getCameraEntity() == camera) {
                minecraft.setCameraEntity(minecraft.level == world && originalCamera != null
                    && !originalCamera.isRemoved() ? originalCamera : minecraft.player);
                minecraft.options.setCameraType(originalPerspective);
            }
            ownsCamera = false;
        }

        /**
         * Time is fractional on the screen path. The interactive path adds letterbox bars, the
         * title, the skip hint and progress, and the fade.
         */
        void draw(GuiGraphicsExtractor graphics, float time, boolean interactive) {
            Minecraft minecraft = Minecraft.getInstance(); int width = graphics.guiWidth(), height = graphics.guiHeight();
            if (interactive) {
                // Bar height is one twelfth of the screen, at least 16; a height of 240 gives 20.
                int bar = Math.max(16, height / 12); graphics.fill(0, 0, width, bar, 0xFF08060D);
                graphics.fill(0, height - bar, width, height, 0xFF08060D);
                graphics.centeredText(minecraft.font, WelveniaText.text(Component.translatable("entity.welvenia.lucerina")),
                    width / 2, bar + 10, 0xFFFFC4DE);
                int held = screen == null ? 0 : screen.spaceTicks;
                graphics.centeredText(minecraft.font, WelveniaText.text(Component.translatable(
                    packet.kind() == 4
                        ? "story.welvenia.lucerina.defeat_skip" : "story.welvenia.lucerina.skip")),
                    width / 2, height - bar + 5, 0xFFAD9AAE);
                // An 80-pixel bar fills over the 12 held ticks the screen needs to skip; 6 ticks
                // fill 40 pixels.
                if (held > 0) graphics.fill(width / 2 - 40, height - 3, width / 2 - 40 + Math.min(80, held * 80 / 12),
                    height - 1, 0xFFFF89C6);
            }
            WelveniaLucerinaStory.Line line = WelveniaLucerinaStory.line(packet.kind(), time);
            if (line != null) {
                String source = Component.translatable(line.key()).getString();
                // Only the part of the line for the ticks since it began is shown, while the box
                // keeps the size of the full text.
                String shown = WelveniaLucerinaStory.reveal(source, time - line.fromTick());
                // The box is sized for the full line so it does not grow while the text is revealed.
                int boxWidth = Math.min(width - 24, 390), boxHeight = 27 + minecraft.font.split(
                    WelveniaText.text(WelveniaText.component(source)), Math.max(40, boxWidth - 24)).size() * minecraft.font.lineHeight;
                int left = (width - boxWidth) / 2;
                // The box sits 12 pixels above the bottom bar on the screen, or 50 pixels above
                // the bottom on the HUD.
                int top = height - (interactive ? Math.max(16, height / 12) + 12 : 50) - boxHeight;
                graphics.fill(left, top, left + boxWidth, top + boxHeight, 0xDE100B18);
                graphics.fill(left, top, left + 2, top + boxHeight, 0xFFF36CAF);
                graphics.text(minecraft.font, WelveniaText.text(Component.translatable("story.welvenia.lucerina.speaker")),
                    left + 12, top + 7, 0xFFFF9CCB);
                var lines = minecraft.font.split(WelveniaText.text(WelveniaText.component(shown)), Math.max(40, boxWidth - 24));
                for (int i = 0; i < lines.size(); i++) graphics.text(minecraft.font, WelveniaText.text(lines.get(i)),
                    left + 12, top + 21 + i * minecraft.font.lineHeight, 0xFFF7EDF5);
            }
            // From tick 118 the defeat scene shows a victory banner. Its alpha comes from the
            // envelope, and the box behind it uses three quarters of it: 255 gives 191.
            if (packet.kind() == 4 && time >= 118.0F) {
                int alpha = (int) (255.0F * WelveniaLucerinaStory.envelope(time, 118.0F, 154.0F, 6.0F));
                graphics.fill(width / 2 - 100, height / 3 - 8, width / 2 + 100, height / 3 + 30, alpha * 3 / 4 << 24 | 0x160D22);
                graphics.centeredText(minecraft.font, WelveniaText.text(Component.translatable("story.welvenia.lucerina.victory")), width / 2, height / 3, alpha << 24 | 0xFFA4D2);
                graphics.centeredText(minecraft.font, WelveniaText.text(Component.translatable("entity.welvenia.lucerina")), width / 2, height / 3 + 14, alpha << 24 | 0xE8D9E8);
            }
            if (interactive) {
                // A full-screen black overlay whose opacity comes from the scene's fade curve,
                // drawn only on the screen path.
                int shade = (int) (255.0F * WelveniaLucerinaStory.fade(packet.kind(), time));
                if (shade > 0) graphics.fill(0, 0, width, height, shade << 24);
            }
        }
    }

    /**
     * A screen that takes all keys during a blocking scene and turns a held key or a close into a
     * skip.
     */
    private static final class CinematicScreen extends Screen {
        final Playback playback; boolean spaceHeld, escapeHeld; int spaceTicks;
        CinematicScreen(Playback playback) { super(Component.translatable("entity.welvenia.lucerina")); this.playback = playback; }
        /**
         * Not a pause screen, so the game keeps running during the scene.
         */
        @Override public boolean isPauseScreen() { return false; }
        @Override public boolean isInGameUi() { return true; }
        /**
         * Draws no background, so the world seen by the marker camera shows through.
         */
        @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}
        @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Time is capped at the duration so the partial tick cannot draw past the scene's end.
            playback.draw(graphics, Math.min(WelveniaLucerinaStory.duration(playback.packet.kind()), playback.age + partialTick), true);
        }
        @Override public boolean keyPressed(KeyEvent event) {
            // 32 is the space key.
            if (event.key() == 32) { spaceHeld = true; return true; }
            // During the defeat scene Escape has to be held like space; otherwise it skips at once.
            if (event.isEscape()) {
                if (playback.packet.kind() == 4) escapeHeld = true;
                else onClose();
                return true;
            }
            // Swallow all other keys while the cinematic is open.
            return true;
        }
        @Override public boolean keyReleased(KeyEvent event) {
            if (event.key() == 32) spaceHeld = false;
            if (event.isEscape()) escapeHeld = false;
            // Progress resets only once both space and Escape are up, so switching from one held
            // key to the other keeps the count.
            if (!spaceHeld && !escapeHeld) spaceTicks = 0;
            return true;
        }
        /**
         * Twelve ticks of holding either key skip the scene.
         */
        @Override public void tick() { if ((spaceHeld || escapeHeld) && ++spaceTicks >= 12) skip(playback); }
        @Override public void onClose() { skip(playback); }
        /**
         * Any removal of the screen still tied to the active playback counts as a skip: vote sent,
         * skipped set, screen detached, so the HUD notes take over.
         */
        @Override public void removed() {
            playback.restoreCamera();
            if (active == playback && playback.screen == this) {
                playback.sendSkip();
                playback.skipped = true;
                playback.screen = null;
            }
        }
    }
}
