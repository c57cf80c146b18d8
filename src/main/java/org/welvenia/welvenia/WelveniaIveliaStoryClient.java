/*
 * Plays a server-announced Ivelia cinematic on the client. A Scene payload creates one Playback,
 * which swaps the view to a marker entity placed by the current shot and opens a letterboxed
 * IntroScreen for captions, title cards and fades. Client ticks advance and resync the playback
 * age and end it on a world change, boss mismatch, distance or the end of its duration. Holding
 * space or pressing escape skips, and a Skip payload goes to the server at most once per playback.
 * All of this shares the static active field, and Playback and IntroScreen hold references to each
 * other.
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
public final class WelveniaIveliaStoryClient {
	/**
	 * The one running playback, or null when none runs; blocking() reports whether one is set.
	 */
	private static Playback active;

	public static boolean blocking() {
		return active != null;
	}

	@SubscribeEvent
	public static void register(RegisterClientPayloadHandlersEvent event) {
		event.register(WelveniaIveliaStoryNetwork.Scene.TYPE, (payload, context) -> receive(payload));
	}

	@SubscribeEvent
	public static void layer(RegisterGuiLayersEvent event) {
		// Draws the wait line only after the player has skipped and no screen is open, while the
		// scene itself is still running.
		event.registerAboveAll(Identifier.fromNamespaceAndPath("welvenia", "ivelia_intro"), (screen, partialTick) -> {
			if (active != null && active.skipped && Minecraft.getInstance().gui.screen() == null) {
				screen.centeredText(Minecraft.getInstance().font, WelveniaText.text(Component.translatable("story.welvenia.ivelia.wait")), screen.guiWidth() / 2, 14, 0xFFC5EEE9);
			}
		});
	}

	@SubscribeEvent
	public static void hideHud(RenderGuiLayerEvent.Pre event) {
		// Hides HUD layers only while this playback's own screen is open; after a skip the screen
		// is null, so the HUD comes back.
		if (active != null && active.screen != null && Minecraft.getInstance().gui.screen() == active.screen) {
			event.setCanceled(true);
		}
	}

	/**
	 * True when another story client has a scene running, so two cinematics never play at once.
	 */
	private static boolean otherScene() {
		return WelveniaWrathStoryClient.blocking()
			|| WelveniaNerakhStoryClient.blocking()
			|| WelveniaEremiaStoryClient.blocking()
			|| WelveniaAstralStoryClient.blocking()
			|| WelveniaEoranStoryClient.blocking()
			|| WelveniaVaelithStoryClient.blocking()
			|| WelveniaLucerinaStoryClient.blocking()
			|| WelveniaLetheiaStoryClient.blocking()
			|| WelveniaDemonBossStoryClient.blocking()
			|| WelveniaArteonStoryClient.blocking();
	}

	static boolean cinematicVisible(Minecraft minecraft) {
		Playback playback = active;
		return playback != null && !playback.skipped && playback.screen != null && playback.world == minecraft.level && minecraft.gui.screen() == playback.screen;
	}

	private static void receive(WelveniaIveliaStoryNetwork.Scene packet) {
		Minecraft minecraft = Minecraft.getInstance();
		// A stop packet ends playback only if its uuid, serial and kind match, and it uses
		// stop(false) so no Skip is sent back.
		if (!packet.playing()) {
			if (active != null && active.matches(packet)) {
				stop(false);
			}
			return;
		}
		// Non-finite coordinates or yaw are rejected here because they feed straight into the
		// camera math.
		if (minecraft.level == null || minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.isSpectator() || !WelveniaIveliaStory.valid(packet.kind()) || !Double.isFinite(packet.x()) || !Double.isFinite(packet.y()) || !Double.isFinite(packet.z()) || !Float.isFinite(packet.yaw())) {
			return;
		}
		// The harbor scene is accepted only for this player's own UUID and only inside the harbor
		// world.
		if (packet.kind() == 3 && (!packet.uuid().equals(minecraft.player.getUUID()) || !WelveniaHarborWorld.isHarbor(minecraft.level))) return;
		// A repeat of the running scene is ignored so its age and camera are not reset.
		if (active != null && active.matches(packet)) return;
		// While another cinematic blocks, this scene is answered with an immediate Skip instead of
		// being played.
		if (otherScene()) {
			ClientPacketDistributor.sendToServer(new WelveniaIveliaStoryNetwork.Skip(packet.bossId(), packet.uuid(), packet.serial()));
			return;
		}
		// Any earlier Ivelia playback is ended with a Skip vote before the new one replaces it.
		stop(true);
		Playback playback = new Playback(packet, minecraft);
		// active is set before setScreen, and camera() places the marker before the screen shows
		// its first frame.
		active = playback;
		playback.screen = new IntroScreen(playback);
		playback.camera();
		minecraft.gui.setScreen(playback.screen);
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Playback playback = active;
		if (playback == null) return;
		Minecraft minecraft = Minecraft.getInstance();
		// Leaving the scene's world, dying or turning spectator ends playback without a vote.
		if (minecraft.level != playback.world || minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.isSpectator()) {
			stop(false);
			return;
		}
		// If some other screen replaced the intro screen, playback ends as a skip.
		if (playback.screen != null && minecraft.gui.screen() != playback.screen) {
			stop(true);
			return;
		}
		if (playback.packet.kind() != 3) {
			// The boss must be found by its network id and also carry the packet's UUID.
			if (playback.world.getEntity(playback.packet.bossId()) instanceof WelveniaIveliaEntity ivelia && ivelia.getUUID().equals(playback.packet.uuid())) {
				playback.missing = 0;
				// The boss's death ends playback except for kind 2, which keeps playing.
				if (!ivelia.isAlive() && playback.packet.kind() != 2) {
					stop(false);
					return;
				}
				// If the boss still runs this scene's serial, its action must match the kind's
				// action; otherwise the scene is over.
				if (ivelia.introSerial() == playback.packet.serial()) {
					if (ivelia.action() != WelveniaIveliaStory.action(playback.packet.kind())) {
						stop(false);
						return;
					}
					// Age only moves forward to the boss's elapsed time, never back.
					playback.age = Math.max(playback.age, ivelia.elapsed());
				}
			} else if (++playback.missing > 40) {
				stop(true);
				return;
			}
			// 2304 is 48 squared, so moving more than 48 blocks from the scene origin ends
			// playback with a vote.
			if (minecraft.player.position().distanceToSqr(new Vec3(playback.packet.x(), playback.packet.y(), playback.packet.z())) > 2304.0D) {
				stop(true);
				return;
			}
		} else if (!WelveniaHarborWorld.isHarbor(minecraft.level)) {
			stop(false);
			return;
		}
		// Age rises one per tick. When it reaches the kind's duration, playback stops without a
		// vote. After a skip the screen is null, so the camera is no longer moved.
		playback.age++;
		if (playback.age >= WelveniaIveliaStory.duration(playback.packet.kind())) {
			stop(false);
		} else if (playback.screen != null) {
			playback.camera();
		}
	}

	/**
	 * active is cleared first, so a removed() call triggered by setScreen(null) sees active != p
	 * and neither votes nor marks a skip again.
	 */
	private static void stop(boolean vote) {
		Playback playback = active;
		if (playback == null) return;
		active = null;
		if (vote) playback.vote();
		playback.restore();
		Minecraft minecraft = Minecraft.getInstance();
		if (playback.screen != null && minecraft.gui.screen() == playback.screen && minecraft.level == playback.world && minecraft.player != null) {
			minecraft.gui.setScreen(null);
		}
		playback.screen = null;
	}

	/**
	 * A skip keeps active set, so ticks keep running until the duration or a server stop arrives
	 * and the wait text can show. The screen is cleared before closing so removed() does not
	 * repeat the vote.
	 */
	private static void skip(Playback playback) {
		if (active != playback || playback.skipped) return;
		playback.vote();
		playback.skipped = true;
		playback.restore();
		IntroScreen screen = playback.screen;
		playback.screen = null;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.gui.screen() == screen) minecraft.gui.setScreen(null);
	}

	/**
	 * original and perspective are captured at creation for restore(). owns is true while the
	 * marker is the camera, missing counts ticks without the boss, lastCut is the last shot index
	 * and voted limits Skip to one send.
	 */
	private static final class Playback {
		final WelveniaIveliaStoryNetwork.Scene packet;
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

		Playback(WelveniaIveliaStoryNetwork.Scene packet, Minecraft minecraft) {
			this.packet = packet;
			world = minecraft.level;
			original = minecraft.getCameraEntity();
			perspective = minecraft.options.getCameraType();
			camera = new Marker(EntityTypes.MARKER, world);
			// Age starts from the server's elapsed time, clamped into 0..duration; for example,
			// elapsed -5 gives 0.
			age = Math.max(0, Math.min(WelveniaIveliaStory.duration(packet.kind()), packet.elapsed()));
		}

		/**
		 * Compares uuid, serial and kind only; bossId and position are ignored.
		 */
		boolean matches(WelveniaIveliaStoryNetwork.Scene packet) {
			return this.packet.uuid().equals(packet.uuid()) && this.packet.serial() == packet.serial() && this.packet.kind() == packet.kind();
		}

		void vote() {
			// Votes at most once, and only while the client is still in the scene's world.
			if (voted || Minecraft.getInstance().level != world) return;
			voted = true;
			ClientPacketDistributor.sendToServer(new WelveniaIveliaStoryNetwork.Skip(packet.bossId(), packet.uuid(), packet.serial()));
		}

		/**
		 * The target is offset sideways from the scene origin by targetSide. The eye orbits the
		 * origin at distance, rotated by yaw plus the shot's orbit, at the shot's height.
		 */
		void camera() {
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft.level != world) return;
			WelveniaIveliaStory.Shot shot = WelveniaIveliaStory.shot(packet.kind(), age);
			double yaw = Math.toRadians(packet.yaw());
			double yawOffset = yaw + Math.toRadians(shot.orbit());
			int cut = shot.cut();
			Vec3 target = new Vec3(packet.x() - Math.cos(yaw) * shot.targetSide(), packet.y() + shot.targetHeight(), packet.z() - Math.sin(yaw) * shot.targetSide());
			Vec3 end = new Vec3(packet.x() - Math.sin(yawOffset) * shot.distance(), packet.y() + shot.height(), packet.z() + Math.cos(yawOffset) * shot.distance());
			// The harbor arrival follows fixed camera paths in three cuts.
			if (packet.kind() == 3) {
				// The three segments span ages 0-70, 70-125 and 125-184. For example, age 97 gives
				// ease((97-70)/55), which is ease of about 0.49, in cut 1.
				if (age < 70) {
					double t = WelveniaIveliaStory.ease(age / 70.0F);
					target = new Vec3(0.0D, 69.0D, 20.0D);
					end = new Vec3(-22.0D + 8.0D * t, 83.0D - 3.0D * t, 88.0D - 12.0D * t);
					cut = 0;
				} else if (age < 125) {
					double t = WelveniaIveliaStory.ease((age - 70) / 55.0F);
					target = new Vec3(65.0D, 80.0D, 19.0D);
					end = new Vec3(83.0D - 7.0D * t, 88.0D - 3.0D * t, 44.0D - 8.0D * t);
					cut = 1;
				} else {
					double t = WelveniaIveliaStory.ease((age - 125) / 59.0F);
					target = new Vec3(0.0D, 79.0D, -53.0D);
					end = new Vec3(14.0D - 6.0D * t, 79.0D - 3.0D * t, -7.0D - 4.0D * t);
					cut = 2;
				}
			}
			// Clips from target to eye against block colliders. On a hit, the eye is pulled back
			// to the hit point and then 0.22 blocks toward the target.
			BlockHitResult hit = world.clip(new ClipContext(target, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera));
			Vec3 eye = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
			if (hit.getType() != HitResult.Type.MISS) {
				Vec3 inward = hit.getLocation().subtract(target);
				// 0.64 is 0.8 squared: if a wall is within 0.8 blocks of the target, the player's
				// view is restored for this tick.
				if (inward.lengthSqr() < 0.64D) {
					restore();
					return;
				}
				eye = hit.getLocation().subtract(inward.normalize().scale(0.22D));
			}
			Vec3 look = target.subtract(eye);
			// Storing the old pose before moving lets frames interpolate from the previous tick's
			// position.
			camera.setOldPosAndRot();
			camera.setPos(eye.x, eye.y, eye.z);
			// Yaw is atan2(-x, z) and pitch is the negated elevation angle. For example, a look of
			// (0,0,1) gives yaw 0, and (1,0,0) gives yaw -90.
			camera.setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
			camera.setXRot((float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z))));
			// On first takeover or a new cut, old and new poses are made equal so the camera jumps
			// instead of sweeping across the cut.
			if (!owns || lastCut != cut) camera.setOldPosAndRot();
			lastCut = cut;
			// First person is forced only on takeover; the saved perspective comes back in
			// restore().
			if (!owns) minecraft.options.setCameraType(CameraType.FIRST_PERSON);
			minecraft.setCameraEntity(camera);
			owns = true;
		}

		void restore() {
			// The camera is reset only if the marker is still the camera entity. It falls back to
			// the player when the original entity is gone or the world changed.
			if (!owns) return;
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft.getCameraEntity() == camera) {
				minecraft.setCameraEntity(minecraft.level == world && original != null && !original.isRemoved() ? original : minecraft.player);
				minecraft.options.setCameraType(perspective);
			}
			owns = false;
		}

		/**
		 * time is age plus the partial tick, capped at duration. Bars are max(16, height/10) tall,
		 * so a height of 240 gives 24.
		 */
		void draw(GuiGraphicsExtractor screen, float time) {
			Minecraft minecraft = Minecraft.getInstance();
			int width = screen.guiWidth(), height = screen.guiHeight(), bar = Math.max(16, height / 10);
			screen.fill(0, 0, width, bar, 0xFF05060D);
			screen.fill(0, height - bar, width, height, 0xFF05060D);
			screen.centeredText(minecraft.font, WelveniaText.text(Component.translatable("story.welvenia.ivelia.skip")), width / 2, height - bar + 5, 0xFFADBBCB);
			if (this.screen != null && this.screen.heldTicks > 0) {
				// The hold bar grows to 80 px over 12 held ticks; 6 ticks gives 40 px.
				screen.fill(width / 2 - 40, height - 3, width / 2 - 40 + Math.min(80, this.screen.heldTicks * 80 / 12), height - 1, 0xFF90D8D5);
			}
			// The caption shows during ticks 58-140 for kind 0 and 24-115 otherwise. The minimum
			// of two eases fades it in and out over 7 ticks.
			int start = packet.kind() == 0 ? 58 : 24;
			int end = packet.kind() == 0 ? 140 : 115;
			if (time >= start && time < end) {
				int alpha = (int)(255.0F * Math.min(WelveniaIveliaStory.ease((time - start) / 7.0F), WelveniaIveliaStory.ease((end - time) / 7.0F)));
				String name = switch (packet.kind()) {
					case 1 -> "awakening";
					case 2 -> "defeat";
					case 3 -> "harbor_intro";
					default -> "intro";
				};
				// Wrapped lines are stacked upward, so the last line sits 16 px above the bottom
				// bar.
				List<FormattedCharSequence> lines = minecraft.font.split(WelveniaText.text(Component.translatable("story.welvenia.ivelia." + name)), Math.max(40, width - 50));
				for (int index = 0; index < lines.size(); index++) {
					screen.centeredText(minecraft.font, WelveniaText.text(lines.get(index)), width / 2, height - bar - 16 - (lines.size() - 1 - index) * minecraft.font.lineHeight, alpha << 24 | 0x00D7E8D9);
				}
			}
			int card = (int)(255.0F * WelveniaIveliaStory.title(packet.kind(), time));
			if (card > 0) {
				int y = (int)(height * 0.68D);
				// The card backdrop uses three quarters of the card alpha and extends at most 155
				// px each side, keeping 12 px from the edges.
				screen.fill(width / 2 - Math.min(155, width / 2 - 12), y - 9, width / 2 + Math.min(155, width / 2 - 12), y + 39, (card * 3 / 4) << 24 | 0x090B16);
				screen.fill(width / 2 - 62, y - 8, width / 2 + 62, y - 7, (card << 24) | 0x008BD8AF);
				String chapter = switch (packet.kind()) {
					case 1 -> "awakening_title";
					case 2 -> "defeat_title";
					default -> "chapter";
				};
				String title = packet.kind() == 3 ? "story.welvenia.ivelia.harbor_title" : "entity.welvenia.ivelia";
				screen.centeredText(minecraft.font, WelveniaText.text(Component.translatable("story.welvenia.ivelia." + chapter)), width / 2, y, (card << 24) | 0x9EB4C5);
				screen.centeredText(minecraft.font, WelveniaText.text(Component.translatable(title)), width / 2, y + minecraft.font.lineHeight + 7, (card << 24) | 0xF0EBD9);
			}
			// Flash and fade are drawn last so they cover the bars and text too.
			int flash = (int)(255.0F * WelveniaIveliaStory.flash(packet.kind(), time));
			if (flash > 0) screen.fill(0, 0, width, height, (flash << 24) | 0x00DDF8FF);
			int shade = (int)(255.0F * WelveniaIveliaStory.fade(packet.kind(), time));
			if (shade > 0) screen.fill(0, 0, width, height, shade << 24);
		}
	}

	/**
	 * Does not pause the game. It tracks a space hold and consumes every key so game bindings do
	 * not fire during the scene.
	 */
	private static final class IntroScreen extends Screen {
		final Playback p;
		boolean held;
		int heldTicks;
		IntroScreen(Playback playback) {
			super(Component.translatable("entity.welvenia.ivelia"));
			p = playback;
		}

		@Override public boolean isPauseScreen() {
			return false;
		}

		@Override public boolean isInGameUi() {
			return true;
		}

		/**
		 * Left empty so no background is drawn over the world seen from the marker.
		 */
		@Override public void extractBackground(GuiGraphicsExtractor screen, int mouseX, int mouseY, float time) {
		}

		@Override public void extractRenderState(GuiGraphicsExtractor screen, int mouseX, int mouseY, float time) {
			p.draw(screen, Math.min(WelveniaIveliaStory.duration(p.packet.kind()), p.age + time));
		}

		@Override public boolean keyPressed(KeyEvent event) {
			if (event.key() == GLFW.GLFW_KEY_SPACE) {
				held = true;
			}
			if (event.isEscape()) {
				onClose();
			}
			return true;
		}

		@Override public boolean keyReleased(KeyEvent event) {
			if (event.key() == GLFW.GLFW_KEY_SPACE) {
				// Releasing space resets the hold progress.
				held = false;
				heldTicks = 0;
			}
			return true;
		}

		@Override public void tick() {
			// After 12 held ticks it skips; later calls return early because the playback is
			// already skipped.
			if (held && ++heldTicks >= 12) {
				skip(p);
			}
		}

		@Override public void onClose() {
			skip(p);
		}

		/**
		 * When the screen is closed by something other than stop() or skip(), playback is still
		 * voted and marked skipped. Clearing p.screen keeps tick from treating this as a replaced
		 * screen.
		 */
		@Override public void removed() {
			p.restore();
			if (active == p && p.screen == this) {
				p.vote();
				p.skipped = true;
				p.screen = null;
			}
		}
	}
}
