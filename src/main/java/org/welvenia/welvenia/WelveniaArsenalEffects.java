/*
 * Applies level-gated bonuses for arsenal weapons: damage multipliers, healing multipliers, and
 * on-hit or on-block procs. Arrows are tagged with their bow's entry id when they join a server
 * level, so later hits read the bow from the arrow and not from the shooter's hand. outgoing and
 * healing return multipliers for callers to apply, and afterDamage runs procs once damage
 * resolves. All of them go through eligible, so a weapon does nothing below its level, and procs
 * share one cooldown per family through ready.
 */
package org.welvenia.welvenia;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "welvenia")
public final class WelveniaArsenalEffects {
    private WelveniaArsenalEffects() {
    }

    /**
     * Arrow persistent-data key holding the bow entry id, or an empty string when the shot earned
     * no bonus; its presence marks the arrow as already evaluated.
     */
    private static final String ARROW = "WelveniaArsenalArrow";
    /**
     * Null unless the player is alive, the stack maps to an entry other than pride_wyrm_bow, and
     * the player's level reaches the entry's level; a Lv.60 sword at level 59 yields null, so
     * every bonus and proc is skipped.
     */
    private static WelveniaArsenal.Entry eligible(ServerPlayer player, ItemStack stack){WelveniaArsenal.Entry e=WelveniaArsenal.entry(stack);return player.isAlive()&&e!=null&&!e.id().equals("pride_wyrm_bow")&&Welvenia.getLevel(player)>=e.level()?e:null;}
    /**
     * The tag is written on the first server-side join that has a player owner, so later joins
     * keep that result even if the shooter changed weapon or level. Arrows without a player owner
     * get no tag and are checked again on each join.
     */
    @SubscribeEvent
    public static void arrow(EntityJoinLevelEvent event){if(event.getLevel().isClientSide()||!(event.getEntity() instanceof AbstractArrow arrow)||arrow.getPersistentData().contains(ARROW))return;if(arrow.getOwner() instanceof ServerPlayer shooter){ItemStack weapon=arrow.getWeaponItem();WelveniaArsenal.Entry entry=weapon==null?null:eligible(shooter,weapon);arrow.getPersistentData().putString(ARROW,entry!=null&&entry.family().equals("bow")?entry.id():"");}}
    /**
     * Level is not rechecked here because it was checked when the tag was written; the stored id
     * counts only if it finds a bow-family entry.
     */
    private static WelveniaArsenal.Entry shot(DamageSource source){return source.getDirectEntity() instanceof AbstractArrow arrow&&WelveniaArsenal.find(arrow.getPersistentData().getStringOr(ARROW,""))instanceof WelveniaArsenal.Entry entry&&entry.family().equals("bow")?entry:null;}
    /**
     * Bow arrows win first: a Lv.45 gravewatch_bow arrow on an undead target gives 1.28 × 1.10 =
     * 1.408, so 10 damage becomes 14.08. Otherwise the main hand decides: magic scales only with
     * staff or healing entries, and physical bonuses need the player as direct source. Unlisted
     * levels fall back to the Lv.60 value, and dawnbreaker_sword reaches 1.288 against undead.
     */
    public static float outgoing(ServerPlayer player, LivingEntity target, DamageSource source, boolean magic, float damage){WelveniaArsenal.Entry bow=shot(source);if(bow!=null){float m=switch(bow.level()){case 15->1.12F;case 30->1.20F;case 45->1.28F;case 60->1.36F;case 70->1.46F;case 80->1.58F;default->1.36F;};if(bow.id().equals("gravewatch_bow")&&WelveniaEquipmentEffects.undead(target))m*=1.10F;return damage*m;}WelveniaArsenal.Entry e=eligible(player,player.getMainHandItem());if(e==null)return damage;if(magic){if(e.family().equals("staff"))return damage*switch(e.level()){case 15->1.12F;case 30->1.18F;case 45->1.24F;case 60->1.30F;case 70->1.38F;case 80->1.48F;default->1.30F;};if(e.family().equals("healing"))return damage*switch(e.level()){case 15->1.06F;case 30->1.10F;case 45->1.14F;case 60->1.18F;case 70->1.22F;case 80->1.28F;default->1.18F;};return damage;}if(source.getDirectEntity()!=player)return damage;float m=switch(e.id()){case"barkwarden_sword"->WelveniaEquipmentEffects.undead(target)?1.15F:1F;case"riftcleaver_sword"->target.getAttributeValue(Attributes.ARMOR)>0?1.18F:1F;case"morvain_oath_sword"->target.getMaxHealth()>=200?1.20F:1F;case"dawnbreaker_sword"->1.12F*(WelveniaEquipmentEffects.undead(target)?1.15F:1F);case"gravefang_dagger"->target.getHealth()<=target.getMaxHealth()*.5F?1.20F:1F;case"duskfang_dagger"->WelveniaEquipmentEffects.behind(player,target)?1.25F:1F;case"seravelle_blood_dagger"->WelveniaEquipmentEffects.behind(player,target)?1.30F:1F;case"meridian_sword"->1.12F;case"ordions_dawn_sword"->1.18F;case"moonphase_dagger"->WelveniaEquipmentEffects.behind(player,target)?1.35F:1F;case"eclipse_orbit_dagger"->WelveniaEquipmentEffects.behind(player,target)?1.40F:1F;default->1F;};return damage*m;}
    /**
     * Lv.30 healing returns 1.14; any other held item returns 1, leaving healing unchanged.
     */
    public static float healing(ServerPlayer player){WelveniaArsenal.Entry e=eligible(player,player.getMainHandItem());return e==null||!e.family().equals("healing")?1F:switch(e.level()){case 15->1.08F;case 30->1.14F;case 45->1.18F;case 60->1.28F;case 70->1.36F;case 80->1.46F;default->1.28F;};}
    // Shared per-family cooldown: the last trigger tick is stored in the player's persistent data.
    private static boolean ready(ServerPlayer player,String kind,int ticks){String key="welvenia_arsenal_"+kind;long now=player.level().getGameTime();long next=player.getPersistentData().getLongOr(key,Long.MIN_VALUE);if(next!=Long.MIN_VALUE&&now>=next&&now-next<ticks)return false;player.getPersistentData().putLong(key,now);return true;}
    /**
     * Callers have already spent their cooldown even when a dead target gets nothing.
     */
    private static void effect(LivingEntity target,ServerPlayer owner,Holder<MobEffect> effect,int ticks,int amplifier){if(target.isAlive())target.addEffect(new MobEffectInstance(effect,ticks,amplifier),owner);}
    /**
     * Two independent parts. A player blocking a living attacker with an eligible shield in use
     * gets a shield proc, with a cooldown of 180 ticks at Lv.80, 160 at Lv.60–70 and 100 below;
     * Lv.60 and up grant absorption, and lower levels weaken the attacker. A player credited with
     * health damage to another entity then gets one offensive proc, checked in the order bow,
     * magic staff or healing, then direct melee. Healing MP is level/15+1, so Lv.70 gives 5. Heal
     * procs test missing health before ready, so they never spend the cooldown at full health.
     */
    public static void afterDamage(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event){if(event.getBlockedDamage()>0&&event.getEntity() instanceof ServerPlayer victim&&event.getSource().getDirectEntity() instanceof LivingEntity attacker&&attacker!=victim&&attacker.isAlive()){WelveniaArsenal.Entry e=eligible(victim,victim.getUseItem());if(e!=null&&e.family().equals("shield")&&ready(victim,"shield",e.level()==80?180:e.level()>=60?160:100)){if(e.level()==80)effect(victim,victim,MobEffects.ABSORPTION,80,1);else if(e.level()==70)effect(victim,victim,MobEffects.ABSORPTION,100,0);else if(e.level()==60)effect(victim,victim,MobEffects.ABSORPTION,120,0);else effect(attacker,victim,MobEffects.WEAKNESS,60,0);}}if(event.getHealthDamage()<=0||!(event.getSource().getEntity() instanceof ServerPlayer player)||!player.isAlive()||event.getEntity()==player)return;LivingEntity target=event.getEntity();DamageSource source=event.getSource();WelveniaArsenal.Entry bow=shot(source);if(bow!=null){if(!ready(player,"bow",100))return;switch(bow.level()){case 15->effect(target,player,MobEffects.SLOWNESS,40,0);case 30->Welvenia.setCurrentMp(player,Welvenia.getCurrentMp(player)+2);case 45->effect(target,player,MobEffects.SLOWNESS,40,1);case 60->{effect(target,player,MobEffects.WEAKNESS,60,0);Welvenia.setCurrentMp(player,Welvenia.getCurrentMp(player)+4);}case 70->{effect(target,player,MobEffects.SLOWNESS,40,0);Welvenia.setCurrentMp(player,Welvenia.getCurrentMp(player)+4);}case 80->{effect(target,player,MobEffects.WEAKNESS,60,0);Welvenia.setCurrentMp(player,Welvenia.getCurrentMp(player)+5);}default->{}}return;}WelveniaArsenal.Entry e=eligible(player,player.getMainHandItem());if(e==null)return;boolean magic=WelveniaSkills.isMagicDamage(player);if(magic&&(e.family().equals("staff")||e.family().equals("healing"))){if(!ready(player,e.family(),e.family().equals("healing")||e.level()==15?120:100))return;if(e.family().equals("healing"))Welvenia.setCurrentMp(player,Welvenia.getCurrentMp(player)+e.level()/15+1);else switch(e.level()){case 15->Welvenia.setCurrentMp(player,Welvenia.getCurrentMp(player)+2);case 30->effect(target,player,MobEffects.SLOWNESS,50,0);case 45->{if(target.isAlive())target.igniteForSeconds(3F);Welvenia.setCurrentMp(player,Welvenia.getCurrentMp(player)+3);}case 60->{effect(target,player,MobEffects.WEAKNESS,40,1);Welvenia.setCurrentMp(player,Welvenia.getCurrentMp(player)+4);}case 70->{effect(target,player,MobEffects.SLOWNESS,40,0);Welvenia.setCurrentMp(player,Welvenia.getCurrentMp(player)+5);}case 80->{effect(target,player,MobEffects.WEAKNESS,40,0);Welvenia.setCurrentMp(player,Welvenia.getCurrentMp(player)+6);}default->{}}return;}if(magic||source.getDirectEntity()!=player)return;switch(e.id()){case"morvain_oath_sword"->{if(ready(player,"sword",100))effect(target,player,MobEffects.WEAKNESS,40,0);}case"dawnbreaker_sword"->{if(ready(player,"sword",160))effect(player,player,MobEffects.ABSORPTION,100,0);}case"bramblefang_dagger"->{if(ready(player,"dagger",100))effect(target,player,MobEffects.POISON,60,0);}case"duskfang_dagger"->{if(ready(player,"dagger",100))effect(player,player,MobEffects.SPEED,60,0);}case"seravelle_blood_dagger"->{if(player.getHealth()<player.getMaxHealth()&&ready(player,"dagger",100))player.heal(3F);}case"meridian_sword"->{if(ready(player,"sword",120))effect(target,player,MobEffects.WEAKNESS,40,0);}case"ordions_dawn_sword"->{if(ready(player,"sword",160))effect(player,player,MobEffects.ABSORPTION,120,0);}case"moonphase_dagger"->{if(WelveniaEquipmentEffects.behind(player,target)&&ready(player,"dagger",100))Welvenia.setCurrentMp(player,Welvenia.getCurrentMp(player)+3);}case"eclipse_orbit_dagger"->{if(player.getHealth()<player.getMaxHealth()&&ready(player,"dagger",100))player.heal(4F);}default->{}}}
    /**
     * Shows the effect line for any arsenal item whatever the viewer's level, and returns false
     * for other stacks so the caller can tell.
     */
    public static boolean tooltip(ItemStack stack,Consumer<Component> add){WelveniaArsenal.Entry e=WelveniaArsenal.entry(stack);if(e==null)return false;add.accept(Component.translatable("arsenal.welvenia."+e.id()+".effect").withStyle(ChatFormatting.AQUA));return true;}
}
