/*
 * Keeps a per-level saved record of natural dungeons, keyed by the UUID string of the dungeon's
 * marker entity, and rebuilds unfinished ones near players. Player ticks call tickFromPlayer,
 * which runs at most once per overworld tick, every 20 ticks. It first registers the tagged
 * markers near any player, then sends each incomplete record that has a player within 260 blocks
 * to its layout's restoreNatural, using a new Marker that carries the stored UUID and position.
 * The dungeon classes read and update the same record through state(), save(), bindBoss() and
 * retryMissingBoss(). Every write sets the saved data dirty so it is persisted.
 */
package org.welvenia.welvenia;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid="welvenia")
public final class WelveniaNaturalDungeons {
    public static final String TAG="welvenia_natural_dungeon";
    public static final String OWNER="welvenia_natural_anchor";
    /**
     * Holds the last game tick processed for each level, so several players ticking in the same
     * game tick trigger one pass. Its weak keys, plus the removal in unload, keep it from holding
     * unloaded levels.
     */
    private static final Map<ServerLevel,Long> LAST=new WeakHashMap<>();

    static final class Data extends SavedData {
        /**
         * Serialises only the record values as a list of compound tags. Each tag carries its own
         * "id", which the list constructor uses to rebuild the map keys.
         */
        static final Codec<Data> CODEC=CompoundTag.CODEC.listOf().xmap(Data::new,data->new ArrayList<>(data.records.values()));
        static final SavedDataType<Data> TYPE=new SavedDataType<>(Identifier.fromNamespaceAndPath("welvenia","natural_dungeons_v1"),Data::new,CODEC);
        final Map<String,CompoundTag> records=new LinkedHashMap<>();
        Data(){}
        /**
         * On load, "missing_since" is dropped so the missing-boss timer starts over after a
         * restart. Tags whose "id" does not parse as a UUID are discarded. If two tags share an
         * id, the later one wins.
         */
        Data(List<CompoundTag> source){for(CompoundTag tag:source){tag.remove("missing_since");String id=tag.getStringOr("id","");try{UUID.fromString(id);records.put(id,tag);}catch(IllegalArgumentException ignored){}}}
    }

    private static Data data(ServerLevel level){return level.getDataStorage().computeIfAbsent(Data.TYPE);}

    /**
     * Get-or-create. The first call seeds the record from a copy of the entity's persistent data
     * and adds its UUID as "id". The returned tag is the live stored record, so callers that
     * change it must mark the data dirty for the change to be saved.
     */
    public static CompoundTag state(Entity entity){
        Data data=data((ServerLevel)entity.level());
        String id=entity.getStringUUID();
        CompoundTag tag=data.records.get(id);
        if(tag==null){
            tag=entity.getPersistentData().copy();
            tag.putString("id",id);
            data.records.put(id,tag);
            data.setDirty();
        }
        return tag;
    }
    private static void dirty(Entity entity){data((ServerLevel)entity.level()).setDirty();}
    private WelveniaNaturalDungeons(){}

