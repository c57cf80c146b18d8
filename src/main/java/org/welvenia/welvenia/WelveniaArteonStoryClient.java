/*
 * Plays boss story scenes on the client from the Scene packets the server sends. receive checks
 * each packet, ends any earlier playback and stores a new Playback in the shared field active. For
 * blocking kinds it also opens a CinematicScreen and moves the camera to an orbiting Marker. Each
 * client tick moves the playback's age forward, keeps it in step with the boss entity's story
 * state, and ends it on timeout, distance, a level change or player death. stop and skip undo the
 * camera and close the screen; they differ in whether the server is told through a Skip packet.
 * Non-blocking kind 4 is drawn by a HUD layer instead of a screen.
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
public final class WelveniaArteonStoryClient {
  /**
   * The single playback in progress, or null. Every method reads it, and it is replaced only after
   * stop has ended the previous one.
   */
  private static Playback active;

  private WelveniaArteonStoryClient() {
  }

  @SubscribeEvent
  public static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
    event.register(WelveniaArteonStoryNetwork.Scene.TYPE,
      (payload, context) -> receive(payload));
  }

  @SubscribeEvent
  public static void registerLayers(RegisterGuiLayersEvent event) {
    // The layer draws only when there is no cinematic screen and no other screen is open. It shows
    // a wait notice after the user skipped, because the playback stays active until the server or
    // tick ends it. Otherwise it draws the kind 4 overlay without letterbox bars.
    event.registerAboveAll(
      Identifier.fromNamespaceAndPath("welvenia", "arteon_story"),
      (graphics, delta) -> {
      if (active == null || active.screen != null) {
        return;
      }
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft.gui.screen() != null) {
        return;
      }
      if (active.skipped) {
        graphics.centeredText(minecraft.font,
          WelveniaText.text(
            Component.translatable("story.welvenia.arteon.wait")),
          graphics.guiWidth() / 2, 14, 0xFFE0C9FF);
      } else if (active.packet.kind() == 4) {
        active.draw(graphics, active.age, false);
      }
    });
  }

  @SubscribeEvent
  public static void hideHud(RenderGuiLayerEvent.Pre event) {
    // Cancels every GUI layer, its own included, while this playback's cinematic screen is the one
    // displayed.
    if (active != null && active.screen != null
        && Minecraft.getInstance().gui.screen() == active.screen) {
      event.setCanceled(true);
    }
  }

  /**
   * This stays true after a skip, because skipping leaves active set. It is false only once stop
   * clears the field.
   */
  public static boolean blocking() {
    return active != null
      && WelveniaArteonStory.blocking(active.packet.kind());
  }

  /**
   * All conditions must hold: not skipped, own screen showing, and the level unchanged since the
   * packet arrived.
   */
  static boolean cinematicVisible(Minecraft minecraft) {
    Playback playback = active;
    return playback != null && !playback.skipped && playback.screen != null
      && playback.world == minecraft.level
      && minecraft.gui.screen() == playback.screen;
  }

  private static void receive(WelveniaArteonStoryNetwork.Scene packet) {
    Minecraft minecraft = Minecraft.getInstance();
    if (!WelveniaArteonProfile.valid(packet.profile())
        || !WelveniaArteonStory.valid(packet.kind())
        || minecraft.level == null || minecraft.player == null) {
      return;
    }
    // Kind 0 ends a matching playback without sending Skip back. A kind 0 packet for another boss
    // or serial is ignored.
    if (packet.kind() == 0) {
      if (active != null && active.matches(packet)) {
        stop(false);
      }
      return;
    }
    if (!minecraft.player.isAlive() || minecraft.player.isSpectator()) {
      return;
    }
    // If any other story client is blocking, this scene is declined. For blocking kinds, a Skip
    // for its serial is still sent, so the server records this player as skipping it.
    if (WelveniaWrathStoryClient.blocking()
        || WelveniaNerakhStoryClient.blocking()
        || WelveniaEremiaStoryClient.blocking()
        || WelveniaAstralStoryClient.blocking()
        || WelveniaEoranStoryClient.blocking()
        || WelveniaIveliaStoryClient.blocking()
        || WelveniaVaelithStoryClient.blocking()
        || WelveniaLucerinaStoryClient.blocking()
        || WelveniaLetheiaStoryClient.blocking()
        || WelveniaDemonBossStoryClient.blocking()) {
      if (WelveniaArteonStory.blocking(packet.kind())) {
        ClientPacketDistributor.sendToServer(
          new WelveniaArteonStoryNetwork.Skip(packet.bossId(),
            packet.bossUuid(), packet.serial()));
      }
      return;
    }
    // A resend for the same boss UUID and serial is ignored, so age and camera are not reset.
    if (active != null && active.matches(packet)) {
      return;
    }
    // Any earlier playback is ended first, with a Skip sent for it if it was blocking.
    stop(true);
    Playback playback = new Playback(packet, minecraft);
    active = playback;
    if (WelveniaArteonStory.blocking(packet.kind())) {
      // The camera is placed before the screen opens, so the first frame already uses the orbit
      // view.
      playback.screen = new CinematicScreen(playback);
      playback.updateCamera();
      minecraft.gui.setScreen(playback.screen);
    }
  }

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    Playback playback = active;
    if (playback == null) {
      return;
    }
    Minecraft minecraft = Minecraft.getInstance();
    // The level changed, or the player died or became a spectator: the playback ends quietly.
    if (minecraft.level != playback.world || minecraft.player == null
        || !minecraft.player.isAlive() || minecraft.player.isSpectator()) {
      stop(false);
      return;
    }
    // Another screen replaced the cinematic one, so this counts as leaving and the server is told.
    if (playback.screen != null
        && minecraft.gui.screen() != playback.screen) {
      stop(true);
      return;
    }
    Entity raw = playback.world.getEntity(playback.packet.bossId());
    // For blocking kinds the boss entity is checked each tick. missingTicks counts consecutive
    // ticks without it, so the 21st such tick stops playback. While the serial matches, scene 0
    // ends the playback. Otherwise age jumps forward to the server's tick but never moves back.
    if (WelveniaArteonStory.blocking(playback.packet.kind())) {
      if (raw instanceof WelveniaArteonEntity boss
          && boss.getUUID().equals(playback.packet.bossUuid())) {
        playback.missingTicks = 0;
        if (!boss.isAlive()) {
          stop(false);
          return;
        }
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
      // Compared squared. Standing more than 64 blocks (4096 squared) from the scene origin ends
      // the playback with a Skip.
      if (minecraft.player.position().distanceToSqr(new Vec3(
          playback.packet.x(), playback.packet.y(), playback.packet.z()))
          > 64.0 * 64.0) {
        stop(true);
        return;
      }
    }
    // With duration 100, age 99 becomes 100 here and the playback ends normally, without a Skip.
    playback.age++;
    if (playback.age >= WelveniaArteonStory.duration(
        playback.packet.kind())) {
      stop(false);
      return;
    }
    if (playback.screen != null) {
      playback.updateCamera();
    }
  }

  private static void stop(boolean notifyServer) {
    Playback playback = active;
    if (playback == null) {
      return;
    }
    // active is cleared before the screen closes, so CinematicScreen.removed sees another playback
    // and does not mark a skip or send a second one.
    active = null;
    Minecraft minecraft = Minecraft.getInstance();
    if (notifyServer) {
      playback.sendSkip();
    }
    playback.restoreCamera();
    if (playback.screen != null
        && minecraft.gui.screen() == playback.screen
        && minecraft.level != null && minecraft.player != null) {
      // The screen is closed only if it is still the one shown and a level and player exist.
      minecraft.gui.setScreen(null);
    }
    playback.screen = null;
  }

  /**
   * Runs once per playback. It sends the Skip and gives the camera back, but leaves active set
   * with skipped true, so the HUD shows the wait text. Clearing screen before setScreen(null)
   * keeps removed from repeating the work.
   */
  private static void skip(Playback playback) {
    if (active != playback || playback.skipped) {
      return;
    }
    playback.sendSkip();
    playback.skipped = true;
    playback.restoreCamera();
    CinematicScreen screen = playback.screen;
    playback.screen = null;
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.gui.screen() == screen) {
      minecraft.gui.setScreen(null);
    }
  }

  /**
   * The state of one received scene. ownsCamera records that this playback set the camera entity.
   * skipSent ensures at most one Skip is sent.
   */
  private static final class Playback {
    final WelveniaArteonStoryNetwork.Scene packet;
    final ClientLevel world;
    final Entity originalCamera;
    final CameraType originalPerspective;
    final Marker camera;
    CinematicScreen screen;
    int age;
    int missingTicks;
    boolean ownsCamera;
    boolean skipped;
    boolean skipSent;

    Playback(WelveniaArteonStoryNetwork.Scene packet, Minecraft minecraft) {
      this.packet = packet;
      this.world = minecraft.level;
      // Clamped to [0, duration]. For example, elapsed -5 starts at 0, and an elapsed past the
      // duration starts at the end, so the first tick stops it.
      this.age = Math.max(0, Math.min(packet.elapsed(),
        WelveniaArteonStory.duration(packet.kind())));
      // The view and perspective in use when the packet arrived. restoreCamera returns to these.
      this.originalCamera = minecraft.getCameraEntity();
      this.originalPerspective = minecraft.options.getCameraType();
      this.camera = new Marker(EntityTypes.MARKER, world);
    }

    /**
     * Identity is boss UUID plus serial only. A packet with another kind but the same pair counts
     * as the same scene.
     */
    boolean matches(WelveniaArteonStoryNetwork.Scene next) {
      return packet.bossUuid().equals(next.bossUuid())
        && packet.serial() == next.serial();
    }

    /**
     * Sends nothing for non-blocking kinds, or once the level has changed or there is no player.
     */
    void sendSkip() {
      Minecraft minecraft = Minecraft.getInstance();
      if (!skipSent && WelveniaArteonStory.blocking(packet.kind())
          && minecraft.level == world && minecraft.player != null) {
        skipSent = true;
        ClientPacketDistributor.sendToServer(
          new WelveniaArteonStoryNetwork.Skip(packet.bossId(),
            packet.bossUuid(), packet.serial()));
      }
    }

    /**
     * Orbits the boss position using packet yaw plus the shot's orbit angle. With yaw 0, orbit 0
     * and distance 6, the ideal point is 6 blocks toward +z, looking back toward -z.
     */
    void updateCamera() {
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft.level != world) {
        return;
      }
      WelveniaArteonStory.Shot shot = WelveniaArteonStory.shot(
        packet.profile(), packet.kind(), age);
      double radians = Math.toRadians(packet.yaw()
        + shot.orbitDegrees());
      Vec3 target = new Vec3(packet.x(),
        packet.y() + shot.targetHeight(), packet.z());
      Vec3 ideal = new Vec3(
        packet.x() - Math.sin(radians) * shot.distance(),
        packet.y() + shot.height(),
        packet.z() + Math.cos(radians) * shot.distance());
      // A ray from the look target out to the ideal point finds walls. A hit pulls the camera 0.25
      // blocks back toward the target.
      BlockHitResult hit = world.clip(new ClipContext(target, ideal,
        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera));
      Vec3 position = hit.getType() == HitResult.Type.MISS
        ? ideal : hit.getLocation();
      if (hit.getType() != HitResult.Type.MISS) {
        Vec3 outward = position.subtract(target);
        // Too little room between the boss and the wall: fall back to the player's view
        if (outward.lengthSqr() < 1.5 * 1.5) {
          restoreCamera();
          return;
        }
        position = position.subtract(outward.normalize().scale(.25));
      }
      Vec3 view = target.subtract(position);
      // The old pose is saved before moving, so frames interpolate smoothly. On the first take,
      // the repeated call after moving stops interpolation from the marker's spawn point.
      camera.setOldPosAndRot();
      camera.setPos(position.x, position.y, position.z);
      // Yaw comes from atan2(-x, z) of the view vector. Pitch is minus the elevation angle, so a
      // target below the camera gives a positive pitch.
      camera.setYRot((float) Math.toDegrees(Math.atan2(-view.x, view.z)));
      camera.setXRot((float) -Math.toDegrees(Math.atan2(view.y,
        Math.sqrt(view.x * view.x + view.z * view.z))));
      if (!ownsCamera) {
        camera.setOldPosAndRot();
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
      // If something else has taken over the camera, it is left alone, but ownsCamera is still
      // cleared. The player is the fallback when the original view entity is gone or the level
      // changed.
      if (minecraft.getCameraEntity() == camera) {
        minecraft.setCameraEntity(minecraft.level == world
            && originalCamera != null && !originalCamera.isRemoved()
          ? originalCamera : minecraft.player);
        minecraft.options.setCameraType(originalPerspective);
      }
      ownsCamera = false;
    }

    /**
     * Shared by the screen (cinematic true: bars, title, skip hint and hold bar) and the HUD layer
     * (false: text panel and overlays only).
     */
    void draw(GuiGraphicsExtractor graphics, float animationAge,
        boolean cinematic) {
      Minecraft minecraft = Minecraft.getInstance();
      int width = graphics.guiWidth();
      int height = graphics.guiHeight();
      if (cinematic) {
        // Bars are at least 16 pixels tall, or else height/12. For example, a height of 240 gives
        // 20.
        int bar = Math.max(16, height / 12);
        graphics.fill(0, 0, width, bar, 0xFF08060D);
        graphics.fill(0, height - bar, width, height, 0xFF08060D);
        graphics.centeredText(minecraft.font,
          WelveniaText.text(
            Component.translatable(
              WelveniaArteonStory.titleKey(packet.kind(), animationAge))),
          width / 2, bar + 10, 0xFFFFE4A2);
        int hold = screen == null ? 0 : screen.spaceTicks;
        graphics.centeredText(minecraft.font, WelveniaText.text(
          Component.translatable("story.welvenia.arteon.skip")),
          width / 2, height - bar + 5, 0xFFAD9AAE);
        // The hold bar grows to 80 pixels over 12 ticks. Six ticks of holding give 40.
        if (hold > 0) {
          graphics.fill(width / 2 - 40, height - 3,
            width / 2 - 40 + Math.min(80, hold * 80 / 12),
            height - 1, 0xFFBF93F5);
        }
      }
      WelveniaArteonStory.Line line = WelveniaArteonStory.line(
        packet.profile(), packet.kind(), animationAge);
      if (line != null) {
        String complete = Component.translatable(line.key()).getString();
        // Only part of the line is revealed, based on the ticks since the line started.
        String shown = WelveniaArteonStory.reveal(complete,
          animationAge - line.fromTick());
        int panelWidth = Math.min(width - 24, 390);
        List<FormattedCharSequence> lines =
          minecraft.font.split(WelveniaText.text(
            WelveniaText.component(shown)), Math.max(40, panelWidth - 24));
        // The panel is sized for the fully revealed line so it does not grow while typing
        List<FormattedCharSequence> finalLines =
          minecraft.font.split(WelveniaText.text(
            WelveniaText.component(complete)), Math.max(40,
            panelWidth - 24));
        // Padding of 14 + 13 plus the wrapped lines. Two lines with lineHeight 9 give 45.
        int panelHeight = 14 + 13 + finalLines.size() * minecraft.font.lineHeight;
        int x = (width - panelWidth) / 2;
        // The panel sits 12 pixels above the bottom bar in cinematic mode, and 50 pixels from the
        // bottom otherwise.
        int y = height - (cinematic
          ? Math.max(16, height / 12) + 12 : 50) - panelHeight;
        graphics.fill(x, y, x + panelWidth, y + panelHeight, 0xDE100B18);
        graphics.fill(x, y, x + 2, y + panelHeight, 0xFFDAB556);
        graphics.text(minecraft.font, WelveniaText.text(
          Component.translatable(
            WelveniaArteonStory.speakerKey(line.key()))),
          x + 12, y + 7, 0xFFFFDF92);
        for (int i = 0; i < lines.size(); i++) {
          graphics.text(minecraft.font, WelveniaText.text(lines.get(i)),
            x + 12,
            y + 21 + i * minecraft.font.lineHeight,
            0xFFF7EDF5);
        }
      }
      if (packet.kind() == 4
          && animationAge >= 210.0F && animationAge < 304.0F) {
        // The envelope factor becomes an alpha placed in the top byte of the colour.
        int alpha = (int) (255.0F * WelveniaArteonStory.envelope(
          animationAge, 210.0F, 304.0F, 8.0F));
        graphics.centeredText(minecraft.font, WelveniaText.text(
          Component.translatable("story.welvenia.arteon.true_title")),
          width / 2, height / 3, alpha << 24 | 0xF5D885);
      }
      if (packet.kind() == 4
          && animationAge >= 552.0F) {
        int alpha = (int) (255.0F * WelveniaArteonStory.envelope(
          animationAge, 552.0F, 640.0F, 8.0F));
        graphics.fill(width / 2 - 100, height / 3 - 8, width / 2 + 100,
          height / 3 + 30, alpha * 3 / 4 << 24 | 0x160D22);
        graphics.centeredText(minecraft.font, WelveniaText.text(
          Component.translatable("story.welvenia."
            + WelveniaArteonProfile.id(packet.profile()) + ".victory")),
          width / 2, height / 3, alpha << 24 | 0xF5D885);
        graphics.centeredText(minecraft.font, WelveniaText.text(
          Component.translatable(WelveniaArteonStory.titleKey(
            packet.kind(), animationAge))), width / 2,
          height / 3 + 14, alpha << 24 | 0xE8D9E8);
      }
      if (cinematic) {
        // A black full-screen fade whose strength WelveniaArteonStory.fade gives for this kind and
        // age.
        float fadeAmount = WelveniaArteonStory.fade(
          packet.kind(), animationAge);
        int alpha = (int) (255.0F * fadeAmount);
        if (alpha > 0) {
          graphics.fill(0, 0, width, height, alpha << 24);
        }
      }
    }
  }

  /**
   * This screen does not pause the game and consumes every key. Holding space for 12 ticks skips,
   * and escape skips at once.
   */
  private static final class CinematicScreen extends Screen {
    final Playback playback;
    boolean spaceHeld;
    int spaceTicks;

    CinematicScreen(Playback playback) {
      super(Component.translatable("entity.welvenia.arteon"));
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
    public void extractBackground(GuiGraphicsExtractor graphics,
        int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics,
        int mouseX, int mouseY, float partialTick) {
      // Adding the partial tick smooths animation between ticks. The sum is capped at the
      // duration.
      playback.draw(graphics, Math.min(
        WelveniaArteonStory.duration(playback.packet.kind()),
        playback.age + partialTick), true);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
      if (event.key() == InputConstants.KEY_SPACE) {
        spaceHeld = true;
      } else if (event.isEscape()) {
        onClose();
      }
      // Returning true marks every key as handled, so no other binding reacts while the scene
      // plays.
      return true;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
      if (event.key() == InputConstants.KEY_SPACE) {
        spaceHeld = false;
        // Releasing space resets the hold, so the 12 ticks must be continuous.
        spaceTicks = 0;
      }
      return true;
    }

    @Override
    public void tick() {
      if (spaceHeld && ++spaceTicks >= 12) {
        skip(playback);
      }
    }

    @Override
    public void onClose() {
      skip(playback);
    }

    /**
     * This also runs when stop or skip closes the screen. Those clear active or screen first, so
     * this branch fires only when something else removed the screen.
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
}
