/*
 * Plays Letheia story scenes on the client. Scene payloads go to receive, which keeps at most one
 * Playback in the static active field. tick advances that playback each client tick and ends it
 * through stop, or the screen ends it locally through skip. A blocking kind opens a
 * CinematicScreen that hides the HUD, moves the view to a Marker entity orbiting the scene point,
 * and draws letterbox bars, subtitles and fades. A GUI layer covers the cases with no cinematic
 * screen: it draws a wait line after a skip, or the kind 4 overlay without bars.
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
public final class WelveniaLetheiaStoryClient {
	/**
	 * The single running playback, or null; set only by receive and cleared only by stop, so a
	 * locally skipped playback stays here until it is stopped.
	 */
	private static Playback active;

	private WelveniaLetheiaStoryClient() {
	}

	@SubscribeEvent
	public static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
		// Scene payloads go straight to receive; the codec itself is registered by the network
		// class through playToClient.
		event.register(WelveniaLetheiaStoryNetwork.Scene.TYPE, (scene, context) -> receive(scene));
	}

	@SubscribeEvent
	public static void registerLayers(RegisterGuiLayersEvent event) {
		// Draws above every layer only when a playback exists without its cinematic screen and no
		// other screen is open; it uses the whole-tick age, so there is no partial-tick smoothing
		// here.
		event.registerAboveAll(Identifier.fromNamespaceAndPath("welvenia", "letheia_story"), (graphics, delta) -> {
			Playback playback = active;
			if (playback == null || playback.screen != null) {
				return;
			}

			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft.gui.screen() != null) {
				return;
			}
			if (playback.skipped) {
				graphics.centeredText(minecraft.font,
						WelveniaText.text(Component.translatable(
								playback.packet.kind() == 4
										? "story.welvenia.letheia.defeat_wait"
										: "story.welvenia.letheia.wait")),
						graphics.guiWidth() / 2, 14, 0xFFE0C9FF);
			} else if (playback.packet.kind() == 4) {
				playback.draw(graphics, playback.age, false);
			}
		});
	}

	@SubscribeEvent
	public static void hideHud(RenderGuiLayerEvent.Pre event) {
		// While this playback's own screen is the open one, every HUD layer is cancelled, so only
		// the screen's drawing shows.
		if (active != null && active.screen != null
				&& Minecraft.getInstance().gui.screen() == active.screen) {
			event.setCanceled(true);
		}
	}

	/**
	 * Stays true after a local skip because skip never clears active, so a skipped blocking scene
	 * still counts as running for the other story clients' checks.
	 */
	public static boolean blocking() {
		return active != null && WelveniaLetheiaStory.blocking(active.packet.kind());
	}

	/**
	 * True only while the fullscreen cinematic is really on screen: not skipped, its screen is the
	 * open one, and the level is the one it began in.
	 */
	static boolean cinematicVisible(Minecraft minecraft) {
		Playback playback = active;
		return playback != null && !playback.skipped && playback.screen != null
				&& playback.world == minecraft.level && minecraft.gui.screen() == playback.screen;
	}

	private static void receive(WelveniaLetheiaStoryNetwork.Scene scene) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!WelveniaLetheiaStory.valid(scene.kind()) || minecraft.level == null
				|| minecraft.player == null) {
			return;
		}
		// Kind 0 is what the network stop method sends; it ends only a playback with the same boss
		// UUID and serial, and uses stop(false) so no Skip is sent back.
		if (scene.kind() == 0) {
			if (active != null && active.matches(scene)) {
				stop(false);
			}
			return;
		}
		if (!minecraft.player.isAlive() || minecraft.player.isSpectator()) {
			return;
		}
		if (WelveniaWrathStoryClient.blocking() || WelveniaNerakhStoryClient.blocking()
				|| WelveniaEremiaStoryClient.blocking() || WelveniaAstralStoryClient.blocking()
				|| WelveniaPrideStoryClient.blocking() || WelveniaEoranStoryClient.blocking()
				|| WelveniaIveliaStoryClient.blocking() || WelveniaVaelithStoryClient.blocking()
				|| WelveniaLucerinaStoryClient.blocking()
				|| WelveniaDemonBossStoryClient.blocking()
				|| WelveniaArteonStoryClient.blocking()) {
			// Another cinematic is already running; decline this one.
			if (WelveniaLetheiaStory.blocking(scene.kind())) {
				// This Skip reaches voteToSkipStory on the server, so the declined scene counts as
				// skipped for this player.
				ClientPacketDistributor.sendToServer(new WelveniaLetheiaStoryNetwork.Skip(scene.bossId(),
						scene.bossUuid(), scene.serial()));
			}
			return;
		}
		// Matching is by UUID and serial only, so a resent packet for the running scene, even with
		// a newer elapsed, does not restart it.
		if (active != null && active.matches(scene)) {
			return;
		}

		// Any other playback is replaced with notifyServer true, so a blocking one sends its Skip
		// first.
		stop(true);
		Playback playback = new Playback(scene, minecraft);
		active = playback;
		if (WelveniaLetheiaStory.blocking(scene.kind())) {
			// The camera is placed before the screen opens; with less than 1.5 blocks of room
			// updateCamera keeps the player's view, but the screen still opens.
			playback.screen = new CinematicScreen(playback);
			playback.updateCamera();
			minecraft.gui.setScreen(playback.screen);
		}
	}

	/**
	 * Changing level, dying or becoming a spectator ends the playback without a Skip; losing its
	 * cinematic screen to another one ends it with a Skip.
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
		if (playback.screen != null && minecraft.gui.screen() != playback.screen) {
			stop(true);
			return;
		}

		Entity entity = playback.world.getEntity(playback.packet.bossId());
		// Only blocking kinds track the boss: a missing or mismatched entity is tolerated for 20
		// ticks and stops the playback on the 21st.
		if (WelveniaLetheiaStory.blocking(playback.packet.kind())) {
			if (!(entity instanceof WelveniaLetheiaEntity boss)
					|| !boss.getUUID().equals(playback.packet.bossUuid())) {
				playback.missingTicks++;
				if (playback.missingTicks > 20) {
					stop(true);
					return;
				}
			} else {
				playback.missingTicks = 0;
				if (!boss.isAlive() && playback.packet.kind() != 4) {
					// The boss died outside the defeat scene.
					stop(false);
					return;
				}
				if (boss.getStorySerial() == playback.packet.serial()) {
					if (boss.getStoryScene() == 0) {
						// The boss no longer plays this scene.
						stop(false);
						return;
					}
					// Age follows the boss's story tick forward but never back. For example, local
					// age 40 and boss tick 52 give 52, then the increment below makes 53; a boss
					// tick of 30 leaves 40.
					playback.age = Math.max(playback.age, boss.getStoryTick());
				}
			}

			// 900 is 30 squared; straying over 30 blocks from the scene point abandons it with a
			// Skip.
			if (minecraft.player.position().distanceToSqr(playback.packet.x(),
					playback.packet.y(), playback.packet.z()) > 900.0D) {
				stop(true);
				return;
			}
		}

		playback.age++;
		// Reaching the duration is a normal end with no Skip; otherwise the camera moves to the
		// shot for the new age.
		if (playback.age >= WelveniaLetheiaStory.duration(playback.packet.kind())) {
			stop(false);
		} else if (playback.screen != null) {
			playback.updateCamera();
		}
	}

	/**
	 * active is cleared before setScreen(null), so the screen's removed hook finds another
	 * playback (or none) and does not repeat the Skip or mark this one skipped.
	 */
	private static void stop(boolean notifyServer) {
		Playback playback = active;
		if (playback == null) {
			return;
		}
		active = null;

		Minecraft minecraft = Minecraft.getInstance();
		if (notifyServer) {
			playback.sendSkip();
		}
		playback.restoreCamera();
		if (playback.screen != null && minecraft.gui.screen() == playback.screen
				&& minecraft.level != null && minecraft.player != null) {
			minecraft.gui.setScreen(null);
		}
		playback.screen = null;
	}

	/**
	 * A local skip sends Skip, marks the playback skipped and returns the camera but keeps active.
	 * The playback keeps ticking until the server stops it, the duration ends or a check fails.
	 * The screen field is cleared before closing, so removed adds nothing.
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
	 * One received scene: the packet, the level it began in, the view to put back, and the Marker
	 * used as the cinematic camera.
	 */
	private static final class Playback {
		final WelveniaLetheiaStoryNetwork.Scene packet;
		final ClientLevel world;
		final Entity originalCamera;
		final CameraType originalPerspective;
		final Marker camera;
		CinematicScreen screen;
		/**
		 * Ticks into the scene; starts at the clamped packet elapsed and only moves forward.
		 */
		int age;
		/**
		 * Consecutive ticks in which the boss could not be matched; reset to 0 when it is found.
		 */
		int missingTicks;
		/**
		 * Defeat cut stage seen at the last camera update; starts at -1.
		 */
		int lastCut = -1;
		/**
		 * True while this playback has set the Marker as the camera entity; guards restoreCamera
		 * and the one-time perspective switch.
		 */
		boolean ownsCamera;
		boolean skipped;
		/**
		 * Limits this playback to one Skip packet.
		 */
		boolean skipSent;

		Playback(WelveniaLetheiaStoryNetwork.Scene packet, Minecraft minecraft) {
			this.packet = packet;
			world = minecraft.level;
			// Clamps elapsed into 0..duration; for example, elapsed 500 with duration 200 gives
			// 200, and the first tick then ends the playback.
			age = Math.max(0, Math.min(packet.elapsed(), WelveniaLetheiaStory.duration(packet.kind())));
			originalCamera = minecraft.getCameraEntity();
			originalPerspective = minecraft.options.getCameraType();
			camera = new Marker(EntityTypes.MARKER, world);
		}

		boolean matches(WelveniaLetheiaStoryNetwork.Scene incoming) {
			return packet.bossUuid().equals(incoming.bossUuid())
					&& packet.serial() == incoming.serial();
		}

		/**
		 * Sends nothing for non-blocking kinds, after a level change, or a second time.
		 */
		void sendSkip() {
			Minecraft minecraft = Minecraft.getInstance();
			if (!skipSent && WelveniaLetheiaStory.blocking(packet.kind())
					&& minecraft.level == world && minecraft.player != null) {
				skipSent = true;
				ClientPacketDistributor.sendToServer(new WelveniaLetheiaStoryNetwork.Skip(packet.bossId(),
						packet.bossUuid(), packet.serial()));
			}
		}

		void updateCamera() {
			Minecraft minecraft = Minecraft.getInstance();
			if (minecraft.level != world) {
				return;
			}
			// The shot for the kind and age gives an orbit angle added to the packet yaw, a
			// distance, a camera height and a target height. For example, yaw 0 and orbit 90 at
			// distance 6 put the camera 6 blocks toward -x of the point.
			WelveniaLetheiaStory.Shot shot = WelveniaLetheiaStory.shot(packet.kind(), age);
			double yaw = Math.toRadians(packet.yaw() + shot.orbitDegrees());
			Vec3 target = new Vec3(packet.x(), packet.y() + shot.targetHeight(), packet.z());
			Vec3 desired = new Vec3(
					packet.x() - Math.sin(yaw) * shot.distance(),
					packet.y() + shot.height(),
					packet.z() + Math.cos(yaw) * shot.distance());
			// A block clip from target to desired position keeps the camera out of walls; after a
			// hit the camera sits 0.25 blocks back toward the target.
			BlockHitResult trace = world.clip(new ClipContext(target, desired,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, camera));
			Vec3 position = desired;
			if (trace.getType() != HitResult.Type.MISS) {
				Vec3 inward = trace.getLocation().subtract(target);
				if (inward.lengthSqr() < 1.5D * 1.5D) {
					// No room for the camera; keep the player's own view.
					restoreCamera();
					return;
				}
				position = trace.getLocation().subtract(inward.normalize().scale(0.25D));
			}
			Vec3 delta = target.subtract(position);
			double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
			// Records the previous pose before moving, so the frame can interpolate from it.
			camera.setOldPosAndRot();
			camera.setPos(position.x, position.y, position.z);
			// Yaw is atan2(-dx, dz) and pitch is negative when the target is higher, which aims
			// the Marker at the target.
			camera.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
			camera.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, horizontal)));
			int stage = packet.kind() == 4
					? WelveniaLetheiaDefeat.cut(age) : 0;
			// A second setOldPosAndRot after the move makes old equal new, so nothing is
			// interpolated on the first take or across a defeat cut.
			if (!ownsCamera || lastCut != stage) {
				// Defeat cuts are deliberate discontinuities; do not interpolate across them.
				camera.setOldPosAndRot();
			}
			lastCut = stage;
			// The perspective changes only on first taking the camera, so restoreCamera puts back
			// the perspective captured in the constructor.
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
			// The camera is handed back only if the Marker still holds it, so a camera set
			// elsewhere meanwhile is left in place; ownsCamera is cleared either way.
			if (minecraft.getCameraEntity() == camera) {
				// Fall back to the player when the original camera entity is gone.
				Entity restore = minecraft.level == world && originalCamera != null
						&& !originalCamera.isRemoved() ? originalCamera : minecraft.player;
				minecraft.setCameraEntity(restore);
				minecraft.options.setCameraType(originalPerspective);
			}
			ownsCamera = false;
		}

		/**
		 * Draws the overlay for a possibly fractional age. With fullscreen, bars are max(16,
		 * height / 12) pixels, plus the name, skip hint, hold bar and black fade. Both modes draw
		 * the subtitle panel and the kind 4 victory card.
		 */
		void draw(GuiGraphicsExtractor graphics, float age, boolean fullscreen) {
			Minecraft minecraft = Minecraft.getInstance();
			int width = graphics.guiWidth();
			int height = graphics.guiHeight();
			if (fullscreen) {
				int bar = Math.max(16, height / 12);
				graphics.fill(0, 0, width, bar, 0xFF08060D);
				graphics.fill(0, height - bar, width, height, 0xFF08060D);
				graphics.centeredText(minecraft.font,
						WelveniaText.text(Component.translatable("entity.welvenia.letheia")),
						width / 2, bar + 10, 0xFFE4CDFF);
				int held = screen == null ? 0 : screen.spaceTicks;
				graphics.centeredText(minecraft.font, WelveniaText.text(Component.translatable(
								packet.kind() == 4
										? "story.welvenia.letheia.defeat_skip"
										: "story.welvenia.letheia.skip")),
						width / 2, height - bar + 5, 0xFFAD9AAE);
				if (held > 0) {
					// The hold bar grows 80/12 pixels per held tick and is full at 12 ticks, when
					// the screen skips; 6 ticks give 40 pixels.
					graphics.fill(width / 2 - 40, height - 3,
							width / 2 - 40 + Math.min(80, held * 80 / 12), height - 1, 0xFFBF93F5);
				}
			}

			WelveniaLetheiaStory.Line line = WelveniaLetheiaStory.line(packet.kind(), age);
			if (line != null) {
				String message = Component.translatable(line.key()).getString();
				String shown = WelveniaLetheiaStory.reveal(message, age - line.fromTick());
				int panelWidth = Math.min(width - 24, 390);
				int textWidth = Math.max(40, panelWidth - 24);
				List<FormattedCharSequence> lines = minecraft.font.split(
						WelveniaText.text(WelveniaText.component(shown)), textWidth);
				// Height is measured from the full message rather than the revealed text, so the
				// panel keeps its size while the text types out.
				int panelHeight = 27 + minecraft.font.split(
						WelveniaText.text(WelveniaText.component(message)), textWidth)
						.size() * minecraft.font.lineHeight;
				int left = (width - panelWidth) / 2;
				// The panel sits 12 pixels above the lower bar in fullscreen, otherwise 50 pixels
				// from the bottom.
				int bottom = height - (fullscreen ? Math.max(16, height / 12) + 12 : 50);
				int top = bottom - panelHeight;
				graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xDE100B18);
				graphics.fill(left, top, left + 2, top + panelHeight, 0xFFB18AE2);
				graphics.text(minecraft.font, WelveniaText.text(Component.translatable(
								"story.welvenia.letheia.speaker")), left + 12, top + 7,
						0xFFD5AFF7);
				for (int row = 0; row < lines.size(); row++) {
					graphics.text(minecraft.font,
							WelveniaText.text(lines.get(row)),
							left + 12, top + 21 + row * minecraft.font.lineHeight, 0xFFF7EDF5);
				}
			}

			if (packet.kind() == 4 && age >= 118.0F) {
				// The victory card fades by envelope between ages 118 and 154; its backing uses
				// three quarters of the text alpha, so alpha 200 gives 150.
				int alpha = (int) (255.0F * WelveniaLetheiaStory.envelope(age, 118.0F, 154.0F, 6.0F));
				graphics.fill(width / 2 - 100, height / 3 - 8, width / 2 + 100,
						height / 3 + 30, (alpha * 3 / 4) << 24 | 0x160D22);
				graphics.centeredText(minecraft.font,
						WelveniaText.text(Component.translatable("story.welvenia.letheia.victory")),
						width / 2, height / 3, (alpha << 24) | 0xDDBFFF);
				graphics.centeredText(minecraft.font,
						WelveniaText.text(Component.translatable("entity.welvenia.letheia")),
						width / 2, height / 3 + 14, (alpha << 24) | 0xE8D9E8);
			}
			if (fullscreen) {
				int alpha = (int) (255.0F * WelveniaLetheiaStory.fade(packet.kind(), age));
				if (alpha > 0) {
					graphics.fill(0, 0, width, height, alpha << 24);
				}
			}
		}
	}

	/**
	 * Open while a blocking scene plays; it does not pause the game, draws no background and
	 * consumes every key press.
	 */
	private static final class CinematicScreen extends Screen {
		final Playback playback;
		boolean spaceHeld;
		boolean escapeHeld;
		int spaceTicks;

		CinematicScreen(Playback playback) {
			super(Component.translatable("entity.welvenia.letheia"));
			this.playback = playback;
		}

		@Override
		public boolean isPauseScreen() {
			return false;
		}

		public boolean isInGameUi() {
			return true;
		}

		public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
				float delta) {
		}

		@Override
		public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
				float delta) {
			// Adding the partial tick smooths text reveal and fades between ticks; the sum is
			// capped at the duration.
			playback.draw(graphics, Math.min(WelveniaLetheiaStory.duration(playback.packet.kind()),
					playback.age + delta), true);
		}

		@Override
		public boolean keyPressed(KeyEvent event) {
			// Space, or Escape for kind 4, must be held to skip; Escape on other kinds skips at
			// once through onClose.
			if (event.key() == 32) {
				spaceHeld = true;
			} else if (event.isEscape()) {
				if (playback.packet.kind() == 4) {
					escapeHeld = true;
				} else {
					onClose();
				}
			}
			return true;
		}

		@Override
		public boolean keyReleased(KeyEvent event) {
			if (event.key() == 32) {
				spaceHeld = false;
			}
			if (event.isEscape()) {
				escapeHeld = false;
			}
			// The hold count resets only when both keys are up, so switching keys keeps the
			// progress.
			if (!spaceHeld && !escapeHeld) {
				spaceTicks = 0;
			}
			return true;
		}

		@Override
		public void tick() {
			if (spaceHeld || escapeHeld) {
				spaceTicks++;
				// Repeated calls after the first are harmless because skip returns once the
				// playback is skipped.
				if (spaceTicks >= 12) {
					skip(playback);
				}
			}
		}

		@Override
		public void onClose() {
			skip(playback);
		}

		/**
		 * Runs whenever the screen is taken down. If it is still the active playback's screen, for
		 * example when another screen replaced it, the scene counts as skipped and a Skip is sent.
		 * When stop or skip closed it, they had already cleared active or screen.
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