    public static void tickFromPlayer(ServerPlayer player){
        ServerLevel level=player.level();
        long now=level.getGameTime();
        // LAST.put returns the tick stored before this call. If it already equals now, another
        // player has run this pass in this tick. For example, with two players at tick 400, the
        // first gets an older value and runs, and the second gets 400 and returns.
        if(!level.dimension().equals(Level.OVERWORLD)||now%20!=0||Objects.equals(LAST.put(level,now),now))return;
        // Calling state() on each tagged marker creates its record if it is missing. The search
        // box is a cube reaching 260 blocks out from each player's block, so its corners go beyond
        // the 260-block radius used below.
        for(ServerPlayer near:level.players()) for(Marker marker:level.getEntitiesOfClass(Marker.class,new AABB(near.blockPosition()).inflate(260.0),marker->marker.entityTags().contains(TAG))) state(marker);
        // Loops over a snapshot, so records that are added or removed while restoring do not
        // disturb the iteration. A record with no position falls back to x=0, y=64, z=0.
        for(CompoundTag tag:new ArrayList<>(data(level).records.values())){
            if(tag.getBooleanOr("completed",false))continue;
            BlockPos center=new BlockPos(tag.getIntOr("x",0),tag.getIntOr("y",64),tag.getIntOr("z",0));
            // Restore only dungeons with a player within 260 blocks.
            boolean active=false;
            // 67600 is 260 squared, which lets the check compare squared distances and skip a
            // square root.
            for(ServerPlayer player2:level.players()) if(player2.distanceToSqr(center.getX()+.5,center.getY(),center.getZ()+.5)<67600){active=true;break;}
            if(!active)continue;
            Marker marker=new Marker(EntityTypes.MARKER,level);
            // The marker gets the record's UUID, so state() calls made during restore find this
            // same record. A layout string that matches no case restores nothing.
            marker.setUUID(UUID.fromString(tag.getStringOr("id","")));
            marker.setPos(center.getX()+.5,center.getY(),center.getZ()+.5);
            switch(tag.getStringOr("layout","")){
                case"goblin_raid"->WelveniaGoblinRaidDungeon.restoreNatural(level,marker);
                case"belltower"->WelveniaBelltowerDungeon.restoreNatural(level,marker);
                case"collapsed_mine"->WelveniaCollapsedMineDungeon.restoreNatural(level,marker);
                case"bloodstained_keep"->WelveniaBloodstainedKeepDungeon.restoreNatural(level,marker);
            }
        }
    }

    public static void forget(Entity entity){Data data=data((ServerLevel)entity.level());if(data.records.remove(entity.getStringUUID())!=null)data.setDirty();}
    public static BlockPos center(Entity entity){CompoundTag tag=state(entity);return new BlockPos(tag.getIntOr("x",0),tag.getIntOr("y",64),tag.getIntOr("z",0));}
    /**
     * A missing facing defaults to (0,0,1). The y part is always 0.
     */
    public static Vec3 forward(Entity entity){CompoundTag tag=state(entity);return new Vec3(tag.getIntOr("fx",0),0,tag.getIntOr("fz",1));}
    /**
     * Returns null when no boss is bound, since an empty string does not parse, or when the stored
     * value is malformed.
     */
    public static java.util.UUID bossUuid(Entity entity){try{return java.util.UUID.fromString(state(entity).getStringOr("boss_uuid",""));}catch(IllegalArgumentException ignored){return null;}}
    /**
     * Returns null unless the boss is loaded in this level and is a LivingEntity.
     */
    public static LivingEntity boss(ServerLevel level,Entity entity){java.util.UUID uuid=bossUuid(entity);return uuid==null?null:level.getEntity(uuid) instanceof LivingEntity living?living:null;}
    /**
     * Links both ways. The record stores the boss UUID and marks it spawned, and the boss stores
     * the owning marker's UUID under OWNER, which onBossDeath uses to find the record.
     */
    public static void bindBoss(Entity entity,LivingEntity boss){if(entity==null||boss==null)return;state(entity).putString("boss_uuid",boss.getStringUUID());state(entity).putBoolean("boss_spawned",true);dirty(entity);boss.getPersistentData().putString(OWNER,entity.getStringUUID());}
    public static void onBossDeath(LivingEntity boss){
        if(!(boss.level() instanceof ServerLevel level))return;
        String id=boss.getPersistentData().getStringOr(OWNER,"");
        // A boss without OWNER yields "", and no record has that key, so nothing is marked.
        CompoundTag tag=data(level).records.get(id);
        if(tag!=null){tag.putBoolean("completed",true);data(level).setDirty();}
    }

    /**
     * Sets the data dirty only when a timer was actually present.
     */
    private static void clearMissing(Entity entity,CompoundTag tag){if(tag.getLongOr("missing_since",-1L)>=0L){tag.remove("missing_since");dirty(entity);}}

