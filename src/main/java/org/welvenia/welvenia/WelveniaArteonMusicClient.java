/*
 * Plays a looping battle track on the client while an engaged or scene-blocking Arteon boss is
 * within 64 blocks of the living, non-spectating player. Each client tick picks one boss to own
 * the music and starts a BattleLoop for it. It fades the loop in or out through its target volume
 * and stops the normal music manager while a boss is present. The static fields carry this state
 * between ticks, and stop clears them together.
 */
package org.welvenia.welvenia;

import java.util.List;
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

/**
 * Volume climbs .01 or falls .012 per tick toward target, and the loop stops itself once target is
 * 0 and volume reaches .001. Relative with no attenuation, so the level does not depend on the
 * boss's position.
 */
@EventBusSubscriber(modid="welvenia",value=Dist.CLIENT)public final class WelveniaArteonMusicClient{private WelveniaArteonMusicClient(){}private static final class BattleLoop extends AbstractTickableSoundInstance{private float target=.27f;private int age;BattleLoop(int model){super(WelveniaSounds.ARTEON_BATTLE.get(),SoundSource.MUSIC,RandomSource.create());relative=true;attenuation=SoundInstance.Attenuation.NONE;looping=true;delay=0;volume=.015f;}public void tick(){if(volume<target)volume=Math.min(target,volume+.01f);else if(volume>target)volume=Math.max(target,volume-.012f);if(target==0&&volume<=.001f)stop();}void end(){stop();}}
private static ClientLevel world;private static UUID owner;private static BattleLoop active;private static int retry;
/**
 * A changed or missing level, or a dead or spectating player, drops the loop and records the
 * current level before any search.
 */
@SubscribeEvent public static void tick(final ClientTickEvent.Post event){Minecraft client=Minecraft.getInstance();if(client.level==null||client.level!=world||client.player==null||!client.player.isAlive()||client.player.isSpectator()){stop(client);world=client.level;if(client.player==null||client.level==null||!client.player.isAlive()||client.player.isSpectator())return;}if(client.isPaused())return;
// prefer the boss already owning the music, otherwise the nearest engaged one
WelveniaArteonEntity nearest=null;double distance=64*64;List<WelveniaArteonEntity>candidates=client.level.getEntitiesOfClass(WelveniaArteonEntity.class,client.player.getBoundingBox().inflate(64),e->e.isAlive()&&!e.isRemoved()&&(e.isEngaged()||WelveniaArteonStory.blocking(e.getStoryScene())));for(WelveniaArteonEntity candidate:candidates){double d=candidate.distanceToSqr(client.player);if(d>64*64)continue;if(candidate.getUUID().equals(owner)){nearest=candidate;break;}if(d<distance){distance=d;nearest=candidate;}}
// A loop that has stopped, or that the sound manager stops reporting after 10 ticks, is dropped,
// and a 40-tick retry delay holds off a new one. A different owner also restarts the loop.
if(retry>0)--retry;if(active!=null)++active.age;if(active!=null&&(active.isStopped()||active.age>10&&!client.getSoundManager().isActive(active))){stop(client);retry=40;}if(nearest!=null){client.getMusicManager().stopPlaying();if(active!=null&&!nearest.getUUID().equals(owner))stop(client);if(active==null&&retry==0){owner=nearest.getUUID();active=new BattleLoop(nearest.getProfile());client.getSoundManager().play(active);}if(active!=null)active.target=.27f;}else if(active!=null)active.target=0;if(active!=null&&active.isStopped())stop(client);}
/**
 * Uses the same filter as tick, reduced to a yes or no answer.
 */
public static boolean claimsEncounter(Minecraft client){return client.level!=null&&client.player!=null&&client.player.isAlive()&&!client.player.isSpectator()&&!client.level.getEntitiesOfClass(WelveniaArteonEntity.class,client.player.getBoundingBox().inflate(64),e->e.isAlive()&&!e.isRemoved()&&(e.isEngaged()||WelveniaArteonStory.blocking(e.getStoryScene()))&&e.distanceToSqr(client.player)<=64*64).isEmpty();}
private static void stop(Minecraft client){if(active!=null){active.end();client.getSoundManager().stop(active);}active=null;owner=null;retry=0;}}
