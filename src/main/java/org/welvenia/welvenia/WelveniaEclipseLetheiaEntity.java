/*
 * Defines a blue-bar boss built on WelveniaQueensAspectEntity with attributes(860, 8, 12, .23),
 * which maps each beat to a motion code and a capped elapsed count.
 */
package org.welvenia.welvenia;

import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * At beat 2 and age 3, motion is 6 and elapsed is 51+12=63, and elapsed hits the 82 cap from age 8
 * on. Beats outside 1 to 4 give 0 for both. Cast origin and centre are both the entity's own
 * position.
 */
public final class WelveniaEclipseLetheiaEntity extends WelveniaQueensAspectEntity {public WelveniaEclipseLetheiaEntity(EntityType<? extends WelveniaEclipseLetheiaEntity> t,Level l){super(t,l,"entity.welvenia.eclipse_letheia",BossEvent.BossBarColor.BLUE);}public static AttributeSupplier.Builder createAttributes(){return attributes(860,8,12,.23);}@Override public int getMotion(){return switch(beat()){case 1->5;case 2->6;case 3->2;case 4->1;default->0;};}@Override public int getMotionElapsed(){return switch(beat()){case 1->Math.min(58,age()+12);case 2->Math.min(82,51+age()*4);case 3->Math.min(66,age()+4);case 4->Math.min(82,27+age()*6);default->0;};}@Override public int getMotionSerial(){return serial();}@Override public Vec3 getCastOrigin(){return position();}@Override public Vec3 getCastCenter(){return position();}@Override public Vec3 getCastDirection(){return getLookAngle();}}
