/*
 * Blocks hostile natural, chunk-generation, patrol, reinforcement or jockey spawns in regions 1–3
 * and 6–12, unless they are battle spawns.
 */
package org.welvenia.welvenia;

public final class WelveniaTownSpawnPolicy{
 public static boolean natural(String type){return "NATURAL".equals(type)||"CHUNK_GENERATION".equals(type)||"PATROL".equals(type)||"REINFORCEMENT".equals(type)||"JOCKEY".equals(type);}
 public static boolean deny(int region,boolean hostile,String spawnType,boolean battle){return(region==1||region==2||region==3||region==6||region==7||region==8||region==9||region==10||region==11||region==12)&&hostile&&!battle&&natural(spawnType);}
 private WelveniaTownSpawnPolicy(){}
}
