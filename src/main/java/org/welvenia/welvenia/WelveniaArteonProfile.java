/*
 * Describes the single valid Arteon profile (value 0): its id, health from WelveniaBalance, reward
 * and clip names indexed by action id.
 */
package org.welvenia.welvenia;

public final class WelveniaArteonProfile{public static boolean valid(int value){return value==0;}public static String id(int value){return "arteon";}public static float health(int value){return (float)WelveniaBalance.boss("arteon").health();}public static int reward(int value){return 1400;}
private static final String[]CLIPS={"idle","holy_slash","sanctuary_shield","light_judgment","heavenly_charge","sanctuary_blades","heaven_wall","walk","hurt","defeat"};
/**
 * action matches names case-insensitively, then parses a number without a range check: "Hurt"
 * gives 8, "12" gives 12, anything else -1.
 */
public static String pattern(int value,int index){return index>=0&&index<CLIPS.length?CLIPS[index]:"idle";}public static int action(int value,String name){for(int i=0;i<CLIPS.length;++i)if(CLIPS[i].equalsIgnoreCase(name))return i;try{return Integer.parseInt(name);}catch(Exception ignored){return-1;}}private WelveniaArteonProfile(){}}
