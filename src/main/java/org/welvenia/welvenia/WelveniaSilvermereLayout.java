/*
 * Builds the Silvermere estate as an insertion-ordered map from block position to tile, and
 * publishes the story points, residents, entry and return-stone positions. create() runs the
 * builders in a fixed order: ground, forecourt, manor, gardens, gallery, the refine pass, then
 * details. Every write goes through put into one shared map, so a later step replaces whatever an
 * earlier step set at the same position. Clearing writes explicit air tiles instead of removing
 * keys, so cleared cells still appear in tiles() and placements().
 */
package org.welvenia.welvenia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.welvenia.welvenia.WelveniaVillageLayout.Placement;
import org.welvenia.welvenia.WelveniaVillageLayout.Pos;
import org.welvenia.welvenia.WelveniaVillageLayout.StoryPoint;
import org.welvenia.welvenia.WelveniaVillageLayout.Tile;

public final class WelveniaSilvermereLayout {
    /**
     * ENTRY is the centre of a 3 by 3, three-high air box that details() carves; RETURN_STONE is
     * where forecourt() sets the lodestone.
     */
    public static final Pos ENTRY = new Pos(0, 64, 94), RETURN_STONE = new Pos(-8, 64, 91);
    public record Resident(String id, String name, Pos pos, int role, String line) {}
    /**
     * Each entry is a target id followed by two positions. Several builders put their marker on
     * the first position: for example, the lectern at (-23,64,-44) is on silvermere_ledger and the
     * mirror at (-24,-25) is on silvermere_portraits.
     */
    public static final List<StoryPoint> POINTS = List.of(
            p("silvermere_gate",0,63,85,0,64,85), p("silvermere_warden",9,64,83,8,64,83),
            p("silvermere_portraits",-24,65,-25,-24,64,-23), p("silvermere_valet",10,64,-22,9,64,-22),
            p("silvermere_heir",0,73,-42,0,73,-40), p("silvermere_ledger",-23,64,-44,-23,64,-42),
            p("silvermere_gardener",-55,64,-12,-54,64,-12), p("silvermere_well",-65,64,-40,-65,64,-38),
            p("silvermere_gallery",0,63,-69,0,64,-69), p("silvermere_past",-19,65,-84,-17,64,-84),
            p("silvermere_oath",19,65,-84,17,64,-84), p("silvermere_watch",0,63,-80,0,64,-80),
            p("vaelith_arena",0,64,-103,0,64,-92), p("silvermere_memory",-5,64,-121,-5,64,-119),
            p("silvermere_departure",5,64,-121,5,64,-119));
    /**
     * Residents carry only data here (position, numeric role and one dialogue line); the builders
     * below place no blocks for them.
     */
    public static final List<Resident> RESIDENTS = List.of(
            r("innkeeper","여관 주인 셀마",-39,64,52,1,"침대와 작업대는 자유롭게 쓰세요. 영지에서는 밤을 기다릴 필요가 없어요."),
            r("smith","세공사 타렌",37,64,51,2,"거울의 금속은 튼튼하지만, 안쪽의 빛은 부서질 수 있지."),
            r("scribe","기록관 세린",-37,64,23,9,"사람들의 이름이 장부에서 지워지고 있어요. 아직 남은 이름들을 적고 있죠."),
            r("merchant","약재상 루나",38,64,21,3,"회랑에는 빛이 번쩍인 뒤 공격이 와요. 바닥의 원을 보고 움직이세요."),
            r("stablehand","마구간지기",27,64,77,4,"왕국에서 온 길은 귀환석이 기억해요. H키로 다른 마을에도 갈 수 있어요."),
            r("resident_west","이름을 잊은 주민",-14,64,35,3,"어제까지는 저 그림의 주인이 누구인지 알았는데…."),
            r("resident_east","아이를 기다리는 주민",14,64,34,3,"정원사가 우물 곁에 서 있던 아이를 찾고 있어요."),
            r("guard_west","회랑 경비병",-8,64,-66,5,"회랑의 두 거울과 중앙 봉인을 조사한 뒤에만 안쪽으로 가시오."));
    /**
     * Re-putting an existing key replaces the tile but keeps the key's original slot, so iteration
     * order is the order of first write, not of last write.
     */
    private final LinkedHashMap<Pos, Tile> tiles = new LinkedHashMap<>();
    private static StoryPoint p(String id,int x,int y,int z,int ax,int ay,int az){return new StoryPoint(id,new Pos(x,y,z),new Pos(ax,ay,az));}
    private static Resident r(String id,String n,int x,int y,int z,int role,String line){return new Resident(id,n,new Pos(x,y,z),role,line);}
    /**
     * Linear search by target id; returns null when no point matches, so callers must check.
     */
    public static StoryPoint point(String id){return POINTS.stream().filter(p->p.target().equals(id)).findFirst().orElse(null);}
    // Bounds of the boss arena inside the gallery.
    public static boolean arena(double x,double y,double z){return x>=-15&&x<=15&&z>=-116&&z<=-90&&y>=63&&y<=70;}
    /**
     * The order matters: ground() lays the lawn that everything else overwrites, refine sees the
     * finished buildings, and details() runs after refine so its lamp posts and air clearings
     * decide those positions.
     */
    public static WelveniaSilvermereLayout create(){WelveniaSilvermereLayout l=new WelveniaSilvermereLayout();l.ground();l.forecourt();l.manor();l.gardens();l.gallery();WelveniaSilvermereArchitecture.refine(l.tiles);l.details();return l;}
    /**
     * tiles() is a read-only view of the live map, not a copy; placements() snapshots it as a list
     * in first-write order.
     */
    public Map<Pos,Tile> tiles(){return Collections.unmodifiableMap(tiles);}public List<Placement> placements(){return tiles.entrySet().stream().map(e->new Placement(e.getKey(),e.getValue())).toList();}
    // Deterministic non-negative hash used to scatter block variants.
    private int noise(int x,int z){return(x*73428767^z*912931^0x166b5)&0x7fffffff;}
    private void put(int x,int y,int z,String b){tiles.put(new Pos(x,y,z),new Tile(b));}
    /**
     * Passes two extra strings to Tile, used here as facing and part, e.g. ("north","foot") for
     * beds and ("","hanging") for lanterns.
     */
    private void put(int x,int y,int z,String b,String a,String v){tiles.put(new Pos(x,y,z),new Tile(b,a,v));}
    /**
     * Inclusive box with x outermost and z innermost. Each bound pair must be ascending, since a
     * reversed pair skips its loop and writes nothing. From (0,64,0) to (2,67,0) this writes 3*4*1
     * = 12 tiles.
     */
    private void fill(int x1,int y1,int z1,int x2,int y2,int z2,String b){for(int x=x1;x<=x2;x++)for(int y=y1;y<=y2;y++)for(int z=z1;z<=z2;z++)put(x,y,z,b);}
    /**
     * Writes air tiles rather than removing keys, so a cleared cell overrides what lay there and
     * still counts in the map.
     */
    private void clear(int x1,int y1,int z1,int x2,int y2,int z2){fill(x1,y1,z1,x2,y2,z2,"air");}
    /**
     * Lawn on y 63 over x -101..101 and z -148..110 (203 by 259 cells), with moss wherever the
     * hash is a multiple of 11.
     */
    private void ground(){for(int x=-101;x<=101;x++)for(int z=-148;z<=110;z++){put(x,63,z,noise(x,z)%11==0?"moss_block":"grass_block");}
        // Perimeter wall at y 64..67. The north wall is solid, while the south wall at z 100 skips
        // |x| <= 6, leaving a 13-wide gate gap that the main road x -4..4 runs through.
        for(int x=-90;x<=90;x++){fill(x,64,-138,x,67,-138,"stone_bricks");if(Math.abs(x)>6)fill(x,64,100,x,67,100,"stone_bricks");}
        // East and west walls span the same z range, so their ends meet the north and south walls.
        for(int z=-138;z<=100;z++)for(int x:new int[]{-90,90})fill(x,64,z,x,67,z,"stone_bricks");
        // The gate gap gets air where its pier would stand, so the tile count, and with it a
        // saved build cursor, stays as it was.
        for(int x=-90;x<=90;x+=15)for(int z:new int[]{-138,100})if(z!=100||Math.abs(x)>6)pier(x,z,64,6);else clear(x,64,z,x,71,z);for(int z=-125;z<100;z+=20)for(int x:new int[]{-90,90})pier(x,z,64,6);
        // road() sorts each corner pair, so corners may come in any order; road(38,-11,43,-71)
        // covers z -71..-11.
        road(-4,95,4,-16);road(-39,35,39,39);road(-40,62,40,66);road(-43,39,-37,62);road(37,39,43,62);road(38,-11,43,-71);road(0,-69,41,-63);road(-43,-16,-35,-11);road(-67,-43,-61,-12);road(-63,-16,-35,-10);
        // Gate piers are 12 high (andesite y 64..76, slab at 77). The canopy slab at y 75 is
        // written after the pier, so it replaces the pier block at that height.
        for(int x:new int[]{-11,11}){pier(x,99,64,12);fill(x-1,75,97,x+1,75,101,"dark_oak_slab");}}
    /**
     * Paves y 63 and clears y 64..66 above each cell, so a road cut through a wall leaves a
     * three-high passage; uses the mossy variant when the hash is a multiple of 7.
     */
    private void road(int x1,int z1,int x2,int z2){for(int x=Math.min(x1,x2);x<=Math.max(x1,x2);x++)for(int z=Math.min(z1,z2);z<=Math.max(z1,z2);z++){put(x,63,z,noise(x,z)%7==0?"mossy_stone_bricks":"stone_bricks");clear(x,64,z,x,66,z);}}
    /**
     * Column of h+1 andesite blocks from y to y+h, capped by a slab at y+h+1; pier(x,z,64,6) fills
     * y 64..70 and caps at 71.
     */
    private void pier(int x,int z,int y,int h){fill(x,y,z,x,y+h,z,"polished_andesite");put(x,y+h+1,z,"stone_brick_slab");}
    private void forecourt(){
        house(-51,45,-28,62,"white_terracotta","dark_oak_planks");house(28,45,51,62,"stone_bricks","spruce_planks");house(-51,15,-28,32,"white_terracotta","spruce_planks");house(28,15,51,32,"bricks","dark_oak_planks");
        // Two bed pairs on each side of the inn; bed() puts the foot at z and the head at z-1.
        for(int z:new int[]{49,55}){bed(-46,z,"blue_bed");bed(-33,z,"blue_bed");}put(-37,64,60,"crafting_table");put(-34,64,60,"barrel");put(34,64,48,"anvil");put(31,64,48,"smithing_table");put(47,64,48,"blast_furnace","south","");
        fill(-49,64,18,-49,67,29,"bookshelf");put(-36,64,20,"lectern","south","");for(int x:new int[]{32,36,40,44,48}){put(x,64,17,"barrel");put(x,65,17,"flower_pot");}
        // Plaza disc of radius 12 centred on (0,18), limited to the loop's z 8..29. fountain()
        // runs afterwards, so its water and rim replace the paving in the middle.
        for(int x=-21;x<=21;x++)for(int z=8;z<=29;z++)if(Math.hypot(x,z-18)<=12)put(x,63,z,"polished_andesite");fountain(0,18);
        // Stable: four corner posts at y 64..69 carry a slab roof at y 70 that overhangs one block
        // on each side, with hay stacked inside.
        fill(23,63,70,46,63,86,"coarse_dirt");for(int x:new int[]{23,46})for(int z:new int[]{70,86})fill(x,64,z,x,69,z,"stripped_spruce_log");fill(22,70,69,47,70,87,"spruce_slab");fill(43,64,74,45,66,81,"hay_block");
        fill(30,64,90,34,64,93,"dark_oak_slab");fill(31,65,90,33,66,92,"barrel");for(int x:new int[]{29,35})for(int z:new int[]{90,93})put(x,64,z,"polished_deepslate");put(32,64,88,"oak_fence");put(32,64,87,"oak_fence");
        put(RETURN_STONE.x(),RETURN_STONE.y(),RETURN_STONE.z(),"lodestone");}
    /**
     * Clears y 64..80 over the whole footprint first, then lays a plank floor on y 63 and wall
     * rings from y 64 to 69.
     */
    private void house(int x1,int z1,int x2,int z2,String wall,String roof){clear(x1,64,z1,x2,80,z2);fill(x1,63,z1,x2,63,z2,"spruce_planks");for(int y=64;y<=69;y++){fill(x1,y,z1,x2,y,z1,wall);fill(x1,y,z2,x2,y,z2,wall);fill(x1,y,z1,x1,y,z2,wall);fill(x2,y,z1,x2,y,z2,wall);}
        // c is the integer midpoint, truncated toward zero. For x -51..-28, c = -79/2 = -39, so
        // the doorway spans x -40..-38 on the z2 wall and a three-wide path runs from z2+1 to
        // z2+3. Windows start at x1+4 and repeat every 6 along both z walls.
        for(int x:new int[]{x1,x2})for(int z:new int[]{z1,z2})fill(x,64,z,x,70,z,"stripped_dark_oak_log");int c=(x1+x2)/2;clear(c-1,64,z2,c+1,67,z2);road(c-1,z2+1,c+1,z2+3);for(int x=x1+4;x<x2;x+=6)for(int z:new int[]{z1,z2})fill(x,66,z,x+1,67,z,"glass_pane");
        // The y 70 ceiling covers the tops of the corner posts. The roof is one block wider than
        // the walls on every side and starts at y 71.
        fill(x1,70,z1,x2,70,z2,"dark_oak_planks");roof(x1-1,z1-1,x2+1,z2+1,71,roof);put(x1+2,69,z1+2,"lantern","","hanging");put(x2-2,69,z2-2,"lantern","","hanging");}
    /**
     * Gable stepping along z: layer i sets only the rows z1+i and z2-i at height y+i, then a slab
     * ridge closes the middle, and the x ends stay open. For z 44..63 at y 71, layers = 19/2 = 9,
     * so the rows rise to y 80 and the ridge lies at y 81 over z 53..54.
     */
    private void roof(int x1,int z1,int x2,int z2,int y,String b){int layers=(z2-z1)/2;for(int i=0;i<=layers;i++){fill(x1,y+i,z1+i,x2,y+i,z1+i,b);fill(x1,y+i,z2-i,x2,y+i,z2-i,b);}fill(x1,y+layers+1,z1+layers,x2,y+layers+1,z2-layers,"dark_oak_slab");}
    private void bed(int x,int z,String b){put(x,64,z,b,"north","foot");put(x,64,z-1,b,"north","head");}
    /**
     * Water fills x²+z² <= 18 on y 63, and a slab rim covers squared distances 19..29 on y 64. The
     * quartz column at y 63..67 then replaces the centre water and is topped by a sea lantern at y
     * 68.
     */
    private void fountain(int cx,int cz){for(int x=-4;x<=4;x++)for(int z=-4;z<=4;z++)if(x*x+z*z<=18)put(cx+x,63,cz+z,"water");for(int x=-5;x<=5;x++)for(int z=-5;z<=5;z++)if(x*x+z*z>18&&x*x+z*z<=29)put(cx+x,64,cz+z,"stone_brick_slab");fill(cx,63,cz,cx,67,cz,"chiseled_quartz_block");put(cx,68,cz,"sea_lantern");}
    private void manor(){clear(-32,64,-56,32,95,-15);fill(-32,63,-56,32,63,-15,"polished_andesite");for(int y=64;y<=81;y++){fill(-32,y,-56,32,y,-56,"white_terracotta");fill(-32,y,-15,32,y,-15,"white_terracotta");fill(-32,y,-56,-32,y,-15,"white_terracotta");fill(32,y,-56,32,y,-15,"white_terracotta");}
        // Floors at y 72 and y 82 make two storeys. Pilasters stand every 10 blocks from x -30 to
        // 30, and windows at x+3..x+6 are added only for x <= 20, so each window sits between two
        // pilasters.
        fill(-32,72,-56,32,72,-15,"dark_oak_planks");fill(-32,82,-56,32,82,-15,"dark_oak_planks");for(int x=-30;x<=30;x+=10)for(int z:new int[]{-56,-15}){fill(x,64,z,x,82,z,"polished_andesite");if(x<=20){fill(x+3,66,z,x+6,69,z,"glass_pane");fill(x+3,75,z,x+6,78,z,"light_blue_stained_glass_pane");}}
        for(int z=-51;z<-18;z+=8)for(int x:new int[]{-32,32})fill(x,66,z,x,69,z+3,"glass_pane");
        // Portico: quartz columns in front of the z -15 wall, capped at y 79 and joined by a
        // quartz beam at y 80.
        for(int x:new int[]{-14,14}){fill(x,64,-13,x,78,-13,"quartz_pillar");fill(x-1,79,-14,x+1,79,-12,"chiseled_quartz_block");}fill(-15,80,-14,15,80,-12,"smooth_quartz");
        // The front doorway spans x -3..3 and y 64..69, and a runner carpet leads from it to z
        // -44. The carpet at y 73 lies on the upper floor.
        clear(-3,64,-15,3,69,-15);for(int x=-9;x<=9;x++)for(int z=-14;z<=-7;z++)put(x,63,z,"smooth_quartz");fill(-2,64,-44,2,64,-18,"blue_carpet");fill(-8,73,-48,8,73,-36,"blue_carpet");
        // West wing: a partition at x -12 with two doorways, and a bookshelf divider at z -39 with
        // a gap at x -24..-21.
        fill(-12,64,-55,-12,70,-16,"dark_oak_planks");clear(-12,64,-28,-12,68,-23);clear(-12,64,-46,-12,68,-40);fill(-31,64,-39,-13,69,-39,"bookshelf");clear(-24,64,-39,-21,67,-39);fill(-29,64,-54,-15,68,-54,"bookshelf");
        // Staircase: step i (0..8) at z -25-i is a solid column up to y 64+i, topped by a stair
        // block with four air blocks above it. It climbs from y 64 at z -25 to the upper floor, y
        // 72 at z -33.
        fill(-27,64,-46,-21,64,-46,"dark_oak_slab");put(-23,64,-44,"lectern","south","");mirror(-24,-25,"north",4,5,64);for(int i=0;i<9;i++)for(int x=23;x<=27;x++){fill(x,64,-25-i,x,64+i,-25-i,"polished_andesite");put(x,64+i,-25-i,"stone_brick_stairs","north","");clear(x,65+i,-25-i,x,68+i,-25-i);}
        // Cutting the stairwell through the y 72 floor also removes the top step at (x,72,-33), so
        // this loop lays every stair block again. The planks at z -38..-34 form the upper landing.
        clear(22,72,-33,28,74,-24);for(int i=0;i<9;i++)for(int x=23;x<=27;x++)put(x,64+i,-25-i,"stone_brick_stairs","north","");fill(22,72,-38,28,72,-34,"dark_oak_planks");
        for(int x:new int[]{-26,-14,14})for(int z:new int[]{-51,-20}){put(x,81,z,"lantern","","hanging");put(x,71,z,"lantern","","hanging");}for(int x:new int[]{-22,22})fill(x,73,-55,x,79,-55,"bookshelf");fill(-5,73,-52,5,73,-51,"dark_oak_slab");put(0,74,-52,"flower_pot");
        // layers = 45/2 = 22, so the ridge slab sits at y 106 over z -36..-35. The chimneys are 2
        // by 2 columns from y 84 to 104, each with a slab at 105.
        roof(-34,-58,34,-13,83,"dark_oak_planks");for(int x:new int[]{-30,30}){fill(x,84,-53,x+1,104,-52,"stone_bricks");put(x,105,-53,"stone_brick_slab");}}
    /**
     * Greenhouse doorways are cut after the glass is laid, so they stay open. The well sits on the
     * silvermere_well position as a 3 by 3 pool under a quartz rim. The loops then add 15 trees
     * east of the manor, 8 along the forecourt, 10 to the west, and five hedges.
     */
    private void gardens(){clear(-77,64,-28,-48,80,-4);fill(-77,63,-28,-48,63,-4,"mossy_stone_bricks");for(int x=-77;x<=-48;x+=6){fill(x,64,-28,x,73,-28,"quartz_pillar");fill(x,64,-4,x,73,-4,"quartz_pillar");fill(x,74,-28,x,74,-4,"glass");}fill(-76,64,-28,-49,73,-28,"glass");fill(-76,64,-4,-49,73,-4,"glass");clear(-66,64,-28,-64,67,-28);fill(-77,64,-28,-77,73,-4,"glass");fill(-48,64,-28,-48,73,-4,"glass");fill(-77,74,-28,-48,74,-4,"glass");clear(-48,64,-16,-48,67,-12);for(int x=-73;x<=-52;x+=7)for(int z:new int[]{-23,-8}){put(x,64,z,"moss_block");put(x,65,z,"azalea");}fill(-74,64,-16,-71,64,-14,"smooth_quartz_slab");put(-75,64,-13,"barrel");for(int x=-68;x<=-62;x++)for(int z=-43;z<=-37;z++)put(x,63,z,"mossy_stone_bricks");fill(-66,63,-41,-64,63,-39,"water");for(int x=-67;x<=-63;x++)for(int z=-42;z<=-38;z++)if(x==-67||x==-63||z==-42||z==-38)put(x,64,z,"chiseled_quartz_block");put(-65,64,-40,"light_blue_stained_glass");for(int x:new int[]{-68,-62})for(int z:new int[]{-43,-37})fill(x,64,z,x,68,z,"quartz_pillar");fill(-68,69,-43,-62,69,-37,"dark_oak_slab");for(int x=52;x<79;x+=9)for(int z=-52;z<=4;z+=14)tree(x,z);for(int x:new int[]{-21,21})for(int z=48;z<=81;z+=11)tree(x,z);for(int z=-60;z<=-17;z+=9){fill(47,64,z,49,64,z+4,"oak_leaves");put(48,65,z+2,"poppy");}for(int x=-70;x<=-38;x+=8)for(int z:new int[]{-60,4})tree(x,z);}
    /**
     * A cell becomes leaves when dx²+dz²+(y-70)² <= 13; for example, 3²+2²+0 = 13 still counts at
     * y 70.
     */
    private void tree(int x,int z){fill(x,64,z,x,70,z,"birch_log");for(int y=68;y<=73;y++)for(int dx=-3;dx<=3;dx++)for(int dz=-3;dz<=3;dz++)if(dx*dx+dz*dz+(y-70)*(y-70)<=13)put(x+dx,y,z+dz,"birch_leaves");}
    /**
     * The frame is 2*(w/2)+1 wide and h+1 high, with quartz on the edges, cyan glass inside and a
     * blackstone backing one block behind. An "east" mirror runs along z with its backing at x-1,
     * and a "west" mirror has its backing at x+1. Any other facing runs along x with its backing
     * at z-1. mirror(-19,-84,"east",8,8,64) spans z -88..-80 and y 64..72.
     */
    private void mirror(int x,int z,String a,int w,int h,int y){for(int dx=-w/2;dx<=w/2;dx++)for(int dy=0;dy<=h;dy++){String b=Math.abs(dx)==w/2||dy==0||dy==h?"chiseled_quartz_block":"cyan_stained_glass";if(a.equals("east")||a.equals("west")){put(x,y+dy,z+dx,b);put(x+(a.equals("east")?-1:1),y+dy,z+dx,"polished_blackstone");}else{put(x+dx,y+dy,z,b);put(x+dx,y+dy,z-1,"polished_blackstone");}}}
    /**
     * The roof gets layers = 62/2 = 31. The two facing mirrors sit on the silvermere_past and
     * silvermere_oath positions.
     */
    private void gallery(){clear(-27,64,-130,27,97,-70);fill(-27,63,-130,27,63,-70,"polished_deepslate");for(int y=64;y<=84;y++){fill(-27,y,-130,27,y,-130,"stone_bricks");fill(-27,y,-70,27,y,-70,"stone_bricks");fill(-27,y,-130,-27,y,-70,"stone_bricks");fill(27,y,-130,27,y,-70,"stone_bricks");}clear(-4,64,-70,4,70,-70);fill(-27,85,-130,27,85,-70,"stone_bricks");roof(-28,-131,28,-69,86,"deepslate_tiles");for(int z=-124;z<=-74;z+=10)for(int x:new int[]{-25,25}){fill(x,64,z,x,84,z,"quartz_pillar");put(x,79,z+1,"soul_lantern","","hanging");}for(int x=-23;x<=23;x+=9)fill(x,74,-130,x+3,81,-130,"cyan_stained_glass");mirror(-19,-84,"east",8,8,64);mirror(19,-84,"west",8,8,64);for(int x=-5;x<=5;x++)for(int z=-88;z<=-75;z++)put(x,63,z,"smooth_quartz");
        // r is the distance from (0,-103). Cells within 0.65 of r = 14 become the sea-lantern
        // ring, cells inside it blackstone bricks and cells outside deepslate; (14,-103) lights,
        // while (0,-103) gets bricks.
        for(int x=-16;x<=16;x++)for(int z=-120;z<=-89;z++){double r=Math.hypot(x,z+103);put(x,63,z,Math.abs(r-14)<.65?"sea_lantern":r<14?"polished_blackstone_bricks":"polished_deepslate");}
        // A radius-3 lantern ring marks the silvermere_watch position. The inner wall at z -88
        // gets a 9 by 6 opening, and tinted glass 7 by 4 goes inside it, leaving air at x = ±4 and
        // at y 68..69.
        for(int x=-3;x<=3;x++)for(int z=-83;z<=-77;z++)if(Math.abs(Math.hypot(x,z+80)-3)<.7)put(x,63,z,"sea_lantern");fill(-7,64,-126,7,64,-124,"smooth_quartz");put(-5,64,-121,"chiseled_quartz_block");put(-5,65,-121,"end_rod");put(5,64,-121,"lectern","south","");for(int x=-27;x<=27;x++)fill(x,64,-88,x,74,-88,"stone_bricks");clear(-4,64,-88,4,69,-88);fill(-3,64,-88,3,67,-88,"tinted_glass");}
    /**
     * Each approach gets a 3-high air column. The other position is cleared only when its catalog
     * kind is "NPC". The closing roads run last, so their clearing holds. The lamp post that
     * would stand in the road at z -7..-3 is air instead, keeping the tile count.
     */
    private void details(){for(int z=78;z>=-7;z-=14)for(int x:new int[]{-7,7})if(x<4||z>-3){fill(x,64,z,x,67,z,"stone_brick_wall");put(x,68,z,"lantern");}else clear(x,64,z,x,68,z);for(int z=-25;z>=-60;z-=12){fill(45,64,z,45,66,z,"stone_brick_wall");put(45,67,z,"lantern");}for(StoryPoint p:POINTS){Pos a=p.approach();clear(a.x(),a.y(),a.z(),a.x(),a.y()+2,a.z());if(WelveniaChapterSixCatalog.TARGETS.stream().anyMatch(t->t.id().equals(p.target())&&t.kind().equals("NPC")))clear(p.anchor().x(),p.anchor().y(),p.anchor().z(),p.anchor().x(),p.anchor().y()+2,p.anchor().z());}clear(ENTRY.x()-1,ENTRY.y(),ENTRY.z()-1,ENTRY.x()+1,ENTRY.y()+2,ENTRY.z()+1);road(4,-7,41,-3);road(-40,34,-38,44);road(38,34,40,44);}}