    /**
     * Returns true only when a bound boss of an unfinished dungeon cannot be found while a player
     * is within 32 blocks (1024 = 32 squared) and the chunk is loaded, and this has lasted 200
     * ticks. The first miss only starts the timer. For example, a first miss at tick 1000 gives
     * true on the first call at tick 1200 or later. When it returns true, the boss link is cleared
     * and boss_spawned is set false.
     */
    public static boolean retryMissingBoss(ServerLevel level,Entity entity,BlockPos center){
        if(entity==null||completed(entity)||bossUuid(entity)==null)return false;
        CompoundTag tag=state(entity);
        if(boss(level,entity)!=null){clearMissing(entity,tag);return false;}
        boolean playerNear=false;
        for(ServerPlayer player:level.players()) if(player.distanceToSqr(center.getX()+.5,center.getY(),center.getZ()+.5)<1024){playerNear=true;break;}
        // With no player close by or the chunk unloaded, the boss may simply be unloaded rather
        // than gone, so the timer is reset.
        if(!playerNear||!level.hasChunkAt(center)){clearMissing(entity,tag);return false;}
        long now=level.getGameTime();
        long missingSince=tag.getLongOr("missing_since",-1L);
        if(missingSince<0L)
        {
            tag.putLong("missing_since",now);
            dirty(entity);
            return false;
        }
        if(now-missingSince<200L)return false;
        tag.remove("boss_uuid");
        tag.remove("missing_since");
        tag.putBoolean("boss_spawned",false);
        dirty(entity);
        return true;
    }

    public static void setPopulated(Entity entity){state(entity).putBoolean("populated",true);dirty(entity);}
    /**
     * Bit i is set when flags[i] is true. For example, {true,false,true} gives 5.
     */
    public static int waveMask(boolean[] flags){int mask=0;for(int i=0;i<flags.length;i++)if(flags[i])mask|=1<<i;return mask;}
    /**
     * Overwrites every flag from the stored mask. A missing mask clears them all.
     */
    public static void restoreWaves(Entity entity,boolean[] flags){int mask=state(entity).getIntOr("waves",0);for(int i=0;i<flags.length;i++)flags[i]=(mask&(1<<i))!=0;}
    /**
     * "completed" is sticky: a false argument never clears a stored true. Null flags keep the
     * stored wave mask. The tag is written and set dirty only when one of the three values
     * actually changes.
     */
    public static void save(Entity entity,boolean bossSpawned,boolean completed,boolean[] flags){
        if(entity==null)return;
        CompoundTag tag=state(entity);
        boolean nextCompleted=completed||tag.getBooleanOr("completed",false);
        int nextWaves=flags==null?tag.getIntOr("waves",0):waveMask(flags);
        if(tag.getBooleanOr("boss_spawned",false)==bossSpawned&&tag.getBooleanOr("completed",false)==nextCompleted&&tag.getIntOr("waves",0)==nextWaves)return;
        tag.putBoolean("boss_spawned",bossSpawned);tag.putBoolean("completed",nextCompleted);tag.putInt("waves",nextWaves);dirty(entity);
    }
    public static boolean completed(Entity entity){return entity!=null&&state(entity).getBooleanOr("completed",false);}
    /**
     * True when no player is within 260 blocks of the dungeon centre, including when the level has
     * no players.
     */
    public static boolean dormant(ServerLevel level,Entity entity){if(entity==null)return false;BlockPos center=center(entity);for(ServerPlayer player:level.players())if(player.distanceToSqr(center.getX()+.5,center.getY(),center.getZ()+.5)<67600)return false;return true;}

    /**
     * Sends the discovery message once per player per dungeon entity to each player within 200
     * blocks (40000 = 200 squared). The "already told" flag is kept in the player's persistent
     * data under a key that includes the entity UUID.
     */
    public static void announce(ServerLevel level,Entity entity,String name,int tier){
        for(ServerPlayer player:level.players())if(player.distanceToSqr(entity)<40000){
            String key="welvenia_discovered_"+entity.getStringUUID();
            if(player.getPersistentData().getBooleanOr(key,false))continue;
            player.getPersistentData().putBoolean(key,true);
            player.sendSystemMessage(WelveniaText.rewrite(WelveniaText.component("던전 발견 · "+name+" · 권장 Lv"+tier)));
        }
    }

    /**
     * Forgets the throttle entry and lets each layout drop the per-level state it keeps.
     */
    @SubscribeEvent public static void unload(LevelEvent.Unload event){if(event.getLevel() instanceof ServerLevel level){LAST.remove(level);WelveniaGoblinRaidDungeon.unloadNatural(level);WelveniaBelltowerDungeon.unloadNatural(level);WelveniaCollapsedMineDungeon.unloadNatural(level);WelveniaBloodstainedKeepDungeon.unloadNatural(level);}}
}
