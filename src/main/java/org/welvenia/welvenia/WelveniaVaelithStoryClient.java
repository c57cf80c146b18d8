/*
 * Plays a boss intro cinematic on the client when the server sends a Scene packet. It moves the
 * camera to a marker entity placed per shot, opens a screen that draws letterbox bars, a caption,
 * a title card and fades, and hides the HUD under it. One static Playback holds the current run:
 * receive creates it, the client tick advances its age and camera, and stop or skip tear it down
 * and restore the former camera entity and perspective. Leaving early sends at most one Skip
 * packet per run. A skipped run stays active, showing only a wait notice, until the server ends it
 * or a stop condition fires.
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
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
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
public final class WelveniaVaelithStoryClient {
   /**
    * The running intro, or null. Handlers copy it to a local before checking it because stop sets
    * it to null partway through a call.
    */
   private static WelveniaVaelithStoryClient.Playback active;

   /**
    * Stays true after a skip, while the run waits for the server to finish.
    */
   public static boolean blocking() {
      return active != null;
   }

   @SubscribeEvent
   public static void register(RegisterClientPayloadHandlersEvent event) {
      event.register(WelveniaVaelithStoryNetwork.Scene.TYPE, (packet, context) -> receive(packet));
   }

   @SubscribeEvent
   public static void layer(RegisterGuiLayersEvent event) {
      // Draws the wait notice only after a skip and only while no screen is open; the last
      // argument is a packed ARGB colour.
      event.registerAboveAll(
         Identifier.fromNamespaceAndPath("welvenia", "vaelith_intro"),
         (graphics, deltaTracker) -> {
            if (active != null && active.skipped && Minecraft.getInstance().gui.screen() == null) {
               graphics.centeredText(
                  Minecraft.getInstance().font,
                  org.welvenia.welvenia.WelveniaText.text(Component.translatable("story.welvenia.vaelith.wait")),
                  graphics.guiWidth() / 2,
                  14,
                  -3805463
               );
            }
         }
      );
   }

   @SubscribeEvent
   public static void hideHud(RenderGuiLayerEvent.Pre event) {
      // Cancels every GUI layer while the intro screen is the open screen, so the HUD never draws
      // over the cinematic.
      if (active != null && active.screen != null && Minecraft.getInstance().gui.screen() == active.screen) {
         event.setCanceled(true);
      }
   }

   /**
    * True if any of the ten other story clients is running its scene; a new intro must not take
    * the camera from one of them.
    */
   private static boolean otherScene() {
      return WelveniaWrathStoryClient.blocking()
         || WelveniaNerakhStoryClient.blocking()
         || WelveniaEremiaStoryClient.blocking()
         || WelveniaAstralStoryClient.blocking()
         || WelveniaEoranStoryClient.blocking()
         || WelveniaIveliaStoryClient.blocking()
         || WelveniaLucerinaStoryClient.blocking()
         || WelveniaLetheiaStoryClient.blocking()
         || WelveniaDemonBossStoryClient.blocking()
         || WelveniaArteonStoryClient.blocking();
   }

   static boolean cinematicVisible(Minecraft minecraft) {
      WelveniaVaelithStoryClient.Playback playback = active;
      // Requires the run to be unskipped, in the same level and with its own screen open, so a
      // lingering skipped run reports false.
      return playback != null && !playback.skipped && playback.screen != null && playback.world == minecraft.level && minecraft.gui.screen() == playback.screen;
   }

   /**
    * A non-playing packet ends only the run it matches and sends no vote, because the server
    * already ended it. A playing packet is ignored when there is no level, or the player is dead
    * or a spectator. A repeat of the current run (same uuid and serial) is also ignored, so a
    * resend never restarts it.
    */
   private static void receive(WelveniaVaelithStoryNetwork.Scene packet) {
      Minecraft minecraft = Minecraft.getInstance();
      if (!packet.playing()) {
         if (active != null && active.matches(packet)) {
            stop(false);
         }
      } else if (minecraft.level != null && minecraft.player != null && minecraft.player.isAlive() && !minecraft.player.isSpectator()) {
         if (active == null || !active.matches(packet)) {
            if (otherScene()) {
               // Replies with a Skip at once when another scene holds the screen.
               ClientPacketDistributor.sendToServer(
                  new WelveniaVaelithStoryNetwork.Skip(packet.bossId(), packet.uuid(), packet.serial()), new CustomPacketPayload[0]
               );
            } else {
               // Ends any different earlier run and votes to skip it before it is replaced.
               stop(true);
               active = new WelveniaVaelithStoryClient.Playback(packet, minecraft);
               active.screen = new WelveniaVaelithStoryClient.IntroScreen(active);
               // Positions the camera for the starting age before the screen opens.
               active.camera();
               minecraft.gui.setScreen(active.screen);
            }
         }
      }
   }

   /**
    * The checks run in order and each may end the run. A world change, death or spectator mode
    * stops it without a vote. A foreign screen replacing ours stops it with a vote. If the boss is
    * found with the right uuid, the missing counter resets, and the run ends when the boss dies or
    * leaves action 5 during this intro serial. A boss absent for more than 20 ticks in a row stops
    * it with a vote.
    */
   @SubscribeEvent
   public static void tick(ClientTickEvent.Post event) {
      WelveniaVaelithStoryClient.Playback playback = active;
      if (playback != null) {
         Minecraft minecraft = Minecraft.getInstance();
         if (minecraft.level != playback.world || minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.isSpectator()) {
            stop(false);
         } else if (playback.screen != null && minecraft.gui.screen() != playback.screen) {
            stop(true);
         } else if (playback.world.getEntity(playback.packet.bossId()) instanceof WelveniaVaelithEntity boss && boss.getUUID().equals(playback.packet.uuid())) {
            playback.missing = 0;
            if (!boss.isAlive()) {
               stop(false);
            } else if (boss.introSerial() == playback.packet.serial()) {
               if (boss.action() != 5) {
                  stop(false);
               } else {
                  // Age only moves forward: with age 30 and boss elapsed 40 it becomes 40, then
                  // the increment below makes it 41.
                  playback.age = Math.max(playback.age, boss.elapsed());
               }
            }
         } else if (++playback.missing > 20) {
            stop(true);
         }

         // Skipped when a branch above already stopped this run.
         if (playback == active) {
            // 2304 is 48 squared, so the run ends once the player is more than 48 blocks from the
            // scene origin.
            if (minecraft.player.position().distanceToSqr(playback.packet.x(), playback.packet.y(), playback.packet.z()) > 2_304.0) {
               stop(true);
            } else if (++playback.age >= 184) {
               stop(false);
            } else {
               if (playback.screen != null) {
                  playback.camera();
               }
            }
         }
      }
   }

   /**
    * Ends the current run. requested marks a client-side exit, which must tell the server. active
    * is cleared first, so removed(), called from setScreen(null), sees the run as gone and does
    * not vote again.
    */
   private static void stop(boolean requested) {
      WelveniaVaelithStoryClient.Playback playback = active;
      if (playback != null) {
         active = null;
         if (requested) {
            playback.vote();
         }

         playback.restore();
         Minecraft minecraft = Minecraft.getInstance();
         if (playback.screen != null && minecraft.gui.screen() == playback.screen && minecraft.level == playback.world && minecraft.player != null) {
            minecraft.gui.setScreen(null);
         }

         playback.screen = null;
      }
   }

   /**
    * Leaves the run active but marked skipped, so blocking() stays true and the wait notice shows.
    * The screen field is nulled before closing, so removed() does not handle the close a second
    * time.
    */
   private static void skip(WelveniaVaelithStoryClient.Playback playback) {
      if (active == playback && !playback.skipped) {
         playback.vote();
         playback.skipped = true;
         playback.restore();
         WelveniaVaelithStoryClient.IntroScreen screen = playback.screen;
         playback.screen = null;
         Minecraft minecraft = Minecraft.getInstance();
         if (minecraft.gui.screen() == screen) {
            minecraft.gui.setScreen(null);
         }
      }
   }

   private WelveniaVaelithStoryClient() {
   }

   /**
    * Not a pause screen, so the game keeps ticking. held and heldTicks track how long space is
    * held down.
    */
   private static final class IntroScreen extends Screen {
      final WelveniaVaelithStoryClient.Playback p;
      boolean held;
      int heldTicks;

      IntroScreen(WelveniaVaelithStoryClient.Playback playback) {
         super(Component.translatable("entity.welvenia.vaelith"));
         this.p = playback;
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
         // The interpolated age is capped at 184, the last frame of the scene.
         this.p.draw(graphics, Math.min(184.0F, this.p.age + partialTick));
      }

      @Override
      public boolean keyPressed(KeyEvent event) {
         // Key code 32 is GLFW space. The method returns true for every key, so each press counts
         // as handled.
         if (event.key() == 32) {
            this.held = true;
         }

         if (event.isEscape()) {
            this.onClose();
         }

         return true;
      }

      @Override
      public boolean keyReleased(KeyEvent event) {
         // Releasing space resets skip progress to zero.
         if (event.key() == 32) {
            this.held = false;
            this.heldTicks = 0;
         }

         return true;
      }

      public void tick() {
         // Space must be held for 12 screen ticks before the intro is skipped.
         if (this.held && ++this.heldTicks >= 12) {
            WelveniaVaelithStoryClient.skip(this.p);
         }
      }

      @Override
      public void onClose() {
         WelveniaVaelithStoryClient.skip(this.p);
      }

      /**
       * Runs however the screen closes. If it is closed from outside while still current, it marks
       * the run skipped and votes, matching skip().
       */
      @Override
      public void removed() {
         this.p.restore();
         if (WelveniaVaelithStoryClient.active == this.p && this.p.screen == this) {
            this.p.vote();
            this.p.skipped = true;
            this.p.screen = null;
         }
      }
   }

   /**
    * Captures the scene, level, previous camera entity and perspective so restore can undo them.
    * owns is true while this run drives the camera. lastCut starts at -1 so the first shot always
    * snaps.
    */
   private static final class Playback {
      final WelveniaVaelithStoryNetwork.Scene packet;
      final ClientLevel world;
      final Entity original;
      final CameraType perspective;
      final Marker camera;
      WelveniaVaelithStoryClient.IntroScreen screen;
      int age;
      int missing;
      int lastCut = -1;
      boolean owns;
      boolean skipped;
      boolean voted;

      Playback(WelveniaVaelithStoryNetwork.Scene packet, Minecraft minecraft) {
         this.packet = packet;
         this.world = minecraft.level;
         this.original = minecraft.getCameraEntity();
         this.perspective = minecraft.options.getCameraType();
         this.camera = new Marker(EntityTypes.MARKER, this.world);
         // Clamps the server's elapsed ticks into 0..184, so a late joiner starts mid-scene.
         this.age = Math.max(0, Math.min(184, packet.elapsed()));
      }

      boolean matches(WelveniaVaelithStoryNetwork.Scene next) {
         // Runs are identified by boss uuid and serial; the numeric entity id is not compared.
         return this.packet.uuid().equals(next.uuid()) && this.packet.serial() == next.serial();
      }

      void vote() {
         // Sends at most once per run, and only while still in the same level.
         if (!this.voted && Minecraft.getInstance().level == this.world) {
            this.voted = true;
            ClientPacketDistributor.sendToServer(
               new WelveniaVaelithStoryNetwork.Skip(this.packet.bossId(), this.packet.uuid(), this.packet.serial()), new CustomPacketPayload[0]
            );
         }
      }

      /**
       * The target is shifted sideways from the boss by targetSide along the yaw axis. The eye
       * orbits the boss at the shot's distance and height. A block clip from target to eye pulls
       * the eye 0.22 back toward the target. If the hit lies within 0.8 blocks of the target (0.64
       * squared), the camera is handed back for this tick instead.
       */
      void camera() {
         Minecraft minecraft = Minecraft.getInstance();
         if (minecraft.level != this.world) {
            return;
         }

         WelveniaVaelithStory.Shot shot = WelveniaVaelithStory.shot(this.age);
         double yaw = Math.toRadians(this.packet.yaw());
         double angle = yaw + Math.toRadians(shot.orbit());
         Vec3 target = new Vec3(
            this.packet.x() - Math.cos(yaw) * shot.targetSide(),
            this.packet.y() + shot.targetHeight(),
            this.packet.z() - Math.sin(yaw) * shot.targetSide()
         );
         Vec3 desired = new Vec3(
            this.packet.x() - Math.sin(angle) * shot.distance(), this.packet.y() + shot.height(), this.packet.z() + Math.cos(angle) * shot.distance()
         );
         BlockHitResult hit = this.world.clip(new ClipContext(target, desired, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.camera));
         Vec3 eye = desired;
         if (hit.getType() != HitResult.Type.MISS) {
            Vec3 back = hit.getLocation().subtract(target);
            if (back.lengthSqr() < 0.64) {
               this.restore();
               return;
            }

            eye = hit.getLocation().subtract(back.normalize().scale(0.22));
         }

         Vec3 sightline = target.subtract(eye);
         this.camera.setOldPosAndRot();
         this.camera.setPos(eye.x, eye.y, eye.z);
         // Yaw and pitch aim the marker along the sightline from eye to target.
         this.camera.setYRot((float)Math.toDegrees(Math.atan2(-sightline.x, sightline.z)));
         this.camera.setXRot((float)(-Math.toDegrees(Math.atan2(sightline.y, Math.hypot(sightline.x, sightline.z)))));
         // On the first take or a new cut, old position equals new, so the frame does not
         // interpolate across the jump.
         if (!this.owns || this.lastCut != shot.cut()) {
            this.camera.setOldPosAndRot();
         }

         this.lastCut = shot.cut();
         if (!this.owns) {
            // Perspective changes only on taking the camera; restore puts back the value captured
            // at construction.
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
         }

         minecraft.setCameraEntity(this.camera);
         this.owns = true;
      }

      /**
       * Hands the camera back only if it is still this marker. It falls back to the player when
       * the level changed or the original entity was removed.
       */
      void restore() {
         if (this.owns) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.getCameraEntity() == this.camera) {
               minecraft.setCameraEntity(minecraft.level == this.world && this.original != null && !this.original.isRemoved() ? this.original : minecraft.player);
               minecraft.options.setCameraType(this.perspective);
            }

            this.owns = false;
         }
      }

      void draw(GuiGraphicsExtractor graphics, float age) {
         Minecraft minecraft = Minecraft.getInstance();
         int width = graphics.guiWidth();
         int height = graphics.guiHeight();
         // Bars are a tenth of the height, at least 16 px.
         int bar = Math.max(16, height / 10);
         graphics.fill(0, 0, width, bar, -16447987);
         graphics.fill(0, height - bar, width, height, -16447987);
         graphics.centeredText(
            minecraft.font,
            org.welvenia.welvenia.WelveniaText.text(Component.translatable("story.welvenia.vaelith.skip")),
            width / 2,
            height - bar + 5,
            -5391413
         );
         if (this.screen != null && this.screen.heldTicks > 0) {
            // The hold bar grows to 80 px over 12 ticks; 6 ticks held gives 40 px.
            graphics.fill(width / 2 - 40, height - 3, width / 2 - 40 + Math.min(80, this.screen.heldTicks * 80 / 12), height - 1, -7284523);
         }

         // The caption shows between ages 48 and 115 and eases in and out over 7 ticks each. Lines
         // stack upward, so the last sits 16 px above the bottom bar, with 9 px between lines.
         if (age >= 48.0F && age < 115.0F) {
            float text = Math.min(WelveniaVaelithStory.ease((age - 48.0F) / 7.0F), WelveniaVaelithStory.ease((115.0F - age) / 7.0F));
            int alpha = (int)(255.0F * text);
            List<FormattedCharSequence> lines = minecraft.font
               .split(org.welvenia.welvenia.WelveniaText.text(Component.translatable("story.welvenia.vaelith.intro")), Math.max(40, width - 50));

            for (int index = 0; index < lines.size(); index++) {
               graphics.centeredText(
                  minecraft.font,
                  org.welvenia.welvenia.WelveniaText.text(lines.get(index)),
                  width / 2,
                  height - bar - 16 - (lines.size() - 1 - index) * 9,
                  alpha << 24 | 14735340
               );
            }
         }

         float recede = WelveniaVaelithStory.title(age);
         int marginY = (int)(255.0F * recede);
         if (marginY > 0) {
            int ty = (int)(height * 0.68);
            int borderX = Math.min(155, width / 2 - 12);
            // The title backdrop uses three quarters of the title alpha.
            graphics.fill(width / 2 - borderX, ty - 9, width / 2 + borderX, ty + 39, marginY * 3 / 4 << 24 | 592662);
            graphics.fill(width / 2 - 62, ty - 8, width / 2 + 62, ty - 7, marginY << 24 | 11131869);
            graphics.centeredText(minecraft.font, org.welvenia.welvenia.WelveniaText.text(Component.translatable("story.welvenia.vaelith.chapter")), width / 2, ty, marginY << 24 | 10400965);
            graphics.centeredText(minecraft.font, org.welvenia.welvenia.WelveniaText.text(Component.translatable("entity.welvenia.vaelith")), width / 2, ty + 16, marginY << 24 | 15721210);
         }

         float collapse = WelveniaVaelithStory.flash(age);
         int veil = (int)(255.0F * collapse);
         if (veil > 0) {
            // The flash overlay draws before the black fade, so the fade covers it.
            graphics.fill(0, 0, width, height, veil << 24 | 14547199);
         }

         float fadeLevel = WelveniaVaelithStory.fade(age);
         int shade = (int)(255.0F * fadeLevel);
         if (shade > 0) {
            graphics.fill(0, 0, width, height, shade << 24);
         }
      }
   }
}
