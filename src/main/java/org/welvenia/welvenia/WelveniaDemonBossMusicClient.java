/*
 * Plays a looping battle track on the client while a qualifying boss is within 64 blocks. Each
 * client tick picks a target boss and starts a BattleLoop for its profile. When no target remains,
 * it sets the loop's target volume to 0 so it fades out and stops itself. The static fields hold
 * the current loop, the boss it follows and a restart cooldown. A loop that ends on its own blocks
 * restarts for 40 ticks.
 */
package org.welvenia.welvenia;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "welvenia", value = Dist.CLIENT)
public final class WelveniaDemonBossMusicClient {
    private static ClientLevel world;
    private static UUID owner;
    private static BattleLoop active;
    private static int retry;

    private WelveniaDemonBossMusicClient() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // A changed level or an absent, dead or spectating player ends the music. The new level is
        // recorded so play can resume in it.
        if (client.level == null || client.level != world || client.player == null
                || !client.player.isAlive() || client.player.isSpectator()) {
            stop(client);
            world = client.level;
            if (client.player == null || client.level == null || !client.player.isAlive()
                    || client.player.isSpectator()) return;
        }
        if (client.isPaused()) return;
        // When WelveniaArteonMusicClient claims the encounter, this loop yields.
        if (WelveniaArteonMusicClient.claimsEncounter(client)) {
            stop(client);
            return;
        }

        WelveniaDemonBossEntity target = null;
        double nearest = 64.0 * 64.0;
        for (WelveniaDemonBossEntity boss : client.level.getEntitiesOfClass(
                WelveniaDemonBossEntity.class, client.player.getBoundingBox().inflate(64.0),
                entity -> entity.isAlive() && !entity.isRemoved()
                        && (entity.isEngaged() || WelveniaDemonBossStory.blocking(entity.getStoryScene())))) {
            double distance = boss.distanceToSqr(client.player);
            // Inflating the box by 64 reaches corners farther than 64 blocks away, so the squared
            // distance is checked too.
            if (distance > 64.0 * 64.0) continue;
            // Keep following the boss whose music is already playing.
            if (boss.getUUID().equals(owner)) {
                target = boss;
                break;
            }
            if (distance < nearest) {
                nearest = distance;
                target = boss;
            }
        }

        // retry counts down the restart cooldown. age gives a new loop 10 ticks before a sound
        // that is not active counts as ended.
        if (retry > 0) retry--;
        if (active != null) active.age++;
        if (active != null && (active.isStopped() || active.age > 10
                && !client.getSoundManager().isActive(active))) {
            stop(client);
            // Set after stop(), which zeroes retry.
            retry = 40;
        }
        if (target != null) {
            // Vanilla music is stopped every tick a target exists. A different target ends the
            // current loop, and since stop() leaves retry at 0, the new loop starts in the same
            // tick.
            client.getMusicManager().stopPlaying();
            if (active != null && !target.getUUID().equals(owner)) stop(client);
            if (active == null && retry == 0) {
                owner = target.getUUID();
                active = new BattleLoop(target.getProfile());
                client.getSoundManager().play(active);
            }
            if (active != null) active.target = .27f;
        } else if (active != null) {
            active.target = 0f;
        }
        if (active != null && active.isStopped()) stop(client);
    }

    private static void stop(Minecraft client) {
        if (active != null) {
            active.end();
            client.getSoundManager().stop(active);
        }
        active = null;
        owner = null;
        retry = 0;
    }

    private static final class BattleLoop extends AbstractTickableSoundInstance {
        private float target = .27f;
        private int age;

        BattleLoop(int profile) {
            super(profile == 0 ? WelveniaSounds.GRIMOS_BATTLE.get()
                            : WelveniaSounds.BELGRAS_BATTLE.get(),
                    SoundSource.MUSIC, RandomSource.create());
            // Relative with no attenuation, so the volume does not depend on where the listener
            // stands.
            relative = true;
            attenuation = SoundInstance.Attenuation.NONE;
            looping = true;
            delay = 0;
            volume = .015f;
        }

        @Override
        public void tick() {
            // Volume climbs .01 per tick and falls .012 per tick. From .015 to .27 takes 26 ticks,
            // and a fade from .27 to 0 takes 23 ticks, after which the sound stops itself.
            if (volume < target) volume = Math.min(target, volume + .01f);
            else if (volume > target) volume = Math.max(target, volume - .012f);
            if (target == 0f && volume <= .001f) stop();
        }

        void end() { stop(); }
    }
}
